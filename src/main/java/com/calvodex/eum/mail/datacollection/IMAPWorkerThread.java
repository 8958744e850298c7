/*
 * Performs the IMAP login and mailbox search on a separate thread so that the caller can bound the
 * wait. The constructor copies settings from a key-value map. run resolves the host, opens the
 * folder through IMAPClient, scans the newest messages for a subject equal to mailSubject ignoring
 * case, and records timing, attachment, error code and message into fields. getDcValues packs
 * those fields into a new map under the same keys. Failures are classified by searching the
 * printed stack trace for known phrases.
 */
package com.calvodex.eum.mail.datacollection;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.net.InetAddress;
import java.util.HashMap;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;

class IMAPWorkerThread extends Thread {

    private String module = "MAIL";
    private String imapHost = null;
    private boolean sslEnabled = false;
    private int imapSSLPort = 993;
    private boolean tlsEnabled = false;
    private int imapPort = 143;
    private int timeOut = 30;
    private String userName = null;
    private String password = null;
    private String fetchFolder = null;
    private Long startTime = null;
    private String mailSubject = null;
    private String smtpId = null;
    private String imapId = null;

    private Long imapRespTime = null;
    private Long mailRespTime = 0L;

    /**
     * The constructor overwrites this from the map; after that only run changes it.
     */
    private int errorCode = 5101;
    private int availability = 0;

    private String errmsg = "";
	private String resolvedip = "";

    private boolean fileAttachmentReceived = false;
    private long receivedFileAttachmentSize = 0L;
    private String receivedFileAttachmentName = "";

    /**
     * Every key read here must be present with the matching boxed type. For the primitive fields,
     * a missing key makes the unboxing cast throw NullPointerException.
     */
    public IMAPWorkerThread(HashMap<Object, Object> imapProps) {

        imapHost = (String) imapProps.get("imapHost");
        sslEnabled = (boolean) imapProps.get("sslEnabled");
        imapSSLPort = (int) imapProps.get("imapSslPort");
        tlsEnabled = (boolean) imapProps.get("tlsEnabled");
        imapPort = (int) imapProps.get("imapPort");
        timeOut = (int) imapProps.get("timeOut");
        userName = (String) imapProps.get("userName");
        password = (String) imapProps.get("password");
        fetchFolder = (String) imapProps.get("fetchFolder");
        startTime = (Long) imapProps.get("startTime");
        mailSubject = (String) imapProps.get("mailSubject");
        smtpId = (String) imapProps.get("smtpId");
        imapId = (String) imapProps.get("imapId");
        imapRespTime = (Long) imapProps.get("imapRespTime");
        mailRespTime = (Long) imapProps.get("mailRespTime");
        errorCode = (int) imapProps.get("errorCode");
        availability = (int) imapProps.get("availability");
    }

    /**
     * Returns a fresh map on each call, holding the inputs plus the outputs set by run, under the
     * keys the collector reads back.
     */
    public HashMap<Object, Object> getDcValues() {
        HashMap<Object, Object> imapProps = new HashMap<Object, Object>();
        imapProps.put("imapHost", imapHost);
        imapProps.put("sslEnabled", sslEnabled);
        imapProps.put("imapSslPort", imapSSLPort);
        imapProps.put("tlsEnabled", tlsEnabled);
        imapProps.put("imapPort", imapPort);
        imapProps.put("timeOut", timeOut);
        imapProps.put("userName", userName);
        imapProps.put("password", password);
        imapProps.put("fetchFolder", fetchFolder);
        imapProps.put("startTime", startTime);
        imapProps.put("mailSubject", mailSubject);
        imapProps.put("smtpId", smtpId);
        imapProps.put("imapId", imapId);
        imapProps.put("imapRespTime", imapRespTime);
        imapProps.put("mailRespTime", mailRespTime);
        imapProps.put("errorCode", errorCode);
        imapProps.put("availability", availability);
        imapProps.put("errmsg", errmsg);
		imapProps.put("resolvedip", resolvedip);
        imapProps.put("fileAttachmentReceived",fileAttachmentReceived);
        imapProps.put("receivedFileAttachmentSize",receivedFileAttachmentSize);
        imapProps.put("receivedFileAttachmentName",receivedFileAttachmentName);
        return imapProps;
    }

    public void run() {

        // Counts running workers; it is decremented in the finally block.
        Constants.imapWorkerThreadCount++;

        Session session = null;
        Store store = null;
        Folder folder = null;

        boolean mesgFetch = false;

        IMAPClient client = null;

        try {

            client = new IMAPClient();
            client.setImapHost(imapHost);
			// The name is resolved before any connection. A failure throws UnknownHostException,
			// which the catch maps to 5401, and resolvedip stays "".
			InetAddress inetAddresses = InetAddress.getByName(imapHost);
			resolvedip = inetAddresses.getHostAddress();
            // tlsEnabled is passed to the client only on the SSL path; a plain connection ignores
            // it.
            if (sslEnabled) {
                client.setImapS(true);
                client.setImapSslPort(imapSSLPort);
                client.setTLS(tlsEnabled);
            } else {
                client.setImapS(false);
                client.setImapPort(imapPort);
            }
            // The configured timeout is in seconds, and the client takes milliseconds, so 30
            // becomes 30000.
            client.setConnectionTimeout(timeOut*1000);
            client.setUserName(userName);
            client.setPassword(password);
            client.setFolderName(fetchFolder);
            session = client.getSession();
            store = client.getStore(session);
            folder = client.getFolder(store);

            int mesgCount = folder.getMessageCount();
            int checkUpto = 50;
            // The search covers at most the newest 51 messages, newest first. With 120 messages it
            // checks 120 down to 70. With 30 messages it checks 30 down to 1, and with 0 messages
            // the loop never runs.
            if( mesgCount <= 50 ){
                checkUpto = 1;
            } else if( mesgCount > 50 ){
                checkUpto = mesgCount - 50;
            }
            // The clock starts after the folder is open, so imapRespTime covers the scan, the
            // attachment check and deleteMessage, but not login.
            startTime = System.currentTimeMillis();
            for (int i = mesgCount; i >= checkUpto; i--) {
                Message message = folder.getMessage(i);
                String subject = message.getSubject();
                // mailSubject is on the left, so a message with no subject just fails to match
                // instead of throwing.
                if (mailSubject.equalsIgnoreCase(subject)) {
                    // The value is the server's received time minus the sent time, for example
                    // 3500 − 1000 = 2500 ms. If either date is missing, the value passed in by the
                    // collector is kept.
                    if(message.getReceivedDate() != null && message.getSentDate() != null) {
                        mailRespTime = message.getReceivedDate().getTime() - message.getSentDate().getTime();
                    }
                    // A received time earlier than the sent time would give a negative delay, so
                    // the result is clamped to 0.
                    if(mailRespTime < 0) {
                        mailRespTime = 0L;
                    }
                    mesgFetch = true;
                    EUMLog.log(module, smtpId + " - " + imapId + " : Message fetched(IMAP) sucessfully with the following subject - " + subject + " , message.getReceivedDate()=" + message.getReceivedDate() + " , message.getSentDate="+ message.getSentDate());
                    String contentType = message.getContentType();
                    // Only the top-level parts are inspected, and the scan stops at the first part
                    // whose disposition is attachment.
                    if(contentType.contains("multipart")) {
                        Multipart multiPart = (Multipart) message.getContent();
                        int numberOfMimeParts = multiPart.getCount();
                        for(int j = 0; j < numberOfMimeParts; j++) {
                            // The cast assumes each part is a MimeBodyPart; any other part type
                            // throws ClassCastException into the catch.
                            MimeBodyPart mimeBodyPart = (MimeBodyPart) multiPart.getBodyPart(j);
                            if(Part.ATTACHMENT.equalsIgnoreCase(mimeBodyPart.getDisposition())) {
                                String fileName = mimeBodyPart.getFileName();
                                long fileSize = mimeBodyPart.getSize();
                                EUMLog.log(module, smtpId + " - " + imapId + " : IMAP Messageeeeeeeee contains attachment fileName="+ fileName + " , fileSize="+ fileSize);
                                fileAttachmentReceived = true;
                                receivedFileAttachmentSize = fileSize;
                                receivedFileAttachmentName = fileName;
                                break;
                            }
                        }
                    }
                    // The matched message is handed to deleteMessage, and the scan ends at the
                    // first match.
                    client.deleteMessage(message);
                    break;
                }
            }

            // A match means code 0 and availability 1, with errmsg taken from the lookup for that
            // code.
            if (mesgFetch) {
                imapRespTime = System.currentTimeMillis() - startTime;
                errorCode = 0;
                availability = 1;
                errmsg = Util.getApmErrKey(errorCode);
            } else {
                EUMLog.log(module, smtpId + " - " + imapId + " : (IMAP) Message not Found with the following subject - " + mailSubject + " , do recheck");
                // No matching subject within the window gives 5507, the same code as the generic
                // MessagingException case below.
                errorCode = 5507;
                availability = 0;
                errmsg = Util.getApmErrKey(errorCode);
            }

        } catch (Exception e) {
            // availability is cleared first, so every failure reports 0 whichever code is chosen.
            availability = 0;
            EUMLog.log(module, smtpId + " - " + imapId + " : Exception occured in IMAPDataCollector/doDataCollection() :" + e);
            try {
                String e1 = Util.getStackTrace(e);
                EUMLog.log(module, "-----------------------------" + smtpId + "---" + imapId + "---------------------------------");
                EUMLog.log(module, e1);
                EUMLog.log(module, "------------------------------------------------------------------------------------");
                // The phrases are tested in order and the first hit wins. A trace containing both
                // "Read timed out" and "javax.mail.MessagingException" yields 5319, because that
                // phrase is checked earlier.
                if (e1.contains("UnknownHostException")) {
                    errorCode = 5401;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (e1.contains("Connection refused")) {
                    errorCode = 5309;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (e1.contains("Connection timed out") || e1.contains("connect timed out")) {
                    errorCode = 5308;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (e1.contains("AuthenticationFailedException") && !e1.contains("Your account is not enabled for IMAP use") && !e1.contains("Mailbox locked")) {
                    errorCode = 5502;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (e1.contains("AuthenticationFailedException") && e1.contains("Your account is not enabled for IMAP use")) {
                    errorCode = 5509;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (e1.contains("AuthenticationFailedException") && e1.contains("Mailbox locked")) {
                    errorCode = 5505;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (e1.contains("FolderNotFoundException")) {
                    errorCode = 5506;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (e1.contains("Read timed out")){
                    errorCode = 5319;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (e1.contains("Network is unreachable")){
                    errorCode = 5311;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (e1.contains("javax.mail.MessagingException")) {
                    errorCode = 5507;
                    errmsg = Util.getApmErrKey(errorCode);
                } else {
                    // Traces that match no known phrase get 5101. When ObjectHolder.isSite24x7()
                    // is true, the full trace is also sent by mail through Util.sendMail.
                    errorCode = 5101;
                    errmsg = Util.getApmErrKey(errorCode);
                    if(ObjectHolder.isSite24x7()) {
                        Util.sendMail("Mail Server Exception - IMAP",e1,"monitor.alerts@company.example","monitor.alerts@company.example");
                    }
                }
            } catch (Exception ex) {
                EUMLog.log(module, smtpId + " - " + imapId + " : Exception occured in IMAPDataCollector/IMAPWorkerThread/Exception :" + ex);
                EUMLog.log(module, Util.getStackTrace(ex));
            }
        } finally {
            try {
                // Each close has its own try, so a failure closing the folder still lets the store
                // disconnect.
                client.closeFolder(folder, true);
            } catch (MessagingException e) {
                e.printStackTrace();
            }
            try {
                client.disconnectStore(store);
            } catch (MessagingException e) {
                e.printStackTrace();
            }
            Constants.imapWorkerThreadCount--;
        }

    }
}
