/*
 * Checks whether an SMTP server answers and reports the result as an XML string inside a map.
 * startDatacollection, or discover (which also marks the report as discovery), loads settings
 * through setProperties. doDataCollection then resolves the host to its addresses and checks each
 * one, either through an SMTPWorkerThread when fetch is enabled or by doSMTPCheck, which connects
 * and reads the greeting. Every check writes into shared instance fields such as availability,
 * errorCode, reason, smtpRespTime and problemIPs, so results build up across addresses.
 * getResponseInXml and getReponseHashMap read those fields afterwards.
 */
package com.calvodex.eum.mail.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.NetworkSanityChecker;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.net.smtp.SMTPClient;
import org.apache.commons.net.smtp.SMTPReply;

/**
 * One instance holds the state of a run in plain fields that are not reset between calls, so a
 * reused instance carries values such as resolvedip, reason and the boolean flags into its next
 * run.
 */
public class SMTPDataCollector implements DataCollectorInterface, DiscoveryInterface {

    private String module = "COMMONDC";
    /**
     * Monitor id read from the "mid" key, used as a log prefix and as the mid attribute of the
     * XML.
     */
    private String smtpId = "0";
    private Long collectionTime = 0L;
    private Long locationId = 0L;
    private String monitorType = "SMTP";
    private String smtpHost = "";
    private int smtpPort = 25;
    private int smtpSslPort = 465;
    private boolean sslEnabled = false;
    /**
     * Filled only on the non-fetch path when sslEnabled, with the default trust managers; while it
     * is non-null and sslEnabled holds, doSMTPCheck switches to a TLS socket and smtpSslPort.
     */
    TrustManager[] trustAllCerts = null;
    private boolean authenticationRequired = false;
    private boolean tlsEnabled = false;
    private boolean fetchEnabled = false;
    private String serverHome = "";

    private String userName = "", password = "", fromEmailId = "noreply@mailcheck.example", toEmailId = "user@mailcheck.example";
    private String mailSubject = "Site24x7 - Testing Mail Server", testMesg = "Test Message";
    /**
     * timeOut is in seconds and is multiplied by 1000 before it reaches the SMTP client.
     */
    private int timeOut = 30, fetchType = 1;
    private String xmlResponse = null;
    /**
     * smtpRespTime stays null until the first positive greeting, and once set no later check
     * overwrites it.
     */
    private Long startTime = null, smtpRespTime = null;
    /**
     * availability is 0 or 1; errorCode starts at 1000 and is replaced by the outcome of each
     * check, 0 meaning success.
     */
    private int availability = 0, errorCode = 1000;
    /**
     * reason collects messages that each begin with "<BR>"; sentFrom names the address that
     * answered.
     */
    private String reason = "", sentFrom = "";
    private String mailHost = "mailmonitor.example";
    /**
     * Comma-joined list of every resolved address, filled by getMailHostsArray.
     */
    private String resolvedip = "";
    private Boolean troubleStatus = false;
    private StringBuffer problemIPs = new StringBuffer();
    /**
     * Set by discover and never cleared in this class, so it adds discovery="true" to every later
     * report of the same instance.
     */
    private boolean isDiscovery = false;
    private String attachmentsFolder = "";
    private boolean sendFileAttachment = false;
    private String attachmentFileName = "Site24x7_Testing_Mail_Server.txt";
    /**
     * Set only from the worker thread's result map on the fetch path.
     */
    private long attachmentFileSize = 0;

    public SMTPDataCollector() {
        // Runs before any config is read, so the logged id is still the initial "0".
        EUMLog.log(module, smtpId + " MailServer Instance Called");
    }

    public HashMap discover(Hashtable config) {
        // The flag must be set before collection because getResponseInXml reads it while the
        // report is built.
        isDiscovery = true;
        return startDatacollection(config);
    }

    @Override
    public HashMap startDatacollection(Hashtable config) {
        try {
            EUMLog.log(module, "[ Mail Server ] [ DC Called ] ");
            setProperties(config);
            collectionTime = System.currentTimeMillis();

            doDataCollection();

            if (ObjectHolder.isSite24x7()) {
                // Only on this platform: a failed run whose code is in the listed set is reported
                // as 2104 when the network check says the network is down. Any code outside the
                // set, including 0 for success, goes to the second branch instead. For example
                // 5309 with the network down becomes 2104, while 5308 is not listed and so
                // triggers the local-service check. A listed failure while the network is up
                // changes nothing.
                if (availability == 0 && String.valueOf(errorCode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615")
                                && !NetworkSanityChecker.getInstance().isNetworkAvailable()) {
                    errorCode = 2104;
                } else if (!String.valueOf(errorCode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615")) {
                    // notifyNetworkUp is called only when checkLocalService returns false for the
                    // monitored host.
                    if (!NetworkSanityChecker.getInstance().checkLocalService(smtpHost)) {
                        NetworkSanityChecker.getInstance().notifyNetworkUp();
                    }
                }
            }

            return getReponseHashMap();
        } catch (Exception e) {
            EUMLog.log(module, smtpId + " : Exception occured in MailserverDataCollector/startDatacollection" + e);
            EUMLog.log(module, Util.getStackTrace(e));
        }
        // Reached only when an exception escapes the steps above, so callers must handle a null
        // map.
        return null;
    }

    /**
     * Each key is read with the current field value as its default, so a missing key keeps the
     * earlier value. A parse failure, such as a non-numeric port, stops the method at that point:
     * fields read before it keep their new values and later ones keep their old ones.
     */
    public void setProperties(Hashtable config) {
        try {
            // When both keys are present, serverHome is taken from the config only if testing is
            // "true" and serverHome is non-empty; otherwise serverHome is left as it was.
            if (config.get("testing") != null && config.get("serverHome") != null) {
                if (Util.trim(Util.getProperty(config, "testing", "")).equals("true") &&
                        Util.trim(Util.getProperty(config, "serverHome", ""))
                                .length() > 0) {
                    serverHome = Util.trim(Util.getProperty(config, "serverHome", serverHome));
                }
            } else {
                try {
                    // If eum.home is not set, new File(null) throws NullPointerException, which is
                    // caught here and leaves serverHome unchanged.
                    serverHome = new File(System.getProperty("eum.home")).getCanonicalPath();
                } catch (Exception e) {
                    EUMLog.log(module, "Exception while get the ServerHome");
                }
            }
            // Built even when serverHome is empty, which gives a path that starts at the
            // separator, such as "/ftp-downloads/".
            attachmentsFolder = serverHome + File.separator + "ftp-downloads" + File.separator;

            smtpId = Util.getProperty(config, "mid", "" + smtpId);
            locationId = Long.parseLong(Util.getProperty(config, "locid", "" + locationId));
            EUMLog.log(module, smtpId + " : ifig Received in Location(" + locationId + ") : " + config.keySet());
            monitorType = Util.getProperty(config, "mt", "" + monitorType);
            smtpHost = Util.getProperty(config, "a", "" + smtpHost);
            smtpPort = Integer.parseInt(Util.getProperty(config, "port", "" + smtpPort));
            smtpSslPort = Integer.parseInt(Util.getProperty(config, "sslPort", "" + smtpSslPort));
            // The boolean flags here can only be switched on; a "false" value leaves a flag that
            // is already true unchanged.
            String tempVal = Util.getProperty(config, "sslEnabled", "false");
            if (tempVal.equalsIgnoreCase("true")) {
                sslEnabled = true;
            }

            tempVal = Util.getProperty(config, "authRequired", "" + authenticationRequired);
            if (tempVal.equalsIgnoreCase("true")) {
                authenticationRequired = true;
            }

            tempVal = Util.getProperty(config, "tlsEnabled", "" + tlsEnabled);
            if (tempVal.equalsIgnoreCase("true")) {
                tlsEnabled = true;
            }

            tempVal = Util.getProperty(config, "fetchEnabled", "" + fetchEnabled);
            if (tempVal.equalsIgnoreCase("true")) {
                fetchEnabled = true;
            }

            tempVal = Util.getProperty(config, "sendFileAttachment", "" + sendFileAttachment);
            if (tempVal.equalsIgnoreCase("true")) {
                sendFileAttachment = true;
                // The file name is read only when attachments are switched on; otherwise the
                // default name stays.
                attachmentFileName = Util.getProperty(config, "attachmentFileName", "" + attachmentFileName);
            }

            fetchType = Integer.parseInt(Util.getProperty(config, "fetchType", "" + fetchType));

            userName = Util.getProperty(config, "userName", "" + userName);
            password = Util.getProperty(config, "password", "" + password);
            toEmailId = Util.getProperty(config, "toEmailId", "" + toEmailId);
            fromEmailId = Util.getProperty(config, "fromEmailId", "" + toEmailId);
            mailSubject = Util.getProperty(config, "mailSubject", "" + mailSubject);
            testMesg = Util.getProperty(config, "testMesg", "" + testMesg);

            String includeAgentInfo = System.getProperty("testmail.agentinfo");
            // When the JVM property is "true", the agent name is appended to the subject, and the
            // name and IP are appended to the body.
            if (includeAgentInfo != null && includeAgentInfo.equals("true")) {
                mailSubject = mailSubject + " - " + ObjectHolder.getAgentName();
                testMesg = testMesg + " - Sent from " + ObjectHolder.getAgentName() + " / " + ObjectHolder.getAgentIP();
            }

            timeOut = Integer.parseInt(Util.getProperty(config, "t", "" + timeOut));
            // An empty value here is replaced with the default in doDataCollection.
            mailHost = Util.getProperty(config, "mailHost", "" + mailHost);

        } catch (Exception e) {
            EUMLog.log(module, smtpId + " : Exception occured in MailserverDataCollector/setProperties(String configxml) :" + e);
            EUMLog.log(module, Util.getStackTrace(e));
        }
    }

    public void doDataCollection() {
        // Incremented on entry and decremented in the finally block, so the shared counter tracks
        // collections in progress even after the early return below.
        Constants.smtpDataCollectorCount++;

        try {
            ArrayList<String> inetAddresses = getMailHostsArray();

            // If the host did not resolve, no check runs and errorCode is set to 5401; the finally
            // block still decrements the counter.
            if (inetAddresses.size() <= 0) {
                errorCode = 5401;
                return;
            }

            if (mailHost == null || (mailHost != null && mailHost.equals(""))) {
                mailHost = "mailmonitor.example";
            }
            // This is a JVM-wide system property, so collectors running at the same time in one
            // process overwrite each other's value.
            System.setProperty("mail.smtp.localhost", mailHost);

            if (fetchEnabled) {
                EUMLog.log("inside fetchEnabled true");
                // Each address is tried with a worker thread until one makes availability 1; after
                // that, the remaining addresses get only a greeting check through doSMTPCheck.
                for (int i = 0; i < inetAddresses.size(); i++) {
                    if (availability == 0) {
                        if (smtpRespTime != null) {
                            startTime = System.currentTimeMillis();
                        }
                        try {
                            // The map carries the whole check state into the thread, and the
                            // values are read back from it after the join.
                            HashMap<Object, Object> smtpProps = new HashMap<>();
                            smtpProps.put("hostName", inetAddresses.get(i));
                            smtpProps.put("sslEnabled", sslEnabled);
                            smtpProps.put("smtpSslPort", smtpSslPort);
                            smtpProps.put("smtpPort", smtpPort);
                            smtpProps.put("authenticationRequired", authenticationRequired);
                            smtpProps.put("userName", userName);
                            smtpProps.put("password", password);
                            smtpProps.put("timeOut", timeOut);
                            smtpProps.put("tlsEnabled", tlsEnabled);
                            smtpProps.put("fromEmailId", fromEmailId);
                            smtpProps.put("toEmailId", toEmailId);
                            smtpProps.put("mailSubject", mailSubject);
                            smtpProps.put("testMesg", testMesg);
                            smtpProps.put("startTime", startTime);
                            smtpProps.put("smtpRespTime", smtpRespTime);
                            smtpProps.put("smtpId", smtpId);
                            smtpProps.put("errorCode", errorCode);
                            smtpProps.put("availability", availability);
                            smtpProps.put("sentFrom", sentFrom);
                            smtpProps.put("reason", reason);
                            smtpProps.put("troubleStatus", troubleStatus);
                            smtpProps.put("sendFileAttachment", sendFileAttachment);
                            smtpProps.put("attachmentFileName", attachmentFileName);
                            smtpProps.put("attachmentsFolder", attachmentsFolder);

                            SMTPWorkerThread thread = new SMTPWorkerThread(smtpProps);
                            EUMLog.log(module, smtpId + "-@@@@@@@@@@@@@- SMTP Thread Start Time - " + new Date(System.currentTimeMillis()));
                            thread.start();

                            // Waits at most 180 seconds and then interrupts; the result map is
                            // read whether or not the thread finished.
                            thread.join(180000);//180*1000
                            thread.interrupt();
                            EUMLog.log(module, smtpId + "-@@@@@@@@@@@@@- SMTP Thread End Time - " + new Date(System.currentTimeMillis()));
                            smtpProps = thread.getDcValues();


                            // If a value that is unboxed to a primitive is missing, unboxing
                            // throws NullPointerException and the catch below sets 5101, leaving
                            // the fields copied before it updated.
                            sslEnabled = (boolean) smtpProps.get("sslEnabled");
                            smtpSslPort = (int) smtpProps.get("smtpSslPort");
                            smtpPort = (int) smtpProps.get("smtpPort");
                            authenticationRequired = (boolean) smtpProps.get("authenticationRequired");
                            userName = (String) smtpProps.get("userName");
                            password = (String) smtpProps.get("password");
                            timeOut = (int) smtpProps.get("timeOut");
                            tlsEnabled = (boolean) smtpProps.get("tlsEnabled");
                            fromEmailId = (String) smtpProps.get("fromEmailId");
                            toEmailId = (String) smtpProps.get("toEmailId");
                            mailSubject = (String) smtpProps.get("mailSubject");
                            testMesg = (String) smtpProps.get("testMesg");
                            startTime = (Long) smtpProps.get("startTime");
                            smtpRespTime = (Long) smtpProps.get("smtpRespTime");
                            smtpId = (String) smtpProps.get("smtpId");
                            errorCode = (int) smtpProps.get("errorCode");
                            availability = (int) smtpProps.get("availability");
                            sentFrom = (String) smtpProps.get("sentFrom");
                            reason = (String) smtpProps.get("reason");
                            troubleStatus = (Boolean) smtpProps.get("troubleStatus");
                            attachmentFileSize = (Long) smtpProps.get("attachmentFileSize");

                        } catch (Exception e) {
                            // Any failure on this address, including an interrupted join, sets
                            // 5101, and the loop moves on to the next address.
                            errorCode = 5101;
                            EUMLog.log(module, smtpId + " : Exception occured in MailserverDataCollector/doDataCollection()/CatchBlock" + e);
                            EUMLog.log(module, Util.getStackTrace(e));
                        }
                    } else {
                        // This branch does not fill trustAllCerts, so unless an earlier run on
                        // this instance filled it, the check connects in plain mode on smtpPort.
                        doSMTPCheck(inetAddresses.get(i));
                    }
                }
            } else {
                EUMLog.log("inside fetchEnabled false");
                if (sslEnabled) {
                    // Initialising with a null KeyStore loads the JVM's default trust store.
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init((KeyStore) null);
                    trustAllCerts = tmf.getTrustManagers();
                }

                // Every address is checked even after one succeeds. For example, if the first
                // greets with 220 and the second refuses the connection, the run ends with
                // availability 1, errorCode 5309 and troubleStatus true, because the catch
                // branches do not reset availability.
                for (int i = 0; i < inetAddresses.size(); i++) {
                    doSMTPCheck(inetAddresses.get(i));
                }
            }
        } catch (Exception e) {
            // A failure in the trust-manager setup lands here and ends the run before any address
            // is checked.
            EUMLog.log(module, Util.getStackTrace(e));
        } finally {
            Constants.smtpDataCollectorCount--;
        }
    }

    public String getResponseInXml() {
        try {
            // Values known only at the end are first written as placeholder tokens, then swapped
            // in with escaped text below. script_availability is the inverse of availability (1
            // gives 0, anything else gives 1). script_responsetime passes -1L as the fallback for
            // when smtpRespTime is null and its text is "null".
            xmlResponse = "<?xml version=\"1.0\" standalone=\"no\"?>\n"
                    + "<DC mid=\"URLID_VALUE\" availability=\"AVAILABILITY\" script_availability=\""
                    + (availability == 1 ? 0 : 1) + "\" "
                    + "smtpRespTime=\"" + smtpRespTime + "\" "
                    + "script_message=\"" + Util.getApmErrKey(errorCode) + "\" "
                    + "script_responsetime=\"" + Util.parseLong("" + smtpRespTime, -1L) + "\" "
                    + "error_code=\"ERROR_CODE\" "
                    + "reason=\"REASON\" "
                    + "locid=\"LOCATION_ID\" "
                    + "trouble_status=\"TROUBLE_STATUS\" "
                    + "resolvedip=\"RESOLVED_IP\" "
                    + "ct=\"" + collectionTime + "\" "
                    + "errIPs=\"PROBLEM_IP\" ";

            if (isDiscovery) {
                xmlResponse = xmlResponse + " discovery=\"true\" ";
            }

            xmlResponse = xmlResponse + "sendFileAttachment=\"" + sendFileAttachment + "\" ";

            // The attachment name and size are added only when attachments are switched on.
            if (sendFileAttachment) {
                xmlResponse = xmlResponse + "attachmentFileName=\"" + Util.escapeXML(String.valueOf(attachmentFileName)) + "\" ";
                xmlResponse = xmlResponse + "attachmentFileSize=\"" + attachmentFileSize + "\" ";
            }

            xmlResponse = xmlResponse + "dcstatus=\"1\" " + ">"
                    + "\n</DC>";
            xmlResponse = Util.findReplace(xmlResponse, "URLID_VALUE", Util.escapeXML(String.valueOf(smtpId)));
            xmlResponse = Util.findReplace(xmlResponse, "AVAILABILITY", Util.escapeXML(String.valueOf(availability)));
            xmlResponse = Util.findReplace(xmlResponse, "ERROR_CODE", Util.escapeXML(String.valueOf(errorCode)));
            xmlResponse = Util.findReplace(xmlResponse, "RESOLVED_IP", Util.escapeXML(String.valueOf(resolvedip)));
            xmlResponse = Util.findReplace(xmlResponse, "PROBLEM_IP", Util.escapeXML(problemIPs.toString()));
            if (reason.startsWith("<BR>")) {
                reason = reason.replaceFirst("<BR>", "");
            }

            // A success after earlier troubles adds the answering address to reason. Because the
            // field is changed, calling this method again appends it a second time.
            if (1 == availability) {
                if (troubleStatus) {
                    reason = reason + "" + "<BR>" + sentFrom;
                }
            }
            xmlResponse = Util.findReplace(xmlResponse, "REASON", Util.escapeXML(String.valueOf(reason)));
            xmlResponse = Util.findReplace(xmlResponse, "LOCATION_ID", Util.escapeXML(String.valueOf(locationId)));
            xmlResponse = Util.findReplace(xmlResponse, "TROUBLE_STATUS", Util.escapeXML(String.valueOf(troubleStatus.toString())));
            EUMLog.log(module, smtpId + " : SMTP Response in XML : " + xmlResponse);
            return xmlResponse;
        } catch (Exception e) {
            EUMLog.log(module, smtpId + " : Exception occured in MailserverDataCollector/getReponseInXml() - " + e);
            EUMLog.log(module, Util.getStackTrace(e));
        }
        return null;
    }

    public HashMap getReponseHashMap() {
        // xmlResponse is null if building the XML failed, and smtpRespTime is the text "null" when
        // no greeting was timed.
        HashMap rep = new HashMap();
        rep.put("xmlResponse", getResponseInXml());
        rep.put("smtpRespTime", "" + smtpRespTime);
        rep.put("availability", availability);
        EUMLog.log(module, smtpId + " Mail Server Output : " + rep);
        return rep;
    }

    public ArrayList<String> getMailHostsArray() {
        ArrayList<String> addressList = new ArrayList<>();
        try {
            // A resolution failure is logged and leaves an empty list, which doDataCollection
            // turns into 5401. Repeated addresses are skipped, and resolvedip is appended to, not
            // replaced.
            InetAddress[] inetAddresses = InetAddress.getAllByName(smtpHost);
            for (int i = 0; i < inetAddresses.length; i++) {
                String ip = inetAddresses[i].getHostAddress();
                if (!addressList.contains(ip)) {
                    addressList.add(ip);
                    if (resolvedip.length() <= 0) {
                        resolvedip = ip;
                    } else {
                        resolvedip = resolvedip + ", " + ip;
                    }
                }
            }
        } catch (Exception e) {
            EUMLog.log(module, smtpId + " : Exception occured while getting InetAddressList");
            EUMLog.log(module, Util.getStackTrace(e));
        }
        return addressList;
    }

    /**
     * Only the greeting reply after connect is checked. No mail is sent, and the client is
     * always disconnected when the check ends.
     */
    public void doSMTPCheck(String host) {
        SMTPClient client = null;
        try {
            // The start time is taken only until a response time has been recorded, so later
            // addresses do not reset it.
            if (smtpRespTime == null) {
                startTime = System.currentTimeMillis();
            }

            client = new SMTPClient();
            // Converts seconds to milliseconds, for example 30 to 30000, for both the connect and
            // the reply reads.
            client.setConnectTimeout(timeOut * 1000);
            client.setDefaultTimeout(timeOut * 1000);
            // Without trust managers, which is the fetch path or when SSL is off, the client uses
            // its default plain socket factory and connects to smtpPort. With them it connects to
            // smtpSslPort.
            if (sslEnabled && trustAllCerts != null) {
                try {
                    // The TLSv1.2 context uses the loaded trust managers and no key managers, so
                    // no client certificate is offered.
                    SSLContext sc = SSLContext.getInstance("TLSv1.2");
                    sc.init(null, trustAllCerts, new java.security.SecureRandom());
                    client.setSocketFactory(sc.getSocketFactory());
                } catch (Exception e) {
                    EUMLog.log(module, smtpId + " - " + e.getMessage());
                    EUMLog.log(module, smtpId + " : " + Util.getStackTrace(e));
                }
            }
            client.connect(host, new Long(sslEnabled && trustAllCerts != null ? smtpSslPort : smtpPort).intValue());
            EUMLog.log(module, smtpId + " getting reply " + client.getReplyString());
            int reply = client.getReplyCode();
            // Positive completion means a 2xx reply, such as a 220 greeting. Any other reply, for
            // example 554, becomes the errorCode itself with availability 0.
            if (!SMTPReply.isPositiveCompletion(reply)) {
                client.disconnect();
                availability = 0;
                errorCode = reply;
                reason = reason + "<BR>" + smtpHost + "(" + host + ")" + " : SMTP server refused connection.";
                EUMLog.log(module, smtpId + " : SMTP server refused connection.");
            } else {
                if (smtpRespTime == null) {
                    // Measured only on the first success; for example, a start at 1000 ms and a
                    // greeting at 1250 ms give 250.
                    smtpRespTime = System.currentTimeMillis() - startTime;
                }
                EUMLog.log(module, smtpId + " : Mail Sever successfully Tested with " + fromEmailId);
                errorCode = 0;
                availability = 1;
                sentFrom = "Mail Tested from - " + host;
            }
        } catch (Exception e) {
            // The failure is classified by searching the stack trace text, so the order of the
            // branches matters. A connect failure that also mentions "Connection timed out" skips
            // the 5301 branch and falls through to 5308. Every branch sets troubleStatus and
            // appends "host#code," without touching availability.
            String e1 = Util.getStackTrace(e);
            EUMLog.log(module, "-----------------------------" + smtpId + "---------------------------------");
            EUMLog.log(module, e1);
            EUMLog.log(module, "------------------------------------------------------------------------");
            if (e1.contains("UnknownHostException")) {
                errorCode = 5401;
                reason = reason + "<BR>Unknown Host - " + host;
                troubleStatus = true;
                problemIPs.append(host);
                problemIPs.append("#" + errorCode);
                problemIPs.append(",");
            } else if (e1.contains("Connection refused")) {
                errorCode = 5309;
                reason = reason + "<BR>Connection Refused - " + host;
                troubleStatus = true;
                problemIPs.append(host);
                problemIPs.append("#" + errorCode);
                problemIPs.append(",");
            } else if (e1.contains("Could not connect to SMTP host") && !e1.contains("Connection timed out")) {
                errorCode = 5301;
                reason = reason + "<BR>Unable to connect - " + host;
                troubleStatus = true;
                problemIPs.append(host);
                problemIPs.append("#" + errorCode);
                problemIPs.append(",");
            } else if (e1.contains("Connection timed out") || e1.contains("SocketTimeoutException")) {
                errorCode = 5308;
                reason = reason + "<BR>Connection TimeOut - " + host;
                troubleStatus = true;
                problemIPs.append(host);
                problemIPs.append("#" + errorCode);
                problemIPs.append(",");
            } else if (e1.contains("Network is unreachable")) {
                errorCode = 5311;
                reason = reason + "<BR>Network is Unreachable - " + host;
                troubleStatus = true;
                problemIPs.append(host);
                problemIPs.append("#" + errorCode);
                problemIPs.append(",");
            } else if (e1.contains("Connection closed")) {
                errorCode = 5510;
                reason = reason + "<BR>Connection closed by SMTP server - " + host;
                troubleStatus = true;
                problemIPs.append(host);
                problemIPs.append("#" + errorCode);
                problemIPs.append(",");
            } else {
                // Any failure text not matched above is reported as 5101.
                errorCode = 5101;
                reason = reason + "<BR>Unable to connect to the SMTP server - " + host;
                troubleStatus = true;
                problemIPs.append(host);
                problemIPs.append("#" + errorCode);
                problemIPs.append(",");
            }
        } finally {
            // A successful greeting leaves the client connected, so it is closed here. A failed
            // disconnect is only logged.
            if (client != null && client.isConnected()) {
                try {
                    client.disconnect();
                } catch (Exception e) {
                    EUMLog.log(module, smtpId + " : " + Util.getStackTrace(e));
                }
            }
        }
    }
}
