/*
 * Runs the MAIL, SMTP, POP and IMAP collectors against real mail servers that a shell script
 * starts once per class on free loopback ports, and checks attributes of the XML each one returns.
 * The MAIL check sends a message over SMTP and fetches it back over POP3 or IMAP, and the Maildir
 * on disk is then searched to confirm the fetched message was deleted. Other tests cover closed
 * ports, a wrong password, a subject no mail has, and two overlapping fetch checks against a
 * scripted empty-mailbox server, where each check must keep its own results.
 */
package com.calvodex.eum.mail.datacollection;

import static com.calvodex.eum.TestSupport.attrAfterSpace;
import static com.calvodex.eum.TestSupport.freePort;
import static com.calvodex.eum.TestSupport.runScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.Util;

/**
 * MAIL, SMTP, POP and IMAP monitors against a private Postfix and Dovecot on 127.0.0.1, started by
 * src/test/resources/mailservers.sh (Debian postfix, dovecot-imapd, dovecot-pop3d; run as root).
 */
public class MailServerDataCollectorTest {

	private static final String USER = "mailtest";
	private static final String PASSWORD = "Mt-s3cret";
	private static File dir;
	private static File script;
	private static int smtpPort, imapPort, popPort;

	@BeforeClass
	public static void startServers() throws Exception {
		// The start command copies the home tree into eum.home; the test home gets the one file
		// the SMTP job reads from it.
		File ftp = new File(System.getProperty("eum.home"), "ftp-downloads");
		// Files.copy does not create missing parent directories, so the folder is made first;
		// REPLACE_EXISTING lets a rerun overwrite an earlier copy.
		ftp.mkdirs();
		Files.copy(new File("home/ftp-downloads/mailserver-test.txt").toPath(), new File(ftp, "mailserver-test.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);

		// The temp directory holds the servers' state and the Maildir that mailboxHolds reads, and
		// stopServers passes the same path back to the script.
		dir = Files.createTempDirectory("eum-mail").toFile();
		script = new File(MailServerDataCollectorTest.class.getResource("/mailservers.sh").toURI());
		smtpPort = freePort();
		imapPort = freePort();
		popPort = freePort();
		runScript(script, "start", dir.getPath(), "" + smtpPort, "" + imapPort, "" + popPort, USER, PASSWORD);
	}

	@AfterClass
	public static void stopServers() throws Exception {
		// dir is null only when startServers failed before creating it, and then there is nothing
		// to stop.
		if (dir != null) {
			runScript(script, "stop", dir.getPath());
		}
	}

	@Test
	public void mailIsSentAndFetchedByPopAndImap() throws Exception {
		// fetchType 1 = POP3 (with the attachment), 2 = IMAP (plain text mail)
		for (String fetchType : new String[] { "1", "2" }) {
			// Only the POP3 round sends an attachment, so fileAttachmentReceived is expected to be
			// true for fetchType 1 and false for fetchType 2.
			boolean attach = fetchType.equals("1");
			// System.nanoTime makes each subject unique, so the fetch cannot match a message left
			// behind by an earlier round or run.
			String subject = "EUM mail check " + fetchType + " " + System.nanoTime();
			Hashtable config = mailConfig(fetchType, subject);
			config.put("sendFileAttachment", "" + attach);
			config.put("attachmentFileName", "eum-attachment.txt");

			String xml = xml(ObjectHolder.getDCInstance("MAIL").startDatacollection(config));

			assertEquals(xml, "1", attrAfterSpace(xml, "availability"));
			assertEquals(xml, "0", attrAfterSpace(xml, "error_code"));
			// The times only need to be non-negative: POP3WorkerThread clamps a negative delay to
			// 0, and the delay stays 0 when the server supplies no received date.
			assertTrue(xml, Long.parseLong(attrAfterSpace(xml, "smtpRespTime")) >= 0);
			assertTrue(xml, Long.parseLong(attrAfterSpace(xml, "mailRespTime")) >= 0);
			assertEquals(xml, "" + attach, attrAfterSpace(xml, "fileAttachmentReceived"));
			if (attach) {
				assertEquals(xml, "eum-attachment.txt", attrAfterSpace(xml, "receivedFileAttachmentName"));
			}
			// A successful fetch deletes the matched message, so no file in Maildir new or cur may
			// still contain the subject.
			assertFalse("the fetched mail is deleted", mailboxHolds(subject));
		}
	}

	@Test
	public void smtpConnectCheckAndClosedPorts() throws Exception {
		Hashtable config = new Hashtable();
		config.put("mt", "SMTP");
		config.put("mid", "301");
		config.put("a", "127.0.0.1");
		config.put("port", "" + smtpPort);
		config.put("t", "10");
		HashMap result = ObjectHolder.getDCInstance("SMTP").startDatacollection(config);
		// availability is read here as the Integer in the result map, and elsewhere as text from
		// the XML.
		assertEquals(xml(result), 1, result.get("availability"));
		assertEquals(xml(result), "0", attrAfterSpace(xml(result), "error_code"));

		// A fresh free port has no listener, so the connect is refused; POP3WorkerThread maps
		// "Connection refused" to 5309.
		int closed = freePort();
		config.put("port", "" + closed);
		String xml = xml(ObjectHolder.getDCInstance("SMTP").startDatacollection(config));
		assertEquals(xml, "0", attrAfterSpace(xml, "availability"));
		assertEquals(xml, "5309", attrAfterSpace(xml, "error_code"));

		// MAIL stops at the closed SMTP port; with SMTP up, a closed POP3 port fails the fetch
		config = mailConfig("1", "EUM closed port " + System.nanoTime());
		// port is the SMTP port, so the MAIL check fails at sending and never reaches the fetch.
		config.put("port", "" + closed);
		xml = xml(ObjectHolder.getDCInstance("MAIL").startDatacollection(config));
		assertEquals(xml, "0", attrAfterSpace(xml, "availability"));
		assertEquals(xml, "5309", attrAfterSpace(xml, "error_code"));
		config = mailConfig("1", "EUM closed port " + System.nanoTime());
		// fsport is the fetch port: SMTP works here and only the POP3 connect is refused, which
		// gives the same 5309.
		config.put("fsport", "" + closed);
		xml = xml(ObjectHolder.getDCInstance("MAIL").startDatacollection(config));
		assertEquals(xml, "0", attrAfterSpace(xml, "availability"));
		assertEquals(xml, "5309", attrAfterSpace(xml, "error_code"));
	}

	@Test
	public void fetchWithWrongPasswordOrUnknownSubjectFails() throws Exception {
		// A wrong fetch password fails the login with AuthenticationFailedException, which
		// POP3WorkerThread maps to 5502 unless the text says the mailbox is locked.
		for (String fetchType : new String[] { "1", "2" }) {
			Hashtable config = mailConfig(fetchType, "EUM wrong password " + System.nanoTime());
			config.put("fsPassword", "wrong");
			String xml = xml(ObjectHolder.getDCInstance("MAIL").startDatacollection(config));
			assertEquals(xml, "0", attrAfterSpace(xml, "availability"));
			assertEquals(xml, "5502", attrAfterSpace(xml, "error_code"));
		}
		// POP alone, for a subject no mail has
		Hashtable config = new Hashtable();
		config.put("mt", "POP");
		config.put("mid", "302");
		config.put("a", "127.0.0.1");
		config.put("port", "" + popPort);
		config.put("userName", USER);
		config.put("password", PASSWORD);
		config.put("mailSubject", "EUM never sent " + System.nanoTime());
		config.put("t", "10");
		// ct is only checked to come back unchanged in the XML.
		config.put("ct", "1797000000000");
		// The login succeeds but no message matches, so the worker takes its not-found branch with
		// 5507; resolvedip is already set by the host lookup before the connect.
		String xml = xml(ObjectHolder.getDCInstance("POP").startDatacollection(config));
		assertEquals(xml, "0", attrAfterSpace(xml, "availability"));
		assertEquals(xml, "5507", attrAfterSpace(xml, "error_code"));
		assertEquals(xml, "127.0.0.1", attrAfterSpace(xml, "resolvedip"));
		assertEquals(xml, "1797000000000", attrAfterSpace(xml, "ct"));
	}

	@Test
	public void concurrentFetchChecksReportTheirOwnMessageAndAddress() throws Exception {
		// One check finds no mail on a stand-in server on 127.0.0.2 and, while it closes the
		// folder, a check with a wrong password on 127.0.0.1 runs to its end.
		for (String mt : new String[] { "POP", "IMAP" }) {
			boolean imap = mt.equals("IMAP");
			try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.2"))) {
				// closing opens once the first check sends QUIT or CLOSE; release holds the reply
				// to that command until the second check has finished.
				CountDownLatch closing = new CountDownLatch(1), release = new CountDownLatch(1);
				new Thread(() -> emptyMailbox(server, imap, closing, release)).start();
				Hashtable config = new Hashtable();
				config.put("mt", mt);
				config.put("mid", "303");
				config.put("a", "127.0.0.2");
				config.put("port", "" + server.getLocalPort());
				config.put("userName", USER);
				config.put("password", PASSWORD);
				config.put("t", "10");
				// The first check runs on its own thread, so this thread can run the second check
				// while the first is blocked closing its folder.
				FutureTask<HashMap> first = new FutureTask<>(() -> ObjectHolder.getDCInstance(mt).startDatacollection(config));
				new Thread(first).start();
				closing.await();
				// other copies config and changes only the address, port and password, so both
				// checks share the same mt and mid 303.
				Hashtable other = new Hashtable(config);
				other.put("a", "127.0.0.1");
				other.put("port", "" + (imap ? imapPort : popPort));
				other.put("password", "wrong");
				String xml = xml(ObjectHolder.getDCInstance(mt).startDatacollection(other));
				release.countDown();
				// The second check must report its own 5502 message, not the 5507 of the check it
				// overlapped.
				assertEquals(xml, Util.getApmErrKey(5502), attrAfterSpace(xml, "script_message"));
				xml = xml(first.get());
				// release was counted down above, so the first check can now finish closing and
				// return its not-found result.
				assertEquals(xml, "5507", attrAfterSpace(xml, "error_code"));
				assertEquals(xml, Util.getApmErrKey(5507), attrAfterSpace(xml, "script_message"));
				assertEquals(xml, "127.0.0.2", attrAfterSpace(xml, "resolvedip"));
			}
		}
	}

	/**
	 * Serves POP3 or IMAP sessions on an empty mailbox for any login, until the server socket
	 * closes; the reply to the command that closes the folder (QUIT, CLOSE) waits for release.
	 */
	private static void emptyMailbox(ServerSocket server, boolean imap, CountDownLatch closing, CountDownLatch release) {
		try {
			// Only an exception ends this loop: accept fails once the test's try-with-resources
			// closes the server socket, and the catch below swallows that.
			while (true) {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
					Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.US_ASCII);
					out.write(imap ? "* OK ready\r\n" : "+OK ready\r\n");
					out.flush();
					// The update clause flushes after every reply, so each command gets its answer
					// before the next line is read.
					for (String line; (line = in.readLine()) != null; out.flush()) {
						// Appending " -" guarantees at least two words, so word[1] exists even for
						// a bare IMAP tag; for example "A1" becomes ["A1", "-"].
						String[] word = (line + " -").split(" ");
						String command = (imap ? word[1] : word[0]).toUpperCase();
						// countDown signals the test before await blocks, so the reply to the
						// closing command is held until release.
						if (command.equals(imap ? "CLOSE" : "QUIT")) {
							closing.countDown();
							release.await();
						}
						if (imap) {
							// IMAP sends untagged data only for CAPABILITY and for SELECT, where 0
							// EXISTS reports an empty mailbox, then a tagged OK for every command.
							out.write(command.equals("CAPABILITY") ? "* CAPABILITY IMAP4rev1\r\n" : command.equals("SELECT") ? "* 0 EXISTS\r\n" : "");
							out.write(word[0] + " OK done\r\n");
						} else {
							// POP3 answers STAT with 0 messages and 0 octets, refuses CAPA with
							// -ERR, and answers every other command with +OK, which accepts any
							// login.
							out.write(command.equals("STAT") ? "+OK 0 0\r\n" : command.equals("CAPA") ? "-ERR\r\n" : "+OK\r\n");
						}
					}
				}
			}
		} catch (Exception e) {
			// the server socket is closed
		}
	}

	/**
	 * fsport selects popPort for fetchType 1 and imapPort otherwise, and toEmailId addresses the
	 * local mailbox user that the fetch logs in as.
	 */
	private static Hashtable mailConfig(String fetchType, String subject) {
		Hashtable config = new Hashtable();
		config.put("mt", "MAIL");
		config.put("mid", "300");
		config.put("locid", "7");
		config.put("a", "127.0.0.1");
		config.put("port", "" + smtpPort);
		config.put("t", "10");
		config.put("fetchEnabled", "true");
		config.put("fetchType", fetchType);
		config.put("toEmailId", USER + "@localhost");
		config.put("mailSubject", subject);
		config.put("fsHost", "127.0.0.1");
		config.put("fsport", "" + (fetchType.equals("1") ? popPort : imapPort));
		config.put("fsSSLEnabled", "false");
		config.put("fsUserName", USER);
		config.put("fsPassword", PASSWORD);
		return config;
	}

	private static boolean mailboxHolds(String subject) throws Exception {
		for (String sub : new String[] { "new", "cur" }) {
			// listFiles returns null when the directory does not exist, and that case is scanned
			// as an empty list.
			File[] files = new File(dir, "mail/" + USER + "/Maildir/" + sub).listFiles();
			for (File f : files == null ? new File[0] : files) {
				if (new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("Subject: " + subject)) {
					return true;
				}
			}
		}
		return false;
	}

	private static String xml(HashMap result) {
		return (String) result.get("xmlResponse");
	}
}
