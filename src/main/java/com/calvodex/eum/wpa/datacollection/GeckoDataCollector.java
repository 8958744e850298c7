/*
 * Runs one data collection for a monitor and returns a map whose "xmlResponse" entry holds the
 * result XML. Request values are copied from the config table into instance fields. The work then
 * goes one of two ways: to PhantomJSRequestHandler, when geckoprops.conf enables it for SCREENSHOT
 * or URL monitors, or into QueueManager, which is polled until the request completes or the
 * timeout runs out. The returned map is post-processed: numeric fields are copied out, and any
 * produced file is uploaded through storeFileInDFS, which fills or strips placeholders in the XML
 * and deletes the local files. Fallback XML is built from the fields, and static counters and
 * console metrics are shared by all instances.
 */
package com.calvodex.eum.wpa.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.realbrowser.util.RBMConsoleUtil;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.MultipartNVPair;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.NetworkSanityChecker;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.QueueManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Per-request state lives in instance fields that are never reset at the start of
 * startDatacollection, so an instance reused for a second call starts from the first call's
 * monitorid, errorcode and isFireBug.
 */
public class GeckoDataCollector implements DataCollectorInterface {

    private Logger logger = Logger.getLogger("HOMEPAGE");
    String module = "HOMEPAGE";
    /**
     * Static and shared by every instance; incremented on entry and decremented on the return
     * paths of startDatacollection.
     */
    public static int wpaCount = 0;
    private String osname = System.getProperty("os.name");
    private String monitorid = "";
    private String url;
    private int availability = 0;
    private int errorcode = 0;
    private int pollstatus = 0;
    private long contentlength = 0;
    private String contenttype = "";
    private long response_time = 0;
    /**
     * Result of storeFileInDFS; when the upload succeeds it holds the keys dfsBlockId and
     * dfsFilePath.
     */
    private Hashtable dfsProps;
    /**
     * Used as the upload collection time when the response has no collectionTime, and written as
     * the ct attribute of the screenshot XML.
     */
    private String collectionTime = "0";
    private String locationId = "";
    private String postURL = "";
    private String apiKey = "";
    String userid = "";
    boolean isRemote = false;
    boolean isFromAgent = false;
    /**
     * getResponseInMap writes "xmlResponse" into this same map and returns it, so every fallback
     * from one instance returns the same map object.
     */
    private HashMap<String, String> outputMap = new HashMap<String, String>();
    /**
     * Selects the XML shape of fallback responses: true gives a RESULTS element, false gives a DC
     * element.
     */
    private boolean isFireBug = false;
    /**
     * Map returned by startDatacollection; filled by PhantomJS, by the queue or by the fallback
     * builder.
     */
    Map response = new HashMap();
    /**
     * fireFoxAvg and noOfPlayBack are overwritten by the last response that carries both
     * avgFireFoxTime and noOfPlayBack.
     */
    public static int fireFoxAvg = 0;
    public static int noOfPlayBack = 0;
    public static int lastPlayBackCount = 0;
    /**
     * Running totals added to from each response that carries firefoxInstanceErrorCount or
     * wpaProfileCreationTime.
     */
    public static AtomicInteger instanceCreationErrorCount = new AtomicInteger();
    public static AtomicLong wpaProfileCreationTime = new AtomicLong();
    /**
     * Evaluated once when the class loads, so a later change to geckoprops.conf has no effect on
     * already loaded code.
     */
    private static boolean isPhantom = isPhantom();


    /**
     * The caller's config table is changed: startTime is added. Errors never propagate. Each
     * failure becomes a fallback map whose XML carries an error code, 5101 for exceptions and 5603
     * for a full queue or a missing response.
     */
    @Override
    public HashMap startDatacollection(Hashtable config) {
        // Keep the API key out of the log
        Hashtable loggedConfig = config == null ? null : new Hashtable(config);
        // Only the copy is masked; the real key in config still reaches apiKey below and is sent
        // with remote uploads.
        if (loggedConfig != null && loggedConfig.containsKey("api")) {
            loggedConfig.put("api", "****");
        }
        EUMLog.log(module, "Gecko DC Called with props=" + loggedConfig);
        long starttime = System.currentTimeMillis();
        try {
            // Counts calls currently inside this method; the early return for empty config below
            // leaves it incremented.
            wpaCount++;

            // With no config the fallback XML is built from whatever the fields hold at that
            // moment.
            if (config == null || config.isEmpty()) {
                return getResponseInMap();
            }
            // Epoch milliseconds taken at entry, stored before config is handed to PhantomJS or
            // the queue.
            config.put("startTime", starttime);

            if (config.containsKey("a")) {
                this.url = (String) config.get("a");
            }

            // Defaults are SCREENSHOT for mt and URL for rmt. Either one equal to HOMEPAGE sets
            // isFireBug, and nothing in this class sets it back to false.
            String monitorType = Util.getProperty(config, "mt", "SCREENSHOT");
            String recvdMonitorType = Util.getProperty(config, "rmt", "URL");
            if (monitorType.equals("HOMEPAGE") || recvdMonitorType.equals("HOMEPAGE")) {
                isFireBug = Boolean.TRUE;
            }
            Object typeobj = config.get("mid");
            if (typeobj != null) {
                monitorid = typeobj.toString();
            }
            Object locationobj = config.get("locid");
            if (locationobj != null) {
                locationId = locationobj.toString();

            }
            Object posturlobj = config.get("postUrl");
            if (posturlobj != null) {
                postURL = posturlobj.toString();

            }
            Object apiobj = config.get("api");
            if (apiobj != null) {
                apiKey = apiobj.toString();
            }
            Object userobj = config.get("uid");
            if (userobj != null) {
                userid = userobj.toString();
            }


            // Boolean.valueOf(null) is false, so a missing key means a local agent. A non-String
            // value throws ClassCastException, which ends in errorcode 5101.
            isRemote = Boolean.valueOf(((String) config.get("isRemoteAgent")));

            Object fromToolsObj = config.get("fromTools");
            Object isRecheckObj = config.get("retry");
            // Only the exact, case-sensitive string "true" counts; "TRUE" or "yes" give false.
            boolean fromTools = fromToolsObj == null ? false : (fromToolsObj.toString().equals("true") ? true : false);
            boolean isRecheck = isRecheckObj == null ? false : (isRecheckObj.toString().equals("true") ? true : false);

            QueueManager queue = null;

            EUMLog.log(module, monitorid + "isPhantom :" + isPhantom + ", monitorType :  " + monitorType);
            // PhantomJS is used only for SCREENSHOT or URL monitors; HOMEPAGE and every other type
            // always go through the queue.
            if (isPhantom && monitorType != null && !monitorType.isEmpty() && (monitorType.equals("SCREENSHOT") || monitorType.equals("URL"))) {
                try {
                    EUMLog.log(module, "[" + monitorid + "] PhantomJs is called for monitorType :" + monitorType);
                    PhantomJSRequestHandler pjs = new PhantomJSRequestHandler();
                    response = pjs.startDataCollection(config);
                } catch (Exception e) {
                    EUMLog.log(module, monitorid + "Exception while calling GeckoDatacollector.DoPhantomJs" + Util.getStackTrace(e));
                    // A PhantomJS failure gives errorcode 5101 and the fallback XML instead of
                    // failing the whole call.
                    errorcode = 5101;
                    response = getResponseInMap();
                }
            } else {
                queue = QueueManager.getInstance();
                if (isRecheck) {
                    EUMLog.log(module, "[" + monitorid + "] :GDC:RECHECK:queue.getInProgressIDVec=" + queue.getInProgressIDVec()
                            + " , queue.getCrashedUrls=" + queue.getCrashedUrls());
                }

                // Scheduled requests and tools/recheck requests go to different queues
                if (!fromTools && !isRecheck) {
                    // A monitor id that is already complete, crashed or in progress is not
                    // enqueued again, but the code below still waits on it and reads the queue's
                    // response for that id.
                    if (!queue.isRequestComplete(monitorid) && !queue.getCrashedUrls().contains(monitorid) && !queue.getInProgressIDVec().contains(monitorid)) {
                        EUMLog.log(module, "[" + monitorid + "] : Request from schedule=" + fromTools);
                        queue.processRequest(config);
                    } else {
                        EUMLog.log(module, "[" + monitorid + "] Request complete state while processing is " + queue.isRequestComplete(monitorid));
                        EUMLog.log(module, "[" + monitorid + "] Crashed URL's vec while processing request is " + queue.getCrashedUrls());
                    }
                } else {
                    // Same duplicate guard as above, but tools and recheck requests go to the
                    // tools queue.
                    if (!queue.isRequestComplete(monitorid) && !queue.getCrashedUrls().contains(monitorid) && !queue.getInProgressIDVec().contains(monitorid)) {
                        EUMLog.log(module, "[" + monitorid + "] : Request from Tools=" + fromTools + ":isRecheck=" + isRecheck);
                        queue.processToolsRequest(config);
                    } else {
                        EUMLog.log(module, "[" + monitorid + "] : Tools/Recheck request not added to queue. Req Comp state="
                                + queue.isRequestComplete(monitorid) + "is CrashedUrl" + queue.getCrashedUrls().contains(monitorid));
                    }
                }
                // Timeout in seconds, default 440. A recheck replaces it with retryDelay, default
                // 200. A non-numeric value throws NumberFormatException, which ends in errorcode
                // 5101.
                int timeout = Integer.parseInt(Util.getProperty(config, "t", "440"));


                if (isRecheck) {
                    timeout = Integer.parseInt(Util.getProperty(config, "retryDelay", "200"));
                }

                EUMLog.log(module, "[" + monitorid + "] GDC: timeout =" + timeout);
                // Values from 200 to 249 are kept as they are, so 199 becomes 250 while 200 stays
                // 200.
                if (timeout < 200) {
                    timeout = 250; // enforce a minimum wait for short timeouts

                }

                // Poll for completion every 10 seconds until the timeout runs out
                int counter = (timeout * 1000) / 10000;
                boolean requestComplete = false;
                EUMLog.log(module, "[" + monitorid + "] DC Check counter is " + counter);
                for (int i = 1; i < counter; i++) {
                    EUMLog.log(module, "[" + monitorid + "] download finish called " + i);

                    // The check comes before the sleep, so a request that is already complete
                    // returns without waiting.
                    if (queue.isRequestComplete(monitorid)) {
                        requestComplete = true;
                        break;
                    }

                    // An interrupted sleep is ignored and polling goes on.
                    try {
                        Thread.sleep(10000);
                    } catch (Exception e) {
                    }
                }
                // Read whether or not the request completed; a null result is handled by the else
                // branch further down.
                response = queue.getResponse(monitorid);
            }
            if (response != null) {
                // pollstatus must be a String and errorcode an Integer; other types throw
                // ClassCastException, which ends in errorcode 5101.
                String pollStatusStr = (String) response.get("pollstatus");
                if (response.get("errorcode") != null) {
                    errorcode = (Integer) response.get("errorcode");
                }
                if (pollStatusStr != null) {
                    pollstatus = Integer.parseInt(pollStatusStr);
                }
                Object avail = response.get("availability");
                if (avail != null) {
                    // Boolean true gives 1 and false gives 0; any other value is parsed as text,
                    // so "1" gives 1.
                    availability = avail instanceof Boolean ? ((Boolean) avail ? 1 : 0) : Integer.parseInt(avail.toString());
                }
                // Without xmlResponse the map is replaced by the fallback, built from the fields
                // just copied. That map holds only xmlResponse, so the file upload below is
                // skipped.
                if (response.get("xmlResponse") == null) {
                    response = getResponseInMap();
                }
                String filename = (String) response.get("filename");
                if (filename != null && !filename.isEmpty()) {
                    // Default upload endpoint, replaced by idcLocUrl from the response when
                    // present.
                    String idcLocUrl = "https://upload.example/receivemultipartdata";

                    if (response.get("idcLocUrl") != null) {
                        idcLocUrl = (String) response.get("idcLocUrl");
                    }
                    // The response's collectionTime is preferred over the field. monitorid and
                    // userid must be numeric, or Long.valueOf throws and the call ends in
                    // errorcode 5101.
                    if (response.get("collectionTime") != null) {
                        String collTime = (String) response.get("collectionTime");
                        dfsProps = storeFileInDFS(filename, Long.valueOf(monitorid), apiKey, locationId, isRemote, collTime, idcLocUrl, Long.valueOf(userid));
                    } else {
                        dfsProps = storeFileInDFS(filename, Long.valueOf(monitorid), apiKey, locationId, isRemote, collectionTime, idcLocUrl, Long.valueOf(userid));
                    }

                    // Placeholders are filled only when both DFS keys came back. storeFileInDFS
                    // returns null on an explicit server failure and an empty table on other
                    // failures; both take the else branch.
                    if (dfsProps != null && dfsProps.get("dfsBlockId") != null && dfsProps.get("dfsFilePath") != null && response.get("xmlResponse") != null) {
                        String dfsResp = (String) response.get("xmlResponse");
                        dfsResp = Util.findReplace(dfsResp, "#dfsBlockId#", (String) dfsProps.get("dfsBlockId"));
                        dfsResp = Util.findReplace(dfsResp, "#dfsFilePath#", (String) dfsProps.get("dfsFilePath"));
                        response.put("xmlResponse", dfsResp);
                        EUMLog.log(module, monitorid + " : File(" + response.get("filename") + ") Stored in DFS(Block=" + (String) dfsProps.get("dfsBlockId") + ", FileName=" + (String) dfsProps.get("dfsFilePath") + ") , deleting Files from local");
                        deleteFile(filename);
                        // For a bundle such as zip_12.zip the related hr_12.html, ss_12.png and
                        // stat_12.json files are deleted too.
                        if (filename.contains("zip_")) {
                            deleteFile(filename.replace("zip_", "hr_").replace(".zip", ".html"));
                            deleteFile(filename.replace("zip_", "ss_").replace(".zip", ".png"));
                            deleteFile(filename.replace("zip_", "stat_").replace(".zip", ".json"));
                        }
                    } else {
                        String dfsResp = (String) response.get("xmlResponse");
                        // Strips both placeholder attributes so the XML carries no unresolved
                        // tokens. Example: dfsbid="#dfsBlockId#" dfsfp="#dfsFilePath#"
                        // availability="1" becomes availability="1". This works only if that exact
                        // attribute sequence appears.
                        dfsResp = Util.findReplace(dfsResp, "dfsbid=\"#dfsBlockId#\" dfsfp=\"#dfsFilePath#\" availability", " availability");
                        EUMLog.log(module, monitorid + " Failed so removing from response: File(" + response.get("filename") + ") Stored in DFS(Block=" + (dfsProps != null ? (String) dfsProps.get("dfsBlockId") : null) + ", FileName=" + (dfsProps != null ? (String) dfsProps.get("dfsFilePath") : null) + ")");
                        response.put("xmlResponse", dfsResp);
                    }
                }

                if (response.get("avgFireFoxTime") != null && response.get("noOfPlayBack") != null) {
                    // The casts need Integer values in the map; any other type throws
                    // ClassCastException, which ends in errorcode 5101.
                    fireFoxAvg = (int) response.get("avgFireFoxTime");
                    noOfPlayBack = (int) response.get("noOfPlayBack");
                    EUMLog.log(module, monitorid + " : firefox avg is" + fireFoxAvg + " no of Play back" + noOfPlayBack);
                }
                if (response.get("firefoxInstanceErrorCount") != null) {
                    // Added into the static totals, so they grow across every call of every
                    // instance.
                    instanceCreationErrorCount.addAndGet((int) response.get("firefoxInstanceErrorCount"));
                }
                if (response.get("wpaProfileCreationTime") != null) {
                    wpaProfileCreationTime.addAndGet((long) response.get("wpaProfileCreationTime"));
                }
            } else {
                // HOMEPAGE never takes the PhantomJS branch, so queue is set whenever this test
                // reaches isRequestComplete; for other types the test stops at the type check.
                if (monitorType != null && !monitorType.isEmpty() && monitorType.equals("HOMEPAGE") && queue.isRequestComplete(monitorid)) {
                    response = queue.getResponse(monitorid);
                } else {
                    // A missing response is reported with pollstatus 0 and errorcode 5603, the
                    // same pair used for a full queue.
                    pollstatus = 0;
                    errorcode = 5603;
                    response = getResponseInMap();
                }
            }
            wpaCount--;
            EUMLog.log(module, "[" + monitorid + "] : isFireBug=" + isFireBug + " : ======================> FINAL GECKO DC RESP = \n" + response + "\n================================================");
            // The cast requires the queue or PhantomJS to hand back a HashMap.
            return (HashMap) response;
        } catch (Exception e) {
            // The queue signals that it is full only through this exact exception message.
            if ("DC_QUEUE_FULL".equals(e.getMessage())) {
                EUMLog.log(module, monitorid + "DC_QUEUE_FULL Exception thrown from Queue Manager " + collectionTime);
                pollstatus = 0;
                errorcode = 5603;
                wpaCount--;
                return getResponseInMap();
            }
            EUMLog.log(module, monitorid + "Exception in Gecko DC at time=" + collectionTime + Util.getStackTrace(e));
            errorcode = 5101;
            wpaCount--;
            return getResponseInMap();
        } finally {
            // This runs after the return value is already fixed. It only updates the fields, so
            // the errorcode set here reaches setRBMConsoleMetrics just below.
            if (response == null) {
                EUMLog.log(module, monitorid + ":GDC: In final");
                pollstatus = 0;
                errorcode = 5603;
                response = getResponseInMap();
            }
            // Runs on every path, including exceptions, so each call adds its elapsed time and
            // count.
            setRBMConsoleMetrics(starttime);
        }
    }

    /**
     * Adds elapsed milliseconds and one call to the console totals. A nonzero errorcode records
     * the monitor as down with its code, parsed from monitorid as a long. Any exception, such as a
     * non-numeric id, is only logged.
     */
    private void setRBMConsoleMetrics(long starttime) {
        try {
            RBMConsoleUtil.wpaDCTime.addAndGet(System.currentTimeMillis() - starttime);
            RBMConsoleUtil.wpaDCCount.incrementAndGet();
            if (errorcode != 0 && RBMConsoleUtil.wpaDownMonitors != null && !RBMConsoleUtil.wpaDownMonitors.contains(monitorid)) {
                RBMConsoleUtil.wpaDownMonitorCount.incrementAndGet();
                RBMConsoleUtil.monitorErrorCodeMapper.put(Long.parseLong(monitorid), errorcode);
                RBMConsoleUtil.wpaDownMonitors.add(Long.parseLong(monitorid));
            }
            // Counted on every call that ends with 5603, whether or not the monitor was already in
            // the down set.
            if (errorcode == 5603) {
                RBMConsoleUtil.dcQueueFullCount.incrementAndGet();
            }

            if (locationId != null && locationId != "" && RBMConsoleUtil.locationId == "") {
                RBMConsoleUtil.locationId = locationId;
            }
            if (postURL != null && postURL != "" && RBMConsoleUtil.serverPostURL == "") {
                RBMConsoleUtil.serverPostURL = postURL;

            }
        } catch (Exception e) {
            EUMLog.log(module, "GeckoDataCollector(" + monitorid + ") : Exception while setting RBMMetrics - " + e.getMessage());
            EUMLog.log(module, "GeckoDataCollector(" + monitorid + ") :" + Util.getStackTrace(e));
        }
    }

    /**
     * Chooses the XML format from isFireBug, which startDatacollection sets from the monitor
     * types.
     */
    private String getResponseInXml() {
        if (!isFireBug) {
            return getScreenShotResponseInXml();
        } else {
            return getFireBugResponseInXml();
        }
    }

    /**
     * Builds a RESULTS element with mid, locid, error_code, pollstatus and the queue sizes, which
     * are read from QueueManager when the XML is built.
     */
    private String getFireBugResponseInXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        sb.append("\n<RESULTS");

        sb.append(" mid=\"").append(String.valueOf(monitorid)).append("\"");
        sb.append(" locid=\"").append(String.valueOf(locationId)).append("\"");
        sb.append(" rbmQSize=\"").append(String.valueOf(QueueManager.getInstance().getRbmQSize())).append("\"");
        sb.append(" wpaQSize=\"").append(String.valueOf(QueueManager.getInstance().getWPAQSize())).append("\"");
        sb.append(" error_code=\"").append(Util.escapeXML(String.valueOf(errorcode))).append("\"");
        sb.append(" pollstatus=\"").append(Util.escapeXML(String.valueOf(pollstatus))).append("\"");
        sb.append(">");
        sb.append("\n</RESULTS>");

        return sb.toString();
    }

    /**
     * Template with uppercase placeholder tokens, each replaced in turn by findReplace with the
     * matching field value.
     */
    private String getScreenShotResponseInXml() {
        String xmlresponse = "<?xml version=\"1.0\" standalone=\"no\"?>"
                + "\n<DC" + " mid=\"URLID_VALUE\"" + " ct=\"COLL_TIME\""
                + " locid=\"LOCATION_ID\"" + " rbmQSize=\"RBM_QUEUE_SIZE\"" + " wpaQSize=\"WPA_QUEUE_SIZE\""
                + " availability=\"AVAILABILITY\"" + " error_code=\"ERROR_CODE\"" + " contlen=\"CONT_LEN\"" + " conttype=\"CONT_TYPE\""
                + " response_time=\"RESPONSETIME\""
                + " >"
                + "\n</DC>";

        xmlresponse = Util.findReplace(xmlresponse, "URLID_VALUE", Util.escapeXML(monitorid));
        xmlresponse = Util.findReplace(xmlresponse, "COLL_TIME", Util.escapeXML(collectionTime));
        xmlresponse = Util.findReplace(xmlresponse, "LOCATION_ID", Util.escapeXML(locationId));
        xmlresponse = Util.findReplace(xmlresponse, "RBM_QUEUE_SIZE", Integer.toString(QueueManager.getInstance().getRbmQSize()));
        xmlresponse = Util.findReplace(xmlresponse, "WPA_QUEUE_SIZE", Integer.toString(QueueManager.getInstance().getWPAQSize()));
        xmlresponse = Util.findReplace(xmlresponse, "AVAILABILITY", Util.escapeXML(String.valueOf(availability)));
        xmlresponse = Util.findReplace(xmlresponse, "ERROR_CODE", Util.escapeXML(String.valueOf(errorcode)));
        xmlresponse = Util.findReplace(xmlresponse, "CONT_LEN", Util.escapeXML(String.valueOf(contentlength)));
        xmlresponse = Util.findReplace(xmlresponse, "CONT_TYPE", Util.escapeXML(String.valueOf(contenttype)));
        xmlresponse = Util.findReplace(xmlresponse, "RESPONSETIME", Util.escapeXML(String.valueOf(response_time)));

        return xmlresponse;
    }

    /**
     * errorcode may be changed before the XML is built. If availability is 0, the code is in the
     * list and the network is down, it becomes 2104: availability 0 with 5101 while offline gives
     * 2104. A code outside the list whose local service check fails triggers notifyNetworkUp. The
     * list appears twice, so both copies must match.
     */
    private HashMap<String, String> getResponseInMap() {

        if (availability == 0
                && String.valueOf(errorcode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615")
                && !NetworkSanityChecker.getInstance().isNetworkAvailable()) {
            errorcode = 2104;
        } else if (!String.valueOf(errorcode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615")
                && !NetworkSanityChecker.getInstance().checkLocalService(url)) {
            NetworkSanityChecker.getInstance().notifyNetworkUp();
        }
        outputMap.put("xmlResponse", getResponseInXml());
        return outputMap;
    }

    /**
     * Store files in DFS
     */
    public Hashtable storeFileInDFS(String filePath, Long monitorid, String apiKey, String locationId, boolean isRemoteAgent, String collectionTime, String idcLocUrl, long userid) {
        EUMLog.log(module, "[" + monitorid + "] :Gecko :Going to storeFileInDFS" + " apiKey=****" + " , userid=" + userid + ", monitorid=" + monitorid + "locationId=" + locationId + " , filePath=" + filePath + " , collectionTime=" + collectionTime);
        Hashtable dfsDets = new Hashtable();
        File f = null;
        HttpClientInterface con = null;
        try {
            f = new File(filePath);
            // Example: a zero-length file is treated like a missing one and nothing is uploaded.
            if (f.exists() && f.length() > 0) {
                EUMLog.log(module, "[" + monitorid + "] :Gecko :,File Dets-->absPath=" + f.getAbsolutePath() + ", name=" + f.getName() + " , path=" + f.getPath() + " , LEN=" + f.length() + " , ToStr=" + f.toString() + ", exists=" + f.exists() + ", parentFile=" + f.getParentFile() + ",absFile=" + f.getAbsoluteFile() + " , URI=" + f.toURI() + " , URL=" + f.toURL());
            } else {
                return dfsDets;
            }
            // A non-positive user id skips the upload, but the finally block still deletes the
            // file.
            if (userid <= 0) {
                return dfsDets;
            }

            if (!isRemoteAgent) {
                String fp = "screenshots";
                if (f.getName().endsWith(".html")) {
                    fp = "htmlresponse";
                }
                String dfPath = monitorid + File.separator + fp + File.separator;
                // The upload is keyed by the user id. The reply keys blockID and filePath are
                // renamed to the dfsBlockId and dfsFilePath names that startDatacollection looks
                // for.
                Hashtable dfsresp = Util.storeFileInDFS(String.valueOf(userid), f);
                EUMLog.log(module, "[" + monitorid + "] :Gecko : DFS STORE RESP=" + dfsresp);
                if (dfsresp != null) {
                    Object obj = null;
                    obj = dfsresp.get("blockID");
                    if (obj != null) {
                        dfsDets.put("dfsBlockId", obj.toString());
                    }
                    obj = dfsresp.get("filePath");
                    if (obj != null) {
                        dfsDets.put("dfsFilePath", obj.toString());
                    }
                }
            } else {
                EUMLog.log(module, "[" + monitorid + "] :Gecko : entering else part");
                // Six form fields go with the file; mType is always HOMEPAGE here, whatever the
                // caller's monitor type.
                NVPair formelements[] = new NVPair[6];
                formelements[0] = new NVPair("APIKEY", (apiKey));
                formelements[1] = new NVPair("USERID", String.valueOf(userid));
                formelements[2] = new NVPair("MONITORID", monitorid + ""); // No I18N
                formelements[3] = new NVPair("LOCATIONID", locationId + ""); // No I18N
                formelements[4] = new NVPair("COLL_TIME", collectionTime + ""); // No I18N
                formelements[5] = new NVPair("mType", "HOMEPAGE");

                // The part name follows the extension: .zip gives ZIP_FILE, .png gives IMG_FILE,
                // and anything else, .html included, gives HTML_RESP_FILE.
                String multipartFileName = "HTML_RESP_FILE"; // No I18N
                if (f.getName().endsWith(".zip")) {
                    multipartFileName = "ZIP_FILE"; // No I18N
                } else if (f.getName().endsWith(".png")) {
                    multipartFileName = "IMG_FILE"; // No I18N
                }

                MultipartNVPair multipart[] = new MultipartNVPair[1];
                multipart[0] = new MultipartNVPair(multipartFileName, f);


                con = new HttpConnection(idcLocUrl);
                con.setSOTimeOut(120);
                con.setContext("default");
                con.setTimeout(30000); // No I18N

                NVPair nocacheNVpair = new NVPair("Pragma", "no-cache");
                NVPair[] headers = {nocacheNVpair};
                EUMLog.log(module, "[" + monitorid + "] :Gecko : just before posting -->LocUrl=" + idcLocUrl + ", formelements=" + formelements + ",headers=" + headers + "multipart = " + multipart[0]);
                EUMLog.log(module, "[" + monitorid + "] :Gecko : just before posting formelements -->" + formelements[0] + ", " + formelements[1] + ", " + formelements[2] + ", " + formelements[3] + ", " + formelements[4]);

                Response rsp = null;
                rsp = con.PostMultipart(idcLocUrl, formelements, multipart, headers);
                EUMLog.log(module, "[" + monitorid + "] :Gecko : " + rsp.toString());
                if (rsp != null) {
                    byte[] wbresponse = rsp.getData();
                    if (wbresponse == null) {
                        return dfsDets;
                    }
                    EUMLog.log(module, "[" + monitorid + "] :Gecko : RECVD=" + wbresponse + ", STR=" + rsp.toString());
                    // Decoded with the platform default charset.
                    String xmlResp = new String(wbresponse);
                    EUMLog.log(module, "[" + monitorid + "] :Gecko : STRNG RESP from ReceiveMultiPartServlet =" + xmlResp);
                    if (xmlResp == null) {
                        return dfsDets;
                    }
                    EUMLog.log(module, "[" + monitorid + "] :Gecko : xmlRsp not null");

                    // A reply that does not begin with an XML declaration is treated as no result.
                    if (!xmlResp.startsWith("<?xml")) {
                        EUMLog.log(module, "[" + monitorid + "] :Gecko : <?xml tag is not present in reponse=" + xmlResp + "\n. So Returned Back in getDFSDetails");
                        return dfsDets;
                    }
                    // Any non-empty failed attribute on the root line returns null, which tells
                    // the caller the server refused the file rather than that no reply came.
                    if (getRootAttribute("failed", xmlResp) != null) {
                        String reason = getRootAttribute("failed_reason", xmlResp);
                        if (reason != null) {
                            EUMLog.log(module, "[" + monitorid + "] :Gecko :File saving Failed. Reason=" + reason);
                        }
                        return null;
                    }
                    String mid = getRootAttribute("mid", xmlResp);
                    String dfsFilePath = getRootAttribute("dfsfp", xmlResp);
                    String dfsBlockId = getRootAttribute("dfsbid", xmlResp);
                    EUMLog.log(module, "[" + monitorid + "] :Gecko : dddddddddfsFilePath=" + dfsFilePath + ", dfsBlockId=" + dfsBlockId);
                    // Hashtable rejects null values, so a missing attribute throws
                    // NullPointerException. The catch then returns a partly filled table, and the
                    // caller needs both keys.
                    dfsDets.put("dfsBlockId", dfsBlockId);
                    dfsDets.put("dfsFilePath", dfsFilePath);
                }
            }
        } catch (Exception e) {
            EUMLog.log(module, "[" + monitorid + "] :Gecko :Exception while storeHtmlResponseInDFS=" + e);
            EUMLog.log(module, Util.getStackTrace(e));
            // The caller gets whatever was collected before the error, often an empty table.
            return dfsDets;
        } finally {
            try {
                if (f != null) {
                    // The local file is removed on every path once f exists, including the early
                    // returns and failures.
                    f.delete();
                }
            } catch (Exception e) {
                EUMLog.log(module, "[" + monitorid + "] :Gecko :Exception while deleting file=" + Util.getStackTrace(e));
            }
            try {
                if (con != null) {
                    // Releases the connection under the same "default" context set before posting.
                    con.shutdown("default");

                }
            } catch (Exception e) {
                EUMLog.log(module, "[" + monitorid + "] :Gecko :Exception while Closing Connection. Exp=" + Util.getStackTrace(e));

            }
        }
        return dfsDets;
    }

    /**
     * Removes angle brackets and quotes, then splits on single spaces. Example: <DFSR mid="5"
     * dfsfp="a/b"> gives ["DFSR", "mid=5", "dfsfp=a/b"]. A value that contains a space is split
     * across tokens.
     */
    private String[] getAttrsAsArray(String line) {
        line = line.replaceAll("<", "").replaceAll(">", "").replace("\"", "");
        String[] allAttribs = line.split(" ");
        return allAttribs;
    }

    /**
     * Returns the text after the first '=' of the first token that starts with attr followed by
     * '='; "dfsbid=12" gives "12". The trailing '=' in the test keeps "mid" from matching
     * "midx=1". A value that contains '=' is cut at it: "x=a=b" gives "a".
     */
    private String processNode(String attr, String line) throws Exception {
        String[] allAttribs = getAttrsAsArray(line);
        for (String oneattrib : allAttribs) {
            if (oneattrib.startsWith(attr + "=")) {
                String[] kvPair = oneattrib.split("=");
                if (kvPair.length > 0 && kvPair[1] != null && !kvPair[1].isEmpty()) {
                    return kvPair[1];
                }
            }
        }
        return null;
    }

    /**
     * Scans the XML line by line and reads the attribute only from the first line that begins with
     * <RESULTS, <Url or <DFSR; later lines are never searched. It returns null when the attribute
     * is absent, when no such line exists, when xml is null or empty, or on any error.
     */
    private String getRootAttribute(String attr, String xml) {
        BufferedReader in = null;
        try {
            EUMLog.log(module, "[" + monitorid + "] : WPA : getRootAttribute : method");
            if (xml != null && !xml.isEmpty()) {
                in = new BufferedReader(new StringReader(xml));
            }
            String line;
            while ((line = in.readLine()) != null) {

                // The root element must start at the beginning of its own line; one sharing a line
                // with the XML declaration is not found.
                if (line.startsWith("<RESULTS") || line.startsWith("<Url") || line.startsWith("<DFSR")) {
                    EUMLog.log(module, "[" + monitorid + "] : WPA : line.startsWith(<DFSR");
                    return processNode(attr, line);
                }
            }
            in.close();
        } catch (IOException e) {
            EUMLog.log(module, "[" + monitorid + "] : WPA getRootAttribute IOException " + e);
        } catch (Exception e) {
            EUMLog.log(module, "[" + monitorid + "] : WPA getRootAttribute Exception " + e);
        }
        return null;
    }

    /**
     * Reads the isPhantom property from conf/geckoprops.conf under the eum.home directory. It
     * returns true only when the value equals "true", ignoring case. A missing or empty file, or a
     * read error, gives false. If eum.home is unset, string concatenation makes the path start
     * with "null".
     */
    private static boolean isPhantom() {
        Properties props = new Properties();
        FileInputStream fi = null;
        try {
            File f = new File(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "geckoprops.conf");
            EUMLog.log("HOMEPAGE", "Gecko conf File exists? : " + (f.exists() && f.length() > 0));
            if (f.exists() && f.length() > 0) {
                fi = new FileInputStream(f);
                props.load(fi);
                String str = props.getProperty("isPhantom");
                if (str != null && !str.isEmpty() && str.toLowerCase().equals("true")) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            EUMLog.log("HOMEPAGE", "Exception while reading GeckoFile : " + Util.getStackTrace(e));
        } finally {
            try {
                if (fi != null) {
                    // The stream is closed on every path, including the early returns inside the
                    // try block.
                    fi.close();
                }
            } catch (IOException ex) {
                EUMLog.log("HOMEPAGE", Util.getStackTrace(ex));
            }

        }
        return false;
    }

    private void deleteFile(String fileName) {
        // Logs the file name, then hands deletion to Util with this class's logger.
        EUMLog.log(module, monitorid + ":GDC: Delete called for file " + fileName);
        Util.deleteFile(fileName, logger);
    }
}
