/*
 * Checks one web page for defacement by rendering it with a PhantomJS script into a local HTML
 * file, comparing that render's DOM with a stored reference render, and returning the outcome as a
 * map that includes an XML "Url" fragment. startDatacollection copies the config into instance
 * fields, doDataCollection gets the reference, renders and diffs the live page and stores files,
 * and getResponseInMap turns the fields into the result. All state lives in instance fields that
 * are filled during one call. On discovery, or when no stored reference is configured, a fresh
 * render becomes the reference and is uploaded through storeResponseInDFS; otherwise the reference
 * comes from a local cache or the server. When any element or text check flags the page, a JSON of
 * the differences is uploaded with the render, and the render becomes the new reference if one was
 * not stored earlier in the same run.
 */
package com.calvodex.eum.websitedefacement.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.websitedefacement.PhantomJSExecutor;
import com.calvodex.eum.websitedefacement.WebsiteDefacementUtil;
import com.calvodex.eum.websitedefacement.XMLDiffGenerator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The agent calls either discover or startDatacollection; both run the same flow and return the
 * same map, and discover also forces a fresh reference render.
 */
public class WebpageDefacementDataCollector implements DiscoveryInterface {

    private static Logger logger = Logger.getLogger("URL");
    private String monitorid = "";
    private String linkid = "";
    /** Directory for storing DOM reponse files */
    private static final String DEFACEMENT_RESPONSE_DIRECTORY = WebsiteDefacementUtil.DEFACEMENT_DIRECTORY + "temp_response" + File.separator;
    private String userid = "";
    private boolean isRemoteAgent = Boolean.FALSE;
    private boolean isDiscovery = Boolean.FALSE;
    /**
     * 1 means the page loaded and was not flagged; the flow sets 0 when rendering fails, when the
     * reference is empty, or when a modification passes its threshold.
     */
    private int availability = 1;
    /**
     * Stays 0 unless a load failure (11002), an empty reference (11001) or a flagged modification
     * (11005) sets it.
     */
    private int errorCode = 0;
    /**
     * Per-kind codes from the element and text checks, each added at most once by the element
     * checks; they are reported only when the page is flagged and its details were uploaded.
     */
    private ArrayList<Integer> defacementErrorCode = new ArrayList();
    /**
     * Defaults to the time the instance was built and is replaced by the "ct" config value; it
     * names the test render file and the zip.
     */
    private Long collectionTime = System.currentTimeMillis();
    private boolean isProxyRequired = Boolean.FALSE;
    private String proxyHost = "";
    private int proxyPort = 3128;
    private String proxyUsername = "";
    private String proxyPassword = "";
    private String basicAuthUsername = "";
    private String basicAuthPassword = "";
    private String locationId = "";
    private String controlXMLPath = "";
    private String controlXMLBlockID = "";
    private String testXMLPath = "";
    private String screenshotPath = "";
    private String jsonStatFilePath = "";
    private String testXML = "";
    private Document controlXMLDoc = null;
    private Document testXMLDoc = null;
    private String url = "";
    /**
     * Diff results from XMLDiffGenerator, one Properties per change, read through the keys type,
     * testNode, controlNode and nodeName.
     */
    private ArrayList<Properties> modifiedElementDetails = new ArrayList();
    private ArrayList<Properties> modifiedTextDetails = new ArrayList();
    /**
     * When true, thresholds are never learned from the first measured percentage, so any positive
     * percentage above a zero threshold flags the page.
     */
    private Boolean updateType = Boolean.FALSE;
    /**
     * Handed unchanged to the diff generator; an empty config value splits into an array holding
     * one empty string.
     */
    private String[] domainList;
    /**
     * Grows as getTextNodeCount recurses and is the denominator for the text percentage.
     */
    private int textNodeCount = 0;
    private int textPercentageModification = 0;
    private int scriptPercentageModification = 0;
    /**
     * A threshold of 0 means none is configured yet; the check flags only percentages strictly
     * above the threshold.
     */
    private int textThresholdPercentage = 0;
    private int scriptThresholdPercentage = 0;
    private String dfsBlockId = "";
    private String dfsFilePath = "";
    private String localXMLFilePath = "";
    /**
     * The time the reference was last replaced; it forms the name of the locally cached reference
     * file.
     */
    private Long lastUpdatedTime;
    /**
     * Set when this run stored a new reference; it chooses which local file deleteFiles removes
     * and adds the ref_filepath, ref_blockid and lastUpdatedTime updates to the XML.
     */
    private boolean updateRespFile = Boolean.FALSE;
    private boolean updateTextPercentage = Boolean.FALSE;
    private boolean updateScriptPercentage = Boolean.FALSE;
    /**
     * Set only after the difference details are uploaded; it gates the defacementErrorCode
     * attribute.
     */
    private boolean updateDetails = Boolean.FALSE;
    private String postURL = "";
    private String idcLocURL = "";
    /**
     * Difference entries keyed by kind (scriptElements, anchorElements, textElements and so on),
     * written to disk by writeJSONFile.
     */
    private JSONObject modificationDetails = new JSONObject();
    private Boolean textModified = Boolean.FALSE;
    private Boolean scriptModified = Boolean.FALSE;
    private Boolean anchorModified = Boolean.FALSE;
    private Boolean linkModified = Boolean.FALSE;
    private Boolean imgModified = Boolean.FALSE;
    private Boolean iframeModified = Boolean.FALSE;
    /**
     * Counts flagged element kinds, not elements, so it ranges from 0 to 5.
     */
    private int elementsModifiedCount = 0;
    /**
     * Size in kilobytes of the most recent render file; the test render overwrites the reference
     * render's value.
     */
    private double pageSize = 0.0;
    private int currentstatus = 1;
    private Boolean printlogs = Boolean.FALSE;
    /**
     * Files to bundle for upload: the JSON file when it was written, then the test render.
     */
    private ArrayList<String> fileNames = new ArrayList();
    /**
     * Text directly under these tags is left out of the text node count.
     */
    private static ArrayList<String> excludeElements = new ArrayList(Arrays.asList(new String[]{"script", "style"}));
    private HashMap responseMap = new HashMap();

    /**
     * Any exception thrown while reading the config or collecting skips getResponseInMap, so the
     * map comes back without entries; the error is only logged.
     */
    @Override
    public HashMap startDatacollection(Hashtable config) {
        try {
            // Must run first because it derives the render file paths and the reference location
            // that doDataCollection uses.
            setProperties(config);
            if (printlogs) {
                logger.log(Level.INFO, monitorid + "_" + linkid + "Website Defacement DataCollection started : " + config);
            }
            doDataCollection();
            // Runs last so the map reflects every field the collection changed.
            getResponseInMap();

        } catch (Exception ex) {
            logger.log(Level.SEVERE, monitorid + "_" + linkid + "Exception occured in Webpage Defacement datacollector " + Util.getStackTrace(ex));
        }
        return responseMap;
    }

    /**
     * Reads the config into fields; a non-numeric currentstatus, proxyPort, ct, threshold or
     * lastUpdatedTime value throws NumberFormatException, which the caller catches.
     */
    private void setProperties(Hashtable config) {

        monitorid = Util.getProperty(config, "monitorid", monitorid);
        linkid = Util.getProperty(config, "linkid", linkid);
        userid = Util.getProperty(config, "uid", userid);
        url = Util.getProperty(config, "a", url);
        currentstatus = Integer.parseInt(Util.getProperty(config, "currentstatus", currentstatus + ""));
        // Boolean.valueOf gives true only for "true", in any case; anything else, including a
        // missing key, gives false.
        isRemoteAgent = Boolean.valueOf(Util.getProperty(config, "isRemoteAgent", String.valueOf(Boolean.FALSE)));
        printlogs = Boolean.valueOf(Util.getProperty(config, "printlogs", String.valueOf(Boolean.FALSE)));
        isProxyRequired = Boolean.valueOf(Util.getProperty(config, "isProxyRequired", String.valueOf(Boolean.FALSE)));
        // Proxy keys are read only when a proxy is required; otherwise the defaults stay and only
        // the flag reaches the renderer.
        if (isProxyRequired) {
            proxyHost = Util.getProperty(config, "proxyHost", proxyHost);
            proxyPort = Integer.parseInt(Util.getProperty(config, "proxyPort", proxyPort + ""));
            proxyUsername = Util.getProperty(config, "proxyUsername", proxyUsername);
            proxyPassword = Util.getProperty(config, "proxyPassword", proxyPassword);
        }
        // The location id defaults to "1" and is part of every file name built below.
        locationId = Util.getProperty(config, "locid", "1");
        collectionTime = Long.parseLong(Util.getProperty(config, "ct", collectionTime + ""));
        basicAuthUsername = StringUtils.trim(Util.getProperty(config, "un", basicAuthUsername));
        basicAuthPassword = StringUtils.trim(Util.getProperty(config, "ps", basicAuthPassword));
        textThresholdPercentage = Integer.parseInt(Util.getProperty(config, "textModificationThreshold", "0"));
        scriptThresholdPercentage = Integer.parseInt(Util.getProperty(config, "scriptModificationThreshold", "0"));
        lastUpdatedTime = Long.parseLong(Util.getProperty(config, "lastUpdatedTime", "0"));
        // With a zero or missing lastUpdatedTime, or during discovery, both file paths below use
        // collectionTime, so they name the same file; for example ct 1000 gives "_1000.html" for
        // both.
        if (isDiscovery || lastUpdatedTime == 0L) {
            lastUpdatedTime = collectionTime;
        }
        postURL = "https://" + Util.getProperty(config, "postUrl", postURL) + "/";
        idcLocURL = postURL + "receivemultipartdata";
        controlXMLPath = Util.getProperty(config, "ref_filepath", controlXMLPath);
        controlXMLBlockID = Util.getProperty(config, "ref_blockid", controlXMLBlockID);
        updateType = Boolean.valueOf(Util.getProperty(config, "updateType", ""));
        // Splits on commas with no trimming, so spaces after commas stay part of each entry.
        domainList = Util.getProperty(config, "domainList", "").split(",");
        // The test render is named by collection time, while the cached reference is named by the
        // time it was last replaced.
        testXMLPath = DEFACEMENT_RESPONSE_DIRECTORY + monitorid + "_" + linkid + "_" + locationId + "_" + collectionTime + ".html";
        localXMLFilePath = DEFACEMENT_RESPONSE_DIRECTORY + monitorid + "_" + linkid + "_" + locationId + "_" + lastUpdatedTime + ".html";

    }

    /**
     * Gets the reference HTML, renders the live page, diffs the two DOMs and stores files
     * depending on the verdict; every exception is logged, leaving the fields as they were when it
     * was thrown.
     */
    public void doDataCollection() {
        try {
            String controlXML = "";
            // A fresh reference is rendered during discovery or when the stored reference's path
            // or block id is missing.
            if (isDiscovery || controlXMLPath.isEmpty() || controlXMLBlockID.isEmpty()) {
                // Renders without a screenshot straight to the local reference path, which then
                // serves as the cache.
                controlXML = getDOMOutputUsingPhantomJS(false, "", localXMLFilePath);
                // A blank render or the literal "Error loading page." output ends the run with
                // availability 0 and code 11002.
                if (StringUtils.isBlank(controlXML) || controlXML.equals("Error loading page.")) {
                    pageSize = 0.0;
                    errorCode = 11002;
                    availability = 0;
                    logger.log(Level.SEVERE, monitorid + "_" + linkid + " Unable to get response using PhantomJS");
                    // Returning here skips deleteFiles, so any partly written render file stays on
                    // disk.
                    return;
                }
                // Uploads the new reference; the returned block id and path replace the configured
                // ones and are reported back as config updates.
                Hashtable dfsResp = WebsiteDefacementUtil.storeResponseInDFS(new File(localXMLFilePath), userid, linkid, locationId, collectionTime,idcLocURL,isRemoteAgent);
                if (dfsResp != null) {
                    Object obj = null;
                    obj = dfsResp.get("blockID");
                    if (obj != null) {
                        controlXMLBlockID = obj.toString();
                    }
                    obj = dfsResp.get("filePath");
                    if (obj != null) {
                        controlXMLPath = obj.toString();
                    }
                }
                // lastUpdatedTime becomes collectionTime so the reported reference time matches
                // the render just stored.
                updateRespFile = Boolean.TRUE;
                lastUpdatedTime = collectionTime;
            } else {
                // Reuses the stored reference, from the local cache when present, otherwise from
                // the server.
                controlXML = getReferenceFileContent();
                // An empty reference ends the run with code 11001 before the live page is
                // rendered.
                if ((controlXML != null) && (controlXML.isEmpty())) {
                    errorCode = 11001;
                    availability = 0;
                    return;
                }
            }
            // Parsed before the test render because, when the two paths coincide, the test render
            // overwrites the same file on disk.
            controlXMLDoc = getDomDoc(controlXML);
            // Renders the live page again, this time asking the script for a screenshot.
            testXML = getDOMOutputUsingPhantomJS(true, screenshotPath, testXMLPath);
            if (StringUtils.isBlank(testXML) || testXML.equals("Error loading page.")) {
                pageSize = 0.0;
                errorCode = 11002;
                availability = 0;
                logger.log(Level.INFO, monitorid + "_" + linkid + "Error loading page.");
            } else {
                // Reset to 1 here; only the two diff checks below can set it back to 0.
                availability = 1;
                testXMLDoc = getDomDoc(testXML);
                // getDomDoc returns null when conversion fails; then no diff runs and the page
                // counts as available.
                if(testXMLDoc != null){
                    XMLDiffGenerator xmlDiff = new XMLDiffGenerator(controlXMLDoc, testXMLDoc);
                    xmlDiff.setDomainList(domainList);
                    // Element differences are graded before text differences, so element codes
                    // come first in defacementErrorCode and 11004 follows them.
                    xmlDiff.findModifiedElements();
                    modifiedElementDetails = xmlDiff.getModifiedElementDetails();
                    findElementDefacementStatus();
                    xmlDiff.findModifiedTextContent();
                    modifiedTextDetails = xmlDiff.getModifiedTextDetails();

                    findTextDefacementStatus();

                    // Availability is 0 here only if one of the two checks flagged the page.
                    if (availability == 0) {
                        // The JSON file joins fileNames before getResponseZipFile adds the test
                        // render, so a successful write gives two files and therefore a zip.
                        writeJSONFile();
                        String respZipFileName = getResponseZipFile();
                        File respZipFile = new File(respZipFileName);
                        // Stores the difference bundle; its block id and path are reported as
                        // dfsBlockId and dfsFilePath, separate from the reference location.
                        Hashtable dfsResp = WebsiteDefacementUtil.storeResponseInDFS(respZipFile, userid, linkid, locationId, collectionTime, idcLocURL,isRemoteAgent);
                        if (dfsResp != null) {
                            Object obj = null;
                            obj = dfsResp.get("blockID");
                            if (obj != null) {
                                dfsBlockId = obj.toString();
                            }
                            obj = dfsResp.get("filePath");
                            if (obj != null) {
                                dfsFilePath = obj.toString();
                            }
                        }
                        updateDetails = Boolean.TRUE;
                        // Removes the local copy of what was just uploaded.
                        respZipFile.delete();
                        // When no reference was stored earlier in this run, the flagged render
                        // becomes the new reference, so later runs compare against the modified
                        // page; its upload time is the current clock, not collectionTime.
                        if (updateRespFile == false) {
                            Hashtable dfsResp_File = WebsiteDefacementUtil.storeResponseInDFS(new File(testXMLPath), userid, linkid, locationId, System.currentTimeMillis(), idcLocURL, isRemoteAgent);
                            if (dfsResp_File != null) {
                                Object obj = null;
                                obj = dfsResp_File.get("blockID");
                                if (obj != null) {
                                    controlXMLBlockID = obj.toString();
                                }

                                obj = dfsResp_File.get("filePath");
                                if (obj != null) {
                                    controlXMLPath = obj.toString();
                                }
                            }
                            updateRespFile = Boolean.TRUE;
                            lastUpdatedTime = collectionTime;
                        }
                    } else if (availability == 1) {
                        dfsBlockId = controlXMLBlockID;
                        dfsFilePath = controlXMLPath;
                    }
                }
            }
            // Reached only when no early return occurred, so the early failure paths keep their
            // files.
            deleteFiles();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, monitorid + "_" + linkid + "Exception occured while doing data collection : " + Util.getStackTrace(ex));
        }
    }

    /**
     * Sorts the diff entries by tag into JSON arrays, records a code per tag for change types 1
     * and 0, grades scripts against a threshold and flags the other four kinds on any change.
     */
    private void findElementDefacementStatus() {
        JSONArray scriptElements = new JSONArray(),
                imgElements = new JSONArray(),
                anchorElements = new JSONArray(),
                iframeElements = new JSONArray(),
                linkElements = new JSONArray();
        try {
            for (Properties element : modifiedElementDetails) {
                // A missing type becomes -1, which matches neither 0 nor 1, so the entry is still
                // listed but adds no code.
                int type = Integer.parseInt(Util.getProperty(element, "type", "-1"));
                String testNode = StringUtils.trim(Util.getProperty(element, "testNode", ""));
                String controlNode = StringUtils.trim(Util.getProperty(element, "controlNode", ""));
                String nodeName = StringUtils.trim(Util.getProperty(element, "nodeName", ""));
                JSONObject tempObj = new JSONObject();
                tempObj.put("type", type);
                tempObj.put("oldValue", controlNode);
                tempObj.put("newValue", testNode);
                tempObj.put("nodeName", nodeName);
                // Script and anchor form one if/else chain, and link, img and iframe another;
                // since the names differ, each entry lands in at most one array, and other tags
                // are ignored.
                if (nodeName.equals("script")) {
                    // The contains checks keep each code in the list once even when many elements
                    // of that kind changed.
                    if ((type == 1) && (defacementErrorCode.contains(Integer.valueOf(11007)) == false)) {
                        defacementErrorCode.add(Integer.valueOf(11007));
                    } else if ((type == 0) && (defacementErrorCode.contains(Integer.valueOf(11006)) == false)) {
                        defacementErrorCode.add(Integer.valueOf(11006));
                    }
                    scriptElements.put(tempObj);
                } else if (nodeName.equals("a")) {
                    if ((type == 1) && (defacementErrorCode.contains(Integer.valueOf(11011)) == false)) {
                        defacementErrorCode.add(Integer.valueOf(11011));
                    } else if ((type == 0) && (defacementErrorCode.contains(Integer.valueOf(11010)) == false)) {
                        defacementErrorCode.add(Integer.valueOf(11010));
                    }
                    anchorElements.put(tempObj);
                }
                if (nodeName.equals("link")) {
                    if ((type == 1) && (defacementErrorCode.contains(Integer.valueOf(11013)) == false)) {
                        defacementErrorCode.add(Integer.valueOf(11013));
                    } else if ((type == 0) && (defacementErrorCode.contains(Integer.valueOf(11012)) == false)) {
                        defacementErrorCode.add(Integer.valueOf(11012));
                    }
                    linkElements.put(tempObj);
                } else if (nodeName.equals("img")) {
                    if ((type == 1) && (defacementErrorCode.contains(Integer.valueOf(11009)) == false)) {
                        defacementErrorCode.add(Integer.valueOf(11009));
                    } else if ((type == 0) && (defacementErrorCode.contains(Integer.valueOf(11008)) == false)) {
                        defacementErrorCode.add(Integer.valueOf(11008));
                    }
                    imgElements.put(tempObj);
                } else if (nodeName.equals("iframe")) {
                    if ((type == 1) && (defacementErrorCode.contains(Integer.valueOf(11015)) == false)) {
                        defacementErrorCode.add(Integer.valueOf(11015));
                    } else if ((type == 0) && (defacementErrorCode.contains(Integer.valueOf(11014)) == false)) {
                        defacementErrorCode.add(Integer.valueOf(11014));
                    }
                    iframeElements.put(tempObj);
                }
            }
            // Only scripts are graded by percentage; the percentage compares modified script
            // entries with the script tags in the live page.
            if (scriptElements.length() > 0) {
                computeScriptPercentageModified(scriptElements.length());
                // The first positive percentage with no threshold and learning allowed becomes the
                // threshold and is reported for saving; for example 3 modified of 10 scripts gives
                // 30, the threshold becomes 30, and 30 > 30 is false, so that run is not flagged.
                if ((scriptPercentageModification > 0) && (scriptThresholdPercentage == 0) && (updateType == false)) {
                    scriptThresholdPercentage = scriptPercentageModification;
                    updateScriptPercentage = Boolean.TRUE;
                }
                if (scriptPercentageModification > scriptThresholdPercentage) {
                    scriptModified = Boolean.TRUE;
                    elementsModifiedCount++;
                    modificationDetails.put("scriptElements", scriptElements);
                } else {
                    if (defacementErrorCode.contains(Integer.valueOf(11007))) {
                        defacementErrorCode.remove(Integer.valueOf(11007));
                    }
                    if (defacementErrorCode.contains(Integer.valueOf(11006))) {
                        defacementErrorCode.remove(Integer.valueOf(11006));
                    }
                }
            }
            // Anchors, images, links and iframes have no threshold; a single changed element flags
            // its kind.
            if (anchorElements.length() > 0) {
                anchorModified = Boolean.TRUE;
                elementsModifiedCount++;
                modificationDetails.put("anchorElements", anchorElements);
            }
            if (imgElements.length() > 0) {
                imgModified = Boolean.TRUE;
                elementsModifiedCount++;
                modificationDetails.put("imgElements", imgElements);
            }
            if (linkElements.length() > 0) {
                linkModified = Boolean.TRUE;
                elementsModifiedCount++;
                modificationDetails.put("linkElements", linkElements);
            }
            if (iframeElements.length() > 0) {
                iframeModified = Boolean.TRUE;
                elementsModifiedCount++;
                modificationDetails.put("iframeElements", iframeElements);
            }

            // Any flagged kind marks the page unavailable with code 11005, which the text check
            // may also set.
            if (elementsModifiedCount > 0) {
                availability = 0;
                errorCode = 11005;
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, monitorid + "_" + linkid + " Exception while constructing JSON Object " + Util.getStackTrace(ex));
        }
    }

    /**
     * Computes the share of visible text nodes that changed and flags the page when it is above
     * the text threshold, listing each change with its old and new value.
     */
    private void findTextDefacementStatus() {
        try {
            // Needs a non-null testXMLDoc; the caller only gets here after checking it.
            getTextNodeCount(testXMLDoc.getDocumentElement());
            int modifiedTextcount = modifiedTextDetails.size();
            // With no visible text nodes the percentage stays 0 and cannot flag; otherwise it
            // rounds up, so 3 changes out of 40 nodes gives 7.5, reported as 8.
            if (textNodeCount != 0) {
                double percentModDouble = (modifiedTextcount / (double) textNodeCount) * 100.0;
                textPercentageModification = (int) Math.ceil(percentModDouble);
            }
            logger.log(Level.INFO, monitorid + "_" + linkid + " Text percentage modification - " + textPercentageModification + "%");
            // Uses the same learning rule as scripts: the first positive value with no threshold
            // becomes the threshold and that run is not flagged.
            if ((textPercentageModification > 0) && (textThresholdPercentage == 0) && (updateType == false)) {
                textThresholdPercentage = textPercentageModification;
                updateTextPercentage = Boolean.TRUE;
            }
            if (textPercentageModification > textThresholdPercentage) {
                availability = 0;
                errorCode = 11005;
                textModified = Boolean.TRUE;
                // Added without a contains check because this method adds it at most once per run.
                defacementErrorCode.add(Integer.valueOf(11004));
                JSONArray textElements = new JSONArray();
                // Text entries carry no nodeName, unlike the element entries.
                for (Properties element : modifiedTextDetails) {
                    int type = Integer.parseInt(Util.getProperty(element, "type", "-1"));
                    String testNode = StringUtils.trim(Util.getProperty(element, "testNode", ""));
                    String controlNode = StringUtils.trim(Util.getProperty(element, "controlNode", ""));
                    JSONObject tempObj = new JSONObject();
                    tempObj.put("type", type);
                    tempObj.put("oldValue", controlNode);
                    tempObj.put("newValue", testNode);
                    textElements.put(tempObj);
                }
                modificationDetails.put("textElements", textElements);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, monitorid + "_" + linkid + " Exception occured while finding text defacement status " + Util.getStackTrace(ex));
        }
    }

    /**
     * Without a new reference, the test render is removed and the cached reference stays for the
     * next run; otherwise the file named with the previous lastUpdatedTime goes, leaving the test
     * render whose name matches the new one, and when both paths name one file, as in discovery,
     * that file is removed.
     */
    private void deleteFiles() {
        try {
            File tempFile = null;
            if (updateRespFile == false) {
                tempFile = new File(testXMLPath);
            } else {
                tempFile = new File(localXMLFilePath);
            }
            if (tempFile.exists()) {
                tempFile.delete();
            }
            // The JSON file exists only when the page was flagged and writeJSONFile succeeded.
            File jsonFile = new File(jsonStatFilePath);
            if (jsonFile.exists()) {
                jsonFile.delete();
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, monitorid + "_" + linkid + " Exception while deleting Response files " + Util.getStackTrace(ex));
        }
    }

    /**
     * Uses the local cache named by lastUpdatedTime, falling back to the server when the file is
     * missing or has no content; the server copy is then written to that path.
     */
    private String getReferenceFileContent() {
        String htmlResp = "";
        File responseFile = new File(localXMLFilePath);
        if (responseFile.exists() == false) {
            htmlResp = readFileFromServer(responseFile);
        } else if (responseFile.exists() == true) {
            htmlResp = WebsiteDefacementUtil.getFileContent(responseFile);
            if ((htmlResp == null) || (htmlResp.isEmpty())) {
                htmlResp = readFileFromServer(new File(localXMLFilePath));
            }
        }
        return htmlResp;
    }

    /**
     * Runs DOMGenerator.js with positional arguments and returns the trimmed HTML the script
     * writes to respFilePath, or an empty string when no file appears.
     */
    private String getDOMOutputUsingPhantomJS(Boolean screenshot, String screenshotPath, String respFilePath) {
        String htmlResp = "";
        PhantomJSExecutor phantomExec = new PhantomJSExecutor();
        Properties phantomProp = new Properties();
        // The flag is always passed; the proxy details are added only when it is true.
        phantomProp.setProperty("isProxyRequired", String.valueOf(isProxyRequired));
        if (isProxyRequired) {
            phantomProp.setProperty("proxyHost", proxyHost);
            phantomProp.setProperty("proxyPort", String.valueOf(proxyPort));
            phantomProp.setProperty("proxyUsername", proxyUsername);
            phantomProp.setProperty("proxyPassword", proxyPassword);
        }
        phantomExec.setProperties(phantomProp);
        ArrayList<String> params = new ArrayList();
        // The script reads these by position, so their order (URL, the fixed 30000, credentials,
        // screenshot flag, screenshot path, output path) must not change.
        params.add(url);//0
        params.add("30000");//1
        params.add(basicAuthUsername);//2
        params.add(basicAuthPassword);//3
        params.add(String.valueOf(screenshot));//4
        params.add(screenshotPath);//5
        params.add(respFilePath);//6
        // Long.valueOf throws NumberFormatException for a non-numeric linkid, ending collection
        // through the caller's catch.
        phantomExec.executeJSScript((WebsiteDefacementUtil.DEFACEMENT_DIRECTORY + "DOMGenerator.js"), Long.valueOf(linkid), params);
        File file = new File(respFilePath);
        // Success is judged by whether the output file exists, not by the executor's result.
        if (file.exists()) {
            htmlResp = WebsiteDefacementUtil.getFileContent(file);
            // Bytes become kilobytes, so a 51200-byte file gives 50.0.
            pageSize = file.length();
            pageSize /= 1024.0;
            htmlResp = StringUtils.trim(htmlResp);
            logger.log(Level.INFO, monitorid + "_" + linkid + " Generated DOM using PhantomJS");
        }
        return htmlResp;
    }

    /**
     * Walks the DOM depth first, adding one to textNodeCount for each text node with non-blank
     * content whose direct parent is not script or style.
     */
    private void getTextNodeCount(Node docElement) {
        try {
            if (docElement != null) {
                if (docElement.getNodeType() == Node.ELEMENT_NODE) {
                    if (docElement.hasChildNodes()) {
                        NodeList childNodes = docElement.getChildNodes();
                        for (int i = 0; i < childNodes.getLength(); i++) {
                            getTextNodeCount(childNodes.item(i));
                        }
                    }
                } else if (docElement.getNodeType() == Node.TEXT_NODE) {
                    String content = docElement.getNodeValue();
                    // Works with the plain lowercase names because getDomDoc builds the DOM
                    // without namespaces.
                    String parentNode = docElement.getParentNode().getNodeName();
                    if ((content.trim().isEmpty() == false) && (!excludeElements.contains(parentNode))) {
                        textNodeCount++;
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, monitorid + "_" + linkid + "Exception while getting the total number of text nodes " + Util.getStackTrace(ex));
        }
    }

    /**
     * Divides the modified script entries by all script tags in the live DOM and rounds up; 2 of 8
     * gives 25, and with no script tags the value stays 0.
     */
    private void computeScriptPercentageModified(int modifiedScriptElementsCount) {
        int scriptElementsCount = 0;
        Element domElement = testXMLDoc.getDocumentElement();
        if (domElement != null) {
            scriptElementsCount = domElement.getElementsByTagName("script").getLength();
        }
        if (scriptElementsCount > 0) {
            double percentModDouble = ((double) modifiedScriptElementsCount / (double) scriptElementsCount) * 100.0;
            scriptPercentageModification = (int) Math.ceil(percentModDouble);
        }
        logger.log(Level.INFO, monitorid + "_" + linkid + " Script percentage modification - " + scriptPercentageModification + "%");
    }

    /**
     * Adds the test render to the upload list; one file is uploaded as is, two or more are zipped,
     * and an empty name is returned when zipping fails or the list is empty.
     */
    private String getResponseZipFile() {
        if ((testXMLPath != null) && (!testXMLPath.isEmpty())) {
            fileNames.add(testXMLPath);
        }
        String zipFileName = "";
        int filesCount = fileNames.size();
        if (filesCount == 1) {
            zipFileName = fileNames.get(0);
        } else if (filesCount > 1) {
            String fileName = DEFACEMENT_RESPONSE_DIRECTORY + File.separator + 
                                "zip_" + monitorid + "_" + linkid + "_" + locationId + "_" + collectionTime + ".zip";
            boolean zipfileStatus = Util.createZipFile(fileNames, fileName);
            if (zipfileStatus) {
                zipFileName = new String(fileName);
            } else {
                logger.log(Level.INFO, monitorid + "_" + linkid + " Response Zip Creation failed");
            }
        } else {
            logger.log(Level.INFO, monitorid + "_" + linkid + " No resposne files present");
        }
        return zipFileName;
    }

    /**
     * Writes modificationDetails as JSON next to the renders and adds the file to the upload list
     * only when the write succeeds.
     */
    private void writeJSONFile() {
        jsonStatFilePath = DEFACEMENT_RESPONSE_DIRECTORY + monitorid + "_" + linkid + ".json";
        try {
            File outFile = new File(jsonStatFilePath);
            FileWriter out = new FileWriter(outFile);
            out.write(modificationDetails.toString());
            out.close();
            fileNames.add(jsonStatFilePath);
        } catch (Exception ex) {
            logger.log(Level.INFO, monitorid + "_" + linkid + " Exception while constructing JSON Object " + Util.getStackTrace(ex));
        }
    }

    /**
     * Fills the flat keys and builds one "Url" element whose attributes carry the results, with
     * UPDATE-MAPPER-CONFIG children for config values to save.
     */
    private void getResponseInMap() {

        responseMap.put("ct", String.valueOf(collectionTime));
        responseMap.put("monitorid", monitorid);
        responseMap.put("linkid", linkid);
        responseMap.put("locid", String.valueOf(locationId));
        responseMap.put("availability", String.valueOf(availability));
        responseMap.put("error_code", String.valueOf(errorCode));

        StringBuilder xmlResponse = new StringBuilder();
        xmlResponse.append("\n<").append("Url");
        xmlResponse.append(" ").append("ct").append("=").append("\"").append(String.valueOf(collectionTime)).append("\"");
        xmlResponse.append(" ").append("locid").append("=").append("\"").append(String.valueOf(locationId)).append("\"");
        xmlResponse.append(" ").append("mid").append("=").append("\"").append(monitorid).append("\"");
        xmlResponse.append(" ").append("linkid").append("=").append("\"").append(linkid).append("\"");
        xmlResponse.append(" ").append("availability").append("=").append("\"").append(String.valueOf(availability)).append("\"");
        xmlResponse.append(" ").append("error_code").append("=").append("\"").append(String.valueOf(errorCode)).append("\"");
        xmlResponse.append(" ").append("textPercentageModification").append("=").append("\"").append(String.valueOf(textPercentageModification)).append("\"");
        xmlResponse.append(" ").append("scriptPercentageModification").append("=").append("\"").append(String.valueOf(scriptPercentageModification)).append("\"");
        xmlResponse.append(" ").append("textModified").append("=").append("\"").append(textModified).append("\"");
        xmlResponse.append(" ").append("scriptModified").append("=").append("\"").append(scriptModified).append("\"");
        xmlResponse.append(" ").append("anchorModified").append("=").append("\"").append(anchorModified).append("\"");
        xmlResponse.append(" ").append("linkModified").append("=").append("\"").append(linkModified).append("\"");
        xmlResponse.append(" ").append("imgModified").append("=").append("\"").append(imgModified).append("\"");
        xmlResponse.append(" ").append("iframeModified").append("=").append("\"").append(iframeModified).append("\"");
        xmlResponse.append(" ").append("elementsModifiedCount").append("=").append("\"").append(String.valueOf(elementsModifiedCount)).append("\"");
        xmlResponse.append(" ").append("pageSize").append("=").append("\"").append(String.valueOf(pageSize)).append("\"");
        // The list's toString, for example "[11006, 11004]", loses its brackets to give "11006,
        // 11004".
        if ((availability == 0) && (updateDetails)) {
            xmlResponse.append(" ").append("defacementErrorCode").append("=").append("\"").append(defacementErrorCode.toString().substring(1, defacementErrorCode.toString().length() - 1)).append("\"");
        }
        xmlResponse.append(" ").append("dfsBlockId").append("=").append("\"").append(dfsBlockId).append("\"");
        xmlResponse.append(" ").append("dfsFilePath").append("=").append("\"").append(dfsFilePath).append("\"");
        xmlResponse.append(">");

        // Each child names a config key and the value it should take next run: learned thresholds,
        // and the new reference location and time.
        if (updateTextPercentage) {
            xmlResponse.append("\n<").append("UPDATE-MAPPER-CONFIG");
            xmlResponse.append(" ").append("name").append("=").append("\"").append("textModificationThreshold").append("\"");
            xmlResponse.append(" ").append("value").append("=").append("\"").append(textThresholdPercentage).append("\"");
            xmlResponse.append("/>");
        }
        if (updateScriptPercentage) {
            xmlResponse.append("\n<").append("UPDATE-MAPPER-CONFIG");
            xmlResponse.append(" ").append("name").append("=").append("\"").append("scriptModificationThreshold").append("\"");
            xmlResponse.append(" ").append("value").append("=").append("\"").append(scriptThresholdPercentage).append("\"");
            xmlResponse.append("/>");
        }
        if (updateRespFile) {
            xmlResponse.append("\n<").append("UPDATE-MAPPER-CONFIG");
            xmlResponse.append(" ").append("name").append("=").append("\"").append("ref_filepath").append("\"");
            xmlResponse.append(" ").append("value").append("=").append("\"").append(controlXMLPath).append("\"");
            xmlResponse.append("/>");

            xmlResponse.append("\n<").append("UPDATE-MAPPER-CONFIG");
            xmlResponse.append(" ").append("name").append("=").append("\"").append("ref_blockid").append("\"");
            xmlResponse.append(" ").append("value").append("=").append("\"").append(controlXMLBlockID).append("\"");
            xmlResponse.append("/>");

            xmlResponse.append("\n<").append("UPDATE-MAPPER-CONFIG");
            xmlResponse.append(" ").append("name").append("=").append("\"").append("lastUpdatedTime").append("\"");
            xmlResponse.append(" ").append("value").append("=").append("\"").append(lastUpdatedTime).append("\"");
            xmlResponse.append("/>");
        }

        xmlResponse.append("</").append("Url").append(">");

        responseMap.put("xmlResponse", xmlResponse.toString());
    }

    /**
     * Parses HTML with jsoup's lenient parser and converts it into a W3C DOM for the diff; returns
     * null when either step throws.
     */
    private Document getDomDoc(String content) {
        Document xmlDocument = null;
        try {
            org.jsoup.nodes.Document doc = Jsoup.parse(content);
            // Without namespaces, so the diff names elements plainly ("script", not "{xhtml ns}script").
            org.jsoup.helper.W3CDom w3cDom = new W3CDom().namespaceAware(false);
            xmlDocument = w3cDom.fromJsoup(doc);
        } catch (Exception ex) {
            logger.log(Level.INFO, monitorid + "_" + linkid + " Exception while generating DOM object " + Util.getStackTrace(ex));
        }
        return xmlDocument;
    }

    /**
     * Fetches the stored reference: a remote agent posts its path, block id and user id over HTTP,
     * while a local agent calls DFSUtil.readFileFromDFSAsString by reflection; the text is then
     * written to responseFile as the local cache.
     */
    private String readFileFromServer(File responseFile) {
        String htmlResp = "";
        try {
            if (isRemoteAgent) {
                HttpClientInterface con = null;
                String postUrl = "/app/getDefacementReferenceFile";
                con = new HttpConnection(postURL + postUrl);
                con.setSOTimeOut(120);
                con.setContext("default");
                con.setTimeout(30000L);
                NVPair noCacheNVPair = new NVPair("Pragma", "no-cache");
                NVPair customNVPair = new NVPair("Site24x7-Custom", monitorid + "-" + linkid + "-" + collectionTime);
                NVPair[] headers = {noCacheNVPair, customNVPair};
                NVPair formelements[] = new NVPair[3];
                formelements[0] = new NVPair("dfsFilePath", controlXMLPath);
                formelements[1] = new NVPair("dfsBlockId", controlXMLBlockID);
                formelements[2] = new NVPair("userid", userid);
                // The response bytes are decoded with the platform's default charset.
                Response rsp = con.Post(postUrl, formelements, headers);
                if (rsp != null) {
                    byte[] wbresponse = rsp.getData();
                    if (wbresponse != null) {
                        htmlResp = new String(wbresponse);
                    }
                }
            } else {
                // Looked up at run time, so without the class on the classpath
                // ClassNotFoundException reaches the outer catch and an empty string is returned.
                Class dfsUtil = Class.forName("com.calvodex.eum.util.DFSUtil");
                Class paramTypes[] = new Class[]{String.class, String.class, String.class};
                Method meth = dfsUtil.getDeclaredMethod("readFileFromDFSAsString", paramTypes);
                Object params[] = {controlXMLPath, controlXMLBlockID, userid};
                // The Class object is passed as the receiver, which Java ignores when the method
                // is static.
                Object content = meth.invoke(dfsUtil, params);
                if (content != null) {
                    htmlResp = (String) content;
                }
            }
            // Writes the copy to disk even when it is empty, so the file then exists with no
            // content and the next run falls back to the server again.
            if (htmlResp != null) {
                FileWriter fileWriter = null;
                try {
                    fileWriter = new FileWriter(responseFile);
                    fileWriter.write(htmlResp);
                } catch (Exception ex) {
                    logger.log(Level.INFO, monitorid + "Exception occured while creating the reference file" + Util.getStackTrace(ex));
                } finally {
                    try {
                        if (fileWriter != null) {
                            fileWriter.close();
                        }
                    } catch (IOException e) {
                        logger.log(Level.INFO, monitorid + "Exception occured while closing the stream" + Util.getStackTrace(e));
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, monitorid + "Exception occured while reading the file from Server" + Util.getStackTrace(ex));
        }
        return htmlResp;
    }

    /**
     * isDiscovery must be set before startDatacollection, because setProperties reads it to align
     * lastUpdatedTime and doDataCollection reads it to render a new reference.
     */
    public HashMap discover(Hashtable config) {
        isDiscovery = true;
        return startDatacollection(config);
    }
}
