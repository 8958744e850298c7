/*
 * Stand-in for the bundled Firefox 38 (RealBrowser/firefoxv38/firefox/firefox) with its two
 * extensions, the page-analysis extension wpa.xpi and the page-status extension rbm.xpi, which can't
 * be had here; not their code. Started by Selenium's legacy FirefoxDriver as the Firefox binary
 * (through the script at that path), it lets that driver drive Debian's headless chromium: it
 * reads the profile the driver laid out ($XRE_PROFILE_PATH/user.js), serves the driver's JSON wire
 * protocol on the profile's webdriver_firefox_port under /hub and relays every command to a
 * chromedriver of its own, asking it for chromium in place of Firefox (with the profile's user
 * agent and, if set, untrusted certificates accepted). Around the relayed commands it does, from
 * the page in chromium, what the code reads from the two extensions:
 *  - wpa.xpi: the monitor's settings come from the profile preferences (monitorid, monitortype,
 *    collectiontime, folderpath, filename, useragent, headernames/headervalues) or, for a browser
 *    kept in the pool, from the page's localStorage when the driver sends its keystroke signal
 *    (monitorId, monURL, ...; the answer is localStorage "currMon" = the monitor id). When the
 *    driver then reads window.wpa_data on the loaded page, the report of the page (PageReport) is
 *    put there and written, with a screenshot and the page source, to
 *    folderpath/&lt;filename&gt;.xml, ss_&lt;filename&gt;.png and hr_&lt;filename&gt;.html.
 *  - rbm.xpi: window.PageListener_data (loadState, pageStatus, pageRespCode, pageURL, pageRender,
 *    windowlogs, getReqMap(), resetData()) on every page where the driver reads it; on a keystroke
 *    with localStorage storeScreenshot=true the screenshot is saved to localStorage imagePath, and
 *    with localStorage identifier/value the element's locators go to "identifiers"/"values".
 * Left out: proxy credentials, basic-auth autofill and blocked domains of the preferences.
 * A file URL is reported in the form the driver asked for it (chromium drops extra slashes).
 * Arguments: -silent ends at once; anything else starts the relay, which runs until killed.
 */
package browser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FirefoxStandIn {

	private static final Pattern PREF = Pattern.compile("^user_pref\\(\"(.*?)\",\\s*(.*)\\);\\s*$");
	private static final Pattern SESSION_PATH = Pattern.compile("^/session/([^/]+)(/.*)?$");

	/** rbm.xpi: window.PageListener_data for the current document, kept until the page is loaded. */
	static final String PAGE_LISTENER = "var d = window.PageListener_data;\n"
			+ "if (d && d.loadState === true) { return; }\n"
			+ "var nav = performance.getEntriesByType('navigation')[0] || {};\n"
			+ "var code = nav.responseStatus || 0;\n"
			+ "var errNode = document.querySelector('.error-code');\n"
			+ "var err = location.href.indexOf('chrome-error:') == 0 && errNode ? errNode.textContent.trim() : '';\n"
			+ "var names = {200: 'OK', 400: 'Bad Request', 401: 'Unauthorized', 403: 'Forbidden', 404: 'Not Found',\n"
			+ "  500: 'Internal Server Error', 502: 'Bad Gateway', 503: 'Service Unavailable', 504: 'Gateway Timeout'};\n"
			+ "var status = code > 0 && code < 400 ? 'OK' : (names[code] || (code > 0 ? 'HTTP ' + code : ''));\n"
			+ "if (err) {\n"
			+ "  status = /NAME_NOT_RESOLVED|NAME_RESOLUTION/.test(err) ? 'dns error'\n"
			+ "    : /ADDRESS_UNREACHABLE|INTERNET_DISCONNECTED|NETWORK_CHANGED/.test(err) ? 'network error' : 'connection error';\n"
			+ "}\n"
			+ "function PageListener() {\n"
			+ "  this.loadState = document.readyState == 'complete';\n"
			+ "  this.pageStatus = status;\n"
			+ "  this.pageRespCode = code;\n"
			+ "  this.pageURL = err ? '' : location.href;\n"
			+ "  this.pageRender = !!(document.body && document.body.getBoundingClientRect().height > 0 && document.body.innerText.trim().length > 0);\n"
			+ "  this.windowlogs = 'readyState=' + document.readyState + ', status=' + code + (err ? ', error=' + err : '')\n"
			+ "    + ', elements=' + document.getElementsByTagName('*').length;\n"
			+ "}\n"
			+ "PageListener.prototype.getReqMap = function() {\n"
			+ "  var m = {};\n"
			+ "  performance.getEntriesByType('resource').forEach(function(e) { m[e.name] = e.encodedBodySize || 0; });\n"
			+ "  return m;\n"
			+ "};\n"
			+ "PageListener.prototype.resetData = function() { window.PageListener_data = undefined; return []; };\n"
			+ "window.PageListener_data = new PageListener();";

	/** rbm.xpi: locators of the element found by arguments[0] (id, name, css, xpath, linktext) = arguments[1]. */
	static final String ELEMENT_LOCATORS = "var how = arguments[0], what = arguments[1], el = null;\n"
			+ "try {\n"
			+ "  if (how == 'id') el = document.getElementById(what);\n"
			+ "  else if (how == 'name') el = document.getElementsByName(what)[0];\n"
			+ "  else if (how == 'css') el = document.querySelector(what);\n"
			+ "  else if (how == 'xpath') el = document.evaluate(what, document, null, 9, null).singleNodeValue;\n"
			+ "  else if (how == 'linktext' || how == 'link') el = Array.prototype.filter.call(document.links, function(a) { return a.textContent.trim() == what; })[0];\n"
			+ "} catch (e) { el = null; }\n"
			+ "if (!el) { return null; }\n"
			+ "var css = function(e) { var p = []; for (; e && e.nodeType == 1 && e != document.documentElement; e = e.parentNode) {\n"
			+ "  if (e.id) { p.unshift('#' + e.id); break; }\n"
			+ "  var i = 1; for (var s = e.previousElementSibling; s; s = s.previousElementSibling) { if (s.tagName == e.tagName) i++; }\n"
			+ "  p.unshift(e.tagName.toLowerCase() + ':nth-of-type(' + i + ')'); } return p.join(' > '); };\n"
			+ "var xp = function(e) { var p = []; for (; e && e.nodeType == 1; e = e.parentNode) {\n"
			+ "  if (e.id) { p.unshift('//*[@id=\"' + e.id + '\"]'); return p.join('/'); }\n"
			+ "  var i = 1; for (var s = e.previousElementSibling; s; s = s.previousElementSibling) { if (s.tagName == e.tagName) i++; }\n"
			+ "  p.unshift(e.tagName.toLowerCase() + '[' + i + ']'); } return '/' + p.join('/'); };\n"
			+ "return [el.id || '', el.getAttribute('name') || '', css(el), xp(el), el.tagName == 'A' ? el.textContent.trim() : ''];";

	private final Map<String, String> prefs;
	private final ChromeSession chromedriver;
	private ChromeSession session;
	/** The wpa.xpi settings of the monitor the browser works for (null: none). */
	private Map<String, String> monitor;
	private String lastUrlAsked;

	FirefoxStandIn(Map<String, String> prefs, ChromeSession chromedriver) {
		this.prefs = prefs;
		this.chromedriver = chromedriver;
		if (prefs.containsKey("monitorid") && prefs.containsKey("filename")) {
			monitor = new HashMap<String, String>(prefs);
		}
	}

	public static void main(String[] args) throws Exception {
		for (String a : args) {
			if ("-silent".equals(a)) {
				return;
			}
		}
		String profileDir = System.getenv("XRE_PROFILE_PATH");
		if (profileDir == null) {
			System.err.println("XRE_PROFILE_PATH is not set");
			System.exit(1);
		}
		Map<String, String> prefs = readPrefs(new File(profileDir, "user.js"));
		int port = Integer.parseInt(prefs.get("webdriver_firefox_port"));
		final ChromeSession driver = ChromeSession.startDriver();
		final FirefoxStandIn relay = new FirefoxStandIn(prefs, driver);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				if (relay.session != null) {
					relay.session.quit();
				}
				driver.quit();
			}
		});
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
		server.createContext("/", exchange -> relay.handle(exchange));
		server.start();
		System.out.println("Firefox stand-in relaying port " + port + " to chromedriver at " + driver.getBase());
	}

	/** The preferences of a user.js file (string values unquoted). */
	static Map<String, String> readPrefs(File userJs) throws IOException {
		Map<String, String> prefs = new HashMap<String, String>();
		for (String line : Files.readAllLines(userJs.toPath(), StandardCharsets.UTF_8)) {
			Matcher m = PREF.matcher(line);
			if (m.matches()) {
				String v = m.group(2).trim();
				if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
					v = v.substring(1, v.length() - 1).replaceAll("\\\\(.)", "$1");
				}
				prefs.put(m.group(1), v);
			}
		}
		return prefs;
	}

	void handle(HttpExchange exchange) throws IOException {
		int[] status = new int[1];
		byte[] reply;
		try {
			String path = exchange.getRequestURI().getRawPath();
			if (path.startsWith("/hub")) {
				path = path.substring(4);
			}
			String method = exchange.getRequestMethod();
			byte[] body = ChromeSession.readAll(exchange.getRequestBody());
			reply = relay(method, path, body, status);
		} catch (Exception e) {
			// Every failure in the relay goes back as HTTP 500 with wire status 13 (unknown error)
			// and the exception text as the message, where the Firefox driver's own extension
			// answers each failed command with its specific status code.
			status[0] = 500;
			reply = error(e.toString());
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status[0], reply.length == 0 ? -1 : reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	private byte[] relay(String method, String path, byte[] body, int[] status) throws Exception {
		if ("POST".equals(method) && "/session".equals(path)) {
			return newSession(body, status);
		}
		Matcher m = SESSION_PATH.matcher(path);
		String sessionId = m.matches() ? m.group(1) : null;
		String command = m.matches() && m.group(2) != null ? m.group(2) : "";
		String text = new String(body, StandardCharsets.UTF_8);
		if (session != null && "POST".equals(method) && "/execute".equals(command)) {
			if (text.contains("wpa_data")) {
				pageAnalysis();
			} else if (text.contains("PageListener_data")) {
				quietly(PAGE_LISTENER);
			}
		}
		if ("POST".equals(method) && "/url".equals(command)) {
			try {
				lastUrlAsked = new JSONObject(text).optString("url", null);
			} catch (JSONException e) {
				lastUrlAsked = null;
			}
		}
		byte[] reply = chromedriver.exchange(method, path, "GET".equals(method) || "DELETE".equals(method) ? null : body, status);
		JSONObject answer = parse(reply);
		if (answer != null && !answer.has("status") && status[0] == 200) {
			// chromedriver answers a session it already closed in its newer form; the driver
			// expects the wire protocol's
			answer.put("status", 0);
			answer.put("sessionId", sessionId);
			reply = bytes(answer);
		}
		if ("DELETE".equals(method) && "".equals(command) && sessionId != null) {
			// quitting a session whose last window was closed succeeds, as it does in Firefox
			status[0] = 200;
			reply = bytes(new JSONObject().put("sessionId", sessionId).put("status", 0).put("value", JSONObject.NULL));
			session = null;
			chromedriver.removeProfile();
		} else if ("GET".equals(method) && "/url".equals(command) && answer != null && answer.optInt("status", -1) == 0) {
			String current = answer.optString("value");
			if (lastUrlAsked != null && !lastUrlAsked.equals(current) && sameFileUrl(lastUrlAsked, current)) {
				answer.put("value", lastUrlAsked);
				reply = bytes(answer);
			}
		} else if ("POST".equals(method) && "/url".equals(command) && answer != null && answer.optInt("status", -1) != 0
				&& String.valueOf(answer.opt("value")).contains("net::ERR_")) {
			// Firefox shows its error page for a page it can't reach and completes the command
			answer.put("status", 0).put("value", JSONObject.NULL);
			reply = bytes(answer);
		} else if (session != null && "POST".equals(method) && "/keys".equals(command)) {
			extensionKeystroke();
		}
		return reply;
	}

	/** Starts chromium for the driver's new-session request. */
	private byte[] newSession(byte[] body, int[] status) throws Exception {
		JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
		JSONObject desired = request.optJSONObject("desiredCapabilities");
		if (desired == null) {
			desired = new JSONObject();
		}
		List<String> args = new ArrayList<String>();
		args.add("--window-size=1280,1024");
		String agent = prefs.containsKey("useragent") ? prefs.get("useragent") : prefs.get("general.useragent.override");
		if (agent != null && !agent.isEmpty()) {
			args.add("--user-agent=" + agent);
		}
		JSONObject chrome = chromedriver.chromeCapabilities(args);
		for (Iterator<?> it = desired.keys(); it.hasNext();) {
			String key = (String) it.next();
			if (!key.startsWith("firefox") && !"browserName".equals(key) && !"version".equals(key) && !"platform".equals(key)) {
				chrome.put(key, desired.get(key));
			}
		}
		if ("true".equals(prefs.get("webdriver_accept_untrusted_certs"))) {
			chrome.put("acceptInsecureCerts", true);
			chrome.put("acceptSslCerts", true);
		}
		JSONObject forwarded = new JSONObject();
		forwarded.put("desiredCapabilities", chrome);
		byte[] reply = chromedriver.exchange("POST", "/session", bytes(forwarded), status);
		JSONObject answer = parse(reply);
		if (answer != null && answer.optInt("status", -1) == 0 && answer.has("sessionId")) {
			session = new ChromeSession(chromedriver.getBase(), answer.getString("sessionId"));
			if (monitor != null) {
				applyHeaders(monitor);
			}
		}
		return reply;
	}

	/** wpa.xpi: the report of the loaded monitored page, once per page. */
	private void pageAnalysis() {
		if (monitor == null) {
			return;
		}
		try {
			String url = session.currentUrl();
			if (url.startsWith("file:") || url.startsWith("about:")
					|| Boolean.TRUE.equals(session.execute("return typeof window.wpa_data == 'string';"))) {
				return;
			}
			PageReport report = PageReport.collect(session);
			if (!report.isLoaded()) {
				return;
			}
			String xml = report.toWpaXml(monitor.get("monitorid"), monitor.get("monitortype"), monitor.get("collectiontime"));
			String folder = monitor.get("folderpath");
			String name = monitor.get("filename");
			if (folder != null && name != null) {
				new File(folder).mkdirs();
				write(new File(folder, "ss_" + name + ".png"), session.screenshot());
				write(new File(folder, "hr_" + name + ".html"), session.source().getBytes(StandardCharsets.UTF_8));
				write(new File(folder, name + ".xml"), xml.getBytes(StandardCharsets.UTF_8));
			}
			session.execute("window.wpa_data = arguments[0];", xml);
		} catch (IOException e) {
			System.err.println("page analysis failed: " + e);
		}
	}

	/** What the extensions do on the driver's keystroke signal (after the keys reached the page). */
	private void extensionKeystroke() {
		JSONObject storage;
		try {
			storage = new JSONObject(String.valueOf(session.execute("return JSON.stringify(window.localStorage);")));
		} catch (Exception e) {
			return;
		}
		try {
			String monitorId = storage.optString("monitorId", null);
			if (monitorId != null) {
				Map<String, String> m = new HashMap<String, String>();
				for (Iterator<?> it = storage.keys(); it.hasNext();) {
					String key = (String) it.next();
					m.put(key, storage.getString(key));
				}
				m.put("monitorid", monitorId);
				monitor = m;
				applyHeaders(m);
				session.execute("window.localStorage.setItem('currMon', arguments[0]);", monitorId);
			}
			if ("true".equals(storage.optString("storeScreenshot")) && storage.has("imagePath")) {
				write(new File(storage.getString("imagePath")), session.screenshot());
			}
			if (storage.has("identifier") && storage.has("value")) {
				Object found = session.execute(ELEMENT_LOCATORS, storage.getString("identifier"), storage.getString("value"));
				if (found instanceof JSONArray) {
					JSONArray v = (JSONArray) found;
					StringBuilder values = new StringBuilder();
					for (int i = 0; i < v.length(); i++) {
						values.append(i > 0 ? "\n" : "").append(v.getString(i).replace('\n', ' '));
					}
					session.execute("window.localStorage.setItem('identifiers', 'id,name,css,xpath,linktext');"
							+ "window.localStorage.setItem('values', arguments[0]);", values.toString());
				}
			}
		} catch (Exception e) {
			System.err.println("extension keystroke: " + e);
		}
	}

	/** The monitor's user agent and request headers (names/values separated by "_sep_" or ","). */
	private void applyHeaders(Map<String, String> settings) {
		try {
			String agent = settings.get("useragent");
			if (agent != null && !agent.isEmpty()) {
				session.cdp("Network.setUserAgentOverride", new JSONObject().put("userAgent", agent));
			}
			String names = settings.get("headernames");
			String values = settings.get("headervalues");
			if (names != null && values != null && !names.isEmpty()) {
				String[] n = names.split("_sep_|,");
				String[] v = values.split("_sep_|,");
				JSONObject headers = new JSONObject();
				for (int i = 0; i < n.length && i < v.length; i++) {
					if (!n[i].trim().isEmpty()) {
						headers.put(n[i].trim(), v[i].trim());
					}
				}
				session.cdp("Network.enable", new JSONObject());
				session.cdp("Network.setExtraHTTPHeaders", new JSONObject().put("headers", headers));
			}
		} catch (Exception e) {
			System.err.println("user agent/headers not set: " + e);
		}
	}

	private void quietly(String script) {
		try {
			session.execute(script);
		} catch (IOException e) {
			// a page that can't run scripts (e.g. an alert is open) has no listener data
		}
	}

	/** Both file URLs of the same path, apart from the number of slashes after "file:". */
	static boolean sameFileUrl(String asked, String current) {
		return asked.startsWith("file:") && current.startsWith("file:")
				&& asked.replaceFirst("^file:/+", "file:///").equals(current.replaceFirst("^file:/+", "file:///"));
	}

	private static JSONObject parse(byte[] reply) {
		try {
			return new JSONObject(new String(reply, StandardCharsets.UTF_8));
		} catch (JSONException e) {
			return null;
		}
	}

	private static byte[] bytes(JSONObject o) {
		return o.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] error(String message) {
		try {
			return bytes(new JSONObject().put("status", 13).put("value", new JSONObject().put("message", message)));
		} catch (JSONException e) {
			return new byte[0];
		}
	}

	private static void write(File f, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
	}
}
