/*
 * Runs SSL_CERT discovery and the SSL_CERT data collector against several loopback endpoints and
 * checks the availability, error code and certificate fields each case yields. The endpoints are
 * two openssl s_server instances with different self-signed localhost certificates, a plain
 * listener that answers with HTTP 400, a listener that drops the connection, and a port with
 * nothing on it. All servers start once in startServers, are shared through static fields and are
 * stopped in stopServers. collect merges each test's settings over a fixed base config.
 */
package com.calvodex.eum.sslceritificate.datacollection;

import static com.calvodex.eum.net.NetTestSupport.attr;
import static com.calvodex.eum.net.NetTestSupport.config;
import static com.calvodex.eum.net.NetTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.net.NetTestSupport;

/**
 * SSL certificate monitor against openssl s_server with self-signed certificates (without
 * OCSP/CRL addresses) on free loopback ports.
 */
public class SSLCertificateDataCollectorTest {

	/**
	 * Shared by all tests and filled in startServers. thumbprint and otherThumbprint are hex SHA-1
	 * fingerprints without colons, and notAfter is cert.pem's expiry in epoch milliseconds.
	 */
	static File dir;
	static Process server, otherServer;
	static ServerSocket plain;
	static int port, otherPort;
	static long notAfter;
	static String thumbprint, otherThumbprint;

	@BeforeClass
	public static void startServers() throws Exception {
		dir = Files.createTempDirectory("sslcert").toFile();
		thumbprint = makeCertificate("cert");
		otherThumbprint = makeCertificate("other");
		// The expiry is read back from the PEM so that assertions can compare it exactly and can
		// build a current time just past it.
		notAfter = java.security.cert.CertificateFactory.getInstance("X.509").generateCertificates(new java.io.FileInputStream(new File(dir, "cert.pem")))
				.toArray(new java.security.cert.X509Certificate[0])[0].getNotAfter().getTime();
		port = NetTestSupport.freePort();
		// -www makes s_server answer an HTTP GET with a status page, so a client that completes
		// the handshake and sends a request gets a reply.
		server = NetTestSupport.startServer("127.0.0.1", port, "openssl", "s_server", "-accept", "127.0.0.1:" + port, "-cert", dir + "/cert.pem", "-key", dir + "/cert.key", "-www", "-quiet");
		otherPort = NetTestSupport.freePort();
		otherServer = NetTestSupport.startServer("127.0.0.1", otherPort, "openssl", "s_server", "-accept", "127.0.0.1:" + otherPort, "-cert", dir + "/other.pem", "-key", dir + "/other.key", "-www", "-quiet");
		// A plain HTTP service: answers whatever arrives with an HTTP error.
		plain = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		// Serves one connection at a time: it reads up to 1024 bytes once, writes a fixed 400
		// reply and closes. Every exception is swallowed, including the one accept throws after
		// plain.close(), and the loop ends once the socket is closed. It is a daemon thread, so it
		// does not keep the JVM alive.
		Thread t = new Thread() {
			public void run() {
				while (!plain.isClosed()) {
					try {
						Socket s = plain.accept();
						s.getInputStream().read(new byte[1024]);
						OutputStream out = s.getOutputStream();
						out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
						out.flush();
						s.close();
					} catch (Exception e) {
						// closed
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Self-signed certificate for localhost valid 30 days; returns its SHA-1 fingerprint in hex.
	 */
	private static String makeCertificate(String name) throws Exception {
		run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=localhost/O=TestOrg/OU=QA", "-addext",
				"subjectAltName=DNS:localhost,IP:127.0.0.1", "-days", "30", "-keyout", dir + "/" + name + ".key", "-out", dir + "/" + name + ".pem");
		String fp = run("openssl", "x509", "-in", dir + "/" + name + ".pem", "-noout", "-fingerprint", "-sha1");
		// openssl prints a line such as SHA1 Fingerprint=AB:CD:EF, so taking the text after '='
		// and removing the colons gives ABCDEF.
		return fp.substring(fp.indexOf('=') + 1).trim().replace(":", "");
	}

	@AfterClass
	public static void stopServers() throws Exception {
		NetTestSupport.stop(server);
		NetTestSupport.stop(otherServer);
		plain.close();
	}

	/**
	 * The base entries mid 61, locid 3 and retryDelay 0 go in first, and putAll lets the caller's
	 * pairs replace them.
	 */
	private static HashMap collect(String... keyValues) {
		Hashtable config = config("mid", "61", "locid", "3", "retryDelay", "0");
		config.putAll(config(keyValues));
		return ObjectHolder.getDCInstance("SSL_CERT").startDatacollection(config);
	}

	@Test
	public void discoveryReadsTheCertificate() {
		// Discovery uses its own mid 60 and leaves trust checking at its default, under which this
		// self-signed certificate is still reported available.
		HashMap result = ObjectHolder.getDiscoveryInstance("SSL_CERT").discover(config("mid", "60", "domain", "localhost", "port", String.valueOf(port)));
		String xml = (String) result.get("xmlResponse");
		assertEquals(xml, 1, result.get("availability"));
		assertEquals(0, result.get("errorcode"));
		assertEquals(true, result.get("isHostNameMatched"));
		// The expected subject lists the -subj parts in reverse order. The certificate is
		// self-signed, so issuer and subject are the same.
		assertEquals("OU=QA,O=TestOrg,CN=localhost", result.get("certSubject"));
		assertEquals("OU=QA,O=TestOrg,CN=localhost", result.get("certIssuer"));
		assertEquals(thumbprint, result.get("certThumbprint"));
		assertEquals(notAfter, result.get("certAfterDate"));
		long daysLeft = (Long) result.get("certDaysLeft");
		// The certificate was made with 30 days of validity moments before, so either whole-day
		// count is accepted.
		assertTrue("days left " + daysLeft, daysLeft == 29 || daysLeft == 30);
		assertEquals("localhost", attr(xml, "certGetterCN"));
		assertEquals("TestOrg", attr(xml, "certIssuerO"));
		assertEquals("QA", attr(xml, "certGetterOU"));
		assertEquals("true", attr(xml, "discovery"));
		assertTrue(xml, attr(xml, "certChain").contains(thumbprint));
	}

	@Test
	public void certificateChecksFailWithTheirCodes() {
		// The host name is checked against the DNS names of the certificate only.
		HashMap mismatch = collect("domain", "127.0.0.1", "port", String.valueOf(port));
		assertEquals(0, mismatch.get("availability"));
		assertEquals(6002, mismatch.get("errorcode"));
		assertEquals(false, mismatch.get("isHostNameMatched"));
		// Same host, but ignoreHostNameError turns the mismatch into error code 0.
		assertEquals(0, collect("domain", "127.0.0.1", "port", String.valueOf(port), "ignoreHostNameError", "true").get("errorcode"));

		// A current time one second after notAfter gives error 6005, and days left is expected as
		// 0 rather than negative.
		HashMap expired = collect("domain", "localhost", "port", String.valueOf(port), "userCurrentTime", String.valueOf(notAfter + 1000));
		assertEquals(0, expired.get("availability"));
		assertEquals(6005, expired.get("errorcode"));
		assertEquals(0L, expired.get("certDaysLeft"));

		// A self-signed certificate is not trusted by the JVM's CAs.
		HashMap untrusted = collect("domain", "localhost", "port", String.valueOf(port), "ignoreTrust", "false");
		assertEquals(0, untrusted.get("availability"));
		assertEquals(6009, untrusted.get("errorcode"));
	}

	@Test
	public void blacklistedCertificateIs6008() throws Exception {
		// The blacklist is read once per JVM from eum.home/conf, so this runs in a JVM of its own.
		File home = new File(dir, "home");
		new File(home, "conf").mkdirs();
		// The entry is written in lowercase while the reported thumbprints are uppercase, so a
		// match here shows the comparison does not depend on case.
		Files.write(new File(home, "conf/sslcertificateblacklist.json").toPath(), Arrays.asList("[\"" + otherThumbprint.toLowerCase() + "\"]"));
		String[] listed = { "mid=62", "domain=localhost", "port=" + otherPort, "retry=false" };
		String[] notListed = { "mid=63", "domain=localhost", "port=" + port, "retry=false" };
		// Both checks run in one new JVM with eum.home pointing at the temporary home. The
		// assertions read the results in the order the two configs are given.
		java.util.List<String> xml = NetTestSupport.collectInNewJvm(Collections.<String>emptyList(), Arrays.asList("-Deum.home=" + home), "SSL_CERT", listed, notListed);
		assertEquals(xml.get(0), "6008", attr(xml.get(0), "error_code"));
		assertEquals("0", attr(xml.get(0), "availability"));
		assertEquals(xml.get(1), "1", attr(xml.get(1), "availability"));
	}

	@Test
	public void plainServiceIs6001DroppedHandshakeIs6003AndClosedPortIs5301() throws Exception {
		// The plain listener speaks HTTP, so the TLS handshake cannot complete and 6001 is
		// expected.
		HashMap plainResult = collect("domain", "localhost", "port", String.valueOf(plain.getLocalPort()));
		assertEquals(0, plainResult.get("availability"));
		assertEquals(6001, plainResult.get("errorcode"));
		// Accepts exactly one connection and closes it at once, so the handshake is cut off. Retry
		// is off because a second attempt would find no thread accepting.
		ServerSocket dropping = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		try {
			new Thread() {
				public void run() {
					try {
						dropping.accept().close();
					} catch (Exception e) {
						// closed
					}
				}
			}.start();
			HashMap dropped = collect("domain", "localhost", "port", String.valueOf(dropping.getLocalPort()), "retry", "false");
			assertEquals(0, dropped.get("availability"));
			assertEquals(6003, dropped.get("errorcode"));
		} finally {
			dropping.close();
		}
		// A free port has no listener, so the connection is refused. The XML carries a message key
		// rather than text.
		HashMap closed = collect("domain", "localhost", "port", String.valueOf(NetTestSupport.freePort()));
		String xml = (String) closed.get("xmlResponse");
		assertEquals(0, closed.get("availability"));
		assertEquals(5301, closed.get("errorcode"));
		assertEquals("am.webclient.eum.errorcode.5301", attr(xml, "script_message"));
	}
}
