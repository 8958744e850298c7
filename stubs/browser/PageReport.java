/*
 * Part of the stand-ins for the bundled Firefox 38 page-analysis extension (wpa.xpi) and for
 * PhantomJS's page script, which can't be had here: what they report about a loaded page, computed
 * from the page in chromium (navigation and resource timing entries, paint entries, the document).
 * Times are in ms from the start of the navigation, sizes in bytes (response bodies as sent).
 */
package browser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageReport {

	/** Collects the page data; returns it as a JSON text. */
	static final String COLLECT = "var nav = performance.getEntriesByType('navigation')[0] || {};\n"
			+ "var r = function(v) { return Math.max(0, Math.round(v || 0)); };\n"
			+ "var paint = performance.getEntriesByType('paint').filter(function(p) { return p.name == 'first-contentful-paint'; })[0];\n"
			+ "var errNode = document.querySelector('.error-code');\n"
			+ "var out = { url: location.href, readyState: document.readyState, status: nav.responseStatus || 0,\n"
			+ "  netError: location.href.indexOf('chrome-error:') == 0 && errNode ? errNode.textContent.trim() : '',\n"
			+ "  dns: r(nav.domainLookupEnd - nav.domainLookupStart), connect: r(nav.connectEnd - nav.connectStart),\n"
			+ "  firstByte: r(nav.responseStart - nav.requestStart), download: r(nav.responseEnd - nav.responseStart),\n"
			+ "  responseEnd: r(nav.responseEnd), domComplete: r(nav.loadEventStart || nav.domComplete),\n"
			+ "  load: r(nav.loadEventEnd || performance.now()), startRender: paint ? r(paint.startTime) : -1,\n"
			+ "  size: nav.responseStatus ? nav.encodedBodySize || 0 : 0, resources: [] };\n"
			+ "performance.getEntriesByType('resource').forEach(function(e) {\n"
			+ "  out.resources.push({ url: e.name, initiator: e.initiatorType, type: e.contentType || '', status: e.responseStatus || 0,\n"
			+ "    size: e.encodedBodySize || 0, start: r(e.startTime), time: r(e.duration) });\n"
			+ "});\n"
			+ "return JSON.stringify(out);";

	String url;
	String readyState;
	int status;
	String netError;
	long dns, connect, firstByte, download, responseEnd, domComplete, load, startRender, size;
	JSONArray resources;

	/** The report of the page the session shows. */
	public static PageReport collect(ChromeSession session) throws IOException {
		try {
			JSONObject o = new JSONObject(String.valueOf(session.execute(COLLECT)));
			PageReport p = new PageReport();
			p.url = o.getString("url");
			p.readyState = o.getString("readyState");
			p.status = o.getInt("status");
			p.netError = o.getString("netError");
			p.dns = o.getLong("dns");
			p.connect = o.getLong("connect");
			p.firstByte = o.getLong("firstByte");
			p.download = o.getLong("download");
			p.responseEnd = o.getLong("responseEnd");
			p.domComplete = o.getLong("domComplete");
			p.load = o.getLong("load");
			p.startRender = o.getLong("startRender");
			p.size = o.getLong("size");
			p.resources = o.getJSONArray("resources");
			return p;
		} catch (JSONException e) {
			throw new IOException("page data: " + e.getMessage());
		}
	}

	public boolean isLoaded() {
		return "complete".equals(readyState);
	}

	public boolean isAvailable() {
		return status > 0 && status < 400;
	}

	/** 0 when available, the HTTP status from 400 on, else the agent's code for the failure. */
	public int errorCode() {
		if (isAvailable()) {
			return 0;
		}
		if (status >= 400) {
			return status;
		}
		if (netError.contains("NAME_NOT_RESOLVED")) {
			return 5401;
		}
		if (netError.contains("CONNECTION_REFUSED")) {
			return 5301;
		}
		if (netError.contains("TIMED_OUT")) {
			return 613;
		}
		if (netError.contains("SSL") || netError.contains("CERT")) {
			return 615;
		}
		return netError.isEmpty() ? 5302 : 5311;
	}

	/**
	 * The reason text: the HTTP reason phrase or the browser's network error name. The agent reads
	 * the report's root line split at spaces, so spaces in it are written as no-break spaces.
	 */
	public String reason() {
		String text;
		if (isAvailable()) {
			text = "OK";
		} else if (!netError.isEmpty()) {
			text = netError;
		} else {
			text = phrase(status);
		}
		return text.replace(' ', '\u00a0');
	}

	static String phrase(int code) {
		switch (code) {
		case 400:
			return "Bad Request";
		case 401:
			return "Unauthorized";
		case 403:
			return "Forbidden";
		case 404:
			return "Not Found";
		case 405:
			return "Method Not Allowed";
		case 408:
			return "Request Timeout";
		case 500:
			return "Internal Server Error";
		case 502:
			return "Bad Gateway";
		case 503:
			return "Service Unavailable";
		case 504:
			return "Gateway Timeout";
		default:
			return code > 0 ? "HTTP " + code : "No Response";
		}
	}

	/** Resource kind as the page analysis counts it: css, image, script, html or other. */
	static String kind(JSONObject res) {
		String type = res.optString("type").toLowerCase();
		String init = res.optString("initiator");
		String path = res.optString("url").toLowerCase().replaceAll("[?#].*", "");
		if (type.contains("css") || "css".equals(init) || path.endsWith(".css")) {
			return "css";
		}
		if (type.startsWith("image/") || "img".equals(init) || path.matches(".*\\.(png|gif|jpe?g|svg|ico|webp|bmp)$")) {
			return "image";
		}
		if (type.contains("javascript") || "script".equals(init) || path.endsWith(".js")) {
			return "script";
		}
		if ("iframe".equals(init) || "frame".equals(init)) {
			return "html";
		}
		return "other";
	}

	/** The address the page's host resolves to (the host itself for an address), else "". */
	String rootIp() {
		try {
			return InetAddress.getByName(new URL(url).getHost()).getHostAddress();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The report the page-analysis extension leaves in window.wpa_data and in &lt;filename&gt;.xml:
	 * a RESULTS element whose attributes (all on its first line) carry availability, response code,
	 * error code, reason, the timings (rt dns, ct connect, fbt first byte, dt download, lt load,
	 * srt start render, dct document complete, and the same under the URL monitor's names), content
	 * length, counts and sizes per kind, the root address and the placeholders the agent fills in
	 * (LOCATION_ID, MD5_CONTENT, ACC_STATUS, ACC_STR, UCC_STATUS, UCC_STR, REGEX_STATUS, REGEX);
	 * one LINKS element per resource of the page.
	 */
	public String toWpaXml(String monitorId, String monitorType, String collectionTime) {
		long[] counts = new long[5];
		long[] sizes = new long[5];
		String[] kinds = { "html", "css", "image", "script", "other" };
		counts[0] = 1;
		sizes[0] = size;
		StringBuilder links = new StringBuilder();
		for (int i = 0; i < resources.length(); i++) {
			JSONObject res = resources.optJSONObject(i);
			String k = kind(res);
			int idx = java.util.Arrays.asList(kinds).indexOf(k);
			counts[idx]++;
			sizes[idx] += res.optLong("size");
			links.append("<LINKS url=\"").append(attr(res.optString("url"))).append("\" type=\"").append(k).append("\" rc=\"")
					.append(res.optInt("status")).append("\" size=\"").append(res.optLong("size")).append("\" st=\"")
					.append(res.optLong("start")).append("\" rt=\"").append(res.optLong("time")).append("\"/>\n");
		}
		long total = 0;
		for (long s : sizes) {
			total += s;
		}
		int rc = status;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>\n<RESULTS");
		a(sb, "mid", monitorId);
		a(sb, "mt", monitorType);
		a(sb, "locid", "LOCATION_ID");
		a(sb, "colltime", collectionTime);
		a(sb, "availability", isAvailable() ? 1 : 0);
		a(sb, "rc", rc);
		a(sb, "responseCode", rc);
		a(sb, "error_code", errorCode());
		a(sb, "reason", reason());
		a(sb, "rt", dns);
		a(sb, "ct", connect);
		a(sb, "fbt", firstByte);
		a(sb, "dt", download);
		a(sb, "lt", load);
		a(sb, "srt", startRender);
		a(sb, "dct", domComplete);
		a(sb, "dnstime", dns);
		a(sb, "connectiontime", connect);
		a(sb, "firstbytetime", firstByte);
		a(sb, "lastbytetime", download);
		a(sb, "responseTime", load);
		a(sb, "loadtime", load);
		a(sb, "contentLength", size);
		a(sb, "linkscount", resources.length());
		a(sb, "htmlcount", counts[0]);
		a(sb, "csscount", counts[1]);
		a(sb, "imagescount", counts[2]);
		a(sb, "scriptcount", counts[3]);
		a(sb, "otherscount", counts[4]);
		a(sb, "htmlsize", sizes[0]);
		a(sb, "csssize", sizes[1]);
		a(sb, "imagessize", sizes[2]);
		a(sb, "scriptsize", sizes[3]);
		a(sb, "otherssize", sizes[4]);
		a(sb, "totalsize", total);
		String ip = rootIp();
		if (!ip.isEmpty()) {
			a(sb, "rootIp", ip);
		}
		a(sb, "md5", "MD5_CONTENT");
		a(sb, "acontentcheck", "ACC_STATUS");
		a(sb, "accStr", "ACC_STR");
		a(sb, "ucontentcheck", "UCC_STATUS");
		a(sb, "uccStr", "UCC_STR");
		a(sb, "regex_check", "REGEX_STATUS");
		a(sb, "regex", "REGEX");
		sb.append(">\n").append(links).append("</RESULTS>");
		return sb.toString();
	}

	/**
	 * The Url element PhantomJS's page script prints (XML declaration, _LINE_SEPA_, the element):
	 * availability, response code, error code, REASON, the URL monitor's timings, content length,
	 * and the placeholders the agent fills in (COLLECTIONTIME, #dfsBlockId# and #dfsFilePath# just
	 * before availability, MD5_CONTENT, REGEX_STATUS; with the page content kept also ACC_STATUS,
	 * ACC_STR, UCC_STATUS, UCC_STR).
	 */
	public String toPhantomUrl(String locationId, String monitorId, boolean contentKept) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>_LINE_SEPA_<Url");
		a(sb, "locid", locationId);
		a(sb, "mid", monitorId);
		a(sb, "ct", "COLLECTIONTIME");
		a(sb, "dfsbid", "#dfsBlockId#");
		a(sb, "dfsfp", "#dfsFilePath#");
		a(sb, "availability", isAvailable() ? 1 : 0);
		a(sb, "responseCode", status);
		a(sb, "error_code", errorCode());
		a(sb, "REASON", reason());
		a(sb, "responseTime", load);
		a(sb, "loadtime", load);
		a(sb, "dnstime", dns);
		a(sb, "connectiontime", connect);
		a(sb, "firstbytetime", firstByte);
		a(sb, "lastbytetime", download);
		a(sb, "contentLength", size);
		a(sb, "md5", "MD5_CONTENT");
		a(sb, "regex_check", "REGEX_STATUS");
		a(sb, "acontentcheck", contentKept ? "ACC_STATUS" : "false");
		a(sb, "accStr", contentKept ? "ACC_STR" : "");
		a(sb, "ucontentcheck", contentKept ? "UCC_STATUS" : "false");
		a(sb, "uccStr", contentKept ? "UCC_STR" : "");
		sb.append(" />");
		return sb.toString();
	}

	private static void a(StringBuilder sb, String name, Object value) {
		sb.append(' ').append(name).append("=\"").append(attr(String.valueOf(value))).append('"');
	}

	static String attr(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
