package com.calvodex.eum.rca.util;

import static com.calvodex.eum.TestSupport.copyTree;
import static com.calvodex.eum.TestSupport.deleteTree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calvodex.eum.net.NetTestSupport;

import server.CentralServerStandIn;

/**
 * RCA of a down report, from the agent's DC servlet to the central-server stand-in: the agent runs
 * as its own process in a mount namespace whose /etc/resolv.conf names a dnsmasq on a loopback
 * address of its own, authoritative for the test zone test.lan and answering the root's NS (so
 * dig, ping, traceroute and Java resolve test.lan there and nothing goes out). The RCA actions
 * are ping (useJNI, so its output is kept), traceroute and the DNS traversal; never TA.
 */
public class RCAUtilTest {

	/**
	 * Temporary directory that holds every generated file; stop() deletes it as a whole.
	 */
	static File work;
	static Process dnsmasq;
	static CentralServerStandIn standIn;
	static Process agent;
	static File home;
	/**
	 * URL of the agent's DC servlet, built from the HTTP port written into eumPorts.conf and set
	 * only after the agent has logged its startup.
	 */
	static String dc;

	@BeforeClass
	public static void start() throws Exception {
		work = Files.createTempDirectory("rca").toFile();
		String dns = "127.0.55." + (2 + new Random().nextInt(250));
		File conf = new File(work, "dnsmasq.conf");
		// no-resolv and no-hosts leave dnsmasq with only the records listed here, and auth-zone
		// makes it authoritative for test.lan and the root. The A, NS and MX records are what the
		// DNS assertions in the first test read back.
		Files.write(conf.toPath(), Arrays.asList("port=53", "listen-address=" + dns, "bind-interfaces", "no-resolv", "no-hosts",
				"auth-server=ns1.test.lan," + dns, "auth-zone=test.lan,127.0.0.0/8", "auth-zone=.",
				"auth-soa=2024010101,hostmaster.test.lan,1200,120,604800", "host-record=test.lan,127.0.0.1", "host-record=ns1.test.lan," + dns,
				"mx-host=test.lan,mail.test.lan,10", "host-record=mail.test.lan,127.0.0.25"));
		// -k keeps dnsmasq in the foreground, so the returned Process is the server itself and
		// stop() can end it.
		dnsmasq = NetTestSupport.startServer(dns, 53, "dnsmasq", "-k", "--conf-file=" + conf, "--pid-file=" + new File(work, "dnsmasq.pid"));
		File resolv = new File(work, "resolv.conf");
		// The agent's bind mount lays this file over /etc/resolv.conf, so every lookup inside its
		// namespace goes to the dnsmasq address.
		Files.write(resolv.toPath(), Arrays.asList("nameserver " + dns));

		File keystore = new File(work, "standin.p12");
		NetTestSupport.run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keystore",
				keystore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit", "-dname", "CN=localhost", "-ext",
				"SAN=ip:127.0.0.1", "-validity", "3");
		File monitors = new File(work, "monitors.xml");
		Files.write(monitors.toPath(), "<MONITORS/>".getBytes(StandardCharsets.UTF_8));
		standIn = new CentralServerStandIn(0, keystore, "changeit", "KEY", monitors, new File(work, "out"));

		home = new File(work, "home");
		// The agent runs from a copy of the home tree, so its port config and logs land inside the
		// temporary directory.
		copyTree(Paths.get("home"), home.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		int port = NetTestSupport.freePort();
		// Overwrites the copied port config with two free ports; the HTTP one is kept in port for
		// the servlet URL.
		Files.write(new File(home, "conf/eumPorts.conf").toPath(), Arrays.asList("eum.http.port=" + port, "eum.https.port=" + NetTestSupport.freePort()));
		// unshare -m gives the shell its own mount namespace, so the bind mount over
		// /etc/resolv.conf affects only that shell and the java it execs. In sh -c, "$0" and "$@"
		// take the java path and the arguments after the script, so exec replaces the shell with
		// the agent JVM, and the agent's output goes to home/agent.out.
		agent = new ProcessBuilder("unshare", "-m", "sh", "-c", "mount --bind " + resolv + " /etc/resolv.conf && exec \"$0\" \"$@\"",
				System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-Deum.home=" + home, "-Dwebnms.rootdir=" + home,
				"-Dport.check=true", "-DuseJNI=true", "-Djavax.net.ssl.trustStore=" + keystore, "-Djavax.net.ssl.trustStorePassword=changeit", "-cp",
				System.getProperty("java.class.path"), "com.calvodex.eum.agent.startup.Starter").directory(home).redirectErrorStream(true)
				.redirectOutput(new File(home, "agent.out")).start();
		// Blocks for up to 60 s until the agent logs its startup marker; the brackets are escaped
		// because waitFor takes a regex.
		waitFor(new File(home, "agent.out"), "\\[ Started Successfully \\]", 60);
		dc = "http://127.0.0.1:" + port + "/monitoragent/dc";
	}

	@AfterClass
	public static void stop() throws Exception {
		// Each resource is null-checked because a failed start() can leave later ones unset;
		// destroy followed by a bounded wait lets the agent exit before its files are deleted.
		if (agent != null) {
			agent.destroy();
			agent.waitFor(30, TimeUnit.SECONDS);
		}
		if (standIn != null) {
			standIn.stop();
		}
		NetTestSupport.stop(dnsmasq);
		deleteTree(work);
	}

	/** A PORT monitor report (closed port, 5301) asked with rca and the given RCA functions. */
	private static String report(String mid, String host, String rcaFN) throws Exception {
		String xml = "<?xml version=\"1.0\"?><UC mt=\"PORT\" mid=\"" + mid + "\" locid=\"1\" ct=\"1700000000000\" rca=\"0\" rcaFN=\"" + rcaFN
				+ "\" currentstatus=\"1\" api=\"key" + mid + "\" postUrl=\"127.0.0.1:" + standIn.getPort() + "\"><C a=\"" + host + "\" port=\""
				+ NetTestSupport.freePort() + "\" mid=\"" + mid + "\" t=\"5\"/></UC>";
		HttpURLConnection c = (HttpURLConnection) new URL(dc).openConnection();
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			// The servlet takes the report from the urlinfo form field, so the XML is URL-encoded
			// into a form body.
			o.write(("urlinfo=" + URLEncoder.encode(xml, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes next() return the whole body as one token; an empty body
			// would make next() throw.
			return s.useDelimiter("\\A").next();
		}
	}

	@Test
	public void downReportGetsRcaAndTheServerReceivesItsAnalysis() throws Exception {
		// rcaFN P|T|D is the request whose result the assertions below check for its ping,
		// traceroute and DNS parts; test.lan resolves through dnsmasq to 127.0.0.1.
		String rep = report("8101", "test.lan", "P|T|D");
		assertTrue(rep, rep.contains("<DC rca=\"1\" mid=\"8101\""));
		assertTrue(rep, rep.contains("error_code=\"5301\""));

		String posted = waitFor(new File(work, "out/rca.log"), "--- \\{(APIKEY=key8101, MONITORID=8101, [^}]*)\\}\\n(.*)\\n", 60).group(2);
		assertTrue(read(new File(work, "out/rca.log")).contains("count 8101/1700000000000 -> 0\n"));
		JSONObject rca = new JSONObject(posted);
		assertEquals("test.lan", rca.getString("domainName"));
		assertEquals("Success", rca.getString("pingStatus"));
		assertTrue(rca.getString("ping"), rca.getString("ping").contains("3 packets transmitted, 3 received"));
		String trace = rca.getString("traceroute");
		assertTrue(trace, trace.startsWith("Status=Success;Reason=Server Reachable\ntraceroute to test.lan (127.0.0.1)"));
		// A first hop must appear, and line breaks must stay newlines rather than HTML <BR>.
		assertTrue(trace, trace.contains("\n 1  ") && !trace.contains("<BR>"));
		JSONObject dns = rca.getJSONObject("DNS");
		assertTrue(dns.toString(), dns.getBoolean("isDNSFileExists"));
		assertEquals("127.0.0.1", dns.getJSONArray("ARecList").getString(0));
		assertEquals("hostmaster.test.lan.", dns.getJSONArray("SOAList").getJSONObject(0).getString("HostMaster"));
		JSONObject ns = dns.getJSONArray("NameServerList").getJSONObject(0);
		assertEquals("ns1.test.lan.", ns.getString("NameServer"));
		assertEquals("0", ns.getString("Status"));
		assertEquals("test.lan.", dns.getJSONArray("ReverseLookupList").getJSONObject(0).getString("LookupName"));
		JSONArray records = dns.getJSONArray("doaminAnalysisList").getJSONObject(0).getJSONArray("recordList");
		// The MX target is matched under the key doaminAnalysisList exactly as spelled, with a
		// space after the final dot.
		assertTrue(records.toString(), records.toString().contains("\"target\":\"mail.test.lan. \""));
	}

	@Test
	public void countOfThreeStopsThePost() throws Exception {
		standIn.setRcaCount("8102", "1700000000000", 3);
		String rep = report("8102", "127.0.0.1", "T");
		assertTrue(rep, rep.contains("<DC rca=\"1\" mid=\"8102\""));
		// Waits until the agent's own RCA log shows it returning because of the count of 3; only
		// after that is rca.log checked, so a missing post is not just a post that has not arrived
		// yet.
		waitFor(new File(home, "logs/rcadclog0.txt"), "8102_1700000000000 Returning from RCA DC AS rcaScheduledCount-3", 30);
		String log = read(new File(work, "out/rca.log"));
		assertTrue(log, log.contains("count 8102/1700000000000 -> 3\n"));
		assertFalse(log, log.contains("MONITORID=8102"));
	}

	// ---------------------------------------------------------------- helpers

	/** Waits until the file's text matches the pattern; returns the match. */
	private static Matcher waitFor(File f, String regex, int seconds) throws Exception {
		// Rereads the whole file every 250 ms and searches it with find(), so the match may be
		// anywhere and a missing file counts as empty text. After the deadline it fails with the
		// last text read; 60 s allows about 240 polls. The returned Matcher has already matched,
		// so group() can be read at once.
		Pattern p = Pattern.compile(regex);
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			String text = read(f);
			Matcher m = p.matcher(text);
			if (m.find()) {
				return m;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("no match for " + regex + " in " + f + " after " + seconds + " s:\n" + text);
			}
			Thread.sleep(250);
		}
	}

	private static String read(File f) throws Exception {
		// A missing file reads as an empty string, so polling can begin before the file is
		// created.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}
}
