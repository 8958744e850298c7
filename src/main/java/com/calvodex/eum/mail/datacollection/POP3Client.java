package com.calvodex.eum.mail.datacollection;

import com.sun.mail.pop3.POP3SSLStore;
import com.sun.mail.pop3.POP3Store;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

/**
 * The POP3Client is a utility class that makes it easy to connect to a POP3 or
 * POP3S end point and retrieve messages. The class requires username/password
 * authentication, and it can be configured to use TLS and SSL.
 * 
 * The POP3 protocol gives limited functionality compared to other protocols.
 * There is only one supported folder, the INBOX. The INBOX does not even return
 * subfolders. POP3 messages only support the most basic flag, the deleted flag.
 * 
 * When retrieving the messages from the INBOX, POP3 caches them in order to
 * give folder the illusion that the messages are available when the folder may
 * in reality no longer be connected. This makes a variety of functionality in
 * JavaMail not possible with POP3.
 * 
 */
public class POP3Client {

	private String popHost = null;

	/**
	 * Port 110 is used only when POP3S is off; popSslPort is used otherwise.
	 */
	private int popPort = 110;

	private int popSslPort = 995;

	private String userName = "";

	private String password = "";

	private String mailbox = "INBOX";

	private boolean usePopS = false;

	private int mesgCount = 0;

	private boolean tlsEnabled = false;

	/**
	 * Both timeouts are in milliseconds and are passed to JavaMail only when positive.
	 */
	private int connectionTimeout = 60000; // 60 seconds

	private int socketTimeout = 60000; // 60 seconds

	private Folder folder = null;

	private Store store = null;

	/**
	 * Set the POP host.
	 * 
	 * @param popHost
	 *            to use.
	 */
	public void setPopHost(String popHost) {
		this.popHost = popHost;
	}

	/**
	 * Get the POP host in use.
	 * 
	 * @return popHost to use.
	 */
	public String getPopHost() {
		return popHost;
	}

	/**
	 * Set the POP port to use when no SSL.
	 * 
	 * @param popPort
	 *            to use.
	 */
	public void setPopPort(int popPort) {
		this.popPort = popPort;
	}

	/**
	 * Get the POP port in use.
	 * 
	 */
	public int getPopPort() {
		return popPort;
	}

	/**
	 * Set the POP port to use when SSL in use.
	 * 
	 * @param popSslPort
	 *            to use.
	 */
	public void setPopSslPort(int popSslPort) {
		this.popSslPort = popSslPort;
	}

	/**
	 * Get the POP SSL port in use.
	 * 
	 */
	public int getPopSslPort() {
		return popSslPort;
	}

	/**
	 * Set the userName.
	 * 
	 * @param userName
	 *            userName to use.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Get the userName in use.
	 * 
	 * @return userName.
	 */
	public String getUserNAme() {
		return userName;
	}

	/**
	 * Set the password.
	 * 
	 * @param password
	 *            to use.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Get the password in use.
	 * 
	 * @return password to use.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Set POP SSL.
	 * 
	 * @param popS
	 *            yes or no if POP3S should be used.
	 */
	public void setPopS(boolean popS) {
		this.usePopS = popS;
	}

	/**
	 * Get POP SSL in use.
	 * 
	 * @return boolean are we using POP3S.
	 */
	public boolean getPopS() {
		return usePopS;
	}

	/**
	 * Set TLS enabled or not.
	 * 
	 * @param tls are we allowing TLS or not
	 */
	public void setTLS(boolean tls) {
		this.tlsEnabled = tls;
	}

	/**
	 * Get TLS in use.
	 * 
	 * @return boolean TLS.
	 */
	public boolean getTLS() {
		return tlsEnabled;
	}

	/**
	 * Set the max number of messages to return. 0 indicates no limit.
	 * 
	 * @param mesgCount
	 *            - max.
	 */
	public void setMesgCount(int mesgCount) {
		this.mesgCount = mesgCount;
	}

	/**
	 * Get the message count in use.
	 * 
	 * @return mesgCount
	 */
	public int getMesgCount() {
		return mesgCount;
	}

	/**
	 * Set the connection timeout to use. If <= 0, none will be used.
	 * 
	 * @param connectionTimeout
	 *            to use.
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * Get the connectionTimeout in use.
	 * 
	 * @return connectionTimeout.
	 */
	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * Set the socketTimeout to use. If <= 0, none will be used.
	 * 
	 * @param socketTimeout
	 *            to use.
	 */
	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	/**
	 * Get the socketTimeout in use.
	 * 
	 * @return socketTimeout.
	 */
	public int getSocketTimeout() {
		return socketTimeout;
	}

	/**
	 * Get a Mail session to use.
	 * 
	 * @return Session session to use.
	 */
	public Session getSession() {
		// A new Session is built on every call, so setter changes take effect on the next fetch.
		Properties props = new Properties();

		// ----------------------------------------------------------
		// SSL adjustments.
		// ----------------------------------------------------------
		if (usePopS) {
			// With POP3S on, the SSL port overrides the plain port property; with it off no port
			// property is set and getStore passes popPort directly.
			props.setProperty("mail.pop3.ssl.enable", "true");
			props.setProperty("mail.pop3.socketFactory.port", new Integer(
					popSslPort).toString());
			props.setProperty("mail.pop3.port", new Integer(popSslPort)
					.toString());
		}

		// ----------------------------------------------------------
		// enable TLS common for SSL and non-SSL.
		// This enables the STARTTLS command if supported by the server.
		// Make it explicit.
		// ----------------------------------------------------------
		if (tlsEnabled)
			props.setProperty("mail.pop3.starttls.enable", "true");
		else
			props.setProperty("mail.pop3.starttls.enable", "false");

		// ----------------------------------------------------------
		// POP timeouts, in milliseconds.
		// ----------------------------------------------------------
		if (socketTimeout > 0) {
			props.setProperty("mail.pop3.timeout", Integer
					.toString(socketTimeout));
			props.setProperty("mail.pop3s.timeout", Integer
					.toString(socketTimeout));
		}
		if (connectionTimeout > 0) {
			props.setProperty("mail.pop3.connectiontimeout", Integer
					.toString(connectionTimeout));
			props.setProperty("mail.pop3s.connectiontimeout", Integer
					.toString(connectionTimeout));
		}

		Session session = Session.getInstance(props);
		return session;

	}

	/**
	 * Returns a Store connection that can be used to get INBOX for POP3. In
	 * JavaMail semantics a "store" is a connection.
	 * 
	 * @param session
	 *            mail session.
	 * @return Store connection|pool.
	 * @throws MessagingException
	 */
	public Store getStore(Session session) throws MessagingException {
		// Connecting replaces the cached store field, so an earlier store that was never
		// disconnected loses its only reference here.
		URLName url = null;

		if (usePopS) {
			url = new URLName("pop3s", popHost, popSslPort, "", userName,
					password);
			store = new POP3SSLStore(session, url);
			store.connect(popHost, popSslPort, userName, password);
		} else {
			url = new URLName("pop3", popHost, popPort, "", userName, password);
			store = new POP3Store(session, url);
			store.connect(popHost, popPort, userName, password);
		}
		return store;
	}

	/**
	 * Returns the available folder. For JavaMail POP3, only INBOX is the
	 * available.
	 * 
	 * For JavaMail POP3, there are no subfolders.
	 * 
	 * @return Folder The only folder available for POP3 INBOX.
	 * @throws MessagingException
	 *             folder cannot be gotten.
	 */
	public Folder getFolder() throws MessagingException {
		return getFolder(store);
	}

	/**
	 * Returns the available folder. For JavaMail POP3, only INBOX is the
	 * available.
	 * 
	 * @param store
	 *            To use as connection pool.
	 * 
	 * For JavaMail POP3, there are no subfolders.
	 * 
	 * @return Folder The only folder available for POP3 INBOX.
	 * @throws MessagingException
	 *             folder cannot be gotten.
	 */
	public Folder getFolder(Store store) throws MessagingException {

		// The mailbox is fixed to INBOX, so this check can only fail if that field is changed.
		if (!mailbox.equals("INBOX"))
			throw new MessagingException(
					"For POP3, the only folder available is the INBOX.");

		// Based on store open the return the folder. Cache so we can
		// close the folder.
		folder = store.getFolder(mailbox);
		// READ_WRITE is required for the DELETED flag set in deleteMessage to be applied when the
		// folder is closed with expunge.
		folder.open(Folder.READ_WRITE);
		return folder;
	}

	/**
	 * Get the messages available in the INBOX. POP3 has a single folder - the
	 * INBOX.
	 * 
	 * @return Message[] Messages in the INBOX.
	 * 
	 * @throws MessagingException
	 */
	public Message[] getMessages() throws MessagingException {
		return getMessages(store, folder);
	}

	/**
	 * Get the messages available in the INBOX for a given store and folder.
	 * Caller must close this folder when done.
	 * 
	 * POP3 has a single folder - the INBOX.
	 * 
	 * @return Message[] Messages in the INBOX.
	 * 
	 * @throws MessagingException
	 */
	public Message[] getMessages(Store store, Folder folder)
			throws MessagingException {
		// The store and folder arguments are replaced at once; every call opens a new connection
		// and updates the cached fields that the callers close in their finally blocks.
		Session session = getSession();
		store = getStore(session);
		folder = getFolder();

		// Obtain all messages or the last mesgCount, depending on configuration.
		Message[] messages = null;

		// With a limit of N below the total, only the last N messages are fetched; for example 10
		// messages and a limit of 3 gives messages 8 to 10, since numbering starts at 1.
		if (mesgCount > 0 && mesgCount < folder.getMessageCount())
			messages = folder.getMessages(folder.getMessageCount() - mesgCount
					+ 1, folder.getMessageCount());
		else
			messages = folder.getMessages();
		return messages;
	}

	/**
	 * Return the messages from a POP3 end point.
	 * 
	 * @return Object[] array of messages retrieved.
	 * @throws MessagingException
	 *             problem getting messages from POP3.
	 */
	public Object[] readMessages() throws MessagingException, IOException {
		try {
			ArrayList<String> mesg = new ArrayList<String>();

			// Iterate over the returned messages, newest first.
			Message[] messages = getMessages();
			// Iterating from the end visits the newest messages first.
			for (int i = messages.length - 1; i >= 0; i--) {
				String mesgContent = getMesgContent(messages[i]);
				mesg.add(mesgContent);
			}

			return mesg.toArray();
		} finally {
			// Closing with expunge true removes any messages marked deleted; closing the folder
			// comes before disconnecting the store.
			closeFolder(folder, true);
			disconnectStore(store);
		}

	}

	/**
	 * POP3 can deliver messages from the INBOX. Messages can be deleted, but
	 * not moved. Returns subjects found in messages.
	 * 
	 * @return Object[] array of subject found in the messages.
	 * @throws MessagingException
	 *             message cannot be processed.
	 */
	public Object[] readSubject() throws MessagingException {
		try {
			ArrayList<String> mesg = new ArrayList<String>();

			// retrieve the messages
			Message[] messages = getMessages();
			for (int i = messages.length - 1; i >= 0; i--) {
				String subject = messages[i].getSubject();
				mesg.add(subject);
			}

			return mesg.toArray();
		} finally {
			closeFolder(folder, true);
			disconnectStore(store);
		}

	}

	/**
	 * Retrieve the contents of a message in the POP3 INBOX based on matching
	 * subject. Can be configured to remove message or leave it.
	 * 
	 * @param subject
	 *            Email subject to find. This case sensitive.
	 * @param deleteMessage
	 *            Control if the message should be removed or not.
	 * 
	 * @return String message if found.
	 * 
	 * @throws MessagingException
	 *             message cannot be processed.
	 * @throws IOException
	 *             message contents cannot be retrieved because of I/O issue.
	 */
	public String retriveMessage(String subject, boolean deleteMessage)
			throws MessagingException, IOException {
		try {
			// retrieve the messages
			Message[] messages = getMessages();
			// The first match found from the newest end is returned, so only that one copy is
			// deleted even if older messages share the subject.
			for (int i = messages.length - 1; i >= 0; i--) {
				String messageSubject = messages[i].getSubject();
				if (messageSubject != null && messageSubject.equals(subject)) {
					String mesgContent = getMesgContent(messages[i]);

					if (deleteMessage) {
						// Mark the message deleted.
						deleteMessage(messages[i]);
					}

					return mesgContent;
				}
			}

			// Returning null means no message had that exact, case-sensitive subject; null
			// subjects never match.
			return null;
		} finally {
			closeFolder(folder, true);
			disconnectStore(store);
		}
	}

	/**
	 * Check whether a message in the POP3 INBOX matches the given subject. Can
	 * be configured to remove message or leave it.
	 * 
	 * @param subject
	 *            Email subject to find. This case sensitive.
	 * @param deleteMessage
	 *            Control if the message should be removed or not.
	 * 
	 * @return true if a matching message was found.
	 * 
	 * @throws MessagingException
	 *             message cannot be processed.
	 * @throws IOException
	 *             message contents cannot be retrieved because of I/O issue.
	 */
	public boolean checkMessage(String subject, boolean deleteMessage)
			throws MessagingException, IOException {
		String mesg = retriveMessage(subject, deleteMessage);
		if (mesg != null)
			return true;
		else
			return false;
	}

	/**
	 * Mark a message as deleted - actually remove it when leaving POP3.
	 * 
	 * @param message
	 *            To mark as deleted.
	 * @throws MessagingException
	 *             message cannot be processed.
	 */
	public void deleteMessage(Message message) throws MessagingException {
		// Mark the message deleted.
		message.setFlag(Flags.Flag.DELETED, true);
	}

	/**
	 * POP3 has a single folder - the INBOX. Close the INBOX.
	 * 
	 * @param folder
	 *            to close.
	 * @param expunge
	 *            boolean.
	 * @throws MessagingException
	 *             message cannot be processed.
	 */
	public void closeFolder(Folder folder, boolean expunge)
			throws MessagingException {
		if (folder != null && folder.isOpen())
			folder.close(expunge);
	}

	/**
	 * Disconnect from the POP3 store.
	 * 
	 * @throws MessagingException
	 *             message cannot be processed.
	 */
	public void disconnectStore(Store store) throws MessagingException {
		if (store != null && store.isConnected())
			store.close();
	}

	/**
	 * Return a string representation of the message content.
	 * 
	 * @param message
	 *            to process.
	 * @return String message contents.
	 * @throws MessagingException
	 *             , IOException problem getting message contents.
	 */
	private String getMesgContent(Message message) throws IOException,
			MessagingException {
		ByteArrayOutputStream bos = null;
		ByteArrayInputStream bis = null;
		BufferedReader reader = null;

		try {
			bos = new java.io.ByteArrayOutputStream();

			// A null message gives an empty string rather than an exception.
			if (message != null)
				message.writeTo(bos);
			bis = new java.io.ByteArrayInputStream(bos.toByteArray());

			StringBuilder sb = new StringBuilder();
			String line = null;
			// The bytes are decoded with the platform default charset, and each line ends with
			// "\n" whatever the original line endings were.
			reader = new BufferedReader(new InputStreamReader(bis));

			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}

			return sb.toString();
		} finally {
			try {
				if (bos != null)
					bos.close();
			} catch (IOException ioe) {
				throw ioe;
			}

			try {
				if (bis != null)
					bis.close();
			} catch (IOException ioe) {
				throw ioe;
			}

			try {
				if (reader != null)
					reader.close();
			} catch (IOException ioe) {
				throw ioe;
			}
		}

	}
}
