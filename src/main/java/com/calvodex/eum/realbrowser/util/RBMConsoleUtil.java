/*
 * Gathers per-interval health figures for RBM and WPA data collection and posts them as JSON to a
 * console servlet. Static counters and lists are shared with the collector classes and add up
 * totals between sends. sendDataToServer builds the payload with constructJSONDataObject, which
 * turns those totals into averages and turns task and playback counts into deltas since the
 * previous call. It then hands the payload to sendDataToServlet, which adds location details read
 * from server.properties and posts the JSON as a form field. Unless an exception occurs,
 * resetValues then starts the next interval from zero; when no task completed, the payload is
 * empty and nothing is posted.
 */
package com.calvodex.eum.realbrowser.util;

import com.calvodex.eum.realbrowser.datacollection.RealBrowserDataCollector;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.QueueManager;
import com.calvodex.eum.wpa.datacollection.GeckoDataCollector;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.json.JSONObject;

public class RBMConsoleUtil {
    /**
     * Summed RBM data-collection time and count for the current interval; constructJSONDataObject
     * divides the time by the count, and resetValues replaces both objects after each send.
     */
    public static AtomicLong rbmDCTime = new AtomicLong();
    public static AtomicInteger rbmDCCount = new AtomicInteger();
    /**
     * A second RBM time/count pair whose average is subtracted from avgRBMDCTime to give
     * avgRBMWaitingTime.
     */
    public static AtomicLong rbmOriginalDCTime = new AtomicLong();
    public static AtomicInteger rbmOriginalDCCount = new AtomicInteger();

    /**
     * WPA totals, averaged, subtracted and reset the same way as the RBM fields above.
     */
    public static AtomicLong wpaDCTime = new AtomicLong();
    public static AtomicInteger wpaDCCount = new AtomicInteger();
    public static AtomicLong wpaOriginalDCTime = new AtomicLong();
    public static AtomicInteger wpaOriginalDCCount = new AtomicInteger();

    public static AtomicInteger dcQueueFullCount = new AtomicInteger();
    /**
     * Filled by setLocationDetails from server.properties. serverPostURL stays empty until a
     * non-empty posturl entry is read, and while it is empty every post fails URL validation.
     */
    public static String locationName = null;
    public static String locationId = null;
    public static String domainName = null;
    public static String serverPostURL = "";
    /**
     * completedTaskCount holds the last computed delta and lastTaskCount holds the queue's raw
     * count at the previous call; getCompletedTaskCount reads and updates both.
     */
    private static int completedTaskCount = 0;
    private static int lastTaskCount = 0;
    public static long avgServerStartTime = 0L;
    public static long rbmServerStartTime = 0L;

    public static String rbmErrorCause = "";

    public static String wpaErrorCause = "";

    /**
     * Set to true by isSecondJVMRunning when rbmPort is unavailable; nothing here sets it back to
     * false, and resetValues leaves it as it is.
     */
    public static boolean isSecondJVMRunning = false;
    public static int rbmPort = 0;

    public static AtomicInteger wpaDownMonitorCount = new AtomicInteger();
    /**
     * These collections are cleared in place by resetValues, unlike the atomic counters, which are
     * replaced with new objects.
     */
    public static HashMap<Long, Integer> monitorErrorCodeMapper = new HashMap<>();
    public static List<Long> wpaDownMonitors = new ArrayList<>();
    public static AtomicInteger rbmDownMonitorCount = new AtomicInteger();
    public static AtomicInteger rbmScriptErrorCount = new AtomicInteger();
    public static AtomicLong rbmScriptErrorTime = new AtomicLong();
    public static List<Long> rbmDownMonitors = new ArrayList<>();

    private static String mod = "REALBROWSERDC";

    /**
     * Returns how many tasks the queue completed since the previous call. When the raw count has
     * wrapped, the distance to the threshold is added: with threshold 100, last 95 and current 5,
     * the result is 100 - 95 + 5 = 10. If the queue lookup throws, the previous delta is returned
     * again and lastTaskCount is not advanced.
     */
    public static int getCompletedTaskCount() {
        try {
            int totalCompletedTaskCount = QueueManager.getInstance().getCompletedTaskCount();
            // The queue's counter wraps around at its threshold
            if (lastTaskCount > totalCompletedTaskCount) {
                completedTaskCount = QueueManager.getInstance().getThreshold() - lastTaskCount + totalCompletedTaskCount;
            } else {
                completedTaskCount = totalCompletedTaskCount - lastTaskCount;
            }
            lastTaskCount = totalCompletedTaskCount;
        } catch (Exception e) {
            EUMLog.log(mod, "RBMConsoleUtil:Exception while getting completedTaskCount :: " + e.getMessage());
            EUMLog.log(mod, Util.getStackTrace(e));
        }
        return completedTaskCount;
    }

    /**
     * Builds this interval's payload and posts it with fromTimer=true, which only changes the log
     * line; exceptions are logged, not thrown.
     */
    public static void sendDataToServer() {
        try {
            JSONObject jsonData = constructJSONDataObject();
            sendDataToServlet(jsonData, true);
        } catch (Exception e) {
            EUMLog.log(mod, "RBMConsoleUtil:Exception while constructingData :: " + Util.getStackTrace(e));
        }
    }

    /**
     * A null or empty jsonData skips the post but still reaches resetValues. Any exception, such
     * as a rejected URL or a failed connection, skips resetValues, so the totals carry into the
     * next interval even though the task and playback baselines have already moved.
     */
    public static void sendDataToServlet(JSONObject jsonData, boolean fromTimer) {
        EUMLog.log(mod, "RBMConsoleUtil.sendDataToServlet called from TimerTask? : " + fromTimer + ", data is " + jsonData);
        HttpConnection conn = null;

        try {
            if (jsonData != null && !jsonData.isEmpty()) {
                // Location details are reloaded only while locationId or domainName is still null.
                setLocationDetails();
                if (domainName != null && !domainName.isEmpty()) {
                    jsonData.put("domainName", domainName);
                }
                if (locationId != null && !locationId.isEmpty()) {
                    jsonData.put("locationId", locationId);
                }
                if (locationName != null && !locationName.isEmpty()) {
                    jsonData.put("locationName", locationName);
                }
                String servletUrl = "app/rbmconsole";

                if (!serverPostURL.isEmpty()) {
                    serverPostURL = serverPostURL.endsWith("/") ? serverPostURL : serverPostURL + "/";
                }
                if (!serverPostURL.isEmpty() && !serverPostURL.startsWith("https") && !serverPostURL.startsWith("http://")) {
                    serverPostURL = "https://" + serverPostURL;
                }
                // Validates the URL before connecting
                new URL(serverPostURL + servletUrl);
                // Reached only if the check above passed; an empty serverPostURL leaves just
                // "app/rbmconsole", which has no scheme, so the URL constructor throws before this
                // line.
                conn = new HttpConnection(serverPostURL + servletUrl);
                NVPair[] headersPair = {new NVPair("Pragma", "no-cache"),
                        new NVPair("Accept", "application/json"),
                        new NVPair("Connection", "Keep-Alive"),
                        new NVPair("Accept-Language", "en-us")};
                NVPair[] formelements = {new NVPair("jsonData", jsonData.toString())};
                // The "default" context set here is the same one shut down in the finally block.
                conn.setContext("default");
                conn.setTimeout(60000L);
                conn.Post(servletUrl, formelements, headersPair);
            }
            resetValues();
        } catch (Exception e) {
            EUMLog.log(mod, "RBMConsoleUtil:Exception while sending data to server :: " + e.getMessage());
            EUMLog.log(mod, Util.getStackTrace(e));
        } finally {
            try {
                if (conn != null) {
                    conn.shutdown("default");
                }
            } catch (Exception e) {
                EUMLog.log(mod, "RBMConsoleUtil:Exception while closing the connection :: " + e.getMessage());
                EUMLog.log(mod, Util.getStackTrace(e));
            }
        }
    }

    /**
     * Reads locationid, locationname, domainname and posturl from server.properties, two
     * directories above eum.home. A missing file or missing keys leave the fields null, so the
     * file is read again on the next send; posturl replaces serverPostURL only when it is
     * non-empty.
     */
    private static void setLocationDetails() {
        Properties serverProps;
        InputStream in;
        if (locationId == null || domainName == null) {
            serverProps = new Properties();
            String file = null;
            in = null;
            try {
                file = System.getProperty("eum.home") + "/../../server.properties";
                File f = new File(file);
                if (f.exists() && !f.isDirectory()) {
                    in = new FileInputStream(file);
                    serverProps.load(in);
                    in.close();
                    if (!serverProps.isEmpty()) {
                        locationId = serverProps.getProperty("locationid");
                        locationName = serverProps.getProperty("locationname");
                        domainName = serverProps.getProperty("domainname");
                        if (serverProps.getProperty("posturl") != null && !serverProps.getProperty("posturl").isEmpty())
                            serverPostURL = serverProps.getProperty("posturl");
                    }
                }
            } catch (Exception e) {
                EUMLog.log(mod, "RBMConsoleUtil:Exception while fetching  :: " + e.getMessage());
                EUMLog.log(mod, Util.getStackTrace(e));
            }
        }
    }

    /**
     * Builds the payload only when at least one task completed; otherwise it returns an empty
     * object, which sendDataToServlet will not post. Side effects: it advances lastTaskCount and
     * both lastPlayBackCount baselines, and it may set isSecondJVMRunning.
     */
    private static JSONObject constructJSONDataObject() {
        JSONObject finalData = new JSONObject();
        long avgRBMDCTime = 0L;
        long avgWPADCTime = 0L;
        long avgOriginalRBMDCTime = 0L;
        long avgOriginalWPADCTime = 0L;
        long avgRBMWaitingTime = 0L;
        long avgWPAWaitingTime = 0L;
        long avgProfileCreationTime = 0L;
        float avgWPAProfileCreationTime = 0;
        try {
            int tasksCompleted = getCompletedTaskCount();
            if (tasksCompleted > 0) {
                TimeZone tz = TimeZone.getTimeZone("IST");
                Calendar c = Calendar.getInstance(tz);
                DecimalFormat dateFormat = new DecimalFormat("00");
                StringBuffer currentTime = new StringBuffer();
                // Playback deltas since the last payload; a negative delta means noOfPlayBack fell
                // below the stored baseline, which is handled further down.
                int totalFirefoxInstances = RealBrowserDataCollector.noOfPlayBack - RealBrowserDataCollector.lastPlayBackCount;
                int totalWPAFirefoxInstances = GeckoDataCollector.noOfPlayBack - GeckoDataCollector.lastPlayBackCount;
                // Formatting each field constant and parsing it back returns the same constant, so
                // these calls read the hour, minute and second in the IST zone; values below 10
                // are not zero-padded.
                currentTime.append(c.get(Integer.parseInt(dateFormat.format(Calendar.HOUR_OF_DAY)))).append(":")
                        .append(c.get(Integer.parseInt(dateFormat.format(Calendar.MINUTE)))).append(":")
                        .append(c.get(Integer.parseInt(dateFormat.format(Calendar.SECOND))));
                // Each average needs both a non-zero total and a non-zero count, and uses integer
                // division: for example, 9000 over 3 gives 3000.
                if (rbmDCCount.intValue() != 0 && rbmDCTime.longValue() != 0) {
                    avgRBMDCTime = (rbmDCTime.longValue()) / (rbmDCCount.intValue());
                }
                if (rbmOriginalDCCount.intValue() != 0 && rbmOriginalDCTime.longValue() != 0) {
                    avgOriginalRBMDCTime = (rbmOriginalDCTime.longValue()) / (rbmOriginalDCCount.intValue());
                }
                if (wpaDCTime.longValue() != 0 && wpaDCCount.intValue() != 0) {
                    avgWPADCTime = (wpaDCTime.longValue()) / (wpaDCCount.intValue());
                }
                if (wpaOriginalDCTime.longValue() != 0 && wpaOriginalDCCount.intValue() != 0) {
                    avgOriginalWPADCTime = (wpaOriginalDCTime.longValue()) / (wpaOriginalDCCount.intValue());
                }
                // On a negative delta the whole current playback count is reported and the
                // baseline is cleared: noOfPlayBack 4 with lastPlayBackCount 10 reports 4.
                if (totalFirefoxInstances < 0) {
                    totalFirefoxInstances = RealBrowserDataCollector.noOfPlayBack;
                    RealBrowserDataCollector.lastPlayBackCount = 0;
                }
                if (totalWPAFirefoxInstances < 0) {
                    totalWPAFirefoxInstances = GeckoDataCollector.noOfPlayBack;
                    GeckoDataCollector.lastPlayBackCount = 0;
                }
                if (totalFirefoxInstances != 0) {
                    // Both profile-creation averages divide by this cycle's playback delta,
                    // matching the creation time totals that are reset after each
                    // send.
                    avgProfileCreationTime = (RealBrowserDataCollector.rbmProfileCreationTime.longValue()) / (totalFirefoxInstances);
                }
                if (totalWPAFirefoxInstances != 0) {
                    // The WPA total is divided by 1000 and kept as a float before averaging, so
                    // 4500 over 3 instances gives 1.5. The RBM average stays a long and skips the
                    // division by 1000.
                    avgWPAProfileCreationTime = (GeckoDataCollector.wpaProfileCreationTime.floatValue() / 1000) / (totalWPAFirefoxInstances);
                }
                // Waiting time is the difference of the two averages: 3000 - 2000 gives 1000. If
                // only the original pair has data, the result is negative.
                avgRBMWaitingTime = avgRBMDCTime - avgOriginalRBMDCTime;
                avgWPAWaitingTime = avgWPADCTime - avgOriginalWPADCTime;
                // Updates the static flag before it is copied into the payload.
                isSecondJVMRunning();
                finalData.put("unixDCTime", c.getTimeInMillis());
                finalData.put("dataCollectionTime", currentTime.toString());
                // These location values may still be null here; sendDataToServlet overwrites them
                // with non-empty values after calling setLocationDetails.
                finalData.put("domainName", domainName);
                finalData.put("locationName", locationName);
                finalData.put("locationId", locationId);
                finalData.put("avgRBMDCTime", avgRBMDCTime);
                finalData.put("avgWPADCTime", avgWPADCTime);
                finalData.put("avgOriginalRBMDCTime", avgOriginalRBMDCTime);
                finalData.put("avgOriginalWPADCTime", avgOriginalWPADCTime);
                finalData.put("avgRBMWaitingTime", avgRBMWaitingTime);
                finalData.put("avgWPAWaitingTime", avgWPAWaitingTime);
                finalData.put("tasksCompleted", tasksCompleted);
                finalData.put("wpaQSize", QueueManager.getInstance().getWPAQSize());
                finalData.put("rbmQSize", QueueManager.getInstance().getRbmQSize());
                finalData.put("dcQFullCount", dcQueueFullCount);
                finalData.put("avgFirefoxStartTime", RealBrowserDataCollector.fireFoxAvg);
                finalData.put("avgWPAFirefoxStartTime", GeckoDataCollector.fireFoxAvg);
                finalData.put("wpaDownMonitorCount", wpaDownMonitorCount);
                finalData.put("rbmDownMonitorCount", rbmDownMonitorCount);
                finalData.put("rbmCreateWebDriverErrorCount", RealBrowserDataCollector.instanceCreationErrorCount);
                finalData.put("wpaCreateWebDriverErrorCount", GeckoDataCollector.instanceCreationErrorCount);
                finalData.put("totalFirefoxInstances", totalFirefoxInstances);
                finalData.put("totalWPAFirefoxInstances", totalWPAFirefoxInstances);
                finalData.put("avgProfileCreationTime", avgProfileCreationTime);
                finalData.put("avgWPAProfileCreationTime", avgWPAProfileCreationTime);
                finalData.put("wpaDownMonitors", wpaDownMonitors);
                finalData.put("rbmDownMonitors", rbmDownMonitors);
                // The combined down-monitor count is the sum of the WPA and RBM counters at build
                // time.
                finalData.put("downMonitorCount", wpaDownMonitorCount.intValue() + rbmDownMonitorCount.intValue());
                finalData.put("downMonitorErrorCodes", monitorErrorCodeMapper);
                finalData.put("avgServerStartTime", avgServerStartTime);
                finalData.put("secondaryJVMRunning", isSecondJVMRunning);
                finalData.put("rbmScriptErrorCount", rbmScriptErrorCount);
                // The baselines move here, before the post, so a failed post does not report these
                // playbacks again.
                RealBrowserDataCollector.lastPlayBackCount = RealBrowserDataCollector.noOfPlayBack;
                GeckoDataCollector.lastPlayBackCount = GeckoDataCollector.noOfPlayBack;
            }
            EUMLog.log(mod, "RBMConsoleUtil:final data :: " + finalData.toString());
        } catch (Exception e) {
            EUMLog.log(mod, "RBMConsoleUtil:Exception while sending data to server :: " + e.getMessage());
            EUMLog.log(mod, Util.getStackTrace(e));
        }
        return finalData;
    }

    /**
     * Sets isSecondJVMRunning when Util.checkPort reports rbmPort as unavailable; an exception
     * leaves the flag unchanged.
     */
    private static void isSecondJVMRunning() {
        try {
            boolean portAvailable = Util.checkPort(rbmPort);
            if (!portAvailable) {
                isSecondJVMRunning = true;
            }
        } catch (Exception e) {
            EUMLog.log(mod, "RBMConsoleUtil:Exception while checking JVM port :: " + e.getMessage());
            EUMLog.log(mod, Util.getStackTrace(e));
        }
    }


    /**
     * Starts a new interval: counters are replaced with fresh atomic objects, collections are
     * cleared in place and the error-cause strings are emptied. Playback baselines, task counts,
     * avgServerStartTime and isSecondJVMRunning are not changed here.
     */
    private static void resetValues() {
        rbmDCCount = new AtomicInteger();
        rbmDCTime = new AtomicLong();
        wpaDCTime = new AtomicLong();
        wpaDCCount = new AtomicInteger();
        rbmOriginalDCCount = new AtomicInteger();
        rbmOriginalDCTime = new AtomicLong();
        wpaOriginalDCTime = new AtomicLong();
        wpaOriginalDCCount = new AtomicInteger();
        rbmScriptErrorTime = new AtomicLong();
        rbmScriptErrorCount = new AtomicInteger();
        RealBrowserDataCollector.instanceCreationErrorCount = new AtomicInteger();
        RealBrowserDataCollector.rbmProfileCreationTime = new AtomicLong();
        GeckoDataCollector.instanceCreationErrorCount = new AtomicInteger();
        GeckoDataCollector.wpaProfileCreationTime = new AtomicLong();
        wpaDownMonitorCount = new AtomicInteger();
        rbmDownMonitorCount = new AtomicInteger();
        wpaDownMonitors.clear();
        rbmDownMonitors.clear();
        monitorErrorCodeMapper.clear();
        dcQueueFullCount = new AtomicInteger();
        wpaErrorCause = "";
        rbmErrorCause = "";
    }
}
