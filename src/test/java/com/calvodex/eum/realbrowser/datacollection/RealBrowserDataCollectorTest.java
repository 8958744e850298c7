/*
 * Builds a throwaway agent home in a temp directory, serves a two-page site over HTTP and a
 * central server over HTTPS on loopback, and writes numbered scenario configs and scripts into a
 * run directory. A child JVM runs Child.main, which plays each config in name order and stores its
 * result map as a .result file; playAll loads these into results, and most tests only inspect one
 * scenario's XML. Two tests send serialized Hashtables straight to the agent port, so they rely on
 * the agent the child left running; stopAll stops it through the start script, stops both servers
 * and deletes the tree.
 */
package com.calvodex.eum.realbrowser.datacollection;

import static com.calvodex.eum.TestSupport.attr;
import static com.calvodex.eum.TestSupport.classPath;
import static com.calvodex.eum.TestSupport.installNativeLauncher;
import static com.calvodex.eum.TestSupport.copyTree;
import static com.calvodex.eum.TestSupport.deleteWalkedTree;
import static com.calvodex.eum.TestSupport.freePort;
import static com.calvodex.eum.TestSupport.linkClassPath;
import static com.calvodex.eum.TestSupport.load;
import static com.calvodex.eum.TestSupport.readAll;
import static com.calvodex.eum.TestSupport.reply;
import static com.calvodex.eum.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.realbrowser.task.RBMConsoleTask;
import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Real-browser playback (REALBROWSER) end to end with Debian's chromium and chromedriver. A child
 * JVM in site24x7 mode runs RealBrowserDataCollector as AgentExecutor does, through QueueManager
 * (which starts RealBrowserAgent with site24x7scripts/startRealBrowserAgent.sh through CmdExecutor;
 * as root the agent runs as nobody) and through the direct socket path, and then RBMConsoleTask.
 * The two-page site and the central-server stand-in (HTTPS) are served on 127.0.0.1. The agent
 * finds a copy of chromedriver (RBM_JAVA_OPTS -Dwebdriver.chrome.driver), next to which a chromium
 * wrapper adds the flags that keep the browser off the network; both JVMs resolve names from a
 * hosts file holding only localhost.
 */
public class RealBrowserDataCollectorTest {

	/**
	 * chromeKit's chromium wrapper adds these flags to every browser launch, so the browser runs
	 * headless and skips background network traffic, sync and component updates.
	 */
	static final String CHROME_FLAGS = "--headless --no-sandbox --disable-gpu --no-first-run --disable-background-networking"
			+ " --disable-component-update --disable-sync";

	static File root;
	static File home;
	static File run;
	static HttpServer site;
	static HttpsServer central;
	static String siteUrl;
	static int agentPort;
	/**
	 * The HTTPS handler threads read scriptsByUt and append to consolePosts, hence the
	 * synchronized wrappers; the keys are update times in string form.
	 */
	static final Map<String, String> scriptsByUt = Collections.synchronizedMap(new HashMap<String, String>());
	static final List<String> consolePosts = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * results is filled only in playAll, before any test runs, so a plain HashMap is enough.
	 */
	static final Map<String, Properties> results = new HashMap<String, Properties>();

	@BeforeClass
	public static void playAll() throws Exception {
		root = Files.createTempDirectory("rbm").toFile();
		// Files.createTempDirectory gives owner-only permissions on POSIX; rwxr-xr-x lets an agent
		// running as another user enter the tree.
		Files.setPosixFilePermissions(root.toPath(), PosixFilePermissions.fromString("rwxr-xr-x"));
		home = new File(root, "agent/home");
		run = new File(root, "run");
		run.mkdirs();
		copyTree(Paths.get("home/RealBrowser"), new File(home, "RealBrowser").toPath(), StandardCopyOption.REPLACE_EXISTING);
		new File(home, "site24x7scripts").mkdirs();
		Files.copy(Paths.get("home/site24x7scripts/startRealBrowserAgent.sh"), new File(home, "site24x7scripts/startRealBrowserAgent.sh").toPath());
		installNativeLauncher(new File(home, "lib/native/jniexec-64.so"));
		linkClassPath(home, "com/calvodex/eum/realbrowser/agent/RealBrowserAgent.class");
		File chrome = chromeKit();
		File hosts = new File(root, "hosts");
		// Both JVMs get this file through jdk.net.hosts.file, so only localhost resolves and every
		// other name fails locally.
		write(hosts, "127.0.0.1 localhost\n");
		startSite();
		File keyStore = startCentral();

		agentPort = freePort();
		// The agent port is free when chosen and written as realBrowserPort; play and
		// agentClosesARequestThatIsNoMonitor connect to the same agentPort.
		write(new File(home, "conf/geckoprops.conf"), "realBrowserPort=" + agentPort + "\npoolsize=2\nrbmPoolSize=2\nthreshold=50\n");
		// posturl points at the central server's ephemeral port; locationid 7 and domainname
		// reappear in the console JSON that consoleTaskPostsQueueMetricsToTheServer checks.
		write(new File(root, "server.properties"), "posturl=127.0.0.1:" + central.getAddress().getPort()
				+ "\nlocationid=7\nlocationname=Loopback\ndomainname=loopback.test\n");

		// Step 1 loads index.html, types into the q field and clicks go, which submits the form to
		// page2.html; the step 2 marker then names that page.
		String twoSteps = step(1, "index.html") + "load_page(\"" + siteUrl + "index.html\")\n"
				+ "set_text_by_id(\"q\", \"hello\", \"Search box\")\nclick_element_by_id(\"go\", \"Go button\")\n" + step(2, "page2.html");
		// The numeric prefixes fix the play order, because Child sorts the config file names; the
		// extra arguments are key and value pairs added to the config.
		scenario("01-queue", 101, twoSteps + "assert_text_present(\"Result page\", \"false\")\n", "ssDc", "false", "jserr", "true", "bv", "");
		scenario("02-assertion", 102, twoSteps + "assert_text_present(\"Invoice total\", \"false\")\n", "ssDc", "false");
		scenario("03-direct", 103, twoSteps + "assert_text_present(\"Result page\", \"false\")\n", "ssDc", "true", "_direct", "true");
		// Scenario 04 writes no script file: its script is only served by the central server under
		// ut 1104, which is 1000 plus mid 104.
		scriptsByUt.put("1104", step(1, "index.html") + "load_page(\"" + siteUrl + "index.html\")\n"
				+ "set_text_test_play(\"q\", \"\", \"#q\", \"\", \"\", \"hello\", \"Search box\")\n"
				+ "click_element_test_play(\"\", \"\", \"#go\", \"\", \"\", \"Go button\")\n" + step(2, "page2.html")
				+ "assert_text_present(\"Result page\", \"false\")\n");
		scenario("04-testplay", 104, null, "isTestPlayBack", "true", "ssDc", "false");
		// The context menu step names a stale id together with a candidate list that includes
		// css=#go; intelligentPlayReplacesAStaleLocatorInTheScript expects the step rewritten to
		// that css locator.
		scenario("05-intelligent", 105, step(1, "index.html") + "load_page(\"" + siteUrl + "index.html\")\n"
				+ "context_menu_by_id(\"stale\", \"Go button\", \"#SEP#id=stale#SEP#css=#go#SEP#\")\n"
				+ "set_text_by_id(\"q\", \"hello\", \"Search box\")\nclick_element_by_id(\"go\", \"Go button\")\n" + step(2, "page2.html")
				+ "assert_text_present(\"Result page\", \"false\")\n", "ssDc", "false");
		// bt 1 replaces the default bt 2, and browserThatCannotStartMakesTheMonitorDown expects
		// this scenario to be down with 9013.
		scenario("06-nobrowser", 106, twoSteps, "bt", "1", "ssDc", "false", "_direct", "true");
		// The console config holds only the _console flag, so Child runs RBMConsoleTask after the
		// six collections, which sort before 07.
		write(new File(run, "07-console.config"), "_console=true\n");

		// The child trusts the central server's own key store, so its HTTPS calls verify, and runs
		// in site24x7 mode with the restricted hosts file.
		List<String> cmd = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Deum.home=" + home, "-Dsite24x7=true", "-Djdk.net.hosts.file=" + hosts, "-Djavax.net.ssl.trustStore=" + keyStore,
				"-Djavax.net.ssl.trustStorePassword=changeit", "-Djavax.net.ssl.trustStoreType=PKCS12", "-cp", classPath(),
				Child.class.getName(), run.getPath()));
		// The child's working directory is the agent home, and all of its output goes to
		// child.log, which the failure messages point to.
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(home).redirectErrorStream(true).redirectOutput(new File(root, "child.log"));
		// RBM_JAVA_OPTS sets the chromedriver copy and the same hosts file for the agent that the
		// child starts.
		pb.environment().put("RBM_JAVA_OPTS", "-Dwebdriver.chrome.driver=" + new File(chrome, "chromedriver") + " -Djdk.net.hosts.file=" + hosts);
		Process child = pb.start();
		// waitFor returns false if the child is still running after 8 minutes, which fails the
		// whole class before any result is read.
		assertTrue("collector JVM did not finish, see " + root + "/child.log", child.waitFor(8, TimeUnit.MINUTES));
		// Results are keyed by scenario name without the .result suffix; a scenario that wrote no
		// file has no entry, and xml() then fails pointing to child.log.
		for (File f : run.listFiles()) {
			if (f.getName().endsWith(".result")) {
				results.put(f.getName().replace(".result", ""), load(f));
			}
		}
	}

	@AfterClass
	public static void stopAll() throws Exception {
		// The agent is stopped only when the start script was copied, that is, when playAll got
		// that far.
		if (home != null && new File(home, "site24x7scripts/startRealBrowserAgent.sh").exists()) {
			new ProcessBuilder("/bin/sh", new File(home, "site24x7scripts/startRealBrowserAgent.sh").getPath(), "stop")
					.redirectErrorStream(true).redirectOutput(new File(root, "stop.log")).start().waitFor(30, TimeUnit.SECONDS);
		}
		if (site != null) {
			site.stop(0);
		}
		if (central != null) {
			central.stop(0);
		}
		deleteWalkedTree(root);
	}

	@Test
	public void twoStepScriptThroughQueueManagerIsAvailable() {
		String xml = xml("01-queue");
		assertEquals(xml, "1", attr(xml, "availability"));
		assertEquals(xml, "0", attr(xml, "error_code"));
		assertEquals(xml, "2", attr(xml, "bt"));
		// count advances from one past each match; "<STEPS " cannot overlap itself, so the result
		// is exactly the number of step elements.
		assertEquals(xml, 2, count(xml, "<STEPS "));
		assertTrue(xml, xml.contains("<STEPS mid=\"1\" locid=\"1\"") && xml.contains("<STEPS mid=\"2\" locid=\"1\""));
		assertEquals("1", results.get("01-queue").getProperty("availability"));
		// String.valueOf turns a missing attribute into "null", so the assertion fails with the
		// XML as its message instead of a NullPointerException.
		assertTrue(xml, String.valueOf(attr(xml, "jserr")).contains("Uncaught ReferenceError: undefinedFn is not defined"));
	}

	@Test
	public void failingTextAssertionIsReportedWithItsKeywordStatus() {
		String xml = xml("02-assertion");
		assertEquals(xml, "1", attr(xml, "availability"));
		assertEquals(xml, "0", attr(xml, "error_code"));
		assertEquals(xml, "Invoice total", attr(xml, "accStr"));
		assertTrue(xml, xml.contains("tbp=\"Invoice total\"") && xml.contains("keyword_status=\"0\""));
	}

	@Test
	public void directPathWithScreenshotsStoresTheZip() throws Exception {
		String xml = xml("03-direct");
		assertEquals(xml, "1", attr(xml, "availability"));
		assertEquals(xml, 2, count(xml, "<STEPS "));
		String stored = attr(xml, "dfsfp");
		assertNotNull(xml, stored);
		// scenario sets ct to 1700000000000 plus mid, so mid 103 gives 1700000000103, which
		// appears in the zip name and in every entry name below.
		assertTrue(stored, stored.endsWith("103_1_1700000000103.zip"));
		File zip;
		// Files.walk is closed by try-with-resources; the stored path is matched as a suffix
		// anywhere under home/dfs.
		try (Stream<Path> all = Files.walk(new File(home, "dfs").toPath())) {
			zip = all.filter(p -> p.toString().endsWith(stored)).findFirst().get().toFile();
		}
		List<String> names = new ArrayList<String>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				// Only base names are kept, so the folder layout inside the zip does not affect
				// containsAll.
				names.add(new File(e.getName()).getName());
			}
		}
		assertTrue(names.toString(), names.containsAll(Arrays.asList("ss_1_1_1700000000103.png", "ss_2_1_1700000000103.png",
				"hr_1_1_1700000000103.html", "hr_2_1_1700000000103.html", "stat_103_1_1700000000103.json")));
	}

	@Test
	public void testPlaybackDownloadsTheScriptAndReturnsCandidates() {
		String xml = xml("04-testplay");
		assertEquals(xml, "true", attr(xml, "testPlayBack"));
		assertEquals(xml, "1", attr(xml, "availability"));
		assertEquals(xml, "0", attr(xml, "script_availability"));
		// The candidate list is a JSON array inside an XML attribute, so its quotes appear as
		// &quot;.
		assertTrue(xml, xml.contains("<STEPS mid=\"1\" candidate=\"[&quot;id=q&quot;,&quot;css=#go&quot;]\""));
		// The test-playback script downloaded from the central server must not remain in the
		// scripts folder afterwards.
		assertFalse("test playback script is kept", new File(home, "RealBrowser/scripts/104-1104.py").exists());
	}

	@Test
	public void intelligentPlayReplacesAStaleLocatorInTheScript() throws Exception {
		String xml = xml("05-intelligent");
		assertEquals(xml, "1", attr(xml, "availability"));
		assertEquals(xml, 2, count(xml, "<STEPS "));
		String script = new String(Files.readAllBytes(new File(home, "RealBrowser/scripts/105-1105.py").toPath()), "UTF-8");
		// Intelligent play must prepend the candidate-update call and swap the stale id locator
		// for the css one that worked.
		assertTrue(script, script.startsWith("update_intelligent_play_candidates(\"true\")\n"));
		assertTrue(script, script.contains("context_menu_by_css(\"#go\", \"Go button\", \"#SEP#id=stale#SEP#css=#go#SEP#\")\n"));
		assertFalse(script, script.contains("context_menu_by_id(\"stale\""));
	}

	@Test
	public void scriptUpdateWithoutAUsableIdentifierKeepsTheStep() throws Exception {
		String text = "begin_step(\"1\", \"Step 1\", \"u\", \"false\")\nclick_element_by_id(\"go\", \"Go button\")\n";
		File script = write(new File(root, "blank.py"), text);
		Properties update = new Properties();
		update.put("stepId", "1");
		update.put("failedAction", "click_element");
		update.put("failedIdentifierType", "id");
		update.put("failedIdentifierValue", "go");
		// A css value of a single space counts as no usable identifier, so the script must come
		// back byte for byte unchanged.
		update.put("css", " ");
		RealBrowserUtil.updateRealBrowserScript("1", script.getPath(), new ArrayList<Properties>(Arrays.asList(update)), true);
		assertEquals(text, new String(Files.readAllBytes(script.toPath()), "UTF-8"));
	}

	@Test
	public void browserThatCannotStartMakesTheMonitorDown() {
		String xml = xml("06-nobrowser");
		assertEquals(xml, "0", attr(xml, "availability"));
		assertEquals(xml, "9013", attr(xml, "error_code"));
	}

	@Test
	public void consoleTaskPostsQueueMetricsToTheServer() throws Exception {
		// Exactly one console post is expected, from the single _console scenario.
		assertEquals(consolePosts.toString(), 1, consolePosts.size());
		String json = consolePosts.get(0);
		assertTrue(json, json.contains("\"tasksCompleted\":4") && json.contains("\"locationId\":\"7\"")
				&& json.contains("\"domainName\":\"loopback.test\"") && json.contains("\"rbmQSize\":0"));
		String metrics = new String(Files.readAllBytes(new File(root, "agent.metrics").toPath()), "UTF-8");
		assertTrue(metrics, metrics.startsWith("allDCCount:") && metrics.contains("|isRbmDown:0|") && metrics.endsWith("|isNSLookupFailed:1"));
	}

	@Test
	public void agentClosesARequestThatIsNoMonitor() throws Exception {
		// A String instead of a monitor Hashtable; readAll returns only when the agent closes the
		// socket, and the 30 s timeout fails the test if it never does.
		try (Socket s = new Socket("127.0.0.1", agentPort)) {
			s.setSoTimeout(30000);
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
			out.writeObject("not a monitor");
			out.flush();
			readAll(s.getInputStream()); // ends only once the agent closes the connection
		}
	}

	/**
	 * Each request uses its own connection: one serialized Hashtable goes out and one Map is read
	 * back, with up to 120 s allowed for the browser run.
	 */
	private static Map play(Hashtable<Object, Object> props) throws Exception {
		try (Socket s = new Socket("127.0.0.1", agentPort)) {
			s.setSoTimeout(120000);
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
			out.writeObject(props);
			out.flush();
			return (Map) new ObjectInputStream(new BufferedInputStream(s.getInputStream())).readObject();
		}
	}

	@Test
	public void agentReportsThePagesScriptError() throws Exception {
		// This script only loads index.html, whose inline script calls the undefined function.
		write(new File(home, "RealBrowser/scripts/108-1108.py"), step(1, "index.html") + "load_page(\"" + siteUrl + "index.html\")\n");
		Hashtable<Object, Object> props = new Hashtable<Object, Object>();
		props.put("mt", "REALBROWSER");
		props.put("mid", "108");
		props.put("ut", 1108L);
		props.put("ct", 1700000000108L);
		props.put("locId", "1");
		props.put("bt", 2);
		props.put("bv", 1401);
		props.put("tt", 0L);
		props.put("pglt", 2);
		props.put("jserr", true);
		props.put("isTestPlayBack", false);
		props.put("sfn", new File(home, "RealBrowser/scripts/108-1108.py").getPath());
		props.put("ssDc", false);
		props.put("storeHtmlResp", false);
		props.put("storeTroubleScrnSht", false);
		props.put("currStat", 1);
		props.put("blockDomains", "");
		props.put("resolution", "1024,768");
		props.put("postUrl", "127.0.0.1");
		props.put("startTime", System.currentTimeMillis());
		Map response = play(props);
		assertEquals(response.toString(), Boolean.TRUE, response.get("availability"));
		String jserr = (String) response.get("jserr");
		assertNotNull(response.toString(), jserr);
		// Counting the newlines in the page from startSite, the undefinedFn() call sits on its
		// seventh line, hence "line":7.
		assertTrue(jserr, jserr.contains("undefinedFn is not defined") && jserr.contains("\"line\":7")
				&& jserr.contains("\"file\":\"" + siteUrl + "index.html\""));
	}

	@Test
	public void agentReportsARunWithoutItsScriptAsDown() throws Exception {
		Hashtable<Object, Object> props = new Hashtable<Object, Object>();
		props.put("mt", "REALBROWSER");
		props.put("mid", "109");
		props.put("ct", 1700000000109L);
		props.put("locId", "1");
		props.put("bt", 2);
		props.put("bv", 1401);
		props.put("tt", 0L);
		props.put("pglt", 2);
		props.put("jserr", false);
		props.put("isTestPlayBack", false);
		// The script file named by sfn does not exist, and the agent must answer down with error
		// 9011.
		props.put("sfn", new File(home, "RealBrowser/scripts/109-missing.py").getPath());
		props.put("ssDc", false);
		props.put("storeHtmlResp", false);
		props.put("storeTroubleScrnSht", false);
		props.put("resolution", "1024,768");
		Map response = play(props);
		assertEquals(response.toString(), Boolean.FALSE, response.get("availability"));
		assertEquals(response.toString(), 9011, response.get("errorCode"));
	}

	/**
	 * Child JVM: runs the *.config files of the directory in name order, each as one collection
	 * (_direct=true: without QueueManager; _console=true: RBMConsoleTask instead), and writes the
	 * result map as &lt;name&gt;.result.
	 */
	public static class Child {
		public static void main(String[] args) throws Exception {
			// listFiles returns no fixed order, so the names are sorted to play the scenarios in
			// their numbered order.
			File[] configs = new File(args[0]).listFiles((d, n) -> n.endsWith(".config"));
			Arrays.sort(configs);
			for (File f : configs) {
				Properties config = load(f);
				Properties result = new Properties();
				// remove returns non-null only when the flag is present, and it also keeps the
				// test-only flag out of the config the collector gets.
				if (config.remove("_console") != null) {
					new RBMConsoleTask().run();
				} else {
					// A config without _direct goes through QueueManager; with it, the collector
					// takes the direct socket path.
					Constants.useQueueManagerForRealBrowser = config.remove("_direct") == null;
					HashMap out = ObjectHolder.getDCInstance("REALBROWSER").startDatacollection(new Hashtable<Object, Object>(config));
					// A null result still stores an empty .result file, so the test's xml() fails
					// on the missing xmlResponse rather than on a missing scenario.
					if (out != null) {
						for (Object key : out.keySet()) {
							result.put(String.valueOf(key), String.valueOf(out.get(key)));
						}
					}
				}
				try (OutputStream o = new FileOutputStream(new File(f.getParentFile(), f.getName().replace(".config", ".result")))) {
					result.store(o, null);
				}
			}
			// System.exit ends the JVM even if threads started by the collections are still
			// running, so playAll's waitFor can return.
			System.exit(0);
		}
	}

	/**
	 * The begin_step line carries the step id, a display name, the page URL on the local site and
	 * a "false" flag.
	 */
	private static String step(int id, String page) {
		return "begin_step(\"" + id + "\", \"Step " + id + "\", \"" + siteUrl + page + "\", \"false\")\n";
	}

	/** Writes the monitor's script (unless null) and the collector config as the server sends it. */
	private static void scenario(String name, int mid, String script, String... extra) throws Exception {
		// ut is 1000 plus mid, so mid 101 gives ut 1101 and the script file 101-1101.py.
		String ut = String.valueOf(1000 + mid);
		if (script != null) {
			write(new File(home, "RealBrowser/scripts/" + mid + "-" + ut + ".py"), script);
		}
		Properties config = new Properties();
		config.put("mid", String.valueOf(mid));
		config.put("ut", ut);
		config.put("ct", String.valueOf(1700000000000L + mid));
		config.put("bt", "2");
		config.put("tt", "0");
		config.put("pglt", "2");
		config.put("jserr", "false");
		config.put("isTestPlayBack", "false");
		config.put("currentstatus", "1");
		config.put("locid", "1");
		config.put("api", "apikey-1");
		config.put("postUrl", "127.0.0.1:" + central.getAddress().getPort());
		config.put("storeHtmlResp", "false");
		config.put("storeTroubleScrnSht", "false");
		config.put("resolution", "1024,768");
		// The extras come in key and value pairs and override the defaults above, for example
		// ssDc; an odd count would throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extra.length; i += 2) {
			config.put(extra[i], extra[i + 1]);
		}
		try (OutputStream o = new FileOutputStream(new File(run, name + ".config"))) {
			config.store(o, null);
		}
	}

	private static String xml(String scenario) {
		Properties result = results.get(scenario);
		assertNotNull(scenario + " has no result, see " + root + "/child.log", result);
		String xml = result.getProperty("xmlResponse");
		assertNotNull(result.toString(), xml);
		return xml;
	}

	private static int count(String text, String part) {
		int n = 0;
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}

	/** The two pages; index.html raises an uncaught ReferenceError on line 7. */
	private static void startSite() throws Exception {
		final Map<String, String> pages = new HashMap<String, String>();
		pages.put("/index.html", "<html><head><title>Home</title></head><body>\n<form action=\"page2.html\" method=\"get\">\n"
				+ "<input id=\"q\" name=\"q\" type=\"text\">\n<button id=\"go\" type=\"submit\">Go</button>\n</form>\n<script>\n"
				+ "undefinedFn();\n</script>\n</body></html>\n");
		pages.put("/page2.html", "<html><head><title>Result</title></head><body><h1>Result page</h1></body></html>\n");
		// Port 0 takes an ephemeral port, which siteUrl then reads back; 20 is the connection
		// backlog.
		site = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 20);
		site.createContext("/", exchange -> {
			String page = pages.get(exchange.getRequestURI().getPath());
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			// Unknown paths get a 404 with a short text body instead of an empty response.
			reply(exchange, page == null ? 404 : 200, page == null ? "not found" : page);
		});
		site.start();
		siteUrl = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
	}

	/**
	 * The central server: getRealBrowserScript answers the script of the asked update time,
	 * app/rbmconsole keeps the posted metrics. Its certificate is in the returned key store, which
	 * the child JVM trusts.
	 */
	private static File startCentral() throws Exception {
		File ks = new File(root, "central.p12");
		// The certificate carries the loopback IP as a subject alternative name, so HTTPS hostname
		// checks pass when the child connects by IP; it is valid for 2 days.
		exec(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "central", "-keyalg", "RSA",
				"-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-keystore", ks.getPath(),
				"-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit");
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		// No trust managers are given because the server only presents its own certificate and
		// never checks client certificates.
		ctx.init(kmf.getKeyManagers(), null, null);
		central = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 20);
		central.setHttpsConfigurator(new HttpsConfigurator(ctx));
		central.createContext("/getRealBrowserScript", exchange -> {
			Map<String, String> form = form(exchange);
			// The script is looked up by the form field ct; only 1104 is registered, and any other
			// value gets a 404 with an empty body.
			String script = scriptsByUt.get(form.get("ct"));
			reply(exchange, script == null ? 404 : 200, script == null ? "" : script);
		});
		central.createContext("/app/rbmconsole", exchange -> {
			consolePosts.add(form(exchange).get("jsonData"));
			reply(exchange, 200, "{}");
		});
		central.start();
		return ks;
	}

	/**
	 * Parses a URL-encoded body: pairs without '=' or with an empty key are skipped, and a
	 * repeated key keeps its last value.
	 */
	private static Map<String, String> form(HttpExchange exchange) throws java.io.IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	/**
	 * A copy of Debian's chromedriver with a "chromium" next to it, which chromedriver starts:
	 * Debian's chromium with the flags that keep it off the network (chromedriver adds a fresh
	 * --user-data-dir of its own for every session).
	 */
	private static File chromeKit() throws Exception {
		File kit = new File(root, "chrome");
		kit.mkdirs();
		// toRealPath follows symlinks, so the browser path is resolved next to the real
		// chromedriver binary and not next to the link in /usr/bin.
		Path driver = Paths.get("/usr/bin/chromedriver").toRealPath();
		Path browser = driver.getParent().resolve("chromium");
		File copy = new File(kit, "chromedriver");
		Files.copy(driver, copy.toPath());
		File wrapper = new File(kit, "chromium");
		// The wrapper execs the real chromium with the fixed flags followed by every argument
		// chromedriver passes.
		write(wrapper, "#!/bin/sh\nexec " + browser + " " + CHROME_FLAGS + " \"$@\"\n");
		// Both files are made executable for all users, so an agent running as another user can
		// start them.
		wrapper.setExecutable(true, false);
		copy.setExecutable(true, false);
		return kit;
	}

	private static void exec(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waitFor, so a full pipe cannot block the process; the output
		// is included in the message when the exit code is not 0.
		String out = new String(readAll(p.getInputStream()), "UTF-8");
		assertEquals(Arrays.asList(command) + ": " + out, 0, p.waitFor());
	}
}
