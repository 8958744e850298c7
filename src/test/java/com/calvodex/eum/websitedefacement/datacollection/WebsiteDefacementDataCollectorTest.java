package com.calvodex.eum.websitedefacement.datacollection;

import static com.calvodex.eum.TestSupport.deleteTree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.net.NetTestSupport;
import com.calvodex.eum.websitedefacement.WebsiteDefacementUtil;
import com.sun.net.httpserver.HttpServer;

import server.CentralServerStandIn;

/**
 * Website defacement monitor: pages of a local page server rendered by the executePhantomjs.sh
 * stand-in (headless chromium), references kept by the central-server stand-in on a loopback
 * HTTPS port. Collections run in a new JVM each (trusting the stand-in's certificate), with the
 * reference settings of one run handed to the next as the server would.
 */
public class WebsiteDefacementDataCollectorTest {

	/**
	 * Printed by main right after the XML, so collect can cut the answer out of whatever else the
	 * child JVM writes.
	 */
	private static final String END = "\n===END===";

	static File work;
	static File keystore;
	static CentralServerStandIn standIn;
	static HttpServer pages;
	/**
	 * Written by the test thread and read by the server's handler threads, hence volatile.
	 */
	static volatile String page;
	static String site;

	@BeforeClass
	public static void start() throws Exception {
		File home = NetTestSupport.scriptHome();
		new File(home, "WebsiteDefacement").mkdirs();
		// Copies the rendering script and the two JavaScript generators from the project's home
		// directory into the script home the child JVMs use.
		for (String f : new String[] { "site24x7scripts/executePhantomjs.sh", "WebsiteDefacement/DOMGenerator.js", "WebsiteDefacement/LinksGenerator.js" }) {
			Files.copy(new File("home", f).toPath(), new File(home, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		work = Files.createTempDirectory("defacement").toFile();
		keystore = new File(work, "standin.p12");
		NetTestSupport.run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keystore",
				keystore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit", "-dname", "CN=localhost", "-ext",
				"SAN=ip:127.0.0.1", "-validity", "3");
		File monitors = new File(work, "monitors.xml");
		Files.write(monitors.toPath(), "<MONITORS/>".getBytes(StandardCharsets.UTF_8));
		standIn = new CentralServerStandIn(0, keystore, "changeit", "KEY", monitors, new File(work, "out"));
		pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
		pages.createContext("/", ex -> {
			// Each request takes page as it is at that moment, so assigning page between
			// collections changes what the next render sees.
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		pages.start();
		site = "http://127.0.0.1:" + pages.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		if (pages != null) {
			pages.stop(0);
		}
		if (standIn != null) {
			standIn.stop();
		}
		deleteTree(work);
	}

	/** A page of 20 paragraphs; the first changed ones read "changed", extra markup goes into the body. */
	private static String page(int changed, String extra) {
		// Besides the paragraphs, the page has a relative link, an absolute same-site link with a
		// fragment, and a div filled only by the page script. Finding that text in the stored
		// reference shows the page was rendered with scripts run.
		StringBuilder sb = new StringBuilder("<html><head><title>Shop</title></head><body><h1>Welcome</h1>");
		for (int i = 1; i <= 20; i++) {
			sb.append("<p>").append(i <= changed ? "changed " : "paragraph ").append(i).append("</p>");
		}
		sb.append("<a href=\"/about.html\">About</a><a href=\"").append(site).append("/contact.html#form\">Contact</a>");
		sb.append("<div id=\"late\"></div><script>document.getElementById('late').textContent = 'set by the page script';</script>");
		return sb.append(extra).append("</body></html>").toString();
	}

	@Test
	public void referenceIsStoredAndChangesOverTheThresholdAreReported() throws Exception {
		page = page(0, "");
		// A text or script change above 10 % of the reference counts as defacement.
		String[] link = { "link.a=" + site + "/", "link.linkid=31", "link.domainList=" + site, "link.textModificationThreshold=10",
				"link.scriptModificationThreshold=10" };
		// discovery renders the reference, uploads it and hands its place back
		String xml = collect(true, "71", "3101", link);
		assertEquals(xml, "1", attr(xml, "DC", "availability"));
		assertEquals(xml, "1", attr(xml, "Url", "availability"));
		Properties ref = mapperConfig(xml);
		String blockId = ref.getProperty("ref_blockid");
		// lastUpdatedTime takes the collection time ct of the run that made the reference.
		assertEquals(xml, "3101", ref.getProperty("lastUpdatedTime"));
		String stored = new String(Files.readAllBytes(new File(work, "out/" + ref.getProperty("ref_filepath")).toPath()), StandardCharsets.UTF_8);
		assertTrue(stored, stored.contains("set by the page script"));

		// unchanged page: the reference comes back from the server, the page stays available
		xml = collect(false, "71", "3102", with(link, ref));
		assertEquals(xml, "1", attr(xml, "DC", "availability"));
		assertEquals(xml, "0", attr(xml, "Url", "error_code"));
		assertEquals(xml, blockId, attr(xml, "Url", "dfsBlockId"));
		assertTrue(read("requests.log").contains("POST /app/getDefacementReferenceFile"));

		// an added script from another site: defaced (11006), the zip and a new reference uploaded
		page = page(0, "<script src=\"http://127.0.0.2:9/x.js\"></script>");
		xml = collect(false, "71", "3103", with(link, ref));
		assertEquals(xml, "0", attr(xml, "DC", "availability"));
		// defacedLinkIds lists linkid 31 followed by a comma.
		assertEquals(xml, "31,", attr(xml, "DC", "defacedLinkIds"));
		assertEquals(xml, "11005", attr(xml, "Url", "error_code"));
		assertEquals(xml, "11006", attr(xml, "Url", "defacementErrorCode"));
		assertEquals(xml, "true", attr(xml, "Url", "scriptModified"));
		// The dfs.log entry for the new block names the zip and its files, built from mid 71,
		// linkid 31 and ct 3103.
		assertTrue(read("dfs.log"), read("dfs.log").matches("(?s).*--- " + attr(xml, "Url", "dfsBlockId") + " ZIP_FILE=\\S+ 71_31\\.json 71_31__3103\\.html .*"));
		// Later runs compare against this new reference, which already contains the foreign
		// script.
		ref = mapperConfig(xml);
		assertNotEquals(blockId, ref.getProperty("ref_blockid"));
		assertEquals("3103", ref.getProperty("lastUpdatedTime"));

		// against the new reference: one changed text of 25 (4 %) stays below the threshold, 4 (16 %) not
		page = page(1, "<script src=\"http://127.0.0.2:9/x.js\"></script>");
		xml = collect(false, "71", "3104", with(link, ref));
		assertEquals(xml, "1", attr(xml, "DC", "availability"));
		assertEquals(xml, "4", attr(xml, "Url", "textPercentageModification"));
		page = page(4, "<script src=\"http://127.0.0.2:9/x.js\"></script>");
		xml = collect(false, "71", "3105", with(link, ref));
		assertEquals(xml, "0", attr(xml, "DC", "availability"));
		assertEquals(xml, "11004", attr(xml, "Url", "defacementErrorCode"));
		assertEquals(xml, "true", attr(xml, "Url", "textModified"));
		// The script matches the new reference, so only the text change is reported.
		assertEquals(xml, "false", attr(xml, "Url", "scriptModified"));
	}

	@Test
	public void unreachablePageIs11002() throws Exception {
		String closed = "http://127.0.0.1:" + NetTestSupport.freePort() + "/";
		// Nothing listens on the free port, so the page cannot be loaded and 11002 is reported.
		String xml = collect(true, "72", "3201", "link.a=" + closed, "link.linkid=32");
		assertEquals(xml, "0", attr(xml, "DC", "availability"));
		assertEquals(xml, "0", attr(xml, "Url", "availability"));
		assertEquals(xml, "11002", attr(xml, "Url", "error_code"));
	}

	@Test
	public void websitePagesAreTheStartPageAndItsLinksToTheSameSite() throws Exception {
		page = page(0, "<a href=\"http://127.0.0.2/elsewhere\">x</a><a href=\"/about.html\">again</a>");
		Properties pagesFound = WebsiteDefacementUtil.getWebsitePages(site + "/");
		assertEquals(Arrays.asList(site + "/", site + "/about.html", site + "/contact.html"), pagesFound.get("webpageList"));
		Properties down = WebsiteDefacementUtil.getWebsitePages("http://127.0.0.1:" + NetTestSupport.freePort() + "/");
		// A site that cannot be loaded gives the "load_error" marker instead of a page list.
		assertEquals("load_error", down.get("error"));
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * One WEBSITEDEFACEMENT run (discovery or collection) of monitor mid at collection time ct in a new JVM;
	 * "link.key=value" go into the one link's config. Returns the xmlResponse.
	 */
	private static String collect(boolean discover, String mid, String ct, String... keyValues) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Deum.home=" + System.getProperty("eum.home"), "-Dwebnms.rootdir=" + System.getProperty("webnms.rootdir"),
				"-Djavax.net.ssl.trustStore=" + keystore, "-Djavax.net.ssl.trustStorePassword=changeit", "-cp",
				System.getProperty("java.class.path"), WebsiteDefacementDataCollectorTest.class.getName(), String.valueOf(discover),
				"mid=" + mid, "uid=7", "locid=", "ct=" + ct, "isRemoteAgent=true", "postUrl=127.0.0.1:" + standIn.getPort()));
		cmd.addAll(Arrays.asList(keyValues));
		String out = NetTestSupport.run(cmd.toArray(new String[0]));
		int i = out.indexOf("<?xml");
		// Fails with the child's whole output unless both the XML start and the END marker after
		// it are present.
		assertTrue(out, i >= 0 && out.indexOf(END, i) > 0);
		return out.substring(i, out.indexOf(END, i));
	}

	/** Child side of collect: discover|collect key=value... link.key=value... */
	public static void main(String[] args) {
		Hashtable config = new Hashtable();
		Hashtable link = new Hashtable();
		for (String a : Arrays.asList(args).subList(1, args.length)) {
			String key = a.substring(0, a.indexOf('='));
			String value = a.substring(a.indexOf('=') + 1);
			if (key.startsWith("link.")) {
				link.put(key.substring(5), value);
			} else {
				config.put(key, value);
			}
		}
		// The single link table becomes the one entry of the sequence list.
		config.put("sequence", new ArrayList<Hashtable>(Arrays.asList(link)));
		HashMap result = Boolean.parseBoolean(args[0]) ? ObjectHolder.getDiscoveryInstance("WEBSITEDEFACEMENT").discover(config)
				: ObjectHolder.getDCInstance("WEBSITEDEFACEMENT").startDatacollection(config);
		System.out.println(result.get("xmlResponse") + END);
		// Exits right after printing, whatever threads the run left running.
		System.exit(0);
	}

	private static String[] with(String[] link, Properties ref) {
		List<String> all = new ArrayList<String>(Arrays.asList(link));
		// Each reference setting gets the "link." prefix, so main puts it into the link table next
		// to the original settings.
		for (String name : ref.stringPropertyNames()) {
			all.add("link." + name + "=" + ref.getProperty(name));
		}
		return all.toArray(new String[0]);
	}

	/** The name/value pairs of the UPDATE-MAPPER-CONFIG elements. */
	private static Properties mapperConfig(String xml) {
		Properties p = new Properties();
		// Matches only elements written as name="..." followed by value="..." in that order.
		Matcher m = Pattern.compile("<UPDATE-MAPPER-CONFIG name=\"([^\"]*)\" value=\"([^\"]*)\"/>").matcher(xml);
		while (m.find()) {
			p.setProperty(m.group(1), m.group(2));
		}
		// Every run that returns reference settings must name both the stored file and its block.
		assertTrue(xml, p.getProperty("ref_filepath") != null && p.getProperty("ref_blockid") != null);
		return p;
	}

	/** Attribute of the first element named element, null when absent. */
	private static String attr(String xml, String element, String name) {
		// The \b before the attribute name keeps "availability" from matching inside a name such
		// as script_availability. [^>]*? stays within the start tag, and find returns the first
		// matching element.
		Matcher m = Pattern.compile("<" + element + "\\s[^>]*?\\b" + name + "=\"([^\"]*)\"").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	private static String read(String name) throws Exception {
		File f = new File(work, "out/" + name);
		// A missing log reads as "", so contains checks fail as assertions rather than with an
		// exception.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}
}
