/*
 * Turns the text rows of a process listing into a map of per-process fields, and loads a list of
 * configured processes from a JSON file. parseVector skips the first row, then splits each other
 * row on whitespace through getStringAtToken and getStringAtTokenGreaterThan, which return one
 * 1-based token or the tail of the row from a token onward. findReplace turns decimal commas into
 * dots before numbers are parsed or stored. The configured list is read once into a static map
 * when the class is initialised, and both maps key a process as name + "_" + command.
 */
package com.calvodex.eum.agent.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility to fetch process information of all the processes running in the server
 *
 * ServerProcessUtil
 */

public class ServerProcessUtil {

    /**
     * Filled once at class initialisation; getConfiguredProcess hands out this same map, while
     * later calls to loadConfiguredProcess build a new map and leave this field as it is.
     */
    private static Map<String, String[]> configuredProc = loadConfiguredProcess();

    /**
     * Parse the unformatted output vector to formatted processList
     *
     * @param unformattedProcessList - list with unformatted process , list and separate runname and run command
     * @return processList - formatted output
     */
    public static Map<String, Map<String, String>> parseVector(List<String> unformattedProcessList) {
        // Keyed by name + "_" + command, so a later row with the same name and command replaces
        // the entry of an earlier one.
        Map<String, Map<String, String>> processList = new HashMap<String, Map<String, String>>();
        for (int j = 0; j < unformattedProcessList.size(); j++) {
            String process = unformattedProcessList.get(j);
            process = process.toLowerCase();

            // Row 0 is skipped as a header; each other row is read as pid, name words, CPU,
            // memory, thread count, then the command, e.g. "1234 java 2.5 1.3 45 /usr/bin/java
            // -jar a.jar".
            if (j != 0) {
                Map<String, String> singleprocessInfo = new HashMap<String, String>();
                String pid = ServerProcessUtil.getStringAtToken(1, j, unformattedProcessList).trim();
                String runname = ServerProcessUtil.getStringAtToken(2, j, unformattedProcessList).trim();

                String pcpu = "Null";
                String checkRun = null;
                String pcpu1 = "Null";
                // c ends as the token index of the CPU value, and memory, thread count and command
                // are all read relative to it, so its final value decides those columns.
                int c = 3;
                try {
                    pcpu = ServerProcessUtil.getStringAtToken(3, j, unformattedProcessList).trim();
                    // Scans tokens 3 to 6: non-numeric tokens are appended to the name, and the
                    // first token that parses as a number (also after comma to dot) becomes the
                    // CPU and stops the scan. For "9 my app 0,7 1.0 12 run", token 3 "app" makes
                    // the name "my app", token 4 gives CPU 0.7 and c stays 4.
                    for (c = 3; c < 7; c++) {
                        try {
                            checkRun = ServerProcessUtil.getStringAtToken(c, j, unformattedProcessList).trim();
                            try {
                                double perc = Double.parseDouble(checkRun);
                                pcpu1 = Double.toString(perc);
                            } catch (NumberFormatException nfe) {
                                checkRun = ServerProcessUtil.findReplace(checkRun, ",", ".");//converting format Eg: 0,o to 0.0 for some locale machine
                                try {
                                    double perc = Double.parseDouble(checkRun);
                                    pcpu1 = Double.toString(perc);
                                } catch (NumberFormatException nfe2) {
                                    runname = runname + " " + checkRun;
                                }
                            } catch (Exception e) {
                                runname = runname + " " + checkRun;
                            }

                            if (!pcpu1.equals("Null")) {
                                pcpu = pcpu1;
                                break;
                            }
                        } catch (Exception e) {
                            // A missing token makes getStringAtToken return null, so trim throws
                            // and the scan stops with what it has.
                            break;
                        }

                    }
                } catch (Exception e) {
                } finally {
                    // pcpu is still "Null" only when token 3 could not be read at all; it is then
                    // reported as "-1".
                    if (pcpu.equals("Null")) {
                        int cp = -1;
                        pcpu = Integer.toString(cp);
                    }

                }

                // If the token three places after the CPU is numeric too, the row is read as
                // shifted by one: the token taken as CPU joins the name and the next one becomes
                // the CPU. For "5 app 2 0.1 0.2 8 cmd", c starts at 3 and token 6 "8" parses, so
                // the name becomes "app 2", c is 4, CPU "0.1", memory "0.2", threads "8", command
                // "cmd".
                if (ServerProcessUtil.getStringAtToken(c + 3, j, unformattedProcessList) != null) {
                    String runcommand1 = ServerProcessUtil.getStringAtToken(c + 3, j, unformattedProcessList).trim();
                    try {
                        double test = Double.parseDouble(runcommand1);
                        String runnameToAdd = ServerProcessUtil.getStringAtToken(c, j, unformattedProcessList).trim();
                        runname = runname + " " + runnameToAdd;
                        c++;
                        pcpu = ServerProcessUtil.getStringAtToken(c, j, unformattedProcessList).trim();

                    } catch (Exception e) {
                    }
                }

                singleprocessInfo.put("pid", pid);
                singleprocessInfo.put("pname", runname);
                singleprocessInfo.put("processCPU", pcpu);
                String pmem = "Null";
                try {

                    // Memory is the token right after the CPU; if it can't be read, pmem stays
                    // "Null" and becomes "-1".
                    pmem = ServerProcessUtil.getStringAtToken(c + 1, j, unformattedProcessList).trim();
                    pmem = ServerProcessUtil.findReplace(pmem, ",", ".");//convert format Eg: 0,o to 0.0 for some locale machine

                } catch (Exception e) {
                } finally {
                    if (pmem.equals("Null")) {
                        int me = -1;
                        pmem = Integer.toString(me);
                    }

                }
                try {
                    // Thread count is two tokens after the CPU; "-" is stored when that token is
                    // missing.
                    String thcount = ServerProcessUtil.getStringAtToken(c + 2, j, unformattedProcessList).trim();
                    singleprocessInfo.put("processThreadCnt", thcount);
                } catch (Exception e) {
                    singleprocessInfo.put("processThreadCnt", "-");
                }
                singleprocessInfo.put("processMemory", pmem);
                // Every token from the fourth after the CPU to the end of the row forms the
                // command, joined by single spaces; it is empty when the row is shorter.
                String runcommand = ServerProcessUtil.getStringAtTokenGreaterThan(c + 3, j, unformattedProcessList).trim();
                singleprocessInfo.put("pcmd", runcommand);
                processList.put(runname + "_" + runcommand, singleprocessInfo);//remove duplicate instance of process that comes in same name

            }

        }
        return processList;
    }

    /**
     * Method to get the specifies token value in the output
     *
     * @param tokenToRetrieve , lineOfOutput   - string contains output
     * @return valueObtainedString  - returns the retrieved token value
     */
    public static String getStringAtToken(int tokenToRetrieve, int lineOfOutput, List<String> stream) {
        // Returns the token at 1-based position tokenToRetrieve on the given row, "" for a blank
        // row and null when the row has fewer tokens.
        String currentLineOfOutput = stream.get(lineOfOutput);
        boolean needToChange = false;
        // Only on row index 2, "System Idle Process" is joined with # so it counts as one token;
        // the returned token gets its spaces back.
        if (lineOfOutput == 2 && currentLineOfOutput != null && currentLineOfOutput.indexOf("System Idle Process") != -1) {
            currentLineOfOutput = currentLineOfOutput.replaceAll("System Idle Process", "System#Idle#Process");
            needToChange = true;
        }
        if (currentLineOfOutput.trim().length() == 0) {
            return ""; // No I18N

        }
        StringTokenizer outTok = new StringTokenizer(currentLineOfOutput);
        if (outTok.countTokens() < tokenToRetrieve) {
            return null;
        }
        for (int j = 0; j < tokenToRetrieve - 1; j++) {
            outTok.nextToken();
        }
        String valueObtainedString = outTok.nextToken();
        if (needToChange) {
            valueObtainedString = valueObtainedString.replaceAll("System#Idle#Process", "System Idle Process");
        }

        return valueObtainedString;
    }

    /**
     * Method use to get the token value greater than specified token value
     *
     * @param tokenToRetrieve , lineOfOutput   - string contains output
     * @return valueObtainedString  - returns the token value
     */

    public static String getStringAtTokenGreaterThan(int tokenToRetrieve, int lineOfOutput, List<String> stream) {

        String currentLineOfOutput = stream.get(lineOfOutput);

        boolean needToChange = false;
        if (lineOfOutput == 2 && currentLineOfOutput != null && currentLineOfOutput.indexOf("System Idle Process") != -1) {
            currentLineOfOutput = currentLineOfOutput.replaceAll("System Idle Process", "System#Idle#Process");
            needToChange = true;
        }
        if (currentLineOfOutput.trim().length() == 0) {
            return "";
        }
        StringTokenizer outTok = new StringTokenizer(currentLineOfOutput);
        int count = outTok.countTokens();
        if (count < tokenToRetrieve) {
            return "";
        }
        for (int j = 0; j < tokenToRetrieve - 1; j++) {
            outTok.nextToken();
        }
        String valueObtainedString = "";
        // Each token from tokenToRetrieve to the last is added after a space, so the result starts
        // with a space that callers trim.
        for (int j = tokenToRetrieve; j <= count; j++) {
            valueObtainedString = valueObtainedString + " " + outTok.nextToken();
        }
        if (needToChange) {
            valueObtainedString = valueObtainedString.replaceAll("System#Idle#Process", "System Idle Process");
        }

        return valueObtainedString;
    }


    /**
     * Get the all substring to be replaced and replace the substring with the given string
     *
     * @param str     - the string to be replaced
     * @param find    - the string
     * @param replace - the string to replace to
     * @return the replaced string
     */
    public static String findReplace(String str, String find, String replace) {
        if ((str == null) || (find == null) || (replace == null)) {
            return null;
        }
        // Copies the text before each literal match of find, then replace, and cuts str past the
        // match; no regular expressions are used, so "0,5" with "," and "." gives "0.5".
        String des = new String();
        while (str.indexOf(find) != -1) {
            des = des + str.substring(0, str.indexOf(find));
            des = des + replace;
            str = str.substring(str.indexOf(find) + find.length());
        }
        des = des + str;
        return des;
    }

    public static Map<String, String[]> getConfiguredProcess() {

        return configuredProc;
    }

    public static Map<String, String[]> loadConfiguredProcess() {

        Map<String, String[]> configuredProc = new HashMap<String, String[]>();
        // The path is relative to the working directory; a missing file leaves the returned map
        // empty.
        File procFile = new File("data" + File.separator + "processlist.json");
        try {
            if (procFile.exists()) {

                BufferedReader br = new BufferedReader(new FileReader(procFile));
                StringBuilder sb = new StringBuilder();
                String currentLine = null;

                while ((currentLine = br.readLine()) != null) {
                    sb.append(currentLine);
                }

                // Expects a JSON array of objects with string fields "Name" and "Cmd"; a parse or
                // field error is printed, and entries added before it are still returned.
                JSONArray procjson = new JSONArray(sb.toString());
                for (int i = 0; i < procjson.length(); i++) {
                    JSONObject singleprocjson = (JSONObject) procjson.get(i);
                    String pname = singleprocjson.getString("Name");
                    String pcmd = singleprocjson.getString("Cmd");
                    // Same name + "_" + command key shape as parseVector, so entries of the two
                    // maps can be matched by key.
                    configuredProc.put(pname + "_" + pcmd, new String[]{pname, pcmd});

                }

            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return configuredProc;
    }

    public static void main(String[] args) {
        loadConfiguredProcess();
    }

}
