/*
 * Drives the URL and URL-SEQ data collectors and the TestURLDataCollection entry point against an
 * in-process HttpServer. It asserts availability, response and error codes, content-check results
 * and the XML produced. The server's login flow keeps per-session state in static collections
 * guarded by the tokens lock, so the sequence tests can show that the cookie and the hidden token
 * travel from step to step. url, step and sequence build the configuration tables, and urlElements
 * counts the Url elements a sequence emitted.
 */
package com.calvodex.eum.url.datacollection;

import static com.calvodex.eum.TestSupport.freePort;
import static com.calvodex.eum.TestSupport.readAll;
import static com.calvodex.eum.TestSupport.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * URL and URL-SEQ monitors and the manual URL check against a site on 127.0.0.1: a page, a
 * redirect to it, a 404, a slow page, and a login form that sets a session cookie and a hidden
 * token the next step must send back.
 */
public class URLDataCollectorTest {

	static HttpServer server;
	static String base;
	/**
	 * Maps a session id to the token issued with its login form. It is shared by the server's
	 * handler threads and is read and written only inside synchronized (tokens), as are loggedIn
	 * and sessions.
	 */
	static final Map<String, String> tokens = new HashMap<String, String>();
	static final Set<String> loggedIn = new HashSet<String>();
	static int sessions = 0;

	@BeforeClass
	public static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				String sid = cookie(ex, "SID");
				// Routes by path alone. Any path not listed here, such as /nothing, gets 404.
				if (path.equals("/page")) {
					send(ex, 200, "<html><body><h1>Welcome to the Shop</h1><p>Price list</p></body></html>");
				} else if (path.equals("/redirect")) {
					ex.getResponseHeaders().add("Location", "/page");
					send(ex, 302, "");
				} else if (path.equals("/slow")) {
					// Three seconds, which is longer than the t of 1 that a test sets for this
					// page.
					sleep(3000);
					send(ex, 200, "late");
				} else if (path.equals("/login") && ex.getRequestMethod().equals("GET")) {
					synchronized (tokens) {
						// Every GET of /login starts a new session and ignores any SID cookie
						// sent, so each login form carries a fresh token.
						sid = "s" + (++sessions);
						tokens.put(sid, "tk" + System.nanoTime());
						ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
						send(ex, 200, "<html><form method='post' action='/login'><input type='hidden' name='token' value='"
								+ tokens.get(sid) + "'><input name='user'></form></html>");
					}
				} else if (path.equals("/login")) {
					Map<String, String> form = parse(new String(readAll(ex.getRequestBody()), "UTF-8"));
					synchronized (tokens) {
						// The POST succeeds only with the SID cookie of an issued session, that
						// session's exact token, and user alice. Anything else gets 403.
						if (sid != null && tokens.get(sid) != null && tokens.get(sid).equals(form.get("token")) && "alice".equals(form.get("user"))) {
							loggedIn.add(sid);
							send(ex, 200, "<html>Welcome alice</html>");
						} else {
							send(ex, 403, "<html>Forbidden</html>");
						}
					}
				} else if (path.equals("/account")) {
					synchronized (tokens) {
						if (loggedIn.contains(sid)) {
							send(ex, 200, "<html>Account of alice</html>");
						} else {
							send(ex, 401, "<html>Please log in</html>");
						}
					}
				} else {
					send(ex, 404, "<html>Not here</html>");
				}
			}
		});
		// A cached pool lets the slow page's sleep run without holding up other requests.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void urlMonitorUpWithPassingContentChecks() {
		Hashtable config = url("/page");
		// acc holds a quoted phrase and a bare word. With keyword_case unset, the lowercase phrase
		// still matches the page's capitalised heading.
		config.put("acc", "\"welcome to the shop\" price");
		config.put("ucc", "\"Internal error\"");
		config.put("regex", "Price\\s+list");
		HashMap result = ObjectHolder.getDCInstance("URL").startDatacollection(config);
		assertEquals("1", result.get("availability"));
		assertEquals("200", result.get("responsecode"));
		assertEquals("0", result.get("error_code"));
		assertEquals("", result.get("availableFailedString"));
		assertEquals("", result.get("unAvailableFailedString"));
		// regExStatus is "false" when the regex finds a match. The next test shows "true" for a
		// regex that does not match.
		assertEquals("false", result.get("regExStatus"));
		String xml = (String) result.get("xmlResponse");
		// The ct, mid and locid set by url() come back in the RESULTS element.
		assertTrue(xml, xml.startsWith("<?xml") && xml.contains("<RESULTS mid=\"501\" locid=\"2\" ct=\"1700000000000\">"));
		assertTrue(xml, xml.contains("<Url locid=\"2\" mid=\"501\" availability=\"1\" responseCode=\"200\" error_code=\"0\""));
	}

	@Test
	public void contentChecksReportTheFailingPhraseOrRegex() {
		Hashtable config = url("/page");
		// "Welcome" is on the page but "out of stock" is not, so the acc check fails on that
		// phrase. For ucc, "price LIST" is present while "missing" is not, so that check fails
		// too. Availability stays 1, and each failing phrase is reported without its quotes.
		config.put("acc", "Welcome \"out of stock\"");
		config.put("ucc", "missing \"price LIST\"");
		config.put("regex", "Price\\s+\\d+");
		HashMap result = new URLDataCollector().startDatacollection(config);
		assertEquals("1", result.get("availability"));
		assertEquals("out of stock", result.get("availableFailedString"));
		assertEquals("price LIST", result.get("unAvailableFailedString"));
		assertEquals("true", result.get("regExStatus"));
		assertTrue((String) result.get("UrlXmlresponse"), ((String) result.get("UrlXmlresponse")).contains("acontentcheck=\"true\" accStr=\"out of stock\""));

		config = url("/page");
		config.put("acc", "\"welcome to the shop\"");
		// With keyword_case 1 the same lowercase phrase is reported as failing, so the match now
		// depends on case.
		config.put("keyword_case", "1");
		assertEquals("welcome to the shop", new URLDataCollector().startDatacollection(config).get("availableFailedString"));
	}

	@Test
	public void statusAndTransportErrorsDecideAvailability() throws Exception {
		HashMap result = new URLDataCollector().startDatacollection(url("/nothing"));
		assertEquals("0", result.get("availability"));
		assertEquals("404", result.get("responsecode"));

		// The 302 is followed to /page, so the final 200 is what gets reported.
		result = new URLDataCollector().startDatacollection(url("/redirect"));
		assertEquals("1", result.get("availability"));
		assertEquals("200", result.get("responsecode"));

		// freePort gives a port with no listener. The refused connection reports response code 0
		// and error code 5301.
		int port = freePort();
		Hashtable config = url("/page");
		config.put("a", "http://127.0.0.1:" + port + "/page");
		result = new URLDataCollector().startDatacollection(config);
		assertEquals("0", result.get("availability"));
		assertEquals("0", result.get("responsecode"));
		assertEquals("5301", result.get("error_code"));

		config = url("/slow");
		// t drops from 10 to 1 while /slow sleeps 3000 ms, and the result is expected as
		// unavailable with response code 613.
		config.put("t", "1");
		result = new URLDataCollector().startDatacollection(config);
		assertEquals("0", result.get("availability"));
		assertEquals("613", result.get("responsecode"));
	}

	@Test
	public void sequenceCarriesCookieAndTokenAndClosesItsContext() {
		// Step one fetches the login form and sets the SID cookie. Step two posts user=alice with
		// a $token field, and the server returns 200 only if the posted token equals the one
		// issued in step one under the same cookie. Step three passes only if that session is
		// logged in. Each acc is text found on the successful page.
		Hashtable config = sequence(step("/login", "G", "", "token"), step("/login", "P", "user=alice&$token=none", "Welcome alice"),
				step("/account", "G", "", "Account of alice"));
		// Names the cookie context the sequence uses. The check at the end reuses this name.
		config.put("context", "seq-test");
		HashMap result = ObjectHolder.getDCInstance("URL-SEQ").startDatacollection(config);
		String xml = (String) result.get("xmlResponse");
		List<String> steps = urlElements(xml);
		assertEquals(xml, 3, steps.size());
		for (String step : steps) {
			assertTrue(step, step.contains("availability=\"1\" responseCode=\"200\"") && step.contains("acontentcheck=\"false\""));
		}
		// the sequence closed its context: its session cookie is gone
		Hashtable again = url("/account");
		again.put("context", "seq-test");
		// /account answers 200 for a logged-in session, so 401 here shows the sequence's cookie is
		// no longer in the context.
		assertEquals("401", new URLDataCollector().startDatacollection(again).get("responsecode"));
	}

	@Test
	public void sequenceStopsAtAFailingCriticalStepOnly() {
		// A failing step (404) without urlSeverity ends the sequence, so only the first two steps
		// appear.
		Hashtable failing = step("/nothing", "G", "", "");
		String xml = (String) new URLSequenceDataCollector().startDatacollection(sequence(step("/page", "G", "", ""), failing, step("/page", "G", "", ""))).get("xmlResponse");
		assertEquals(xml, 2, urlElements(xml).size());

		failing = step("/nothing", "G", "", "");
		// With urlSeverity 1 the same failure does not stop the run, and all three steps appear.
		failing.put("urlSeverity", "1");
		xml = (String) new URLSequenceDataCollector().startDatacollection(sequence(step("/page", "G", "", ""), failing, step("/page", "G", "", ""))).get("xmlResponse");
		assertEquals(xml, 3, urlElements(xml).size());

		// A failing content check on the first step also ends the sequence, after one element.
		xml = (String) new URLSequenceDataCollector().startDatacollection(sequence(step("/page", "G", "", "\"sold out\""), step("/page", "G", "", ""))).get("xmlResponse");
		assertEquals(xml, 1, urlElements(xml).size());
	}

	@Test
	public void manualCheckLogsTheResponse() throws Exception {
		final StringBuilder logged = new StringBuilder();
		// Collects every message logged to the DEBUG logger while main runs.
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged.append(record.getMessage()).append('\n');
			}
			public void flush() {
			}
			public void close() {
			}
		};
		File props = File.createTempFile("urltest", ".prop");
		FileWriter w = new FileWriter(props);
		// Settings file passed to main as its second argument.
		w.write("method=GET\ntimeout=5000\nuser-agent=ManualCheck\n");
		w.close();
		Logger.getLogger("DEBUG").addHandler(handler);
		try {
			TestURLDataCollection.main(new String[] { base + "/page", props.getPath() });
		} finally {
			// Removed in finally so the handler stops collecting before later tests run.
			Logger.getLogger("DEBUG").removeHandler(handler);
			props.delete();
		}
		assertTrue(logged.toString(), logged.toString().contains("Response is \nHTTP/1.1 200 OK"));
		assertTrue(logged.toString(), logged.toString().contains("<h1>Welcome to the Shop</h1>"));
	}

	/**
	 * A single URL check of base plus path with method G, t 10 and a fixed ct, so the ct in the
	 * XML is predictable.
	 */
	private static Hashtable url(String path) {
		Hashtable config = new Hashtable();
		config.put("mt", "URL");
		config.put("mid", "501");
		config.put("locid", "2");
		config.put("ct", "1700000000000");
		config.put("a", base + path);
		config.put("m", "G");
		config.put("t", "10");
		return config;
	}

	private static Hashtable step(String path, String method, String data, String acc) {
		Hashtable step = new Hashtable();
		// Masking the hash with 0xffff keeps its low 16 bits, a value from 0 to 65535, so the mid
		// is never negative. Steps on the same path get the same mid.
		step.put("mid", String.valueOf(path.hashCode() & 0xffff));
		step.put("a", base + path);
		step.put("m", method);
		step.put("PD", data);
		step.put("t", "10");
		// An empty acc leaves the key out, so that step has no content check.
		if (acc.length() > 0) {
			step.put("acc", acc);
		}
		return step;
	}

	private static Hashtable sequence(Hashtable... steps) {
		Hashtable config = new Hashtable();
		config.put("mt", "URL-SEQ");
		config.put("mid", "900");
		config.put("locid", "3");
		config.put("ct", "1700000000000");
		config.put("postUrl", "127.0.0.1:1");
		ArrayList<Hashtable> list = new ArrayList<Hashtable>();
		for (Hashtable step : steps) {
			list.add(step);
		}
		// The steps go in as a list that keeps the argument order.
		config.put("sequence", list);
		return config;
	}

	private static List<String> urlElements(String xml) {
		List<String> list = new ArrayList<String>();
		// Matches self-closing Url elements. An attribute value containing > would cut a match
		// short.
		Matcher m = Pattern.compile("<Url [^>]*/>").matcher(xml);
		while (m.find()) {
			list.add(m.group());
		}
		return list;
	}

	/**
	 * Reads only the first Cookie header. Each part is split at its first =, so a value may itself
	 * contain =. Returns null when the header or the name is absent.
	 */
	static String cookie(HttpExchange ex, String name) {
		String header = ex.getRequestHeaders().getFirst("Cookie");
		if (header != null) {
			for (String part : header.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name)) {
					return kv[1];
				}
			}
		}
		return null;
	}

	/**
	 * Splits a form body at & and URL-decodes each side as UTF-8. A pair without = maps to an
	 * empty value, and an empty body yields one entry with an empty key. A later duplicate key
	 * replaces an earlier one.
	 */
	static Map<String, String> parse(String form) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return map;
	}

	static void send(HttpExchange ex, int status, String body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		reply(ex, status, body);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that Thread.sleep cleared when it threw.
			Thread.currentThread().interrupt();
		}
	}
}
