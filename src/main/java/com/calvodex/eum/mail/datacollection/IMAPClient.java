/*
 * Reads mail from an IMAP or IMAPS mailbox through JavaMail for a monitor. Callers set the host,
 * ports, credentials, folder and options with the setters, then call a read method. Each read
 * method builds a session with getSession, connects a store with getStore, opens the folder
 * read-write with getFolder and fetches the newest messages with getMessages. The connected store
 * and open folder are kept in fields that deleteMessage and the close methods use, and each read
 * method closes the folder with expunge and disconnects the store in a finally block, so every
 * call makes its own connection.
 */
package com.calvodex.eum.mail.datacollection;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPSSLStore;
import com.sun.mail.imap.IMAPStore;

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

public class IMAPClient {

    private String imapHost = null;
    private int imapPort = 143;
    private int imapSslPort = 993;
    private String userName = "";
    private String password = "";
    /**
     * Name of the folder that getFolder opens.
     */
    private String mailbox = "Inbox";

    private boolean useImapS = false;
    /**
     * Number of newest messages to fetch; 0 or less, or a value not below the folder size, fetches
     * all of them.
     */
    private int mesgCount = 0;
    private boolean tlsEnabled = false;

    /**
     * Milliseconds; a value of 0 or less leaves the JavaMail default in place.
     */
    private int connectionTimeout = 60000;
    private int socketTimeout = 60000;
    /**
     * Set by getStore and getFolder and read by deleteMessage, closeFolder and disconnectStore;
     * they still refer to the last connection after it is closed.
     */
    private IMAPFolder folder = null;
    private Store store = null;

    public void setImapHost(String imapHost) {
        this.imapHost = imapHost;
    }

    public String getImapHost() {
        return this.imapHost;
    }

    public void setImapPort(int imapPort) {
        this.imapPort = imapPort;
    }

    public int getImapPort() {
        return this.imapPort;
    }

    public void setImapSslPort(int imapSslPort) {
        this.imapSslPort = imapSslPort;
    }

    public int getImapSslPort() {
        return this.imapSslPort;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserNAme() {
        return this.userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return this.password;
    }

    public void setImapS(boolean imapS) {
        this.useImapS = imapS;
    }

    public boolean getImapS() {
        return this.useImapS;
    }

    public void setTLS(boolean tls) {
        this.tlsEnabled = tls;
    }

    public boolean getTLS() {
        return this.tlsEnabled;
    }

    public void setMesgCount(int mesgCount) {
        this.mesgCount = mesgCount;
    }

    public int getMesgCount() {
        return this.mesgCount;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getConnectionTimeout() {
        return this.connectionTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public int getSocketTimeout() {
        return this.socketTimeout;
    }

    public void setFolderName(String mailbox) {
        this.mailbox = mailbox;
    }

    public String getFolderName() {
        return this.mailbox;
    }

    public Session getSession() {
        Properties props = new Properties();

        // For IMAPS the port comes from imapSslPort; otherwise no port property is set and
        // getStore passes imapPort at connect time.
        if (this.useImapS) {
            props.setProperty("mail.imap.ssl.enable", "true");
            props.setProperty("mail.imap.socketFactory.port", (new Integer(this.imapSslPort)).toString());
            props.setProperty("mail.imap.port", (new Integer(this.imapSslPort)).toString());
        }

        // STARTTLS is written either way, so this setting decides it rather than any default.
        if (this.tlsEnabled) {
            props.setProperty("mail.imap.starttls.enable", "true");
        } else {
            props.setProperty("mail.imap.starttls.enable", "false");
        }

        if (this.socketTimeout > 0) {
            props.setProperty("mail.imap.timeout", Integer.toString(this.socketTimeout));
            props.setProperty("mail.imaps.timeout", Integer.toString(this.socketTimeout));
        }

        if (this.connectionTimeout > 0) {
            props.setProperty("mail.imap.connectiontimeout", Integer.toString(this.connectionTimeout));
            props.setProperty("mail.imaps.connectiontimeout", Integer.toString(this.connectionTimeout));
        }

        // getInstance returns a new session on each call rather than the shared default session.
        Session session = Session.getInstance(props);

        return session;
    }

    public Store getStore(Session session) throws MessagingException {
        URLName url = null;

        if (this.useImapS) {
            // The credentials go into the URL and are passed again to connect with the host and
            // port; a failed login throws MessagingException from connect.
            url = new URLName("imaps", this.imapHost, this.imapSslPort, "", this.userName, this.password);
            this.store = new IMAPSSLStore(session, url);
            this.store.connect(this.imapHost, this.imapSslPort, this.userName, this.password);
        } else {
            url = new URLName("imap", this.imapHost, this.imapPort, "", this.userName, this.password);
            this.store = new IMAPStore(session, url);
            this.store.connect(this.imapHost, this.imapPort, this.userName, this.password);
        }
        return this.store;
    }

    public Folder getFolder() throws MessagingException {
        return getFolder(this.store);
    }

    public Folder getFolder(Store store) throws MessagingException {
        this.folder = (IMAPFolder) store.getFolder(this.mailbox);

        // READ_WRITE is needed because deleteMessage sets the DELETED flag and expunges in this
        // folder.
        this.folder.open(IMAPFolder.READ_WRITE);
        return this.folder;
    }


    public Message[] getMessages() throws MessagingException {
        return getMessages(this.store, this.folder);
    }

    public Message[] getMessages(Store store, Folder folder) throws MessagingException {
        Session session = this.getSession();

        // The store and folder arguments are replaced by a fresh connection here, so every call
        // logs in again and updates the store and folder fields.
        store = this.getStore(session);
        folder = (IMAPFolder) this.getFolder();

        Message[] messages = null;
        // Message numbers start at 1, so with mesgCount 10 and 25 messages this fetches numbers 16
        // through 25.
        if (this.mesgCount > 0 && this.mesgCount < folder.getMessageCount()) {
            messages = folder.getMessages((folder.getMessageCount() - this.mesgCount + 1), folder.getMessageCount());
        } else {
            messages = folder.getMessages();
        }
        return messages;
    }


    public Object[] readMessages() throws MessagingException, IOException {
        try {
            ArrayList<String> mesg = new ArrayList<String>();
            Message[] messages = this.getMessages();
            // Walks from the end of the array so the newest fetched message comes first in the
            // result.
            for (int i = messages.length - 1; i >= 0; i--) {

                String mesgContent = this.getMesgContent(messages[i]);
                mesg.add(mesgContent);
            }
            return mesg.toArray();
        }
        finally {
            // Closing with expunge true removes any messages flagged as deleted.
            this.closeFolder(this.folder, true);
            this.disconnectStore(this.store);
        }
    }



    public Object[] readSubject() throws MessagingException {
        try {
            ArrayList<String> mesg = new ArrayList<String>();
            Message[] messages = this.getMessages();
            for (int i = messages.length - 1; i >= 0; i--) {

                String subject = messages[i].getSubject();
                mesg.add(subject);
            }
            return mesg.toArray();
        }
        finally {
            this.closeFolder(this.folder, true);
            this.disconnectStore(this.store);

        }
    }

    public String retriveMessage(String subject, boolean deleteMessage) throws MessagingException, IOException {
        try {
            Message[] messages = this.getMessages();

            // Searches newest first and stops at the first subject that matches exactly,
            // case-sensitively, so only that one message is read or deleted; a null subject finds
            // nothing and returns null.
            for (int i = messages.length - 1; i >= 0; i--) {
                // messages without a subject are skipped
                if (subject != null && subject.equals(messages[i].getSubject())) {
                    String mesgContent = this.getMesgContent(messages[i]);
                    if (deleteMessage) {
                        // The content is read before the delete, and the method returns right
                        // after, so the renumbering caused by the expunge does not disturb the
                        // loop.
                        this.deleteMessage(messages[i]);
                    }
                    return mesgContent;
                }
            }
            return null;
        }
        finally {
            this.closeFolder(this.folder, true);
            this.disconnectStore(this.store);

        }
    }


    public boolean checkMessage(String subject, boolean deleteMessage) throws MessagingException, IOException {

        // Returns true whenever a matching message existed, since getMesgContent returns a string
        // even for an empty message; the message is also deleted when deleteMessage is true.
        String mesg = this.retriveMessage(subject, deleteMessage);
        if (mesg != null) {
            return true;
        }
        return false;
    }


    public void deleteMessage(Message message) throws MessagingException {
        message.setFlag(Flags.Flag.DELETED, true);
        // Expunging at once removes the message from the server and renumbers the remaining
        // messages in the folder.
        this.folder.expunge();
    }

    public void closeFolder(Folder folder, boolean expunge) throws MessagingException {
        // A null or already closed folder is ignored, so the finally blocks can call this after a
        // failed connect.
        if (folder != null && folder.isOpen()) {

            folder.close(expunge);
        }
    }


    public void disconnectStore(Store store) throws MessagingException {
        // A null or disconnected store is ignored, for the same reason as in closeFolder.
        if (store != null && store.isConnected()) {

            store.close();
        }
    }


    private String getMesgContent(Message message) throws IOException, MessagingException {
        ByteArrayOutputStream bos = null;
        ByteArrayInputStream bis = null;
        BufferedReader reader = null;
        try {
            bos = new ByteArrayOutputStream();
            if (message != null) {
                // writeTo outputs the whole raw message, headers and body; a null message yields
                // an empty string.
                message.writeTo(bos);
            }

            bis = new ByteArrayInputStream(bos.toByteArray());
            StringBuilder sb = new StringBuilder();
            String line = null;
            // Decodes with the platform default charset and rewrites every line ending as "\n", so
            // the result can differ byte for byte from the message source.
            reader = new BufferedReader(new InputStreamReader(bis));

            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }

            return sb.toString();
        }
        finally {
            try {
                // The returned string is already built, and closing these in-memory streams does
                // not change it.
                if (bos != null) {
                    bos.close();
                }

            } catch (IOException e) {
                throw e;
            }

            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                throw e;
            }

            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                throw e;
            }
        }


    }





}
