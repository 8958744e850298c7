/*
 * Runs on a timer to forward collected data through RBMConsoleUtil, then report agent health to a
 * local file. The health report is a pipe-delimited key:value string built from static counters on
 * DataCollectionServlet, two port checks and a DNS lookup flag. The counters are shared with the
 * servlet and are zeroed after each read, so every report covers only the time since the previous
 * run. The send and the report each have their own catch, so a failed send never stops the report.
 */
package com.calvodex.eum.realbrowser.task;

import com.calvodex.eum.agent.servlets.DataCollectionServlet;
import com.calvodex.eum.realbrowser.util.RBMConsoleUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;
import java.util.TimerTask;

public class RBMConsoleTask extends TimerTask {

    /**
     * Resolved once when the class loads, two directories above eum.home, so later changes to that
     * property are not seen.
     */
    private static final String JSON_FILE = System.getProperty("eum.home") + File.separator + ".." + File.separator + ".." + File.separator + "agent.metrics";

    @Override
    public void run() {
        try {
            RBMConsoleUtil.sendDataToServer();
        } catch (Exception e) {
            EUMLog.log("REALBROWSERDC", "Exception while running RBMConsoleTask:: " + e.getMessage());
        }

        try {
            EUMLog.log("REALBROWSERDC", "LinuxAgent metrics construction started " + System.currentTimeMillis());
            // Starts at 1 (failed) and becomes 0 only when a fixed host name resolves to a
            // non-empty address; any lookup exception leaves it at 1.
            int isNsLookupFailed = 1;
            try {
                InetAddress inetHost = InetAddress.getByName("site24x7.com");
                String hostAddress = inetHost.getHostAddress();
                if (!(hostAddress == null || hostAddress.isEmpty())) {
                    isNsLookupFailed = 0;
                }
            } catch (Exception e) {
                EUMLog.log("REALBROWSERDC", "Exception while nsLookup:: " + e.getMessage());
            }
            // Yields e.g.
            // "allDCCount:5|homepageDCCount:2|...|isRbmDown:1|isSubAgentDown:0|isNSLookupFailed:0";
            // both port checks run while this string is being built.
            String agentMetrics = "allDCCount:" + DataCollectionServlet.allDCCount + "|homepageDCCount:" + DataCollectionServlet.homepageDCCount +
                    "|realBrowserDCCount:" + DataCollectionServlet.realBrowserDCCount + "|allAvgDCTime:" + DataCollectionServlet.allAvgDCTime + "|homepageAvgDCTime:" + DataCollectionServlet.avgHomepageTime +
                    "|realBrowserAvgDCTime:" + DataCollectionServlet.avgRealBrowserTime + "|allFailureCount:" + DataCollectionServlet.allFailureCount + "|homepageFailureCount:" + DataCollectionServlet.homepageFailureCount +
                    "|realBrowserFailureCount:" + DataCollectionServlet.realBrowserFailureCount + "|allDCQException:" + DataCollectionServlet.allDCQException + "|homepageDCQException:" + DataCollectionServlet.homepageDCQException +
                    "|realBrowserDCQException:" + DataCollectionServlet.realBrowserDCQException + "|isRbmDown:" + getAndCheckPort(9595) + "|isSubAgentDown:" + getAndCheckPort(9999)
                    + "|isNSLookupFailed:" + isNsLookupFailed;
           
            // Runs after the string has captured the counter values and before the write, so
            // counters restart at zero for the next run even if the write fails.
            resetMetrics();
            checkAndWriteJson(agentMetrics);

        } catch (Exception e) {
            EUMLog.log("REALBROWSERDC", "Exception while running RBMConsoleTask for LinuxAgentMetrics:: " + e.getMessage());
        }
    }

    /**
     * Null or empty metrics write nothing. An existing regular file must be deleted first, and a
     * failed delete is passed on so the old file stays unchanged. A missing path, or one naming a
     * directory, is passed as deleted; for a directory the FileWriter throws and writeJsonFile
     * logs it.
     */
    private void checkAndWriteJson(String metrics) {
        boolean isFileDeleted = false;
        if (metrics != null && !metrics.isEmpty()) {
            try {
                EUMLog.log("REALBROWSERDC", "Json Object for linux agent consturcted ::" + metrics + " will be written in " + JSON_FILE);
                File jsonFile = new File(JSON_FILE);
                if (jsonFile.exists() && !jsonFile.isDirectory()) {
                    isFileDeleted = jsonFile.delete();
                    EUMLog.log("REALBROWSERDC", "isJsonFileDeleted? " + isFileDeleted);
                    writeJsonFile(metrics, isFileDeleted, jsonFile);
                } else {
                    writeJsonFile(metrics, true, jsonFile);
                }
            } catch (Exception e) {
                EUMLog.log("REALBROWSERDC","Exception while jsonFile file check : " + Util.getStackTrace(e));
            }
        }
    }

    /**
     * Writes only when isFileDeleted is true; FileWriter creates the file and the text reaches it
     * when the stream is closed.
     */
    private void writeJsonFile(String metrics, boolean isFileDeleted, File jsonFile) {
        try {
            if (isFileDeleted) {
                FileWriter fstream = new FileWriter(jsonFile);
                BufferedWriter out = new BufferedWriter(fstream);
                out.write(metrics);
                EUMLog.log("REALBROWSERDC","JsonFile created?: " + jsonFile.exists());
                out.close();
            } else {
                EUMLog.log("REALBROWSERDC","Could not delete the old JSONFILE, so not creating a new one");
            }
        } catch (Exception e) {
            EUMLog.log("REALBROWSERDC","Exception while storing jsonFile : " + Util.getStackTrace(e));
        }
    }

    // Returns 1 when the port check succeeds or the configured port cannot be read, otherwise 0.
    public int getAndCheckPort(int subAgentPort) {
        EUMLog.log("REALBROWSERDC","Port check is for " + subAgentPort);
        FileInputStream fileInputStream = null;
        // Port 9999 selects urlsubagent.conf and its subagent.port key; every other value selects
        // geckoprops.conf and its realBrowserPort key.
        String filePath = System.getProperty("eum.home") + File.separator + "conf" + File.separator;
        if (subAgentPort == 9999){
        	filePath += "urlsubagent.conf";
        } else{
        	filePath += "geckoprops.conf";
        }
     
        File file = new File(filePath);
        try {
            // A missing or empty file leaves the argument as the port to check. For example,
            // getAndCheckPort(9595) with realBrowserPort=9600 in geckoprops.conf checks 9600. If
            // the key is absent, getProperty returns null, parseInt throws, and the catch returns
            // 1.
            if (file.exists() && file.length() > 0) {
                fileInputStream = new FileInputStream(file);
                Properties props = new Properties();
                props.load(fileInputStream);
                String port = String.valueOf(subAgentPort);
                if (subAgentPort == 9999){
                	port = props.getProperty("subagent.port");
                	EUMLog.log("REALBROWSERDC", "subagent.port is "+ port);
                } else{
                	port = props.getProperty("realBrowserPort");
                	EUMLog.log("REALBROWSERDC", "realBrowserPort is "+ port);
                }
               
                subAgentPort = Integer.parseInt(port);
            }
            boolean checkPort = Util.checkPort(subAgentPort);
            if(checkPort){
                return 1;
            } else
                return 0;
        } catch (Exception e) {
            // The logged port is the argument unless parsing succeeded before the failure, in
            // which case it is the configured value.
            EUMLog.log("REALBROWSERDC","exception while getting the port ...! sending " + subAgentPort + " as default");
            return  1;
        } finally {
            try {
                if(fileInputStream != null)
                    fileInputStream.close();
            } catch (IOException e) {
                EUMLog.log("REALBROWSERDC","Error in Handling the closing input Stream ...!");
            }
        }
    }

    /**
     * Also zeroes the cumulative times, which are not reported, so each average restarts together
     * with its count.
     */
    private void resetMetrics(){
        DataCollectionServlet.allDCCount = 0;
        DataCollectionServlet.allCummulativeTime = 0;
        DataCollectionServlet.allAvgDCTime = 0;
        DataCollectionServlet.allFailureCount = 0;
        DataCollectionServlet.homepageDCCount = 0;
        DataCollectionServlet.homepageCummulativeTime = 0;
        DataCollectionServlet.avgHomepageTime = 0;
        DataCollectionServlet.homepageFailureCount = 0;
        DataCollectionServlet.realBrowserDCCount = 0;
        DataCollectionServlet.realBrowserCummulativeTime = 0;
        DataCollectionServlet.avgRealBrowserTime = 0;
        DataCollectionServlet.realBrowserFailureCount = 0;
        DataCollectionServlet.allDCQException = 0;
        DataCollectionServlet.homepageDCQException = 0;
        DataCollectionServlet.realBrowserDCQException = 0;
    }
}
