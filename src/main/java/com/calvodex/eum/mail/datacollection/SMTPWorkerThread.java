/*
 * Runs one SMTP send test on its own thread. The constructor unpacks a property map. run() builds
 * a JavaMail session, sends a plain-text message with an optional copied file attached, times the
 * send, and on failure picks an error code by searching the stack trace text. getDcValues() packs
 * the resulting state into a new map, so it is meaningful only after run() has finished. A shared
 * counter in Constants is raised on entry to run() and lowered in its finally block, so it counts
 * threads currently inside run().
 */
package com.calvodex.eum.mail.datacollection;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.math.NumberUtils;

class SMTPWorkerThread extends Thread {
	private String module = "MAIL"; 

	private String hostName = null;
	private boolean sslEnabled = false;
	private int smtpSslPort = 465;
	private int smtpPort = 25;
	private boolean authenticationRequired = false;
	private String userName = null;
	private String password = null;
	private int timeOut = 30;
	private boolean tlsEnabled = false;
	private String fromEmailId = null;
	private String toEmailId = null;
	private String mailSubject = null;
	private String testMesg = null;
	private Long startTime = null;
	private Long smtpRespTime = null;
	private String smtpId = null;
	/**
	 * Starts equal to the code used for unclassified failures; the constructor overwrites it from
	 * the map's "errorCode" entry.
	 */
	private int threadErrorCode = 5101;
	private int availability = 0;
	private String sentFrom = null;
	private String reason = "";
	private boolean troubleStatus = false;

	private StringBuffer problemIPs = new StringBuffer();
	
	private boolean sendFileAttachment = false;

	private String attachmentFileName = "Site24x7_Testing_Mail_Server.txt"; //name of the attachment file
	private String attachmentsFolder = ""; //path of the attachment file
	
	private long attachmentFileSize = 0;
	
	/**
	 * Each key is read with a cast, so a missing Boolean or Integer entry throws
	 * NullPointerException on unboxing, and a wrong type throws ClassCastException.
	 * attachmentFileSize is not read here and stays 0 until run() copies the file.
	 */
	public SMTPWorkerThread(HashMap<Object, Object> smtpProps) {
		hostName = (String) smtpProps.get("hostName");
		sslEnabled = (Boolean) smtpProps.get("sslEnabled");
		smtpSslPort = (Integer) smtpProps.get("smtpSslPort");
		smtpPort = (Integer) smtpProps.get("smtpPort");
		authenticationRequired = (Boolean) smtpProps.get("authenticationRequired");
		userName = (String) smtpProps.get("userName");
		password = (String) smtpProps.get("password");
		timeOut = (Integer) smtpProps.get("timeOut");
		tlsEnabled = (Boolean) smtpProps.get("tlsEnabled");
		fromEmailId = (String) smtpProps.get("fromEmailId");
		toEmailId = (String) smtpProps.get("toEmailId");
		mailSubject = (String) smtpProps.get("mailSubject");
		testMesg = (String) smtpProps.get("testMesg");
		startTime = (Long) smtpProps.get("startTime");
		smtpRespTime = (Long) smtpProps.get("smtpRespTime");
		smtpId = (String) smtpProps.get("smtpId");
		threadErrorCode = (Integer) smtpProps.get("errorCode");
		availability = (Integer) smtpProps.get("availability");
		sentFrom = (String) smtpProps.get("sentFrom");
		reason = (String) smtpProps.get("reason");
		troubleStatus = (Boolean) smtpProps.get("troubleStatus");
		
		sendFileAttachment = (Boolean) smtpProps.get("sendFileAttachment");
		attachmentFileName = (String) smtpProps.get("attachmentFileName");
		attachmentsFolder = (String) smtpProps.get("attachmentsFolder");
	}
	
	/**
	 * Keys mirror the constructor's, except that attachmentFileSize is added and
	 * attachmentFileName and attachmentsFolder are not returned.
	 */
	public HashMap<Object, Object> getDcValues() {
		HashMap<Object, Object> smtpProps = new HashMap<Object, Object>();
		smtpProps.put("hostName", hostName);
		smtpProps.put("sslEnabled", sslEnabled);
		smtpProps.put("smtpSslPort", smtpSslPort);
		smtpProps.put("smtpPort", smtpPort);
		smtpProps.put("authenticationRequired", authenticationRequired);
		smtpProps.put("userName", userName);
		smtpProps.put("password", password);
		smtpProps.put("timeOut", timeOut);
		smtpProps.put("tlsEnabled", tlsEnabled);
		
		smtpProps.put("sendFileAttachment", sendFileAttachment);
		smtpProps.put("fromEmailId", fromEmailId);
		smtpProps.put("toEmailId", toEmailId);
		smtpProps.put("mailSubject", mailSubject);
		smtpProps.put("testMesg", testMesg);
		smtpProps.put("startTime", startTime);
		smtpProps.put("smtpRespTime", smtpRespTime);
		smtpProps.put("smtpId", smtpId);
		smtpProps.put("errorCode", threadErrorCode);
		smtpProps.put("availability", availability);
		smtpProps.put("sentFrom", sentFrom);
		smtpProps.put("reason", reason);
		smtpProps.put("troubleStatus", troubleStatus);
		
		smtpProps.put("attachmentFileSize", attachmentFileSize);
		return smtpProps;
	}
	
	@Override
	public void run() {
		Constants.smtpWorkerThreadCount++;

		try {
			// The protocol name also prefixes every property key below. For example, sslEnabled
			// true gives "smtps" on smtpSslPort (465 by default) and keys such as mail.smtps.host,
			// which JavaMail reads for the "smtps" transport taken from the session.
			String mailProtocol = sslEnabled ? "smtps" : "smtp";
			int mailPort = sslEnabled ? smtpSslPort : smtpPort;

			EUMLog.log("sslEnabled in run : " + sslEnabled);

			Properties mailProps = new Properties();
			mailProps.put("mail." + mailProtocol + ".host", hostName);
			mailProps.put("mail." + mailProtocol + ".port", mailPort);
			mailProps.put("mail.debug", "true");

			// timeOut is in seconds and is converted to milliseconds, so 30 becomes 30000. It is
			// used for both read and connect timeouts.
			mailProps.put("mail." + mailProtocol + ".timeout", timeOut*1000);
			mailProps.put("mail." + mailProtocol + ".connectiontimeout", timeOut*1000);

			if (authenticationRequired) {
				mailProps.put("mail." + mailProtocol + ".auth", "true");
			}

			// The socket factory port is always smtpSslPort, even when the protocol is plain smtp.
			// The SSL socket factory class is set only when sslEnabled is also true.
			if (tlsEnabled) {
				mailProps.put("mail." + mailProtocol + ".user", hostName);
				mailProps.put("mail." + mailProtocol + ".starttls.enable", "true");
				mailProps.put("mail." + mailProtocol + ".socketFactory.port", String.valueOf(smtpSslPort));
				if(sslEnabled) {
					mailProps.put("mail." + mailProtocol + ".socketFactory.class", "javax.net.ssl.SSLSocketFactory");
				}
				mailProps.put("mail." + mailProtocol + ".socketFactory.fallback", "false");
			}
			
			Session mailSession = Session.getInstance(mailProps);
			mailSession.setDebug(true);

			Transport transport = mailSession.getTransport(mailProtocol);
			// NumberUtils.toLong returns 0 when smtpId is null or not numeric, so the user ID
			// never causes a parse exception.
			MimeMessage message = new CustomMimeMessage(mailSession);
			((CustomMimeMessage)message).setUserID(NumberUtils.toLong(smtpId));
			
			message.addHeader("Sender", new InternetAddress(fromEmailId).toString());

			message.setSubject(mailSubject);
			// Plain-text content is the default body; the attachment branch below replaces it with
			// a multipart.
			message.setContent(testMesg, "text/plain");
						
			// Built even without an attachment. The same path is used for the copy, the attachment
			// data source and the later delete.
			String fileName = attachmentsFolder + File.separator + attachmentFileName;
			
			if(sendFileAttachment) {
				try {
					EUMLog.log(module, smtpId + " : fileName="+ fileName + " ,orig="+attachmentsFolder + File.separator + "mailserver-test.txt");
					File file = new File(fileName);
					// Copies the fixed template mailserver-test.txt under the configured
					// attachment name. A copy failure is only logged, so attachmentFileSize stays
					// 0 and the message still points at fileName. A missing file then surfaces as
					// an exception during the send.
					FileUtils.copyFile(new File(attachmentsFolder + File.separator + "mailserver-test.txt"), file);
					attachmentFileSize = file.length();
				} catch(Exception e) {
					EUMLog.log(module, smtpId + " : Excep="+Util.getStackTrace(e));
				}
				
				// Part one repeats testMesg as text. Part two streams fileName from disk under the
				// display name attachmentFileName.
				Multipart multipart = new MimeMultipart();
				//create the message part 
				BodyPart messageBodyPart = new MimeBodyPart();
				//fill message
				
				messageBodyPart.setText(testMesg);
				multipart.addBodyPart(messageBodyPart);
				
				// Part 2 is attachment
				BodyPart fileAttachmentPart = new MimeBodyPart();
				DataSource source = new FileDataSource(fileName);
				fileAttachmentPart.setDataHandler(new DataHandler(source));
				fileAttachmentPart.setFileName(attachmentFileName);
				multipart.addBodyPart(fileAttachmentPart);
				
				message.setContent(multipart);
			}
			
			message.setFrom(new InternetAddress(fromEmailId));
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(toEmailId));

			transport.connect(hostName, mailPort, userName, password);
			// The timer starts after connect, so the measured time covers sendMessage and close
			// but not connection or login.
			startTime = System.currentTimeMillis();
			transport.sendMessage(message, message.getRecipients(Message.RecipientType.TO));
			transport.close();
			
			// A response time already supplied in the map is kept; only a null value is replaced
			// by the measured time.
			if(smtpRespTime == null){
				smtpRespTime = System.currentTimeMillis() - startTime;	
			}
			
			// Runs only after a successful send; the thrown-exception path skips this delete.
			if(sendFileAttachment) {
				try {
					File attachFile = new File(fileName);
					attachFile.delete();
				} catch(Exception e) {
					EUMLog.log(module, smtpId + " :attachment file delete exception="+e);
				}
			}			
			
			EUMLog.log(module, smtpId + " : Mail Sent successfully sucessfully from "+fromEmailId + " to "+ toEmailId +" with the following subject - "+mailSubject);
			// Success clears the error code, marks the server available, and records which host
			// was used.
			threadErrorCode = 0;
			availability = 1;
			sentFrom = "Mail sent from - "+hostName;
		} catch (Exception e) {
			// Availability is cleared first, so it stays 0 even if the classification below
			// throws.
			availability = 0;
			EUMLog.log(module, smtpId + " : Exception occured in MailserverDataCollector/doDataCollection() :"+e);

			try {
				String stackTrace = Util.getStackTrace(e);

				EUMLog.log(module, "-----------------------------" + smtpId + "---------------------------------");
				EUMLog.log(module, stackTrace);
				EUMLog.log(module, "------------------------------------------------------------------------");
				EUMLog.log("Exception type is : " + e.getCause());
				
				// Branches are tested in order and the first matching substring wins. For example,
				// a trace with both "Could not connect to SMTP host" and "Connection timed out"
				// skips 5301 and gets 5308. Only the four connection branches (5401, 5309, 5301,
				// 5308) append a "<BR>" line to reason, set troubleStatus, and add "host#code," to
				// problemIPs. For host h refused, that gives "h#5309,".
				if (stackTrace.contains("AuthenticationFailedException")) {
					threadErrorCode = 5502;
				} else if (stackTrace.contains("UnknownHostException")) {
					threadErrorCode = 5401;
					reason += "<BR>UnknownHost - " + hostName;
					troubleStatus = true;
					problemIPs.append(hostName);
					problemIPs.append("#" + threadErrorCode);
					problemIPs.append(",");
				} else if (stackTrace.contains("Connection refused")) {
					threadErrorCode = 5309;
					reason += "<BR>Connection Refused - " + hostName;
					troubleStatus = true;
					problemIPs.append(hostName);
					problemIPs.append("#" + threadErrorCode);
					problemIPs.append(",");
				} else if (stackTrace.contains("Could not connect to SMTP host") && (!stackTrace.contains("Connection timed out"))) {
					threadErrorCode = 5301;
					reason += "<BR>Unable to connect to - " + hostName;
					troubleStatus = true;
					problemIPs.append(hostName);
					problemIPs.append("#" + threadErrorCode);
					problemIPs.append(",");
				} else if (stackTrace.contains("Connection timed out") || stackTrace.contains("connect timed out") || stackTrace.contains("SocketTimeoutException")) {
					threadErrorCode = 5308;
					reason += "<BR>Connection TimeOut - " + hostName;
					troubleStatus = true;
					problemIPs.append(hostName);
					problemIPs.append("#" + threadErrorCode);
					problemIPs.append(",");
				} else if (stackTrace.contains("authentication required") || stackTrace.contains("USER NOT AUTHENTICATED") || stackTrace.contains("Client was not authenticated")) {
					threadErrorCode = 5501;
				} else if (stackTrace.contains("Relaying disallowed")) {
					threadErrorCode = 5503;
				}  else if (stackTrace.contains("Connection closed")) {
					threadErrorCode = 5510;
				} else if (stackTrace.contains("Address rejected")) {
					threadErrorCode = 5511;
				}  else if (stackTrace.contains("plaintext connection?")) {
					threadErrorCode = 6001;
				} else if (stackTrace.contains("Must issue a STARTTLS command first")) {
					threadErrorCode = 5513;
				}  else if (stackTrace.contains("Access denied")) {
					threadErrorCode = 5512;
				} else if (stackTrace.contains("Daily sending quota exceeded")) {
					threadErrorCode = 5514;
				} else {
					// Any trace matching none of the substrings falls back to 5101. When
					// ObjectHolder.isSite24x7() is true, the full stack trace is also mailed
					// through Util.sendMail.
					threadErrorCode = 5101;
					if(ObjectHolder.isSite24x7())
						Util.sendMail("Mail Server Exception - SMTP-"+smtpId, stackTrace, "dev-one@mail.example", "dev-one@mail.example,dev-two@mail.example");
				}
			} catch (Exception e2) {
				// A failure during classification is only logged. threadErrorCode keeps whatever
				// value it last held, possibly the constructor's.
				EUMLog.log(module, smtpId + " : Exception occured in EmailException/CatchBlock"+e2);
				EUMLog.log(module, Util.getStackTrace(e2));
			}
		} finally {
			// Runs on success and failure alike, so the shared count is lowered even when the
			// catch block itself throws.
			Constants.smtpWorkerThreadCount--;
		}
	}
}
