/*
 * Runs one POP3 check on its own thread. The constructor copies settings and earlier results out
 * of the caller's map, run fills the fields from the connect, search and delete, and getDcValues
 * hands them back. The fields are not volatile, so a caller should join the thread before calling
 * getDcValues to see run's final values. Constants.popWorkerThreadCount is shared by all workers
 * and counts those inside run. errorCode ends as 0 when the message is found, 5507 when it is not,
 * and on an exception a code chosen from the stack trace.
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

/**
 * Connects over POP3 or POP3S, looks for a recent message whose subject matches, records the
 * delivery delay and any attachment, and then deletes that message. All results are read back
 * through getDcValues.
 */
class POP3WorkerThread extends Thread {

	private String module = "MAIL";
	private String popHost = null;
	private boolean sslEnabled = false;
	private int popSslPort = 995;
	private boolean tlsEnabled = false;
	private int popPort = 110;
	private int timeOut = 30;
	private String userName = null;
	private String password = null;
	private Long startTime = null;
	private String mailSubject = null;
	private String smtpId = null;
	private String popId = null;

	private Long popRespTime = null;
	private Long mailRespTime = 0L;

	private int errorCode = 5101;
	private int availability = 0;

	/**
	 * errmsg, resolvedip and the attachment fields are not read from the map; they start empty and
	 * only run sets them.
	 */
	private String errmsg = "";
	private String resolvedip = "";

	private boolean fileAttachmentReceived = false;
	private long receivedFileAttachmentSize = 0L;
	private String receivedFileAttachmentName = "";

	/**
	 * Each value is cast and unboxed, so a missing key for a Boolean or Integer field throws
	 * NullPointerException here.
	 */
	public POP3WorkerThread(HashMap popProps) {
		popHost = (String) popProps.get("popHost");
		sslEnabled = (Boolean) popProps.get("sslEnabled");
		popSslPort = (Integer) popProps.get("popSslPort");
		tlsEnabled = (Boolean) popProps.get("tlsEnabled");
		popPort = (Integer) popProps.get("popPort");
		timeOut = (Integer) popProps.get("timeOut");
		userName = (String) popProps.get("userName");
		password = (String) popProps.get("password");
		startTime = (Long) popProps.get("startTime");
		mailSubject = (String) popProps.get("mailSubject");
		smtpId = (String) popProps.get("smtpId");
		popId = (String) popProps.get("popId");
		popRespTime = (Long) popProps.get("popRespTime");
		mailRespTime = (Long) popProps.get("mailRespTime");
		errorCode = (Integer) popProps.get("errorCode");
		availability = (Integer) popProps.get("availability");
	}

	/**
	 * The keys must match those POP3DataCollector reads back.
	 */
	public HashMap getDcValues() {
		// A new map is built on every call, so changing it does not reach this thread.
		HashMap popProps = new HashMap();
		popProps.put("popHost", popHost);
		popProps.put("sslEnabled", sslEnabled);
		popProps.put("popSslPort", popSslPort);
		popProps.put("tlsEnabled", tlsEnabled);
		popProps.put("popPort", popPort);
		popProps.put("timeOut", timeOut);
		popProps.put("userName", userName);
		popProps.put("password", password);
		popProps.put("startTime", startTime);
		popProps.put("mailSubject", mailSubject);
		popProps.put("smtpId", smtpId);
		popProps.put("popId", popId);
		popProps.put("popRespTime", popRespTime);
		popProps.put("mailRespTime", mailRespTime);
		popProps.put("errorCode", errorCode);
		popProps.put("availability", availability);
		popProps.put("errmsg", errmsg);
		popProps.put("resolvedip", resolvedip);
		popProps.put("fileAttachmentReceived", fileAttachmentReceived);
		popProps.put("receivedFileAttachmentSize", receivedFileAttachmentSize);
		popProps.put("receivedFileAttachmentName", receivedFileAttachmentName);
		return popProps;
	}

	public void run() {

		// Paired with the decrement in finally, so the count drops again on every path out of run.
		Constants.popWorkerThreadCount++;

		Session session = null;
		Store store = null;
		Folder folder = null;

		boolean mesgFetch = false;

		POP3Client client = null;

		try {

			client = new POP3Client();
			client.setPopHost(popHost);
			// Resolved before connecting; an unknown host throws UnknownHostException here, which
			// the catch maps to 5401.
			InetAddress inetAddress = InetAddress.getByName(popHost);
			resolvedip = inetAddress.getHostAddress();
			// The TLS flag is applied only on the SSL path. A plain connection uses popPort.
			if (sslEnabled) {
				client.setPopS(true);
				client.setPopSslPort(popSslPort);
				client.setTLS(tlsEnabled);
			} else {
				client.setPopS(false);
				client.setPopPort(popPort);
			}
			// timeOut is given in seconds and the client takes milliseconds.
			client.setConnectionTimeout(timeOut * 1000);
			client.setUserName(userName);
			client.setPassword(password);
			// Session, store and folder must be made in this order, each from the one before.
			session = client.getSession();
			store = client.getStore(session);
			folder = client.getFolder(store);

			int mesgCount = folder.getMessageCount();
			// Scans only the newest messages: all of them when there are 50 or fewer, else the
			// newest down to mesgCount - 50.
			int checkUpto = 50;
			if (mesgCount <= 50) {
				checkUpto = 1;
			} else {
				// With 120 messages checkUpto is 70, so 51 messages are read, from 120 down to 70.
				// With 0 messages the loop does not run and the result is 5507.
				checkUpto = mesgCount - 50;
			}
			// The startTime from the map is replaced, so it marks the start of the search.
			startTime = System.currentTimeMillis();
			// Messages are numbered from 1, and walking downward means the newest match is the one
			// used.
			for (int i = mesgCount; i >= checkUpto; i--) {
				Message message = folder.getMessage(i);
				String subject = message.getSubject();
				// The comparison ignores case; a message without a subject gives null and does not
				// match.
				if (mailSubject.equalsIgnoreCase(subject)) {
					// POP3 gives no received date, so the delay stays 0 unless a server supplies
					// one.
					if (message.getReceivedDate() != null && message.getSentDate() != null) {
						mailRespTime = message.getReceivedDate().getTime() - message.getSentDate().getTime();
					}
					// A received date earlier than the sent date would give a negative delay,
					// which is reported as 0.
					if (mailRespTime < 0) {
						mailRespTime = 0L;
					}
					mesgFetch = true;
					EUMLog.log(module, smtpId + " - " + popId + " : Message fetched(POP) sucessfully with the following subject - " + subject + " , message.getSentDate=" + message.getSentDate());
					String contentType = message.getContentType();
					// Only the first part with an attachment disposition is recorded, so of two
					// attachments the second is ignored.
					if (contentType != null && contentType.toLowerCase().contains("multipart")) {
						Multipart multiPart = (Multipart) message.getContent();
						int numberOfMimeParts = multiPart.getCount();
						for (int j = 0; j < numberOfMimeParts; j++) {
							MimeBodyPart mimeBodyPart = (MimeBodyPart) multiPart.getBodyPart(j);
							if (Part.ATTACHMENT.equalsIgnoreCase(mimeBodyPart.getDisposition())) {
								String fileName = mimeBodyPart.getFileName();
								// getSize returns -1 when the size cannot be found, and that value
								// is stored as it is.
								long fileSize = mimeBodyPart.getSize();
								EUMLog.log(module, smtpId + " - " + popId + " : POP Message contains attachment fileName=" + fileName + " , fileSize=" + fileSize);
								fileAttachmentReceived = true;
								receivedFileAttachmentSize = fileSize;
								receivedFileAttachmentName = fileName;
								break;
							}
						}
					}
					// Marks the matched message deleted; the folder is closed with expunge true
					// in finally, which removes it from the mailbox.
					client.deleteMessage(message);
					// Stops at the first match, so at most one message is deleted per run.
					break;
				}
			}

			if (mesgFetch) {
				// popRespTime covers only the search from startTime, not the connect and login.
				popRespTime = System.currentTimeMillis() - startTime;
				errorCode = 0;
				availability = 1;
				errmsg = Util.getApmErrKey(errorCode);
			} else {
				EUMLog.log(module, smtpId + " - " + popId + " : (POP) Message not Found with the following subject - " + mailSubject + " , do recheck");
				errorCode = 5507;
				availability = 0;
				errmsg = Util.getApmErrKey(errorCode);
			}

		} catch (Exception e) {
			// Availability is cleared at once; errorCode is set below from the trace text.
			availability = 0;
			EUMLog.log(module, smtpId + " - " + popId + " : Exception occured in POP3DataCollector/POP3WorkerThread :" + e);
			try {
				String e1 = Util.getStackTrace(e);
				EUMLog.log(module, "-----------------------------" + smtpId + "---" + popId + "---------------------------------");
				EUMLog.log(module, e1);
				EUMLog.log(module, "------------------------------------------------------------------------------------");
				// Classified by text in the stack trace, in the same order as IMAPWorkerThread.
				if (e1.contains("UnknownHostException")) {
					errorCode = 5401;
				} else if (e1.contains("Connection refused")) {
					errorCode = 5309;
				} else if (e1.contains("Connection timed out") || e1.contains("connect timed out")) {
					errorCode = 5308;
				} else if (e1.contains("AuthenticationFailedException") && !e1.contains("Mailbox locked")) {
					errorCode = 5502;
				} else if (e1.contains("AuthenticationFailedException") && e1.contains("Mailbox locked")) {
					errorCode = 5505;
				} else if (e1.contains("FolderNotFoundException")) {
					errorCode = 5506;
				} else if (e1.contains("Read timed out")) {
					errorCode = 5319;
				} else if (e1.contains("Network is unreachable")) {
					errorCode = 5311;
				} else if (e1.contains("javax.mail.MessagingException")) {
					errorCode = 5507;
				} else {
					// Unknown failures get 5101, and the trace is mailed when ObjectHolder's
					// deployment check returns true.
					errorCode = 5101;
					if (ObjectHolder.isSite24x7()) {
						Util.sendMail("Mail Server Exception - POP", e1, "monitor.alerts@company.example", "monitor.alerts@company.example");
					}
				}
				errmsg = Util.getApmErrKey(errorCode);
			} catch (Exception ex) {
				// If classification itself throws, errorCode and errmsg keep their earlier values.
				EUMLog.log(module, smtpId + " - " + popId + " : Exception occured in POP3DataCollector/POP3WorkerThread/Exception :" + ex);
				EUMLog.log(module, Util.getStackTrace(ex));
			}
		} finally {
			if (client != null) {
				// Close and disconnect are tried separately so that one failing does not skip the
				// other.
				try {
					client.closeFolder(folder, true);
				} catch (MessagingException e) {
					e.printStackTrace();
				}
				try {
					client.disconnectStore(store);
				} catch (MessagingException e) {
					e.printStackTrace();
				}
			}
			Constants.popWorkerThreadCount--;
		}

	}
}
