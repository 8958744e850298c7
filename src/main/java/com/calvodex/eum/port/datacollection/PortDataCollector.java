/*
 * Probes a TCP port on a configured host and reports the outcome as a string map that also carries
 * an XML document. startDatacollection, or discover, which marks the run as discovery, reads the
 * config table, resolves the host and connects with a bounded timeout. When a command is
 * configured, it writes the command, reads back whatever lines are ready and checks them against
 * availability and unavailability terms. Each failure kind maps to a numeric error code in the
 * catch blocks, and an IPv6-only mode records which addresses were tried. Results sit in instance
 * fields that no run resets, so tried IPs, log text and map entries from an earlier call on the
 * same instance carry over.
 */
package com.calvodex.eum.port.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.GenericUtils;
import com.calvodex.eum.util.NetworkSanityChecker;
import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.conn.util.InetAddressUtils;

/**
 * Each instance holds the state of a collection run in plain fields, and no method synchronizes on
 * them; only the two static temp-folder fields are shared between instances.
 */
public class PortDataCollector implements DiscoveryInterface {
    String mod = "COMMONDC";

    /**
     * Static, so once one instance has created the response folder, later instances in the same
     * JVM skip the creation step and write straight into it.
     */
    public static boolean isTempFolderLoaded = false;
    /**
     * Set at most once, from the eum.home system property, the first time a run with logging on
     * finds it empty; an empty value means no folder has been chosen yet.
     */
    private static String url_response_temp_folder = "";

    private String domainName; // The host that is to be monitored
    private String avaiblityString, unAvaiblityString; // The availability, Unavailability String
    private String command; //Message to be sent to Port
    private String response = null; //Response from Port
    private String xmlResponse = null; //Response xml of Port DC

    private boolean printlogs = Boolean.FALSE;  // Whether the log has to be printed or not

    private int timeOut;  // The Connect timeout in seconds
    private int portNumber;  // The Port Number
    private int availability = 0;  //Availability of port
    private int errorCode = 0;  //Error Code
    private String locationId = "";  //Location Id of the port
    private String portId;  //Monitor Id of the port
    /**
     * Stays at -1 whenever an exception ends the run, because it is only assigned after the
     * connect and the optional command exchange finish.
     */
    private long responseTime = -1;  //Respnse time for the monitor
    private String collectionTime = ""; // Collection Time of the monitor in milliseconds
    private String resolvedip = ""; // resolved ip address of the port
    /**
     * True when availability terms were given and at least one of them is missing from the
     * response, as decided in parseActualResponse.
     */
    private boolean availableContentCheckStatus = false; //Availability String Check
    /**
     * True when unavailability terms were given and at least one of them appears in the response;
     * it is never set when the availability check has already set the flag above.
     */
    private boolean unAvailableContentCheckStatus = false; //Unavailability String Check
    private boolean isDiscovery = false;  // Whether it is for Discovery

    /**
     * Filled in by setReponseInMap and returned itself by getReponseInMap, so the caller gets this
     * instance's live map, not a fresh one per call.
     */
    private HashMap<String, String> portOutputMap = new HashMap<String, String>();  //Data Holder Object
    /**
     * Grows with every addLog call and is written out once, at the end of getReponseInMap; nothing
     * clears it.
     */
    private StringBuilder logs = new StringBuilder();
    /**
     * Only the ConnectException path sets this, to the domain name, and the XML builder emits
     * script_message_args only when it is non-empty.
     */
    private StringBuilder errorMsgArgs = null;

    private boolean useIPv6 = false;
    /**
     * Both are filled only on the DC_IPV6_CONNECT_ERR path and are emitted into the XML only when
     * the error code is 5341.
     */
    private String successIPv4IP="",failedIPv6IPsList="";
    /**
     * Every address the IPv6 loop attempts is appended here, and the exception handler later scans
     * it from the end to pick the IPv6 address to report.
     */
    private List<String> triedIPList = new ArrayList<String>();

    private boolean isMOConfigNeeded = false;

    /**
     * Same flow as startDatacollection, except the XML gets discovery="true"; the flag is never
     * set back to false on this instance.
     */
    public HashMap discover(Hashtable config) {
        isDiscovery = true;
        return startDatacollection(config);
    }


    /**
     * Runs the whole probe and always returns the result map: every exception is caught below and
     * turned into availability 0 plus an error code, and the socket is closed in the finally
     * block.
     */
    @Override
    public HashMap startDatacollection(Hashtable config) {
        // Read before the try, so the collection time reaches the output even when parsing the
        // rest of the config fails.
        collectionTime = Util.getProperty(config, "ct", System.currentTimeMillis() + "");
        Socket socketObject = null;
        try {
            // Parsing happens inside the try, so a missing or non-numeric "port" value makes
            // Integer.parseInt throw here and the run ends in the general catch block.
            setConfDetails(config);
            Long startTime = System.currentTimeMillis();
            socketObject = new Socket();
            if (printlogs) {
                addLog("Before Establish connection for DomainName=" + domainName + ", Port=" + portNumber + ", Command = " + command);
            }
            InetSocketAddress inetSocketAddress = null;
            // In IPv6 mode every address of the host is resolved and sorted, and the loop stops at
            // the first address it can build a socket address for. The chosen address may still be
            // IPv4; the check after the resolvedip step rejects that case.
            if (useIPv6) {
                InetAddress[] inetAddressess = GenericUtils.resolveHost(domainName);
                GenericUtils.sortInetAddressess(inetAddressess);
                for (int i = 0; i < inetAddressess.length; i++) {
                    InetAddress ia = inetAddressess[i];
                    boolean isLastIP = (i == (inetAddressess.length - 1));
                    try {
                        addLog("trying with IP=" + ia.getHostAddress() + " - ");
                        triedIPList.add(ia.getHostAddress());
                        inetSocketAddress = new InetSocketAddress(ia, portNumber);
                        // The break leaves the loop on the first success, so triedIPList normally
                        // holds only one entry per run.
                        break;
                    } catch (Exception e) {
                        if ((e instanceof IllegalArgumentException) || isLastIP) {
                            addLog("triedIPList=" + triedIPList + " ,isLastIP=" + isLastIP + " , Exception=" + ExceptionUtils.getStackTrace(e));
                            throw e;
                        } else {
                            addLog("PORTDC InetSocketAddress Excep=" + e);
                        }
                    }
                }
            } else {
                // Without IPv6 mode, resolution is left to InetSocketAddress, which picks the
                // address itself. An unresolved host shows up through the getAddress call below.
                inetSocketAddress = new InetSocketAddress(domainName, portNumber);
            }

            // getAddress returns null for an unresolved address, so the chained call throws and
            // the catch falls back to the last tried IP in IPv6 mode. Outside that mode resolvedip
            // is left unchanged.
            try {
                resolvedip = inetSocketAddress.getAddress().getHostAddress();
            } catch (Exception e) {
                addLog("Exception while getting IP Address for port monitor " + e);
                if (useIPv6 && triedIPList.size() > 0) {
                    resolvedip = triedIPList.get(triedIPList.size() - 1);
                }
            }
            // A non-IPv6 result in IPv6 mode is turned into a marker exception whose message the
            // general catch block recognizes, so the run reports a dedicated error code instead of
            // connecting.
            if (useIPv6 && !InetAddressUtils.isIPv6Address(resolvedip)) {
                throw new Exception("DC_IPV6_CONNECT_ERR");
            }
            int soTimeOut = 0;
            // Any timeout outside 1 to 90 seconds is replaced by 30. For example t=0 or t=95 gives
            // a 30000 ms connect timeout, while t=10 gives 10000 ms.
            if (timeOut < 1 || timeOut > 90) {
                timeOut = 30;
            }
            int timeOutInMillis = timeOut * 1000;
            socketObject.connect(inetSocketAddress, timeOutInMillis);
            if (timeOut > 120) {
                soTimeOut = 120000;
            } else {
                soTimeOut = timeOut * 1000;
            }
            // The read timeout ends up equal to the connect timeout in milliseconds, since timeOut
            // is at most 90 after the clamp above.
            socketObject.setSoTimeout(soTimeOut);

            if (printlogs) {
                addLog("Connection Established");
            }
            // Availability is set as soon as the connect succeeds. A failing command exchange
            // below is only logged and does not change it, though the content checks can still
            // flag the response.
            availability = 1;
            // With no command, or only whitespace, the run stops at a successful connect: response
            // stays null and no content check is done.
            if (command != null && command.trim().length() > 0) {
                StringBuilder responseBuilder = new StringBuilder();
                InputStream inputStream = null;
                OutputStream outputStream = null;
                FileWriter respFileWriter = null;
                BufferedReader bufferedReader = null;
                try {
                    if (printlogs) {
                        Logger.getLogger(mod).log(Level.SEVERE, portId + " : Connection established, going to execute command");
                    }
                    inputStream = socketObject.getInputStream();
                    outputStream = socketObject.getOutputStream();
                    // Two newlines are appended to the command, and the string is encoded with the
                    // platform default charset.
                    outputStream.write(new String(command + "\n\n").getBytes());
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    // If the server has not answered at once, isReaderReady polls for about three
                    // more seconds. If it is still silent, response ends up as an empty string.
                    boolean isReady = bufferedReader.ready();
                    if (!isReady) {
                        if (printlogs) {
                            Logger.getLogger(mod).log(Level.SEVERE, portId + " : Buffer not ready. So delaying for 3 sec");
                        }
                        isReady = isReaderReady(bufferedReader, 3000);
                    }
                    if (isReady) {
                        if (printlogs) {
                            Logger.getLogger(mod).log(Level.SEVERE, portId + "Buffer ready - Response received");
                        }
                        // Lines are concatenated with their line terminators removed and no
                        // separator added. For example, a reply of "OK" and "READY" on two lines
                        // becomes "OKREADY".
                        String str = bufferedReader.readLine();

                        responseBuilder.append(str);
                        // Reading stops as soon as the reader reports no buffered data, so a reply
                        // that arrives in several network chunks may be cut short at a gap.
                        while (bufferedReader.ready() && str != null) {
                            str = bufferedReader.readLine();
                            if (printlogs) {
                                Logger.getLogger(mod).log(Level.SEVERE, portId + "Reading Stream output" + str);
                            }
                            if (str != null) {
                                responseBuilder.append(str);
                            }
                        }
                        if (printlogs) {
                            Logger.getLogger(mod).log(Level.SEVERE, portId + "Buffer ready - Response received");
                        }
                    }
                    // An empty builder gives "" here, never null, so the content checks below
                    // always get a string.
                    response = responseBuilder.toString();
                    if (printlogs) {
                        try {
                            // The response file is written only when logging is on. It is named
                            // after the monitor id with an .html suffix, so each run overwrites
                            // the previous file for that monitor.
                            if (!isTempFolderLoaded && (System.getProperty("eum.home") != null) && url_response_temp_folder.length() <= 0) {
                                url_response_temp_folder = System.getProperty("eum.home") + File.separator + "temp_monitor_folder";
                                isTempFolderLoaded = createTempFolder(url_response_temp_folder);
                            }
                            if (isTempFolderLoaded) {
                                String path = url_response_temp_folder + File.separator + portId + ".html";
                                File outFile = new File(path);
                                FileWriter out = new FileWriter(outFile);
                                out.write(response);
                                out.close();
                                addLog("Resposne Stored at " + path);
                            }
                        } catch (Exception e) {
                            addLog("Exception while Storing Response : " + e);
                        }
                    }
                    // Runs inside this try, so a failure in the content checks is logged but
                    // leaves availability at 1.
                    parseActualResponse();
                } catch (Exception e) {
                    addLog("Exception Occorred while getting Response " + e);
                    addLog(Util.getStackTrace(e));
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (bufferedReader != null) {
                            bufferedReader.close();
                        }
                        if (respFileWriter != null) {
                            respFileWriter.close();
                        }
                    } catch (Exception e) {
                        addLog("Exception Occorred while closing the stream Readers " + e);
                        addLog(Util.getStackTrace(e));
                    }
                }
            }
            Long endtime = System.currentTimeMillis();
            // Measured from just before socket creation, so it includes address resolution,
            // connect and the command exchange, plus up to about three seconds of polling.
            responseTime = endtime - startTime;
        } catch (UnknownHostException e) {
            // UnknownHostException is caught before the broader SocketException and Exception
            // handlers, and each handler sets its own code: 5401 here, 5301 for a refused
            // connection, 5313 for a timeout, 5311 for other socket errors and 5101 for anything
            // else.
            availability = 0;
            errorCode = 5401;
            addLog("Returned back in UnKnownHost Exception Block " + e);
            addLog(Util.getStackTrace(e));
        } catch (ConnectException e) {
            availability = 0;
            errorCode = 5301;
            // The domain name is kept as the message argument for the connect failure and appears
            // in the XML as script_message_args.
            errorMsgArgs = new StringBuilder().append(domainName);
            addLog("Returned back in Connect Exception Block " + e);
            addLog(Util.getStackTrace(e));
        } catch (SocketTimeoutException e) {
            availability = 0;
            errorCode = 5313;
            addLog("Returned back in Connect Exception Block " + e);
            addLog(Util.getStackTrace(e));
        } catch (SocketException e) {
            availability = 0;
            errorCode = 5311;
            addLog("Returned back in socket Connect Exception Block " + e);
            addLog(Util.getStackTrace(e));
        } catch (Exception e) {
            String exceptionErrorMsg = Util.trim(e.getMessage());
            // Matches the marker thrown by the IPv6 check. The IPv4 address that was reached is
            // saved as successIPv4IP before resolvedip is replaced with the last tried IPv6
            // address.
            if (exceptionErrorMsg.equals("DC_IPV6_CONNECT_ERR")) {
                addLog("PORTDC useIPV6 : Setting down as resolvedIP/tried IP is not IPv6. ResolvedIp=" + resolvedip);
                availability = 0;
                errorCode = 5341;
                successIPv4IP = resolvedip;
                resolvedip = getLastIPv6IP(triedIPList);
                String lastIPv6Ip = getLastIPv6IP(triedIPList);
                // If an IPv6 address was tried, code 5341 stays and all tried IPv6 addresses are
                // listed comma-separated. Otherwise code 5342 reports that the domain gave no IPv6
                // address to try.
                if (InetAddressUtils.isIPv6Address(lastIPv6Ip)) {
                    resolvedip = lastIPv6Ip;
                    failedIPv6IPsList = getListAsString(getIPv6List(triedIPList));
                } else {
                    errorCode = 5342;
                }
            } else {
                availability = 0;
                errorCode = 5101;
                addLog("Returned back in Exception Block " + e);
                addLog(Util.getStackTrace(e));
            }

        } finally {
            try {
                // Closing the socket also ends its streams; a failure here is only logged, so the
                // map is still returned.
                if (socketObject != null) {
                    socketObject.close();
                }
            } catch (Exception e) {
                addLog("Exception Occurred while closing SocketObject " + e);
                addLog(Util.getStackTrace(e));
            }
        }


        // In this mode, a failure whose code is in the fixed list is rewritten to 2104 when the
        // NetworkSanityChecker reports no network. The same list is used in both conditions.
        if (ObjectHolder.isSite24x7()) {
            if (
                    availability == 0
                            && String.valueOf(errorCode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615")
                            && !NetworkSanityChecker.getInstance().isNetworkAvailable()


                    ) {
                errorCode = 2104;
            } else if (
                    !String.valueOf(errorCode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615")
                            && !NetworkSanityChecker.getInstance().checkLocalService(domainName)
                    ) {
                // Reached when the code is outside the list, for example 0 after a clean run, and
                // checkLocalService returns false for the domain.
                NetworkSanityChecker.getInstance().notifyNetworkUp();
            }


        }

        // Builds the map and XML from the fields as they stand now, so every error-code rewrite
        // above has to happen before this call.
        return getReponseInMap();
    }

    /**
     * Creates a folder under eum.home to store Response of URL.
     *
     * @return true/false for folder creation status
     */
    private boolean createTempFolder(String foldername) {
        // Returns true whether the folder already existed or mkdir was called; the result of mkdir
        // itself is not checked.
        boolean status = false;
        try {
            File f = new File(foldername);
            if (!f.exists()) {
                f.mkdir();
                addLog(foldername + " is Created to store Response");
                status = true;
            }
            status = true;
        } catch (Exception e) {
            addLog("Exception while create folder(" + foldername + ") is " + status);
        }
        addLog("Folder(" + foldername + ") Creation Status = " + status);
        return status;
    }

    /**
     * To validate whether Reader is Ready or Not.
     *
     * @param in      the instance of Buffered reader
     * @param timeout timeout
     * @return boolean Indicating whether Buffer is ready
     * @throws IOException
     */
    private boolean isReaderReady(Reader in, long timeout) throws IOException {
        // The sleep doubles from 10 ms until it reaches 500 ms. With timeout 3000 the sleeps are
        // 10, 20, 40, 80, 160, 320, 640 and then 500 four times, which gives a worst-case wait of
        // about 3270 ms.
        long sleepTime = 10;
        long now = System.currentTimeMillis();
        try {
            // Stops as soon as the reader has data or the budget drops to zero or below; an
            // interrupted sleep ends the wait early through the catch.
            while (!in.ready() && (timeout > 0)) {
                Thread.sleep(sleepTime);
                timeout -= sleepTime;
                if (sleepTime < 500) {
                    sleepTime += sleepTime;
                } else {
                    sleepTime = 500;
                }
            }
        } catch (Exception e) {
            addLog("Returned back in isReaderReady Exception Block " + e);
            addLog(Util.getStackTrace(e));
        } finally {
            timeout -= (System.currentTimeMillis() - now);
        }
        // The answer comes from a fresh ready() call, so data that arrives during the last sleep
        // still counts.
        return in.ready();
    }

    /**
     * Validates Availability and Unavailability String
     */
    private void parseActualResponse() {
        // Both checks run only after a successful connect, and only the first one that applies
        // sets its flag.
        if (availability == 1) {
            // Only the availability terms pass through convertUnicode, so numeric entities such as
            // "&#65;" match the character 'A' here. The unavailability terms are compared as
            // typed.
            if (avaiblityString != null && avaiblityString.length() > 0
                    && !doAvailabilityCheck(response, convertUnicode(avaiblityString), true)) {
                availableContentCheckStatus = true;
            } else if (unAvaiblityString != null && unAvaiblityString.length() > 0
                    && !doAvailabilityCheck(response, unAvaiblityString, false)) {
                // The else-if also runs when no availability terms are configured, so an empty
                // "acc" still lets "ucc" be checked.
                unAvailableContentCheckStatus = true;
            }
        }
    }

    /**
     * Checks if all the availability strings in the list exist in  Http response string
     */
    private boolean doAvailabilityCheck(String responseString, String availabilityContent, boolean equalityCheck) {
        // With equalityCheck true, the method returns true only if every term is found; with it
        // false, it returns true only if no term is found. Both comparisons ignore case.
        ArrayList<String> matchStrings = getAvailabilityContent(availabilityContent);
        for (int i = 0; i < matchStrings.size(); i++) {
            String temp = matchStrings.get(i);
            // Plain substring search on lowercased text: term "ok" matches "TOKEN", since terms
            // are not matched as whole words.
            if (responseString.toLowerCase().indexOf(temp.toLowerCase()) == -1) {
                if (equalityCheck) {
                    return false;
                } else {
                    continue;
                }
            } else {
                if (equalityCheck) {
                    continue;
                } else {
                    return false;
                }
            }
        }
        // An empty term list leaves the loop at once, so both modes return true and no flag is
        // set.
        return true;
    }

    /**
     * Validates and converts a Unicode character String to normal string
     *
     * @param unicode The String to be validate
     * @return returns tthe String with unicode character converted
     */

    private String convertUnicode(String unicode) {
        // The tokenizer treats '&' and '#' each as a delimiter, and each token is then split at
        // ';'. Tracing "x&#65;y": the tokens are "x" and "65;y". "x" fails to parse and is kept,
        // "65" becomes 'A' and "y" follows without a ';', giving "xAy".
        StringTokenizer tokens = new StringTokenizer(unicode, "&#");
        StringBuffer sbf = new StringBuffer();
        int count = 0;
        while (tokens.hasMoreElements()) {
            String token = tokens.nextToken();
            StringTokenizer tokens1 = new StringTokenizer(token, ";");
            boolean successfullyparsed = false;
            if (tokens1.hasMoreTokens()) {
                String decimalelement = tokens1.nextToken();
                try {
                    long decimalvalue = Long.parseLong(decimalelement);
                    // Values above 65535 do not fit in a Java char, so they are kept as text with
                    // "&#" put back in front, except in the first token.
                    if (decimalvalue <= 65535) {
                        char c = (char) decimalvalue;
                        sbf.append(c);
                        successfullyparsed = true;
                    } else {
                        // The "&#" prefix is put back only after the first token, so text at the
                        // start of the string stays unchanged.
                        if (count != 0) {
                            sbf.append("&#");
                        }
                        sbf.append(decimalelement);
                        successfullyparsed = false;
                    }
                } catch (NumberFormatException ned) {
                    if (count != 0) {
                        sbf.append("&#");
                    }
                    sbf.append(decimalelement);
                    successfullyparsed = false;
                }
            }
            // Only the part right after the first ';' is kept; if the number failed to parse, the
            // ';' is restored in front of it.
            if (tokens1.hasMoreTokens()) {
                String nextelement = tokens1.nextToken();
                if (!successfullyparsed) {
                    sbf.append(";");
                }
                sbf.append(nextelement);
            }
            count++;
        }
        return sbf.toString();
    }

    /**
     * The string to be processed to get all the availability string to be checked are extracted and stored as the elements in a ArrayList
     *
     * @param availbilityContent The String to be checked
     * @return returns the list of String
     */
    private ArrayList<String> getAvailabilityContent(String availbilityContent) {
        // Splits the term string at spaces, keeping double-quoted phrases together. Tracing foo
        // "bar baz" qux gives the list foo, bar baz, qux, and \" puts a literal quote into the
        // current term.
        char[] arr = availbilityContent.toCharArray();
        boolean openDoubleQuotes = true;
        String temp = "";
        ArrayList<String> list = new ArrayList<String>();
        for (int k = 0; k < arr.length; k++) {
            char c = arr[k];
            // Reads the character after a backslash without a bounds check, so the input must not
            // end in a single backslash.
            if (c == '\\') {
                char tempchar = arr[k + 1];
                if (tempchar == '\"') {
                    temp = temp + String.valueOf(tempchar);
                    k++;
                    continue;
                }
            }
            // Quotes and spaces are not added here; a space is kept through the separate step in
            // the space branch below.
            if (c != '\"' && c != ' ') {
                temp = temp + String.valueOf(c);
            }
            // An opening quote first saves any pending unquoted term. A closing quote only flips
            // the state, and the phrase is saved at the next space outside quotes or at the end of
            // the string.
            if (c == '\"') {
                if (openDoubleQuotes) {
                    openDoubleQuotes = false;
                    if (!temp.trim().equals("")) {
                        list.add(temp.trim());
                        temp = "";
                    }
                } else {
                    openDoubleQuotes = true;
                }
            } else if (c == ' ') {
                // Outside quotes, a space ends the current term. Inside quotes, it is kept, so the
                // phrase keeps its inner spaces.
                if (openDoubleQuotes && !temp.trim().equals("")) {
                    list.add(temp.trim());
                    temp = "";
                }
                temp = temp + String.valueOf(c);
            }
        }
        // Saves the last term, which no space or quote ended; trimming drops the leading space the
        // loop may have added.
        if (!temp.trim().equals("")) {
            list.add(temp.trim());
            temp = "";
        }
        return list;
    }

    /**
     * Return the collected data for a given Port having monitor Id in a XML format
     *
     * @return<DC
     * mid="345989424" :- Id but known to agent.
     * ct="1204664411814"  :- Collection time
     * locid="345989423" :- Not used now
     * availability="1" :- Availability of the Monitor
     * acontentcheck="true"  :- Status for String Availability
     * ucontentcheck="false"  :- Status for String Unavailability
     * response_time="15"  :- Response time
     * error_code="0"  :-	Error Code
     * script_message=""  :-	Script Message
     * script_message_args=""  :-	Script Message Arguments
     * script_responsetime="16"  :- Script Response  Time
     * script_availability="1"  :- Script Availability
     * discovery="true"  :- Type of Data Collection
     * dcstatus="1"  :- status of the Data collection
     */

    private String getResponseInXml() {
        // Numeric and id fields are written as they are, while resolvedip and the two check flags
        // pass through Util.escapeXML; domainName and the IP lists go in unescaped.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>")
                .append("\n<DC");
        sb.append(" mid=\"").append(portId).append("\"");
        sb.append(" ct=\"").append(collectionTime).append("\"");
        sb.append(" locid=\"").append(locationId).append("\"");
        sb.append(" availability=\"").append(availability).append("\"");
        sb.append(" resolvedip=\"").append(Util.escapeXML(String.valueOf(resolvedip))).append("\"");
        // The extra attributes appear only in IPv6 mode, and only for the two codes the IPv6 path
        // in startDatacollection sets.
        if (useIPv6) {
            if (errorCode == 5341) {
                sb.append(" failedIpv6Ips=\"").append(failedIPv6IPsList).append("\"");
                sb.append(" successIPv4IP=\"").append(successIPv4IP).append("\"");
            } else if (errorCode == 5342) {
                sb.append(" notAnIPv6Domain=\"").append(domainName).append("\"");
            }
        }
        sb.append(" acontentcheck=\"").append(Util.escapeXML(String.valueOf(availableContentCheckStatus))).append("\"");
        sb.append(" ucontentcheck=\"").append(Util.escapeXML(String.valueOf(unAvailableContentCheckStatus))).append("\"");
        sb.append(" response_time=\"").append(responseTime).append("\"");
        sb.append(" error_code=\"").append(errorCode).append("\"");
        // The message key comes from Util.getApmErrKey for the final error code, including any
        // rewrite to 2104.
        sb.append(" script_message=\"").append(Util.getApmErrKey(errorCode)).append("\"");
        if (errorMsgArgs != null && errorMsgArgs.length() > 0) {
            sb.append(" script_message_args=\"").append(errorMsgArgs).append("\"");
        }
        sb.append(" script_responsetime=\"").append(responseTime).append("\"");
        // This attribute is the inverse of availability: a reachable port writes 0 and an
        // unreachable one writes 1.
        sb.append(" script_availability=\"").append(availability == 1 ? 0 : 1).append("\"");
        if (isDiscovery) {
            sb.append(" discovery=\"true\"");
        }
        sb.append(" dcstatus=\"1\"");
        sb.append(">");
        // Turned on by the "moConfig" config key. It adds the IPv4 and IPv6 address lists from
        // Util.getIPvTypes for resolvedip, written in the list's toString form, and an empty
        // CHILD-MO element.
        if (isMOConfigNeeded) {

            // resolvedip may be empty here, or an IPv6 address taken from the tried list after a
            // failed run, and both are passed on as they are.
            Properties ips = Util.getIPvTypes(resolvedip);
            sb.append("\n<UPDATE-MO-CONFIG>")
                    .append("\n<PARENT-MO");
            sb.append(" IPv4_ADDRESS=\"").append((ArrayList) ips.get("ip4")).append("\"");
            sb.append(" IPv6_ADDRESS=\"").append((ArrayList) ips.get("ip6")).append("\"");
            sb.append("/>");

            sb.append("\n<CHILD-MO")
                    .append("/>\n</UPDATE-MO-CONFIG>");
        }
        sb.append("\n</DC>");
        xmlResponse = sb.toString();
        return xmlResponse;
    }

    /**
     * The Collected data is set in a map with fixed keys (Keys are mentioned below)
     * The method is called for a minimum success or failure response and the map is updated accordingly
     * The keys of portOutputMap are
     * <p/>
     * mid, availability, response_time, error_code, location_Id, acontentcheck, ucontentcheck, xmlResponse
     */
    private void setReponseInMap() {
        // mid and location_Id go through String.valueOf, but setConfDetails already made them
        // strings, so a missing key shows up as the text "null".
        portOutputMap.put("mid", String.valueOf(portId));
        portOutputMap.put("availability", String.valueOf(availability));
        portOutputMap.put("response_time", String.valueOf(responseTime));
        portOutputMap.put("error_code", String.valueOf(errorCode));
        portOutputMap.put("location_Id", String.valueOf(locationId));
        portOutputMap.put("acontentcheck", String.valueOf(availableContentCheckStatus));
        portOutputMap.put("ucontentcheck", String.valueOf(unAvailableContentCheckStatus));
        portOutputMap.put("xmlResponse", getResponseInXml());
        // The map is logged on every failure and on successful runs only when logging is on.
        if (printlogs || availability == 0) {
            addLog("portOutputMap map : " + portOutputMap);
        }
    }

    private HashMap<String, String> getReponseInMap() {
        setReponseInMap();
        // All log text of the run is written once, through Logger at SEVERE level in the
        // ObjectHolder mode tested here and through EUMLog otherwise.
        String log = logs.toString();
        if (log.length() > 0) {
            if (ObjectHolder.isSite24x7()) {
                Logger.getLogger(mod).log(Level.SEVERE, portId + " : " + log);
            } else {
                EUMLog.log(mod, portId + " : " + log);
            }
        }
        return portOutputMap;
    }

    /**
     * Each of the MO Localvariables are set from the ConfigHashTable
     * of the current monitor Map
     *
     * @param configuration  the HashTable containing the configuration details
     *                       <p/>
     *                       <p/>
     *                       Keys are:
     *                       <p/>
     *                       "a"  is Port Address/IP Address
     *                       "port"  is Port Number
     *                       "t"  is Port	Timeout
     *                       "cmd"  is Command To Be Executed
     *                       "acc"  is Availability Check
     *                       "ucc"  is Unavailability Check
     *                       "log"  is Enabling Debugging Log
     *                       "use_ipv6" is IPv6 enabled status
     */


    private void setConfDetails(Hashtable configuration) {
        // Concatenating with "" turns a missing key into the string "null" instead of a null
        // field.
        locationId = "" + configuration.get("locid");
        portId = "" + configuration.get("mid");
        domainName = (String) configuration.get("a");
        // "a" and "port" have no defaults: a missing port makes Integer.parseInt throw, and a
        // missing "a" leaves domainName null.
        portNumber = Integer.parseInt((String) configuration.get("port"));
        // The timeout defaults to 10 seconds here. A value outside 1 to 90 is replaced by 30 only
        // later, in startDatacollection.
        timeOut = Integer.parseInt(Util.getProperty(configuration, "t", "10"));
        command = Util.getProperty(configuration, "cmd", "");
        avaiblityString = Util.getProperty(configuration, "acc", "");
        unAvaiblityString = Util.getProperty(configuration, "ucc", "");
        // Only the value 1 turns on verbose logging. An unparsable value falls back to 0 through
        // Util.parseInt's default.
        int logging = Util.parseInt(Util.getProperty(configuration, "log", "0"), 0);
        // Boolean.valueOf accepts only "true", in any case, so any other value leaves IPv6 mode
        // off.
        useIPv6 = Boolean.valueOf(Util.getProperty(configuration, "use_ipv6", String.valueOf(Boolean.FALSE)));
        if (logging == 1) {
            printlogs = true;
        }
        isMOConfigNeeded = Boolean.valueOf(Util.getProperty(configuration, "moConfig", String.valueOf(Boolean.FALSE)));
    }

    /**
     * Appends multiple logging object under one Class Object for displaying it
     *
     * @param msg User Specified Message
     */

    private void addLog(String msg) {
        // Every entry is prefixed with the monitor id, and with a timestamp when logging is on, so
        // the final output reads like "id : " followed by the message on a new line, repeated per
        // entry.
        logs.append(portId).append(" : ");
        if (printlogs) {
            logs.append("\n" + new Date(System.currentTimeMillis()) + " : " + msg);
        } else {
            logs.append("\n" + msg);
        }
    }

    public String getLastIPv6IP(List<String> triedIPsList) {
        if (triedIPsList.size() > 1) {
            for (int i = triedIPsList.size() - 1; i >= 0; i--) {
                String lastIP = triedIPsList.get(i);
                if (InetAddressUtils.isIPv6Address(lastIP)) {
                    return lastIP;
                }
            }
        }
        return triedIPsList.get(triedIPsList.size() - 1);
    }

    /**
     * Keeps the original order and returns an empty list for null or empty input.
     */
    public static List<String> getIPv6List(List<String> ipList) {
        List<String> ipv6List = new ArrayList<String>();
        if ((ipList != null) && (ipList.size() > 0)) {
            for (String ip : ipList) {
                if (InetAddressUtils.isIPv6Address(ip)) {
                    ipv6List.add(ip);
                }
            }
        }
        return ipv6List;
    }

    /**
     * Joins with commas and no spaces, for example [a, b] becomes "a,b"; null or empty input gives
     * "".
     */
    public static String getListAsString(List<String> list) {
        StringBuilder sb = new StringBuilder("");
        if ((list != null) && (list.size() > 0)) {
            for (int i = 0; i < list.size(); i++) {
                sb.append(list.get(i));
                if (i != list.size() - 1) {
                    sb.append(",");
                }
            }
        }
        return sb.toString();

    }
}
