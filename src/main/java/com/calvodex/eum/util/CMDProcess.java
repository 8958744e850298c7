/*
 * Waits for a command's output file in a temp folder and reads it as it grows, keeping the lines
 * written before a line containing "script execution completed" in any case. The folder sits under
 * eum.home for Site24x7 or probe setups and under webnms.rootdir otherwise. Both constructors do
 * all the work; afterwards getFormattedOutput returns the collected text, or "" when the
 * completion line never appeared. Only the first constructor deletes the file, and only after
 * completion.
 */
package com.calvodex.eum.util;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CMDProcess {

    private final String mod = "CMDEXEC";
    private final File file;
    private String formattedOutput = null;
    private final String monitorid;
    private final String fileName;
    /**
     * Set only when the completion line is read; it gates both storing the output and deleting the
     * file.
     */
    private boolean isExecutionCompleted = Boolean.FALSE;

    public CMDProcess(String monid, String fileName) {
        monitorid = monid;
        this.fileName = fileName;
        String fullPath = getFullPath(fileName);
        EUMLog.log(mod, monitorid + " : Results are with file - " + fullPath);

        file = new File(fullPath);
        // readOutput passes 30000 ms, which counts as the long case, so this constructor waits up
        // to 60 s for the file to appear and then up to 30 s of idle polling for new lines.
        readOutput();
        closeResources();
    }

    public CMDProcess(String monid, String fileName, long waitTime) {
        monitorid = monid;
        this.fileName = fileName;
        String fullPath = getFullPath(fileName);
        EUMLog.log(mod, monitorid + " : Results are with file - " + fullPath);

        file = new File(fullPath);
        readPhantomOutput(waitTime);
    }

    private String getFullPath(String fileName) {
        String fullPath = new StringBuilder(ObjectHolder.isSite24x7() || ObjectHolder.isProbe() ? System.getProperty("eum.home")
                : System.getProperty("webnms.rootdir")).append(File.separator).append("temp").append(File.separator)
                        .append(fileName).toString();
        return fullPath;
    }

    private boolean checkFileExist(boolean isPhantom) {
        // The file is checked every 500 ms: 20 checks for 10000 ms, or 120 checks for 60000 ms
        // when isPhantom is set.
        long duration = 10000;
        if (isPhantom) {
            duration = 60000;
        }
        long elapsedTime = 0;
        long checkWait = 500;
        while (!file.exists()) {
            TimerUtil.sleep(500);
            elapsedTime = elapsedTime + checkWait;
            if (elapsedTime >= duration) {
                return false;
            }
        }
        return true;
    }

    private void readOutput() {
        EUMLog.log(mod, monitorid + " : readOutput called");
        long timeToWait = 30000; // wait for 30 seconds to get the script execution result
        executeRead(timeToWait);
    }

    private void readPhantomOutput(long timeToWait) {
        EUMLog.log(mod, monitorid + " : readPhantomOutput called");
        executeRead(timeToWait);
    }

    public void executeRead(long duration) {
        StringBuilder sb = new StringBuilder();
        InputStream is = null;
        try {
            boolean isPhantom = false;
            // Any read timeout of 30000 ms or more selects the 60 s wait for the file to appear.
            if (duration >= 30000) {
                isPhantom = true;
            }
            if (!checkFileExist(isPhantom)) {
                EUMLog.log(mod, monitorid + " :File reading failed. File not found- " + fileName);
                isExecutionCompleted = Boolean.FALSE;
                return;
            }
            is = new FileInputStream(file);
            long elapsedTime = 0;
            long checkWait = 500;
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = "";
            while (true) {
                line = br.readLine();
                // At end of file the loop sleeps and retries, so lines written later by the
                // running command are still read; only these idle waits count toward duration, and
                // time spent reading lines is not counted.
                if (line == null) {
                    TimerUtil.sleep(500);
                    elapsedTime = elapsedTime + checkWait;
                    if (elapsedTime >= duration) {
                        EUMLog.log(mod, monitorid + " :File(" + fileName + ") reading timed out...");
                        break;
                    }
                    continue;
                }
                // The completion line itself is not added to the output.
                if (line.toLowerCase().contains("script execution completed")) {
                    isExecutionCompleted = Boolean.TRUE;
                    EUMLog.log(mod, monitorid + " :File(" + fileName + ") reading completed");
                    break;
                }
                sb.append(line).append("\n");
            }
        } catch (Exception e) {
            EUMLog.log(mod, "Exception in CmdProcess while checking Execution status - " + e);
            EUMLog.log(mod, Util.getStackTrace(e));
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    EUMLog.log(mod, "Exception in CmdProcess while closing stream - " + e);
                    EUMLog.log(mod, Util.getStackTrace(e));
                }
            }
        }
        // Output from a run that timed out or hit an exception is dropped, leaving formattedOutput
        // null.
        if (isExecutionCompleted) {
            formattedOutput = sb.toString();
            EUMLog.log(mod, monitorid + " :File reading completed and output = " + formattedOutput);
        }
    }

    public String getFormattedOutput() {
        if (formattedOutput != null) {
            return formattedOutput;
        }
        return "";
    }

    private void closeResources() {
        try {
            if (file != null && file.exists() && isExecutionCompleted) {
                file.delete();
            }
        } catch (Exception e) {
            EUMLog.log(mod, "Exception occured in CMDProcess/closeResources/File close - " + e);
            EUMLog.log(mod, Util.getStackTrace(e));
        }
    }
}
