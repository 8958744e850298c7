/*
 * Runs one website defacement check across a list of links and reports it as a single XML
 * document. startDatacollection (or discover, which sets discovery mode first) loads the config
 * into fields and into commonprops, then doDataCollection gives each link's Hashtable, merged with
 * commonprops, to its own WebpageDefacementDataCollector and keeps every per-link response map.
 * getResponseInXML then wraps those responses in one DC element carrying the monitor-level
 * availability and defaced link IDs. availability, defacedLinkIds, linkResponseArr and isDiscovery
 * are never reset, so a second call on the same instance adds to the first call's results.
 */
package com.calvodex.eum.websitedefacement.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.websitedefacement.WebsiteDefacementUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WebsiteDefacementDataCollector implements DiscoveryInterface {

    private static Logger logger = Logger.getLogger("URL");
    /**
     * Response folder that doDataCollection creates before it visits any link.
     */
    private static final String DEFACEMENT_RESPONSE_DIRECTORY = WebsiteDefacementUtil.DEFACEMENT_DIRECTORY + File.separator +
            "temp_response" + File.separator;
    private String monitorid = "";
    private String userid = "";
    private boolean isRemoteAgent = Boolean.FALSE;
    private String postUrl = "";
    /**
     * Monitor-level result: starts at 1 and becomes 0 as soon as any link reports availability 0;
     * nothing sets it back to 1.
     */
    private int availability = 1;
    private Long collectionTime;
    private boolean isProxyRequired = Boolean.FALSE;
    private String proxyHost = "";
    private int proxyPort = 3128;
    private String proxyUsername = "";
    private String proxyPassword = "";
    private String locationId = "";
    /**
     * Comma-terminated list, e.g. links 4 and 9 flagged gives "4,9,".
     */
    private StringBuffer defacedLinkIds = new StringBuffer();

    private Boolean isDiscovery = Boolean.FALSE;
    /**
     * Copied into every link's config with putAll, so these keys replace any same-named keys a
     * link carries.
     */
    private Hashtable<String, String> commonprops = new Hashtable<String, String>();
    /**
     * Raw list from the "sequence" config key; each element is cast to Hashtable in
     * doDataCollection.
     */
    private ArrayList linkConfigDetails = new ArrayList();
    private ArrayList<HashMap> linkResponseArr = new ArrayList<HashMap>();
    private int currentstatus = 1;
    private Boolean printlogs = Boolean.FALSE;


    /**
     * Any exception is logged and swallowed; if it happens before the put, the returned map has no
     * xmlResponse key.
     */
    @Override
    public HashMap startDatacollection(Hashtable config) {

        HashMap responseMap = new HashMap();
        try {
            Long startTime = System.currentTimeMillis();
            setProperties(config);
            if (printlogs) {
                // keep the proxy password out of the log
                Hashtable loggedConfig = new Hashtable(config);
                // Only the copy loses the key, so the config passed on to setProperties still
                // holds the password.
                loggedConfig.remove("proxyPassword");
                logger.log(Level.INFO, monitorid + " Website Defacement DataCollection started : " + loggedConfig);
            }
            doDataCollection();
            String xmlResponse = getResponseInXML();
            if (printlogs) {
                logger.log(Level.INFO, monitorid + " XMLResponse " + xmlResponse);
            }
            responseMap.put("xmlResponse", xmlResponse);
            logger.log(Level.INFO, monitorid + " DATA COLLECTION COMPLETED FOR DEFACEMENT MONITOR. Time taken : " +
                    (System.currentTimeMillis() - startTime));/* No I18N */
        } catch (Exception ex) {
            logger.log(Level.INFO, monitorid + " Exception while doing Data Collection  " + Util.getStackTrace(ex));/* No I18N */
        }

        return responseMap;
    }

    /**
     * mid and uid are read directly and may be null; the other keys fall back to the current field
     * values through Util.getProperty.
     */
    private void setProperties(Hashtable config) {

        monitorid = (String) config.get("mid");
        userid = (String) config.get("uid");
        isRemoteAgent = Boolean.valueOf(Util.getProperty(config, "isRemoteAgent", String.valueOf(Boolean.FALSE))); //No i18N
        postUrl = Util.getProperty(config, "postUrl", postUrl);
        // A non-numeric currentstatus makes parseInt throw, which aborts the run in
        // startDatacollection's catch.
        currentstatus = Integer.parseInt(Util.getProperty(config, "currentstatus", "" + currentstatus));
        commonprops.put("monitorid", monitorid);
        commonprops.put("uid", userid);
        commonprops.put("monitorid", monitorid);
        commonprops.put("isRemoteAgent", String.valueOf(isRemoteAgent));
        commonprops.put("postUrl", postUrl);
        commonprops.put("currentstatus", currentstatus + "");

        isProxyRequired = Boolean.valueOf(                          //No I18N
                Util.getProperty(config, "isProxyRequired",         // No I18N
                        String.valueOf(Boolean.FALSE)));
        commonprops.put("isProxyRequired", String.valueOf(isProxyRequired));
        // Proxy keys reach commonprops, and so each link, only when a proxy is required.
        if (isProxyRequired) {
            proxyHost = Util.getProperty(config, "proxyHost", proxyHost); //No I18N
            proxyPort = Integer.parseInt(                        //No I18N
                    Util.getProperty(config, "proxyPort",        //No I18N
                            "" + proxyPort));                           //No I18N
            proxyUsername = Util.getProperty(config, "proxyUsername",   //No I18N
                    proxyUsername);
            proxyPassword = Util.getProperty(config, "proxyPassword",   //No I18N
                    proxyPassword);

            commonprops.put("proxyHost", proxyHost);
            commonprops.put("proxyPort", String.valueOf(proxyPort));
            commonprops.put("proxyUsername", proxyUsername);
            commonprops.put("proxyPassword", proxyPassword);


        }

        locationId = Util.getProperty(config, "locid", "");
        // collectionTime starts as null, so on a first call the fallback is the text "null" and a
        // missing ct makes parseLong throw; ct is therefore required.
        collectionTime = Long.parseLong(Util.getProperty(config, "ct", collectionTime + "")); // No I18N

        commonprops.put("locid", locationId);
        commonprops.put("ct", collectionTime.toString());

        // Only a value of exactly 1 turns logging on; unparsable input counts as 0, and an earlier
        // true is never turned back off.
        int logging = Util.parseInt(Util.getProperty(config, "log", "0"), 0);
        if (logging == 1) {
            printlogs = true;
        }
        commonprops.put("printlogs", String.valueOf(printlogs));

        linkConfigDetails = (ArrayList) config.get("sequence");
    }

    /**
     * Links are processed in list order, which is also the order their XML fragments appear in the
     * response.
     */
    public void doDataCollection() {

        try {
            createTempFolder(DEFACEMENT_RESPONSE_DIRECTORY);
            for (int i = 0; i < linkConfigDetails.size(); i++) {
                Hashtable linkConfigMap = (Hashtable) linkConfigDetails.get(i);
                // putAll writes into the caller's own link Hashtable, not into a copy.
                linkConfigMap.putAll(commonprops);
                WebpageDefacementDataCollector webpageDC = new WebpageDefacementDataCollector();
                HashMap respMap = new HashMap();
                if (isDiscovery) {
                    respMap = webpageDC.discover(linkConfigMap);
                } else {
                    respMap = webpageDC.startDatacollection(linkConfigMap);
                }

                if (respMap.containsKey("availability")) {
                    // Absent or unparsable availability counts as 1 (up) and a missing error_code
                    // as 0, so only an explicit 0 marks a link down.
                    int linkAvailability = Util.parseInt((String) respMap.get("availability"), 1);
                    int linkErrorCode = Util.parseInt((String) respMap.get("error_code"), 0);
                    if (linkAvailability == 0) {
                        // error code 11001 marks a link that is down but not defaced
                        if (linkErrorCode != 11001) {
                            defacedLinkIds.append(linkConfigMap.get("linkid")).append(",");
                        }

                        if (availability == 1) {
                            availability = 0;
                        }
                    }
                }
                // Every response is kept, including those without an availability key, so its XML
                // still appears in the output.
                linkResponseArr.add(respMap);
            }
        } catch (Exception ex) {
            // An exception ends the loop; links already handled keep their responses and flags.
            logger.log(Level.INFO, monitorid + " Exception occured while doing datacollection - WebsiteDefacement Monitor" + Util.getStackTrace(ex));
        }

    }

    private String getResponseInXML() {
        StringBuilder xmlResponse = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        xmlResponse.append("\n" + "<DC");
        xmlResponse.append(" mid=\"").append(String.valueOf(monitorid)).append("\"");
        xmlResponse.append(" locid=\"").append(String.valueOf(locationId)).append("\"");
        xmlResponse.append(" availability=\"").append(availability).append("\"");
        xmlResponse.append(" ct=\"").append(String.valueOf(collectionTime)).append("\"");
        // The attribute appears only when some link was down; it can be empty when every failure
        // carried error code 11001.
        if (availability == 0) {
            xmlResponse.append(" ").append("defacedLinkIds").append("=\"").append(defacedLinkIds).append("\"");
        }

        xmlResponse.append(">");
        int respSize = linkResponseArr.size();
        for (int i = 0; i < respSize; i++) {
            HashMap stepResponseMap = linkResponseArr.get(i);
            // Maps without xmlResponse add nothing to the document.
            if (stepResponseMap.get("xmlResponse") != null) {
                String stepResponse = (String) stepResponseMap.get("xmlResponse");
                xmlResponse.append(stepResponse);
            }
        }
        xmlResponse.append("\n" + "</DC>");
        return xmlResponse.toString();
    }

    /**
     * Returns true whenever no exception occurs; mkdir creates only the last path element.
     */
    private boolean createTempFolder(String foldername) {
        boolean status = false;
        try {
            File f = new File(foldername);
            if (!f.exists()) {
                f.mkdir();
                logger.log(Level.INFO, foldername + " is created for Defacement Monitoring.");
            }
            status = true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while creating folder(" + foldername + ") is " + status);
        }
        logger.log(Level.INFO, "Folder(" + foldername + ") Creation Status = " + status);
        return status;
    }

    /**
     * The discovery flag stays set on this instance for any later call.
     */
    public HashMap discover(Hashtable config) {
        isDiscovery = Boolean.TRUE;
        return startDatacollection(config);
    }
}
