/*
 * Drives the agent end to end as separate JVMs. Each test copies the home tree into a temporary
 * directory, writes free HTTP and HTTPS ports into conf/eumPorts.conf and starts Starter there
 * through java(). The first test waits for the start banner, queries the servlets over HTTP and
 * HTTPS, and checks that a second start exits with 0 and leaves eum.lck in place. It then runs
 * EUMShutdown and expects the agent to exit with 0 and remove the lock. The second test points
 * modules.conf at NoSuchModule and expects exit code 1.
 */
package com.calvodex.eum.agent.startup;

import static com.calvodex.eum.TestSupport.copyTree;
import static com.calvodex.eum.TestSupport.freeWildcardPort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

/**
 * Starts the agent from its home tree as its own process, calls its servlets and stops it with EUMShutdown.
 */
public class AgentStartStopTest {

	@Test
	public void agentStartsServesItsServletsAndStops() throws Exception {
		File home = Files.createTempDirectory("eumhome").toFile();
		copyTree(Paths.get("home"), home.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		int port = freeWildcardPort();
		int httpsPort = freeWildcardPort();
		try (FileWriter w = new FileWriter(new File(home, "conf/eumPorts.conf"))) {
			w.write("eum.http.port=" + port + "\neum.https.port=" + httpsPort + "\n");
		}
		Process agent = java(home, "com.calvodex.eum.agent.startup.Starter").start();
		BufferedReader out = new BufferedReader(new InputStreamReader(agent.getInputStream()));
		String line;
		// If the process dies before printing the banner, readLine returns null and the next
		// assertion fails instead of the loop hanging.
		while ((line = out.readLine()) != null && !line.contains("[ Started Successfully ]")) {
		}
		assertTrue("agent did not start", line != null);
		assertTrue(new File(home, "eum.lck").exists());
		assertTrue(new File(home, "logs").isDirectory());
		String base = "http://127.0.0.1:" + port + "/monitoragent/";

		// The callback parameter asks for JSONP, so the body must be cb( wrapped around a JSON
		// object.
		String card = http(base + "reportcard?callback=cb", null);
		assertTrue(card, card.startsWith("cb({\"length\":") && card.contains("Memory"));
		String noc = http(base + "nocmetrics?callback=cb&location_id=9", null);
		assertTrue(noc, noc.contains("\"used_Disk_Percent\":") && noc.contains("\"location_id\":\"9\""));
		assertTrue(http(base + "dc", null).contains("error_code=\"5107\""));
		String ping = "<?xml version=\"1.0\"?><UC mt=\"PING\" mid=\"7001\" locid=\"1\" ct=\"0\"><C a=\"127.0.0.1\" mid=\"7001\" pc=\"2\"/></UC>";
		String report = http(base + "dc", "urlinfo=" + URLEncoder.encode(ping, "UTF-8"));
		assertTrue(report, report.contains("mid=\"7001\"") && report.contains("availability=\"1\""));
		// the HTTPS connector with the keystore of the home tree
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(home, "conf/keystore"))) {
			ks.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext tls = SSLContext.getInstance("TLS");
		// With only the home keystore as trust material, the handshake succeeds only when the
		// connector's certificate chains to an entry of that keystore.
		tls.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + httpsPort + "/monitoragent/dc").openConnection();
		c.setSSLSocketFactory(tls.getSocketFactory());
		assertTrue(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("error_code=\"5107\""));

		// a second start on the same home says so on the console, exits and leaves the lock of the running agent
		Process second = java(home, "com.calvodex.eum.agent.startup.Starter").start();
		assertTrue(second.waitFor(60, TimeUnit.SECONDS));
		// With \A as the delimiter, next() returns all remaining output as one token, and
		// hasNext() guards the case of no output at all.
		Scanner secondOut = new Scanner(second.getInputStream(), "UTF-8").useDelimiter("\\A");
		assertTrue("no already-running text from the second start", secondOut.hasNext() && secondOut.next().contains("already running"));
		assertEquals(0, second.exitValue());
		assertTrue(new File(home, "eum.lck").exists());

		Process stop = java(home, "com.calvodex.eum.agent.util.EUMShutdown").start();
		assertTrue(stop.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, stop.exitValue());
		assertTrue(agent.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, agent.exitValue());
		assertFalse(new File(home, "eum.lck").exists());
	}

	@Test
	public void agentExitsWhenAModuleFailsToStart() throws Exception {
		File home = Files.createTempDirectory("eumhome").toFile();
		copyTree(Paths.get("home"), home.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		try (FileWriter w = new FileWriter(new File(home, "conf/eumPorts.conf"))) {
			w.write("eum.http.port=" + freeWildcardPort() + "\neum.https.port=" + freeWildcardPort() + "\n");
		}
		try (FileWriter w = new FileWriter(new File(home, "conf/modules.conf"))) {
			w.write("MISSING=com.calvodex.eum.agent.startup.NoSuchModule\n");
		}
		// Output goes to a file so that a full pipe buffer cannot block the child while the test
		// only waits for it to exit.
		Process agent = java(home, "com.calvodex.eum.agent.startup.Starter").redirectOutput(new File(home, "agent.out")).start();
		try {
			assertTrue("agent still running", agent.waitFor(60, TimeUnit.SECONDS));
			assertEquals(1, agent.exitValue());
		} finally {
			// Kills the child if the wait timed out. On a process that has already exited this has
			// no effect.
			agent.destroyForcibly();
		}
	}

	/**
	 * Runs main with the test's own JVM and class path. eum.home, webnms.rootdir and the working
	 * directory all point at the copied home. stderr is merged into stdout so one reader sees all
	 * output.
	 */
	static ProcessBuilder java(File home, String main) {
		return new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Djava.awt.headless=true",
				"-Deum.home=" + home, "-Dwebnms.rootdir=" + home, "-Dport.check=true", "-cp", System.getProperty("java.class.path"), main)
				.directory(home).redirectErrorStream(true);
	}

	/**
	 * Sends a POST with form as the body when form is not null, and a GET otherwise. Returns the
	 * whole body, or an empty string when the body is empty. A status of 400 or more makes
	 * getInputStream throw, which fails the test.
	 */
	static String http(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			try (OutputStream o = c.getOutputStream()) {
				o.write(form.getBytes("UTF-8"));
			}
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}
}
