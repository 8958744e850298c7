/*
 * Runs one IMAP check for a mail round-trip monitor. startDatacollection reads the config table
 * into fields, hands them to an IMAPWorkerThread, waits for it, and turns the results into an XML
 * string returned under the key "xmlResponse". State moves between the two classes only as a
 * HashMap of named values: it is copied in before the thread starts and copied back from
 * getDcValues after the wait, so both sides must use the same keys and boxed types. The SMTP
 * side's id and response time arrive in the config and are reported beside the IMAP results. The
 * calls must run as setProperties, then doDataCollection, then getReponseHashMap, which is the
 * order startDatacollection uses.
 */
package com.calvodex.eum.mail.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.NetworkSanityChecker;
import com.calvodex.eum.util.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

public class IMAPDataCollector implements DataCollectorInterface {

    private String module = "COMMONDC";
    private String smtpId = null;
    private String imapId = null;
    /**
     * Wall-clock milliseconds at the start of the collection, reported as the ct attribute.
     */
    private Long collectionTime = 0L;
    private Long locationId = 0L;
    private String monitorType = "SMTP";
    private String imapHost = "";
    private int imapPort = 25;
    private int imapSSLPort = 465;
    private boolean sslEnabled = false;
    private boolean tlsEnabled = false;
    private String userName = "";
    private String password = "";
    private String fetchFolder = "Inbox";
    private String mailSubject = "Test Mail";
    private int timeOut = 30;
    private String xmlResponse = null;
    /**
     * Supplied by the config and never measured here; it is added to imapRespTime for
     * script_responsetime.
     */
    private Long smtpRespTime = 0L;
    private Long startTime = 0L;
    private Long imapRespTime = 0L;
    private Long mailRespTime = 0L;
    private int availability = 0;
    /**
     * Placeholder only; doDataCollection overwrites it with the worker's code, or with 5101 on
     * failure.
     */
    private int errorCode = 1000;
	private String resolvedip = "";
    private String errmsg = "";
    private boolean fileAttachmentReceived = false;
    private long receivedFileAttachmentSize = 0L;
    private String receivedFileAttachmentName = "";

    @Override
    public HashMap startDatacollection(Hashtable config) {
        setProperties(config);
        // Stamped after the config is read and before the worker runs, so ct marks the start of
        // the IMAP attempt.
        collectionTime = System.currentTimeMillis();
        doDataCollection();
        if (ObjectHolder.isSite24x7()) {
            // String.matches needs the whole text to match, so 613 is in the list but 6130 is not.
            // For example, availability 0 with errorCode 5309 while the network check fails
            // becomes 2104. Codes such as 0, 5308 or 5507 fall outside the list and take the
            // second branch.
            if (availability == 0 && String.valueOf(errorCode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615") && !NetworkSanityChecker.getInstance().isNetworkAvailable()) {
                errorCode = 2104;
            } else if (!String.valueOf(errorCode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615") && !NetworkSanityChecker.getInstance().checkLocalService(imapHost)) {
                // A code outside the list while checkLocalService(imapHost) returns false leads to
                // notifyNetworkUp.
                NetworkSanityChecker.getInstance().notifyNetworkUp();
            }
        }
        return getReponseHashMap();
    }

    public void setProperties(Hashtable config) {
        try {
            imapId = Util.getProperty(config, "mid", imapId);
            // A value that does not parse throws NumberFormatException into the catch below, so
            // every key after it is skipped and keeps its default.
            locationId = Long.parseLong(Util.getProperty(config, "locid", "" + locationId));
            monitorType = Util.getProperty(config, "mt", monitorType);
            imapHost = Util.getProperty(config, "a", "" + imapHost);
            imapPort = Integer.parseInt(Util.getProperty(config, "port", "" + imapPort));
            imapSSLPort = Integer.parseInt(Util.getProperty(config, "sslPort", "" + imapSSLPort));
            // The flag becomes true only for "true" in any letter case, and neither branch sets it
            // back to false. A missing tlsEnabled key defaults to "true", while a missing
            // sslEnabled key defaults to "false".
            String tempVal = Util.getProperty(config, "sslEnabled", "false");
            if (tempVal.equalsIgnoreCase("true")) {
                sslEnabled = true;
            }
            tempVal = Util.getProperty(config, "tlsEnabled", "true");
            if (tempVal.equalsIgnoreCase("true")) {
                tlsEnabled = true;
            }
            userName = Util.getProperty(config, "userName", userName);
            password = Util.getProperty(config, "password", password);
            fetchFolder = Util.getProperty(config, "fetchFolder", fetchFolder);
            mailSubject = Util.getProperty(config, "mailSubject", mailSubject);
            timeOut = Integer.parseInt(Util.getProperty(config, "t", "" + timeOut));
            smtpId = Util.getProperty(config, "smtpId", "" + smtpId);
            smtpRespTime = Long.parseLong(Util.getProperty(config, "smtpRespTime", "" + smtpRespTime));
            // keep the password out of the log
            Hashtable loggedConfig = config;
            if (config != null && config.containsKey("password")) {
                loggedConfig = new Hashtable(config);
                loggedConfig.put("password", "*****");
            }
            EUMLog.log(module, smtpId + " - " + imapId + " : IMAP XML Received in Location(" + locationId + ") : " + loggedConfig);
        } catch (Exception e) {
            EUMLog.log(module, smtpId + " - " + imapId + " : Exception occured in IMAPDataCollector/setProperties(String configxml) :" + e);
            EUMLog.log(module, Util.getStackTrace(e));
        }
    }

    public void doDataCollection() {
        // Counts collectors in progress; the finally block decrements it whether or not the
        // collection succeeds.
        Constants.imapDataCollectorCount++;
        try {
            // The keys must match the ones the IMAPWorkerThread constructor reads. Primitives
            // autobox to Boolean, Integer and Long, which the constructor casts back, and a
            // missing key would fail on unboxing.
            HashMap<Object, Object> imapProps = new HashMap<Object, Object>();
            imapProps.put("imapHost", imapHost);
            imapProps.put("sslEnabled", sslEnabled);
            imapProps.put("imapSslPort", imapSSLPort);
            imapProps.put("tlsEnabled", tlsEnabled);
            imapProps.put("imapPort", imapPort);
            imapProps.put("timeOut", timeOut);
            imapProps.put("userName", userName);
            imapProps.put("password", password);
            imapProps.put("fetchFolder", fetchFolder);
            imapProps.put("startTime", startTime);
            imapProps.put("mailSubject", mailSubject);
            imapProps.put("smtpId", smtpId);
            imapProps.put("imapId", imapId);
            imapProps.put("imapRespTime", imapRespTime);
            imapProps.put("mailRespTime", mailRespTime);
            imapProps.put("errorCode", errorCode);
            imapProps.put("availability", availability);
            IMAPWorkerThread thread = new IMAPWorkerThread(imapProps);
            EUMLog.log(module, smtpId + "-@@@@@@@@@@@@@- IMAP Thread Start Time - " + new Date(System.currentTimeMillis()));
            thread.start();
            // Waits at most 180000 ms (three minutes), then interrupts in every case. If the
            // worker is still busy, getDcValues returns whatever it has set so far, such as its
            // incoming errorCode and availability 0.
            thread.join(180000L);
            thread.interrupt();
            EUMLog.log(module, smtpId + "-@@@@@@@@@@@@@- IMAP Thread End Time - " + new Date(System.currentTimeMillis()));
            // The returned map holds everything sent in plus errmsg, resolvedip and the three
            // attachment values, which are read only from here.
            imapProps = thread.getDcValues();
            imapHost = (String) imapProps.get("imapHost");
            sslEnabled = (boolean) imapProps.get("sslEnabled");
            imapSSLPort = (int) imapProps.get("imapSslPort");
            tlsEnabled = (boolean) imapProps.get("tlsEnabled");
            imapPort = (int) imapProps.get("imapPort");
            timeOut = (int) imapProps.get("timeOut");
            userName = (String) imapProps.get("userName");
            password = (String) imapProps.get("password");
            fetchFolder = (String) imapProps.get("fetchFolder");
            startTime = (Long) imapProps.get("startTime");
            mailSubject = (String) imapProps.get("mailSubject");
            smtpId = (String) imapProps.get("smtpId");
            imapId = (String) imapProps.get("imapId");
            imapRespTime = (Long) imapProps.get("imapRespTime");
            mailRespTime = (Long) imapProps.get("mailRespTime");
            errorCode = (int) imapProps.get("errorCode");
            availability = (int) imapProps.get("availability");
            errmsg = (String) imapProps.get("errmsg");
			resolvedip = (String) imapProps.get("resolvedip");
            fileAttachmentReceived = (boolean) imapProps.get("fileAttachmentReceived");
            receivedFileAttachmentSize = (long) imapProps.get("receivedFileAttachmentSize");
            receivedFileAttachmentName = (String) imapProps.get("receivedFileAttachmentName");
        } catch (Exception e) {
            // Any failure here, such as an InterruptedException from join or a cast that does not
            // fit, forces 5101 and leaves availability as it was.
            errorCode = 5101;
            EUMLog.log(module, smtpId + " : Exception occured in IMAPDataCollector/doDataCollection()/CatchBlock" + e);
            EUMLog.log(module, Util.getStackTrace(e));
        } finally {
            Constants.imapDataCollectorCount--;
        }
    }

    public String getResponseInXml() {
        try {
            // Most values go in as placeholder tokens that are escaped and substituted below.
            // script_availability is the inverse of availability, so 1 gives 0.
            // script_responsetime adds the two timings, for example 1200 + 800 = 2000.
            xmlResponse = "<?xml version=\"1.0\" standalone=\"no\"?>\n" +
                    "<DC mid=\"URLID_VALUE\" availability=\"AVAILABILITY\" script_availability=\"" + (availability == 1 ? 0 : 1) + "\" " +
                    "smtpRespTime=\"SMTP_RESPTIME\" " +
                    "smtpId=\"SMTP_ID\" " +
                    "imapRespTime=\"" + imapRespTime + "\" " +
                    "mailRespTime=\"" + mailRespTime + "\" " +
                    "script_responsetime=\"" + (imapRespTime + smtpRespTime) + "\" " +
                    "error_code=\"ERROR_CODE\" " +
                    "locid=\"LOCATION_ID\" " +
                    "script_message=\"ERROR_MSG\" " +
					"resolvedip=\"RESOLVED_IP\" ";
            xmlResponse = xmlResponse + " fileAttachmentReceived=\"" + fileAttachmentReceived + "\" ";
            // Size and name are written only when the worker found an attachment; otherwise only
            // the false flag appears.
            if(fileAttachmentReceived) {
                xmlResponse = xmlResponse + " receivedFileAttachmentSize=\"" + receivedFileAttachmentSize + "\" ";
                xmlResponse = xmlResponse + " receivedFileAttachmentName=\"" + Util.escapeXML(String.valueOf(receivedFileAttachmentName)) + "\" ";
            }
            xmlResponse = xmlResponse + "ct=\"" + collectionTime + "\" ";
            xmlResponse = xmlResponse + ">";
            xmlResponse = xmlResponse + "\n</DC>";
            // Each token is swapped for its escaped value. String.valueOf turns a null id into the
            // text "null" rather than throwing.
            xmlResponse = Util.findReplace(xmlResponse, "URLID_VALUE", Util.escapeXML(String.valueOf(imapId)));
            xmlResponse = Util.findReplace(xmlResponse, "AVAILABILITY", Util.escapeXML(String.valueOf(availability)));
            xmlResponse = Util.findReplace(xmlResponse, "SMTP_RESPTIME", Util.escapeXML(String.valueOf(smtpRespTime)));
            xmlResponse = Util.findReplace(xmlResponse, "SMTP_ID", Util.escapeXML(String.valueOf(smtpId)));
            xmlResponse = Util.findReplace(xmlResponse, "ERROR_CODE", Util.escapeXML(String.valueOf(errorCode)));
            xmlResponse = Util.findReplace(xmlResponse, "LOCATION_ID", Util.escapeXML(String.valueOf(locationId)));
			xmlResponse = Util.findReplace(xmlResponse, "RESOLVED_IP", Util.escapeXML(String.valueOf(resolvedip)));
            xmlResponse = Util.findReplace(xmlResponse, "ERROR_MSG", Util.escapeXML(errmsg));
            EUMLog.log(module, smtpId + " - " + imapId + " : IMAP Response in XML : " + xmlResponse);
        } catch (Exception e) {
            EUMLog.log(module, smtpId + " - " + imapId + " : Exception occured in IMAPDataCollector/getReponseInXml() :" + e);
            EUMLog.log(module, Util.getStackTrace(e));
            // A null here ends up as the value of "xmlResponse" in the map from getReponseHashMap.
            return null;
        }
        return xmlResponse;
    }

    /**
     * Builds a one-entry map around the XML; this map is the result of startDatacollection.
     */
    public HashMap getReponseHashMap() {
        HashMap rep = new HashMap();
        rep.put("xmlResponse", getResponseInXml());
        EUMLog.log(module, smtpId + " - " + imapId + " : Mail Server Output : " + rep);
        return rep;
    }

}
