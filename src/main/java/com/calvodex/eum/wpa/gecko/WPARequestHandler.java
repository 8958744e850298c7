/*
 * Runs one browser-driven check of a monitored URL and turns the outcome into a response map for
 * the caller. startDatacollection loads the configuration into fields through setProperties.
 * doDataCollection then either reuses a pooled browser handle chosen by browserDecider
 * (useBrowser) or launches a fresh Firefox with a prepared profile (setupBrowser). Both paths end
 * in loadPage, which navigates, waits for the page to publish result XML into xmlResp, runs
 * content checks and may save a screenshot and the page HTML under imagesPath. doDataCollection
 * then looks for those files, parses xmlResp into counters, writes a JSON stat file, bundles the
 * files under one name and hands off to one of three map builders picked by monitor type. Nearly
 * all state lives in instance fields that these methods read and overwrite in turn (xmlResp,
 * errorcode, availability, the content-check results), while the static timing counters are shared
 * by every handler.
 */
package com.calvodex.eum.wpa.gecko;

import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.http.conn.util.InetAddressUtils;
import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Wait;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * One instance carries the state of one collection: flags such as resetDone, ssTaken and
 * htmlStored are only ever set to true and never cleared, so a second startDatacollection call on
 * the same object would start with them already set.
 */
public class WPARequestHandler {

    /**
     * Local idle page, built from the eum.home system property. loadLocalHost, contentCheck and
     * captureScreenShot compare the browser's current URL against this exact string to tell the
     * idle page apart from the monitored page. setPrefs also hands it to the profile as the
     * reload-page preference.
     */
    private static final String LOCALHOST_INDEX_HTML = CustomDriver.resolvePath("file:///" + System.getProperty("eum.home") + File.separator + "agent" + File.separator + "html" + File.separator + "test.html");
    /**
     * Base directory taken from the eum.home property with a trailing separator; the browser
     * binary path in setupBrowser and the extension path below are built on it.
     */
    private static final String SERVER_DIR = System.getProperty("eum.home") + File.separator;
    /**
     * Extension archive that setPrefs adds to every freshly created profile; pooled browsers
     * reached through useBrowser never pass through setPrefs.
     */
    private static final String WPA_FILE = SERVER_DIR + "RealBrowser" + File.separator + "extensions" + File.separator + "wpa.xpi";

    /**
     * Static counters shared by all handlers and reported in the homepage map. fireFoxTime sums
     * the milliseconds spent constructing FirefoxDriver, noOfPlayBack counts successful
     * constructions, avgFireFoxTime is their integer quotient, and firefoxInstanceErrorCount grows
     * on failed launch attempts in setupBrowser.
     */
    public static int fireFoxTime = 0, noOfPlayBack = 0, avgFireFoxTime = 0, firefoxInstanceErrorCount = 0;
    /**
     * wpaProfileCreationTime keeps the last FirefoxProfile construction time.
     * avgWPAProfileCreationTime only ever has each new time added to it and is never divided, so
     * it holds a running sum; the homepage map reports it under the key wpaProfileCreationTime.
     */
    public static long wpaProfileCreationTime = 0, avgWPAProfileCreationTime = 0;
    private Logger logger = Logger.getLogger("HOMEPAGE");
    /**
     * Log tag shared by all instances because it is static; startDatacollection overwrites it with
     * "wpa" before any other logging.
     */
    private static String mod = "HOMEPAGE";
    public static final int AVAILABLE = 1;
    public static final int UNAVAILABLE = 0;
    public static final int TROUBLE = 2;
    /**
     * Default for caseSensitive. doResponseCheck treats only the value 1 as case-sensitive, so -1,
     * 0 or any other configured keyword_case all lower-case both the page and the match strings.
     */
    public static final int CASE_INSENSITIVE = -1;
    //Common Variables
    long monitorid = 0;
    String apiKey = "";
    String locationId = null;
    String url = "";

    private boolean printlogs = Boolean.FALSE;
    private String proxyUserName = "";
    private String proxyPassword = "";
    private String proxyEncodedPassword = null;
    private String userName = null;
    private String password = null;
    private String encodedPassword = null;
    private String queryString = "";
    private String headerNames = "", headerValues = "";
    private String userAgent = "";
    /**
     * Value of config key "t"; it is only reported in the JSON stats. Page loading is bounded by
     * loadTimeout instead.
     */
    private int timeout = 30;
    /**
     * ssTaken and htmlStored make captureScreenShot and storeHtmlResp act at most once per
     * handler. generateHar comes from config and is forwarded to the browser both as a profile
     * preference and as a localStorage item.
     */
    private boolean ssTaken = false, htmlStored = false, generateHar = false;
    private String availableMatchString = "";
    /**
     * Parsed from the "acc" config string by getStrings; every entry must appear in the page,
     * otherwise the first missing one becomes availableFailedString.
     */
    private ArrayList<String> availableMatchStrings = new ArrayList<String>();
    private String unAvailableMatchString = "";
    /**
     * Parsed from the "ucc" config string; the first entry found in the page becomes
     * unAvailableFailedString.
     */
    private ArrayList<String> unAvailableMatchStrings = new ArrayList<String>();
    /**
     * The list doResponseCheck actually walks. doAvailabilityCheck and doUnAvailabilityCheck point
     * it at one of the two lists above right before each call, so it must be reassigned before
     * every doResponseCheck.
     */
    private ArrayList<String> matchStrings = new ArrayList<String>();
    private int caseSensitive = CASE_INSENSITIVE;
    private String regExString = "";
    private boolean isRegExConfigured = Boolean.FALSE;
    private boolean ismd5ContentConfigured = Boolean.FALSE;
    private boolean isAvailabilityStringConfigured = Boolean.FALSE;
    private boolean isUnAvailabilityStringConfigured = Boolean.FALSE;
    /**
     * Set to true only inside contentCheck when a check fails. doDataCollection reads it to decide
     * whether a recheck or homepage run should store the HTML file.
     */
    private boolean isContentCheckFailed = Boolean.FALSE;
    /**
     * Set by resetInstanceData once the pooled handle has been handed back to the pool.
     * useBrowser's finally block checks it so a handle is not released a second time.
     */
    private boolean resetDone = false;
    /**
     * Defaults to the construction time in milliseconds, but setProperties replaces it with config
     * key "ct" when present. It is part of imgName and of every generated file name.
     */
    String collectionTime = System.currentTimeMillis() + "";
    String scriptName = "generateScreenShot.sh";
    boolean remoteAgent = false;
    private static String block_domains = "";
    String imgName = "";

    //DC Response variables
    private int availability = UNAVAILABLE, errorcode = 0, responsecode = 0;
    private String reason = "";

    /**
     * All timing and size fields start at -1, which the response builders pass through unchanged
     * when nothing was parsed.
     */
    private long contentlength = -1L, response_time = -1L, load_time = -1L, dnstime = -1L, connectiontime = -1L, firstbytetime = -1L, lastbytetime = -1L;//ms
    /**
     * availableFailedString holds the first required string missing from the page,
     * unAvailableFailedString the first forbidden string that was found, and md5String the hex
     * digest of the page. An empty value means no failure for that check.
     */
    private String availableFailedString = "", unAvailableFailedString = "", md5String = "";
    /**
     * Inverted meaning: true records that the configured regular expression did not match the
     * page, that is, a content-check failure.
     */
    private boolean regExStatus = Boolean.FALSE;
    /**
     * xmlresponse and urlXmlresponse are built by getResponseInXml for the screenshot map. The
     * *FilePath fields are set in doDataCollection and setProperties and are all placed under
     * imagesPath.
     */
    private String xmlresponse = "", urlXmlresponse = "", imgFilePath = "", jsonStatFilePath = "", propsFilePath = "", htmlResponseFilePath = "", xmlResponseFilePath = "";
    private String responseHeaders = "", requestHeaders = "";
    private boolean dumpLog = false;
    /**
     * loadTimeout is the page-load limit in seconds, read from config key "timeout". loadPage
     * lowers it to 45 before navigating.
     */
    private int loadTimeout = 60, loadTimeCounter = 0;
    /**
     * Page source used for the string, regex and MD5 checks. It is filled once, either by
     * contentCheck or by retryGetResponse, and stored to disk by storeHtmlResp.
     */
    private String htmlresponse = "";
    /**
     * Counter properties returned by parseXMLResponse. getURLResponseInXml appends them only when
     * this is non-null, so before doDataCollection parses, the Url element carries no counters.
     */
    Properties xmlProps = null;

    boolean sendHeader = false, isEval = false;
    /**
     * Screenshot directory under eum.home. setImageName creates it and rewrites it to an absolute
     * path that ends in a separator, so file names can be appended directly.
     */
    private String imagesPath = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator + "screenshotImages" + File.separator;
    String idcLocUrl = "https://www.site24x7.com/receivemultipartdata";
    /**
     * retry starts true and doRetry sets it to false. doDataCollection clears it as well once
     * files or XML are found, so a retry branch can return early at most while this is still true.
     */
    boolean proxyRequired = false, retry = Boolean.TRUE, screenshotSuccess = Boolean.FALSE;

    /**
     * Config flags that decide whether the screenshot and HTML are stored: always (screenshotDC),
     * on a recheck run (recheckScreenShotDC), or whenever content is checked (storeHtmlResp).
     */
    private boolean storeHtmlResp = Boolean.FALSE, screenshotDC = Boolean.FALSE, recheckScreenShotDC = Boolean.FALSE;
    /**
     * Only the value 613 has an effect: it adds PREV_RESP_CODE to reqXML in setProperties.
     */
    private long prevResponseCode = 0;//613 check
    /**
     * monitorType comes from config key "mt" and recvdMonitorType from "rmt". setProperties lets
     * either of them switch on isHomePage, isURLSEQ or isURL.
     */
    private String monitorType = "SCREENSHOT", recvdMonitorType = "SCREENSHOT";
    /**
     * Previous availability for homepage monitors, read from "currentstatus". It is compared with
     * the new availability to detect a status change, which triggers storing the screenshot.
     */
    private int wpa_CurrentStatus = AVAILABLE;

    /**
     * xmlResp is written by the wait condition in waitForPageLoad, normalized by doDataCollection,
     * cleared by the IPv6 check and rewritten by the map builders. pollStatus stays "0" unless a
     * builder sees errorcode below 600.
     */
    String xmlResp = "", pollStatus = "0";
    private boolean isHomePage = Boolean.FALSE, isURLSEQ = Boolean.FALSE, isURL = Boolean.FALSE;
    /**
     * Socket timeout in seconds; setProperties turns it into WAIT_TIME = (100 - 5) * 1000 = 95000
     * ms in reqXML.
     */
    private int socketTimeout = 100;
    private Hashtable config = new Hashtable();
    private String postUrl = "www.site24x7.com";
    private boolean fromTools = Boolean.FALSE;
    String reqXML = "";
    private ArrayList seqRequestDetails = new ArrayList();
    /**
     * Maps each URL-SEQ step id (its "mid") to the step's config table, so getWebAppResponseInMap
     * can fetch that step's url, timeout, severity and regex.
     */
    private HashMap<Long, Hashtable> seqURLRequestDetailsMap = new HashMap<Long, Hashtable>();
    /**
     * Limits forwarded to the browser as profile preferences and localStorage items. setProperties
     * overwrites all four, and it uses "0", not 10000, as the default for the flash wait.
     */
    private long userid = 0, maxLinksAllowed = 500, maxPageSizeAllowed = 5120, waitTimeForFlashSitesBeforeClosingWindow = 10000;

    /**
     * getWebAppResponseInMap declares local lists with these same names, so these fields stay
     * empty in the shown code.
     */
    ArrayList<String> screenShotImageFiles = new ArrayList<String>(), htmlResponseFiles = new ArrayList<String>();
    private int websiteType = 1;
    /**
     * Expected content length from config key "xconlen". contentCheck compares it only when it is
     * 0 or more, so the default -1 turns the length-change check off.
     */
    private long xcontentLength = -1;
    private boolean iscontentChange = Boolean.FALSE;
    /**
     * Domain list forwarded to the browser. setProperties joins the configured value with the
     * static block_domains using "|".
     */
    private String analyticsDomainsToBeBlocked = "";
    boolean isIpV6 = Boolean.FALSE;

    /**
     * Entry point. It stores the config, fills all fields, and starts collection only for a
     * non-empty url. Otherwise it returns a map whose only key is errorcode 9016, and no browser
     * is touched.
     */
    public Map startDatacollection(Hashtable<Object, Object> config) {
        // mod is static, so this reassignment changes the log tag for every handler, not only this
        // one.
        mod = "wpa";
        this.config = config;
        setProperties(config);
        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA " + this.monitorType + " : DC STARTED : Config Keys : " + config.keySet());
        if (url != null && !url.isEmpty() && (url.startsWith("http") || url.startsWith("https"))) {
            return doDataCollection();
        } else {
            Map emptyResponse = new HashMap();
            emptyResponse.put("errorcode", 9016);
            return emptyResponse;
        }
    }

    /**
     * Drives one collection in five phases: run the browser, normalize xmlResp, route special
     * error codes to doRetry, check for the result files written by the browser side, then build
     * the response. The finally block deletes the working files on every return path, including
     * the early doRetry returns.
     */
    private Map doDataCollection() {
        try {
            // Clears errorcode so codes left from setProperties parsing do not leak into this run.
            errorcode = 0;
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA"
                    + " serverDir=" + System.getProperty("eum.home") + ", \n"
                    + "[" + monitorid + "] : WPA userdir=" + System.getProperty("user.dir") + ", \n"
                    + "[" + monitorid + "] : WPA"
                    + "serHome=" + System.getProperty("eum.home"));
            long startTime = System.currentTimeMillis();

            long endTime = 0, waitTime = 0;

            try {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA " + new Date(System.currentTimeMillis()).toString() + " : Executing screesnhot script, request length-->" + reqXML.length());
                // A non-empty handle means a pooled browser can be reused; null or empty means a
                // new browser must be launched.
                String handle = this.browserDecider();
                if (handle != null && !handle.isEmpty()) {
                    EUMLog.log(mod, "["+monitorid+ "_" +collectionTime + "] : browserDecider returned use:" +handle);
                    // If the pool returns a handle whose driver is gone, nothing runs: xmlResp
                    // stays empty and the synthesized RESULTS branch below reports the current
                    // errorcode and availability.
                    WebDriver webDriver = CustomDriver.getWebDriver(handle);
                    if (webDriver != null) {
                        //Now the webDriver is not null, so we use it
                        this.useBrowser(webDriver, handle);
                    }else{
                        EUMLog.log(mod, "["+monitorid+ "_" + collectionTime + "] : webDriver is null for handle:"+handle);
                    }
                }else{
                    EUMLog.log(mod, "["+monitorid+ "_" + collectionTime + "] : browserDecider returned setup(must be null)");
                    this.setupBrowser();
                }
                // Makes xmlResp start with an XML declaration. Anything before "<?xml" is dropped,
                // and a response with no declaration gets one prepended. For example, "abc<?xml
                // ...>" becomes "<?xml ...>".
                if (xmlResp != null & !xmlResp.isEmpty()) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Emtered if part " + xmlResp);
                    if (!xmlResp.startsWith("<?xml")) {
                        int index = xmlResp.indexOf("<?xml");
                        if (index != -1) {
                            xmlResp = xmlResp.substring(index);
                        } else {
                            xmlResp = "<?xml version=\"1.0\" standalone=\"no\"?>\r\n" + xmlResp;
                        }
                    }
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Returned XML Resp with resolved IPS");
                } else {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Emtered else part " + xmlResp);
                    // No result came back from the browser, so a minimal RESULTS root is
                    // synthesized from the current fields, with pollstatus fixed to 1 and no child
                    // elements.
                    xmlResp = "<?xml version=\"1.0\" standalone=\"no\"?>\r\n" + "<RESULTS"
                            + " mid=\"" + monitorid + "\""
                            + " mt=\"" + this.monitorType + "\""
                            + " locid=\"" + this.locationId + "\""
                            + " pollstatus=\"1"
                            + "\" error_code=\"" + errorcode
                            + "\" availability=\"" + this.availability
                            + "\">\r\n" + "</RESULTS>";
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Constructing data from java " + xmlResp);
                }
            } catch (Exception e) {
                // Any exception in the browser phase is recorded as 5101 and reported by mail.
                // Processing then continues, so the file checks below still run.
                errorcode = 5101;

                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Exception in responseValidation in doDataCollection =" + Util.getStackTrace(e));
                RealBrowserUtil.sendErrorReport(
                        "[DC_Exception Occured - " + this.locationId + " ] WPA Error Notification " + monitorid,
                        "Exception in responseValidation-doDataCollection, Occured for monitor: " + monitorid + " Location id: " + this.locationId + "\n\n" + Util.getStackTrace(e),
                        "dev1@mail.example,dev2@mail.example,dev3@mail.example");

            }
            // Codes 5304 and 5309 leave at once through doRetry, which returns a response map.
            // Codes 5302 and 5108 only clear retry, so the later missing-screenshot branch falls
            // through instead of returning early.
            if (errorcode != 0) {
                if (errorcode == 5304) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Constants.DC_EOF_ERR(" + 5304 + ")-->XUL SERVER CRASHED");
                    return doRetry();

                } else if (errorcode == 5309) {

                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA error code=Constants.DC_CONNECTION_REFUSED=");
                    this.retry = Boolean.TRUE;
                    return doRetry();

                } else if (errorcode == 5302) {
                    this.retry = Boolean.FALSE;
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Constants.DC_INTERUPTEDIO_ERR=" + 5302);
                } else if (errorcode == 5108) {
                    this.retry = Boolean.FALSE;
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Constants.DC_LOCATION_DOWN=" + 5108);
                }
            }
            // These paths match the names the browser-side writers use: captureScreenShot writes
            // ss_<imgName>.png and storeHtmlResp writes hr_<imgName>.html.
            imgFilePath = imagesPath + "ss_" + imgName + ".png";
            propsFilePath = imagesPath + imgName + ".prop";
            htmlResponseFilePath = imagesPath + "hr_" + imgName + ".html";
            xmlResponseFilePath = imagesPath + imgName + ".xml";
            boolean xmlFileCreated = false, imgFileCreated = false, htmlRespFileCreated = false;
            endTime = System.currentTimeMillis();
            waitTime = socketTimeout - ((endTime - startTime) / 1000);
            waitTime = waitTime * 1000;//wait total socket timeout
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA : waitTime=" + waitTime + " , endTime - startTime=" + (endTime - startTime));
            waitTime = 2000;
            // For homepage, sequence and URL monitors, an xmlResp of two characters or fewer after
            // trimming counts as missing, and the .xml file at xmlResponseFilePath is read
            // instead. When that file is absent, homepage and sequence monitors return through
            // doRetry, while URL monitors go on with an empty xmlResp.
            if (isHomePage || isURLSEQ || isURL) {
                if (xmlResp.trim().length() <= 2) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA : XML RESP NOTTT RECVD =" + xmlResp + "\n, so waiting for xml file creation." + "WaitTime=" + waitTime);
                    xmlFileCreated = waitForFile(xmlResponseFilePath, waitTime);
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA xmlResponseFile Created(AFTER WAITING)=" + xmlFileCreated);
                    waitTime = 2000;
                    xmlResp = "";
                    if (xmlFileCreated) {
                        errorcode = 0;
                        retry = false;
                        xmlResp = readFileContentToString(xmlResponseFilePath);

                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA XML RESP RECVD(AFETR WAITING)");
                    }else if(!isURL){
                        return doRetry();
                    }
                } else {
                    errorcode = 0;
                    retry = false;
                }
            }
            // Sequence monitors skip this block because their per-step screenshots and HTML files
            // are found in getWebAppResponseInMap, which the final getResponseInMap call reaches.
            if (!isURLSEQ) {
                imgFileCreated = Boolean.FALSE;
                imgFileCreated = waitForFile(imgFilePath, waitTime);
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA  imgFileCreated=" + imgFileCreated);
                // A missing screenshot with no error recorded so far is reported as 5302. An
                // existing error code is kept.
                if (errorcode == 0 && !imgFileCreated) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Some problem in accepting requests.");
                    errorcode = 5302;
                }
                waitTime = 2000;
                // A screenshot on disk counts as success and wipes any error code set earlier,
                // including the 5302 just assigned.
                if (imgFileCreated) {
                    screenshotSuccess = Boolean.TRUE;
                    errorcode = 0;
                    retry = false;
                } else {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA : retry=" + retry);
                    // Returns early only while retry is still true, that is, when no earlier
                    // branch cleared it; doRetry then sets it to false.
                    if (retry) {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA :  " + monitorType + " :  WPARequestHandler  : FAILED SO DOING RECHECK");
                        return doRetry();
                    }
                }
                htmlRespFileCreated = waitForFile(htmlResponseFilePath, waitTime);
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA htmlRespFileCreated=" + htmlRespFileCreated);
                boolean isWPAStatusChange = Boolean.FALSE;
                // Besides returning the counters, parseXMLResponse overwrites availability,
                // responsecode, errorcode, reason and the timing fields from the root element of
                // xmlResp.
                xmlProps = parseXMLResponse(xmlResp);
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :WPA xmlProps=" + xmlProps);
                if (this.isHomePage) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA isHomePage=" + isHomePage);
                    // setHomePageAvailability can only raise availability to AVAILABLE, so a
                    // status change detected here compares that result with the previous status.
                    setHomePageAvailability(xmlResp);
                    if (availability != this.wpa_CurrentStatus) {
                        isWPAStatusChange = Boolean.TRUE;
                    }
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + this.monitorType + "] : is WPA Status Change : " + isWPAStatusChange);
                }
                // Three storage triggers. A recheck run that is unavailable keeps the screenshot.
                // A recheck run that is available but failed a content check keeps the HTML. A
                // homepage run keeps both on a status change, or when it is available, failed a
                // content check and storeHtmlResp is set.
                boolean isScreenShotNeedToStoreInRecheckDc = (this.recheckScreenShotDC && (availability == UNAVAILABLE));
                boolean isHTMLNeedToStoreInRecheckDc = (this.recheckScreenShotDC && (availability == AVAILABLE) && this.isContentCheckFailed);
                boolean isScreenShotNeedToStoreInHomePageDc = (this.isHomePage && (isWPAStatusChange || ((availability == AVAILABLE) && this.isContentCheckFailed && this.storeHtmlResp)));
                ArrayList<String> fileNames = new ArrayList<String>();
                String fileName = "";
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + this.monitorType + "] : WPA before saving ss screenshotDC : " + this.screenshotDC+" fromtools : "+fromTools);
                // Runs launched from tools never store files. Only files that actually exist on
                // disk are added to the list.
                if ((this.fromTools == false) && (this.screenshotDC || isScreenShotNeedToStoreInHomePageDc || isScreenShotNeedToStoreInRecheckDc || isHTMLNeedToStoreInRecheckDc)) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + this.monitorType + "] : WPA if entering imgFileCreated : " + imgFileCreated);
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + this.monitorType + "] : WPA if entering htmlRespFileCreated : " + htmlRespFileCreated);
                    if (imgFileCreated) {
                        fileNames.add(imgFilePath);
                    }
                    if (htmlRespFileCreated) {
                        fileNames.add(htmlResponseFilePath);
                    }
                    // Per-collection JSON summary. "rt" and "responseTime" both carry
                    // response_time, and the counter values come from xmlProps, where -1 means not
                    // reported.
                    JSONObject dcStats = new JSONObject();
                    dcStats.put("avail", availability);
                    dcStats.put("timeout", this.timeout);
                    dcStats.put("url", this.url);
                    dcStats.put("responseCode", responsecode);
                    dcStats.put("errorCode", errorcode);
                    dcStats.put("rt", response_time);
                    dcStats.put("ct", this.collectionTime);
                    dcStats.put("contentLength", contentlength);
                    dcStats.put("dnsTime", dnstime);
                    dcStats.put("connectionTime", connectiontime);
                    dcStats.put("firstByteTime", firstbytetime);
                    dcStats.put("lastByteTime", lastbytetime);
                    dcStats.put("responseTime", response_time);

                    if (this.isAvailabilityStringConfigured && (this.availableFailedString.length() > 0)) {
                        dcStats.put("availableFailedString", this.availableFailedString);
                    }

                    if (this.isUnAvailabilityStringConfigured && (this.unAvailableFailedString.length() > 0)) {
                        dcStats.put("unAvailableFailedString", this.unAvailableFailedString);
                    }
                    if (this.regExStatus) {
                        dcStats.put("regExStatus", regExStatus);
                        dcStats.put("regExString", this.regExString);
                    }
                    // Every counter in xmlProps is stored as a Long by parseXMLResponse, so these
                    // casts hold even when a value was never parsed (-1).
                    dcStats.put("linkscount", (Long) xmlProps.get("linkscount"));
                    dcStats.put("csscount", (Long) xmlProps.get("csscount"));
                    dcStats.put("imagescount", (Long) xmlProps.get("imagescount"));
                    dcStats.put("scriptcount", (Long) xmlProps.get("scriptcount"));
                    dcStats.put("htmlcount", (Long) xmlProps.get("htmlcount"));
                    dcStats.put("otherscount", (Long) xmlProps.get("otherscount"));
                    dcStats.put("csssize", (Long) xmlProps.get("csssize"));
                    dcStats.put("imagessize", (Long) xmlProps.get("imagessize"));
                    dcStats.put("scriptsize", (Long) xmlProps.get("scriptsize"));
                    dcStats.put("htmlsize", (Long) xmlProps.get("htmlsize"));
                    dcStats.put("otherssize", (Long) xmlProps.get("otherssize"));
                    dcStats.put("totalsize", (Long) xmlProps.get("totalsize"));
                    dcStats.put("startRenderTime", (Long) xmlProps.get("startRenderTime"));
                    dcStats.put("documentCompleteTime", (Long) xmlProps.get("documentCompleteTime"));

                    //将这些统计值写入本地json文件
                    File outFile = new File(this.jsonStatFilePath);
                    FileWriter out = new FileWriter(outFile);
                    out.write(dcStats.toString());
                    out.close();

                    //将json文件同时写入压缩包
                    fileNames.add(this.jsonStatFilePath);
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + this.monitorType + "] : WPA fileNames.size " + fileNames.size());
                    // The stat JSON is always appended, so the list has at least one entry. A JSON
                    // file alone is returned as-is; together with a screenshot or HTML file it is
                    // zipped.
                    fileName = getFileToStore(fileNames);
                }
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + this.monitorType + "] : WPA fileName " + fileName);
                // The file keys are added only for a non-blank name; a failed zip leaves fileName
                // null and the plain response map is returned.
                if (fileName != null && !fileName.isEmpty() && Util.trim(fileName).length() > 0) {
                    Map responseInMap = getResponseInMap();
                    responseInMap.put("filename", fileName);
                    responseInMap.put("idcLocUrl", this.idcLocUrl);
                    responseInMap.put("collectionTime", this.collectionTime);
                    return responseInMap;
                }
            }
            // Reached for sequence monitors, and whenever no file was stored.
            return getResponseInMap();
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Exception in doDataCollection = " + Util.getStackTrace(e));
            RealBrowserUtil.sendErrorReport(
                    "[Exception Occured - " + this.locationId + " ] WPA Error Notification " + monitorid,
                    "Exception in doDataCollection, Occured for monitor: " + monitorid + " Location id: " + this.locationId + "\n\n" + Util.getStackTrace(e),
                    "dev1@mail.example,dev2@mail.example,dev3@mail.example");
            return getResponseInMap();
        } finally {
            // Working files are deleted after the return value has been built. The stat JSON and
            // the zip are not in this list, so the file name handed to the caller still exists.
            deleteFile(imgFilePath);
            deleteFile(propsFilePath);
            deleteFile(htmlResponseFilePath);
            // The HTML path is rebuilt here from monitorid, locationId and collectionTime rather
            // than read from htmlResponseFilePath, so the file is removed even if that field was
            // never assigned.
            String fileName = this.imagesPath + File.separator + "hr_" + this.monitorid + "_" + this.locationId + "_" + this.collectionTime + ".html";
            deleteFile(fileName);
            deleteFile(xmlResponseFilePath);
        }
    }

    /**
     * Decides between reusing a pooled browser and launching a new one. It returns a pool handle
     * only when the pool offers one and a driver still exists for it; otherwise it returns null.
     */
    private String browserDecider() {
        EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA Condition check here, isIpV6 : " + isIpV6 + " , monitorType : " + monitorType + ", proxyUserName : " + proxyUserName + ", proxyPassword : " + "****");
        //Now we check the HashMap for any free instances
        if ((isIpV6 || monitorType.equals("SCREENSHOT") || monitorType.equals("URL") || (this.monitorType.equals("HOMEPAGE") && ((proxyUserName != null && !proxyUserName.isEmpty()) && (proxyPassword != null && !proxyPassword.isEmpty())))) == false) {
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA condition called for useBrowser, will check for any free instances");
            // Asks the pool with "GET" and the monitor id; a null or empty answer means no free
            // instance.
            String freeBrowser = CustomDriver.instanceManager("GET", null, String.valueOf(monitorid));
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :free browser returned is " + freeBrowser);
            if (freeBrowser != null && !freeBrowser.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :Passed not empty hash check, so returning " + freeBrowser);
                WebDriver webDriver = CustomDriver.getWebDriver(freeBrowser);
                if (webDriver != null) {
                    EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :setting driver " + freeBrowser + " as busy!");
                    return freeBrowser;
                } else {
                    EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :freeBrowser is available " + freeBrowser + " but driver is null");
                }
            }
        } else {
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA condition called for setupBrowser, returning null");
        }
        return null;
    }

    /**
     * Runs a collection in a pooled browser. It resets it to the idle page, signals it with the
     * monitor settings and loads the target. If the browser does not respond, it hands the handle
     * back and falls back to setupBrowser. The finally block returns the handle to the pool unless
     * resetInstanceData already did.
     */
    private void useBrowser(WebDriver webDriver, String handle) {
        loadTimeCounter = 0;
        errorcode = 0;
        boolean signalPlugin = false;
        EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA useBrowser Method called for DC");
        try {
            if (webDriver != null) {
                Map<String, WebDriverObject> webDrivers = CustomDriver.getWebDrivers();
                WebDriverObject webDriverObject = webDrivers.get(handle);
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :Passed not empty webDriver check");
                LocalStorageJS ls = new LocalStorageJS(webDriver);
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :webDriver returned is " + webDriver.hashCode());
                // The pooled browser may hold a timeout and cookies from an earlier run.
                // loadLocalHost later lowers the timeout to 2 seconds, and loadPage sets it again
                // before navigating.
                webDriver.manage().timeouts().pageLoadTimeout(this.loadTimeout, TimeUnit.SECONDS);
                webDriver.manage().deleteAllCookies();
                try {
                    // The idle page must be showing before signalling, because localStorage is per
                    // origin and the settings must land in the idle page's storage.
                    boolean loadLocalHost = loadLocalHost(webDriver);
                    if (loadLocalHost) {
                        signalPlugin = signalPlugin(webDriver, ls);
                        EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :signalPlugin status : " + signalPlugin);
                    }
                    // When either step fails, the pooled handle is released, which sets resetDone,
                    // and a fresh browser handles the collection. signalPlugin is forced to false
                    // so loadPage does not also run on the pooled browser.
                    if (loadLocalHost == false || signalPlugin == false) {
                        EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :signalPlugin status : " + signalPlugin + " or loadLocalHost status : " + loadLocalHost + ", so retyring from setup");
                        signalPlugin = false;
                        this.resetInstanceData(handle, false);
                        this.setupBrowser();
                    }
                    if (signalPlugin) {
                        loadPage(webDriver, true);
                    }
                } catch (Exception e) {
                    EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :Exception from inside try catch, REASON: " + Util.getStackTrace(e));
                }
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :Exception from outside try catch, REASON: " + Util.getStackTrace(e));
            // When the driver reports that the browser may have died, the created-instance count
            // is decremented and 5108 is recorded. The handle is blanked so the finally block does
            // not return a dead browser to the pool.
            if(e.getLocalizedMessage().contains("It may have died")){
                handle = "";
                CustomDriver.decrementCreatedInstance();
                errorcode = 5108;
            }
            return;
        } finally {
            // Before releasing, the idle page is loaded again, so the next monitor to take this
            // handle finds the browser on the local page.
            if (!this.resetDone) {
                if (handle != null && !handle.isEmpty()) {
                    loadLocalHost(webDriver);
                    this.resetInstanceData(handle, false);
                }
            }
        }
    }

    /**
     * Makes sure the browser shows the idle page, with up to two passes. A pass that finds another
     * URL loads the idle page with a 2-second limit and ignores a timeout. A pass that finds the
     * idle page returns true. Only the state seen at the start of a pass is checked, so success
     * needs the page to be showing at the start or after the first reload.
     */
    private boolean loadLocalHost(WebDriver webDriver) {
        for (int i = 0; i < 2; i++) {
            String currentUrl = webDriver.getCurrentUrl();
            if (currentUrl != null && !currentUrl.isEmpty() && !currentUrl.equals(LOCALHOST_INDEX_HTML)) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :loading localhost url as someother url is loaded in browser" + currentUrl);
                try {
                    // The 2-second limit stays on the driver after this method returns; callers
                    // that navigate afterwards reset it, as loadPage does.
                    webDriver.manage().timeouts().pageLoadTimeout(2, TimeUnit.SECONDS);
                    webDriver.get(LOCALHOST_INDEX_HTML);
                } catch (Exception e) {
                    EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :loading localhost url timedout, attempt : " + i);
                }
            } else if (currentUrl != null && !currentUrl.isEmpty() && currentUrl.equals(LOCALHOST_INDEX_HTML)) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :localHost url loaded, breaking out : " + currentUrl);
                return true;
            }
        }
        return false;
    }

    /**
     * Judges whether xmlResp should count as unusable. An empty xmlResp returns true. Otherwise it
     * returns true only when linkscount is 0 or more, rc is 0, availability is 1 and error_code is
     * 0. Attributes that are missing count as 0, so rc="0" linkscount="12" availability="1"
     * error_code="0" gives true, and so does a root with only availability="1".
     */
    private boolean analyseLinksCount() {
        if (xmlResp != null && !xmlResp.isEmpty() && xmlResp != "") {
            int rCode = 0;
            String rc = getRootAttribute("rc", xmlResp);
            if (rc != null && !rc.isEmpty()) {
                rCode = Integer.parseInt(rc.toString());
            }
            int lCount = 0;
            String lc = getRootAttribute("linkscount", xmlResp);
            if (lc != null && !lc.isEmpty()) {
                lCount = Integer.parseInt(lc.toString());
            }
            int availability = 0;
            String avail = getRootAttribute("availability", xmlResp);
            if (avail != null && !avail.isEmpty()) {
                availability = Integer.parseInt(avail.toString());
            }
            int errorcode=0;
            String error = getRootAttribute("error_code", xmlResp);
            if (error != null && !error.isEmpty()) {
                errorcode = Integer.parseInt(error);
            }
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : testing as lCount is " + lCount + ", rCode is " + rCode+", availability :"+availability);
            if (lCount >= 0 && rCode==0 && availability ==AVAILABLE && errorcode==0) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : as response found to be corrupt , retrying again in another location");
                errorcode = 5108;
               return true;
            }else{
                return false;
            }
        }else{
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : as response is not available , retrying again in another location");
            return true;
        }
    }

    /**
     * Hands the handle back to the pool with "SET" and the monitor id, and records that this was
     * done so useBrowser's finally does not repeat it.
     */
    private void resetInstanceData(String handle, boolean incrementError) {
        CustomDriver.instanceManager("SET", handle, String.valueOf(monitorid));
        resetDone = true;
    }

    /**
     * Prepares a pooled browser for this monitor. It stops the current page, clears localStorage,
     * writes the monitor settings as localStorage items, then sends key sequences and polls the
     * "currMon" item. It returns true only when currMon equals this monitor's id.
     */
    private boolean signalPlugin(WebDriver webDriver, LocalStorageJS ls) {
        try {
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :setting prefs via localStorage as follows: ");
            
            try{
            // A failure while stopping or clearing is only logged. Writing the new settings still
            // proceeds, so stale items may remain.
            ls.stopBrowser();
            ls.clearLocalStorage();
            }catch(Exception e){
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : Exception occured while stopping browser or clearing cache"+Util.getStackTrace(e));
            }
         
            // Item names differ in places from the profile preferences written by setPrefs (for
            // example "monitorId" here, "monitorid" there). Keep both in step when a setting is
            // added.
            ls.setItemInLocalStorage("generateHar", String.valueOf(generateHar));
            ls.setItemInLocalStorage("monitorId", String.valueOf(monitorid));
            ls.setItemInLocalStorage("wt", String.valueOf(this.websiteType));
            ls.setItemInLocalStorage("sendheader", String.valueOf(this.sendHeader));
            ls.setItemInLocalStorage("maxLinksAllowed", String.valueOf(this.maxLinksAllowed));
            ls.setItemInLocalStorage("maxPageSizeAllowed", String.valueOf(this.maxPageSizeAllowed));
            ls.setItemInLocalStorage("waitForFlash", String.valueOf(this.waitTimeForFlashSitesBeforeClosingWindow));
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :monitorId:" + monitorid + ", websiteType:"+ this.websiteType + ", sendHeader:" +this.sendHeader + ", maxLinksAllowed:" + this.maxLinksAllowed + ", maxPageSizeAllowed:" + this.maxPageSizeAllowed);
            
            if (this.url != null && !this.url.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :url:" + this.url);
                ls.setItemInLocalStorage("monURL", this.url);
            }
            if (this.userAgent != null && !this.userAgent.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :userAgent:" + this.userAgent);
                ls.setItemInLocalStorage("useragent", this.userAgent);
            }
            if (this.queryString != null && !this.queryString.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :queryString:" + this.queryString);
                ls.setItemInLocalStorage("querystr", this.queryString);
            }
            if (this.headerNames != null && !this.headerNames.isEmpty() && this.headerValues != null && !this.headerValues.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :headerNames:" + this.headerNames + ", headerValues:"+headerValues);
                ls.setItemInLocalStorage("headernames", this.headerNames);
                ls.setItemInLocalStorage("headervalues", this.headerValues);
            }
            if(this.analyticsDomainsToBeBlocked!=null && !this.analyticsDomainsToBeBlocked.isEmpty()){
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :blockDomains:" + this.analyticsDomainsToBeBlocked);
                ls.setItemInLocalStorage("blockDomains", this.analyticsDomainsToBeBlocked);
            }
            if (this.monitorType != null && !this.monitorType.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :monitortype:" + this.monitorType);
                ls.setItemInLocalStorage("monitortype", this.monitorType);
            }
            if (this.collectionTime != null && !this.collectionTime.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :collectionTime:" + this.collectionTime);
                ls.setItemInLocalStorage("collectiontime", this.collectionTime);
            }
            
            // The output folder and file name are written only as a pair; without both, the
            // browser side has no place to write the screenshot or HTML files.
            if (this.imagesPath != null && !this.imagesPath.isEmpty() && this.imgName != null && !this.imgName.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :folderpath:" + this.imagesPath + ", imgName:"+this.imgName);
                ls.setItemInLocalStorage("folderpath", this.imagesPath);
                ls.setItemInLocalStorage("filename", this.imgName);
            }

            try {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :Signalling plugin to collect data");
                boolean dataSet = false;
                Actions action = new Actions(webDriver);
                // Shift press-release, Escape, then a NULL key; the same sequence is sent again on
                // each failed poll.
                action.keyDown(Keys.SHIFT).keyUp(Keys.SHIFT).perform();
                action.sendKeys(Keys.ESCAPE).perform();
                action.sendKeys(Keys.NULL).perform();
                // Two polls, one second apart, so about 2 seconds in total. An empty currMon or
                // another monitor's id (for example "77" while this is "123") triggers a resend;
                // only String.valueOf(monitorid) counts as success.
                for (int i = 0; i < 2; i++) {
                    Thread.sleep(1000);
                    String currMon = ls.getItemFromLocalStorage("currMon");
                    EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :currMon : " + currMon);
                    if (currMon == null || currMon.isEmpty() || currMon.equals("")) {
                        action.keyDown(Keys.SHIFT).keyUp(Keys.SHIFT).perform();
                        action.sendKeys(Keys.ESCAPE).perform();
                        action.sendKeys(Keys.NULL).perform();
                    } else if (String.valueOf(monitorid).equals(currMon)) {
                        dataSet = true;
                        break;
                    } else {
                        action.keyDown(Keys.SHIFT).keyUp(Keys.SHIFT).perform();
                        action.sendKeys(Keys.ESCAPE).perform();
                        action.sendKeys(Keys.NULL).perform();
                    }
                }
                // After a match, one more Escape and NULL are sent before returning true.
                if (dataSet == true) {
                    action.sendKeys(Keys.ESCAPE).perform();
                    action.sendKeys(Keys.NULL).perform();
                } else {
                    EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :dataSet is false : " + dataSet);
                    return false;
                }
            } catch (Exception e) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :Exception occured while signaling ALT to plugin for collecting data" + Util.getStackTrace(e));
                return false;
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :Exception occured before signaling ALT to plugin plugin for collecting data" + Util.getStackTrace(e));
            return false;
        }
        return true;
    }

    /**
     * Default entry, called by doDataCollection and by useBrowser's fallback; it passes
     * retryBrowser as true.
     */
    private void setupBrowser() {
        setupBrowser(true);
    }

    /**
     * Launches a new browser with a profile built by setPrefs, runs loadPage in it, and always
     * quits it in the finally block. A browser created here is never added to the pool.
     */
    private void setupBrowser(boolean retryBrowser) {
        loadTimeCounter = 0;
        EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA setupBrowser Method called for DC");
        WebDriver webDriver=null;
        DesiredCapabilities desiredCapabilities = DesiredCapabilities.firefox();
        long startTime = System.currentTimeMillis();
        // Profile construction time is stored as the latest value and added to the static running
        // sum.
        FirefoxProfile profile = new FirefoxProfile();
        wpaProfileCreationTime = System.currentTimeMillis() - startTime;
        avgWPAProfileCreationTime = avgWPAProfileCreationTime + (System.currentTimeMillis() - startTime);
        try {
            profile = setPrefs(profile);
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA All Prefs added ===>"
                    + " headerNames : " + this.headerNames
                    + " , headerValues : " + this.headerValues
                    + " , proxyauth :" + 
                    " , proxyEncodedPassword : " + "****"
                    + " , userAgent : " + this.userAgent
                    + " , maxLinksAllowed : " + this.maxLinksAllowed
                    + " , maxPageSizeAllowed : " + this.maxPageSizeAllowed
                    + " , monitorType : " + this.monitorType
                    + " , sendHeader : " + this.sendHeader
                    + " , websiteType : " + this.websiteType
                    + " , collectionTime :" + this.collectionTime
                    + " , imagesPath : " + this.imagesPath
                    + " , imgName : " + this.imgName
                    + " , url : " + this.url
                    + " , queryString : " + this.queryString
                    + " , proxyUserName : " + this.proxyUserName
                    + " , proxyPassword : " + "****");
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA : launching firefox from : " + SERVER_DIR + "RealBrowser" + File.separator + "firefoxv38" + File.separator + "firefox" + File.separator + "firefox");
            desiredCapabilities.setCapability("firefox_profile", profile);
            desiredCapabilities.setCapability("unexpectedAlertBehaviour", "ignore");
            FirefoxBinary fbp = new FirefoxBinary(new File(SERVER_DIR + "RealBrowser" + File.separator + "firefoxv38" + File.separator + "firefox" + File.separator + "firefox"));
            int recheck = 0;
            // Up to three launch attempts. If all three return null, firefoxInstanceErrorCount
            // goes up four times: once on each of the second and third attempts, then twice on the
            // exit check. The return still runs the finally, which ignores a null driver.
            while (webDriver == null) {
                if (recheck > 0) {
                    EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA : webdriver is null, retry attempt :" + (recheck + 1));
                    firefoxInstanceErrorCount++;
                }
                if (recheck > 2) {
                    EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA : webdriver is null even after 3 retries, unable to get browser instance");
                    firefoxInstanceErrorCount++;
                    return;
                }
                webDriver = getFirefoxInstance(webDriver, desiredCapabilities, profile, fbp);
                recheck++;
            }
            // loadPage runs only after a driver exists; an exception from it is reported by mail,
            // and the browser is then quit.
            loadPage(webDriver, retryBrowser);
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA Exception in setupBrowser  =" + Util.getStackTrace(e));
            RealBrowserUtil.sendErrorReport(
                    "[Exception Occured - " + this.locationId + " ] WPA Error Notification " + monitorid,
                    "Exception in setupBrowser, Occured for monitor: " + monitorid + " Location id: " + this.locationId + "\n\n" + Util.getStackTrace(e),
                    "dev1@mail.example,dev2@mail.example,dev3@mail.example");
        } finally {
            quitDriver(webDriver);
        }
    }
        
    /**
     * Navigates to the monitored URL, waits for result XML, reads availability and content length,
     * applies the IPv6 rule, runs content checks and takes a screenshot when needed. Errors are
     * recorded in errorcode and never thrown; the outer catch only logs.
     */
    private void loadPage(WebDriver webDriver, boolean retryBrowser){  
        try {
            if (this.url != null && !this.url.isEmpty()) {
                try {
                    EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> WPA launching browser with timeout "+loadTimeout);
                    // Caps the page-load limit at 45 seconds: a configured 60 becomes 45, while 30
                    // stays 30.
                    if (loadTimeout > 45) {
                        loadTimeout = 45;
                    }
                    webDriver.manage().timeouts().pageLoadTimeout(this.loadTimeout, TimeUnit.SECONDS);
                    webDriver.get(this.url);
                    EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> WPA browser launched successfully, proceeding with screenshot, url : "+this.url);
                } catch (Exception e) {
                    // A navigation timeout or error records 5302 but does not stop the method, so
                    // content checks and the screenshot still run on whatever loaded.
                    EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> WPA browser timedout, proceeding with screenshot for url "+this.url+", and reason is :"+e.getLocalizedMessage());
                    this.errorcode = 5302;
                }
                boolean waitForPageLoad=false;
                // Waiting is skipped after a failed navigation. The wait allows 15 seconds plus
                // one retry through retryGetResponse.
                if (this.errorcode != 5302) {
                    try {
                        waitForPageLoad = waitForPageLoad(webDriver, 15, true);
                    } catch (Exception e) {
                        EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] Exception while waitingForPageLoad " + Util.getStackTrace(e));
                    }
                    // 5108 from the retry path means no usable response. The method returns before
                    // availability parsing, the IPv6 check and the screenshot.
                    if(errorcode==5108){
                        EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] as there is no repsonse or corrupted response, sending retry to another location via down_location errorcode");
                        return;
                    }
                    EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] waitForPage status : " + waitForPageLoad);
                    // A wait that ends without result XML and with no error recorded is counted as
                    // 5302, and the page is stopped before the screenshot.
                    if (errorcode == 0 && waitForPageLoad == false) {
                        errorcode = 5302;
                        stopBrowser(webDriver);
                    }
                }
                boolean isWPAStatusChange = false;
                // Both attributes must be present and numeric. Otherwise parsing throws, the outer
                // catch ends the method, and no content check or screenshot happens.
                if (xmlResp != null && !xmlResp.isEmpty()) {
                    this.availability = Integer.parseInt(getRootAttribute("availability", xmlResp));
                    this.contentlength = Long.parseLong(getRootAttribute("contentLength", xmlResp));
                }
                //IPV6 IPs check
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : IPV6 STATUS ===> isIpV6 :" + isIpV6 + ", availability:" + availability + ", responsecode:" + responsecode + ", errorcode:" + errorcode + ", waitForPageLoad:" + waitForPageLoad);
                // For IPv6 monitors whose run otherwise succeeded, the rootIp attribute must be an
                // IPv6 literal. Any other address marks the run unavailable with 5343 and clears
                // xmlResp, so doDataCollection synthesizes a RESULTS root carrying that code. A
                // missing rootIp is ignored.
                if (isIpV6 && xmlResp != null && !xmlResp.isEmpty() && availability == AVAILABLE && (responsecode < 400) && (errorcode == 0) && waitForPageLoad) {
                    String rootIp = getRootAttribute("rootIp", xmlResp);
                    EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : Final ErrorCode(bfre ipv6 validation) : " + errorcode + ", availability:" + availability + ", xmlResp is null? :" + (xmlResp == null || xmlResp.isEmpty()));
                    EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : ipV6 Failure may happen: XmlResp in case of failure :" + xmlResp);
                    if (rootIp != null && !rootIp.isEmpty()) {

                        if (rootIp != null && !rootIp.isEmpty() && !InetAddressUtils.isIPv6Address(rootIp)) {
                            this.availability = 0;
                            this.errorcode = 5343;
                            xmlResp = "";
                            return;
                        }
                    } else {
                        EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : ipV6 Failure : could not resolve Ips, ignore silently");
                    }

                }
                if (this.wpa_CurrentStatus != this.availability) {
                    isWPAStatusChange = Boolean.TRUE;
                }
                // Content checks read the live page source, so they run before stopBrowser halts
                // the page for the screenshot.
                this.contentCheck(webDriver);
                boolean isScreenShotNeedToStoreInRecheckDc = (this.recheckScreenShotDC && (availability == UNAVAILABLE));
                // Unlike the similar test in doDataCollection, any available homepage run
                // qualifies here, with or without a content failure.
                boolean isScreenShotNeedToStoreInHomePageDc = (this.isHomePage && (isWPAStatusChange || (availability == AVAILABLE)));
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :SS status : ssTaken:" + ssTaken + ", fromTools:"+fromTools+", screenshotDC:" + screenshotDC + ", isScreenShotNeedToStoreInHomePageDc:" + isScreenShotNeedToStoreInHomePageDc + ", isScreenShotNeedToStoreInRecheckDc:" + isScreenShotNeedToStoreInRecheckDc);
                // A screenshot is skipped when one was already taken, for example by
                // retryGetResponse, or when the run came from tools.
                if (!this.ssTaken && !this.fromTools && (this.screenshotDC || isScreenShotNeedToStoreInHomePageDc || isScreenShotNeedToStoreInRecheckDc)) {
                    //screenshot DC
                    stopBrowser(webDriver);
                    this.captureScreenShot(webDriver);
                }

                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : Final ErrorCode(after ipv6 validation) : " + errorcode + ", availability:" + availability + ", xmlResp is null? :" + (xmlResp == null || xmlResp.isEmpty()));
            }
        }catch(Exception e){
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Exception while loadingPage "+Util.getStackTrace(e));
        }
    }

    /**
     * Decides whether the page content failed a check and, if so, saves the HTML. Homepage runs
     * that are available, and any run with storeHtmlResp set, run the string, regex and MD5 checks
     * on the page source. Other monitor types with "cc" enabled fail when the content length
     * differs from the expected one.
     */
    private void contentCheck(WebDriver webDriver) {
        boolean contentCheckFailed = Boolean.FALSE;
        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + this.monitorType + "] : contentCheck status for monitorType:" + monitorType + ", availability:" + availability + ", storeHtmlResp:" + storeHtmlResp + ", iscontentChange:" + iscontentChange + ", xcontentLength:" + xcontentLength + ", contentLength:" + contentlength);
        if (("HOMEPAGE".equals(this.monitorType) && availability == AVAILABLE) || storeHtmlResp == true) {

            String currentUrl = webDriver.getCurrentUrl();
            // The page source is fetched at most once, and never from the idle page, so a source
            // captured earlier by retryGetResponse is reused.
            if (!this.htmlStored && (htmlresponse == null || htmlresponse.isEmpty()) && currentUrl != null && !currentUrl.isEmpty() && !currentUrl.equals(LOCALHOST_INDEX_HTML)) {
                htmlresponse = webDriver.getPageSource();
            }
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + this.monitorType + "] :htmlresponse length:" + htmlresponse.length());
            if (htmlresponse != null && !htmlresponse.isEmpty()) {
                doAvailabilityCheck();
                doUnAvailabilityCheck();
                doRegExCheck();
                updateMD5String();
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + this.monitorType + "] : " + "(isAvailabilityStringConfigured && availableFailedString.length()>0):" + (isAvailabilityStringConfigured && availableFailedString.length() > 0));
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + this.monitorType + "] : " + "availableFailedString:" + availableFailedString);
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + this.monitorType + "] : " + "(isUnAvailabilityStringConfigured && unAvailableFailedString.length()>0):" + (isUnAvailabilityStringConfigured && unAvailableFailedString.length() > 0));
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + this.monitorType + "] : " + "unAvailableFailedString:" + unAvailableFailedString);
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + this.monitorType + "] : " + "(ismd5ContentConfigured && md5String.length()>0):" + (ismd5ContentConfigured && md5String.length() > 0));
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + this.monitorType + "] : " + "regExStatus:" + regExStatus);
                // The MD5 check counts as failed whenever a digest was computed, since any
                // non-empty md5String triggers it.
                if ((isAvailabilityStringConfigured && availableFailedString.length() > 0) || (isUnAvailabilityStringConfigured && unAvailableFailedString.length() > 0) || (ismd5ContentConfigured && md5String.length() > 0) || regExStatus) {
                    contentCheckFailed = Boolean.TRUE;
                }
            }
        }
        // Length-change rule for other monitor types: with cc true and xconlen 1000, a
        // contentlength of 1200 fails, 1000 passes, and xconlen -1 turns the rule off.
        if (!"HOMEPAGE".equals(this.monitorType) && (iscontentChange == true) && (xcontentLength >= 0) && (xcontentLength != contentlength)) {
            contentCheckFailed = Boolean.TRUE;
        }
        if (contentCheckFailed) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + this.monitorType + "] : WPA Content Check failed, called to save html file");
            isContentCheckFailed = contentCheckFailed;
            storeHtmlResp(webDriver);
        }
        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + this.monitorType + "] : WPA Content Check Failed? : " + isContentCheckFailed);
    }

    /**
     * Writes htmlresponse to hr_<imgName>.html, the path doDataCollection checks. htmlStored is
     * set before writing, so a failed write is not attempted again.
     */
    private void storeHtmlResp(WebDriver webDriver) {
        if (!this.htmlStored && htmlresponse != null && !htmlresponse.isEmpty()) {
            try {
               
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> gng to write html file in " + imagesPath + "hr_" + imgName + ".html");
                this.htmlStored = true;
                final FileWriter fstream = new FileWriter(new File(imagesPath + "hr_" + imgName + ".html"));
                final BufferedWriter out = new BufferedWriter(fstream);
                out.write(htmlresponse);
                out.close();
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> HTMLFILE created?: " + new File(imagesPath + "hr_" + imgName + ".html").exists());
            } catch (Exception e) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : Exception while storing html resp " + Util.getStackTrace(e));
            }
        }
    }

    /**
     * Page stopping is delegated to LocalStorageJS on the same driver.
     */
    private void stopBrowser(WebDriver webDriver) {
        new LocalStorageJS(webDriver).stopBrowser();
    }

    /**
     * Polls the page until it publishes result XML or shows the browser's error page, up to
     * pageLoadTime seconds. On timeout with retry set, it tries retryGetResponse once and returns
     * that result. An errorcode already set makes a timeout return false at once.
     */
    public boolean waitForPageLoad(final WebDriver driver, long pageLoadTime, boolean retry) {
        EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> 1111111");
        boolean until = false;
        try {
            ExpectedCondition<Boolean> expectation = new ExpectedCondition<Boolean>() {

                @Override
                public Boolean apply(WebDriver driver) {
                    try {
                        // A non-empty window.wpa_data value is taken as the result XML and stored
                        // in xmlResp. This is the only place in the shown code where a browser
                        // result reaches xmlResp directly.
                        String data = (String) ((JavascriptExecutor) driver).executeScript("return window.wpa_data");
                        if (data != null && !data.isEmpty()) {
                            xmlResp = data;
                            return true;
                        }
                        String title = driver.getTitle();
                        // The browser's error page ends the wait with true. Its error title text
                        // is mapped to an error code, so a true result does not mean the page
                        // loaded.
                        if (title != null && title.equals("Problem loading page")) {
                            String errorTxt = "";
                            try {
                                errorTxt = driver.findElement(By.id("errorTitleText")).getText();
                            } catch (Exception e) {
                                EUMLog.log(mod, "["+monitorid+ "_" + collectionTime + "] :>>>> no errorText found, we need to redirect for response");
                            }
                            getErrorCode(errorTxt);
                            return true;
                        }
                        return false;
                    } catch (Exception e) {
                        // Exceptions caused by an open alert are handled by accepting the alert
                        // and returning false, so polling continues; other exceptions also just
                        // return false.
                        if (e.getLocalizedMessage().toLowerCase().contains("modal")) {
                            EUMLog.log(mod, "["+monitorid+ "_" + WPARequestHandler.this.collectionTime + "] : Exception occured due to alert while check doc state, accepting alert and continuing , alert closed:" + acceptAlert(driver));
                        }
                        return false;
                    }
                }
            };
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> creating webDriverwait with :" + pageLoadTime);
            // WebDriverWait throws when the time runs out, so a timeout always arrives in the
            // catch below rather than as a false return.
            Wait<WebDriver> wait = new WebDriverWait(driver, pageLoadTime);
            until = wait.until(expectation);
        } catch (Throwable error) {
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> errrrrror1 " + Util.getStackTrace(error));
            if (this.errorcode != 0) {
                return false;
            }
            // retryGetResponse calls this method again with retry false, so the retry nests only
            // one level deep.
            if (!until && retry) {
                boolean stat = retryGetResponse(driver);
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> retried waitForPageLoad again, status : " + stat);
                // 5108 is recorded only when the retry also failed, no other error was set, and
                // analyseLinksCount finds the XML missing or unusable.
                if (this.errorcode == 0 && stat == false && analyseLinksCount()) {
                    errorcode = 5108;
                }
                return stat;
            }
        }
        EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> returning " + until);
        return until;
    }

    /**
     * Maps the error page's title text to an error code. Matching is exact and case-sensitive:
     * "Server not found" gives 12503, while "Server Not Found" falls to the final branch and gives
     * 12501. Empty text leaves errorcode unchanged.
     */
    private void getErrorCode(String errorTxt) {
        if (!errorTxt.isEmpty() && errorTxt != null) {
            if (errorTxt.equals("Unable to connect")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Problem loading page, reason : Unable to connect");
                this.errorcode = 12501;
            } else if (errorTxt.equals("This address is restricted")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Problem loading page, reason : This address is restricted");
                this.errorcode = 12502;
            } else if (errorTxt.equals("Server not found")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Problem loading page, reason : Server not found");
                this.errorcode = 12503;
            } else if (errorTxt.equals("File not found")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Problem loading page, reason : File not found");
                this.errorcode = 12504;
            } else if (errorTxt.equals("Oops.")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Problem loading page, reason : Oops.");
                this.errorcode = 12505;
            } else if (errorTxt.equals("The address isn't valid")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Problem loading page, reason : The address isn't valid");
                this.errorcode = 12506;
            } else if (errorTxt.equals("The connection was interrupted")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Problem loading page, reason : The connection was interrupted");
                this.errorcode = 12507;
            } else if (errorTxt.equals("Document Expired")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Problem loading page, reason : Document Expired");
                this.errorcode = 12508;
            } else if (errorTxt.equals("Offline mode")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Problem loading page, reason : Offline mode");
                this.errorcode = 12509;
            } else if (errorTxt.equals("Content Encoding Error")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Problem loading page, reason : Content Encoding Error");
                this.errorcode = 12510;
            } else if (errorTxt.equals("Unsafe File Type")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Problem loading page, reason : Unsafe File Type");
                this.errorcode = 12511;
            } else if (errorTxt.equals("The connection was reset")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Problem loading page, reason : The connection was reset");
                this.errorcode = 12512;
            } else if (errorTxt.equals("The connection has timed out")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Problem loading page, reason : The connection has timed out");
                this.errorcode = 12513;
            } else if (errorTxt.equals("The address wasn't understood")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Problem loading page, reason : The address wasn't understood");
                this.errorcode = 12514;
            } else if (errorTxt.equals("The proxy server is refusing connections")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Problem loading page, reason : The proxy server is refusing connections");
                this.errorcode = 12515;
            } else if (errorTxt.equals("Unable to find the proxy server")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Problem loading page, reason : Unable to find the proxy server");
                this.errorcode = 12516;
            } else if (errorTxt.equals("The page isn't redirecting properly")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Problem loading page, reason : The page isn't redirecting properly");
                this.errorcode = 12517;
            } else if (errorTxt.equals("Unexpected response from server")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Problem loading page, reason : Unexpected response from server");
                this.errorcode = 12518;
            } else if (errorTxt.equals("Secure Connection Failed")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Problem loading page, reason : Secure Connection Failed");
                this.errorcode = 12526;
            } else if (errorTxt.equals("Suspected Attack Site!")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Problem loading page, reason : Suspected Attack Site!");
                this.errorcode = 12519;
            } else if (errorTxt.equals("Suspected Web Forgery!")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Problem loading page, reason : Suspected Web Forgery!");
                this.errorcode = 12520;
            } else if (errorTxt.equals("Blocked by Content Security Policy")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Problem loading page, reason : Blocked by Content Security Policy");
                this.errorcode = 12521;
            } else if (errorTxt.equals("Corrupted Content Error")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Problem loading page, reason : Corrupted Content Error");
                this.errorcode = 12522;
            } else if (errorTxt.equals("Report this error")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Problem loading page, reason : Report this error");
                this.errorcode = 12523;
            } else if (errorTxt.equals("Remote XUL")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Problem loading page, reason : Remote XUL");
                this.errorcode = 12524;
            } else if (errorTxt.equals("Unable to Connect Securely")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Problem loading page, reason : Unable to Connect Securely");
                this.errorcode = 12525;
            } else {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Problem loading page, reason : generic error - Unable to connect");
                this.errorcode = 12501;
            }
        }
    }

    /**
     * Last attempt to get a result after the first wait timed out. It saves the current source as
     * HTML, stops the page, takes a screenshot, sends Alt and Escape, then waits five more seconds
     * without another retry. When the key send fails with a doc.body or "c is null" error, it
     * reloads the idle page and sends the keys once more; if that also fails, it records 5108.
     */
    private boolean retryGetResponse(WebDriver webDriver) {
        Actions action;
        EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : Redirection started for trying in localhost url");
        try {
            // Source and screenshot are taken before the key signal, so the stored files show the
            // page as it was when the wait ran out.
            htmlresponse = webDriver.getPageSource();
            if (htmlresponse != null && !htmlresponse.isEmpty()) {
                storeHtmlResp(webDriver);
            }
            stopBrowser(webDriver);
            captureScreenShot(webDriver);
            action = new Actions(webDriver);
            action.keyDown(Keys.ALT).perform();
            action.sendKeys(Keys.ESCAPE).perform();
            action.sendKeys(Keys.NULL).perform();
        } catch (Exception e1) {
            // An alert is accepted and the method goes on to the final wait without resending the
            // keys.
            if (e1.getLocalizedMessage().toLowerCase().contains("modal")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : Exception occured due to alert @ trying keydown action, accepting alert and continuing with keydown , alert closed:" + acceptAlert(webDriver));
            } else if (e1.getLocalizedMessage().toLowerCase().contains("doc.body failed") || e1.getLocalizedMessage().toLowerCase().contains("c is null")) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : Exception occured while redirecting " + Util.getStackTrace(e1));
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :RETRYING DOUBLE REDIRECTION =====>");
                // Loads the idle page without the short-timeout guard that loadLocalHost uses,
                // then resends the key signal.
                webDriver.get(LOCALHOST_INDEX_HTML);
                try {
                    action = new Actions(webDriver);
                    action.keyDown(Keys.ALT).perform();
                    action.sendKeys(Keys.ESCAPE).perform();
                    action.sendKeys(Keys.NULL).perform();
                } catch (Exception ed) {
                    EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : Even double redirection failed :( :( " + Util.getStackTrace(ed));
                    errorcode = 5108;
                    return false;
                }
            }
        }
        // The short second wait passes retry as false, which stops any further nesting.
        return waitForPageLoad(webDriver, 5, false);
    }

    /**
     * Fills a new profile with the extension and all monitor settings as preferences, plus fixed
     * browser preferences for caching, updates, certificates, proxy and DNS. Everything sits in
     * one try, so an exception, such as a malformed url, leaves every later preference unset and
     * returns the partial profile.
     */
    private FirefoxProfile setPrefs(FirefoxProfile profile) {
        try{
        profile.addExtension(new File(WPA_FILE));
        EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA Plugin added to browser from : " + WPA_FILE);

        EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA DCUtil.printLog(monitorid) : LocUrl " + idcLocUrl + ", dumpLog value is :" + dumpLog);

        // JS console output is dumped to a per-monitor file under the logs directory only when the
        // upload URL contains one fixed host name and config "log" is true.
        if (idcLocUrl != null && !idcLocUrl.isEmpty()) {
            if ((idcLocUrl.contains("www.site24x7.com")) && dumpLog) {
                profile.setPreference("browser.dom.window.dump.enabled", true);
                profile.setPreference("browser.dom.window.dump.file", System.getProperty("eum.home") + File.separator + "logs" + File.separator + "jslogs_" + monitorid + "_" + System.currentTimeMillis() + ".txt");
            }

        }
        // Many of these values mirror the localStorage items signalPlugin writes for pooled
        // browsers, so a new setting usually belongs in both places.
        profile.setPreference("newBrowser", true);
        profile.setPreference("monitorid", String.valueOf(monitorid));
        if (headerNames != null && !headerNames.isEmpty() && headerValues != null && !headerValues.isEmpty()) {
            profile.setPreference("headernames", headerNames);
            profile.setPreference("headervalues", headerValues);
        }
        if (userAgent != null && !userAgent.isEmpty()) {
            profile.setPreference("useragent", userAgent);
        }
        profile.setPreference("maxLinksAllowed", String.valueOf(maxLinksAllowed));
        profile.setPreference("maxPageSizeAllowed", String.valueOf(maxPageSizeAllowed));
        profile.setPreference("waitForFlash", String.valueOf(waitTimeForFlashSitesBeforeClosingWindow));
        if (monitorType != null && !monitorType.isEmpty()) {
            profile.setPreference("monitortype", monitorType);
        }
        profile.setPreference("sendheader", String.valueOf(sendHeader));
        profile.setPreference("wt", String.valueOf(websiteType));
        if (collectionTime != null && !collectionTime.isEmpty()) {
            profile.setPreference("collectiontime", collectionTime);
        }
        if (imagesPath != null && !imagesPath.isEmpty() && imgName != null && !imgName.isEmpty()) {
            profile.setPreference("folderpath", imagesPath);
            profile.setPreference("filename", imgName);
        }
        profile.setPreference("autofill", "true");
        profile.setPreference("isEval", isEval);
        if(analyticsDomainsToBeBlocked!=null && !analyticsDomainsToBeBlocked.isEmpty()){
            profile.setPreference("blockDomains", analyticsDomainsToBeBlocked);
        }
        profile.setPreference("userid", String.valueOf(userid));
        profile.setPreference("isRemoteAgent", remoteAgent);
        if(recvdMonitorType!=null && !recvdMonitorType.isEmpty()){
            profile.setPreference("rmt", recvdMonitorType);
        }
        profile.setPreference("idcLocUrl", idcLocUrl);
        if (locationId != null && !locationId.isEmpty()) {
            profile.setPreference("locationId", locationId);
        }
        profile.setPreference("storeHtmlResp", storeHtmlResp);
        profile.setPreference("screenshotDC", screenshotDC);
        profile.setPreference("recheckScreenShotDC", recheckScreenShotDC);
        if (apiKey != null && !apiKey.isEmpty()){
            profile.setPreference("apiKey", apiKey);
        }
        if (jsonStatFilePath != null && !jsonStatFilePath.isEmpty()){
            profile.setPreference("jsonStatFilePath", jsonStatFilePath);
        }
        // Fixed at 90000, independent of loadTimeout and socketTimeout.
        profile.setPreference("waittime", 90000);
        if (url != null && !url.isEmpty()) {
            profile.setPreference("CURR_URL", url);
            URL aURL = new URL(url);
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA adding pref for \"security.tls.insecure_fallback_hosts\", host is " + aURL.getHost() + " and port is " + aURL.getPort());
            profile.setPreference("security.tls.insecure_fallback_hosts", aURL.getHost());
            if(aURL.getPort()>0){
                profile.setPreference("security.tls.insecure_fallback_hosts", aURL.getHost()+":"+aURL.getPort());
            }
        }
        if (queryString != null && !queryString.isEmpty()) {
            profile.setPreference("querystr", queryString);
        }

        // Proxy credentials are passed as plain preference values; empty values are left out.
        if (proxyUserName != null && !proxyUserName.isEmpty()) {
            profile.setPreference("user", proxyUserName);
        }
        if (proxyPassword != null && !proxyPassword.isEmpty()) {
            profile.setPreference("pass", proxyPassword);
        }
        if(analyticsDomainsToBeBlocked!=null && !analyticsDomainsToBeBlocked.isEmpty()){
            profile.setPreference("analyticsDomains", analyticsDomainsToBeBlocked);
        }
        profile.setPreference("browser.search.geoip.url", "");
        profile.setPreference("browser.newtabpage.directory.ping", "");
        profile.setPreference("browser.newtabpage.directory.source", "");
        // Pages load with OCSP checks off, update checks off and history off, and with the
        // location and new-tab lookup URLs emptied.
        profile.setPreference("security.OCSP.enabled", 0);
        // The enum constant's ordinal is written as the numeric value of the preference.
        profile.setPreference("network.proxy.type", Proxy.ProxyType.SYSTEM.ordinal()); //Use system proxy
        profile.setPreference("capability.policy.default.Window.QueryInterface","allAccess");
        profile.setPreference("capability.policy.default.Window.frameElement.get","allAccess");
        // The profile accepts untrusted certificates and does not assume an untrusted issuer.
        profile.setAssumeUntrustedCertificateIssuer(false);
        profile.setAcceptUntrustedCertificates(true);
        profile.setPreference("app.update.auto", false);
        profile.setPreference("app.update.enabled", false);
        
        profile.setPreference("network.http.connection-timeout", 30);
        profile.setPreference("network.http.connection-retry-timeout", 10);
        // The global user-agent override is a fixed string. A configured userAgent reaches the
        // browser separately, through the "useragent" preference.
        profile.setPreference("general.useragent.override", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:22.247) Gecko/20100101 Firefox/22.247"); //Globally setting user agent
        // Every cache layer is turned off so each collection fetches the page fresh, without
        // content left by earlier loads in the same profile.
        profile.setPreference("browser.cache.disk.enable", false);	//Turning off disk cache for browser
        profile.setPreference("browser.cache.memory.enable", false); //Turning off memory cache
        profile.setPreference("browser.cache.offline.enable", false); //Turning off cache used enabled by offline apps
        profile.setPreference("network.http.use-cache", false);       //Turning off cache completely
        profile.setPreference("places.history.enabled", false);
        profile.setPreference("s247.reload.page", LOCALHOST_INDEX_HTML);
        profile.setPreference("media.gmp-provider.enabled", false);
        profile.setPreference("media.gmp-manager.url", "");
        // IPv6 DNS lookups are turned off unless the monitor asked for IPv6.
        if (isIpV6) {
            profile.setPreference("network.dns.disableIPv6", false);
        } else {
            profile.setPreference("network.dns.disableIPv6", true);
        }
        profile.setPreference("generateHar", String.valueOf(generateHar));
        }catch(Exception e){
            EUMLog.log(mod, "["+monitorid+ "_" +this.collectionTime + "] :>>>>Exception while setting preference from setPrefs :  "+Util.getStackTrace(e));
        }
        return profile;
    }

    /**
     * Closes the window, then calls quit unless the driver's toString contains "(null)". A null
     * driver is ignored.
     */
    private void quitDriver(WebDriver webDriver) {
        if (webDriver == null) {
            return;
        }
        webDriver.close();
        boolean quit = webDriver.toString().contains("(null)");
        if (!quit) {
            webDriver.quit();
        }
    }

    /**
     * Waits up to one second for an alert and accepts it. It returns false when none appears or
     * accepting fails, and callers only log the result.
     */
    private boolean acceptAlert(WebDriver webDriver) {

        try {
            WebDriverWait wait = new WebDriverWait(webDriver, 1);
            wait.until(ExpectedConditions.alertIsPresent());
            Alert alert = webDriver.switchTo().alert();
            alert.accept();
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> ALERT POPUP closed for this page bruh!!!");
            return true;
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :>>>> Exception, ALERT POPUP not closed for this page bruh!!! " + e.getLocalizedMessage());
            // alert wasn't present
            return false;
        }
    }

    /**
     * Saves one screenshot per handler to ss_<imgName>.png, skipping the idle page. If Selenium's
     * capture fails, it accepts an alert or records 5302 for page-not-ready messages, sends
     * Control and Escape, and still marks the screenshot as taken, so no second attempt follows.
     */
    private void captureScreenShot(WebDriver webDriver) {
        if (!this.ssTaken) {
            String currentUrl = webDriver.getCurrentUrl();
            if (currentUrl != null && !currentUrl.isEmpty() && !currentUrl.equals(LOCALHOST_INDEX_HTML)) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA Selenium Screenshot called ==>");
                Actions action;
                try {
                    File scrFile = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
                    // The copy target is exactly imgFilePath in doDataCollection, whose existence
                    // check decides success.
                    FileUtils.copyFile(scrFile, new File(imagesPath + "ss_" + imgName + ".png"));
                    this.ssTaken = true;
                    EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA Selenium Screenshot saved to  ==> " + new File(imagesPath + "ss_" + imgName + ".png").getAbsolutePath());
                } catch (Exception e) {
                    EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : Exception occured during selenium ss, taking ss from js : Cause : ====> " + Util.getStackTrace(e));
                    if (e.getLocalizedMessage().toLowerCase().contains("modal")) {
                        EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : Exception occured due to alert @ takingSS, accepting alert and continuing with SS , alert closed:" + acceptAlert(webDriver));
                    } else if (e.getLocalizedMessage().contains("c is null") || e.getLocalizedMessage().contains("waiting for doc.body failed") || e.getLocalizedMessage().contains("Page is not loaded yet") || e.getLocalizedMessage().contains("Timed out waiting for page load")) {
                        errorcode = 5302;
                    }
                    action = new Actions(webDriver);
                    action.keyDown(Keys.CONTROL).perform();
                    action.sendKeys(Keys.ESCAPE).perform();
                    action.sendKeys(Keys.NULL).perform();
                    this.ssTaken = true;
                }
            }
        }
    }

    /**
     * Builds one FirefoxDriver and updates the static launch counters. For example, three launches
     * taking 2000, 3000 and 4000 ms give fireFoxTime 9000, noOfPlayBack 3 and avgFireFoxTime 3000.
     * On failure it records 9015 and returns the driver it was given, which is null when called
     * from setupBrowser.
     */
    private WebDriver getFirefoxInstance(WebDriver webDriver, DesiredCapabilities desiredCapabilities, FirefoxProfile profile, FirefoxBinary fbp) {
        try {
            long beforeFireFoxStartTime = System.currentTimeMillis();
            webDriver = new FirefoxDriver(fbp, profile, desiredCapabilities);
            long afterFireFoxStartTime = System.currentTimeMillis();
            noOfPlayBack++;
            
            fireFoxTime = (int)(fireFoxTime + (afterFireFoxStartTime - beforeFireFoxStartTime));
            avgFireFoxTime = fireFoxTime / noOfPlayBack;
            EUMLog.log(mod, "["+monitorid+ "_" + this.collectionTime + "] : WPA timeout===> " + this.loadTimeout);
            // The page-load limit here is the uncapped loadTimeout; loadPage lowers it to 45
            // later.
            webDriver.manage().timeouts().pageLoadTimeout(this.loadTimeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            errorcode = 9015;
            EUMLog.log(mod, "["+monitorid+ "_" + this.collectionTime + "] : WPA Exception in datacollection setupBrowser WC =" + Util.getStackTrace(e));
        }
        return webDriver;
    }

    /**
     * Every path returns the response map for the current state. A run from tools or a run whose
     * retry flag is already false returns at once; otherwise retry is set to false first, so a
     * second call in the same collection returns without changing anything.
     */
    private Map doRetry() {
        EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA : reached to RETRY BLOCK doRetry() errocode=" + this.errorcode + " , retry=" + this.retry + " , fromTools="+fromTools);
        try {
            if (this.fromTools) {
                return getResponseInMap();
            }
            if (this.retry == false) {
                EUMLog.log(mod, new StringBuilder().append("[").append(monitorid).append("_").append(this.collectionTime).append("] : WPA ").append(" : RETRY=").append(retry).append(" , NO RETRY." + "AS IT RETRY HAS BEEN DONE ALREADY.").toString());
                return getResponseInMap();
            }
            retry = Boolean.FALSE;
            if (this.errorcode == 5304) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA Server was killed/crashed errorcode=DC_EOF_ERR=" + this.errorcode);
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA doRetry() Exception = " + e);
        }
        return getResponseInMap();
    }

    /**
     * Checks the file once, at call time: it must exist and be longer than zero bytes.
     */
    private boolean waitForFile(String fileName, long waitTime) {
        File f = new File(fileName);
        return (f.exists() && f.length() > 0);
    }

    /**
     * Reads the whole file in 1024-byte chunks, decoding each chunk with the platform charset and
     * appending it. An exception is logged and whatever was read so far is returned, "" if nothing
     * was read.
     */
    private String readFileContentToString(String htmlResponseFilePath) {
        String htmlresponse = "";
        final File file = new File(htmlResponseFilePath);
        BufferedInputStream bin = null;
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
            bin = new BufferedInputStream(fin);
            byte[] contents = new byte[1024];
            int bytesRead = 0;
            while ((bytesRead = bin.read(contents)) != -1) {
                htmlresponse = htmlresponse + new String(contents, 0, bytesRead);
            }
            if (htmlresponse != null) {
               EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :WPA Html Response Length=" + htmlresponse.length());
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA Exception while reading html response to string=" + Util.getStackTrace(e));
        } finally {
            try {
                if (bin != null) {
                    bin.close();
                }
            } catch (Exception ioe) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA Error while closing the stream bin:" + ioe);
            }
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (Exception ioe) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA Error while closing the stream fin:" + ioe);
            }
        }
        return htmlresponse;
    }

    /**
     * Parses the root RESULTS attributes. It overwrites availability, responsecode, errorcode and
     * reason, falling back to the current value when a number does not parse, and reads timing
     * fields and resource counters only for available runs. It returns the counters as Long
     * properties, each -1 when absent or unparsable, even on an exception.
     */
    private Properties parseXMLResponse(String xmlResponse) {
        long linksCount = -1, cssCount = -1, imageCount = -1, scriptCount = -1, htmlCount = -1, othersCount = -1, cssSize = -1, imageSize = -1, scriptSize = -1, htmlSize = -1, othersSize = -1, totalSize = -1, startRenderTime = -1, documentCompleteTime = -1;
        if (xmlResponse != null) {
            try {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA Entering ParseXMLResponse method");
                // getRootAttributeAsMap returns an empty map when the xmlResp field is empty,
                // whatever string is passed in, so every lookup below then yields null.
                Map<String, String> rootAttributeAsMap = getRootAttributeAsMap(xmlResponse);
                if (getValueFromAttribMap("availability", rootAttributeAsMap) != null) {
                    this.availability = Util.parseInt(getValueFromAttribMap("availability", rootAttributeAsMap), this.availability);
                }
                if (getValueFromAttribMap("responseCode", rootAttributeAsMap) != null) {
                    this.responsecode = Util.parseInt(getValueFromAttribMap("responseCode", rootAttributeAsMap), this.responsecode);
                }
                if (getValueFromAttribMap("error_code", rootAttributeAsMap) != null) {
                    this.errorcode = Util.parseInt(getValueFromAttribMap("error_code", rootAttributeAsMap), this.errorcode);
                }
                if (getValueFromAttribMap("reason", rootAttributeAsMap) != null) {
                    this.reason = Util.trim(getValueFromAttribMap("reason", rootAttributeAsMap));
                }
                // An unavailable run with no reason gets "-", and an available run always has its
                // reason cleared.
                if (this.availability != AVAILABLE && this.reason.trim().length() <= 0) {
                    this.reason = "-";
                }
                if (this.availability == AVAILABLE) {
                    this.reason = "";
                    // Homepage XML uses short names: rt becomes dnstime, ct connectiontime, fbt
                    // firstbytetime, dt lastbytetime and lt response_time, while srt and dct go
                    // into the returned properties.
                    if (this.isHomePage) {
                        if (getValueFromAttribMap("rt", rootAttributeAsMap) != null) {
                            dnstime = Util.parseLong(getValueFromAttribMap("rt", rootAttributeAsMap), dnstime);
                        }

                        if (getValueFromAttribMap("ct", rootAttributeAsMap) != null) {
                            connectiontime = Util.parseLong(getValueFromAttribMap("ct", rootAttributeAsMap), connectiontime);
                        }

                        if (getValueFromAttribMap("fbt", rootAttributeAsMap) != null) {
                            firstbytetime = Util.parseLong(getValueFromAttribMap("fbt", rootAttributeAsMap), firstbytetime);
                        }

                        if (getValueFromAttribMap("dt", rootAttributeAsMap) != null) {
                            lastbytetime = Util.parseLong(getValueFromAttribMap("dt", rootAttributeAsMap), lastbytetime);
                        }
                        
                        if (getValueFromAttribMap("lt", rootAttributeAsMap) != null) {
                            response_time = Util.parseLong(getValueFromAttribMap("lt", rootAttributeAsMap), lastbytetime);
                        }
                        
                        if (getValueFromAttribMap("srt", rootAttributeAsMap) != null) {
                            startRenderTime = Util.parseLong(getValueFromAttribMap("srt", rootAttributeAsMap), startRenderTime);
                        }
                        
                        if (getValueFromAttribMap("dct", rootAttributeAsMap) != null) {
                            documentCompleteTime = Util.parseLong(getValueFromAttribMap("dct", rootAttributeAsMap), documentCompleteTime);
                        }
                        
                    } else if (isURL) {
                        if (getValueFromAttribMap("dnstime", rootAttributeAsMap) != null) {
                            dnstime = Util.parseLong(getValueFromAttribMap("dnstime", rootAttributeAsMap), dnstime);
                        }

                        if (getValueFromAttribMap("connectiontime", rootAttributeAsMap) != null) {
                            connectiontime = Util.parseLong(getValueFromAttribMap("connectiontime", rootAttributeAsMap), connectiontime);
                        }

                        if (getValueFromAttribMap("firstbytetime", rootAttributeAsMap) != null) {
                            firstbytetime = Util.parseLong(getValueFromAttribMap("firstbytetime", rootAttributeAsMap), firstbytetime);
                        }

                        if (getValueFromAttribMap("lastbytetime", rootAttributeAsMap) != null) {
                            lastbytetime = Util.parseLong(getValueFromAttribMap("lastbytetime", rootAttributeAsMap), lastbytetime);
                        }

                        if (getValueFromAttribMap("responseTime", rootAttributeAsMap) != null) {
                            response_time = Util.parseLong(getValueFromAttribMap("responseTime", rootAttributeAsMap), response_time);
                        }

                        if (getValueFromAttribMap("loadtime", rootAttributeAsMap) != null) {
                            load_time = Util.parseLong(getValueFromAttribMap("loadtime", rootAttributeAsMap), load_time);
                            // loadtime stands in for a missing response time: responseTime 0 with
                            // loadtime 850 makes response_time 850, while responseTime 400 is
                            // kept.
                            if (this.response_time <= 0 && load_time >= 0) {
                                this.response_time = load_time;
                            }
                        }
                        if (getValueFromAttribMap("contentLength", rootAttributeAsMap) != null) {
                            contentlength = Util.parseLong(getValueFromAttribMap("contentLength", rootAttributeAsMap), contentlength);
                        }
                        if (getValueFromAttribMap("requestHeaders", rootAttributeAsMap) != null) {
                            requestHeaders = Util.trim(getValueFromAttribMap("requestHeaders", rootAttributeAsMap), "");
                        }
                        if (getValueFromAttribMap("responseHeaders", rootAttributeAsMap) != null) {
                            responseHeaders = Util.trim(getValueFromAttribMap("responseHeaders", rootAttributeAsMap), "");
                        }
                    }
                    // Without a positive content length, the size of the saved HTML file is used;
                    // a missing file gives length 0.
                    if (contentlength <= 0) {
                        try {
                            contentlength = new File(htmlResponseFilePath).length();
                        } catch (Exception e) {
                            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Exception while Get ContentLength from File(" + htmlResponseFilePath + ") : " + e);
                        }
                    }
                    if (getValueFromAttribMap("linkscount", rootAttributeAsMap) != null) {
                        linksCount = Util.parseLong(getValueFromAttribMap("linkscount", rootAttributeAsMap), -1);
                    }
                    if (getValueFromAttribMap("csscount", rootAttributeAsMap) != null) {
                        cssCount = Util.parseLong(getValueFromAttribMap("csscount", rootAttributeAsMap), -1);
                    }
                    if (getValueFromAttribMap("imagescount", rootAttributeAsMap) != null) {
                        imageCount = Util.parseLong(getValueFromAttribMap("imagescount", rootAttributeAsMap), -1);
                    }
                    if (getValueFromAttribMap("scriptcount", rootAttributeAsMap) != null) {
                        scriptCount = Util.parseLong(getValueFromAttribMap("scriptcount", rootAttributeAsMap), -1);
                    }
                    if (getValueFromAttribMap("htmlcount", rootAttributeAsMap) != null) {
                        htmlCount = Util.parseLong(getValueFromAttribMap("htmlcount", rootAttributeAsMap), -1);
                    }
                    if (getValueFromAttribMap("otherscount", rootAttributeAsMap) != null) {
                        othersCount = Util.parseLong(getValueFromAttribMap("otherscount", rootAttributeAsMap), -1);
                    }
                    if (getValueFromAttribMap("csssize", rootAttributeAsMap) != null) {
                        cssSize = Util.parseLong(getValueFromAttribMap("csssize", rootAttributeAsMap), -1);
                    }
                    if (getValueFromAttribMap("imagessize", rootAttributeAsMap) != null) {
                        imageSize = Util.parseLong(getValueFromAttribMap("imagessize", rootAttributeAsMap), -1);
                    }
                    if (getValueFromAttribMap("scriptsize", rootAttributeAsMap) != null) {
                        scriptSize = Util.parseLong(getValueFromAttribMap("scriptsize", rootAttributeAsMap), -1);
                    }
                    if (getValueFromAttribMap("htmlsize", rootAttributeAsMap) != null) {
                        htmlSize = Util.parseLong(getValueFromAttribMap("htmlsize", rootAttributeAsMap), -1);
                    }
                    if (getValueFromAttribMap("otherssize", rootAttributeAsMap) != null) {
                        othersSize = Util.parseLong(getValueFromAttribMap("otherssize", rootAttributeAsMap), -1);
                    }
                    if (getValueFromAttribMap("totalsize", rootAttributeAsMap) != null) {
                        totalSize = Util.parseLong(getValueFromAttribMap("totalsize", rootAttributeAsMap), -1);
                    }
                }
            } catch (Exception e) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA XML Response : " + xmlResponse);
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA ParseXMLResponse : Exception : " + Util.getStackTrace(e));
            }
        }
        // Properties holds the boxed long values, so callers cast each entry to Long, which holds
        // for every key set here.
        Properties props = new Properties();
        props.put("linkscount", linksCount);
        props.put("csscount", cssCount);
        props.put("imagescount", imageCount);
        props.put("scriptcount", scriptCount);
        props.put("htmlcount", htmlCount);
        props.put("otherscount", othersCount);
        props.put("csssize", cssSize);
        props.put("imagessize", imageSize);
        props.put("scriptsize", scriptSize);
        props.put("htmlsize", htmlSize);
        props.put("otherssize", othersSize);
        props.put("totalsize", totalSize);
        props.put("startRenderTime", startRenderTime);
        props.put("documentCompleteTime", documentCompleteTime);
        return props;
    }

    /**
     * Only raises availability: a response code from 1 to 399 sets AVAILABLE. Code 0, codes of 400
     * and above, a missing rc or an unparsable rc leave it as it was.
     */
    private void setHomePageAvailability(String response) {
        Long responseCode = null;
        if (response == null) {
            return;
        }
        try {
            String attr = this.getRootAttribute("rc", response);
            if (attr != null && !attr.isEmpty()) {
                responseCode = Long.parseLong(attr.toString());
            }
            attr = this.getRootAttribute("lt", response);
            if (responseCode != null && (responseCode < 400) && (responseCode != 0)) {
                availability = AVAILABLE;
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA setHomePageAvailability Excep=" + e);
        }
        EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA  =" + responseCode);
    }

    /**
     * Points matchStrings at the required strings. With no "acc" strings configured, nothing is
     * checked and availableFailedString stays as it was.
     */
    private void doAvailabilityCheck() {
        matchStrings = new ArrayList<String>();
        matchStrings = availableMatchStrings;
        if (isAvailabilityStringConfigured) {
            doResponseCheck(Boolean.TRUE);
        }
    }

    /**
     * Scans matchStrings in order, only for an available page with some HTML. In required mode the
     * first string missing from the page is recorded; in forbidden mode the first string present
     * is recorded; either way the scan stops there. In case-insensitive mode the recorded value is
     * lower-cased: with ["Welcome", "Login"] and a page lacking "login", availableFailedString
     * becomes "login".
     */
    private void doResponseCheck(boolean equalitycheck) {
        int stringcheckCount = matchStrings.size();
        if (htmlresponse != null && availability == AVAILABLE && stringcheckCount > 0) {
            try {
                for (int i = 0; i < stringcheckCount; i++) {
                    String temp = matchStrings.get(i);
                    String resp = this.htmlresponse;
                    if (this.caseSensitive != 1) {
                        resp = htmlresponse.toLowerCase();
                        temp = temp.toLowerCase();
                    }
                    if (resp.indexOf(temp) == -1) {
                        if (equalitycheck) {
                            availableFailedString = temp;
                            return;
                        }
                    } else if (!equalitycheck) {
                        unAvailableFailedString = temp;
                        return;
                    }
                }
            } catch (Exception e) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA Exception occured While Do Response Check");
            }
        }
    }

    /**
     * Points matchStrings at the forbidden strings and checks in forbidden mode, only when "ucc"
     * strings were configured.
     */
    private void doUnAvailabilityCheck() {
        matchStrings = new ArrayList<String>();
        matchStrings = unAvailableMatchStrings;
        if (isUnAvailabilityStringConfigured) {
            doResponseCheck(Boolean.FALSE);
        }
    }

    /**
     * Runs only for an available page with a configured regex. A match leaves regExStatus false;
     * no match sets it true, which counts as a failure. An invalid pattern is logged and treated
     * as a match.
     */
    private void doRegExCheck() {
        if (htmlresponse != null && isRegExConfigured && availability == AVAILABLE) {
            try {
                Pattern p = Pattern.compile(regExString);
                Matcher m = p.matcher(htmlresponse);
                if (m.find() == Boolean.TRUE) {
                    regExStatus = Boolean.FALSE;
                } else {
                    EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA The given regular Expression - \"" + regExString + "\" doesnt Match");
                    regExStatus = Boolean.TRUE;
                }
            } catch (Exception e) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA Exception occured While matching regular Expression - \"" + regExString);
                regExStatus = Boolean.FALSE;
            }
        }
    }

    /**
     * Computes an MD5 digest of the page bytes in the platform charset, appending each byte as
     * Integer.toHexString of its unsigned value. The result is kept in md5String for the XML and
     * map builders.
     */
    private void updateMD5String() {
        if (htmlresponse != null && ismd5ContentConfigured && availability == AVAILABLE) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update((htmlresponse).getBytes());
                byte[] digest = md.digest();
                StringBuffer sbf = new StringBuffer();
                for (byte b : digest) {
                    sbf.append(Integer.toHexString(b & 0xff));
                }
                md5String = sbf.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }

    }

    /**
     * Turns the collected file list into one name to upload. One file is returned as-is. Two or
     * more go into zip_<mid>_<locid>_<ct>.zip under imagesPath, and that path is returned only
     * when the zip was created. An empty list or a failed zip gives null.
     */
    private String getFileToStore(ArrayList<String> fileNames) {
        String fileName = null, zipFileName;

        int filesCount = fileNames.size();
        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Files for ZIP : count=" + filesCount + ", Names=" + fileNames);
        if (filesCount == 1) {
            fileName = fileNames.get(0);
        } else if (filesCount > 1) {
            zipFileName = this.imagesPath + "zip_" + this.monitorid + "_" + this.locationId + "_" + this.collectionTime + ".zip";
            boolean zipfileStatus = Util.createZipFile(fileNames, zipFileName);
            if (zipfileStatus) {
                fileName = new String(zipFileName);
            } else {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA Zip File(" + zipFileName + ") Creation failed ");
            }
        } else {
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA No ScreenShot Images Present");
        }
        EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA File Name To Store  " + fileName);
        return fileName;
    }

    /**
     * Picks the map builder by monitor kind. Sequence wins over homepage, and everything else, URL
     * monitors included, uses the screenshot map.
     */
    private Map getResponseInMap() {
        if (isURLSEQ) {
            return getWebAppResponseInMap();
        } else if (isHomePage) {
            return this.getHomePageResponseMap();
        }
        return this.getScreenShotResponseInMap();
    }

    /**
     * Builds the map for screenshot and URL monitors: every value is a string, the content-check
     * keys appear only for configured checks, and the full XML comes from getResponseInXml.
     */
    private Map getScreenShotResponseInMap() {
        Map response = new HashMap();
        try {
            response.put("availability", String.valueOf(availability));
            response.put("reason", Util.trim(reason));
            response.put("responsetime", String.valueOf(response_time));
            response.put("loadtime", String.valueOf(load_time));
            response.put("dnstime", String.valueOf(dnstime));
            response.put("connectiontime", String.valueOf(connectiontime));
            response.put("firstbytetime", String.valueOf(firstbytetime));
            response.put("lastbytetime", String.valueOf(lastbytetime));
            response.put("mid", String.valueOf(monitorid));
            response.put("responsecode", String.valueOf(responsecode));
            response.put("error_code", String.valueOf(errorcode));
            response.put("colltime", String.valueOf(this.collectionTime));
            response.put("headcontentlength", String.valueOf(contentlength));
            // The failed strings and digest are trimmed in their fields, not only in the map, so
            // the XML built just below sees the trimmed values.
            this.availableFailedString = Util.trim(availableFailedString);
            this.unAvailableFailedString = Util.trim(unAvailableFailedString);
            this.md5String = Util.trim(md5String);
            if (this.ismd5ContentConfigured) {
                response.put("md5String", this.md5String);
            }
            if (this.isRegExConfigured) {
                response.put("regExStatus", String.valueOf(regExStatus));
                if (regExStatus) {
                    response.put("regExString", String.valueOf(regExString));
                }
            }
            if (this.isAvailabilityStringConfigured) {
                response.put("availableFailedString", availableFailedString);
            }

            if (this.isUnAvailabilityStringConfigured) {
                response.put("unAvailableFailedString", unAvailableFailedString);
            }
            response.put("locationId", String.valueOf(locationId));
            // The dfs keys hold literal placeholder tokens, which this code never replaces.
            response.put("dfsbid", "#dfsBlockId#");
            response.put("dfsfp", "#dfsFilePath#");

            // The XML is built before errorcode is normalized below, so the XML keeps the raw code
            // while the map gets the normalized one.
            getResponseInXml();
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] :WPA URL : Final XML Resp to be sent=" + this.xmlresponse);
            response.put("xmlResponse", this.xmlresponse);
            response.put("UrlXmlresponse", this.urlXmlresponse);
            // Codes below 600 are normalized to 0 with poll status "1". For example, 0 stays 0
            // with status "1", while 5302 is kept and status stays at its initial "0".
            if (errorcode < 600) {
                errorcode = 0;
                pollStatus = "1";
            }
            response.put("errorcode", errorcode);
            response.put("pollstatus", pollStatus);
            return response;
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA Exception =" + e + "," + "response=" + response);
        }
        return response;
    }

    /**
     * Collects the named attribute from every line that starts with "<LINKS" or "<DFSR", adding
     * null for lines without it. It reads xml when that is non-empty, otherwise the xmlResp field,
     * and returns an empty list when the xmlResp field is empty.
     */
    private List<String> getChildAttributes(String attr, String xml) {
        List<String> attribs = new ArrayList<String>();
        BufferedReader in = null;
        String line;
        try {
            if (this.xmlResp != null && !this.xmlResp.isEmpty()) {
                in = new BufferedReader(new StringReader(this.xmlResp));
                if (xml != null && !xml.isEmpty()) {
                    in = new BufferedReader(new StringReader(xml));
                }
                while ((line = in.readLine()) != null) {
                    // Lines must start with the tag at the very first column; indented elements
                    // are not matched.
                    if (line.startsWith("<LINKS") || line.startsWith("<DFSR")) {
                        attribs.add(processNode(attr, line));
                    }
                }
                in.close();
            }
        } catch (IOException e) {
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA getChildAttributes IOException " + e);
            e.printStackTrace();
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA getChildAttributes Exception " + e);
        }
        return attribs;
    }

    /**
     * Returns the text after "=" for the first token named attr. Given the tokens from
     * getAttrsAsArray, attr "rc" on the line RESULTS mid=5 rc=200 yields "200". It returns null
     * when no token matches.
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
     * Flattens one tag line into name=value tokens by removing "<", "/>", quotes and ">", then
     * splitting on spaces: <RESULTS mid="5" rc="200"/> becomes ["RESULTS", "mid=5", "rc=200"].
     */
    private String[] getAttrsAsArray(String line) {
        line = line.replaceAll("<", "").replaceAll("/>", "").replace("\"", "");
        line = line.replaceAll(">", "");
        String[] allAttribs = line.split(" ");
        return allAttribs;
    }

    /**
     * Builds a name-to-value map from every line starting with "<RESULTS". Tokens without both a
     * name and a value are skipped. It parses xml when given, otherwise the xmlResp field, and
     * returns an empty map whenever the xmlResp field is empty.
     */
    private Map<String, String> getRootAttributeAsMap(String xml) {
        EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA isnide getRootAttributeAsMap method");
        Map<String, String> attribMap = new HashMap<String, String>();
        BufferedReader in = null;
        String line;
        try {
            if (this.xmlResp != null && !this.xmlResp.isEmpty()) {
                in = new BufferedReader(new StringReader(this.xmlResp));
                if (xml != null && !xml.isEmpty()) {
                    in = new BufferedReader(new StringReader(xml));
                }
                while ((line = in.readLine()) != null) {
                    if (line.startsWith("<RESULTS")) {
                        String[] allAttribs = getAttrsAsArray(line);
                        for (String oneattrib : allAttribs) {
                            String[] kvPair = oneattrib.split("=");
                            // Tokens such as the bare tag name "RESULTS" split into one part and
                            // are dropped by the length check.
                            if (kvPair.length > 1 && kvPair[0] != null && !kvPair[0].isEmpty() && kvPair[1] != null && !kvPair[1].isEmpty()) {
                                attribMap.put(kvPair[0], kvPair[1]);
                            }
                        }
                    }
                }
                in.close();
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA getRootAttributeAsMap Exception " + Util.getStackTrace(e));
        }
        return attribMap;
    }

    /**
     * Looks up attr by walking the key set and returns null, with a log line, when it is absent;
     * callers test for null before parsing.
     */
    private String getValueFromAttribMap(String attr, Map<String, String> rootAttributeasMap) {
        for (String name : rootAttributeasMap.keySet()) {
            String key = name.toString();
            if (attr.equals(key)) {
                String value = rootAttributeasMap.get(name).toString();
                return value;
            }
        }
        EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA : getValueFromAttribMap : could not get the value of " + attr + ", returning null");
        return null;
    }

    /**
     * Returns the named attribute of the first line that starts with "<RESULTS" or "<DFSR", or
     * null when there is no such line, no such attribute, or any error. Unlike
     * getRootAttributeAsMap, it reads only the xml argument.
     */
    public String getRootAttribute(String attr, String xml) {
        BufferedReader in = null;
        String line;
        try {
            if (xml != null && !xml.isEmpty()) {
                in = new BufferedReader(new StringReader(xml));
                while ((line = in.readLine()) != null) {
                    if (line.startsWith("<RESULTS") || line.startsWith("<DFSR")) {
                        EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA : getRootAttribute : line :" + line);
                        return processNode(attr, line);
                    }
                }
                in.close();
            }
        } catch (IOException e) {
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA getRootAttribute IOException " + e);
            return null;
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA getRootAttribute Exception " + e);
            return null;
        }
        return null;
    }

    /**
     * Builds the map for sequence monitors. Each step line of xmlResp is parsed into per-step
     * stats and has its placeholders filled, and the per-step screenshot and HTML files are
     * gathered. A stat JSON plus the files is bundled when needed, and a new RESULTS document
     * wrapping the step lines replaces xmlResp. Any exception, such as a step without a numeric
     * mid, leaves a map with only errorcode and pollstatus.
     */
    private Map getWebAppResponseInMap() {
        Map responsemap = new HashMap();

        try {
            String tmpXmlResp = "";
            String[] urlRespArray;
            String[] tmpUrlRespArray = this.xmlResp.split("\n");
            String urlResp, imgName, htmlFileName;
            int status = 1;
            // Assumes exactly three wrapper lines: the declaration, the RESULTS opening line and
            // the closing tag. A five-line response therefore yields two step lines. More than
            // three wrapper lines would leave null entries, and fewer would overflow the array.
            if (tmpUrlRespArray.length > 3) {
                urlRespArray = new String[tmpUrlRespArray.length - 3];
                int j = 0;
                for (int i = 0; i < tmpUrlRespArray.length; i++) {
                    if (tmpUrlRespArray[i].contains("</RESULTS>") || tmpUrlRespArray[i].contains("<RESULTS") || tmpUrlRespArray[i].contains("?xml version=")) {
                        continue;
                    }
                    urlRespArray[j] = tmpUrlRespArray[i];
                    j = j + 1;
                }

                ArrayList<String> screenShotImageFiles = new ArrayList<String>();
                ArrayList<String> htmlResponseFiles = new ArrayList<String>();
                ArrayList<String> htmlFailedResponseFiles = new ArrayList<String>();
                JSONArray urlStatsArray = new JSONArray();
                for (int r = 0; r < urlRespArray.length; r++) {
                    urlResp = urlRespArray[r];
                    // Availability and mid must be numeric, or the whole map falls back to
                    // errorcode and pollstatus. The other step values default to 0 or -1.
                    int avail = Integer.parseInt(getNodeValue(urlResp, "availability"));
                    long responseCode = Util.parseLong(getNodeValue(urlResp, "responseCode"), 0);
                    long errorCode = Util.parseLong(getNodeValue(urlResp, "error_code"), 0);
                    long stepId = Long.parseLong(getNodeValue(urlResp, "mid"));
                    long contentLength = Util.parseLong(getNodeValue(urlResp, "contentLength"), -1);
                    long responseTime = Util.parseLong(getNodeValue(urlResp, "responseTime"), -1);
                    long dnsTime = Util.parseLong(getNodeValue(urlResp, "dnstime"), -1);
                    long connectionTime = Util.parseLong(getNodeValue(urlResp, "connectiontime"), -1);
                    long firstByteTime = Util.parseLong(getNodeValue(urlResp, "firstbytetime"), -1);
                    long lastByteTime = Util.parseLong(getNodeValue(urlResp, "lastbytetime"), -1);
                    // Per-step files are named with the step id instead of the monitor id,
                    // ss_<step>_<locid>_<ct>.png and hr_<step>_<locid>_<ct>.html, and are checked
                    // once without waiting.
                    imgName = this.imagesPath + "ss_" + stepId + "_" + this.locationId + "_" + this.collectionTime + ".png";
                    htmlFileName = this.imagesPath + "hr_" + stepId + "_" + this.locationId + "_" + this.collectionTime + ".html";
                    boolean isImageFileCreated = waitForFile(imgName, 0);
                    if (isImageFileCreated) {
                        EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : SEQ : DOWN Urlid=" + stepId + ", Image(" + imgName + ") added to List");
                        screenShotImageFiles.add(imgName);
                    }
                    boolean htmlFileCreated = waitForFile(htmlFileName, 0);
                    if (htmlFileCreated) {
                        EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : SEQ : UP Urlid=" + stepId + ", Image(" + htmlFileName + ") added to List");
                        htmlResponseFiles.add(htmlFileName);
                    }
                    // Each step's content-check results are copied into the shared fields so the
                    // JSON code below can read them, then cleared at the end of the iteration so
                    // they do not carry over to the next step.
                    if (avail == AVAILABLE) {
                        isAvailabilityStringConfigured = Boolean.parseBoolean(getNodeValue(urlResp, "acontentcheck", "false"));
                        availableFailedString = getNodeValue(urlResp, "accStr", "");
                        isUnAvailabilityStringConfigured = Boolean.parseBoolean(getNodeValue(urlResp, "ucontentcheck", "false"));
                        unAvailableFailedString = getNodeValue(urlResp, "uccStr", "");
                        regExStatus = Boolean.parseBoolean(getNodeValue(urlResp, "regex_check", "false"));
                        if ((isAvailabilityStringConfigured && (availableFailedString.length() > 0)) || (isUnAvailabilityStringConfigured && (unAvailableFailedString.length() > 0)) || regExStatus) {
                            EUMLog.log(mod, this.monitorid + "_" + this.collectionTime + " : SEQ Content Check Failed for Step(" + stepId + "), AvailFailedString=" + availableFailedString + ", unAvailFailedString=" + this.unAvailableFailedString);
                            if (htmlFileCreated) {
                                htmlFailedResponseFiles.add(htmlFileName);
                            }
                        }
                        // status is overwritten on every step, so after the loop it holds the last
                        // step's availability.
                        status = 1;
                    } else {
                        status = 0;
                    }
                    // Fills the step's placeholder tokens. Only the location and MD5 get values;
                    // the other tokens are blanked.
                    urlResp = Util.findReplace(urlResp, "$LOCATION_ID$", Util.escapeXML(this.locationId));
                    urlResp = Util.findReplace(urlResp, "$MD5_STATUS$", Util.escapeXML(this.md5String));
                    urlResp = Util.findReplace(urlResp, "$ACCHECK_STATUS$", "");
                    urlResp = Util.findReplace(urlResp, "$ACCSTR_STATUS$", "");
                    urlResp = Util.findReplace(urlResp, "$UCCHECK_STATUS$", "");
                    urlResp = Util.findReplace(urlResp, "$UCCSTR_STATUS$", "");
                    urlResp = Util.findReplace(urlResp, "$REGEX_CHECK_STATUS$", "");
                    urlResp = Util.findReplace(urlResp, "$RESOLVED_IP$", "");
                    urlResp = Util.findReplace(urlResp, "$RESPONSE_HEADERS$", "");
                    tmpXmlResp = tmpXmlResp + urlResp + "\n";

                    JSONObject urlStats = new JSONObject();

                    urlStats.put("avail", avail);
                    // Step url, timeout, severity and regex come from the step config stored by
                    // setProperties under the same mid.
                    urlStats.put("url", Util.getProperty(seqURLRequestDetailsMap.get(stepId), "a", ""));
                    urlStats.put("timeout", Util.getProperty(seqURLRequestDetailsMap.get(stepId), "t", ""));
                    urlStats.put("urlSeverity", Util.getProperty(seqURLRequestDetailsMap.get(stepId), "urlSeverity", ""));
                    urlStats.put("responseCode", responseCode);
                    urlStats.put("errorCode", errorCode);
                    urlStats.put("urlid", stepId);
                    if (this.isAvailabilityStringConfigured && (this.availableFailedString.length() > 0)) {
                        urlStats.put("availableFailedString", this.availableFailedString);
                    }

                    if (this.isUnAvailabilityStringConfigured && (this.unAvailableFailedString.length() > 0)) {
                        urlStats.put("unAvailableFailedString", this.unAvailableFailedString);
                    }
                    if (this.regExStatus) {
                        urlStats.put("regExStatus", regExStatus);
                        urlStats.put("regExString", Util.getProperty(seqURLRequestDetailsMap.get(stepId), "regex", ""));
                    }
                    urlStats.put("contentLength", contentLength);
                    urlStats.put("dnsTime", dnsTime);
                    urlStats.put("connectionTime", connectionTime);
                    urlStats.put("firstByteTime", firstByteTime);
                    urlStats.put("lastByteTime", lastByteTime);
                    urlStats.put("responseTime", responseTime);
                    urlStatsArray.add(urlStats);

                    isAvailabilityStringConfigured = Boolean.FALSE;
                    availableFailedString = "";
                    isUnAvailabilityStringConfigured = Boolean.FALSE;
                    unAvailableFailedString = "";
                    regExStatus = Boolean.FALSE;
                }
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : Status=" + status + ", ScreenShotDC=" + this.screenshotDC + ", ScreenShotSize=" + screenShotImageFiles.size() + ", HTMLSize=" + htmlFailedResponseFiles.size());
                ArrayList<String> zipFileNames = new ArrayList<String>();
                zipFileNames.addAll(screenShotImageFiles);
                zipFileNames.addAll(htmlResponseFiles);
                int htmlFailedFilesCount = htmlFailedResponseFiles.size();
                // Files are stored when screenshots are always wanted, when the last step was
                // down, or when the last step was up but some step failed a content check. Every
                // screenshot and HTML file found is included, not only the failed ones.
                if ((this.screenshotDC || status == 0 || (status == 1 && htmlFailedFilesCount > 0))) {
                    JSONObject dcStats = new JSONObject();
                    dcStats.put("avail", status);
                    dcStats.put("ct", this.collectionTime);
                    dcStats.put("urlStats", urlStatsArray);

                    //将这些统计值写入本地json文件
                    File outFile = new File(this.jsonStatFilePath);
                    FileWriter out = new FileWriter(outFile);
                    out.write(dcStats.toString());
                    out.close();

                    //将json文件同时写入压缩包
                    zipFileNames.add(this.jsonStatFilePath);

                    String fileName = getFileToStore(zipFileNames);
                    if (fileName != null && Util.trim(fileName).length() > 0) {
                        responsemap.put("filename", fileName);
                        responsemap.put("idcLocUrl", this.idcLocUrl);
                        responsemap.put("collectionTime", this.collectionTime);
                    }
                } 
                // The builder is created just above, so the null test and the later non-null test
                // always pass.
                StringBuilder dfsdetails = null;
                if (dfsdetails == null) {
                    dfsdetails = new StringBuilder();
                }
                dfsdetails.append(" dfsbid=\"").append("#dfsBlockId#").append("\"");
                dfsdetails.append(" dfsfp=\"").append("#dfsFilePath#").append("\"");
                StringBuilder xmlResponse = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
                xmlResponse.append("\n<RESULTS");
                xmlResponse.append(" mid=\"").append(this.monitorid).append("\"");
                xmlResponse.append(" locid=\"").append(this.locationId).append("\"");
                xmlResponse.append(">\n");
                xmlResponse.append(tmpXmlResp);
                xmlResponse.append("</RESULTS>");
                this.xmlResp = xmlResponse.toString();
                // The dfs attributes are inserted before the first occurrence of "availability",
                // which lies inside the first step's element.
                if (this.xmlResp.contains("availability") && dfsdetails != null) {
                    this.xmlResp = this.xmlResp.replaceFirst("availability", dfsdetails.toString() + " availability");
                }
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WEBAPP : Final XML Resp to be sent=" + this.xmlResp);
                responsemap.put("xmlResponse", this.xmlResp);
                // Normalization happens after the XML is built; codes of 600 and above are
                // reported unchanged with poll status "0".
                if (errorcode < 600) {
                    errorcode = 0;
                    pollStatus = "1";
                }
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : isURLSEQ excep in getResponseInMap=" + e + ", xmlresp=" + this.xmlResp);
        }
        responsemap.put("errorcode", errorcode);
        responsemap.put("pollstatus", pollStatus);
        return responsemap;
    }

    /**
     * Builds the map for homepage monitors. It fills the named placeholders in xmlResp with the
     * content-check results and location, inserts the dfs attributes, and adds the page load time,
     * normalized error code and the static launch counters.
     */
    private Map getHomePageResponseMap() {
        EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA inside getHomePageResponseMap method ");
        Map responsemap = new HashMap();
        // With a blank xmlResp only errorcode, pollstatus and the counters are returned.
        if (xmlResp != null && !xmlResp.trim().equals("")) {
            int wpa_availability = AVAILABLE;
            try {
                String availability_attr = getRootAttribute("availability", xmlResp);
                if (availability_attr != null && !availability_attr.isEmpty()) {
                    wpa_availability = Util.parseInt(availability_attr, AVAILABLE);
                    EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA availability is " + wpa_availability);
                }
            } catch (Exception e) {
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : catch");
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA " + " :  Exception while Parsing the XML to get Availability : " + Util.getStackTrace(e));
            }
            boolean isStatusChange = Boolean.FALSE;
            if (wpa_availability != this.wpa_CurrentStatus) {
                isStatusChange = Boolean.TRUE;
            }
            // The placeholder fields are rewritten in xmlResp itself, so a second call would find
            // no placeholders left.
            xmlResp = Util.findReplace(xmlResp, "LOCATION_ID", Util.escapeXML(String.valueOf(locationId)));
            if (this.ismd5ContentConfigured && (this.md5String.length() > 0)) {
                xmlResp = Util.findReplace(xmlResp, "MD5_CONTENT", Util.escapeXML(String.valueOf(this.md5String)));
            } else {
                xmlResp = Util.findReplace(xmlResp, "MD5_CONTENT", Util.escapeXML(String.valueOf("")));
            }
            if (this.isAvailabilityStringConfigured && (this.availableFailedString.length() > 0)) {
                xmlResp = Util.findReplace(xmlResp, "ACC_STATUS", Util.escapeXML(String.valueOf(Boolean.TRUE)));
                xmlResp = Util.findReplace(xmlResp, "ACC_STR", Util.escapeXML(String.valueOf(this.availableFailedString)));
            } else {
                xmlResp = Util.findReplace(xmlResp, "ACC_STATUS", Util.escapeXML(String.valueOf(Boolean.FALSE)));
                xmlResp = Util.findReplace(xmlResp, "ACC_STR", Util.escapeXML(String.valueOf("")));
            }

            if (this.isUnAvailabilityStringConfigured && (this.unAvailableFailedString.length() > 0)) {
                xmlResp = Util.findReplace(xmlResp, "UCC_STATUS", Util.escapeXML(String.valueOf(Boolean.TRUE)));
                xmlResp = Util.findReplace(xmlResp, "UCC_STR", Util.escapeXML(String.valueOf(this.unAvailableFailedString)));
            } else {
                xmlResp = Util.findReplace(xmlResp, "UCC_STATUS", Util.escapeXML(String.valueOf(Boolean.FALSE)));
                xmlResp = Util.findReplace(xmlResp, "UCC_STR", Util.escapeXML(String.valueOf("")));
            }
            // REGEX_STATUS is replaced before REGEX because the longer token contains the shorter
            // one's text.
            if (this.regExStatus && (this.regExString.length() > 0)) {
                xmlResp = Util.findReplace(xmlResp, "REGEX_STATUS", Util.escapeXML(String.valueOf(Boolean.TRUE)));
                xmlResp = Util.findReplace(xmlResp, "REGEX", Util.escapeXML(String.valueOf(this.regExString)));
            } else {
                xmlResp = Util.findReplace(xmlResp, "REGEX_STATUS", Util.escapeXML(String.valueOf(Boolean.FALSE)));
                xmlResp = Util.findReplace(xmlResp, "REGEX", Util.escapeXML(String.valueOf("")));
            }
            StringBuilder dfsdetails = null;
            if (dfsdetails == null) {
                dfsdetails = new StringBuilder();
            }
            dfsdetails.append(" dfsbid=\"").append("#dfsBlockId#").append("\"");
            dfsdetails.append(" dfsfp=\"").append("#dfsFilePath#").append("\"");
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA dfsdetails is --- " + dfsdetails);
            // The dfs attributes go before the first "availability" text, or before "colltime="
            // when that word is absent.
            if (dfsdetails != null && xmlResp.contains("availability")) {
                xmlResp = xmlResp.replaceFirst("availability", dfsdetails.toString() + " availability");
            } else if (dfsdetails != null && xmlResp.contains("colltime=")) {
                xmlResp = xmlResp.replaceFirst("colltime=", dfsdetails.toString() + " colltime=");
            }

            responsemap.put("xmlResponse", xmlResp);

            // Besides returning the load time, this call sets availability to UNAVAILABLE for a
            // response code of 400 or more, after the XML has already been placed in the map.
            Long curPollPageLoadTime = curPollPageLoadTime(xmlResp);
            if (curPollPageLoadTime != null) {
                responsemap.put("curPollPageLoadTime", curPollPageLoadTime);
            }
        }

        // Same normalization as the other builders: below 600 becomes 0 with poll status "1".
        if (errorcode < 600) {
            errorcode = 0;
            pollStatus = "1";
        }
        responsemap.put("errorcode", errorcode);
        responsemap.put("pollstatus", pollStatus);
        responsemap.put("fireFoxTime", fireFoxTime);
        responsemap.put("noOfPlayBack", noOfPlayBack);
        responsemap.put("avgFireFoxTime", avgFireFoxTime);
        responsemap.put("firefoxInstanceErrorCount", firefoxInstanceErrorCount);
        responsemap.put("wpaProfileCreationTime", avgWPAProfileCreationTime);
        
        return responsemap;
    }

    /**
     * Wraps the single Url element from getURLResponseInXml in a RESULTS root carrying mid and
     * locid, storing both strings in fields for the screenshot map.
     */
    private void getResponseInXml() {
        this.urlXmlresponse = this.getURLResponseInXml();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        sb.append("\n<RESULTS");
        sb.append(" mid=\"").append(String.valueOf(monitorid)).append("\"");
        sb.append(" locid=\"").append(String.valueOf(locationId)).append("\"");
        sb.append(">");
        sb.append(this.urlXmlresponse);
        sb.append("\n</RESULTS>");
        this.xmlresponse = sb.toString();
    }

    private String getNodeValue(String mainStr, String node) {
        return this.getNodeValue(mainStr, node, "");
    }

    /**
     * Returns the text between node=" and the next quote in mainStr: mainStr <Url mid="42"
     * availability="1"/> with node "mid" gives "42". It returns defaultVal only when the substring
     * call throws.
     */
    private String getNodeValue(String mainStr, String node, String defaultVal) {
        String nodeVal = defaultVal;
        try {
            node = node + "=\"";
            int si = mainStr.indexOf(node);
            int ei = mainStr.indexOf("\"", si + node.length());
            nodeVal = mainStr.substring(si + node.length(), ei);
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA getNodeValue excep=" + e);
        }
        return nodeVal;
    }

     /**
      * Reads rc and lt from the xmlResp field; the argument is only tested for null. An rc of 400
      * or more forces availability to UNAVAILABLE. lt is returned when rc lies between 1 and 599,
      * so rc 200 with lt 1834 returns 1834, and rc 404 with lt 900 returns 900.
      */
     private Long curPollPageLoadTime(String response) {
         Long responseCode = null, responseTime = null;
        if (response == null) {
            return null;
        }
        try {
            if (this.xmlResp != null) {
                String rc_attr = getRootAttribute("rc", this.xmlResp);
                if (rc_attr != null && !rc_attr.isEmpty()) {
                    responseCode = Long.parseLong(rc_attr);
                }
                rc_attr = getRootAttribute("lt", this.xmlResp);
                if (responseCode != null && responseCode >= 400) {
                    availability = UNAVAILABLE;
                }
                if (responseCode != null && responseCode < 600 && responseCode > 0 && rc_attr != null && !rc_attr.isEmpty()) {
                    responseTime = Long.parseLong(rc_attr);
                    return  responseTime;
                }
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA curPollPageLoadTime Excep=" + e);
        }
        EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA responseCode=" + responseCode + " , responseTime=" + responseTime);
        return responseTime;
    }

    /**
     * Builds one self-closing Url element from the current fields. The content-check attributes
     * carry values only when the check is configured and failed, the header attributes appear only
     * when non-blank, and the counters appear only after xmlProps has been parsed.
     */
    private String getURLResponseInXml() {
        StringBuilder sb = new StringBuilder("\n<Url");
        sb.append(" locid=\"").append(String.valueOf(this.locationId)).append("\"");
        sb.append(" mid=\"").append(String.valueOf(monitorid)).append("\"");
        if (this.ismd5ContentConfigured && (this.md5String.length() > 0)) {
            sb.append(" md5=\"").append(this.md5String).append("\"");
        } else {
            sb.append(" md5=\"").append("").append("\"");
        }
        if (this.isAvailabilityStringConfigured && (availableFailedString.length() > 0)) {
            sb.append(" acontentcheck=\"").append(String.valueOf(Boolean.TRUE)).append("\"");
            sb.append(" accStr=\"").append(Util.escapeXML(availableFailedString)).append("\"");
        } else {
            sb.append(" acontentcheck=\"").append(String.valueOf(Boolean.FALSE)).append("\"");
            sb.append(" accStr=\"").append("").append("\"");
        }

        if (this.isUnAvailabilityStringConfigured && (this.unAvailableFailedString.length() > 0)) {
            sb.append(" ucontentcheck=\"").append(String.valueOf(Boolean.TRUE)).append("\"");
            sb.append(" uccStr=\"").append(Util.escapeXML(this.unAvailableFailedString)).append("\"");
        } else {
            sb.append(" ucontentcheck=\"").append(String.valueOf(Boolean.FALSE)).append("\"");
            sb.append(" uccStr=\"").append("").append("\"");
        }
        sb.append(" availability=\"").append(String.valueOf(this.availability)).append("\"");
        sb.append(" responseCode=\"").append(String.valueOf(this.responsecode)).append("\"");
        sb.append(" error_code=\"").append(String.valueOf(this.errorcode)).append("\"");
        sb.append(" responseTime=\"").append(String.valueOf(response_time)).append("\"");
        sb.append(" loadtime=\"").append(String.valueOf(load_time)).append("\"");
        sb.append(" dnstime=\"").append(String.valueOf(dnstime)).append("\"");
        sb.append(" connectiontime=\"").append(String.valueOf(connectiontime)).append("\"");
        sb.append(" firstbytetime=\"").append(String.valueOf(firstbytetime)).append("\"");
        sb.append(" lastbytetime=\"").append(String.valueOf(lastbytetime)).append("\"");
        sb.append(" REASON=\"").append(Util.escapeXML(this.reason)).append("\"");
        sb.append(" regex_check=\"").append(String.valueOf(this.regExStatus)).append("\"");
        if (this.regExStatus && (regExString.length() > 0)) {
            sb.append(" regex=\"").append(Util.escapeXML(this.regExString)).append("\"");
        } else {
            sb.append(" regex=\"").append("").append("\"");
        }

        if (requestHeaders != null && requestHeaders.trim().length() > 0) {
            sb.append(" requestHeaders=\"").append(Util.escapeXML(requestHeaders)).append("\"");
        }

        if (responseHeaders != null && responseHeaders.trim().length() > 0) {
            sb.append(" responseHeaders=\"").append(Util.escapeXML(responseHeaders)).append("\"");
        }
        sb.append(" contentLength=\"").append(String.valueOf(this.contentlength)).append("\"");
        sb.append(" dfsbid=\"").append("#dfsBlockId#").append("\"");
        sb.append(" dfsfp=\"").append("#dfsFilePath#").append("\"");
        sb.append(" ct=\"").append(String.valueOf(this.collectionTime)).append("\"");
        if (this.xmlProps != null) {
            sb.append(" linkscount=\"").append(String.valueOf((Long) this.xmlProps.get("linkscount"))).append("\"");
            sb.append(" csscount=\"").append(String.valueOf((Long) this.xmlProps.get("csscount"))).append("\"");
            sb.append(" imagescount=\"").append(String.valueOf((Long) this.xmlProps.get("imagescount"))).append("\"");
            sb.append(" scriptcount=\"").append(String.valueOf((Long) this.xmlProps.get("scriptcount"))).append("\"");
            sb.append(" htmlcount=\"").append(String.valueOf((Long) this.xmlProps.get("htmlcount"))).append("\"");
            sb.append(" otherscount=\"").append(String.valueOf((Long) this.xmlProps.get("otherscount"))).append("\"");
            sb.append(" csssize=\"").append(String.valueOf((Long) this.xmlProps.get("csssize"))).append("\"");
            sb.append(" imagessize=\"").append(String.valueOf((Long) this.xmlProps.get("imagessize"))).append("\"");
            sb.append(" scriptsize=\"").append(String.valueOf((Long) this.xmlProps.get("scriptsize"))).append("\"");
            sb.append(" htmlsize=\"").append(String.valueOf((Long) this.xmlProps.get("htmlsize"))).append("\"");
            sb.append(" otherssize=\"").append(String.valueOf((Long) this.xmlProps.get("otherssize"))).append("\"");
            sb.append(" totalsize=\"").append(String.valueOf((Long) this.xmlProps.get("totalsize"))).append("\"");
        }
        sb.append("/>");
        return sb.toString();
    }

    /**
     * Loads every setting from the config table into fields, in an order later steps rely on.
     * Monitor id, location and collection time must be set before setImageName, which must run
     * before jsonStatFilePath and reqXML are built. Non-sequence monitors read their URL and
     * checks from the top level, while sequence monitors get one Url element per step. An
     * exception is logged and leaves the remaining fields at their defaults.
     */
    private void setProperties(Hashtable config) {
        // Runs first, so the static block list is ready before it is merged into the configured
        // one.
        fetchBlockDomains();
        generateHar = Boolean.valueOf(Util.getProperty(config, "generateHar", String.valueOf(Boolean.FALSE)));
        isIpV6 = Boolean.valueOf(Util.getProperty(config, "use_ipv6", String.valueOf(Boolean.FALSE)));
        // A non-numeric "xconlen" throws here, before the try block below, so the exception leaves
        // setProperties.
        xcontentLength = Long.parseLong(Util.getProperty(config, "xconlen", xcontentLength + ""));
        if (config.get("cc") != null) {
            iscontentChange = Boolean.valueOf(Util.getProperty(config, "cc", String.valueOf(Boolean.FALSE)));
        }
        analyticsDomainsToBeBlocked = Util.getProperty(config, "blockDomains", "");
        // Configured "a.com" with a static "b.com" gives "a.com|b.com"; with nothing configured
        // the static list is used alone.
        if(analyticsDomainsToBeBlocked!=null && !analyticsDomainsToBeBlocked.isEmpty() && block_domains!=null && !block_domains.isEmpty()){
            analyticsDomainsToBeBlocked = analyticsDomainsToBeBlocked+"|"+block_domains;
        }else if((analyticsDomainsToBeBlocked==null || analyticsDomainsToBeBlocked.isEmpty())&& block_domains!=null && !block_domains.isEmpty()){
            analyticsDomainsToBeBlocked = block_domains;
        }
        websiteType = Integer.parseInt(Util.getProperty(config, "wt", "1"));
        monitorid = Long.parseLong(Util.getProperty(config, "mid", "0"));
        userid = Long.parseLong(Util.getProperty(config, "uid", "0"));
        maxLinksAllowed = Long.parseLong(Util.getProperty(config, "maxLinksAllowed", "500"));
        maxPageSizeAllowed = Long.parseLong(Util.getProperty(config, "maxPageSizeAllowed", "5120"));
        isEval = Boolean.parseBoolean(Util.getProperty(config, "isEval", "false"));
        waitTimeForFlashSitesBeforeClosingWindow = Long.parseLong(Util.getProperty(config, "waitForFlash", "0"));
        this.dumpLog = Boolean.parseBoolean(Util.getProperty(config, "log", "false"));
        // Config key "timeout" feeds the page-load limit in seconds; loadPage caps it at 45.
        this.loadTimeout = Integer.parseInt(Util.getProperty(config, "timeout", "30"));
        EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA : setProperties config keys=" + config.keySet());
        try {
            monitorType = Util.getProperty(config, "mt", "SCREENSHOT");
            recvdMonitorType = Util.getProperty(config, "rmt", "SCREENSHOT");
            // mt and rmt are both tested, and the flags are not exclusive: mt "HOMEPAGE" with rmt
            // "URL" turns on both isHomePage and isURL, and getResponseInMap then prefers the
            // homepage map.
            if (monitorType.equals("HOMEPAGE") || recvdMonitorType.equals("HOMEPAGE")) {
                isHomePage = Boolean.TRUE;
                wpa_CurrentStatus = Util.parseInt(Util.getProperty(config, "currentstatus", String.valueOf(AVAILABLE)), AVAILABLE);
            }
            if (monitorType.equals("URL-SEQ") || recvdMonitorType.equals("URL-SEQ")) {
                isURLSEQ = Boolean.TRUE;
            }

            if (monitorType.equals("URL") || recvdMonitorType.equals("URL")) {
                isURL = Boolean.TRUE;
            }
            this.remoteAgent = Boolean.valueOf(Util.getProperty(config, "isRemoteAgent", String.valueOf(Boolean.FALSE)));

            // The upload URL is always rebuilt from "postUrl", falling back to the postUrl field's
            // default host.
            this.idcLocUrl = "https://" + Util.getProperty(config, "postUrl", this.postUrl) + "/receivemultipartdata";
            this.collectionTime = Util.getProperty(config, "ct", System.currentTimeMillis() + "");
            //ProxyAuth
            this.proxyUserName = Util.getProperty(config, "un", "");
            if (this.proxyUserName.trim().equals("")) {
                this.proxyUserName = Util.getProperty(config, "proxyUsername", "");
            }

            this.proxyPassword = Util.getProperty(config, "ps", "");
            if (this.proxyPassword.trim().equals("")) {
                this.proxyPassword = Util.getProperty(config, "proxyPassword", "");
            }
            // proxyEncodedPassword joins user and password with a colon, for example "u:p", or ":"
            // when both are empty.
            if (proxyUserName != null && proxyPassword != null) {
                this.proxyEncodedPassword = proxyUserName + ":" + proxyPassword;
                EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA: proxyUserName=" + proxyUserName + ", proxyPassword=" + "****" + ", proxyEncodedPassword=" + "****");
                this.proxyRequired = true;
            }

            int logging = Util.parseInt(Util.getProperty(config, "log", "0"), 0);
            if (logging == 1) {
                printlogs = true;
            }
            this.locationId = Util.getProperty(config, "locid", "1");
            this.storeHtmlResp = Boolean.valueOf(Util.getProperty(config, "storeHtmlResp", String.valueOf(Boolean.FALSE)));
            this.screenshotDC = Boolean.valueOf(Util.getProperty(config, "screenshotDC", String.valueOf(Boolean.FALSE)));
            this.recheckScreenShotDC = Boolean.valueOf(Util.getProperty(config, "recheckScreenShotDC", String.valueOf(Boolean.FALSE)));
            this.apiKey = Util.getProperty(config, "api", "");
            // setImageName needs monitorid, locationId and collectionTime already set; the stat
            // file path on the next line depends on the absolute imagesPath it produces.
            setImageName();
            this.jsonStatFilePath = this.imagesPath +"stat_"+ this.monitorid + "_" + this.locationId + "_" + this.collectionTime+".json";
            EUMLog.log(mod, "["+monitorid+ "_" + this.collectionTime + "] : WPA : jsonStatFilePath="+this.jsonStatFilePath);
            // Non-sequence monitors take the URL, web login, header, agent and content-check
            // settings from the top-level config. Sequence monitors skip them, so url stays "".
            if (!isURLSEQ) {
                this.url = Util.getProperty(config, "a", "");
                this.userName = Util.getProperty(config, "un", null);
                this.password = Util.getProperty(config, "ps", null);
                if (this.userName != null && this.password != null && userName.trim().length() > 0 && password.trim().length() > 0) {
                    this.encodedPassword = this.userName + ":" + this.password;
                    EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA : userName=" + userName + ", password=" + "****" + " , encodedPassword=" + "****");
                }

                this.timeout = Integer.parseInt(Util.getProperty(config, "t", "" + this.timeout));
                this.queryString = Util.getProperty(config, "qs", null);
                EUMLog.log(mod, "["+monitorid+ "_" + this.collectionTime + "] : WPA : queryString@setProperties "+queryString);
                this.headerNames = Util.getProperty(config, "hn", null);
                this.headerValues = Util.getProperty(config, "hv", null);
                this.userAgent = Util.getProperty(config, "ua", null);

                // A configured string with no usable tokens leaves the list empty and the check
                // switched off.
                if (config.get("acc") != null) {
                    this.availableMatchString = Util.getProperty(config, "acc", this.availableMatchString);
                    this.availableMatchStrings = getStrings(availableMatchString);
                    if (printlogs) {
                        EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA : Availability StringList from (" + availableMatchString + ") is " + availableMatchStrings);
                    }
                    if (availableMatchStrings.size() > 0) {
                        isAvailabilityStringConfigured = Boolean.TRUE;
                    }
                }
                if (config.get("ucc") != null) {
                    this.unAvailableMatchString = Util.getProperty(config, "ucc", this.unAvailableMatchString);
                    this.unAvailableMatchStrings = getStrings(unAvailableMatchString);
                    if (printlogs) {
                        EUMLog.log(mod, "[" + monitorid + "_" + this.collectionTime + "] : WPA : UnAvailability StringList from (" + unAvailableMatchString + ") is " + unAvailableMatchStrings);
                    }
                    if (unAvailableMatchStrings.size() > 0) {
                        isUnAvailabilityStringConfigured = Boolean.TRUE;
                    }
                }
                if (config.get("md") != null) {
                    this.ismd5ContentConfigured = Boolean.valueOf(Util.getProperty(config, "md", String.valueOf(Boolean.FALSE)));
                }
                this.regExString = Util.getProperty(config, "regex", this.regExString);
                if (Util.trim(regExString).length() > 0) {
                    isRegExConfigured = Boolean.TRUE;
                }
                // A non-numeric keyword_case throws and ends setProperties at this point, leaving
                // the later fields at their defaults.
                this.caseSensitive = Integer.parseInt(Util.getProperty(config, "keyword_case", "" + this.caseSensitive));
                this.prevResponseCode = Long.parseLong(Util.getProperty(config, "prevRespCode", "0"));
                // Only the exact string "true" counts; a run from tools also never sends headers.
                Object fromToolsObj = config.get("fromTools");
                this.fromTools = (fromToolsObj != null && fromToolsObj.toString().equals("true"));
                this.sendHeader = Boolean.parseBoolean(Util.getProperty(config, "sendheaders", "false"));
                if(this.fromTools){
                    this.sendHeader = false;
                }
                String separator = "_SEPA_";
                reqXML = reqXML + separator + "URL";
                reqXML = reqXML + separator + this.url.trim();
                reqXML = reqXML + separator + "FOLDER_PATH";
                reqXML = reqXML + separator + this.imagesPath;
                reqXML = reqXML + separator + "FILE_NAME";
                reqXML = reqXML + separator + this.imgName;
                if (this.proxyEncodedPassword != null && this.proxyEncodedPassword.trim() != "") {
                    reqXML = reqXML + separator + "PROXY_AUTH";
                    reqXML = reqXML + separator + this.proxyEncodedPassword.trim();
                }
                if (this.encodedPassword != null && this.encodedPassword.trim().length() > 0) {
                    reqXML = reqXML + separator + "WEB_AUTH";
                    reqXML = reqXML + separator + this.encodedPassword.trim();
                }
                if (this.queryString != null && this.queryString.trim().length() > 0) {
                    reqXML = reqXML + separator + "QUERY_STRING";
                    reqXML = reqXML + separator + this.queryString.trim();
                }
                if (headerNames != null && headerValues != null && headerNames.trim().length() > 0 && headerValues.trim().length() > 0) {
                    reqXML = reqXML + separator + "HEADERS";
                    reqXML = reqXML + separator + this.headerNames;
                    reqXML = reqXML + separator + this.headerValues.trim();
                }
                if (this.userAgent != null && this.userAgent.trim().length() > 0) {
                    reqXML = reqXML + separator + "USER_AGENT";
                    reqXML = reqXML + separator + this.userAgent.trim();
                }
                if (this.prevResponseCode == 613L) {
                    reqXML = reqXML + separator + "PREV_RESP_CODE";
                    reqXML = reqXML + separator + prevResponseCode;
                }
                reqXML = reqXML + separator + "MONITORID";
                reqXML = reqXML + separator + this.monitorid;
                reqXML = reqXML + separator + "COLL_TIME";
                reqXML = reqXML + separator + this.collectionTime;
                if (this.sendHeader) {
                    reqXML = reqXML + separator + "SEND_HEADER";
                    reqXML = reqXML + separator + this.sendHeader;
                }
                if (isHomePage) {
                    reqXML = reqXML + separator + "MONT_TYPE";
                    reqXML = reqXML + separator + "HOMEPAGE";
                }
                if (isURL) {
                    reqXML = reqXML + separator + "MONT_TYPE";
                    reqXML = reqXML + separator + "URL";
                }
                reqXML = reqXML + separator + "WAIT_TIME";
                // socketTimeout of 100 seconds gives WAIT_TIME (100 - 5) * 1000 = 95000.
                reqXML = reqXML + separator + (this.socketTimeout - 5) * 1000;
                reqXML = reqXML + separator + "MAX_LINKS_ALLOWED";
                reqXML = reqXML + separator + maxLinksAllowed;
                reqXML = reqXML + separator + "MAX_PAGE_SIZE_ALLOWED";
                reqXML = reqXML + separator + maxPageSizeAllowed;
                if (isEval) {
                    reqXML = reqXML + separator + "IS_EVAL";
                    reqXML = reqXML + separator + isEval;
                }
                reqXML = reqXML + separator + "WEBSITE_TYPE";
                reqXML = reqXML + separator + websiteType;
                reqXML = reqXML + separator + "ANALTICS_DOMAINS";
                reqXML = reqXML + separator + analyticsDomainsToBeBlocked;
            } else {
                // Sequence monitors get one Url element per step, whose attributes come from that
                // step's own config table, all escaped for XML.
                StringBuffer stepsXMLReq = new StringBuffer("");
                this.seqRequestDetails = (ArrayList) config.get("sequence");
                int stepsCount = this.seqRequestDetails.size();
                for (int j = 0; j < stepsCount; j++) {
                    stepsXMLReq.append("<Url");
                    Hashtable configprops = (Hashtable) seqRequestDetails.get(j);
                    // Each step must have a numeric "mid", or parsing throws and the rest of
                    // setProperties is skipped; the step config is kept under that id for
                    // getWebAppResponseInMap.
                    Long stepUrlId = Long.parseLong(Util.getProperty(configprops, "mid", ""));
                    seqURLRequestDetailsMap.put(stepUrlId, configprops);
                    stepsXMLReq.append(" mid=\"" + stepUrlId + "\"");
                    String postData = Util.getProperty(configprops, "PD", "");
                    stepsXMLReq.append(" pd=\"" + Util.escapeXML(postData) + "\"");
                    String formSubmsnMethod = Util.getProperty(configprops, "m", "G");
                    stepsXMLReq.append(" m=\"" + Util.escapeXML(formSubmsnMethod) + "\"");
                    String url = Util.getProperty(configprops, "a", "");
                    stepsXMLReq.append(" a=\"" + Util.escapeXML(url) + "\"");
                    String basicAuthUsername = Util.getProperty(configprops, "un", "");
                    basicAuthUsername = Util.trim(basicAuthUsername);
                    stepsXMLReq.append(" un=\"" + Util.escapeXML(basicAuthUsername) + "\"");
                    String basicAuthPassword = Util.getProperty(configprops, "ps", "");
                    basicAuthPassword = Util.trim(basicAuthPassword);
                    stepsXMLReq.append(" ps=\"" + Util.escapeXML(basicAuthPassword) + "\"");
                    String headernames = Util.getProperty(configprops, "hn", "");
                    headernames = Util.trim(headernames);
                    stepsXMLReq.append(" hn=\"" + Util.escapeXML(headernames) + "\"");
                    String headervalues = Util.getProperty(configprops, "hv", "");
                    headervalues = Util.trim(headervalues);
                    stepsXMLReq.append(" hv=\"" + Util.escapeXML(headervalues) + "\"");

                    // The user agent of the last step is the one left in userAgent and written
                    // into the UC element; a step without "ua" uses a fixed default.
                    this.userAgent = Util.getProperty(configprops, "ua", "Site24x7");
                    // Case sensitivity is read from the top-level config on every step rather than
                    // from the step's own table.
                    this.caseSensitive = Integer.parseInt(Util.getProperty(config, "keyword_case", "" + this.caseSensitive));
                    stepsXMLReq.append(" keyword_case=\"" + Util.escapeXML(this.caseSensitive + "") + "\"");
                    this.regExString = Util.getProperty(configprops, "regex", this.regExString);
                    stepsXMLReq.append(" regex=\"" + Util.escapeXML(regExString) + "\"");

                    // Any severity other than 1, or a value that does not parse, becomes 0.
                    int urlSeverity = 0;
                    if (configprops.get("urlSeverity") != null) {
                        urlSeverity = Util.parseInt((String) configprops.get("urlSeverity"), 0);
                        if (urlSeverity != 1) {
                            urlSeverity = 0;
                        }
                    }
                    stepsXMLReq.append(" urlSeverity=\"" + String.valueOf(urlSeverity) + "\"");

                    if (configprops.get("acc") != null) {
                        this.availableMatchString = Util.getProperty(configprops, "acc", this.availableMatchString);
                        stepsXMLReq.append(" acc=\"" + Util.escapeXML(this.availableMatchString + "") + "\"");
                    }
                    if (configprops.get("ucc") != null) {
                        this.unAvailableMatchString = Util.getProperty(configprops, "ucc", this.unAvailableMatchString);
                        stepsXMLReq.append(" ucc=\"" + Util.escapeXML(this.unAvailableMatchString + "") + "\"");
                    }
                    if (configprops.get("md") != null) {
                        this.ismd5ContentConfigured = Boolean.valueOf(Util.getProperty(configprops, "md", String.valueOf(Boolean.FALSE)));
                        stepsXMLReq.append(" md=\"" + Util.escapeXML(String.valueOf(this.ismd5ContentConfigured)) + "\"");
                    }
                    stepsXMLReq.append("></Url>");

                    // Per-step values are reset after each element so a setting from one step does
                    // not leak into the next.
                    this.caseSensitive = CASE_INSENSITIVE;
                    regExString = "";
                    availableMatchString = "";
                    unAvailableMatchString = "";
                    ismd5ContentConfigured = Boolean.FALSE;
                }
                stepsXMLReq.append(" ct=\"" + this.collectionTime + "\"");
                stepsXMLReq.append(" locid=\"" + this.locationId + "\"");
                StringBuilder seqDetails = new StringBuilder();
                seqDetails.append("<UC");
                seqDetails.append(" mid=\"").append(String.valueOf(monitorid)).append("\"");
                seqDetails.append(" locid=\"").append(this.locationId).append("\"");
                seqDetails.append(" ct=\"").append(this.collectionTime).append("\"");
                seqDetails.append(" pun=\"").append(Util.escapeXML(this.proxyUserName)).append("\"");
                seqDetails.append(" ppswd=\"").append(Util.escapeXML(this.proxyPassword)).append("\"");
                seqDetails.append(" fp=\"").append(this.imagesPath).append("\"");
                seqDetails.append(" ua=\"").append(Util.escapeXML(this.userAgent)).append("\"");
                seqDetails.append(" >");
                reqXML = reqXML + seqDetails.toString();
                reqXML = reqXML + stepsXMLReq.toString();
                reqXML = reqXML + "</UC>";
                String sep = "_SEPA_";
                // The finished sequence request starts with "XML_FILE_NAME_SEPA_", followed by the
                // UC element holding the proxy, path and agent settings, then the step elements.
                reqXML = "XML_FILE_NAME" + sep + reqXML;
            }
        } catch (Exception e) {
            EUMLog.log(mod, this.monitorid + "_" + this.collectionTime + " : WPA : setProps Excep=" + e);
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the static block list from CustomDriver on every call; getInstance is invoked
     * first only when the list is still empty.
     */
    private void fetchBlockDomains(){
        if(block_domains==null || block_domains.isEmpty()){
            CustomDriver.getInstance();
        }
        block_domains = CustomDriver.getBLOCK_DOMAINS();
    }
    
    /**
     * Creates the screenshot directory, makes imagesPath absolute with a trailing separator, and
     * sets imgName to <mid>_<locid>_<ct>, for example "123_7_1000", the stem used by every per-run
     * file.
     */
    private void setImageName() {
        File imagesDir = new File(this.imagesPath);
        imagesDir.mkdirs();
        this.imagesPath = new File(this.imagesPath + File.separator).getAbsolutePath() + File.separator;
        this.imgName = this.monitorid + "_" + this.locationId + "_" + this.collectionTime;
    }

    /**
     * Splits a match-string setting into phrases, where spaces separate words and double quotes
     * group words into one phrase. For example, foo "bar baz" qux yields [foo, bar baz, qux]. A
     * backslash before a quote keeps the quote as a character: a\"b yields a"b. Every phrase is
     * trimmed and blank ones are dropped.
     */
    private ArrayList<String> getStrings(String availbilitycontent) {
        char[] arr = availbilitycontent.toCharArray();
        // The flag starts true and flips on each unescaped quote; true means outside quotes, where
        // a space ends the current phrase.
        boolean opendoublequotes = Boolean.TRUE;
        String temp = "";
        char c;
        char tempchar;

        ArrayList<String> list = new ArrayList<String>();
        for (int k = 0; k < arr.length; k++) {
            c = arr[k];
            // an escaped quote is kept as a literal character
            if (c == '\\' && k + 1 < arr.length) {
                tempchar = arr[k + 1];
                if (tempchar == '"') {
                    temp = temp + String.valueOf(tempchar);
                    k = k + 1;
                    continue;
                }
            }
            // Ordinary characters are appended; quotes never are, and a space is handled below.
            if (c != '"' && c != ' ') {
                temp = temp + String.valueOf(c);
            }
            // An opening quote flushes whatever word came before it. A closing quote flushes
            // nothing, so "bar"qux joins into one phrase, barqux, until the next space, quote or
            // end.
            if (c == '"') {
                if (opendoublequotes) {
                    opendoublequotes = Boolean.FALSE;
                    if (!temp.trim().equals("")) {
                        list.add(temp.trim());
                        temp = "";
                    }
                } else {
                    opendoublequotes = Boolean.TRUE;
                }
            } else if (c == ' ') {
                if (opendoublequotes && !temp.trim().equals("")) {
                    list.add(temp.trim());
                    temp = "";
                }
                temp = temp + String.valueOf(c);
            }
        }
        // Whatever is left at the end of the input becomes the last phrase.
        if (!temp.trim().equals("")) {
            list.add(temp.trim());
            temp = "";
        }
        return list;
    }

    /**
     * Deletion is delegated to Util with this handler's logger.
     */
    private void deleteFile(String fileName) {
        Util.deleteFile(fileName, this.logger);
    }
}
