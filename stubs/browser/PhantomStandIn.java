/*
 * Stand-in for PhantomJS with the agent's page script (screenshot/phantom.js), which can't be had
 * here (no PhantomJS in Debian, no arm64 build); not their code. Run by
 * site24x7scripts/runPhantom.sh for PhantomJSRequestHandler, it loads the page in Debian's
 * headless chromium (through chromedriver) and prints what the handler parses:
 *   _RESPSPLITTER_&lt;?xml ...?&gt;_LINE_SEPA_&lt;Url .../&gt;_RESPSPLITTER_   (PageReport.toPhantomUrl)
 *   _HTMLRESPONSESPLITTER_&lt;page source&gt;_HTMLRESPONSESPLITTER_          (when the content is kept)
 * and saves the screenshot (and the kept page source) next to the result path, named as the
 * handler expects (the file name of the result path prefixed with ss_ / hr_, as the handler
 * computes the names).
 * Arguments (positional, as the handler passes them; "_REPLACEWITHSPACE_" stands for a space and
 * alone for an empty value): locationId monitorId url timeout sendHeaders resultPath headerNames
 * headerValues queryFileFlag queryFile keepContent dumpLog userAgent [CmdExecutor's output file].
 * timeout: ms (values below 1000: seconds), page load capped at 45 s. Header names and values are
 * "_sep_"-terminated lists; the query file's user name and password become a basic Authorization
 * header. Left out: its POST body (the page is always fetched with GET), sendHeaders and dumpLog.
 */
package browser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PhantomStandIn {

	private static final String SPACE = "_REPLACEWITHSPACE_";

	public static void main(String[] args) throws Exception {
		if (args.length < 13) {
			System.out.println("usage: locationId monitorId url timeout sendHeaders resultPath headerNames headerValues"
					+ " queryFileFlag queryFile keepContent dumpLog userAgent");
			System.exit(1);
		}
		String locationId = args[0];
		String monitorId = args[1];
		String url = args[2];
		long timeout = parseTimeout(args[3]);
		String resultPath = args[5];
		String[] names = value(args[6]).split("_sep_");
		String[] values = value(args[7]).split("_sep_");
		String queryFile = "true".equals(args[8]) ? value(args[9]) : "";
		boolean keepContent = "true".equals(args[10]);
		String userAgent = value(args[12]);

		JSONObject headers = new JSONObject();
		for (int i = 0; i < names.length && i < values.length; i++) {
			if (!names[i].trim().isEmpty()) {
				headers.put(names[i].trim(), values[i]);
			}
		}
		String[] credentials = credentials(queryFile);
		if (credentials != null) {
			// Unlike PhantomJS, which answers an authentication challenge with
			// page.settings.userName and password, this stub sends the Basic header up front.
			// Through Network.setExtraHTTPHeaders it goes with every request the page makes,
			// including requests to other hosts.
			headers.put("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString((credentials[0] + ":" + credentials[1]).getBytes(StandardCharsets.UTF_8)));
		}

		ChromeSession chrome = ChromeSession.startDriver();
		try {
			List<String> extra = new ArrayList<String>();
			extra.add("--window-size=1280,1024");
			if (!userAgent.isEmpty()) {
				extra.add("--user-agent=" + userAgent);
			}
			chrome.newSession(chrome.chromeCapabilities(extra));
			if (headers.length() > 0) {
				chrome.cdp("Network.enable", new JSONObject());
				chrome.cdp("Network.setExtraHTTPHeaders", new JSONObject().put("headers", headers));
			}
			chrome.pageLoadTimeout(timeout);
			long start = System.currentTimeMillis();
			try {
				chrome.get(url);
			} catch (IOException e) {
				// the browser shows its error page; the report says why
				System.out.println("Page load problem: " + e.getMessage().split("\n")[0]);
			}
			PageReport report = PageReport.collect(chrome);
			System.out.println("Page " + url + " handled in " + (System.currentTimeMillis() - start) + " ms, status " + report.status);
			write(new File(new File(resultPath).getParentFile(), "ss_" + new File(resultPath).getName() + ".png"), chrome.screenshot());
			String source = keepContent && report.isAvailable() ? chrome.source() : null;
			if (source != null) {
				write(new File(new File(resultPath).getParentFile(), "hr_" + new File(resultPath).getName() + ".html"), source.getBytes(StandardCharsets.UTF_8));
			}
			System.out.println("_RESPSPLITTER_" + report.toPhantomUrl(locationId, monitorId, keepContent) + "_RESPSPLITTER_");
			if (source != null) {
				System.out.println("_HTMLRESPONSESPLITTER_" + source + "_HTMLRESPONSESPLITTER_");
			}
		} finally {
			chrome.quit();
		}
	}

	static String value(String arg) {
		return SPACE.equals(arg) ? "" : arg.replace(SPACE, " ");
	}

	static long parseTimeout(String arg) {
		long t;
		try {
			t = Long.parseLong(arg.trim());
		} catch (NumberFormatException e) {
			t = 30000;
		}
		if (t < 1000) {
			t = t * 1000;
		}
		return Math.max(1000, Math.min(t, 45000));
	}

	/** User name and password set by the query file (page.settings.userName/password), else null. */
	static String[] credentials(String queryFile) throws IOException {
		if (queryFile.isEmpty() || !new File(queryFile).isFile()) {
			return null;
		}
		String js = new String(Files.readAllBytes(new File(queryFile).toPath()), StandardCharsets.UTF_8);
		String user = literal(js, "page.settings.userName");
		String pass = literal(js, "page.settings.password");
		return user == null || user.isEmpty() ? null : new String[] { user, pass == null ? "" : pass };
	}

	/** The single-quoted string assigned to name in the query file. */
	static String literal(String js, String name) {
		Matcher m = Pattern.compile(Pattern.quote(name) + "\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'").matcher(js);
		return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
	}

	private static void write(File f, byte[] data) throws IOException {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
	}
}
