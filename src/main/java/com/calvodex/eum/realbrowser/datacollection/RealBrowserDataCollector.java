/*
 * Runs one real-browser playback for a monitor and turns the result into an XML report.
 * startDatacollection loads the configuration into instance fields and downloads the playback
 * script over HTTP if no local copy exists. It then passes the monitor properties either to the
 * QueueManager, polling until the run completes, or to a local worker over a socket as serialized
 * objects. The returned map is folded into availability, error, step and timing fields, and one
 * screenshot or HTML file may be pushed to DFS storage. getResponseHashMap and getResponseInXml
 * build the outgoing result from those fields, while static fields hold counters and per-monitor
 * screenshot state shared by every instance.
 */
package com.calvodex.eum.realbrowser.datacollection;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.realbrowser.util.RBMConsoleUtil;
import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.MultipartNVPair;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.DFSUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.QueueManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class RealBrowserDataCollector implements DiscoveryInterface {

	private static final String MODULE = "REALBROWSERDC";

	/**
	 * Scripts are stored here as "<mid>-<ut>.py", so a new last-updated time gives a new file name
	 * and forces a fresh download.
	 */
	private static final String SCRIPT_DIRECTORY = System.getProperty("eum.home") + File.separator + "RealBrowser"
			+ File.separator + "scripts" + File.separator;

	private boolean isScreenShotDC = false;

	private boolean storeHtmlResp = false;

	private boolean storeTroubleScrnSht = false;

	private String monitorId;

	private Long lastUpdatedTime;

	private int browserType;
	/**
	 * The same 1401 is the fallback setProperties uses when "bv" is missing or empty.
	 */
	private int browserVersion = 1401;

	private Long thinkTime;

	private int pageLoadTimeout;

	private boolean captureJSErrors;

	private boolean isTestPlayBack;

	private String apiKey;

	private boolean printLogs;

	private Long collectionTime;

	private String locationId;

	private String idcLocURL;

	private String postURL;

	/**
	 * Set to 1 or 0 from the worker's boolean "availability". It stays 0 if no usable response
	 * arrives.
	 */
	private int availability = 0;

	private boolean updateScriptFromIntelligentPlay = false;

	/**
	 * Stays 1000 when the worker's response lacks an "availability" entry, because only that
	 * branch overwrites it.
	 */
	private int errorCode = 1000;

	/**
	 * Keeps the worker's original code when one of the element-error codes is downgraded to a
	 * trouble state, so the XML can still flag which one it was.
	 */
	private int troubleErrorCode = 0;

	private boolean troubleDueToElementError = false;

	private boolean contentCheckTroublestatus = false;

	private String availabilityString = "";

	private String unAvailabilityString = "";

	private HashMap<String, String> errorVariables;

	private Long failedStepId;

	private int failedActionId;

	private String failedURL;

	private String reason;

	/**
	 * Remains -1 unless there are steps and a positive transaction time to average over.
	 */
	private Long responseTime = -1L;

	private Long transactionTime = -1L;

	private ArrayList<Properties> steps;

	private String dfsBlockId = null;

	private String dfsFilePath = null;

	private String jsErrors = null;
	/**
	 * Shared across instances and keyed by monitor id. It is filled with JS error text for error
	 * codes 5407 through 5414, whether or not captureJSErrors is set.
	 */
	public static HashMap<String, String> jsError  = new HashMap<String, String>();

	private boolean isDiscovery = false;

	private StringBuffer xmlResponse;

	/**
	 * Sent to the worker as "currStat". Its current value is also the default when the
	 * configuration has no "currentstatus".
	 */
	private int currentstatus = 1;

	private String blockDomains = "";

	private String resolution = "1024,768";

	/**
	 * Snapshots of the queue and worker sizes, refreshed on each queue-based run.
	 */
	public static int rbmQ = 0;

	public static int rbmworker = 0;

	/**
	 * Overwritten with the latest values the worker reports, so they describe only the most recent
	 * run of any instance.
	 */
	public static int fireFoxAvg = 0;

	public static int noOfPlayBack = 0;

	public static int lastPlayBackCount = 0;

	/**
	 * Accumulated across all runs from the worker's per-run figures.
	 */
	public static AtomicInteger instanceCreationErrorCount = new AtomicInteger();

	public static AtomicLong rbmProfileCreationTime = new AtomicLong();

	/**
	 * Holds "takeScreenShot" or "doNotTakeScreenShot" per monitor id. startDatacollection writes
	 * it on probes and the next setProperties reads it to decide what to store.
	 */
	public static Hashtable<String, String> probeProps = new Hashtable<String, String>();

	/**
	 * Time of the last forced daily screenshot per monitor, used to force one screenshot run every
	 * 24 hours on probes.
	 */
	public static Hashtable<String, Long> dailySSProps = new Hashtable<String, Long>();

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
	 */
	public static long dayInMilliSec = 24*60*60*1000l;
	
	/**
	 * Number of form fields for the remote DFS upload. setProperties raises it to 6 on probes to
	 * make room for the FROM_POLLER field.
	 */
	private int size = 5;

	@Override
	public HashMap startDatacollection(Hashtable configuration) {
		Socket socket = null;
		BufferedOutputStream bufferedOutputStream = null;
		ObjectOutputStream objectOutputStream = null;
		BufferedInputStream bufferedInputStream = null;
		ObjectInputStream objectInputStream = null;
		long starttime = System.currentTimeMillis();
		// Must run first, because the script path below is built from monitorId and
		// lastUpdatedTime. Parse errors thrown there escape this method, since the call sits
		// outside any try.
		setProperties(configuration);
		EUMLog.log(MODULE, "RBMDataCollector - Checking for python file existence");
		// For example, mid "42" and ut 5000 give SCRIPT_DIRECTORY + "42-5000.py".
		String filePath = SCRIPT_DIRECTORY + monitorId + "-" + lastUpdatedTime + ".py";
		File scriptFile = new File(filePath);
		// A script already on disk is reused, so the download happens only once per monitor and
		// update time.
		if(!scriptFile.exists()){
			EUMLog.log(MODULE, "RBMDataCollector - Script file not present in Agent");
			HttpClientInterface con = null;
			Writer fileWriter = null;
			try{
				String postUrl = "getRealBrowserScript";
				EUMLog.log(MODULE, "RBMDataCollector - Post Url for the data collection is "+postURL+postUrl);
				con = new HttpConnection(postURL + postUrl);
				con.setSOTimeOut(120);
				con.setContext("default");
				con.setTimeout(30000);
				NVPair nocacheNVpair = new NVPair("Pragma", "no-cache");
				// Tags the request with the monitor id and collection time joined by a dash.
				NVPair customNVPair = new NVPair("Site24x7-Custom",monitorId+"-"+collectionTime);
				NVPair[] headers = { nocacheNVpair,customNVPair };
				NVPair[] formelements;
				// Test playback identifies the script by api key and update time only. Scheduled
				// runs send the monitor id and location id instead.
				if(isTestPlayBack){
					formelements = new NVPair[2];
					formelements[0] = new NVPair("apiKey", apiKey);
					formelements[1] = new NVPair("ct", lastUpdatedTime.toString());
				}else{
					formelements = new NVPair[3];
					formelements[0] = new NVPair("apiKey", apiKey);
					formelements[1] = new NVPair("key", monitorId.toString());
					EUMLog.log(MODULE, "RBMDataCollectort("+monitorId+") : location id is == "+locationId);
					formelements[2] = new NVPair("lID", locationId);
				}
				Response rsp = con.Post(postUrl, formelements, headers);
				String response = "";
				if (rsp != null) {
					byte[] wbresponse = rsp.getData();
					if (wbresponse != null) {
						response = new String(wbresponse, "UTF-8");
					}
				}
				// Only a 200 status with a non-empty body is written to disk. Anything else
				// returns an empty map and skips the playback entirely.
				if(rsp.getStatusCode() == 200 && response.length() > 0){
					EUMLog.log(MODULE, "RBMDataCollectort("+monitorId+") : Receieved script file ====> "+ response);
					fileWriter = new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8");
					fileWriter.write(response);
				}else{
					EUMLog.log(MODULE, "RBMDataCollector("+monitorId+") : Unexpected Status Code while getting script====> "+rsp.getStatusCode());
					return new HashMap<>();
				}
			}catch(Exception e){
				EUMLog.log(MODULE,"RBMDataCollectort("+monitorId+") : Exception while getting script file from site24x7 server - "+e);
				EUMLog.log(MODULE, Util.getStackTrace(e));
			} finally{
				try{
					if (con != null) {
						con.shutdown("default");
					}
					if( fileWriter!= null){
						fileWriter.close();
					}
					// A script file left at zero length triggers an error report mail naming the
					// monitor and location.
					File file = new File(filePath);
					if(file.exists() && file.length() == 0) {
						RealBrowserUtil.sendErrorReport("[Script Size Zero Error - " + locationId + " ] RBM Notification - "+monitorId, "script file size is zero " +monitorId+ " Location id: "+locationId+"\n\n",
								"dev1@team.example,dev2@team.example,dev3@team.example,dev4@team.example");
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		FileInputStream fileInputStream = null;
		try {
			// the api key is kept out of the log
			Hashtable loggedConfiguration = (Hashtable) configuration.clone();
			loggedConfiguration.remove("api");
			EUMLog.log(MODULE, "RBMDataCollector - Start DataCollection(configuration) : " + loggedConfiguration);
			// These keys are what the queue manager or socket worker reads to run the playback.
			Hashtable<Object, Object> monitorProperties = new Hashtable<Object, Object>();
			monitorProperties.put("mt", "REALBROWSER");
			monitorProperties.put("mid", monitorId);
			monitorProperties.put("ut", lastUpdatedTime);
			monitorProperties.put("ct", collectionTime);
			monitorProperties.put("locId", locationId);
			monitorProperties.put("bt", browserType);
			monitorProperties.put("bv", browserVersion);
			monitorProperties.put("tt", thinkTime);
			monitorProperties.put("pglt", pageLoadTimeout);
			monitorProperties.put("jserr", captureJSErrors);
			monitorProperties.put("isTestPlayBack", isTestPlayBack);
			monitorProperties.put("sfn", SCRIPT_DIRECTORY + monitorId + "-" + lastUpdatedTime + ".py");
			monitorProperties.put("ssDc", isScreenShotDC);
			monitorProperties.put("storeHtmlResp", storeHtmlResp);
			monitorProperties.put("storeTroubleScrnSht", storeTroubleScrnSht);
			monitorProperties.put("currStat", currentstatus);
			monitorProperties.put("blockDomains", blockDomains);
			monitorProperties.put("resolution", resolution);
			monitorProperties.put("postUrl", postURL);
			monitorProperties.put("startTime", System.currentTimeMillis());
			EUMLog.log(MODULE,"["+monitorId+"] : Setting the start time for the monitor = "+monitorProperties.get("startTime"));
			Map response = null;
			if(Constants.useQueueManagerForRealBrowser  ){
				QueueManager queue = QueueManager.getInstance();
				if(isTestPlayBack){
					EUMLog.log(MODULE,"["+monitorId+"] : Request from Test PlayBack="+isTestPlayBack);
					queue.processToolsRequest(monitorProperties);
				}else if(!queue.isRequestComplete(monitorId) && !queue.getCrashedUrls().contains(monitorId) && !queue.getInProgressIDVec().contains(monitorId)){
					EUMLog.log(MODULE, "Adding the monitor into queue");
					queue.processRequest(monitorProperties);
				}else{
					EUMLog.log(MODULE,"[" + monitorId + "] Request complete state while processing is " + queue.isRequestComplete(monitorId));
					EUMLog.log(MODULE,"[" + monitorId + "] Crashed URL's vec while processing request is " + queue.getCrashedUrls());
				}
				// The loop runs for i = 1 to 87, sleeping 5 seconds after each unfinished check,
				// so the wait is at most about 87 × 5 = 435 seconds.
				int counter = 88;
				EUMLog.log(MODULE,"["+monitorId+"] DC Check counter is "+counter);
				int i = 1;
				rbmQ = queue.getRbmQSize();
				rbmworker = queue.getRbmWorkerSize();
				while(i < counter){
					if(i%2 == 0){
						EUMLog.log(MODULE,"["+monitorId + "] download finish called "+i);
					}
					if(queue.isRequestComplete(monitorId)){
						break;
					}
					try{
						Thread.sleep(5*1000);
					}catch(Exception e){
						e.printStackTrace();
					}
					i++;
				}
				// The response is fetched whether or not the request completed within the wait, so
				// it may be null or partial.
				response = queue.getResponse(monitorId);
			}else{
				String serverDir = System.getProperty("eum.home");
				// Port 9595 is used unless a non-empty geckoprops.conf gives "realBrowserPort". A
				// missing or non-numeric value there makes parseInt throw, and the outer catch
				// turns that into a null return.
				int port = 9595;
				File file = new File(serverDir + File.separator + "conf" + File.separator + "geckoprops.conf");
				if (file.exists() && file.length() > 0) {
					fileInputStream = new FileInputStream(file);
					Properties rbmProps = new Properties();
					rbmProps.load(fileInputStream);
					String rbmPort = rbmProps.getProperty("realBrowserPort");
					port = Integer.parseInt(rbmPort);
				}
				try {
					socket = new Socket("localhost", port);
					// The read timeout is 180,000 ms (3 minutes), raised to 300,000 ms (5 minutes)
					// when the test-playback flag matches.
					int timeout = 180000;
					if (monitorProperties.containsKey("isTestPlayBack") && monitorProperties.get("isTestPlayBack").equals("true"))
					{
						timeout = 300000;//5mins
					}
					socket.setSoTimeout(timeout);
					bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
					// The whole request goes out as one serialized Hashtable and is flushed before
					// any reply is read.
					objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
					objectOutputStream.writeObject(monitorProperties);
					objectOutputStream.flush();
					// Objects are read until a non-null map arrives or the read throws.
					do {
						bufferedInputStream = new BufferedInputStream(socket.getInputStream());
						objectInputStream = new ObjectInputStream(bufferedInputStream);
						response = (Map) objectInputStream.readObject();
					} while (response == null );
					EUMLog.log(MODULE,"[" + monitorId + "] Response received in RealBrowserWorker is " + response);
				} catch (Exception e) {
					// A response map is created only when the exception has a message. A read
					// timeout then becomes a synthetic failure with code 9012.
					String errMsg = "";
					if (null != e.getMessage()) {
						if(response == null)
							response = new HashMap<String, Object>();
						errMsg = e.getMessage();
					}
					// The synthetic entries cover the keys read below (availability, errorCode and
					// the failure details), so the normal parsing path handles a timeout too.
					if (errMsg.indexOf("Read timed out") != -1) {
						int errorcode = 9012;
						response.put("errorCode", errorcode);
						response.put("availability", false);
						response.put("errorVariables", new HashMap<String, String>());
						response.put("failedStepId", 0L);
						response.put("failedActionId", 0);
						response.put("failedURL", "");
						response.put("reason", "Script Playback Timedout");
						response.put("steps", new ArrayList<Properties>());
					}
				}
			}
			EUMLog.log(MODULE,"RBMDataCollector - Start DataCollection(output) : " + response);
			// Without an "availability" entry, all result fields keep their defaults and a report
			// is still built from them.
			if (response != null && response.get("availability") != null) {
				if( response.get("firefoxAvg") != null && response.get("noOfPlayBack") != null ){
					fireFoxAvg = (int) (response.get("firefoxAvg"));
					noOfPlayBack = (int) (response.get("noOfPlayBack"));
					EUMLog.log(MODULE, "RBMDataCollector("+monitorId+") : firefox avg is"+fireFoxAvg+" no of Play back"+noOfPlayBack);
				}
				if( response.get("instanceCreationErrorCount") != null ){
					instanceCreationErrorCount.addAndGet( (int)(response.get("instanceCreationErrorCount")));
				}
				if( response.get("rbmProfileCreationTime") != null ){
					rbmProfileCreationTime.addAndGet( (long)(response.get("rbmProfileCreationTime")));
				}
				// The worker's boolean maps to 1 for available and 0 for down.
				availability = ((boolean)response.get("availability") == true ? 1 : 0);
				if(response.get("updateScriptFromIntelligentPlay") != null){
					updateScriptFromIntelligentPlay = Boolean.parseBoolean(response.get("updateScriptFromIntelligentPlay").toString());
				}
				errorCode = (int)response.get("errorCode");
				// On probes, any positive code other than 9011 or 9012 marks the monitor as
				// doNotTakeScreenShot for the next run. Zero or those two codes mark it
				// takeScreenShot. For example, 5408 gives doNotTakeScreenShot.
				if(ObjectHolder.isProbe() && ! isTestPlayBack){
					if(errorCode > 0 && (errorCode != 9011 && errorCode != 9012)){
						probeProps.put(monitorId, "doNotTakeScreenShot");
					}else {
						probeProps.put(monitorId, "takeScreenShot");
					}
				}
				// On scheduled runs these four codes are reported as available with trouble. For
				// example, 5410 becomes availability 1, errorCode 0 and troubleErrorCode 5410,
				// which the XML later reports as utlewndn.
				if (!isTestPlayBack && availability == 0 && ( 
						errorCode == 5408 || 
						errorCode == 5410 || 
						errorCode == 5412 || 
						errorCode == 5414 ) ){
					troubleDueToElementError = true;
					availability = 1;
					troubleErrorCode = errorCode;
					errorCode = 0;
				}
				// Failure details are copied only for down or trouble results, which are the only
				// cases in which the XML writes them.
				if (availability == 0 || troubleDueToElementError) {
					errorVariables = (HashMap<String, String>) response.get("errorVariables");
					failedStepId = (Long) response.get("failedStepId");
					failedActionId = (int) response.get("failedActionId");
					failedURL = (String) response.get("failedURL");
					reason = (String) response.get("reason");
				}
				String screenShotfile = (String) response.get("screenShotfilePath");
				String contentfile = (String) response.get("contentfilePath");
				// HTML content is stored when HTML storage is on and the result is available,
				// unless this is a trouble case that will store a screenshot instead. Since both
				// branches fill the same two fields, at most one file is stored per run.
				if (contentfile != null && storeHtmlResp 
						&& availability == 1 &&
						!(
							troubleDueToElementError 
							&& storeTroubleScrnSht 
							&& screenShotfile != null
						)
				) {
					Hashtable<String, String> dfsDetails = storeFileInDFS(new File(contentfile));
					dfsBlockId = dfsDetails.get("dfsBlockId");
					dfsFilePath = dfsDetails.get("dfsFilePath");
				} else if(
					( isScreenShotDC || isTestPlayBack || availability == 0 
						|| ( troubleDueToElementError && storeTroubleScrnSht ) ) 
					&&
					screenShotfile != null
				) {
					Hashtable<String, String> dfsDetails = storeFileInDFS(new File(screenShotfile));
					dfsBlockId = dfsDetails.get("dfsBlockId");
					dfsFilePath = dfsDetails.get("dfsFilePath");
				}
				// The worker's "responseTime" is the total for the whole transaction.
				transactionTime = (Long) response.get("responseTime");
				if(response.get("jserr") != null && errorCode >= 5407 && errorCode <= 5414){
					jsError.put(monitorId, (String)response.get("jserr"));
				}
				// The instance copy is kept only when JS error capture is on, and only then is it
				// written to the XML.
				jsErrors = captureJSErrors ? (String) response.get("jserr") : null;
				steps = (ArrayList<Properties>) response.get("steps");
				if(response.containsKey("contentCheckError") && (Boolean)response.get("contentCheckError")){
					contentCheckTroublestatus = true;
					availabilityString = (String)response.get("accStr");
					unAvailabilityString = (String)response.get("uccStr");
				}
				// The per-step average uses integer division. For example, 9000 over 3 steps gives
				// 3000, and 10000 over 3 gives 3333.
				if ( steps.size() > 0 && transactionTime > 0 ) {
					responseTime = (Long) (transactionTime / steps.size());
				}
			} else {
				EUMLog.log(MODULE,
						"RBMDataCollector(" + monitorId + ") : Received response is either null or does not have availability attribute");
			}
			return getResponseHashMap();
		} catch (Exception e) {
			// A full queue still yields a report, with error code 5603. Any other exception ends
			// in the null return after the cleanup below.
			if("DC_QUEUE_FULL".equals(e.getMessage())){
				EUMLog.log(MODULE, monitorId + "DC_QUEUE_FULL " +
						"Exception thrown from Queue Manager "+collectionTime);
				errorCode = 5603;
				return getResponseHashMap();
			}else{
				EUMLog.log(MODULE, "RBMDataCollector(" + monitorId + ") : Exception occured in dodatacollection - " + e);
				EUMLog.log(MODULE, Util.getStackTrace(e));
			}
		} finally {
			// This cleanup runs after every path that reaches the playback stage, but not after
			// the early empty-map return from the script download.
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
				if (socket != null) {
					socket.close();
				}
				if (bufferedOutputStream != null) {
					bufferedOutputStream.close();
				}
				if (objectOutputStream != null) {
					objectOutputStream.close();
				}
				if (bufferedInputStream != null) {
					bufferedInputStream.close();
				}
				if (objectInputStream != null) {
					objectInputStream.close();
				}
				// The test playback script is deleted so the next test run downloads a fresh copy.
				if (isTestPlayBack) {
					File testPlayScript = new File(SCRIPT_DIRECTORY + monitorId + "-" + lastUpdatedTime + ".py");
					if (testPlayScript.exists()) {
						EUMLog.log(MODULE, "RBMDataCollector(" + monitorId + ") :Deleting temp testPlayScript file \""
								+ testPlayScript.getAbsolutePath() + "\". Status : " + testPlayScript.delete());
					}
				}

				// Metrics are recorded from the errorCode and availability this run ended with.
				setRBMConsoleMetrics(starttime);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Adds this run's elapsed time to console counters chosen by error code: 9012 goes to
	 * script-error time and count, 5603 to the queue-full count, and everything else to the
	 * general DC time and count. A down monitor is then recorded once per monitor id unless the
	 * code is 9011 or 9012, and the first location id and post URL seen are kept globally. A
	 * non-numeric monitor id makes Long.parseLong throw, and that is only logged.
	 */
	private void setRBMConsoleMetrics(long starttime) {
		try{
			if(errorCode == 9012){
				RBMConsoleUtil.rbmScriptErrorTime.addAndGet(System.currentTimeMillis() - starttime);
				RBMConsoleUtil.rbmScriptErrorCount.incrementAndGet();
			}else if(errorCode == 5603){
				RBMConsoleUtil.dcQueueFullCount.incrementAndGet();
			}else{
				EUMLog.log(MODULE, "RBMDataCollector("+monitorId+") : RBM DC TIME "+(System.currentTimeMillis()-starttime));
				RBMConsoleUtil.rbmDCTime.addAndGet(System.currentTimeMillis() - starttime);
				RBMConsoleUtil.rbmDCCount.incrementAndGet();
			}
			if(availability == 0 & !(RBMConsoleUtil.rbmDownMonitors==null ) & !RBMConsoleUtil.rbmDownMonitors.contains(monitorId)
					&& !(errorCode==9012 || errorCode==9011)){
				RBMConsoleUtil.rbmDownMonitorCount.incrementAndGet();
				RBMConsoleUtil.monitorErrorCodeMapper.put(Long.parseLong(monitorId),errorCode);
				RBMConsoleUtil.rbmDownMonitors.add(Long.parseLong(monitorId));
			}
			if(locationId!=null && locationId!="" && RBMConsoleUtil.locationId==""){
				RBMConsoleUtil.locationId = locationId;
			}
			if(postURL!=null && postURL!="" && RBMConsoleUtil.serverPostURL=="")
				RBMConsoleUtil.serverPostURL = postURL;
		}catch(Exception e){
			EUMLog.log(MODULE, "RBMDataCollector("+monitorId+") : Exception while setting RBMMetrics - "+e.getMessage());
			EUMLog.log(MODULE, "RBMDataCollector("+monitorId+") :"+Util.getStackTrace(e));
		}

	}


	public void setProperties(Hashtable configuration) {
		// String concatenation turns a missing "mid" into the text "null".
		monitorId = "" + configuration.get("mid");
		// "ut", "bt", "tt" and "ct" are required. Long.parseLong and Integer.parseInt throw on
		// missing or non-numeric values.
		lastUpdatedTime = Long.parseLong("" + configuration.get("ut"));
		browserType = Integer.parseInt(configuration.get("bt") + "");
		// A missing or empty bv falls back to 1401.
		if ((String) configuration.get("bv") != null && !((String) configuration.get("bv")).isEmpty()) {
			browserVersion = Integer.parseInt((String) configuration.get("bv"));
		} else {
			browserVersion = 1401;
		}
		EUMLog.log(MODULE, "RBMDataCollector("+monitorId+") : browserVersion is - "+browserVersion);
		thinkTime = Long.parseLong((String) configuration.get("tt"));
		if (configuration.get("pglt") != null) {
			pageLoadTimeout = Integer.parseInt((String) configuration.get("pglt"));
		} else {
			// A missing "pglt" means a 30-unit page load timeout is passed to the worker.
			pageLoadTimeout = 30;
		}
		// These flags are reset on every call so a reused instance does not carry over the
		// previous value.
		captureJSErrors = false;
		if (configuration.get("jserr") != null) {
			captureJSErrors = Boolean.parseBoolean("" + configuration.get("jserr"));
		}
		isTestPlayBack = false;
		if (configuration.get("isTestPlayBack") != null) {
			isTestPlayBack = Boolean.parseBoolean("" + configuration.get("isTestPlayBack"));
		}
		currentstatus = Integer.parseInt(Util.getProperty(configuration, "currentstatus", "" + currentstatus));
		apiKey = (String) configuration.get("api");
		// Only the value 1 turns logging on. Nothing here turns it back off.
		if (Util.parseInt(Util.getProperty(configuration, "log", "0"), 0) == 1) {
			printLogs = true;
		}
		collectionTime = Long.parseLong("" + configuration.get("ct"));
		// A missing "locid" becomes the text "null".
		locationId = configuration.get("locid") + "";
		if(ObjectHolder.isProbe()) {
			size = 6;
			postURL = ServerAgentConstants.pROTOCOL+"://" + ServerAgentConstants.getServerHost() + ":" + ServerAgentConstants.getServerPort() + "/";
			idcLocURL = postURL + "receivemultipartdata";
			EUMLog.log(MODULE, "RBMDataCollector("+monitorId+") : post url changed for poller  " + postURL);
			// A stored doNotTakeScreenShot disables HTML and trouble screenshots, and any other
			// stored value enables both. A full screenshot run is forced once the 24-hour stamp
			// has aged. For example, a stamp at t makes a call at t + 86,400,000 true and
			// restamps, while a call at t + 1000 stays false.
			if (probeProps.get(monitorId) != null) {
				if (probeProps.get(monitorId).contains("doNotTakeScreenShot")) {
					storeHtmlResp = false;
					storeTroubleScrnSht = false;
				} else {
					storeHtmlResp = true;
					storeTroubleScrnSht = true;
				}
				if ( (System.currentTimeMillis() - dailySSProps.get(monitorId)) >= dayInMilliSec) {
					isScreenShotDC = true;
					dailySSProps.put(monitorId, System.currentTimeMillis());
				} else {
					isScreenShotDC = false;
				}
			} else {
				// The first run of a monitor on a probe stores everything and starts the daily
				// screenshot clock.
				isScreenShotDC = true;
				storeHtmlResp = true;
				storeTroubleScrnSht = true;
				dailySSProps.put(monitorId, System.currentTimeMillis());
			}
		} else {
			postURL ="https://"+ (String) configuration.get("postUrl") + "/";
			idcLocURL = postURL + "receivemultipartdata";
			// Absent keys leave these flags at their previous values, which start as false.
			if (configuration.get("ssDc") != null) {
				isScreenShotDC = Boolean.parseBoolean("" + configuration.get("ssDc"));
			}
			if (configuration.get("storeHtmlResp") != null) {
				storeHtmlResp = Boolean.parseBoolean("" + configuration.get("storeHtmlResp"));
			}
			if (configuration.get("storeTroubleScrnSht") != null) {
				storeTroubleScrnSht = Boolean.parseBoolean("" + configuration.get("storeTroubleScrnSht"));
			}
		}
		if (configuration.get("blockDomains") != null) {
			blockDomains = (String) configuration.get("blockDomains");
		}
		if (configuration.get("resolution") != null) {
			resolution = (String) configuration.get("resolution");
		}
	}

	/**
	 * Returns the XML text, the averaged response time as a string and the integer availability.
	 * The XML entry is null if building it throws.
	 */
	public HashMap getResponseHashMap() {
		HashMap responseMap = new HashMap();
		responseMap.put("xmlResponse", getResponseInXml());
		responseMap.put("respTime", "" + responseTime);
		responseMap.put("availability", availability);
		EUMLog.log(MODULE,"RBMDataCollector("+monitorId+") : ResponseMap - " + responseMap);
		return responseMap;
	}

	/**
	 * Builds one of two layouts from the result fields. The test-playback layout adds script-level
	 * and step-candidate attributes. The scheduled layout first may upload an updated script, then
	 * writes trouble flags, JS errors and per-step timing. Both layouts close with one STEPS
	 * element per step inside a DC root.
	 */
	public String getResponseInXml() {
		try {
			xmlResponse = new StringBuffer("");
			if (isTestPlayBack) {
				xmlResponse.append("<?xml version=\"1.0\" standalone=\"no\"?>");

				xmlResponse.append("\n<DC mid=\"" + monitorId + "\" ");
				xmlResponse.append("locid=\"" + locationId + "\" ");
				xmlResponse.append("rbmQSize=\"" + QueueManager.getInstance().getRbmQSize() + "\" ");
				xmlResponse.append("wpaQSize=\"" + QueueManager.getInstance().getWPAQSize() + "\" ");
				xmlResponse.append("ct=\"" + collectionTime + "\" ");
				xmlResponse.append("availability=\"" + availability + "\" ");
				xmlResponse.append("transactionTime=\"" + transactionTime + "\" ");
				xmlResponse.append("responseTime=\"" + responseTime + "\" ");
				xmlResponse.append("bt=\"" + browserType + "\" ");
				// Script availability is the inverse, so an available run (1) writes 0 and a down
				// run writes 1.
				xmlResponse.append("script_availability=\"" + (availability == 1 ? 0 : 1) + "\" ");
				xmlResponse.append("testPlayBack=\"true\" ");
				xmlResponse.append("mt=\"REALBROWSER\" ");
				if (isDiscovery) {
					xmlResponse.append(" discovery=\"true\" ");
				}
				// Reparsing the string form falls back to -1 if the value is not numeric.
				xmlResponse.append("script_responsetime=\"" + Util.parseLong("" + responseTime, -1l) + "\" ");
				xmlResponse.append("error_code=\"" + errorCode + "\" ");
				if (availability == 0 || troubleDueToElementError) {
					// Each error variable becomes its own escaped attribute on the DC element,
					// beside the think time and page load timeout.
					if (errorVariables != null && !errorVariables.isEmpty()) {
						xmlResponse.append("thinkTime=\"" + thinkTime + "\" ");
						xmlResponse.append("pageLoadTime=\"" + pageLoadTimeout + "\" ");
						for (Map.Entry<String, String> entry : errorVariables.entrySet()) {
							xmlResponse.append(
									Util.escapeXML(entry.getKey()) + "=\"" + Util.escapeXML(entry.getValue()) + "\" ");
						}
					}
					xmlResponse.append("fSId=\"" + failedStepId + "\" ");
					xmlResponse.append("fAId=\"" + failedActionId + "\" ");
					xmlResponse.append("fURL=\"" + Util.escapeXML(failedURL) + "\" ");
					xmlResponse.append("reason=\"" + Util.escapeXML(reason) + "\" ");

				}
				// DFS references are written only when both the block id and the file path are
				// non-empty.
				if (dfsBlockId != null && dfsFilePath != null && !dfsBlockId.equals("") && !dfsFilePath.equals("")) {
					xmlResponse.append("dfsbid=\"" + dfsBlockId + "\" ");
					xmlResponse.append("dfsfp=\"" + dfsFilePath + "\" ");
				}
				xmlResponse.append(">");
				if (steps != null) {
					for (Properties stepProperties : steps) {
						xmlResponse.append("\n" + "	<STEPS mid=\"" + stepProperties.get("stepId") + "\" ");
						if (stepProperties.get("candidate") != null) {
							xmlResponse.append("candidate=\""
									+ Util.escapeXML(stepProperties.get("candidate").toString()) + "\" ");
						}
						if (stepProperties.get("intelligentPlayCandidates") != null) {
							xmlResponse.append("intelligentPlayCandidates=\""
									+ Util.escapeXML(stepProperties.get("intelligentPlayCandidates").toString())
									+ "\" ");
						}
						xmlResponse.append("respTime=\"" + stepProperties.get("responseTime") + "\" ");
						// A step without a status counts as passed. The failed keyword is added
						// only when a check failed.
						boolean accStatus = true;
						if (stepProperties.get("availableTextStatus") != null) {
							accStatus = (Boolean) stepProperties.get("availableTextStatus");
						}
						xmlResponse.append("acc=\"" + accStatus + "\" ");
						if (!accStatus) {
							xmlResponse.append("accStr=\"" + Util.escapeXML(stepProperties.get("failedAvailableKeyWord") + "") + "\" ");
						}
						boolean uccStatus = true;
						if (stepProperties.get("unAvailableTextStatus") != null) {
							uccStatus = (Boolean) stepProperties.get("unAvailableTextStatus");
						}
						xmlResponse.append("ucc=\"" + uccStatus + "\" ");
						if (!uccStatus) {
							xmlResponse.append("uccStr=\"" + Util.escapeXML(stepProperties.get("failedUnavailableKeyWord") + "") + "\" ");
						}
						if (stepProperties.get("removecmds") != null) {
							xmlResponse.append("removecmds=\""
									+ Util.escapeXML(stepProperties.get("removecmds") + "") + "\" ");
						}
						xmlResponse.append("/>");
					}
				}
				xmlResponse.append("\n" + "</DC>");
			} else {
				xmlResponse.append("<?xml version=\"1.0\" standalone=\"no\"?>");
				//script update
				HttpClientInterface con = null;
				String scriptFileName = SCRIPT_DIRECTORY + monitorId + "-" + lastUpdatedTime + ".py";
				File file = null;
				try {
					// When the worker reports an intelligent-play script update on an available
					// run, the local script is zipped and posted back. The reply is only logged,
					// and the temporary zip is deleted in the finally block.
					if (availability != 0 && updateScriptFromIntelligentPlay) {
						ArrayList<String> fileNames = new ArrayList<>();
						fileNames.add(scriptFileName);
						Util.createZipFile(fileNames, SCRIPT_DIRECTORY + monitorId + "-" + lastUpdatedTime + ".zip");
						file = new File(SCRIPT_DIRECTORY + monitorId + "-" + lastUpdatedTime + ".zip");
						NVPair[] formelements = new NVPair[3];
						formelements[0] = new NVPair("updateScript", "true");
						formelements[1] = new NVPair("mID", monitorId);
						formelements[2] = new NVPair("apiKey", apiKey);
						MultipartNVPair[] multipart = new MultipartNVPair[1];
						multipart[0] = new MultipartNVPair("script", file);
						con = new HttpConnection(postURL + "getRealBrowserScript");
						con.setSOTimeOut(120);
						con.setContext("default");
						con.setTimeout(30000);
						NVPair nocacheNVpair = new NVPair("Pragma", "no-cache");
						NVPair[] headers = { nocacheNVpair };
						EUMLog.log(MODULE, "RBMDataCollector("+monitorId+") : just before posting -->LocUrl=" + idcLocURL + ", formelements="
								+ formelements + ", headers=" + headers + ", File Size " + file.length());
						Response rsp = null;
						rsp = con.PostMultipart("getRealBrowserScript", formelements, multipart, headers);
						if (rsp != null) {
							EUMLog.log(MODULE, "RBMDataCollector("+monitorId+") : updateRealBrowserScript(" + monitorId + "-" + scriptFileName
									+ ") : Receieved Response=" + rsp.toString());
							byte[] wbresponse = rsp.getData();
							if (wbresponse != null) {
								EUMLog.log(MODULE, "RBMDataCollector("+monitorId+") : updateRealBrowserScript(" + monitorId + "-" + scriptFileName
										+ ") : Response Body=" + new String(wbresponse));
							}
						}
					}
				} catch (Exception e) {
					EUMLog.log(MODULE, "RBMDataCollector("+monitorId+") : updateRealBrowserScript(" + monitorId + "-" + scriptFileName
							+ ") : Exception while updating script - " + e);
					EUMLog.log(MODULE, Util.getStackTrace(e));
				} finally {
					try {
						if (con != null) {
							con.shutdown("default");
						}
					} catch (Exception e) {
						EUMLog.log(MODULE, Util.getStackTrace(e));
					}
					if (file != null && file.exists()) {
						EUMLog.log(MODULE, "RBMDataCollector("+monitorId+") : updateRealBrowserScript(" + monitorId + "-" + scriptFileName
								+ ") : Deleting temp Zip file \"" + file.getAbsolutePath() + "\". Status : " + file.delete());
					}
				}
				xmlResponse.append("\n<DC mid=\"" + monitorId + "\" ");
				xmlResponse.append("locid=\"" + locationId + "\" ");
				xmlResponse.append("rbmQSize=\"" + QueueManager.getInstance().getRbmQSize() + "\" ");
				xmlResponse.append("wpaQSize=\"" + QueueManager.getInstance().getWPAQSize() + "\" ");
				xmlResponse.append("ct=\"" + collectionTime + "\" ");
				xmlResponse.append("availability=\"" + availability + "\" ");
				xmlResponse.append("transactionTime=\"" + transactionTime + "\" ");
				xmlResponse.append("responseTime=\"" + responseTime + "\" ");
				xmlResponse.append("bt=\"" + browserType + "\" ");
				xmlResponse
				.append("error_code=\"" + ((steps == null && availability == 0 && (errorCode != 5603)) ? 5114 : errorCode) + "\" ");
				if (availability == 0 || troubleDueToElementError) {
					if (errorVariables != null && !errorVariables.isEmpty()) {
						// The scheduled layout names the think time "timeout", where the test
						// layout uses "thinkTime".
						xmlResponse.append("timeout=\"" + thinkTime + "\" ");
						xmlResponse.append("pageLoadTime=\"" + pageLoadTimeout + "\" ");
						for (Map.Entry<String, String> entry : errorVariables.entrySet()) {
							xmlResponse.append(
									Util.escapeXML(entry.getKey()) + "=\"" + Util.escapeXML(entry.getValue()) + "\" ");
						}
					}
					xmlResponse.append("fSId=\"" + failedStepId + "\" ");
					xmlResponse.append("fAId=\"" + failedActionId + "\" ");
					xmlResponse.append("fURL=\"" + Util.escapeXML(failedURL) + "\" ");
					xmlResponse.append("reason=\"" + Util.escapeXML(reason) + "\" ");
					// Only one of these four flags is written, chosen by the original
					// element-error code kept in troubleErrorCode.
					if(troubleDueToElementError) {
						if(troubleErrorCode == 5408) {
							xmlResponse.append("utlewdn=\"true\" ");
						}else if(troubleErrorCode == 5410) {
							xmlResponse.append("utlewndn=\"true\" ");
						}else if(troubleErrorCode == 5412) {
							xmlResponse.append("envwdn=\"true\" ");
						}else if(troubleErrorCode == 5414) {
							xmlResponse.append("envndn=\"true\" ");
						}
					}
				}
				if (dfsBlockId != null && dfsFilePath != null && !dfsBlockId.equals("") && !dfsFilePath.equals("")) {
					xmlResponse.append("dfsbid=\"" + dfsBlockId + "\" ");
					xmlResponse.append("dfsfp=\"" + dfsFilePath + "\" ");
				}
				if (jsErrors != null) {
					xmlResponse.append("jserr=\"" + Util.escapeXML(jsErrors) + "\" ");
				}
				// Content-check strings are written only when the worker flagged a content-check
				// error and the string is non-empty.
				if(contentCheckTroublestatus){
					if(availabilityString!=null && !availabilityString.isEmpty()){
						xmlResponse.append("acc=\"true\" ");
						xmlResponse.append("accStr=\"" + Util.escapeXML(availabilityString) + "\" ");
					}
					if(unAvailabilityString!=null  && !unAvailabilityString.isEmpty()){
						xmlResponse.append("ucc=\"true\" ");
						xmlResponse.append("uccStr=\"" + Util.escapeXML(unAvailabilityString) + "\" ");
					}
				}
				xmlResponse.append(">");
				if (steps != null) {
					for (Properties stepProperties : steps) {
						xmlResponse.append("\n" + "<STEPS mid=\"" + stepProperties.get("stepId") + "\" ");
						xmlResponse.append("locid=\"" + locationId + "\" ");
						xmlResponse.append("ct=\"" + collectionTime + "\" ");
						// Each step is written as available, with its own response time used for
						// both timing attributes.
						xmlResponse.append("availability=\"" + 1 + "\" ");
						xmlResponse.append("transactionTime=\"" + stepProperties.get("responseTime") + "\" ");
						xmlResponse.append("responseTime=\"" + stepProperties.get("responseTime") + "\" ");
						xmlResponse.append("bt=\"" + browserType + "\" ");
						// A step's failed keywords appear as tbp and tnbp, each with its check
						// attribute set to true.
						if(stepProperties.get("failedAvailableKeyWord") != null){
							xmlResponse.append("tbp=\"" + Util.escapeXML(stepProperties.get("failedAvailableKeyWord").toString()) + "\" ");
							xmlResponse.append("acc=\"" + true + "\" ");
						}
						if(stepProperties.get("failedUnavailableKeyWord") != null){
							xmlResponse.append("tnbp=\"" + Util.escapeXML(stepProperties.get("failedUnavailableKeyWord").toString()) + "\" ");
							xmlResponse.append("ucc=\"" + true + "\" ");
						}
						if(stepProperties.get("finalAssertStatus")!=null)
							xmlResponse.append("keyword_status=\"" + stepProperties.get("finalAssertStatus")+"\" ");
						xmlResponse.append("dnstime=\"" + stepProperties.get("dnsL")+"\" ");
						xmlResponse.append("firstbytetime=\"" + stepProperties.get("fbt")+"\" ");
						xmlResponse.append("/>");
					}
				}
				xmlResponse.append("\n" + "</DC>");
			}
			EUMLog.log(MODULE,"RBMDataCollector("+monitorId+") : Response in XML : " + xmlResponse);
			return xmlResponse.toString();
		} catch (Exception e) {
			EUMLog.log(MODULE, "RBMDataCollector("+monitorId+") : Exception occured in getReponseInXml - " + e);
			EUMLog.log(MODULE, Util.getStackTrace(e));
		}
		return null;
	}

	private String getURI(String url) {
		StringTokenizer tokens = new StringTokenizer(url, "/");
		StringBuffer uri = new StringBuffer();
		int i = 0;
		i = 0;
		while (tokens.hasMoreTokens()) {
			if (i < 2) {
				tokens.nextToken();
			} else {
				uri.append("/");
				uri.append(tokens.nextToken());
			}
			i++;
		}
		if (i < 2) {
			uri = new StringBuffer("/");
		}
		if (url.endsWith("/")) {
			uri.append("/");
		}

		return uri.toString();

	}

	/**
	 * Uploads a screenshot, HTML or zip file and returns its DFS block id and path. The table is
	 * empty on any failure or when the file is missing or empty. The finally block deletes the
	 * file on every path, so the caller's file is consumed.
	 */
	public Hashtable<String, String> storeFileInDFS(File file) {
		EUMLog.log(MODULE, "[" + monitorId + "] : RBMDataCollector :Going to storeFileInDFS, monitorid="
				+ monitorId + " , filePath=" + file.getAbsolutePath());
		Hashtable<String, String> dfsDets = new Hashtable<>();
		HttpClientInterface con = null;
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			if (!file.exists() || file.length() <= 0) {
				EUMLog.log(MODULE,
						"[" + monitorId + "] : RBMDataCollector : File does not exist = " + file.getAbsolutePath());
				return dfsDets;
			}
			boolean isRemoteAgent = false;
			String javaAgent = System.getProperty("javaagent");
			// The system property "javaagent" set to "true" selects the remote HTTP upload. Any
			// other value stores the file locally through DFSUtil.
			if (javaAgent != null && javaAgent.equals("true")) {
				isRemoteAgent = true;
			}
			EUMLog.log(MODULE, "[" + monitorId + "] :RBMDataCollector : File Details-->absolutePath="
					+ file.getAbsolutePath() + ", name=" + file.getName() + ",  length=" + file.length());

			if(!isRemoteAgent) {
				Long userId = 0l;
				// Local storage uses user id 0 and the path "<mid>/screenshots/", or
				// "<mid>/htmlresponse/" for .html files.
				String fp = "screenshots";
				if(file.getName().endsWith(".html")) {
					fp = "htmlresponse";
				}
				String filePath = monitorId+File.separator+fp+File.separator;
				Hashtable<String, String> dfsResponse = DFSUtil.storeFileInDFS(userId+"",filePath,file);
				EUMLog.log(MODULE, "[" + monitorId + "] :XULAgentRequestHandler : DFS STORE RESP="+dfsResponse);
				Object object=null;
				object = dfsResponse.get("blockID");
				if(object!=null) {dfsDets.put("dfsBlockId", object.toString());}
				object = dfsResponse.get("filePath");
				if(object!=null) {dfsDets.put("dfsFilePath", object.toString());}
				return dfsDets;
			}

			// The array size comes from the size field: 5 normally, and 6 on probes so that index
			// 5 can hold FROM_POLLER.
			NVPair[] formelements = new NVPair[size];
			formelements[0] = new NVPair("APIKEY", apiKey);
			formelements[1] = new NVPair("MONITORID", monitorId + "");
			formelements[2] = new NVPair("mType", "REALBROWSER");
			formelements[3] = new NVPair("LOCATIONID", locationId + "");
			formelements[4] = new NVPair("COLL_TIME", collectionTime + "");
			if(ObjectHolder.isProbe()) {
				formelements[5] = new NVPair("FROM_POLLER", "TRUE");
			}

			// The multipart part name follows the extension: .zip gives ZIP_FILE, .png gives
			// IMG_FILE, and anything else gives HTML_RESP_FILE.
			String multipartFileName = "HTML_RESP_FILE"; //default for any other file
			if(file.getName().endsWith(".zip")) {
				multipartFileName = "ZIP_FILE";
			}else if(file.getName().endsWith(".png")) {
				multipartFileName = "IMG_FILE";
			}
			MultipartNVPair[] multipart = new MultipartNVPair[1];
			multipart[0] = new MultipartNVPair(multipartFileName, file);

			con = new HttpConnection(idcLocURL);
			con.setSOTimeOut(120);
			con.setContext("default");
			con.setTimeout(30000);
			NVPair nocacheNVpair = new NVPair("Pragma", "no-cache");
			NVPair[] headers = { nocacheNVpair };
			EUMLog.log(MODULE,
					"[" + monitorId + "] :RBMExecutor : just before posting -->LocUrl=" + idcLocURL + ", formelements="
							+ formelements + ", headers=" + headers + ", File Size in MB=" + file.length() / (1024 * 1024));
			Response rsp = null;
			rsp = con.PostMultipart(idcLocURL, formelements, multipart, headers);
			if (rsp != null) {
				byte[] wbresponse = rsp.getData();
				if (wbresponse != null) {
					EUMLog.log(MODULE,
							"[" + monitorId + "] :RBMExecutor : Receieved Response=" + rsp.toString());
					String xmlResp = new String(wbresponse);
					EUMLog.log(MODULE,
							"[" + monitorId + "] :RBMExecutor : xmlResp from ReceiveMultiPartServlet =" + xmlResp);
					// Only a body starting with an XML declaration is parsed. Anything else
					// returns the empty table.
					if (!xmlResp.startsWith("<?xml")) {
						EUMLog.log(MODULE,
								"[" + monitorId + "] :RBMExecutor : <?xml tag is not present in reponse="
										+ xmlResp + "\n. So Returned Back in getDFSDetails");
						return dfsDets;
					}
					ByteArrayInputStream bais = new ByteArrayInputStream(xmlResp.getBytes());
					XMLDataReader x = new XMLDataReader(bais);
					XMLNode rootnode = x.getRootNode();
					// The results come from the dfsfp and dfsbid attributes of the root element.
					// An absent attribute becomes the text "null" through concatenation.
					String dfsFilePath = "" + rootnode.getAttribute("dfsfp");
					String dfsBlockId = "" + rootnode.getAttribute("dfsbid");
					EUMLog.log(MODULE, "[" + monitorId + "] :RBMExecutor : dfsFilePath="
							+ dfsFilePath + ", dfsBlockId=" + dfsBlockId);
					dfsDets.put("dfsBlockId", dfsBlockId);
					dfsDets.put("dfsFilePath", dfsFilePath);
				}
			}
			return dfsDets;
		} catch (Exception e) {
			EUMLog.log(MODULE,
					"[" + monitorId + "] :RBMExecutor :Exception while storeHtmlResponseInDFS=" + e);
			EUMLog.log(MODULE, Util.getStackTrace(e));
			return dfsDets;
		} finally {
			try {
				if(file != null) {
					file.delete();
				}
				if (con != null) {
					con.shutdown("default");
				}
				if (fis != null) {
					fis.close();
				}
				if (isr != null) {
					isr.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
				EUMLog.log(MODULE,
						"[" + monitorId + "] :RBMExecutor :Exception while deleting file="
								+ Util.getStackTrace(e));
			}
		}
	}

	/**
	 * Marks the run as discovery and then runs the normal collection. The flag only adds a
	 * discovery attribute in the test-playback XML layout.
	 */
	public HashMap discover(Hashtable config) {
		isDiscovery = true;
		return startDatacollection(config);
	}
}
