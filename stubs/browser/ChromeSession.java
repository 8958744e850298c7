/*
 * Part of the stand-ins for the bundled Firefox 38 (with its wpa.xpi and rbm.xpi extensions) and for
 * PhantomJS, which can't be had here: a small client of Debian's chromedriver, which drives Debian's
 * headless chromium. It starts chromedriver on a free loopback port and speaks the JSON wire dialect
 * chromedriver serves when a new session asks with "desiredCapabilities" only. The browser always
 * runs with the flags that keep it off the network and a fresh profile directory of its own.
 * chromedriver and chromium: $CHROMEDRIVER / $CHROMIUM, else /usr/bin/chromedriver, /usr/bin/chromium.
 */
package browser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChromeSession {

	/** Flags that keep chromium headless, off the network and without first-run work. */
	public static final String[] CHROME_FLAGS = { "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run",
			"--disable-background-networking", "--disable-component-update", "--disable-sync" };

	private final String base;
	private String sessionId;
	private Process driver;
	private File profile;

	/** A client of a session that already runs on the chromedriver at base (http://host:port). */
	public ChromeSession(String base, String sessionId) {
		this.base = base;
		this.sessionId = sessionId;
	}

	private ChromeSession(String base, Process driver) {
		this.base = base;
		this.driver = driver;
	}

	/** Starts chromedriver on a free loopback port and waits until it answers. */
	public static ChromeSession startDriver() throws IOException {
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		String exe = env("CHROMEDRIVER", "/usr/bin/chromedriver");
		Process p = new ProcessBuilder(exe, "--port=" + port, "--allowed-ips=127.0.0.1").redirectErrorStream(true)
				.redirectOutput(new File("/dev/null")).start();
		ChromeSession cs = new ChromeSession("http://127.0.0.1:" + port, p);
		long until = System.currentTimeMillis() + 20000;
		while (true) {
			try {
				cs.call("GET", "/status", null);
				return cs;
			} catch (IOException e) {
				if (!p.isAlive() || System.currentTimeMillis() > until) {
					p.destroy();
					throw new IOException("chromedriver " + exe + " did not start: " + e.getMessage());
				}
				sleep(100);
			}
		}
	}

	public String getBase() {
		return base;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * The desired capabilities for chromium: browserName chrome, its binary and args (the offline
	 * flags, a fresh --user-data-dir, then extraArgs).
	 */
	public JSONObject chromeCapabilities(List<String> extraArgs) throws IOException {
		if (profile == null) {
			profile = Files.createTempDirectory("chromium-profile").toFile();
		}
		JSONArray args = new JSONArray();
		for (String flag : CHROME_FLAGS) {
			args.put(flag);
		}
		args.put("--user-data-dir=" + profile.getAbsolutePath());
		for (String a : extraArgs) {
			args.put(a);
		}
		try {
			JSONObject options = new JSONObject();
			options.put("binary", env("CHROMIUM", "/usr/bin/chromium"));
			options.put("args", args);
			JSONObject caps = new JSONObject();
			caps.put("browserName", "chrome");
			caps.put("goog:chromeOptions", options);
			return caps;
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Starts a browser session with the given desired capabilities. */
	public void newSession(JSONObject desired) throws IOException {
		JSONObject body = new JSONObject();
		try {
			body.put("desiredCapabilities", desired);
			JSONObject answer = call("POST", "/session", body.toString());
			check(answer);
			sessionId = answer.getString("sessionId");
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** The profile directory this client made for the browser (null if none). */
	public File getProfile() {
		return profile;
	}

	public void get(String url) throws IOException {
		command("POST", "/url", new JSONObject(Collections.singletonMap("url", url)));
	}

	public String currentUrl() throws IOException {
		return String.valueOf(command("GET", "/url", null));
	}

	public String source() throws IOException {
		return String.valueOf(command("GET", "/source", null));
	}

	public byte[] screenshot() throws IOException {
		return Base64.getMimeDecoder().decode(String.valueOf(command("GET", "/screenshot", null)));
	}

	public void pageLoadTimeout(long ms) throws IOException {
		JSONObject body = new JSONObject();
		try {
			body.put("type", "page load");
			body.put("ms", ms);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		command("POST", "/timeouts", body);
	}

	/** Runs script in the page (arguments[0..]); returns the JSON value (JSONObject, String...). */
	public Object execute(String script, Object... args) throws IOException {
		JSONObject body = new JSONObject();
		try {
			body.put("script", script);
			JSONArray a = new JSONArray();
			for (Object o : args) {
				a.put(o);
			}
			body.put("args", a);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return command("POST", "/execute", body);
	}

	/** A Chrome DevTools command for the page (e.g. Network.setExtraHTTPHeaders). */
	public void cdp(String cmd, JSONObject params) throws IOException {
		JSONObject body = new JSONObject();
		try {
			body.put("cmd", cmd);
			body.put("params", params);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		command("POST", "/goog/cdp/execute", body);
	}

	/**
	 * Ends the session (closing the browser), then chromedriver, and removes the profile (retried
	 * for a few seconds while the closing browser still writes there).
	 */
	public void quit() {
		if (sessionId != null) {
			try {
				exchange("DELETE", "/session/" + sessionId, null, null, 10000);
			} catch (IOException e) {
				// the browser is gone already
			}
			sessionId = null;
		}
		if (driver != null) {
			driver.destroy();
			try {
				driver.waitFor(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			driver.destroyForcibly();
		}
		removeProfile();
	}

	/** Removes the profile directory this client made, retried while a closing browser writes there. */
	public void removeProfile() {
		for (int i = 0; i < 50 && profile != null && profile.exists(); i++) {
			deleteTree(profile);
			if (profile.exists()) {
				sleep(100);
			}
		}
	}

	private Object command(String method, String path, JSONObject body) throws IOException {
		JSONObject answer = call(method, "/session/" + sessionId + path, body == null ? null : body.toString());
		check(answer);
		return answer.opt("value");
	}

	private static void check(JSONObject answer) throws IOException {
		if (answer.optInt("status", 0) != 0) {
			JSONObject v = answer.optJSONObject("value");
			throw new IOException(v != null ? v.optString("message") : answer.toString());
		}
	}

	/** One HTTP exchange with chromedriver; the answer parsed as JSON. */
	public JSONObject call(String method, String path, String body) throws IOException {
		byte[] reply = exchange(method, path, body == null ? null : body.getBytes("UTF-8"), null);
		try {
			return new JSONObject(new String(reply, "UTF-8"));
		} catch (JSONException e) {
			throw new IOException("not JSON from chromedriver: " + new String(reply, "UTF-8"));
		}
	}

	/** One HTTP exchange; returns the body, and the status code in status[0] when given. */
	public byte[] exchange(String method, String path, byte[] body, int[] status) throws IOException {
		return exchange(method, path, body, status, 300000);
	}

	private byte[] exchange(String method, String path, byte[] body, int[] status, int readTimeout) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		c.setConnectTimeout(5000);
		c.setReadTimeout(readTimeout);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		int code = c.getResponseCode();
		if (status != null) {
			status[0] = code;
		}
		InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
		return in == null ? new byte[0] : readAll(in);
	}

	static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	static String env(String name, String dflt) {
		String v = System.getenv(name);
		return v == null || v.isEmpty() ? dflt : v;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static void deleteTree(File dir) {
		if (dir == null || !dir.exists()) {
			return;
		}
		List<Path> all = new ArrayList<Path>();
		try (Stream<Path> s = Files.walk(dir.toPath())) {
			s.forEach(all::add);
		} catch (IOException e) {
			return;
		}
		Collections.reverse(all);
		for (Path p : all) {
			p.toFile().delete();
		}
	}
}
