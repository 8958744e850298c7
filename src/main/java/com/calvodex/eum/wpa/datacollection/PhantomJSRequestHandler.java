/*
 * Runs one page check through an external phantomjs shell script and turns its printed result into
 * a response map plus a zip of artifacts. startDataCollection copies the config table into
 * instance fields through setProperties, then doDataCollection builds a positional argument list,
 * optionally writes a JavaScript file holding POST data and basic-auth credentials, runs the
 * script, and parses the attributes of the Url element found between _RESPSPLITTER_ markers. When
 * the page is reported available, the HTML between _HTMLRESPONSESPLITTER_ markers goes through
 * keyword, regex, MD5 and content-length checks, whose results fill placeholders in the returned
 * XML and decide whether the HTML joins the zip. All state lives in fields that later steps read
 * and modify, so setProperties must run before doDataCollection.
 */
package com.calvodex.eum.wpa.datacollection;

import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

public class PhantomJSRequestHandler {
	private Logger logger = Logger.getLogger("HOMEPAGE");
	/**
	 * Tag passed as the first argument of every EUMLog.log call in this class.
	 */
	String phantom = "PHANTOM";

	/**
	 * Defaults kept when the config does not override them; pServerDir is the base directory for
	 * the query file that writeQueryString writes, and pCollectionTime tags every log line and
	 * file name of one run.
	 */
	private String monitorid = "", pLastUpdated = "0", pServerDir = System.getProperty("eum.home"),
			pFormSubmissionMethod = "G", pRequestBodyContent = "", pHeadernames = "", pHeadervalues = "", pUseragent = "",
			pQueryString = "", pBasicAuthUsername = "", pBasicAuthPassword = "", pCollectionTime = "";
	/**
	 * Passed to the script as the fifth argument; setProperties replaces it with the t key through
	 * Integer.parseInt.
	 */
	private int pTimeout = 30000;
	private boolean pSendHeaders = false;
	private boolean pDumpLog = false;
	private String pLocationId = "1", url, locationId = "";
	/**
	 * Parsed from the error_code attribute of the script output; doDataCollection reports values
	 * below 600 as 0 with pollstatus 1.
	 */
	private int errorcode=0;

	// For KeyWord Matching
	private ArrayList<String> pMatchStrings = new ArrayList<String>();

	// previous response code from the config
	private long pPrevResponseCode = 0L;

	// For Available Keyword Matching
	private boolean ispAvailabilityStringConfigured = Boolean.FALSE;
	/**
	 * Each failed string holds the first keyword that broke its check, as doResponseCheck left it
	 * (lower-cased unless matching is case-sensitive); an empty value after the check means it
	 * passed.
	 */
	private String pAvailableMatchString = "", pAvailableFailedString = "";
	private ArrayList<String> pAvailableMatchStrings = new ArrayList<String>();

	// For UnAvailable Keyword Matching
	private boolean ispUnAvailabilityStringConfigured = Boolean.FALSE;
	private String pUnAvailableMatchString = "", pUnAvailableFailedString = "";
	private ArrayList<String> pUnAvailableMatchStrings = new ArrayList<String>();

	// for md5 checksum
	private boolean ispMd5ContentConfigured = Boolean.FALSE;
	/**
	 * Digest computed from the page HTML by updateMD5String; pXmd5String is the expected digest
	 * from the xmd5 key, and the check fails only when the expected one is non-empty and differs.
	 */
	private String pMd5String = "";
	private String pXmd5String = "";

	/**
	 * The default -1 turns the content-length comparison in isHtmlRequired off, because that
	 * comparison requires a value of zero or more.
	 */
	private long pXcontentLength = -1L;
	private boolean pIscontentChange = Boolean.FALSE;

	// For RegEx check
	private boolean pRegExStatus = Boolean.FALSE;
	private boolean ispRegExConfigured = Boolean.FALSE;
	private String pRegExString = "";

	public static final int AVAILABLE = 1;
	public static final int UNAVAILABLE = 0;
	public static final int TROUBLE = 2;
	public static final int CASE_INSENSITIVE = -1;
	/**
	 * Only the value 1 gives case-sensitive keyword matching in doResponseCheck; the default -1
	 * and any other value lower-case both page and keyword before comparing.
	 */
	private int pCaseSensitive = CASE_INSENSITIVE;

	/**
	 * Rebuilt in setProperties from the postUrl key, using the postUrl field as host when the key
	 * gives none; it is returned as idcLocUrl.
	 */
	String pIdcLocUrl = "https://www.site24x7.com/receivemultipartdata";
	private String postUrl = "www.site24x7.com";

	/**
	 * Exceptions from setProperties, such as a t, keyword_case, prevRespCode or xconlen value that
	 * is not a number, reach the caller; anything thrown during the run is caught in
	 * doDataCollection, which then returns whatever map it had built, possibly null.
	 */
	public Map startDataCollection(Hashtable config) {
		setProperties(config);
		EUMLog.log(
				phantom,
				monitorid + "_" + pCollectionTime
						+ " : phantomJs startDataCollection Called :::: " + config);
		return doDataCollection();
	}

	// this will set all the properties required for doing phantomjs polling
	private void setProperties(Hashtable config) {
		// monitorid is later parsed with Long.valueOf for the command executor, so a non-numeric
		// mid ends the run inside doDataCollection's catch.
		Object typeobj = config.get("mid");
		if (typeobj != null) {
			monitorid = typeobj.toString();
		}
		if (config.containsKey("a")) {
			this.url = (String) config.get("a");
		}
		// locid fills two fields: locationId, which stays empty when absent, is passed to the
		// script and stored in the maps, while pLocationId names the output files and goes into
		// the XML built when the script prints nothing.
		Object locationobj = config.get("locid");
		if (locationobj != null) {
			this.locationId = locationobj.toString();
		}
		// The collection time defaults to the current epoch milliseconds; it tags logs, forms the
		// output file names and replaces COLLECTIONTIME in the returned XML.
		pCollectionTime = Util.getProperty(config, "ct", System.currentTimeMillis() + "");
		EUMLog.log(phantom, monitorid + "_" + pCollectionTime + " : doPhantomJsDatacollection called ::::");
		pLocationId = Util.getProperty(config, "locid", "1");
		pLastUpdated = Util.getProperty(config, "ut", "0");
		pFormSubmissionMethod = Util.getProperty(config, "m", pFormSubmissionMethod);
		pRequestBodyContent = Util.getProperty(config, "rbc", pRequestBodyContent);
		pHeadernames = Util.getProperty(config, "hn", pHeadernames);
		pHeadervalues = Util.getProperty(config, "hv", pHeadervalues);
		pQueryString = Util.getProperty(config, "PD", pQueryString);
		pUseragent = Util.getProperty(config, "ua", pUseragent);
		pTimeout = Integer.parseInt(Util.getProperty(config, "t", "" + pTimeout));
		pSendHeaders = Boolean.valueOf(Util.getProperty(config, "sendHeaders", String.valueOf(Boolean.FALSE)));
		pBasicAuthUsername = Util.getProperty(config, "un", pBasicAuthUsername);
		pBasicAuthUsername = trim(pBasicAuthUsername); // to discard the prepended and appended empty space
		pBasicAuthPassword = Util.getProperty(config, "ps", pBasicAuthPassword);
		pBasicAuthPassword = trim(pBasicAuthPassword); // to discard the prepended and appended empty space

		pIdcLocUrl = "https://" + Util.getProperty(config, "postUrl", postUrl) + "/receivemultipartdata";
		
		/********************** prasingAvailable matchingstrings for availbility check ******************************/
		if (config.get("acc") != null) {
			pAvailableMatchString = Util.getProperty(config, "acc", pAvailableMatchString);
			pAvailableMatchStrings = getStrings(pAvailableMatchString);
			// The check is switched on only when parsing yields at least one keyword, so a blank
			// acc leaves it off; setProperties never switches a flag back off.
			if (pAvailableMatchStrings.size() > 0) {
				ispAvailabilityStringConfigured = Boolean.TRUE;
			}
		}
		/******************** prasingUnAvailable matchingstrings for unavailability check ****************************/
		if (config.get("ucc") != null) {
			pUnAvailableMatchString = Util.getProperty(config, "ucc", pUnAvailableMatchString);
			pUnAvailableMatchStrings = getStrings(pUnAvailableMatchString);
			if (pUnAvailableMatchStrings.size() > 0) {
				ispUnAvailabilityStringConfigured = Boolean.TRUE;
			}
		}
		/******************************************************************/
		pCaseSensitive = Integer.parseInt(Util.getProperty(config, "keyword_case", "" + pCaseSensitive));
		pPrevResponseCode = Long.parseLong(Util.getProperty(config, "prevRespCode", "0"));
		int logging = Util.parseInt(Util.getProperty(config, "log", "0"), 0);
		// Only a log value of 1 turns on pDumpLog, which the script receives as its thirteenth
		// argument.
		if (logging == 1) {
			pDumpLog = true;
		}

		// Methods X and J are folded into P and the body type is chosen from the PD query string:
		// J when it contains both { and : but no =, else X. Example: {"a":1} gives J, while a=1
		// gives X because it contains =.
		if (pFormSubmissionMethod.equals("X") || pFormSubmissionMethod.equals("J")) {
			pFormSubmissionMethod = "P";
			if (pQueryString.contains("{") && pQueryString.contains(":") && !pQueryString.contains("=")) {
				pRequestBodyContent = "J";
			} else {
				pRequestBodyContent = "X";
			}
		}
		pRegExString = Util.getProperty(config, "regex", pRegExString);
		// A whitespace-only pattern leaves the regex check off, since the test uses the trimmed
		// length.
		if (trim(pRegExString).length() > 0) {
			ispRegExConfigured = Boolean.TRUE;
		}
		// for md5 checksum
		if (config.get("md") != null) {
			// md turns the MD5 check on, and only then is the expected digest xmd5 read.
			this.ispMd5ContentConfigured = Boolean.valueOf(Util.getProperty(config, "md", String.valueOf(Boolean.FALSE)));
		}
		if (ispMd5ContentConfigured) {
			pXmd5String = Util.getProperty(config, "xmd5", "");
		}

		// content length check
		pXcontentLength = Long.parseLong(Util.getProperty(config, "xconlen", pXcontentLength + ""));
		if (config.get("cc") != null) {
			pIscontentChange = Boolean
					.valueOf(Util.getProperty(config, "cc", String.valueOf(Boolean.FALSE)));
		}
		EUMLog.log(phantom, monitorid + "_" + pCollectionTime + " : RequestBody Type Changed : " + pRequestBodyContent
				+ ", Form Submission=" + pFormSubmissionMethod);
	}

	// this will do the phantomjs polling and get the response and construct the
	// requiredmaps for fileupload
	private Map doDataCollection() {

		Map phantomResponse = null;
		String phantomJsOutput = "";
		String output = "";
		try {
			String phantomExec = System.getProperty("user.home") + File.separator + "PhantomJs" + File.separator
					+ "phantomjs";
			String jsFile = System.getProperty("eum.home") + File.separator + "screenshot"
					+ File.separator + "phantom.js";
			// Base path without extension shared by every artifact of this run; prefixFileName
			// later puts ss_, hr_, stat_ or zip_ before its last segment to name each file.
			String filePath = System.getProperty("eum.home") + File.separator + "screenshot"
					+ File.separator + "screenshotImages" + File.separator + monitorid + "_"
					+ pLocationId + "_" + pCollectionTime;
			String shFile = System.getProperty("eum.home") + File.separator + "site24x7scripts"
					+ File.separator + "runPhantom.sh";
			String SPACE = " ";
			String command = "";
			Boolean storeContent = Boolean.FALSE;

			// Tells the script to keep the page content whenever any content check could need it:
			// keywords, MD5, a non-empty regex or the content-change flag.
			if (ispAvailabilityStringConfigured || ispUnAvailabilityStringConfigured
					|| ispMd5ContentConfigured	|| (pRegExString != null && !pRegExString.isEmpty()) || pIscontentChange) {
				storeContent = Boolean.TRUE;
			}

			// For P requests one Content-Type pair is appended to the header name and value lists,
			// each entry closed by _sep_, picked from body type J, F, T or X; any other body type
			// adds nothing.
			if (pFormSubmissionMethod.equals("P")) {
				if (pRequestBodyContent.equals("J")) {
					pHeadernames = pHeadernames + "Content-Type_sep_";
					pHeadervalues = pHeadervalues + "application/json_sep_";
				} else if (pRequestBodyContent.equals("F")) {
					pHeadernames = pHeadernames + "Content-Type_sep_";
					pHeadervalues = pHeadervalues + "application/x-www-form-urlencoded_sep_";
				} else if (pRequestBodyContent.equals("T")) {
					pHeadernames = pHeadernames + "Content-Type_sep_";
					pHeadervalues = pHeadervalues + "text/plain_sep_";
				} else if (pRequestBodyContent.equals("X")) {
					pHeadernames = pHeadernames + "Content-Type_sep_";
					pHeadervalues = pHeadervalues + "application/xml_sep_";
				}
			}
			EUMLog.log(phantom, monitorid + "_" + pCollectionTime + " ::> scriptFile is "
					+ shFile);
			EUMLog.log(phantom, monitorid + "_" + pCollectionTime + " ::> phantomExec path is "
					+ phantomExec);
			EUMLog.log(phantom, monitorid + "_" + pCollectionTime + " ::> phantomJSFile is "
					+ jsFile);

			EUMLog.log(phantom, monitorid + "_" + pCollectionTime + " ::> userName is "
					+ pBasicAuthUsername + " ::> password is " + (pBasicAuthPassword.isEmpty() ? "" : "******"));
			EUMLog.log(phantom, monitorid + "_" + pCollectionTime + " ::> pHeadernames is "
					+ pHeadernames + " ::> pHeadervalues is " + pHeadervalues);

			// Spaces become _REPLACEWITHSPACE_ and an empty list becomes that marker alone, so no
			// header or agent argument carries a literal space or is empty; a missing user agent
			// gets a fixed default.
			if (pHeadernames != null && !pHeadernames.isEmpty()) {
				pHeadernames = pHeadernames.replace(" ", "_REPLACEWITHSPACE_");
			} else {
				pHeadernames = "_REPLACEWITHSPACE_";
			}
			if (pHeadervalues != null && !pHeadervalues.isEmpty()) {
				pHeadervalues = pHeadervalues.replace(" ", "_REPLACEWITHSPACE_");
			} else {
				pHeadervalues = "_REPLACEWITHSPACE_";
			}
			if (pUseragent != null && !pUseragent.isEmpty()) {
				pUseragent = pUseragent.replace(" ", "_REPLACEWITHSPACE_");
			} else {
				pUseragent = "Site24x7";
			}

			// The joined command string is only logged; the process runs from commandArgs, whose
			// positions must match this string.
			command = shFile + SPACE + locationId + SPACE + monitorid + SPACE + url + SPACE + pTimeout + SPACE
					+ pSendHeaders + SPACE + filePath + SPACE + pHeadernames + SPACE + pHeadervalues + SPACE + false
					+ SPACE + "_REPLACEWITHSPACE_" + SPACE + storeContent + SPACE + pDumpLog + SPACE + pUseragent;
			// Fourteen positional slots: script, location, monitor id, URL, timeout, send-headers
			// flag, base file path, header names, header values, query-file flag, query-file path
			// (the marker when none), store-content flag, dump-log flag and user agent.
			String[] commandArgs = new String[] { shFile, String.valueOf(locationId), String.valueOf(monitorid),
					String.valueOf(url), String.valueOf(pTimeout), String.valueOf(pSendHeaders), filePath,
					pHeadernames, pHeadervalues, String.valueOf(false), "_REPLACEWITHSPACE_",
					String.valueOf(storeContent), String.valueOf(pDumpLog), pUseragent };
			
			// writeQueryString returns an empty string when no file is needed or writing failed;
			// only a real path switches slot 9 to true and puts the path in slot 10.
			String writeQueryString = writeQueryString();
			if (writeQueryString != null && !writeQueryString.isEmpty()) {
				command = shFile + SPACE + locationId + SPACE + monitorid + SPACE + url + SPACE + pTimeout + SPACE
						+ pSendHeaders + SPACE + filePath + SPACE + pHeadernames + SPACE + pHeadervalues + SPACE + true
						+ SPACE + writeQueryString + SPACE + storeContent + SPACE + pDumpLog + SPACE + pUseragent;
				commandArgs[9] = String.valueOf(true);
				commandArgs[10] = writeQueryString;
			}
			EUMLog.log(phantom, monitorid + "_" + pCollectionTime + " : command is =====>" + command);
			// Long.valueOf throws for a non-numeric monitor id, which the catch at the end of this
			// method logs.
			CmdExecutor cmdExe = new CmdExecutor(commandArgs, true, Long.valueOf(monitorid), 60000L);
			CMDProcess cmdProcess = cmdExe.executeTask();
			output = cmdProcess.getFormattedOutput();
			String fileName = "";
			ArrayList<String> fileNames = new ArrayList<String>();
			// The screenshot is always listed for the zip, whether or not the script produced it.
			fileNames.add(prefixFileName(filePath, "ss_") + ".png");
			EUMLog.log(phantom, monitorid + "_" + pCollectionTime + " : PhantomJs RAW output =====>" + output);
			// When the script prints nothing, a result line with availability 0, responseCode 0
			// and error_code 5302 is built and wrapped in the same _RESPSPLITTER_ markers, so the
			// parsing below runs exactly as for real output.
			if(output == null || output.isEmpty()){
				output = "<?xml version=\"1.0\" standalone=\"no\"?>";
				output = output + "_LINE_SEPA_<Url locid=\"" + pLocationId + "\" mid=\"" + monitorid + "\" availability=\"0\" responseCode=\"0\" ct=\"" + pCollectionTime + "\" error_code=\"5302\"";
				output = "data constructed from java" + "_RESPSPLITTER_" + output + "_RESPSPLITTER_" + "data constructed from java ";
				EUMLog.log(phantom, monitorid + "_" + pCollectionTime + " : PhantomJs RAW output after construction =====>" + output);
			}
			// Element 1 of the split is the text between the first two markers, holding the Url
			// element; with fewer than two parts no response map is built.
			String[] outPutArray = output.split("_RESPSPLITTER_");
			if (outPutArray.length > 1) {
				String trimmedOutput = outPutArray[1];
				EUMLog.log(phantom, monitorid + "_" + pCollectionTime + " PhantomJs actual Respnse : " + trimmedOutput);
				// if sucess contruct the complex response
				Map attribasMap = getAttribasMap(trimmedOutput);
				// error_code must be present and numeric; otherwise the exception lands in the
				// catch below.
				errorcode = Integer.parseInt( attribasMap.get("error_code").toString());
				phantomResponse = new HashMap();
				String avail = String.valueOf(attribasMap.get("availability"));
				phantomResponse.put("availability", avail);
				phantomResponse.put("reason", attribasMap.get("REASON"));
				phantomResponse.put("responsetime", attribasMap.get("responseTime"));
				phantomResponse.put("loadtime", attribasMap.get("loadtime"));
				phantomResponse.put("dnstime", attribasMap.get("dnstime"));
				phantomResponse.put("connectiontime", attribasMap.get("connectiontime"));
				phantomResponse.put("firstbytetime", attribasMap.get("firstbytetime"));
				phantomResponse.put("lastbytetime", attribasMap.get("lastbytetime"));
				phantomResponse.put("mid", String.valueOf(monitorid));
				phantomResponse.put("responsecode", attribasMap.get("responseCode"));
				phantomResponse.put("errorcode", errorcode);
				phantomResponse.put("collectionTime", pCollectionTime);
				// Content checks run only for availability 1; isHtmlRequired runs them all and
				// returns true when any failed, and only then is the hr_ HTML file added to the
				// zip.
				if (avail.equals("1")) {
					String stringCL = String.valueOf(attribasMap.get("contentLength"));
					phantomResponse.put("headcontentlength", Long.parseLong(stringCL));
					boolean htmlRequired = isHtmlRequired(output, Long.parseLong(stringCL));
					EUMLog.log(phantom, monitorid + "_" + pCollectionTime + " : htmlRequired is =====>" + htmlRequired);
					if(htmlRequired)
						fileNames.add(prefixFileName(filePath, "hr_") + ".html");
				}
				
				/**
				 * ReCleaning and Replacing the dynamic values from js
				 */
				pAvailableFailedString = Util.trim(pAvailableFailedString);
				pUnAvailableFailedString = Util.trim(pUnAvailableFailedString);
				pMd5String = Util.trim(pMd5String);
				// The script's XML carries placeholders filled from the checks above; when the
				// page was unavailable those checks never ran, so MD5_CONTENT becomes the
				// unchanged pMd5String, empty unless set before, and REGEX_STATUS becomes false.
				trimmedOutput = trimmedOutput.replace("MD5_CONTENT", Util.trim(pMd5String));
				trimmedOutput = trimmedOutput.replace("REGEX_STATUS", String.valueOf(pRegExStatus));
				if (ispMd5ContentConfigured) {
					phantomResponse.put("md5String", pMd5String);
				}
				if (ispRegExConfigured) {
					phantomResponse.put("regExStatus", String.valueOf(pRegExStatus));
					if (pRegExStatus) {
						phantomResponse.put("regExString", String.valueOf(pRegExString));
					}
				}

				// ACC_STATUS and ACC_STR in the XML report the availability keyword result; both
				// are always replaced, with false and an empty string when the check passed or was
				// not configured.
				if (ispAvailabilityStringConfigured && pAvailableFailedString.length() > 0) {
					phantomResponse.put("availableFailedString", pAvailableFailedString);
					phantomResponse.put("acontentcheck", "true");
					phantomResponse.put("accStr", pAvailableFailedString);
					trimmedOutput = trimmedOutput.replace("ACC_STATUS", "true");
					trimmedOutput = trimmedOutput.replace("ACC_STR", pAvailableFailedString);
				} else {
					trimmedOutput = trimmedOutput.replace("ACC_STATUS", "false");
					trimmedOutput = trimmedOutput.replace("ACC_STR", "");
				}

				// Same replacement for the unavailability keywords through UCC_STATUS and UCC_STR.
				if (ispUnAvailabilityStringConfigured && pUnAvailableFailedString.length() > 0) {
					phantomResponse.put("unAvailableFailedString", pUnAvailableFailedString);
					phantomResponse.put("ucontentcheck", "true");
					phantomResponse.put("uccStr", pUnAvailableFailedString);
					trimmedOutput = trimmedOutput.replace("UCC_STATUS", "true");
					trimmedOutput = trimmedOutput.replace("UCC_STR", pUnAvailableFailedString);
				} else {
					trimmedOutput = trimmedOutput.replace("UCC_STATUS", "false");
					trimmedOutput = trimmedOutput.replace("UCC_STR", "");
				}
				
				phantomResponse.put("locationId", String.valueOf(locationId));
				phantomResponse.put("dfsbid", "#dfsBlockId#");
				phantomResponse.put("dfsfp", "#dfsFilePath#");
				// COLLECTIONTIME is replaced last, after all check placeholders.
				phantomResponse.put("xmlResponse", trimmedOutput.replace("COLLECTIONTIME", pCollectionTime));
				phantomResponse.put("errorcode", errorcode);
				phantomResponse.put("pollstatus", "0");
				phantomResponse.put("idcLocUrl", pIdcLocUrl);
				
				// Example: error_code 0 gives errorcode 0 and pollstatus 1, while 5302 keeps
				// errorcode 5302 and pollstatus 0; the same rule is applied to dcStats below.
				if(errorcode < 600){
					phantomResponse.put("errorcode", 0);
					phantomResponse.put("pollstatus", "1");
				}
				// dcStats mirrors the response map for the stat_ JSON file in the zip, but keys it
				// on the raw attribute values.
				JSONObject dcStats = new JSONObject();
				dcStats.put("avail", attribasMap.get("availability"));
				dcStats.put("availability", attribasMap.get("availability"));
				dcStats.put("reason", attribasMap.get("REASON"));
				dcStats.put("responsetime", attribasMap.get("responseTime"));
				dcStats.put("loadtime", attribasMap.get("loadtime"));
				dcStats.put("dnstime", attribasMap.get("dnstime"));
				dcStats.put("connectiontime", attribasMap.get("connectiontime"));
				dcStats.put("firstbytetime", attribasMap.get("firstbytetime"));
				dcStats.put("lastbytetime", attribasMap.get("lastbytetime"));
				dcStats.put("mid", String.valueOf(monitorid));
				dcStats.put("responsecode", attribasMap.get("responseCode"));
				dcStats.put("errorcode", attribasMap.get("error_code"));
				dcStats.put("collectionTime", pCollectionTime);
				dcStats.put("headcontentlength", attribasMap.get("contentLength"));
				
				dcStats.put("locationId", String.valueOf(locationId));
				dcStats.put("dfsbid", "#dfsBlockId#");
				dcStats.put("dfsfp", "#dfsFilePath#");
				// The raw middle part is stored here, so this copy keeps its ACC_STATUS,
				// MD5_CONTENT and other placeholders unreplaced.
				dcStats.put("xmlResponse", outPutArray[1].toString());
				dcStats.put("errorcode", errorcode);
				dcStats.put("pollstatus", "0");
				
				if (ispAvailabilityStringConfigured && pAvailableFailedString.length() > 0) {
					dcStats.put("availableFailedString", pAvailableFailedString);
				}

				if (ispUnAvailabilityStringConfigured && pUnAvailableFailedString.length() > 0) {
					dcStats.put("unAvailableFailedString", pUnAvailableFailedString);
				}
				if (pRegExStatus) {
					dcStats.put("regExStatus", pRegExStatus);
					dcStats.put("regExString", pRegExString);
				}
				if(errorcode < 600){
					dcStats.put("errorcode", 0);
					dcStats.put("pollstatus", "1");
				}
				
				// The JSON is written next to the screenshot and listed for the zip after it.
				File outFile = new File(prefixFileName(filePath, "stat_") + ".json");
		        FileWriter out = new FileWriter(outFile);
		        out.write(dcStats.toString());
		        out.close();
		        fileNames.add(prefixFileName(filePath, "stat_") + ".json");
			}

			// fileName stays empty when zip creation fails, and that empty name is returned as
			// filename.
			String zipFileName = prefixFileName(filePath, "zip_") + ".zip";
			boolean zipfileStatus = Util.createZipFile(fileNames, zipFileName);
			EUMLog.log(phantom, "[" + monitorid + "_" + pCollectionTime + "] : zipfileStatus " + zipfileStatus);
			if (zipfileStatus) {
				fileName = new String(zipFileName);
			} else {
				EUMLog.log(phantom,
						"[" + monitorid + "_" + pCollectionTime + "] : phantom Zip File(" + zipFileName + ") Creation failed");
			}

			phantomResponse.put("filename", fileName);
			EUMLog.log(phantom, "[" + monitorid + "_" + pCollectionTime + "] : Final ResponseMap :" + phantomResponse);
		}catch (Exception e) {
			EUMLog.log(phantom,
					monitorid + "_" + pCollectionTime + " : Exception caught in doPhantomJs" + Util.getStackTrace(e));
		}
		
		return phantomResponse;
	}
	
	/**
	 * Runs every content check against the page HTML and returns true when any of them failed; the
	 * checks also set fields that doDataCollection reads afterwards, so this must run before the
	 * placeholder replacement there.
	 */
	private boolean isHtmlRequired(String output, long clength){
		boolean contentCheckFailed = Boolean.FALSE;
		String[] htmlOutputArray = output.split("_HTMLRESPONSESPLITTER_");
		if(htmlOutputArray.length > 1){
			String trimmedHtml = htmlOutputArray[1];
			EUMLog.log(phantom, "[" + monitorid + "_" + pCollectionTime + "] : HTMLRESPONSE is " + trimmedHtml);
			EUMLog.log(phantom, "[" + monitorid + "_" + pCollectionTime + "] :htmlresponse length:" + trimmedHtml.length());
			// An output without a non-empty HTML section skips all checks, leaving the failed
			// strings empty and the regex status false, so the result is false.
			if (trimmedHtml != null && !trimmedHtml.isEmpty()) {
				doAvailabilityCheck(trimmedHtml);
				doUnAvailabilityCheck(trimmedHtml);
				doRegExCheck(trimmedHtml);
				updateMD5String(trimmedHtml);
			
				EUMLog.log(phantom, "[" + monitorid + "_" + pCollectionTime + "] : (isAvailabilityStringConfigured && availableFailedString.length()>0):" 
						+ (ispAvailabilityStringConfigured && pAvailableFailedString.length() > 0));
				EUMLog.log(phantom, "[" + monitorid + "_" + pCollectionTime + "] : availableFailedString:" + pAvailableFailedString);
				EUMLog.log(phantom, "[" + monitorid + "_" + pCollectionTime + "] : (isUnAvailabilityStringConfigured && unAvailableFailedString.length()>0):" 
						+ (ispUnAvailabilityStringConfigured && pUnAvailableFailedString.length() > 0));
				EUMLog.log(phantom, "[" + monitorid + "_" + pCollectionTime + "] : unAvailableFailedString:" + pUnAvailableFailedString);
				EUMLog.log(phantom, "[" + monitorid + "_" + pCollectionTime + "] : ispMd5ContentConfigured:" + ispMd5ContentConfigured);
				EUMLog.log(phantom, "[" + monitorid + "_" + pCollectionTime + "] : pMd5String:" + pMd5String);
				EUMLog.log(phantom, "[" + monitorid + "_" + pCollectionTime + "] : pXmd5String:" + pXmd5String);
				EUMLog.log(phantom, "[" + monitorid + "_" + pCollectionTime + "] : (ispMd5ContentConfigured && !pMd5String.equals(pXmd5String) && pXmd5String.length()>0):" 
						+ (ispMd5ContentConfigured && !pMd5String.equals(pXmd5String) && pXmd5String.length() > 0));
				EUMLog.log(phantom, "[" + monitorid + "_" + pCollectionTime + "] : regExStatus:" + pRegExStatus);
				EUMLog.log(phantom, monitorid + "_" + pCollectionTime + " pIscontentChange " + pIscontentChange);
				EUMLog.log(phantom, monitorid + "_" + pCollectionTime + " pXcontentLength " + pXcontentLength);
				EUMLog.log(phantom, monitorid + "_" + pCollectionTime + " stringCL " + clength);
				EUMLog.log(phantom, monitorid + "_" + pCollectionTime + "CHECK " + (pIscontentChange && (pXcontentLength != clength) && (pXcontentLength >= 0)));
				
				// Example for the length rule: with cc true, xconlen 1200 and a page length of
				// 1180 the check fails; with xconlen -1 it is skipped whatever the length.
				if ((ispAvailabilityStringConfigured && pAvailableFailedString.length() > 0)
						|| (ispUnAvailabilityStringConfigured && pUnAvailableFailedString.length() > 0)
						|| (ispMd5ContentConfigured && !pMd5String.equals(pXmd5String) && pXmd5String.length() > 0)
						|| pRegExStatus || ( pIscontentChange && pXcontentLength != clength && pXcontentLength >= 0)) {
					contentCheckFailed = Boolean.TRUE;			
				}
			}
		}
		return contentCheckFailed;
	}

	/**
	 * saving AvailableMatchStrings and htmlresponse to availableCheck method for AvailableCheck
	 * 
	 * @param htmlResponse
	 */
	private void doAvailabilityCheck(String htmlResponse) {
		// doResponseCheck reads pMatchStrings, so the available keyword list must be pointed to
		// here before that call.
		pMatchStrings = new ArrayList<String>();
		pMatchStrings = pAvailableMatchStrings;
		if (ispAvailabilityStringConfigured) {
			doResponseCheck(Boolean.TRUE, htmlResponse);
		}
	}

	/**
	 * saving unAvailableMatchStrings and htmlresponse to availableCheck method for UnAvailableCheck
	 * 
	 * @param htmlResponse
	 */
	private void doUnAvailabilityCheck(String htmlResponse) {
		// Repoints pMatchStrings to the unavailable keyword list; isHtmlRequired calls this after
		// the availability check, so each check sees its own list.
		pMatchStrings = new ArrayList<String>();
		pMatchStrings = pUnAvailableMatchStrings;
		if (ispUnAvailabilityStringConfigured) {
			doResponseCheck(Boolean.FALSE, htmlResponse);
		}
	}

	/**
	 * To check the matching the regular expression in the FINAL response to the
	 * USER SPECIFIED EXPRESSION
	 */

	private void doRegExCheck(String htmlresponse) {
		// find searches anywhere in the page, so pattern ok also matches inside token; a match
		// means the check passed, and no match sets pRegExStatus true.
		if (htmlresponse != null && ispRegExConfigured) {
			try {
				Pattern p = Pattern.compile(pRegExString);
				Matcher m = p.matcher(htmlresponse);
				boolean found = m.find();
				EUMLog.log(phantom, "[" + monitorid + "_" + pCollectionTime + "] : regexString " + pRegExString
						+ " m.find():" + found);
				if (found == true) {
					pRegExStatus = Boolean.FALSE;
				} else {
					EUMLog.log(phantom, "[" + monitorid + "_" + pCollectionTime
							+ "] : Phantom The given regular Expression - \"" + pRegExString + "\" doesnt Match");
					pRegExStatus = Boolean.TRUE;
				}
			} catch (Exception e) {
				EUMLog.log(phantom, "[" + monitorid + "_" + pCollectionTime
						+ "] : WPA Exception occured While matching regular Expression - \"" + pRegExString);
				pRegExStatus = Boolean.FALSE;
			}
		}
	}

	/** This method takes finalResponse and generated md5 string for that as pMd5String*/

	private void updateMD5String(String htmlresponse) {
		// Hashes the page bytes in the platform default charset and appends Integer.toHexString of
		// each unsigned byte, so a byte below 16 gives one digit; the expected xmd5 must be
		// written in that same form to compare equal in isHtmlRequired.
		if (htmlresponse != null && ispMd5ContentConfigured) {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(htmlresponse.getBytes());
				byte[] digest = md.digest();
				StringBuffer sbf = new StringBuffer();
				for (byte b : digest) {
					sbf.append(Integer.toHexString(b & 0xff));
				}
				pMd5String = sbf.toString();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 
	 * @param equalitycheck
	 *            true for Available Check And False For UnAvailable Check
	 * @param htmlresponse
	 */
	private void doResponseCheck(boolean equalitycheck, String htmlresponse) {
		// Example, case-insensitive: keywords Welcome and Login against a page reading welcome
		// home; for the availability check login is missing, so pAvailableFailedString becomes
		// login and the loop stops; for the unavailability check welcome is present, so
		// pUnAvailableFailedString becomes welcome.
		int stringcheckCount = pMatchStrings.size();
		String temp;
		if (htmlresponse != null && stringcheckCount > 0) {
			try {
				for (int i = 0; i < stringcheckCount; i++) {
					temp = pMatchStrings.get(i);
					String resp = htmlresponse;
					// keywords are matched case-insensitively unless keyword_case is 1
					if (pCaseSensitive != 1) {
						resp = htmlresponse.toLowerCase();
						temp = temp.toLowerCase();
					}
					if (resp.indexOf(temp) == -1) {
						if (equalitycheck) {
							pAvailableFailedString = temp;
							break;
						}
					} else {
						if (!equalitycheck) {
							pUnAvailableFailedString = temp;
							break;
						}
					}
				}
			} catch (Exception e) {
				EUMLog.log(phantom, "[" + monitorid + "_" + pCollectionTime
						+ "] : Phantom Exception occured While Do Response Check");
			}
		}

	}

	/**
	 * Splits the keyword text on spaces, keeping double-quoted phrases whole and turning a
	 * backslash-quote into a literal quote. Example: foo "bar baz" qux gives foo, bar baz and qux.
	 * The flag is true outside quotes: an opening quote flushes pending text and a space splits
	 * only outside quotes. A closing quote adds nothing itself; the phrase is added at the next
	 * space outside quotes or at the end of the text.
	 */
	private ArrayList<String> getStrings(String availbilitycontent) {
		char[] arr = availbilitycontent.toCharArray();
		boolean opendoublequotes = Boolean.TRUE;
		String temp = "";
		ArrayList<String> list = new ArrayList<String>();
		for (int k = 0; k < arr.length; k++) {

			char c = arr[k];
			if (c == '\\' && k + 1 < arr.length) {
				char tempchar = arr[k + 1];
				if (tempchar == '"') {
					temp += String.valueOf(tempchar);
					k += 1;
					continue;
				}
			}
			if (!(c == '"' || c == ' ')) {
				temp += String.valueOf(c);
			}
			if (c == '"') {
				if (opendoublequotes) {
					opendoublequotes = Boolean.FALSE;
					if (!temp.trim().equals("")) {
						list.add(temp.trim());
						temp = "";
					}
				} else {
					opendoublequotes = Boolean.TRUE;
				}
			} else if (c == ' ') {
				if (opendoublequotes) {
					if (!temp.trim().equals("")) {
						list.add(temp.trim());
						temp = "";
					}
				}
				temp += String.valueOf(c);
			}
		}
		if (!temp.trim().equals("")) {
			list.add(temp.trim());
			temp = "";
		}
		return list;
	}

	/**
	 * Strips angle brackets, takes the text after the first Url, splits it on spaces and then each
	 * piece on =, dropping surrounding quotes from the value. Example: <Url locid="1"
	 * availability="0"> gives locid 1 and availability 0; a piece without = is skipped.
	 */
	private Map getAttribasMap(String trimmedOutput) {

		Map phantomAttribs = new HashMap();
		trimmedOutput = trimmedOutput.replace("<", "").replace(">", "");
		String[] resp = trimmedOutput.split("Url");
		if (resp.length > 1) {
			String[] attribs = resp[1].split(" ");
			if (attribs.length > 1) {
				for (int i = 0; i < attribs.length; i++) {
					String[] keyValuePair = attribs[i].split("=");
					if (keyValuePair.length > 1) {
						EUMLog.log(phantom, monitorid + "_" + pCollectionTime + " :KeyValue pair is "
								+ keyValuePair[0] + ":" + keyValuePair[1]);
						phantomAttribs.put(keyValuePair[0], keyValuePair[1].replaceAll("^\"|\"$", ""));
					}
				}
			}
		}
		return phantomAttribs;
	}

	/**
	 * A file is written when a P request has a query string, or when both username and password
	 * are non-empty; the path is temp/<mid>_<ut>.js under pServerDir. Returns that path, an empty
	 * string when neither holds, or an empty string if writing fails.
	 */
	private String writeQueryString() {
		String headerFile = "";
		if ((pFormSubmissionMethod.equals("P") && pQueryString != null && !pQueryString.isEmpty())
				|| (pBasicAuthUsername != null && !pBasicAuthUsername.isEmpty() && pBasicAuthPassword != null
						&& !pBasicAuthPassword.isEmpty())) {
			headerFile = pServerDir + File.separator + "temp" + File.separator + monitorid + "_" + pLastUpdated + ".js";

			try {
				EUMLog.log(phantom, monitorid + "_" + pCollectionTime + " and method is " + pFormSubmissionMethod + ":We might req a new query file...");

				// With credentials but no P method the page data is emptied, so the file carries
				// only the credentials.
				if (!pFormSubmissionMethod.equals("P")) {
					pQueryString = "";
				}

				// Builds a module whose start function sets page.data and the basic-auth settings;
				// newlines are removed from the query and each value is escaped for a
				// single-quoted literal.
				String lines = "'use strict';\nexports.start = function (page) {"
								+ "\n\tpage.data = '"
								+ escapeJs(pQueryString.replaceAll("\n", ""))
								+ "'; \n\tpage.settings.userName = '"
								+ escapeJs(pBasicAuthUsername)
								+ "'; \n\tpage.settings.password = '"
								+ escapeJs(pBasicAuthPassword)
								+ "';\n}";


				File file = new File(headerFile);

				if (!file.exists()) {
					EUMLog.log(phantom, monitorid + "_" + pCollectionTime + " :Writing a new queryFile for QueryString :" + pQueryString);
					file.createNewFile();
				}else{
					EUMLog.log(phantom, monitorid + "_" + pCollectionTime + " :queryFile exists, reusing it");
				}

				// FileWriter truncates the file, so an existing file from the same mid and ut is
				// overwritten with the current content.
				FileWriter fw = new FileWriter(file.getAbsoluteFile());
				BufferedWriter bw = new BufferedWriter(fw);
				bw.write(lines);
				bw.close();
				EUMLog.log(phantom, monitorid + "_" + pCollectionTime + " File Writing Done, Success");
			} catch (IOException e) {
				EUMLog.log(phantom, monitorid + "_" + pCollectionTime + " : Exception while writing query file ::::" + Util.getStackTrace(e));
				return "";
			}
		}
		return headerFile;
	}

	// inserts the prefix before the file name part of the path
	private static String prefixFileName(String path, String prefix) {
		int idx = path.lastIndexOf(File.separator) + 1;
		return path.substring(0, idx) + prefix + path.substring(idx);
	}

	// escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJs(String str) {
		if (str == null) {
			return "";
		}
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again; example: it's becomes it\'s. Carriage returns are dropped.
		return str.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "");
	}

	/**
	 * Trims the value; a null input makes trim throw, which the catch turns into an empty string.
	 */
	private static String trim(String str) {
		try {
			str = str.trim();
		} catch (Exception e) {
			str = "";
		}
		return str;
	}
}
