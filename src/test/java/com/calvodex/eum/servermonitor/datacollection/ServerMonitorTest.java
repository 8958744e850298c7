package com.calvodex.eum.servermonitor.datacollection;

import static com.calvodex.eum.TestSupport.freePort;
import static com.calvodex.eum.TestSupport.parseXml;
import static com.calvodex.eum.TestSupport.run;
import static com.calvodex.eum.TestSupport.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.calvodex.eum.agent.commframework.AgentExecutor;
import com.calvodex.eum.agent.commframework.MessageProcessor;
import com.calvodex.eum.agent.commframework.ReportCollector;
import com.calvodex.eum.agent.util.ObjectHolder;

import server.CentralServerStandIn;

/**
 * Runs the server monitor (mt SERVER, HOST_DISCOVERY and the process commands) against Debian's
 * sshd and inetutils telnetd (under inetd), started on free 127.0.0.1 ports, as a local test user
 * with a password or a key. The jobs run in a child JVM whose working directory is a home tree,
 * as the agent runs (it reads conf/HostResource.xml from there); its command replies go to the
 * central-server stand-in of stubs/server (HTTPS, trusted through javax.net.ssl.trustStore).
 */
public class ServerMonitorTest {

	/**
	 * The local account that is created if absent; sshd and telnetd log in as it.
	 */
	static final String USER = "eumsrv";
	static final String PASSWORD = "Srv-pass1";
	static final String AGENT_UID = "700900";
	// the id the stand-in gives the first monitor a host discovery adds
	static final String MONITOR_ID = "5001";
	/**
	 * Key the report and poll steps use for the monitor; with the values above it is
	 * s24x7+_700900___SERVER_5001.
	 */
	static final String MONITOR_KEY = "s24x7+_" + AGENT_UID + "___SERVER_" + MONITOR_ID;

	static File dir;
	static File home;
	/**
	 * Text of the user's private key, passed as the password value in MODE 2 configs and as SSHKEY
	 * in a discovery.
	 */
	static String privateKey;
	static int sshPort;
	static int telnetPort;
	static Process sshd;
	static Process inetd;
	static File keystore;
	static CentralServerStandIn central;
	/**
	 * Counter read by request(); each call takes the next AGENT_REQUEST_ID.
	 */
	static int requests;

	@BeforeClass
	public static void startServers() throws Exception {
		dir = Files.createTempDirectory("eum-srvmon").toFile();
		// the test user runs a program from here
		dir.setReadable(true, false);
		dir.setExecutable(true, false);
		// Creates the user only when id fails, so reruns reuse the account, while chpasswd resets
		// its password every run.
		run("sh", "-c", "id " + USER + " >/dev/null 2>&1 || useradd -m -s /bin/bash " + USER);
		run("sh", "-c", "echo '" + USER + ":" + PASSWORD + "' | chpasswd");
		// Host and user keys are generated without a passphrase, and the user's public key becomes
		// the authorized_keys file that sshd is pointed at.
		run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir + "/hostkey");
		run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir + "/userkey");
		Files.copy(Paths.get(dir + "/userkey.pub"), Paths.get(dir + "/authorized_keys"));
		// Made world-readable so sshd can read it for the test user; StrictModes=no below skips
		// the ownership checks.
		new File(dir, "authorized_keys").setReadable(true, false);
		privateKey = new String(Files.readAllBytes(Paths.get(dir + "/userkey")), StandardCharsets.UTF_8);
		// sshd needs /run/sshd to exist as its privilege separation directory.
		Files.createDirectories(Paths.get("/run/sshd"));

		sshPort = freePort();
		// -f /dev/null runs sshd with no config file, so only the -o options apply. -D and -e keep
		// it in the foreground with logs on stderr, which start() sends to sshd.log. Password
		// logins are allowed without PAM, and keyboard-interactive is off.
		sshd = start(sshPort, "sshd", "/usr/sbin/sshd", "-D", "-e", "-f", "/dev/null", "-p", "" + sshPort, "-o", "ListenAddress=127.0.0.1",
				"-o", "HostKey=" + dir + "/hostkey", "-o", "PidFile=none", "-o", "AuthorizedKeysFile=" + dir + "/authorized_keys",
				"-o", "StrictModes=no", "-o", "UsePAM=no", "-o", "PasswordAuthentication=yes", "-o", "KbdInteractiveAuthentication=no");
		telnetPort = freePort();
		Files.write(Paths.get(dir + "/inetd.conf"),
				("127.0.0.1:" + telnetPort + " stream tcp nowait root /usr/sbin/telnetd telnetd -h\n").getBytes(StandardCharsets.UTF_8));
		// start() returns only after the telnet port accepts a connection.
		inetd = start(telnetPort, "inetd", "/usr/sbin/inetutils-inetd", "-d", "--pidfile=" + dir + "/inetd.pid", dir + "/inetd.conf");

		// the central server's command-reply path; a successful host discovery gets the new
		// monitor's id back in the agentKey header
		keystore = new File(dir, "standin.p12");
		run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keystore",
				keystore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3");
		Files.write(Paths.get(dir + "/monitors.xml"), "<MONITORS/>\n".getBytes(StandardCharsets.UTF_8));
		central = new CentralServerStandIn(0, keystore, "changeit", AGENT_UID, new File(dir, "monitors.xml"), new File(dir, "central"));

		home = new File(dir, "home");
		new File(home, "conf").mkdirs();
		// Only HostResource.xml and its DTD are copied, because the child JVM reads them relative
		// to its working directory.
		for (String f : new String[] { "HostResource.xml", "HostResource.dtd" }) {
			Files.copy(Paths.get("home/conf", f), Paths.get(home + "/conf", f));
		}
		Files.write(Paths.get(home + "/conf/serveragent.config"), ("CUSTOMERID=test\nMONAGENTID=" + AGENT_UID + "\nAGENTUID=" + AGENT_UID
				+ "\nPROTOCOL=https\nSERVER_HOST=127.0.0.1\nSERVER_PORT=" + central.getPort() + "\n").getBytes(StandardCharsets.UTF_8));
	}

	@AfterClass
	public static void stopServers() throws Exception {
		if (central != null) {
			central.stop();
		}
		stop(sshd);
		stop(inetd);
		run("rm", "-rf", dir.getPath());
	}

	/**
	 * Builds key=value strings that Jobs.keyValues turns back into a Hashtable. Pairs in more are
	 * appended, so a key given twice keeps the later value.
	 */
	static String[] config(String mode, int port, String password, String... more) {
		List<String> c = new ArrayList<String>(Arrays.asList("MODE=" + mode, "targetAddress=127.0.0.1", "port=" + port,
				"userName=" + USER, "password=" + password, "prompt=$", "mid=" + MONITOR_ID, "locid=" + AGENT_UID));
		c.addAll(Arrays.asList(more));
		return c.toArray(new String[0]);
	}

	@Test
	public void collectsOverTelnetSshPasswordAndSshKey() throws Exception {
		// MODE 2 as HostDiscovery stores it: the key text under "password"
		List<String> out = jobs(step("collect", config("0", telnetPort, PASSWORD)), step("collect", config("1", sshPort, PASSWORD)),
				step("collect", config("2", sshPort, privateKey, "sshPKAuthChecked=keyBasedAuth")));
		// out holds one result per step in step order: telnet (MODE 0), SSH with a password (MODE
		// 1), then SSH with a key (MODE 2).
		assertEquals(3, out.size());
		for (String xml : out) {
			Element dc = parseXml(xml);
			assertEquals(MONITOR_ID, dc.getAttribute("mid"));
			assertEquals("1", dc.getAttribute("availability"));
			// Each percentage must lie within 0..100.
			for (String percent : new String[] { "cpupercent", "mempercent", "diskpercent" }) {
				double v = Double.parseDouble(dc.getAttribute(percent));
				assertTrue(percent + " " + v, v >= 0 && v <= 100);
			}
			Element asset = (Element) dc.getElementsByTagName("ASSET").item(0);
			assertEquals("Linux", asset.getAttribute("osname"));
			assertTrue(asset.getAttribute("osArch"), asset.getAttribute("osArch").matches("32|64"));
			assertTrue(Long.parseLong(asset.getAttribute("ramsize")) > 0);
			assertTrue(xml, dc.getElementsByTagName("DISK").getLength() > 0);
			for (String percent : names(dc, "DISK", "dpercent")) {
				assertTrue(xml, percent.matches("\\d+"));
			}
			assertTrue(xml, names(dc, "NETWORK", "nicname").contains("lo:"));
			assertTrue(xml, names(dc, "CPU", "ccore").contains("0"));
			// numcpucore must equal the number of CPU elements.
			assertEquals(xml, "" + dc.getElementsByTagName("CPU").getLength(), asset.getAttribute("numcpucore"));
			assertEquals(1, dc.getElementsByTagName("MEMORY").getLength());
		}
	}

	@Test
	public void collectionReportsARefusedLoginAndTakesAChangedKey() throws Exception {
		// the key file of an earlier key for this host
		String host = InetAddress.getByName("127.0.0.1").getCanonicalHostName();
		// Writes the host key, which differs from privateKey, into this host's key file in the
		// home tree, so the key-based step starts from a different stored key and must still log
		// in.
		Files.write(Paths.get(home + "/adventnet_ssh_privateKey_file.txt_" + host), Files.readAllBytes(Paths.get(dir + "/hostkey")));
		List<String> out = jobs(step("collect", config("1", sshPort, "wrong")),
				step("collect", config("2", sshPort, privateKey, "sshPKAuthChecked=keyBasedAuth")));
		// The wrong password gives availability 0 and a reason that begins "Login to".
		Element refused = parseXml(out.get(0));
		assertEquals(out.get(0), "0", refused.getAttribute("availability"));
		assertTrue(out.get(0), refused.getAttribute("reason").startsWith("Login to"));
		Element dc = parseXml(out.get(1));
		assertEquals(out.get(1), "1", dc.getAttribute("availability"));
		assertTrue(out.get(1), dc.hasAttribute("cpupercent"));
	}

	@Test
	public void refusedLoginsAndClosedPortReportTheError() throws Exception {
		// A password discovery with the wrong password, pushed as the last step after three login
		// steps.
		String discovery = request("HOST_DISCOVERY", "HOSTNAME", "127.0.0.1", "MODE", "1", "UNAME", USER, "PWD", "wrong", "CMD", "$", "PORT", "" + sshPort);
		List<String> out = jobs(step("login", config("1", sshPort, "wrong")), step("login", config("0", telnetPort, "wrong")),
				step("login", config("1", freePort(), PASSWORD)), step("push", discovery));
		// Login results are the protocol class's result map printed with toString, hence the
		// {ErrorMsg=...} form. SSH reports Auth fail, telnet reports Login incorrect, and the
		// unused port reports Connection refused.
		assertTrue(out.get(0), out.get(0).matches("\\{ErrorMsg=Login to \\S+ refused: Auth fail.*"));
		assertTrue(out.get(1), out.get(1).startsWith("{ErrorMsg=Login to 127.0.0.1 refused: Login incorrect"));
		assertTrue(out.get(2), out.get(2).startsWith("{ErrorMsg=Cannot connect to") && out.get(2).contains("Connection refused"));
		// the failed discovery answers without a response code, so no monitor comes back
		assertNull(reply("HOST_DISCOVERY").get("responsecode"));
	}

	@Test
	public void hostDiscoveryAddsTheMonitorAndProcessCommandsWork() throws Exception {
		// two programs of the test user whose command lines the collection's process command
		// ("... | grep memcache") passes; it reads its first line as a header, so the first one
		// only stands in front
		File program = new File(dir, "memcached-eumtest");
		// A symlink to /bin/sleep gives a process that only sleeps but whose command line contains
		// memcache.
		Files.createSymbolicLink(program.toPath(), Paths.get("/bin/sleep"));
		// setpriv runs both programs as the test user; the sleep arguments 600 and 601 make the
		// two command lines differ, and only target's is watched and killed.
		Process first = new ProcessBuilder("setpriv", "--reuid=" + USER, "--regid=" + USER, "--init-groups", program.getPath(), "600").start();
		Process target = new ProcessBuilder("setpriv", "--reuid=" + USER, "--regid=" + USER, "--init-groups", program.getPath(), "601").start();
		String targetCmd = program.getPath() + " 601";
		// The process to watch: the name memcache, matched by its full command line.
		JSONArray process = new JSONArray().put(new JSONObject().put("Name", "memcache").put("Cmd", targetCmd));
		try {
			// Step order matters. The discovery adds monitor MONITOR_ID, report waits for its
			// first report, then come process discovery, the watch-list update, one poll, and the
			// kill. out holds six results, with out.get(1) the report and out.get(4) the poll.
			List<String> out = jobs(
					step("push", request("HOST_DISCOVERY", "HOSTNAME", "127.0.0.1", "MODE", "2", "UNAME", USER, "SSHKEY", privateKey, "CMD", "$",
							"PORT", "" + sshPort)),
					step("report", MONITOR_KEY),
					step("push", request("DISCOVER_PROCESSES_AND_SERVICES", "agentuid", MONITOR_ID, "AGENT_KEY", AGENT_UID, "mtype", "SERVER",
							"monid", MONITOR_ID)),
					step("push", request("UPDATE_SERVICE_AND_PROCESS_DETAILS", "AGENT_KEY", AGENT_UID, "mtype", "SERVER", "monid", MONITOR_ID,
							"QUERY_STRING", process)),
					step("poll", MONITOR_KEY),
					step("push", request("KILL_PROCESS", "AGENT_KEY", AGENT_UID, "mtype", "SERVER", "monid", MONITOR_ID, "QUERY_STRING", process)));

			Map<String, String> found = reply("HOST_DISCOVERY");
			// The logged discovery reply must carry responsecode 1.
			assertEquals(found.toString(), "1", found.get("responsecode"));
			// the monitor the discovery added ran its first collection at once
			Element dc = parseXml(out.get(1));
			assertEquals(MONITOR_ID, dc.getAttribute("mid"));
			assertEquals(AGENT_UID, dc.getAttribute("locid"));
			assertTrue(out.get(1), dc.hasAttribute("cpupercent") && dc.getElementsByTagName("DISK").getLength() > 0);

			Map<String, String> listed = reply("DISCOVER_PROCESSES_AND_SERVICES");
			assertEquals("LINUX_DISCOVER_PROCESS", listed.get("action"));
			Element processes = parseXml(listed.get("data"));
			// More than two processes must be listed, and the target's command line must be among
			// them.
			assertTrue(processes.getElementsByTagName("PROCESS").getLength() > 2);
			assertTrue(listed.get("data"), names(processes, "PROCESS", "pcmd").contains(targetCmd));

			// Finds the PROCESS whose pcmd equals the target command; if several match, the last
			// one wins.
			Element polled = parseXml(out.get(4));
			Element watched = null;
			NodeList list = polled.getElementsByTagName("PROCESS");
			for (int i = 0; i < list.getLength(); i++) {
				if (targetCmd.equals(((Element) list.item(i)).getAttribute("pcmd"))) {
					watched = (Element) list.item(i);
				}
			}
			assertNotNull(out.get(4), watched);
			assertEquals("memcache", watched.getAttribute("pname"));
			assertEquals("1", watched.getAttribute("processStatus"));

			assertNotNull(reply("KILL_PROCESS"));
			assertTrue("KILL_PROCESS left the process running", target.waitFor(10, TimeUnit.SECONDS));
			// Java reports 128 plus the signal number for a process killed by a signal, so 137
			// means signal 9. first must still be alive, showing that only the matched command
			// line was killed.
			assertEquals(128 + 9, target.exitValue());
			assertTrue(first.isAlive());
		} finally {
			// Both processes are destroyed in finally, so they end even when an assertion fails.
			first.destroy();
			target.destroy();
		}
	}

	// ---------------------------------------------------------------- child JVM

	static String[] step(String kind, String... args) {
		// Prepends the kind to the arguments, so one step looks like [collect, MODE=0, ...].
		String[] s = new String[args.length + 1];
		s[0] = kind;
		System.arraycopy(args, 0, s, 1, args.length);
		return s;
	}

	/**
	 * Results are printed between these markers, so jobs() can pick them out of a log that also
	 * holds the agent's own output.
	 */
	static final String BEGIN = "===RESULT===\n";
	static final String END = "\n===END===";

	/** Runs the steps in one new JVM with its working directory in the home tree; returns each step's result. */
	static List<String> jobs(String[]... steps) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Deum.home=" + home,
				"-Djavax.net.ssl.trustStore=" + keystore, "-Djavax.net.ssl.trustStorePassword=changeit", "-cp", System.getProperty("java.class.path"),
				Jobs.class.getName()));
		for (String[] step : steps) {
			// Each step is preceded by "--", the separator Jobs.main splits on; two steps give --
			// collect MODE=0 ... -- push {...}.
			cmd.add("--");
			cmd.addAll(Arrays.asList(step));
		}
		// nanoTime keeps each call's log file separate.
		File log = new File(dir, "jobs-" + System.nanoTime() + ".log");
		Process p = new ProcessBuilder(cmd).directory(home).redirectErrorStream(true).redirectOutput(log).start();
		// Fails if the child runs past 120 s, or if it exits non-zero, with the whole log as the
		// message; Jobs exits 0 only after every step has printed.
		assertTrue("the jobs did not finish, see " + log, p.waitFor(120, TimeUnit.SECONDS));
		String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.exitValue());
		List<String> results = new ArrayList<String>();
		// Each BEGIN is cut up to the next END after it, so results come back in print order.
		for (int i = out.indexOf(BEGIN); i >= 0; i = out.indexOf(BEGIN, i + 1)) {
			results.add(out.substring(i + BEGIN.length(), out.indexOf(END, i)));
		}
		return results;
	}

	/**
	 * Child side: "-- kind args" steps. collect key=value... (a SERVER collection), login
	 * key=value... (the protocol class running "uname -s"), push JSON (a push command through
	 * MessageProcessor, as the push channel hands it on), report KEY (waits for the report of the
	 * monitor's scheduled collection), poll KEY (one collection of the monitor as its schedule runs it).
	 */
	public static class Jobs {
		/**
		 * Splits args into steps at each "--"; an argument before the first "--" would have no
		 * step to join and would throw, which is why jobs() always puts "--" first.
		 */
		public static void main(String[] args) throws Exception {
			List<List<String>> steps = new ArrayList<List<String>>();
			for (String a : args) {
				if (a.equals("--")) {
					steps.add(new ArrayList<String>());
				} else {
					steps.get(steps.size() - 1).add(a);
				}
			}
			for (List<String> step : steps) {
				String kind = step.get(0);
				String result;
				// The step kind picks what runs; each branch leaves its output in result as a
				// string.
				if (kind.equals("collect")) {
					result = (String) ObjectHolder.getDCInstance("SERVER").startDatacollection(keyValues(step)).get("xmlResponse");
				} else if (kind.equals("login")) {
					Properties props = new Properties();
					props.putAll(keyValues(step));
					Hashtable cmds = new Hashtable();
					// The protocol class gets one command, uname -s, with an empty Vector, and its
					// result map printed with toString becomes the step's result.
					cmds.put("uname -s", new Vector());
					result = HostResourceCommandSet.getInstance().getProtocolClass("Linux").doAndGetResult(props, cmds).toString();
				} else if (kind.equals("push")) {
					Hashtable message = new Hashtable();
					// The JSON goes under content, and run() is called directly rather than on
					// another thread; the step's result is only the REQUEST_TYPE of the first
					// request.
					message.put("content", step.get(1));
					MessageProcessor.getMessageProcessor(message).run();
					result = new JSONObject(step.get(1)).getJSONArray("RequestList").getJSONObject(0).getString("REQUEST_TYPE");
				} else if (kind.equals("report")) {
					// Polls for up to 60 s, then returns whatever getReport gives, so a report
					// that never arrives surfaces in the caller's assertions.
					long end = System.currentTimeMillis() + 60000;
					while (!ReportCollector.isReportAvailable(step.get(1)) && System.currentTimeMillis() < end) {
						Thread.sleep(100);
					}
					result = ReportCollector.getReport(step.get(1));
				} else {
					// Any other kind, which is poll, points the shared AgentExecutor at the
					// monitor key and runs one collection, then reads its report.
					AgentExecutor ae = ObjectHolder.getInstance().getAgentExecutor();
					ae.setID(step.get(1));
					ae.collectData();
					result = ReportCollector.getReport(step.get(1));
				}
				System.out.println(BEGIN + result + END);
			}
			// exit(0) ends the JVM even if agent threads are still running, so jobs() sees the
			// process end.
			System.exit(0);
		}

		/**
		 * Splits each argument at its first '=', so the value may itself contain '=' or newlines,
		 * as key text can; an argument without '=' would make substring throw.
		 */
		static Hashtable keyValues(List<String> step) {
			Hashtable config = new Hashtable();
			for (String kv : step.subList(1, step.size())) {
				config.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
			}
			return config;
		}
	}

	// ---------------------------------------------------------------- helpers

	/** A push command: {"RequestList":[{AGENT_REQUEST_ID, REQUEST_TYPE, keys...}]}. */
	static String request(String type, Object... keyValues) throws Exception {
		// IDs start at 100 and rise by one for every request built in this JVM, across all tests;
		// the first request gets 100 and the next 101.
		JSONObject r = new JSONObject().put("AGENT_REQUEST_ID", "" + (100 + requests++)).put("REQUEST_TYPE", type);
		for (int i = 0; i < keyValues.length; i += 2) {
			// keyValues alternate between key and value, and a value may be any JSON value, such
			// as the JSONArray passed as QUERY_STRING; an odd count would throw on the last key.
			r.put((String) keyValues[i], keyValues[i + 1]);
		}
		return new JSONObject().put("RequestList", new JSONArray().put(r)).toString();
	}

	/** The last command reply of the request type in the stand-in's replies.log. */
	static Map<String, String> reply(String type) throws Exception {
		// Scans replies.log from the last line back, decoding each line as a URL-encoded form, and
		// returns the first line whose REQUEST_TYPE matches, so a later reply of the same type
		// hides earlier ones. Pairs with nothing before '=' are skipped.
		List<String> lines = Files.readAllLines(Paths.get(dir + "/central/replies.log"), StandardCharsets.UTF_8);
		for (int i = lines.size() - 1; i >= 0; i--) {
			Map<String, String> form = new LinkedHashMap<String, String>();
			for (String pair : lines.get(i).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			if (type.equals(form.get("REQUEST_TYPE"))) {
				return form;
			}
		}
		throw new AssertionError("no reply to " + type + " in " + lines);
	}

	/**
	 * Collects the attribute from every element with the tag anywhere under root, in document
	 * order; an element without the attribute contributes an empty string.
	 */
	static List<String> names(Element root, String tag, String attribute) {
		List<String> names = new ArrayList<String>();
		NodeList list = root.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++) {
			names.add(((Element) list.item(i)).getAttribute(attribute));
		}
		return names;
	}

	/**
	 * Tries to connect up to 100 times, 100 ms apart, which is about 10 s. If the process dies
	 * first it stops early, then destroys the process and throws with its log.
	 */
	static Process start(int port, String name, String... command) throws Exception {
		File log = new File(dir, name + ".log");
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return p;
			} catch (Exception notYet) {
				if (!p.isAlive()) {
					break;
				}
				Thread.sleep(100);
			}
		}
		p.destroy();
		throw new IllegalStateException(name + " did not start: " + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
	}
}
