package com.calvodex.eum.agent.commframework;

import static com.calvodex.eum.TestSupport.deleteWalkedTree;
import static com.calvodex.eum.TestSupport.load;
import static com.calvodex.eum.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.CentralServerStandIn;

/**
 * The agent started as its own process (Starter, module ServerCommunicationService or
 * APPMANAGER) against the central-server stand-in of stubs/server on a loopback port.
 */
public class CentralServerCommunicationTest {

	private static final String KEY = "4711AK";
	private static final String MONITORS = "<MONITORS>\n\t<M mid=\"101\" mt=\"PING\" ut=\"1\" pollinterval=\"1\">\n"
			+ "\t\t<C a=\"127.0.0.1\" pc=\"1\"/>\n\t</M>\n</MONITORS>\n";

	private static File work;
	private static File keystore;
	private static CentralServerStandIn standIn;
	private static File out;
	private static Process agent;
	private static File home;
	private static Process amAgent;

	@BeforeClass
	public static void startStandInAndAgents() throws Exception {
		work = Files.createTempDirectory("central-server-test").toFile();
		keystore = new File(work, "standin.p12");
		Process kt = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
				"-alias", "standin", "-keyalg", "RSA", "-keystore", keystore.getPath(), "-storetype", "PKCS12",
				"-storepass", "changeit", "-keypass", "changeit", "-dname", "CN=localhost", "-ext",
				"SAN=dns:localhost,ip:127.0.0.1", "-validity", "3").redirectErrorStream(true)
				.redirectOutput(new File(work, "keytool.out")).start();
		assertEquals(0, kt.waitFor());
		File monitors = write(new File(work, "monitors.xml"), MONITORS);
		out = new File(work, "out");
		standIn = new CentralServerStandIn(0, keystore, "changeit", KEY, monitors, out);
		int port = standIn.getPort();
		standIn.setAlarmConfig("{\"77\":\"NAGIOS\",\"78\":\"APM_my_key_https://localhost:" + port + "\"}");

		home = agentHome("probe", "SERVERCOMM=com.calvodex.eum.agent.commframework.ServerCommunicationService", port, true);
		write(new File(home, "conf/Nagios/alerts.txt"), "nagios-host&@HTTP&@CRITICAL&@Connection refused&@1700000000\n");
		agent = startAgent(home);

		File amHome = agentHome("am", "APPMANAGER=com.calvodex.eum.agent.commframework.am.AMServerConnection", port, false);
		write(new File(amHome, "conf/AppServer.xml"), "<APPSERVERS>\n\t<SERVER id=\"0\" host=\"localhost\" port=\"" + port
				+ "\" username=\"am+admin\" password=\"secret\" protocol=\"https\" pollingtime=\"5000\"/>\n</APPSERVERS>\n");
		amAgent = startAgent(amHome);
	}

	@AfterClass
	public static void stopAll() throws Exception {
		for (Process p : new Process[] { agent, amAgent }) {
			if (p != null && p.isAlive()) {
				p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
			}
		}
		if (standIn != null) {
			standIn.stop();
		}
		deleteWalkedTree(work);
	}

	@Test
	public void agentRegistersCollectsUploadsAndAnswersCommands() throws Exception {
		File startLog = new File(home, "agent.out");
		waitFor(startLog, Pattern.quote("[ Started Successfully ]"), 60);

		// registration persisted, configuration fetched with the new key
		waitFor(new File(out, "requests.log"), "GET /plus/RegisterAgent\\?.*agentUniqueID=SITE24X7&", 20);
		waitFor(new File(out, "requests.log"), "GET /plus/ProbeConfigRequest\\?.*agentUniqueID=" + KEY + "&", 20);
		Properties config = load(new File(home, "conf/serveragent.config"));
		assertEquals(KEY, config.getProperty("MONAGENTID"));
		assertEquals(KEY, config.getProperty("AGENTUID"));

		// the NAGIOS alert line reached the alarm-central servlet as a JSON object named by AppColumn.conf
		File alarms = new File(out, "alarms.log");
		waitFor(alarms, "--- appln=NAGIOS urlid=77 .*\\n.*\"HOSTNAME\":\"nagios-host\"", 30);
		assertFalse(new File(home, "conf/Nagios/alerts.txt").exists());
		// a REST app's key and URL are taken whole from its "app_apikey_url" entry
		waitFor(new File(out, "requests.log"), "GET /AppManager/json/ListAlarms\\?apikey=my_key&", 30);

		// the PING monitor of 127.0.0.1 collected and uploaded; heartbeats, secondary host after a failure
		File uploads = new File(out, "uploads.log");
		waitFor(uploads, "mid=\"101\" locid=\"" + KEY + "\" availability=\"1\"", 60);
		String heartbeat = "GET /plus/StatusUpdater\\?agentUniqueID=" + KEY + "&custID=test& host=";
		waitFor(new File(out, "requests.log"), heartbeat + "localhost:", 15);
		standIn.failNext("/plus/StatusUpdater", 500, 1);

		// push commands, replies on dah_url
		File replies = new File(out, "replies.log");
		standIn.queueCommand("{\"RequestList\":[{\"AGENT_REQUEST_ID\":\"1\",\"REQUEST_TYPE\":\"TESTWMS\"}]}");
		standIn.queueCommand("{\"RequestList\":[{\"AGENT_REQUEST_ID\":\"2\",\"REQUEST_TYPE\":\"ADDAPP\",\"URLID\":\"88\","
				+ "\"CONFIG\":\"SOLARWINDS\",\"APPLICATION\":\"SolarWinds\"}]}");
		waitFor(replies, "(?m)^(?=.*agentKey=" + KEY + "&)(?=.*AGENT_REQUEST_ID=1(&|$))(?=.*TEST=SUCCESS).*$", 30);
		waitFor(replies, "(?m)^(?=.*AGENT_REQUEST_ID=2(&|$))(?=.*status=SUCCESS).*$", 30);
		write(new File(home, "conf/SolarWinds/alerts.txt"), "node-7&@Disk full&@Critical&@Volume full&@1700000001\n");
		// a NAGIOS line with a field beyond the AppColumn.conf names loses neither itself nor the lines after it
		write(new File(home, "conf/Nagios/alerts.txt"), "nagios-host-2&@DNS&@WARNING&@Slow answer&@1700000002&@extra\n"
				+ "nagios-host-3&@SSH&@CRITICAL&@Connection refused&@1700000003\n");

		// POLL_NOW: an extra upload at once (the next regular collection is about a minute away);
		// the UPDATE_CONFIG header on it makes the agent fetch its configuration again
		int before = count(uploads, "mid=\"101\"");
		standIn.setUploadResponse(Collections.singletonMap("UPDATE_CONFIG", "true"), null);
		standIn.queueCommand("{\"RequestList\":[{\"AGENT_REQUEST_ID\":\"3\",\"REQUEST_TYPE\":\"POLL_NOW\",\"mid\":\"101\",\"mt\":\"PING\"}]}");
		long deadline = System.currentTimeMillis() + 15000;
		while (count(uploads, "mid=\"101\"") == before && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
		}
		assertTrue("no upload after POLL_NOW", count(uploads, "mid=\"101\"") > before);

		// a rejected upload is kept and sent again
		standIn.failNext("/plus/FileCollector", 500, 1);
		standIn.queueCommand("{\"RequestList\":[{\"AGENT_REQUEST_ID\":\"4\",\"REQUEST_TYPE\":\"ADDMONITOR\",\"mtype\":\"PING\","
				+ "\"monid\":\"202\",\"properties\":{\"mid\":\"202\",\"mt\":\"PING\",\"locid\":\"" + KEY + "\",\"ut\":\"1\","
				+ "\"pollinterval\":\"1\"},\"configuration\":{\"a\":\"127.0.0.1\",\"pc\":\"1\"}}]}");
		String rejected = waitFor(uploads, "--- (s24_\\d+\\.zip) status=500", 20).group(1);

		waitFor(new File(out, "requests.log"), heartbeat + "127.0.0.1:", 20);
		waitFor(uploads, "--- " + Pattern.quote(rejected) + " status=200", 75);
		waitFor(new File(out, "requests.log"), "(?s)GET /plus/ProbeConfigRequest.*GET /plus/ProbeConfigRequest", 75);
		// ADDAPP stored URLID 88 as a SolarWinds app, so the next round sends its alerts under that id
		waitFor(alarms, "--- appln=SOLARWINDS urlid=88 .*\\n.*\"NODE\":\"node-7\"", 75);
		waitFor(alarms, "--- appln=NAGIOS urlid=77 .*\\n(?=.*\"HOSTNAME\":\"nagios-host-2\").*\"HOSTNAME\":\"nagios-host-3\"", 75);

		// SIGTERM: the shutdown hook uploads the server-down report
		agent.destroy();
		assertTrue(agent.waitFor(30, TimeUnit.SECONDS));
		waitFor(uploads, "--- shutdown_s24_\\d+\\.zip status=200 [^\\n]*\\n[^\\n]*\\n<DC mid=\"" + KEY + "\" locid=\"" + KEY
				+ "\" availability=\"0\"[^>]*reason=\"Agent Shutdown\"", 10);
	}

	@Test
	public void applicationManagerModePostsReports() throws Exception {
		File am = new File(out, "am.log");
		waitFor(am, "method=updateagent ", 60);
		// the form-encoded login keeps a "+" of the user name
		waitFor(am, "(?m)^login am\\+admin$", 10);
		waitFor(am, "method=updatereport agentid=1\\n[^\\n]*<DC\\s+mid=\"101\"[^>]*availability=\"1\"", 60);
		amAgent.destroy();
		assertTrue(amAgent.waitFor(30, TimeUnit.SECONDS));
		waitFor(am, "method=shutdownagent agentid=1", 10);
	}

	@Test
	public void registrationWithoutAgentKeyStopsTheAgent() throws Exception {
		File failOut = new File(work, "out-fail");
		File monitors = write(new File(work, "monitors-fail.xml"), MONITORS);
		CentralServerStandIn server = new CentralServerStandIn(0, keystore, "changeit", KEY, monitors, failOut);
		try {
			server.failNext("/plus/RegisterAgent", 500, 1);
			File failHome = agentHome("fail", "SERVERCOMM=com.calvodex.eum.agent.commframework.ServerCommunicationService",
					server.getPort(), false);
			Process p = startAgent(failHome);
			assertTrue("agent still running", p.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
			assertEquals("SITE24X7", load(new File(failHome, "conf/serveragent.config")).getProperty("MONAGENTID"));
			String requests = read(new File(failOut, "requests.log"));
			assertTrue(requests, requests.contains("GET /plus/RegisterAgent?"));
			assertFalse(requests, requests.contains("/plus/ProbeConfigRequest"));
		} finally {
			server.stop();
		}
	}

	// ---------------------------------------------------------------- helpers

	/** A copy of the home tree with the given module and serveragent.config pointing at the stand-in. */
	private static File agentHome(String name, String module, int port, boolean alarmCentral) throws IOException {
		File dir = new File(work, name + "-home");
		Path src = new File("home").toPath();
		try (Stream<Path> s = Files.walk(src)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				Path target = dir.toPath().resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target);
				}
			}
		}
		write(new File(dir, "conf/modules.conf"), module + "\n");
		File configFile = new File(dir, "conf/serveragent.config");
		Properties config = load(configFile);
		config.setProperty("SERVER_HOST", "localhost");
		config.setProperty("SERVER_PORT", "" + port);
		config.setProperty("SECONDARY_HOST", "127.0.0.1");
		config.setProperty("SECONDARY_PORT", "" + port);
		config.setProperty("WMS_SERVER", "localhost:" + port);
		config.setProperty("AC_URL", alarmCentral ? "https://localhost:" + port : "");
		config.setProperty("TIMEZONE", "UTC");
		// 17 s uploads, so the 60 s resend of an empty round does not meet a periodic one
		config.setProperty("PROBE_SERVER_POLLTIME", "17000");
		config.setProperty("PROBE_STATUS_UPDATE_TIME", "10000");
		try (OutputStream os = new FileOutputStream(configFile)) {
			config.store(os, null);
		}
		return dir;
	}

	private static Process startAgent(File dir) throws IOException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-Djava.awt.headless=true");
		cmd.add("-Deum.home=" + dir.getAbsolutePath());
		cmd.add("-Dwebnms.rootdir=" + dir.getAbsolutePath());
		cmd.add("-Dagent.probe=true");
		cmd.add("-Djavax.net.ssl.trustStore=" + keystore.getAbsolutePath());
		cmd.add("-Djavax.net.ssl.trustStorePassword=changeit");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("com.calvodex.eum.agent.startup.Starter");
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "agent.out"))
				.start();
	}

	/** Waits until the file's text matches the pattern; returns the match. */
	private static Matcher waitFor(File f, String regex, int seconds) throws Exception {
		Pattern p = Pattern.compile(regex);
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			String text = f.exists() ? read(f) : "";
			Matcher m = p.matcher(text);
			if (m.find()) {
				return m;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("no match for " + regex + " in " + f + " after " + seconds + " s:\n"
						+ (text.length() > 4000 ? text.substring(text.length() - 4000) : text));
			}
			Thread.sleep(250);
		}
	}

	private static int count(File f, String text) throws IOException {
		String s = f.exists() ? read(f) : "";
		int n = 0;
		for (int i = s.indexOf(text); i >= 0; i = s.indexOf(text, i + 1)) {
			n++;
		}
		return n;
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
