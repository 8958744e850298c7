package com.calvodex.eum.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.FileTypeMap;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Mail Sender
 * This class supports sending mail with attachments.
 * This class supports the following format of mail
 * <OL><LI>MIME Based Mail <LI>Plain Text <LI> Html
 * </OL>
 * The mail message will be base64 encoded by default.
 */
public class SMTPMailer {
	/**
	 * For sending this message in MIME format
	 */
	public static final int MAILFORMAT_MIME = 0;
	/**
	 * For sending this message as plain text
	 */
	public static final int MAILFORMAT_PLAIN = 1;
	/**
	 * For sending this message as Html
	 */
	public static final int MAILFORMAT_HTML = 2;
	    
	String serverAddr = "";
	String fromAddr = "app-support@mailer.example";
	public String toAddr = "";
	String subject = "";
	String ccAddr = "";
	int serverPort = 25;
	String sslenabled = "";
	Session session;
	String username = "";
	String password  = "";
	boolean smtpServerSettingsSet = false;
	public static String reportType = "pdf";
	int socketTimeOut = 60000;
	String module = "AGENT";
	private Socket socket;
	private int socketTimeout;
	private BufferedReader socketInput;
	private PrintWriter socketOutput;

	public void setSoTimeout(int seconds) {
		// The value is given in seconds and stored in milliseconds, so 30 becomes 30000.
		socketTimeOut=seconds * 1000;
	}

	public int getSoTimeout() {
		return socketTimeOut;
	}
	public void connect(String host, int port) throws Exception {
		// These fields are also read by the transport in sendMessage, so connecting to a different
		// host changes where later mail is sent.
		serverAddr = host;
		serverPort = port;    
              EUMLog.log(module,"[SMTP MAILER] Inside the first connect");
		try {
			connect();    
		}catch(Exception e) {
                   EUMLog.log(module,"[SMTP MAILER] Thrown to the catch part");
			throw new Exception(e);
		}
	}

	public void connect() throws Exception {
		try {	      
			if (serverAddr != null) {
				socket = new Socket(serverAddr, serverPort);
                            EUMLog.log(module,"[SMTP MAILER]Inside the connect");
				socketInput = new BufferedReader(new InputStreamReader(socket.getInputStream()));				
				socketOutput = new PrintWriter(socket.getOutputStream(),true );
				// The timeout is applied before receive(), so a server that never sends a greeting
				// makes readLine throw instead of blocking without limit.
				socket.setSoTimeout(getSoTimeout());
				receive();
			} else
				EUMLog.log(module,"[SMTP MAILER] DEBUGSMTP : targetAddress not given");	     								
		}catch(Exception ex) {
                    EUMLog.log(module,"[SMTP MAILER]the exception thrown");
			ex.printStackTrace();
			throw new Exception(ex);
		}
	}

	private void receive() throws Exception {
            EUMLog.log(module,"[SMTP MAILER] Inside the receive");
		StringBuffer response = new StringBuffer();
		String line = null;
		int responseCode = -1;
		boolean reading = true;
		// Lines are read until the reader reports no more buffered input, so a multi-line greeting
		// that arrives in one burst is gathered as a single reply. When readLine returns null, the
		// server has closed the stream and reading stops.
		while (reading) {
			if ((line = socketInput.readLine()) != null) {				
				response.append(line);
				if (!socketInput.ready()) {			
					reading = false;
				}
			} else {
				reading = false;
			}
		}
		line = response.toString();
		try {
			// The reply code is taken from the first three characters of all gathered lines joined
			// together. A reply shorter than three characters, or one not starting with digits,
			// fails here and is rethrown wrapped. The parsed code is kept only in a local, so the
			// caller learns just whether parsing succeeded.
			responseCode = Integer.parseInt(line.substring(0, 3).trim());
		} catch (Exception exception){
                    EUMLog.log(module,"[SMTP MAILER] Inside the receive catch");
                    throw new Exception(exception);
		}
	}

    /**
     * Creating the mail message to be sent
     *
     *
     * @param mailProperties Properties object containing the smtp mail host and port used for sending mail
	 * The Mail Host must be included as 'mail.smtp.host' and Mail port as 'mail.smtp.port' into the Properties object
     * @param to To mail address separated by comma</i>(,)</i> seperator . The recipients of this mail.
     * @param from From address of the mail message
     * @param sub Subject of the mail message
     *
     */
	public SMTPMailer(Properties mailProperties, String to,String from,String sub){
		toAddr = to;
		fromAddr = from;
		subject = sub;

		serverAddr = mailProperties.getProperty("mail.smtp.host");
		// A missing or non-numeric "mail.smtp.port" throws NumberFormatException here, and the
		// mailer is never built.
		serverPort = Integer.parseInt(mailProperties.getProperty("mail.smtp.port"));
		username = mailProperties.getProperty("mail.smtp.username");
		password = mailProperties.getProperty("mail.smtp.password");

		// These keys go into the caller's Properties object before the Session is built, so the
		// session picks them up and the caller's object is changed. The values are in
		// milliseconds: 120000 ms is a 120 s read timeout and 30000 ms is a 30 s connect timeout.
		mailProperties.put("mail.smtp.timeout","120000");
		mailProperties.put("mail.smtp.connectiontimeout","30000");

		ccAddr = "";
		// Every mailer built through this constructor counts as configured. The "not configured"
		// branches in sendMessage and sendSMSMessage are only reached if this flag is reset
		// elsewhere.
		smtpServerSettingsSet = true;

		// The session comes from the properties as they stand now, including the two timeouts
		// added above.
		session = Session.getInstance(mailProperties, null);
	}

    /**
     * Sends the mail message.
     *
     *
     * @param message Plain text message of the mail
     * @param successMessage result returned when the mail is sent
     * @param htmlMessage Html message of the mail
     * @exception IOException exception when the mail settings are not configured or a mail address is invalid
     * @exception MessagingException the mail couldnot be sent
     *
     */
	 public String sendMessage(String message, String successMessage, String htmlMessage) throws IOException, MessagingException {
	 	// Transport failures are caught inside the longer overload and come back as text. Only
	 	// MessagingExceptions raised while building the message reach this handler. Here
	 	// reportException is true, so address and settings problems arrive as IOException and pass
	 	// straight through.
	 	try{
	 		return sendMessage(message, successMessage, true, htmlMessage);
	 	}catch(MessagingException mex) {
                       mex.printStackTrace();
			// handle nested exceptions
                      Exception ex = mex;

			// The chain of nested exceptions is walked from the outermost one. The first
			// recognized type decides the text returned to the caller. If nothing in the chain
			// matches, the fallback text below is returned.
			do {
				if (ex instanceof SendFailedException) {
					SendFailedException sfex = (SendFailedException) ex;

					// Invalid addresses
					Address[] invalid = sfex.getInvalidAddresses();

					if (invalid != null) {
						EUMLog.log(module,"[SMTP MAILER] MAIL : Invalid Addresses ... ");
						if (invalid != null) {
							for (int i = 0; i < invalid.length; i++)
							EUMLog.log(module,"[SMTP MAILER] MAIL : Invalid addresses are ... "+invalid[i]);
						}
					}

					// ValidUnsent addresses
					Address[] validUnsent = sfex.getValidUnsentAddresses();

					if (validUnsent != null) {
						EUMLog.log(module,"[SMTP MAILER] MAIL :  Valid Unsent Addresses");
						if (validUnsent != null) {
							for (int i = 0; i < validUnsent.length; i++)
								EUMLog.log(module,"[SMTP MAILER] MAIL Unsent Addresses are ..."+validUnsent[i]);
						}
					}

					// ValidSent addresses
					Address[] validSent = sfex.getValidSentAddresses();

					if (validSent != null) {
						EUMLog.log(module,"[SMTP MAILER] MAIL : Valid Sent Addresses");
						if (validSent != null) {
							for (int i = 0; i < validSent.length; i++)
							EUMLog.log(module,"[SMTP MAILER] MAIL : Valid Sent addresses are..." +validSent[i]);
						}
					}
					return "Unable to send mail. Refer logs for details.";
				} else if (ex instanceof AuthenticationFailedException) {
					EUMLog.log(module,"[SMTP MAILER] MAIL : Authentication failed in SMTP server '"+ serverAddr + "' for user.."+username);
					return  "Authentication failed in SMTP server '" + serverAddr + "'. Please verify if a valid User Name and password is provided in Admin --> Configure Mail Server option";
				}
				else if(ex instanceof UnknownHostException) {
					EUMLog.log(module,"[SMTP MAILER] MAIL : SMTP Server specifed in Admin --> Configure Mail Server is not available --> "+serverAddr);
					return  "SMTP Server specifed in Admin --> Configure Mail Server is not available. Please verify if the SMTP Server name is correct and the server is up and retry" ;
				}
				else if(ex instanceof ConnectException) {
					EUMLog.log(module,"[SMTP MAILER] MAIL : Invalid Port specified in Admin --> Configure Mail Server. Please provide the correct port number where your SMTP server is running --> "+serverPort);
					return  "Invalid SMTP Server Port specified in Admin --> Configure Mail Server. Please provide the correct port number where your SMTP server is running and retry" ;
				}
				else if(ex instanceof NoRouteToHostException || ex instanceof SocketException ) {
					EUMLog.log(module,"[SMTP MAILER] MAIL : SMTP Server specifed in Admin --> Configure Mail Server is not reachable --> "+serverAddr);
					return  "SMTP Server specified in Admin --> Configure Mail Server ("+serverAddr+") is not reachable. Please verify if this machine/SMTP server is connected to the network and the SMTP Server is reachable from this machine." ;
				}
			} while ((ex = ((MessagingException) ex).getNextException()) != null);
		}
		// This is reached when the chain holds no recognized cause, and also after the loop ends.
		return "Unable to send Mail";
	}

    /**
     * Sends the mail message.
     *
     *
     * @param message Plain text message of the mail
     * @param successMessage result returned when the mail is sent
     * @param reportException if true any mail sending exception is reported using IOException
     * @param htmlMessage Html message of the mail
     * @exception IOException exception when the mail message is not configured or
     * if any of the mail addresses contain exceptional characters like space,etc.
     * @exception MessagingException the mail couldnot be sent
     *
     */
	public String sendMessage(String message, String successMessage, boolean reportException, String htmlMessage) throws IOException, MessagingException {
		return sendMessage(message, successMessage, reportException, htmlMessage, MAILFORMAT_MIME);
	}

    /**
     * Sends the mail message.
     *
     *
     * @param message Plain text message of the mail
     * @param successMessage result returned when the mail is sent
     * @param reportException if true any mail sending exception is reported using IOException
     * @param htmlMessage Html message of the mail
     * @param mailFormat Either Plain Text, Html or both.
     * @exception IOException exception when the mail message is not configured or
     * if any of the mail addresses contain exceptional characters like space,etc.
     * @exception MessagingException the mail couldnot be sent
     *
     */
	public String sendMessage(String message, String successMessage, boolean reportException, String htmlMessage,int mailFormat) throws IOException, MessagingException {
		return sendMessage(message, successMessage, reportException, htmlMessage, mailFormat,null);
	}

    /**
     * Sends the mail message.
     *
     *
     * @param message Plain text message of the mail
     * @param successMessage result returned when the mail is sent
     * @param reportException if true any mail sending exception is reported using IOException
     * @param htmlMessage Html message of the mail
     * @param mailFormat Either Plain Text, Html or both.
     * @param headerProps collection of Properties object which would be used as mail header of the message
     * @exception IOException exception when the mail message is not configured or
     * if any of the mail addresses contain exceptional characters like space,etc.
     * @exception MessagingException the mail couldnot be sent
     *
     */
	public String sendMessage(String message, String successMessage, boolean reportException, String htmlMessage,int mailFormat,Properties headerProps) throws IOException, MessagingException {
		return sendMessage(message, successMessage, reportException, htmlMessage, mailFormat,headerProps,null);
	}

    /**
     * Sends the mail message.
     *
     *
     * @param message Plain text message of the mail
     * @param successMessage result returned when the mail is sent
     * @param reportException if true any mail sending exception is reported using IOException
     * @param htmlMessage Html message of the mail
     * @param mailFormat Either Plain Text, Html or both.
     * @param headerProps collection of Properties object which would be used as mail header of the message
     * @param filelist list of attachment file paths
     * @exception IOException exception when the mail message is not configured or
     * if any of the mail addresses contain exceptional characters like space,etc.
     * @exception MessagingException the mail couldnot be sent
     *
     */
	public String sendMessage(String message, String successMessage, boolean reportException, String htmlMessage,int mailFormat,Properties headerProps,ArrayList filelist) throws IOException, MessagingException {
		return sendMessage(message, successMessage, reportException, htmlMessage, mailFormat,headerProps,filelist,null);
	}

	public String sendMessage(String message, String successMessage, boolean reportException, String htmlMessage,int mailFormat,Properties headerProps,ArrayList filelist,HashMap attachments) throws IOException, MessagingException {
		if (smtpServerSettingsSet == false) {			
			// log and report if mail setting is not done
			EUMLog.log(module,"[SMTP MAILER] MAIL : Settings not done!!");
			if(reportException){
				throw new IOException("MailSettings not configured");
			}else{
				return "SMTP Mail Server not configured. Kindly use the Admin --> Configure Mail Server option for configuration";
			}
		} 
		// Building starts only after the configured check, so an unconfigured mailer never touches
		// the session or the network.
		MimeMessage msg = new MimeMessage(session);

		// set from
		msg.setFrom(new InternetAddress(fromAddr));

		// set to
		StringTokenizer toToken = new StringTokenizer(toAddr, ",");
		// The array is sized from the token count. An empty toAddr gives a zero-length array, and
		// "a@x,b@y" gives 2 slots.
		InternetAddress[] addressTo = new InternetAddress[toToken.countTokens()];
		int position = 0;

		String transferEncoding = "base64";
		if(transferEncoding.equals("")){
			transferEncoding = "base64";
		}

		// The first address that fails to parse stops the whole send. Nothing is sent to any
		// recipient, whether or not reportException is set.
		while (toToken.hasMoreTokens()) {
			try {
				addressTo[position] = new InternetAddress(toToken.nextToken());
				position++;
			} catch(AddressException add){
				if(reportException){
					throw new IOException("Invalid character encountered when parsing mail address ["+ add.getRef() +"] Only comma separated mail addresses allowed");
				}else{
					return "Invalid character encountered when parsing mail address["+add.getRef()+"] Only comma separated mail addresses allowed";
				}
			}
		}

		// The constructor sets ccAddr to "", so unless something else assigns it, this array has
		// zero length and no CC is added.
		StringTokenizer ccToken = new StringTokenizer(ccAddr, ",");
		InternetAddress[] addressCC = new InternetAddress[ccToken.countTokens()];
		int posn = 0;

		// Custom headers are added before the subject and recipients are set. setSubject therefore
		// replaces any "Subject" header given here. A failure while adding headers is printed and
		// the send carries on.
		if(headerProps != null){
			try {
				addMailHeaders(msg,headerProps);
			} catch(Exception e){
				e.printStackTrace();
			}
		}

		while (ccToken.hasMoreTokens()) {
			addressCC[posn] = new InternetAddress(ccToken.nextToken());
			posn++;
		}

		msg.setRecipients(Message.RecipientType.TO, addressTo);
		msg.setRecipients(Message.RecipientType.CC, addressCC);
		msg.setSubject(subject,"UTF-8");
		msg.setSentDate(new Date());

		if(mailFormat== MAILFORMAT_MIME){
			Multipart multipart = null;

			// Attachments need a "mixed" container. Without files, the text and HTML parts are
			// alternatives of the same content.
			if(filelist != null && filelist.size() > 0)
				multipart = new MimeMultipart("mixed");
			else
				multipart = new MimeMultipart("alternative");

			BodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setText(message);
			multipart.addBodyPart(messageBodyPart);
			// setContent replaces the text set two lines above. The part already sits in the
			// multipart, and later changes to it still show in the message.
			messageBodyPart.setContent(message,"text/plain; charset=UTF-8");
			messageBodyPart.addHeader("Content-Transfer-Encoding",transferEncoding);

			// A null htmlMessage leaves only the plain-text part.
			if(htmlMessage != null){
				messageBodyPart = new MimeBodyPart();
				messageBodyPart.setContent(htmlMessage, "text/html; charset=UTF-8");
				messageBodyPart.addHeader("Content-Transfer-Encoding",transferEncoding);
				multipart.addBodyPart(messageBodyPart);
			}

			if(filelist != null && filelist.size() > 0){
				String filePath = null;

				for(int i = 0; i < filelist.size(); i++){
					// set the att filename as the base name
					filePath = (String)filelist.get(i);
					BodyPart attachmentBodyPart = new MimeBodyPart();
					FileDataSource source = new FileDataSource(filePath);
					// reportType is static, so the value set by any caller applies to every mailer
					// in the process. For "pdf" and "excel" the attachment type is forced,
					// whatever the file extension. Any other value keeps the default type lookup
					// of FileDataSource.
					if("pdf".equals(reportType))
					{
						source.setFileTypeMap(new FileTypeMap() {
											  public String getContentType(File f) {
											  return "application/pdf";
											  }

											  public String getContentType(String f) {
											  return "application/pdf";
											  }
											  });
					}
					else if("excel".equals(reportType))
					{
						source.setFileTypeMap(new FileTypeMap() {
											  public String getContentType(File f) {
											  return "application/vnd.ms-excel";
											  }

											  public String getContentType(String f) {
											  return "application/vnd.ms-excel";
											  }
											  });
					}
					attachmentBodyPart.setDataHandler(new DataHandler(source));

					String s = new File(filePath).getName();
					// The base name is encoded as an RFC 2047 "B" word in UTF-8, so names with
					// non-ASCII characters survive in the header.
					s = MimeUtility.encodeText(s, "UTF-8", "B");
					attachmentBodyPart.setFileName(s);
					multipart.addBodyPart(attachmentBodyPart);
				}
			}

			// Each key is a content id and each value a file path. HTML that refers to "cid:key"
			// resolves to the matching inline part.
			if(attachments != null && attachments.size() > 0){
				MimeMultipart multiPartRes = new MimeMultipart("related");
				Set keyset = attachments.keySet();
				Iterator keys = keyset.iterator();

				String cid = null;
				String filepath = null;

				while(keys.hasNext()){
					cid = (String)keys.next();
					filepath = (String)attachments.get(cid);

					//resource
					MimeBodyPart rel_bpi = new MimeBodyPart();

					//Create the datasource
					FileDataSource ifds = new FileDataSource(filepath);

					rel_bpi.setDataHandler(new DataHandler(ifds));
					// RFC 2392 requires Content-ID values to be wrapped in angle brackets. The key
					// itself must not include them.
					rel_bpi.setContentID("<"+cid+">");
					rel_bpi.setDisposition("inline");
					multiPartRes.addBodyPart(rel_bpi);
				}

				MimeBodyPart bp2 = new MimeBodyPart();
				bp2.setContent(multiPartRes, "text/html; charset=UTF-8");

				multipart.addBodyPart(bp2);
			}

			msg.setContent(multipart);
		}else if(mailFormat == MAILFORMAT_PLAIN){
			msg.setText(message);
			msg.setContent(message, "text/plain; charset=UTF-8");
			msg.addHeader("Content-Transfer-Encoding", transferEncoding);
		}else if(htmlMessage != null){
			msg.setContent(htmlMessage, "text/html; charset=UTF-8");
			msg.addHeader("Content-Transfer-Encoding", transferEncoding);
		}else{
			msg.setContent(message, "text/html; charset=UTF-8");
			msg.addHeader("Content-Transfer-Encoding", transferEncoding);
		}

		// saveChanges updates headers such as Content-Type and Message-ID from the content now
		// set. Changes made after this call may not show in what is sent.
		msg.saveChanges();
		try {
			Transport transport = session.getTransport("smtp");
			transport.connect(serverAddr, username, password);
			transport.sendMessage(msg, msg.getAllRecipients());
			transport.close();
		} catch (Exception ex) {
			EUMLog.log(module,"[SMTP MAILER] MAIL : Problem while Sending mail due to the Error Message : " + ex.getMessage() + " . The mail is to be sent from : " + fromAddr + " to : " + toAddr + " with CC to " + ccAddr + " in format " + mailFormat + " (0 - Both,1 - Plain Text,2 - Html). The subject of the mail is '" + subject + "' and the mail message is -> " + message);
			successMessage = String.valueOf(ex);
                  ex.printStackTrace();
		}
		EUMLog.log(module,"[SMTP MAILER] MAIL : Sent from " + fromAddr + " to " + toAddr + " with CC to " + ccAddr + " in format " + mailFormat + " (0 - Both,1 - Plain Text,2 - Html). The subject of the mail is '" + subject + "' and this message (" + message + ") was sent at " + msg.getSentDate());
		return successMessage;
	}

    /**
     * Send a mail
     * @param message Message to be sent
     * @param successMessage result returned when the mail is sent
     * @param htmlMessage Html message of the mail
     * @return successMessage, or the error text if sending failed
     * @exception IOException exception when the mail settings are not configured or a mail address is invalid
     * @exception MessagingException the mail couldnot be sent
     */
	public String sendSMSMessage(String message, String successMessage, String htmlMessage) throws IOException, MessagingException {
		// This overload always uses the plain format and passes no headers, files or inline
		// attachments.
		return sendSMSMessage(message, successMessage, true, htmlMessage, MAILFORMAT_PLAIN,null,null,null);
	}

    /**
     * Send a mail
     * @param message Message to be sent
     * @param successMessage result returned when the mail is sent
     * @param reportException if true any mail sending exception is reported using IOException
     * @param htmlMessage Html message of the mail
     * @param mailFormat Format of the mail to be sent
     * @param headerProps collection of Properties object which would be used as mail header of the message
     * @param filelist list of attachment file paths
     * @return successMessage, or the error text if sending failed
     * @exception IOException exception if mail settings is not configured
     * @exception MessagingException the mail couldnot be sent
     */
	public String sendSMSMessage(String message, String successMessage, boolean reportException, String htmlMessage,int mailFormat,Properties headerProps,ArrayList filelist,HashMap attachments) throws IOException, MessagingException {
		if (smtpServerSettingsSet == false) {			
			// log and report if mail setting is not done
			EUMLog.log(module,"[SMTP MAILER] MAIL : Settings not done!!");
			if(reportException){
				throw new IOException("MailSettings not configured");
			}else{
				return "SMTP Mail Server not configured. Kindly use the Admin --> Configure Mail Server option for configuration";
			}
		} 
		MimeMessage msg = new MimeMessage(session);

		// set from
		msg.setFrom(new InternetAddress(fromAddr));

		// set to
		StringTokenizer toToken = new StringTokenizer(toAddr, ",");
		InternetAddress[] addressTo = new InternetAddress[toToken.countTokens()];
		int position = 0;

		while (toToken.hasMoreTokens()) {
			try {
				addressTo[position] = new InternetAddress(toToken.nextToken());
				position++;
			} catch(AddressException add){
				if(reportException){
					throw new IOException("Invalid character encountered when parsing mail address ["+ add.getRef() +"] Only comma separated mail addresses allowed");
				}else{
					return "Invalid character encountered when parsing mail address["+add.getRef()+"] Only comma separated mail addresses allowed";
				}
			}
		}

		StringTokenizer ccToken = new StringTokenizer(ccAddr, ",");
		InternetAddress[] addressCC = new InternetAddress[ccToken.countTokens()];
		int posn = 0;

		if(headerProps != null){
			try {
				addMailHeaders(msg,headerProps);
			} catch(Exception e){
				e.printStackTrace();
			}
		}

		while (ccToken.hasMoreTokens()) {
			addressCC[posn] = new InternetAddress(ccToken.nextToken());
			posn++;
		}

		msg.setRecipients(Message.RecipientType.TO, addressTo);
		msg.setRecipients(Message.RecipientType.CC, addressCC);
		msg.setSubject(subject,"UTF-8");
		msg.setSentDate(new Date());

		// Only MAILFORMAT_PLAIN sets any body here. The filelist and attachments arguments are
		// never read in this method.
		if(mailFormat == MAILFORMAT_PLAIN){
			msg.setText(message);	
			msg.setContent(message, "text/plain; charset=UTF-8");		
		}

		msg.saveChanges();
		try {
			Transport transport = session.getTransport("smtp");
			transport.connect(serverAddr, username, password);
			transport.sendMessage(msg, msg.getAllRecipients());
			transport.close();
		} catch (Exception ex) {
			EUMLog.log(module,"[SMTP MAILER] MAIL : Problem while Sending mail due to the Error Message : " + ex.getMessage() + " . The mail is to be sent from : " + fromAddr + " to : " + toAddr + " with CC to " + ccAddr + " in format " + mailFormat + " (0 - Both,1 - Plain Text,2 - Html). The subject of the mail is '" + subject + "' and the mail message is -> " + message);
			successMessage = String.valueOf(ex);
                  ex.printStackTrace();
		}
		EUMLog.log(module,"[SMTP MAILER] MAIL : Sent from " + fromAddr + " to " + toAddr + " with CC to " + ccAddr + " in format " + mailFormat + " (0 - Both,1 - Plain Text,2 - Html). The subject of the mail is '" + subject + "' and this message (" + message + ") was sent at " + msg.getSentDate());
		return successMessage;
	}

	/**
	 * Close the connection to the mail server.
	 */

	public void close() throws IOException{
	}	

    /**
     * Add the mail header into the mail message
     *
     * @param msg message to which the mail header should be added
     * @param props mail headers
     * @exception Exception any exception during addition of mail headers
     */
	private void addMailHeaders(MimeMessage msg,Properties props) throws Exception{
		// propertyNames also includes keys from the Properties defaults. addHeader appends, so a
		// name already on the message gets a second value instead of replacing the first.
		Enumeration hNames = props.propertyNames();
		String headerName = null;
                  
		while(hNames.hasMoreElements()){
			headerName = (String)hNames.nextElement();
			msg.addHeader(headerName,props.getProperty(headerName));
		}
	}
      
      /**
       * The arguments are host, port and timeout in seconds, for example "host 25 30" gives a
       * 30000 ms socket timeout. The probe only checks that a greeting with a numeric code
       * arrives. It sends nothing to the server.
       */
      public static void main(String[] args) {
          String targetAddress =args[0];
          int smtpPort = Integer.parseInt(args[1]);
          int socketTimeout = Integer.parseInt(args[2]);
          socketTimeout = socketTimeout * 1000;
          String module ="AGENT";          
          BufferedReader socketInput;
          
          try{
              EUMLog.log(module,"[SMTP MAILER] \nConnecting to SMTP server : "+targetAddress+" @ port "+smtpPort);

              // creating the socket
              Socket socket = new Socket(targetAddress,smtpPort);
              EUMLog.log(module,"[SMTP MAILER] \nSocket openened successfully");
              socketInput = new BufferedReader(new InputStreamReader(socket.getInputStream()));
              // The writer is created but never used, since the probe only reads.
              new PrintWriter(socket.getOutputStream(),true );
              socket.setSoTimeout(socketTimeout);

              // test for mail avaliablity 
              EUMLog.log(module,"[SMTP MAILER] \nChecking if we are able to receive data");
              if(receive(socketInput))
                  EUMLog.log(module,"[SMTP MAILER] \nMail Server is discovered successfully");
          }
          catch(Exception e){
            EUMLog.log(module,"[SMTP MAILER] \nError Occured while connecting to the SMPT server : "+targetAddress+" @ port "+smtpPort);
             e.printStackTrace();                              
          }          
      }
      
      /**
       * Any read or parse failure is logged and reported as false instead of thrown. true means
       * the reply began with three characters that parse as an int.
       */
      private static boolean receive(BufferedReader socketInput){
            try{
		StringBuffer response = new StringBuffer();
		String line = null;
		int responseCode = -1;
		boolean reading = true;
		while (reading) {
			if ((line = socketInput.readLine()) != null) {				
				response.append(line);
				if (!socketInput.ready()) {			
					reading = false;
				}
			} else {
				reading = false;
			}
		}
		line = response.toString();
		try {
			responseCode = Integer.parseInt(line.substring(0, 3).trim());
                }catch (Exception exception){
                 throw new Exception(exception);
		}                
            }
            catch(Exception e){
                EUMLog.log("AGENT","[SMTP MAILER] \nError Occured while receiving from the Mail server ");
                e.printStackTrace();
                return false;
            }
            return true;
	}
}
