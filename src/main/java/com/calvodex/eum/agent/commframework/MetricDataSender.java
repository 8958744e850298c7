/*
 * Uploads collected metric reports to the server as zipped multipart posts, in one of three modes
 * picked by the constructor. The default mode only saves the collector's pending reports to disk,
 * trims old saved files to the failed data limit and schedules a sending task. The sending mode
 * posts one saved report file and reschedules itself while more remain. The immediate mode saves,
 * posts and deletes a given report at once. After a post, response headers can sync the server
 * clock, shut down or restart the agent, or trigger WMS handling, and the failed report flag in
 * ObjectHolder tracks whether a sending task is pending so initiateResendingOfData does not queue
 * a second one.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.MultipartNVPair;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.ServerCommunicationUtil;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Inherits url, params and headersPair from AbstractDataSender; the mode of each instance is fixed
 * by which constructor built it.
 */
class MetricDataSender extends AbstractDataSender {
    /**
     * True only in sending mode, where a previously saved report file is posted.
     */
    private boolean sendReport = false;
    private boolean immediateDelivery = false;
    /**
     * Report content for immediate mode; it is saved to a file before posting.
     */
    private String immediateReport = "";

    MetricDataSender() {
        super();
        EUMLog.log("UPLOAD", "[ Metric Sender - Reports Task Called ] ");
        // Appends the report upload path to the inherited base URL, the same in every constructor.
        super.url += ServerAgentConstants.fc_url;
    }

    /**
     * The argument's value is never read; any call selects sending mode.
     */
    MetricDataSender(boolean failedReports) {
        super();
        EUMLog.log("UPLOAD", "[ Metric Sender - Reports Sending task initiated ] ");
        super.url += ServerAgentConstants.fc_url;
        sendReport = true;
    }

    /**
     * The boolean argument is never read; any call selects immediate delivery and keeps reports as
     * the content to post.
     */
    MetricDataSender(boolean immediateSending, String reports) {
        super();
        EUMLog.log("UPLOAD", "[ Metric Sender - Immediate sending of reports ] ");
        super.url += ServerAgentConstants.fc_url;
        immediateDelivery = Boolean.TRUE;
        immediateReport = reports;
    }

    @Override
    protected void transferData(HttpConnection conn) throws Exception {
        String report = "", filename = "";
        Response rsp = null;
        try {
            // Request parameters are refreshed on every run and stored in the inherited field.
            params = ServerCommunicationUtil.getInstance().getRequestParams();
            URL urlobj = new URL(url);
            EUMLog.log("UPLOAD", "[ Debug ]=> [ MetricDataSender ][ transferData ] - url : " + url + " : params : "
                    + params + " : immediateDelivery : " + immediateDelivery + " : sendReport : " + sendReport
                    + " : headersPair : " + headersPair);
            if (immediateDelivery) {
                report = immediateReport;
                // The true flag is passed only here, in immediate mode; the default mode saves
                // with false.
                filename = ReportCollector.getInstance().saveReportData(report.toString(), true);
                rsp = postResponseToServer(filename, urlobj.getFile(), conn);
                // The file is removed whatever the response was, and the early return skips
                // postResponseActions, so this mode does no header handling, retry or flag change.
                ProbeUpdator.deleteIfFileExists(filename);
                return;
            } else if (sendReport) {
                // Check here if there are any reports
                // available to send. If no stop and return
                if (!ReportCollector.isReportsAvailable()) {
                    // Nothing is left to send, so the flag is cleared to let a later failure
                    // schedule a new resend task.
                    ObjectHolder.getInstance().setFailedReportSenderTaskInitiated(Boolean.FALSE);
                    return;
                }
                filename = ReportCollector.getInstance().getReportFileName();
                // The file is not deleted here; postResponseActions removes it only on status 200,
                // so a failed post leaves it for the next try.
                rsp = postResponseToServer(filename, urlobj.getFile(), conn);
            } else {// if not (send report)
                // Save the Reports per agent and quit
                ArrayList<String> reports = ReportCollector.getInstance()
                        .getReportForHostinArray("s24x7+", "");
                if (reports.size() > 0) {
                    EUMLog.log("UPLOAD", "========= Reports saved =========" + reports.size());
                    // check if at anytime the failed reports to be
                    // restricted within number of files
                    checkAndClearFailedReports();
                    for (int i = 0; i < reports.size(); i++) {
                        ReportCollector.getInstance().saveReportData(reports.get(i).toString(), false);
                    }
                    // schedule sending of the saved reports
                    ObjectHolder.getInstance().getFailedReportSenderScheduleManager()
                            .scheduleTask(new MetricDataSender(true), 1000, 0);
                    return;
                } // no report to save
            }
            // Reached in sending mode after a post, and also in default mode when no reports were
            // collected; then rsp is still null and filename empty, so the null branch runs and
            // queues a resend.
            postResponseActions(rsp, filename);
        } catch (Exception e) {
            // Exceptions are only logged; the failed report flag is left as it was.
            e.printStackTrace();
            EUMLog.log("UPLOAD",
                    "[ Metric Sender <==== Exception occured in sending data to server block ====> ]");
        }
    }

    // deletes the oldest saved report files so their number stays within the failed data limit
    private void checkAndClearFailedReports() {
        try {
            int count = ObjectHolder.getInstance().getFailedDataLimit();
            EUMLog.log("UPLOAD", "[ Metric Sender ] [ checkAndClearFailedReports ] - count : " + count);
            // A limit of -1 disables trimming.
            if (count != -1) {
                String dirStr = new StringBuilder(System.getProperty("eum.home")).append(File.separator)
                        .append("report").toString();
                File dir = new File(dirStr);
                File[] files = dir.listFiles();
                // Sorts oldest first by last modification time, so deletion starts from the oldest
                // saved report.
                Arrays.sort(files, new Comparator<File>() {
                            @Override
                            public int compare(File f1, File f2) {
                                return Long.valueOf(f1.lastModified())
                                        .compareTo(f2.lastModified());
                            }
                        }
                );

                if (files.length >= count) {
                    int i = files.length;
                    for (File f : files) {
                        // Only plain files are deleted and counted; a directory is skipped without
                        // lowering i, but the stop check still runs after it.
                        if (f.isFile() && f.exists()) {
                            f.delete();
                            i--;
                        }
                        // Example: count 5 and 7 files; i goes 7, 6, 5, 4 over three deletions and
                        // stops at 4, leaving one slot below the limit. With count 0, i never
                        // reaches -1, so every file is deleted.
                        if (i == (count - 1)) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as listFiles returning null for a missing directory, is only
            // logged, and the caller goes on saving with no limit applied.
            EUMLog.log("UPLOAD",
                    "[ Metric Sender <==== Exception occured in checkAndClearFailedReports for restricting failed reports : Thus saving without restriction ====> ]");
        }
    }

    private void performFailedWMSTasks(Response rsp) {
        try {
            // The body is decoded with the platform default charset; an empty body means there is
            // nothing to hand to WMSAdapter.
            String data = new String(rsp.getData());
            if (!data.equals(""))
            {
                EUMLog.log("UPLOAD", "<===== Metric Sender - Failed WMS Requests Handling  =====>");
                WMSAdapter.handleFailedWMSResponse(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void postResponseActions(Response rsp, String filename) {
        // Null means the zip was invalid or no post was made. The flag is cleared first so
        // initiateResendingOfData sees it unset and actually schedules a task.
        if (rsp == null) {
            ObjectHolder.getInstance().setFailedReportSenderTaskInitiated(Boolean.FALSE);
            initiateResendingOfData();
            EUMLog.log("UPLOAD", "MetricDataSender: response object is null.");
            return;
        }
        EUMLog.log("UPLOAD",
                "MetricDataSender.postResponseActions StatusCode : " + rsp.getStatusCode() + " filename : " + filename);
        // The clock difference is updated only when both currenttime and tz headers are present.
        if (rsp.getHeader("currenttime") != null) {
            if (rsp.getHeader("tz") != null) {
                Util.setServerAgentTimeDiff(rsp.getHeader("currenttime"), rsp.getHeader("tz"));
            }
        }
        // Each control header acts only on the exact string true, and a missing header counts as
        // false. The checks are not exclusive, so one response can trigger several actions in this
        // order.
        if ("true".equals(rsp.getHeader("DISABLE_AGENT_SERVICE"))) {
            EUMLog.log("UPLOAD",
                    "MetricDataSender: reponse.getHeader(DISABLE_AGENT_SERVICE) is true. Shutting down agent.");
            ProbeUpdator.shutDownAgent();
        }
        if ("true".equals(rsp.getHeader("RESTART_POLLER_SERVICE"))) {
            EUMLog.log("UPLOAD",
                    "MetricDataSender: reponse.getHeader(RESTART_POLLER_SERVICE) is true. restarting agent.");
            ProbeUpdator.restartAgent();
        }
        if ("true".equals(rsp.getHeader("WMS_REINITIALIZE"))) {
            EUMLog.log("UPLOAD", "MetricDataSender: reponse.getHeader(WMS_REINITIALIZE) is true. reinitializing agent.");
            WMSAdapter.processReconnectRequest("WMS_REINITIALIZE");
        }
        if ("true".equals(rsp.getHeader("CONSOLIDATED_REQUESTS"))) {
            EUMLog.log("UPLOAD",
                    "MetricDataSender: reponse.getHeader(CONSOLIDATED_REQUESTS) is true. performFailedWMSTasks.");
            performFailedWMSTasks(rsp);
        }
        if ("true".equals(rsp.getHeader("UPDATE_CONFIG"))) {
            EUMLog.log("UPLOAD", "MetricDataSender: reponse.getHeader(UPDATE_CONFIG) is true.");
            WMSMessageProcessor.updateConfig();
        }
        if (rsp.getStatusCode() == 200) {
            EUMLog.log("UPLOAD", "[ Metric Sender ] [ postResponseActions ] - filename : " + filename
                    + " : sendReport : " + sendReport + " : isReportsAvailable : "
                    + ReportCollector.isReportsAvailable());
            // delete the zip file since data is already sent
            ProbeUpdator.deleteIfFileExists(filename);

            // In sending mode with more saved reports, the next file goes out through a new task
            // with no delay, and the flag stays set so no separate resend is queued meanwhile.
            if (sendReport && ReportCollector.isReportsAvailable()) {
                try {
                    EUMLog.log("UPLOAD", "<===== Metric Sender - Reports available after posting to server so again scheduling =====>");
                    // while sending failed report, get another set od data
                    // and schedule it
                    ObjectHolder.getInstance().getFailedReportSenderScheduleManager()
                            .scheduleTask(new MetricDataSender(true), 0, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // while sending failed report, no data available so
                // keep the flag rady to resend failed data
                ObjectHolder.getInstance().setFailedReportSenderTaskInitiated(Boolean.FALSE);
                EUMLog.log("UPLOAD",
                        "[ Metric Sender]  All Reports Sending completed. So quit the sending Task");
            }
        } else if (rsp.getStatusCode() != 613) {
            ObjectHolder.getInstance().setFailedReportSenderTaskInitiated(Boolean.FALSE);
            initiateResendingOfData();
            EUMLog.log("UPLOAD", "MetricDataSender: postResponseActions response status code: " + rsp.getStatusCode());
        }

    }

    private Response postResponseToServer(String filename, String url, HttpConnection conn) {
        // A corrupt or unreadable zip is deleted and null is returned, which postResponseActions
        // handles as a failure.
        boolean isZipFileValid = Util.isValidZipFile(new File(filename));
        if (!isZipFileValid) {
            EUMLog.log("UPLOAD", "[<======= Metric Data Sender - Zip file corrupted so removing =======>]" + filename);
            ProbeUpdator.deleteIfFileExists(filename);
            return null;
        }
        // Headers are fetched for each post and stored in the inherited field.
        headersPair = ServerCommunicationUtil.getInstance().getHeaders();
        // The zip is sent as a single part named ZIP_FILE, next to the shared form fields.
        MultipartNVPair[] multiPartEntity = new MultipartNVPair[]{
                new MultipartNVPair("ZIP_FILE", new File(filename))
        };
        NVPair[] formPair = ServerCommunicationUtil.getInstance().getFormPair();
        // url here holds only the path and query of the full URL, as taken by getFile in
        // transferData.
        Response rsp = conn.PostMultipart(url, formPair, multiPartEntity, headersPair);
        return rsp;
    }

    /*
     * Schedules the failed report sender task unless it is already scheduled.
     */
    public void initiateResendingOfData() {
        try {
            EUMLog.log("UPLOAD",
                    "[ Metric Sender Save and initiate Data Resend Called ======> ]");
            // The flag is set before scheduling with a delay of 60000, so a second call while the
            // task is pending only logs.
            if (!ObjectHolder.getInstance().isFailedReportSenderTaskInitiated()) {
                ObjectHolder.getInstance().setFailedReportSenderTaskInitiated(Boolean.TRUE);
                ObjectHolder.getInstance().getFailedReportSenderScheduleManager()
                        .scheduleTask(new MetricDataSender(true), 60000, 0);
                EUMLog.log("UPLOAD",
                        "[ Metric Sender Failed report Sending Task scheduled Newly ========>]");
            } else {
                EUMLog.log("UPLOAD",
                        "[ Metric Sender Failed report Sending Task Scheduled Already ========>]");
            }
        } catch (Exception e) {
            // If checking or scheduling fails, one more schedule attempt is made without touching
            // the flag.
            try {
                ObjectHolder.getInstance().getFailedReportSenderScheduleManager()
                        .scheduleTask(new MetricDataSender(true), 60000, 0);

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

}
