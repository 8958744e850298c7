package com.calvodex.eum.wpa.datacollection;

import static com.calvodex.eum.TestSupport.attr;
import static com.calvodex.eum.TestSupport.classPath;
import static com.calvodex.eum.TestSupport.installNativeLauncher;
import static com.calvodex.eum.TestSupport.copyTree;
import static com.calvodex.eum.TestSupport.deleteWalkedTree;
import static com.calvodex.eum.TestSupport.freePort;
import static com.calvodex.eum.TestSupport.linkClassPath;
import static com.calvodex.eum.TestSupport.load;
import static com.calvodex.eum.TestSupport.write;
import static java.nio.file.StandardCopyOption.COPY_ATTRIBUTES;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.sun.net.httpserver.HttpServer;

/**
 * Web page analysis (HOMEPAGE, SCREENSHOT of a URL), Firefox playback (REALBROWSER bt=1) and the
 * PhantomJS path, end to end on Debian's chromium. A child JVM in site24x7 mode runs the collectors
 * as AgentExecutor does: GeckoDataCollector through QueueManager, which starts RealBrowserAgent with
 * site24x7scripts/startRealBrowserAgent.sh (as root the agent runs as nobody); the agent drives the
 * Firefox stand-in of stubs/browser/RealBrowser (installed into the home as the plugin bundle would
 * be), which relays to chromium and plays the wpa.xpi/rbm.xpi extensions. A second child JVM runs
 * with isPhantom=true in conf/geckoprops.conf, so SCREENSHOT goes through site24x7scripts/runPhantom.sh.
 * The site is served on 127.0.0.1; both JVMs resolve names from a hosts file holding only localhost.
 */
public class GeckoDataCollectorTest {

	static File root;
	static File home;
	static HttpServer site;
	static String siteUrl;
	static int closedPort;
	static final Map<String, Properties> results = new HashMap<String, Properties>();

	@BeforeClass
	public static void collectAll() throws Exception {
		root = Files.createTempDirectory("wpa").toFile();
		Files.setPosixFilePermissions(root.toPath(), PosixFilePermissions.fromString("rwxr-xr-x"));
		home = new File(root, "agent/home");
		// the copies keep the files' permissions (the scripts stay executable)
		copyTree(Paths.get("home/RealBrowser"), new File(home, "RealBrowser").toPath(), REPLACE_EXISTING, COPY_ATTRIBUTES);
		copyTree(Paths.get("stubs/browser/RealBrowser"), new File(home, "RealBrowser").toPath(), REPLACE_EXISTING, COPY_ATTRIBUTES);
		copyTree(Paths.get("home/agent"), new File(home, "agent").toPath(), REPLACE_EXISTING, COPY_ATTRIBUTES);
		copyTree(Paths.get("home/site24x7scripts"), new File(home, "site24x7scripts").toPath(), REPLACE_EXISTING, COPY_ATTRIBUTES);
		installNativeLauncher(new File(home, "lib/native/jniexec-64.so"));
		linkClassPath(home, "browser/FirefoxStandIn.class", "com/calvodex/eum/realbrowser/agent/RealBrowserAgent.class");
		File hosts = new File(root, "hosts");
		write(hosts, "127.0.0.1 localhost\n");
		startSite();
		closedPort = freePort();

		File phantomRun = new File(root, "phantom");
		// the handler names its files by prefixing every occurrence of the mid in the result path, so
		// these mids must not occur in the home path or the collection time
		write(new File(home, "conf/geckoprops.conf"), "isPhantom=true\n");
		config(phantomRun, "01-phantom", "SCREENSHOT", 600000301, siteUrl + "index.html", "acc", "Welcome absentword");
		config(phantomRun, "02-phantom-closed", "SCREENSHOT", 600000302, "http://127.0.0.1:" + closedPort + "/index.html");
		runChild(phantomRun, hosts, "phantom.log");

		File agentRun = new File(root, "agent");
		write(new File(home, "conf/geckoprops.conf"), "realBrowserPort=" + freePort() + "\npoolsize=2\nwpaPoolSize=2\nrbmPoolSize=2\nthreshold=50\n");
		config(agentRun, "01-homepage", "HOMEPAGE", 101, siteUrl + "index.html", "currentstatus", "1");
		config(agentRun, "02-homepage-missing", "HOMEPAGE", 102, siteUrl + "missing.html", "currentstatus", "1");
		config(agentRun, "03-screenshot", "SCREENSHOT", 103, siteUrl + "index.html", "rmt", "URL", "screenshotDC", "true");
		write(new File(home, "RealBrowser/scripts/104-1104.py"), step(1, "index.html") + "load_page(\"" + siteUrl + "index.html\")\n"
				+ "set_text_by_id(\"q\", \"hello\", \"Search box\")\nclick_element_by_id(\"go\", \"Go button\")\n" + step(2, "page2.html")
				+ "assert_text_present(\"Result page\", \"false\")\n");
		config(agentRun, "04-firefox-playback", "REALBROWSER", 104, null, "ut", "1104", "bt", "1", "bv", "38", "tt", "0", "pglt", "10",
				"jserr", "false", "isTestPlayBack", "false", "ssDc", "false", "storeHtmlResp", "false", "storeTroubleScrnSht", "false",
				"resolution", "1024,768", "currentstatus", "1");
		config(agentRun, "05-homepage-closed", "HOMEPAGE", 105, "http://127.0.0.1:" + closedPort + "/index.html", "currentstatus", "1");
		runChild(agentRun, hosts, "agent.log");
	}

	@AfterClass
	public static void stopAll() throws Exception {
		if (home != null && new File(home, "site24x7scripts/startRealBrowserAgent.sh").exists()) {
			new ProcessBuilder("/bin/sh", new File(home, "site24x7scripts/startRealBrowserAgent.sh").getPath(), "stop")
					.redirectErrorStream(true).redirectOutput(new File(root, "stop.log")).start().waitFor(30, TimeUnit.SECONDS);
		}
		if (site != null) {
			site.stop(0);
		}
		deleteWalkedTree(root);
	}

	@Test
	public void homePageOfALocalPageIsAvailableWithResponseCodeAndTimings() {
		String xml = xml("01-homepage");
		assertEquals(xml, "1", attr(xml, "availability"));
		assertEquals(xml, "200", attr(xml, "rc"));
		assertEquals(xml, "0", attr(xml, "error_code"));
		assertEquals(xml, "1", attr(xml, "locid"));
		long firstByte = Long.parseLong(attr(xml, "fbt"));
		assertTrue(xml, firstByte >= 40 && Long.parseLong(attr(xml, "lt")) >= firstByte);
		assertEquals(xml, String.valueOf(INDEX.length()), attr(xml, "contentLength"));
		assertEquals(xml, "1", attr(xml, "csscount"));
		assertTrue(xml, xml.contains("<LINKS url=\"" + siteUrl + "style.css\" type=\"css\" rc=\"200\""));
	}

	@Test
	public void missingHomePageGivesItsErrorCodeAndStoresTheScreenshot() throws Exception {
		String xml = xml("02-homepage-missing");
		assertEquals(xml, "0", attr(xml, "availability"));
		assertEquals(xml, "404", attr(xml, "rc"));
		assertEquals(xml, "404", attr(xml, "error_code"));
		String closed = xml("05-homepage-closed");
		assertEquals(closed, "0", attr(closed, "availability"));
		assertEquals(closed, "5301", attr(closed, "error_code"));
		List<String> names = storedZip(xml);
		assertTrue(names.toString(), names.containsAll(Arrays.asList("ss_102_1_1650000000000.png", "stat_102_1_1650000000000.json")));
	}

	@Test
	public void urlScreenshotReportsTheResponseAndStoresTheImage() throws Exception {
		String xml = xml("03-screenshot");
		assertEquals(xml, "1", attr(xml, "availability"));
		assertEquals(xml, "200", attr(xml, "responseCode"));
		assertTrue(xml, Long.parseLong(attr(xml, "firstbytetime")) >= 40 && Long.parseLong(attr(xml, "responseTime")) >= 40);
		assertTrue(xml, Long.parseLong(attr(xml, "linkscount")) >= 3);
		List<String> names = storedZip(xml);
		assertTrue(names.toString(), names.contains("ss_103_1_1650000000000.png"));
	}

	@Test
	public void firefoxPlaybackOfATwoStepScriptRunsOnTheStandIn() {
		String xml = xml("04-firefox-playback");
		assertEquals(xml, "1", attr(xml, "bt"));
		assertEquals(xml, "1", attr(xml, "availability"));
		assertEquals(xml, "0", attr(xml, "error_code"));
		assertEquals(xml, 2, xml.split("<STEPS ").length - 1);
	}

	@Test
	public void phantomJsPathReportsThePageAndItsFailedKeyword() throws Exception {
		String xml = xml("01-phantom");
		assertTrue(xml, xml.contains("<Url locid=\"1\" mid=\"600000301\" ct=\"1650000000000\""));
		assertEquals(xml, "1", attr(xml, "availability"));
		assertEquals(xml, "200", attr(xml, "responseCode"));
		assertTrue(xml, Long.parseLong(attr(xml, "responseTime")) >= 40);
		assertEquals(xml, "true", attr(xml, "acontentcheck"));
		assertEquals(xml, "absentword", attr(xml, "accStr"));
		assertEquals(xml, "false", attr(xml, "ucontentcheck"));
		assertEquals(xml, "", attr(xml, "uccStr"));
		List<String> names = storedZip(xml);
		assertTrue(names.toString(), names.containsAll(Arrays.asList("ss_600000301_1_1650000000000.png", "hr_600000301_1_1650000000000.html")));

		String closed = xml("02-phantom-closed");
		assertEquals(closed, "0", attr(closed, "availability"));
		assertEquals(closed, "5301", attr(closed, "error_code"));
	}

	/**
	 * Child JVM: runs the *.config files of the directory in name order, each as one collection of
	 * its mt, and writes the result map as &lt;name&gt;.result.
	 */
	public static class Child {
		public static void main(String[] args) throws Exception {
			File[] configs = new File(args[0]).listFiles((d, n) -> n.endsWith(".config"));
			Arrays.sort(configs);
			for (File f : configs) {
				Properties config = load(f);
				Properties result = new Properties();
				HashMap out = ObjectHolder.getDCInstance(config.getProperty("mt")).startDatacollection(new Hashtable<Object, Object>(config));
				if (out != null) {
					for (Object key : out.keySet()) {
						result.put(String.valueOf(key), String.valueOf(out.get(key)));
					}
				}
				try (OutputStream o = new FileOutputStream(new File(f.getParentFile(), f.getName().replace(".config", ".result")))) {
					result.store(o, null);
				}
			}
			System.exit(0);
		}
	}

	private static void runChild(File run, File hosts, String log) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Deum.home=" + home, "-Dwebnms.rootdir=" + home, "-Dsite24x7=true", "-Djdk.net.hosts.file=" + hosts, "-cp", classPath(),
				Child.class.getName(), run.getPath()));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(home).redirectErrorStream(true).redirectOutput(new File(root, log));
		pb.environment().put("RBM_JAVA_OPTS", "-Djdk.net.hosts.file=" + hosts);
		Process child = pb.start();
		assertTrue("collector JVM did not finish, see " + root + "/" + log, child.waitFor(6, TimeUnit.MINUTES));
		for (File f : run.listFiles()) {
			if (f.getName().endsWith(".result")) {
				results.put(f.getName().replace(".result", ""), load(f));
			}
		}
	}

	/** The monitor's config as the server sends it (URL a unless null, then name/value pairs). */
	private static void config(File run, String name, String mt, int mid, String url, String... extra) throws Exception {
		Properties config = new Properties();
		config.put("mt", mt);
		config.put("mid", String.valueOf(mid));
		if (url != null) {
			config.put("a", url);
		}
		config.put("ct", "1650000000000");
		config.put("locid", "1");
		config.put("uid", "5");
		config.put("api", "apikey-1");
		config.put("postUrl", "127.0.0.1:" + closedPort);
		config.put("timeout", "20");
		for (int i = 0; i < extra.length; i += 2) {
			config.put(extra[i], extra[i + 1]);
		}
		run.mkdirs();
		try (OutputStream o = new FileOutputStream(new File(run, name + ".config"))) {
			config.store(o, null);
		}
	}

	private static String step(int id, String page) {
		return "begin_step(\"" + id + "\", \"Step " + id + "\", \"" + siteUrl + page + "\", \"false\")\n";
	}

	private static String xml(String scenario) {
		Properties result = results.get(scenario);
		assertNotNull(scenario + " has no result, see the logs in " + root, result);
		String xml = result.getProperty("xmlResponse");
		assertNotNull(result.toString(), xml);
		return xml;
	}

	/** Names of the files in the zip the collector stored in the file store (dfsfp of the XML). */
	private static List<String> storedZip(String xml) throws Exception {
		String stored = attr(xml, "dfsfp");
		assertNotNull(xml, stored);
		assertTrue(stored, stored.endsWith(".zip"));
		File zip;
		try (Stream<Path> all = Files.walk(new File(home, "dfs").toPath())) {
			zip = all.filter(p -> p.toString().endsWith(stored)).findFirst().get().toFile();
		}
		List<String> names = new ArrayList<String>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				names.add(new File(e.getName()).getName());
			}
		}
		return names;
	}

	static final String INDEX = "<html><head><title>Home</title><link rel=\"stylesheet\" href=\"style.css\"></head><body>\n"
			+ "<h1>Welcome</h1><img src=\"logo.gif\">\n<form action=\"page2.html\" method=\"get\">\n"
			+ "<input id=\"q\" name=\"q\" type=\"text\">\n<button id=\"go\" type=\"submit\">Go</button>\n</form>\n"
			+ "<script src=\"app.js\"></script>\n</body></html>\n";

	/** The site: index.html (answered after 50 ms) with a style sheet, an image and a script, and page2.html. */
	private static void startSite() throws Exception {
		final Map<String, String[]> pages = new HashMap<String, String[]>();
		pages.put("/index.html", new String[] { "text/html; charset=UTF-8", INDEX });
		pages.put("/page2.html", new String[] { "text/html; charset=UTF-8", "<html><head><title>Result</title></head><body><h1>Result page</h1></body></html>\n" });
		pages.put("/style.css", new String[] { "text/css", "h1 { color: #336; }\n" });
		pages.put("/app.js", new String[] { "application/javascript", "document.title = document.title + ' ready';\n" });
		pages.put("/logo.gif", new String[] { "image/gif", "GIF89a\u0001\u0000\u0001\u0000\u0000\u0000\u0000;" });
		site = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 20);
		site.createContext("/", exchange -> {
			String[] page = pages.get(exchange.getRequestURI().getPath());
			if ("/index.html".equals(exchange.getRequestURI().getPath())) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			byte[] body = (page == null ? "not found" : page[1]).getBytes("ISO-8859-1");
			exchange.getResponseHeaders().set("Content-Type", page == null ? "text/plain" : page[0]);
			exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		site.start();
		siteUrl = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
	}

}
