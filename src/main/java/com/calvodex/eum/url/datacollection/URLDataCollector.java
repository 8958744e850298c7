/*
 * startDatacollection drives one run: setProperties reads the config map into fields, and
 * doDataCollection sends the request, a second time after retryDelay when retry is set and the
 * first attempt failed. Then come doContentChecks, updateDynamicParams and, for a failed content
 * check, storeHtmlResponse; getResponseProps finally turns the fields into a map of strings that
 * also carries the result as XML. Each step reads fields an earlier one wrote, so the order
 * matters. The failed-check strings and responseprops are never cleared, so each run needs a new
 * instance.
 */
package com.calvodex.eum.url.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.MultipartNVPair;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.apache.http.entity.ContentType;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * HTTP(S) check of one URL: the URL monitor (mt URL) and each step of a URL sequence
 * (URLSequenceDataCollector). The request runs through HttpConnection in the context named by
 * "context", so the cookies one step receives go with the later steps of the sequence; without a
 * context the run gets its own, closed at the end. "$name=value" parameters of the URL's query or
 * of the data take the current value from "dynamicparams"; getDynamicProps gives these values
 * updated from the same-named form fields of the response.
 * Availability is 1 when the request got a status from 1 to 399; the content checks (acc, ucc,
 * regex) are reported apart and do not change it.
 */
public class URLDataCollector implements DataCollectorInterface {

	private static Logger logger = Logger.getLogger("URL");
	public static final int AVAILABLE = 1;
	public static final int UNAVAILABLE = 0;
	/** keyword_case value for case-sensitive phrase checks; anything else ignores case. */
	private static final int CASESENSITIVE = 1;

	/**
	 * These defaults stay in the result when the config lacks "mid" or "locid", so a result with
	 * "-1" came from a config without them.
	 */
	private String monitorid = "-1";
	private String locid = "-1";
	private String collectionTime = "";
	private String monitortype = "URL";
	private String url = "";
	private String method = "G";
	private String postData = "";
	private String userAgent = "Site24x7";
	private String userName = "";
	private String password = "";
	private String headerNames = "";
	private String headerValues = "";
	private String headersDelimitter = "_sep_";
	private int timeout = 30;
	/**
	 * A context given in the config is shared with later sequence steps and left open; when none
	 * is given, setProperties makes one and sets ownContext so that startDatacollection closes it.
	 */
	private String context = null;
	private boolean ownContext = false;
	private boolean isProxyRequired = false;
	private String proxyHost = "";
	private int proxyPort = 80;
	private String proxyUsername = "";
	private String proxyPassword = "";
	private boolean retry = false;
	private int retryDelay = 5;
	private boolean printlogs = false;
	private boolean storeHtmlResp = false;
	private boolean remoteAgent = false;
	private String idcLocUrl = "";
	private String userid = "";
	private String apiKey = "";
	/**
	 * Any value but CASESENSITIVE, including this default -1, makes the phrase checks ignore case.
	 */
	private int caseSensitive = -1;
	private ArrayList<String> availableMatchStrings = new ArrayList<String>();
	private ArrayList<String> unAvailableMatchStrings = new ArrayList<String>();
	private String regExString = "";
	/**
	 * Stays null unless the config holds a Map under "dynamicparams"; setProperties copies that
	 * map, so updates from the response never change the caller's map.
	 */
	private HashMap<String, String> dynamicparams = null;

	private int availability = UNAVAILABLE;
	private int responsecode = 0;
	private int errorcode = 0;
	private long responsetime = 0;
	private long contentlength = 0;
	private String reason = "";
	private String htmlresponse = null;
	private String availableFailedString = "";
	private String unAvailableFailedString = "";
	/**
	 * True means the regex was checked and did not match, that is, the regex check failed.
	 */
	private boolean regExStatus = false;
	private String dfsfp = "";
	private String dfsbid = "";
	/**
	 * Filled only by getResponseProps and never cleared.
	 */
	private HashMap responseprops = new HashMap();

	public URLDataCollector() {
	}

	@Override
	public HashMap startDatacollection(Hashtable config) {
		try {
			setProperties(config);
			doDataCollection();
			// Only one retry, and only for an unavailable result; a failed content check does not
			// cause a retry. With retryDelay 5 the thread sleeps 5000 ms, and the second
			// doDataCollection resets and replaces every result of the first.
			if (retry && availability == UNAVAILABLE) {
				logger.log(Level.INFO, monitorid + " : URL DC retry in " + retryDelay + " s, responsecode=" + responsecode + ", error_code=" + errorcode);
				Thread.sleep(retryDelay * 1000L);
				doDataCollection();
			}
			// Content checks and the dynamic-parameter update run on the last attempt's body, so
			// the values the next sequence step sends come from that body.
			doContentChecks();
			updateDynamicParams();
			if (storeHtmlResp && isContentCheckFailed()) {
				storeHtmlResponse();
			}
		} catch (Exception e) {
			logger.log(Level.INFO, monitorid + " : Exception in URL DC : " + e);
			logger.log(Level.INFO, Util.getStackTrace(e));
		} finally {
			// In finally so that a generated context is closed even when a step throws; a context
			// given in the config stays open for the sequence.
			if (ownContext) {
				shutdown(context);
			}
		}
		// Runs after the try, so the result map is built even when an exception was logged, with
		// whatever the fields held at that point.
		getResponseProps();
		if (printlogs) {
			logger.log(Level.INFO, monitorid + " : URL DC result : " + responseprops);
		}
		return responseprops;
	}

	/**
	 * The dynamic parameters given in "dynamicparams", updated from the response; null when the
	 * request had none.
	 */
	public HashMap<String, String> getDynamicProps() {
		return dynamicparams;
	}

	/**
	 * Closes the connections and cookies of the context.
	 */
	public static void shutdown(String context) {
		// A null context does nothing; otherwise the connections and cookies held under that name
		// are dropped.
		if (context != null) {
			new HttpConnection("http://127.0.0.1/").shutdown(context);
		}
	}

	private void setProperties(Hashtable config) {
		monitorid = Util.getProperty(config, "mid", monitorid);
		locid = Util.getProperty(config, "locid", locid);
		// Without "ct" the collection time is the current time in milliseconds, and it also names
		// the temp file in storeHtmlResponse.
		collectionTime = Util.getProperty(config, "ct", System.currentTimeMillis() + "");
		monitortype = Util.getProperty(config, "mt", monitortype);
		url = Util.getProperty(config, "a", "").trim();
		// Upper-cased because doDataCollection chooses the request only by the first letter.
		method = Util.getProperty(config, "m", method).trim().toUpperCase();
		// "PD" wins; "qs" is read only when "PD" is absent.
		postData = Util.getProperty(config, "PD", Util.getProperty(config, "qs", ""));
		userAgent = Util.trim(Util.getProperty(config, "ua", ""), userAgent);
		userName = Util.getProperty(config, "un", "").trim();
		password = Util.getProperty(config, "ps", "");
		headerNames = Util.getProperty(config, "hn", "");
		headerValues = Util.getProperty(config, "hv", "");
		headersDelimitter = Util.trim(Util.getProperty(config, "hd", ""), headersDelimitter);
		timeout = Util.parseInt(Util.getProperty(config, "t", "" + timeout), timeout);
		context = Util.trim(Util.getProperty(config, "context", ""), null);
		// The generated name holds monitor id, location id and the current milliseconds, so that
		// parallel runs of one monitor get separate cookies.
		if (context == null) {
			context = "url_" + monitorid + "_" + locid + "_" + System.currentTimeMillis();
			ownContext = true;
		}
		// Boolean.valueOf is true only for "true" in any case; any other text, such as "yes",
		// turns the proxy off and skips the proxy settings.
		isProxyRequired = Boolean.valueOf(Util.getProperty(config, "isProxyRequired", "false"));
		if (isProxyRequired) {
			proxyHost = Util.getProperty(config, "proxyHost", proxyHost);
			proxyPort = Util.parseInt(Util.getProperty(config, "proxyPort", "" + proxyPort), proxyPort);
			proxyUsername = Util.getProperty(config, "proxyUsername", proxyUsername);
			proxyPassword = Util.getProperty(config, "proxyPassword", proxyPassword);
		}
		retry = Boolean.valueOf(Util.getProperty(config, "retry", "false"));
		retryDelay = Util.parseInt(Util.getProperty(config, "retryDelay", "" + retryDelay), retryDelay);
		// Logging is on only for "log" equal to 1.
		printlogs = Util.parseInt(Util.getProperty(config, "log", "0"), 0) == 1;
		storeHtmlResp = Boolean.valueOf(Util.getProperty(config, "storeHtmlResp", "false"));
		remoteAgent = Boolean.valueOf(Util.getProperty(config, "isRemoteAgent", "false"));
		idcLocUrl = Util.getProperty(config, "idcLocUrl", "https://" + Util.getProperty(config, "postUrl", "") + "/receivemultipartdata");
		userid = Util.getProperty(config, "uid", "");
		apiKey = Util.getProperty(config, "api", "");
		caseSensitive = Util.parseInt(Util.getProperty(config, "keyword_case", "" + caseSensitive), caseSensitive);
		availableMatchStrings = getStrings(Util.getProperty(config, "acc", ""));
		unAvailableMatchStrings = getStrings(Util.getProperty(config, "ucc", ""));
		regExString = Util.getProperty(config, "regex", "");
		// An absent or non-Map value leaves dynamicparams null, and applyDynamicParams then keeps
		// the literal values.
		if (config.get("dynamicparams") instanceof Map) {
			dynamicparams = new HashMap<String, String>((Map<String, String>) config.get("dynamicparams"));
		}
	}

	private void doDataCollection() {
		// Resets every result so that a retry does not keep the first attempt's code, reason or
		// body.
		availability = UNAVAILABLE;
		responsecode = 0;
		errorcode = 0;
		reason = "";
		htmlresponse = null;
		contentlength = 0;
		responsetime = 0;
		String requestUrl = url;
		int queryStart = url.indexOf('?');
		if (queryStart != -1) {
			requestUrl = url.substring(0, queryStart + 1) + applyDynamicParams(url.substring(queryStart + 1));
		}
		String data = applyDynamicParams(postData);
		// Taken before the URL is parsed, so responsetime covers connection setup, request and the
		// response read up to the status.
		long startTime = System.currentTimeMillis();
		try {
			URL u = new URL(requestUrl);
			HttpConnection con = new HttpConnection(requestUrl);
			con.setContext(context);
			con.setSOTimeOut(timeout);
			con.setTimeout(timeout * 1000L);
			if (isProxyRequired) {
				con.setProxyDetails(proxyHost, proxyPort, proxyUsername, proxyPassword);
			}
			// Credentials are set only when a user name is given; u.getPort() is -1 for a URL
			// without an explicit port.
			if (userName.length() > 0) {
				con.setTargetAuthDetails(u.getHost(), u.getPort(), userName, password);
			}
			NVPair[] headers = getHeaders();
			Response rsp;
			// "HEAD" gives Head, while "POST", "PUT" and "PATCH" all start with P and give Post;
			// any other method, such as "G" or "DELETE", gives Get.
			if (method.startsWith("H")) {
				rsp = con.Head(requestUrl, data, headers);
			} else if (method.startsWith("P")) {
				rsp = con.Post(requestUrl, data, headers);
			} else {
				rsp = con.Get(requestUrl, data, headers);
			}
			responsetime = System.currentTimeMillis() - startTime;
			responsecode = rsp.getStatusCode();
			reason = rsp.getHttpMessage();
			contentlength = rsp.getContentLength();
			// Decoded with the charset named in Content-Type, or UTF-8 when it names none.
			htmlresponse = new String(rsp.getData(), getCharset(rsp.getHeader("Content-Type")));
			// For example 302 counts as available, while 404 or a status of 0 does not.
			if (responsecode > 0 && responsecode < 400) {
				availability = AVAILABLE;
			}
		} catch (SocketTimeoutException e) {
			setError(Constants.URL_READ_TIME_OUT, Constants.URL_READ_TIME_OUT, e);
		} catch (SSLException e) {
			setError(Constants.SSL_CONNECTION_ERROR, Constants.SSL_CONNECTION_ERROR, e);
		} catch (java.net.UnknownHostException e) {
			setError(0, 5401, e);
		} catch (ConnectException e) {
			setError(0, 5301, e);
		} catch (SocketException e) {
			setError(0, 5311, e);
		} catch (Exception e) {
			setError(0, 5101, e);
		}
		if (printlogs) {
			logger.log(Level.INFO, monitorid + " : " + method + " " + requestUrl + " data=" + data + " -> " + responsecode + " " + reason + " in " + responsetime + " ms, error_code=" + errorcode);
		}
	}

	private void setError(int code, int error, Exception e) {
		availability = UNAVAILABLE;
		responsecode = code;
		errorcode = error;
		// An exception without a message gives the text "null" as the reason.
		reason = String.valueOf(e.getMessage());
		logger.log(Level.INFO, monitorid + " : URL DC failed for " + url + " : " + e);
	}

	/**
	 * The query text with every "$name[=value]" parameter sent as name=value, value being the
	 * current one from dynamicparams when it has the name.
	 */
	private String applyDynamicParams(String query) {
		// Text without '$' is returned unchanged, empty tokens included; otherwise "a=1&&b=2"
		// style empty tokens are dropped.
		if (query == null || query.indexOf('$') == -1) {
			return query;
		}
		StringBuilder sb = new StringBuilder();
		for (String token : query.split("&")) {
			if (token.length() == 0) {
				continue;
			}
			// The leading '$' is removed. "$sid" without a known value becomes "sid=", and
			// "$sid=1" becomes "sid=1"; a known value replaces the given one, URL-encoded.
			if (token.startsWith("$")) {
				int i = token.indexOf('=');
				String name = i != -1 ? token.substring(1, i) : token.substring(1);
				String value = i != -1 ? token.substring(i + 1) : "";
				if (dynamicparams != null && dynamicparams.get(name) != null) {
					try {
						value = URLEncoder.encode(dynamicparams.get(name), "UTF-8");
					} catch (Exception e) {
						value = dynamicparams.get(name);
					}
				}
				token = name + "=" + value;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(token);
		}
		return sb.toString();
	}

	private NVPair[] getHeaders() {
		ArrayList<NVPair> headers = new ArrayList<NVPair>();
		// User-Agent comes first, followed by the configured headers.
		headers.add(new NVPair("User-Agent", userAgent));
		if (headerNames.trim().length() > 0) {
			String[] names = headerNames.split(Pattern.quote(headersDelimitter));
			// Both lists are split on the literal delimiter, and values keep trailing empty
			// entries so that they stay paired by index. For example hn "Accept_sep_X-Id" with hv
			// "_sep_7" sends Accept as "" and X-Id as "7"; a blank name is skipped but still uses
			// up its value.
			String[] values = headerValues.split(Pattern.quote(headersDelimitter), -1);
			for (int i = 0; i < names.length; i++) {
				if (names[i].trim().length() > 0) {
					headers.add(new NVPair(names[i].trim(), i < values.length ? values[i].trim() : ""));
				}
			}
		}
		return headers.toArray(new NVPair[headers.size()]);
	}

	private static Charset getCharset(String contentType) {
		try {
			// A missing or unparsable Content-Type, or one without a charset, falls through to
			// UTF-8.
			Charset charset = ContentType.parse(contentType).getCharset();
			if (charset != null) {
				return charset;
			}
		} catch (Exception e) {
			// no or unusable Content-Type
		}
		return StandardCharsets.UTF_8;
	}

	/**
	 * Content checks of an available response: the first acc phrase missing, the first ucc
	 * phrase present, and whether the regex fails to match.
	 */
	private void doContentChecks() {
		// Only an available response with a body is checked; otherwise all three checks keep their
		// passing values.
		if (availability != AVAILABLE || htmlresponse == null) {
			return;
		}
		// When case is ignored, both body and phrases are lower-cased; the regex below always runs
		// on the unchanged body, case-sensitively.
		String resp = caseSensitive == CASESENSITIVE ? htmlresponse : htmlresponse.toLowerCase();
		// Only the first phrase found missing is recorded; later ones are not checked.
		for (String phrase : availableMatchStrings) {
			if (resp.indexOf(caseSensitive == CASESENSITIVE ? phrase : phrase.toLowerCase()) == -1) {
				availableFailedString = phrase;
				break;
			}
		}
		for (String phrase : unAvailableMatchStrings) {
			if (resp.indexOf(caseSensitive == CASESENSITIVE ? phrase : phrase.toLowerCase()) != -1) {
				unAvailableFailedString = phrase;
				break;
			}
		}
		if (regExString.trim().length() > 0) {
			try {
				regExStatus = !Pattern.compile(regExString).matcher(htmlresponse).find();
			} catch (Exception e) {
				logger.log(Level.INFO, monitorid + " : Invalid regular expression \"" + regExString + "\" : " + e);
				// An invalid pattern is logged and the check counts as passed.
				regExStatus = false;
			}
		}
	}

	private boolean isContentCheckFailed() {
		return availableFailedString.length() > 0 || unAvailableFailedString.length() > 0 || regExStatus;
	}

	/**
	 * Takes for each dynamic parameter the value of the same-named form field of the response.
	 */
	private void updateDynamicParams() {
		// Nothing changes without dynamic parameters or without a body.
		if (dynamicparams == null || dynamicparams.isEmpty() || htmlresponse == null || htmlresponse.length() == 0) {
			return;
		}
		// Only input elements with a name attribute are read, and only names already in
		// dynamicparams are updated. When several inputs share a name the last one wins, and a
		// missing value attribute gives "".
		for (Element field : Jsoup.parse(htmlresponse).select("input[name]")) {
			String name = field.attr("name");
			if (dynamicparams.containsKey(name)) {
				dynamicparams.put(name, field.attr("value"));
				if (printlogs) {
					logger.log(Level.INFO, monitorid + " : DYNAMICPARAM from response : Name=" + name + ", Value=" + field.attr("value"));
				}
			}
		}
	}

	/**
	 * Stores the body of a response that failed its content check: posted as HTML_RESP_FILE to
	 * idcLocUrl by a remote agent, else put in DFS; dfsfp and dfsbid tell where.
	 */
	private void storeHtmlResponse() {
		File file = null;
		try {
			// The file goes under the directory in system property eum.home, or the working
			// directory, in "temp".
			File dir = new File(System.getProperty("eum.home", "."), "temp");
			dir.mkdirs();
			file = new File(dir, "hr_" + monitorid + "_" + locid + "_" + collectionTime + ".html");
			FileOutputStream out = new FileOutputStream(file);
			// Closed in finally so that a failed write still releases the file before it is
			// deleted.
			try {
				out.write(htmlresponse.getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
			if (remoteAgent) {
				NVPair[] form = { new NVPair("APIKEY", apiKey), new NVPair("USERID", userid), new NVPair("MONITORID", monitorid),
						new NVPair("LOCATIONID", locid), new NVPair("COLL_TIME", collectionTime), new NVPair("mType", monitortype) };
				HttpConnection con = new HttpConnection(idcLocUrl);
				con.setContext("default");
				con.setSOTimeOut(120);
				con.setTimeout(30000);
				Response rsp = con.PostMultipart(idcLocUrl, form, new MultipartNVPair[] { new MultipartNVPair("HTML_RESP_FILE", file) },
						new NVPair[] { new NVPair("Pragma", "no-cache") });
				if (rsp != null) {
					String reply = new String(rsp.getData(), StandardCharsets.UTF_8);
					// The reply is searched for dfsfp="..." and dfsbid="..." attributes; each is
					// "" when absent.
					dfsfp = getAttribute(reply, "dfsfp");
					dfsbid = getAttribute(reply, "dfsbid");
				}
			} else {
				Hashtable dfsresp = Util.storeFileInDFS(userid, file);
				if (dfsresp != null) {
					dfsfp = dfsresp.get("filePath") != null ? dfsresp.get("filePath").toString() : "";
					dfsbid = dfsresp.get("blockID") != null ? dfsresp.get("blockID").toString() : "";
				}
			}
			logger.log(Level.INFO, monitorid + " : HTML response stored : dfsfp=" + dfsfp + ", dfsbid=" + dfsbid);
		} catch (Exception e) {
			logger.log(Level.INFO, monitorid + " : Exception while storing HTML response : " + Util.getStackTrace(e));
		} finally {
			if (file != null) {
				// The temp file is deleted whether or not storing succeeded.
				file.delete();
			}
		}
	}

	private static String getAttribute(String xml, String name) {
		// The name must follow whitespace and the value must be in double quotes. For example,
		// from a reply holding dfsfp="a/b" this returns "a/b".
		Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	private void getResponseProps() {
		responseprops.put("mid", monitorid);
		responseprops.put("locid", locid);
		responseprops.put("ct", collectionTime);
		responseprops.put("availability", String.valueOf(availability));
		responseprops.put("responsecode", String.valueOf(responsecode));
		responseprops.put("error_code", String.valueOf(errorcode));
		responseprops.put("responsetime", String.valueOf(responsetime));
		responseprops.put("reason", reason);
		responseprops.put("contentLength", String.valueOf(contentlength));
		// The acc and ucc keys appear only when phrases were configured, so an empty value means
		// the check passed.
		if (availableMatchStrings.size() > 0) {
			responseprops.put("availableFailedString", availableFailedString);
		}
		if (unAvailableMatchStrings.size() > 0) {
			responseprops.put("unAvailableFailedString", unAvailableFailedString);
		}
		if (regExString.trim().length() > 0) {
			responseprops.put("regExStatus", String.valueOf(regExStatus));
			if (regExStatus) {
				responseprops.put("regExString", regExString);
			}
		}
		// The stored-file keys are added only when both values are non-empty.
		if (dfsfp.length() > 0 && dfsbid.length() > 0) {
			responseprops.put("dfsfp", dfsfp);
			responseprops.put("dfsbid", dfsbid);
		}
		String urlXml = getURLResponseInXml();
		responseprops.put("UrlXmlresponse", urlXml);
		// Only the URL monitor gets the full document; a sequence step reports just the Url
		// element in UrlXmlresponse.
		if ("URL".equals(monitortype)) {
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
			sb.append("\n<RESULTS");
			sb.append(" mid=\"").append(Util.escapeXML(monitorid)).append("\"");
			sb.append(" locid=\"").append(Util.escapeXML(locid)).append("\"");
			sb.append(" ct=\"").append(Util.escapeXML(collectionTime)).append("\"");
			sb.append(">");
			sb.append(urlXml);
			sb.append("\n</RESULTS>");
			responseprops.put("xmlResponse", sb.toString());
		}
	}

	private String getURLResponseInXml() {
		StringBuilder sb = new StringBuilder("\n<Url");
		sb.append(" locid=\"").append(Util.escapeXML(locid)).append("\"");
		sb.append(" mid=\"").append(Util.escapeXML(monitorid)).append("\"");
		sb.append(" availability=\"").append(availability).append("\"");
		sb.append(" responseCode=\"").append(responsecode).append("\"");
		sb.append(" error_code=\"").append(errorcode).append("\"");
		sb.append(" responseTime=\"").append(responsetime).append("\"");
		boolean accFailed = availableFailedString.length() > 0;
		sb.append(" acontentcheck=\"").append(accFailed).append("\"");
		sb.append(" accStr=\"").append(Util.escapeXML(availableFailedString)).append("\"");
		boolean uccFailed = unAvailableFailedString.length() > 0;
		sb.append(" ucontentcheck=\"").append(uccFailed).append("\"");
		sb.append(" uccStr=\"").append(Util.escapeXML(unAvailableFailedString)).append("\"");
		sb.append(" regex_check=\"").append(regExStatus).append("\"");
		// The pattern is reported only when it failed, as in getResponseProps.
		sb.append(" regex=\"").append(regExStatus ? Util.escapeXML(regExString) : "").append("\"");
		sb.append(" REASON=\"").append(Util.escapeXML(reason)).append("\"");
		sb.append(" contentLength=\"").append(contentlength).append("\"");
		sb.append(" dfsbid=\"").append(Util.escapeXML(dfsbid)).append("\"");
		sb.append(" dfsfp=\"").append(Util.escapeXML(dfsfp)).append("\"");
		sb.append(" ct=\"").append(Util.escapeXML(collectionTime)).append("\"");
		sb.append("/>");
		return sb.toString();
	}

	/**
	 * The phrases of an acc/ucc value: words separated by spaces, or phrases in double quotes
	 * (\" is a literal quote).
	 */
	private static ArrayList<String> getStrings(String content) {
		ArrayList<String> list = new ArrayList<String>();
		boolean outsideQuotes = true;
		StringBuilder temp = new StringBuilder();
		for (int k = 0; k < content.length(); k++) {
			char c = content.charAt(k);
			// An escaped quote goes into the current phrase and does not switch quote mode.
			if (c == '\\' && k + 1 < content.length() && content.charAt(k + 1) == '"') {
				temp.append('"');
				k++;
			} else if (c == '"') {
				// A quote right after text closes that text as a phrase, so ab"c d" gives "ab" and
				// then "c d".
				if (outsideQuotes && temp.toString().trim().length() > 0) {
					list.add(temp.toString().trim());
					temp.setLength(0);
				} else if (!outsideQuotes) {
					if (temp.toString().trim().length() > 0) {
						list.add(temp.toString().trim());
					}
					temp.setLength(0);
				}
				outsideQuotes = !outsideQuotes;
			} else if (c == ' ' && outsideQuotes) {
				if (temp.toString().trim().length() > 0) {
					list.add(temp.toString().trim());
				}
				temp.setLength(0);
			} else {
				temp.append(c);
			}
		}
		// The text left at the end is kept, even when its opening quote was never closed.
		if (temp.toString().trim().length() > 0) {
			list.add(temp.toString().trim());
		}
		return list;
	}
}
