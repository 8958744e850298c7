/*
 * Tests OCSPTrustManager against a PKI built with openssl and keytool in a temp directory. A CA
 * goes into a PKCS12 trust store, three leaves are signed by it, and a loopback HTTP responder
 * serves one prebuilt OCSP answer that marks one leaf revoked. The JVM trust-store properties are
 * set only around the trust-manager calls and are cleared again in finally. So the first trust
 * manager is built while the test CA is trusted, and the one built after clearing is not.
 */
package com.calvodex.eum.sslceritificate.datacollection;

import static com.calvodex.eum.net.NetTestSupport.run;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

import com.calvodex.eum.net.NetTestSupport;
import com.sun.net.httpserver.HttpServer;

/**
 * A test CA in the JVM trust store (javax.net.ssl.trustStore, set for this test only) and leaf
 * certificates of it: without OCSP address, with the OCSP address of a closed port, and with the
 * address of a loopback responder that answers "revoked" (a response made offline by openssl).
 */
public class OCSPTrustManagerTest {

	@Test
	public void trustsTheJvmCasAndRejectsRevokedCertificates() throws Exception {
		File dir = Files.createTempDirectory("ocsp").toFile();
		run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=Calvodex Test CA", "-days", "2", "-keyout", dir + "/ca.key", "-out", dir + "/ca.pem");
		run(System.getProperty("java.home") + "/bin/keytool", "-importcert", "-noprompt", "-alias", "ca", "-file", dir + "/ca.pem", "-keystore", dir + "/trust.p12",
				"-storetype", "PKCS12", "-storepass", "changeit");
		// Bound to port 0 so the OS picks a free port. It is created before the leaves because the
		// revoked leaf's OCSP URL needs that port, and it is started only once its handler exists.
		HttpServer responder = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		X509Certificate ca = load(dir + "/ca.pem");
		X509Certificate plain = leaf(dir, "plain", null);
		X509Certificate unreachable = leaf(dir, "unreachable", "http://127.0.0.1:" + NetTestSupport.freePort() + "/");
		X509Certificate revoked = leaf(dir, "revoked", "http://127.0.0.1:" + responder.getAddress().getPort() + "/");
		// The responder's answer for the revoked leaf, made from a CA index that lists it revoked.
		run("openssl", "ocsp", "-issuer", dir + "/ca.pem", "-cert", dir + "/revoked.pem", "-reqout", dir + "/req.der", "-no_nonce");
		// The index file wants the serial in uppercase hex with an even number of digits, so an
		// odd-length value such as ABC becomes 0ABC.
		String serial = revoked.getSerialNumber().toString(16).toUpperCase();
		serial = serial.length() % 2 == 1 ? "0" + serial : serial;
		// Two-digit-year UTC time, as the index file uses it. The expiry column is the leaf's
		// notAfter and the revocation column is one hour (3600000 ms) before now.
		SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		Files.write(new File(dir, "index.txt").toPath(), Arrays.asList("R\t" + utc.format(revoked.getNotAfter()) + "\t" + utc.format(new Date(System.currentTimeMillis() - 3600000))
				+ "\t" + serial + "\tunknown\t/CN=localhost"));
		// openssl answers the saved request and signs the answer with the CA key as responder. The
		// request was made with -no_nonce, so the answer is not tied to one request's nonce and
		// the handler can return these bytes to every query.
		run("openssl", "ocsp", "-index", dir + "/index.txt", "-rsigner", dir + "/ca.pem", "-rkey", dir + "/ca.key", "-CA", dir + "/ca.pem", "-reqin", dir + "/req.der",
				"-respout", dir + "/resp.der", "-ndays", "1");
		final byte[] answer = Files.readAllBytes(new File(dir, "resp.der").toPath());
		// Every path and method gets the same DER bytes, with status 200 and the OCSP content
		// type.
		responder.createContext("/", ex -> {
			ex.getResponseHeaders().add("Content-Type", "application/ocsp-response");
			ex.sendResponseHeaders(200, answer.length);
			OutputStream out = ex.getResponseBody();
			out.write(answer);
			out.close();
		});
		responder.start();
		// Set just before the first OCSPTrustManager is built, so that instance is created while
		// the configured trust store holds the test CA.
		System.setProperty("javax.net.ssl.trustStore", dir + "/trust.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		try {
			OCSPTrustManager tm = new OCSPTrustManager();
			tm.checkServerTrusted(new X509Certificate[] { plain, ca }, "RSA");
			// A lone leaf whose OCSP URL points at a port with no listener is expected to pass, so
			// an unreachable responder does not lead to rejection.
			tm.checkServerTrusted(new X509Certificate[] { unreachable }, "RSA");
			try {
				// This chain has the same shape as the accepted plain one. The responder's revoked
				// answer is what the test expects to turn into a CertificateException.
				tm.checkServerTrusted(new X509Certificate[] { revoked, ca }, "RSA");
				fail("revoked certificate trusted");
			} catch (CertificateException expected) {
			}
			// With the properties cleared, the next instance is built without the test trust
			// store, and the plain chain of the test CA is expected to be rejected.
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			try {
				new OCSPTrustManager().checkServerTrusted(new X509Certificate[] { plain, ca }, "RSA");
				fail("certificate of an unknown CA trusted");
			} catch (CertificateException expected) {
			}
		} finally {
			// Repeated here so that a failure before the inner clearing still leaves the
			// properties unset for later tests. stop(0) closes the responder without waiting.
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			responder.stop(0);
		}
	}

	/**
	 * Issues a one-day leaf for CN localhost signed by the test CA and writes name.key, name.csr,
	 * name.ext and name.pem into dir. With a null ocspUrl the extension file's second line is
	 * empty and the leaf gets no OCSP address. -CAcreateserial creates the CA serial file when it
	 * is absent.
	 */
	private static X509Certificate leaf(File dir, String name, String ocspUrl) throws Exception {
		run("openssl", "req", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=localhost", "-keyout", dir + "/" + name + ".key", "-out", dir + "/" + name + ".csr");
		Files.write(new File(dir, name + ".ext").toPath(),
				Arrays.asList("subjectAltName=DNS:localhost", ocspUrl == null ? "" : "authorityInfoAccess=OCSP;URI:" + ocspUrl));
		run("openssl", "x509", "-req", "-in", dir + "/" + name + ".csr", "-CA", dir + "/ca.pem", "-CAkey", dir + "/ca.key", "-CAcreateserial", "-days", "1",
				"-extfile", dir + "/" + name + ".ext", "-out", dir + "/" + name + ".pem");
		return load(dir + "/" + name + ".pem");
	}

	/**
	 * Parses one X.509 certificate from the file and closes the stream even if parsing throws.
	 */
	private static X509Certificate load(String file) throws Exception {
		FileInputStream in = new FileInputStream(file);
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		} finally {
			in.close();
		}
	}
}
