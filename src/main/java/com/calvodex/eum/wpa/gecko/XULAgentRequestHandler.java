/*
 * Runs one data collection against a local browser agent reached over a TCP socket on 127.0.0.1.
 * startDatacollection copies the configuration into fields and builds a request string;
 * doDataCollection sends it, reads back an XML result, then waits for the agent to write
 * screenshot, props, HTML and XML files into the screenshot folder. Result fields such as
 * availability, codes, timings and content-check outcomes are filled from that XML and the HTML
 * file, and may be packaged with a JSON summary and stored through DFSUtil or posted as multipart.
 * getResponseInMap then picks a response builder by monitor type. Almost all state lives in
 * instance fields written by earlier steps and read by later ones, and reqXML is appended to, so
 * setProperties must run before doDataCollection and one instance serves one collection.
 */
package com.calvodex.eum.wpa.gecko;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.MultipartNVPair;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.DFSUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.QueueManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**************************************************************************
*
*
* This class handles the data collection requests.
* Here the different tasks for finding the performance and availability such as
* Availability check, content check are handled.
*
***************************************************************************/

public class XULAgentRequestHandler
{
	/**
	 * Only handed to Util.deleteFile; the other messages in this class go through EUMLog with mod
	 * as the tag.
	 */
	private Logger logger = Logger.getLogger("HOMEPAGE");
	private static String mod = "HOMEPAGE";
	/**
	 * Values held by the availability field and the per-step avail values; the actual number comes
	 * from the availability attribute in the agent's XML or from the checks below.
	 */
	public static final int AVAILABLE = 1;
	public static final int UNAVAILABLE = 0;
	public static final int TROUBLE = 2;
	/**
	 * doResponseCheck treats every caseSensitive value other than 1 as case-insensitive, so this
	 * default of -1 lowercases both the page and the match strings.
	 */
	public static final int CASE_INSENSITIVE = -1;

	/**
	 * Parsed from config key mid in setProperties. Besides tagging logs, it is compared with
	 * QueueManager's current monitor id before ackSent is set, and it starts every generated file
	 * name.
	 */
	long monitorid = 0;
	String apiKey = "";
	String locationId = null;

	String url = "";
	private boolean printlogs = Boolean.FALSE;

	private String proxyUserName = "";
	private String proxyPassword = "";
	private String proxyEncodedPassword = null;
	private String userName = null;
	private String password = null;
	private String encodedPassword = null;
	private String queryString = "";
	private String headerNames = "";
	private String headerValues = "";
	private String userAgent = "";
	/**
	 * Seconds, from config key t; it is only echoed into the JSON stats, while socket reads are
	 * bounded by socketTimeout.
	 */
	private int timeout = 30;

	private String availableMatchString = "";
	private ArrayList<String> availableMatchStrings = new ArrayList<String>();
	private String unAvailableMatchString = "";
	private ArrayList<String> unAvailableMatchStrings = new ArrayList<String>();
	private ArrayList<String> matchStrings = new ArrayList<String>();
	private int caseSensitive = CASE_INSENSITIVE;
	private String regExString = "";

	private boolean isRegExConfigured = Boolean.FALSE;
	private boolean ismd5ContentConfigured = Boolean.FALSE;
	private boolean isAvailabilityStringConfigured = Boolean.FALSE;
	private boolean isUnAvailabilityStringConfigured = Boolean.FALSE;
	/**
	 * Defaults to construction time in milliseconds but is replaced by config key ct; it ends
	 * every file name built here and is sent to the agent as COLL_TIME or the ct attribute.
	 */
	String collectionTime = System.currentTimeMillis() + "";
	String scriptName = "generateScreenShot.sh";
	boolean remoteAgent = false;

	String imgName = "";
	/**
	 * Starts UNAVAILABLE; only parseXMLResponse, setHomePageAvailability, curPollPageLoadTime and
	 * parsePropsFile1 change it, so a run that gets no XML reports unavailable.
	 */
	private int availability = UNAVAILABLE;
	/**
	 * 0 means no failure. Every response builder turns a value below 600 into 0 and sets
	 * pollStatus to 1, so only codes of 600 and above, such as the 5xxx codes set in
	 * doDataCollection, reach the caller unchanged.
	 */
	private int errorcode = 0;
	private int responsecode = 0;
	private String reason = "";
	/**
	 * Length and the timings below default to -1 for not reported; parseXMLResponse overwrites
	 * only those whose attributes are present.
	 */
	private long contentlength = -1L;
	private String contenttype = "";
	private long response_time = -1L;
	private long load_time = -1L;
	private long dnstime = -1L;
	private long connectiontime = -1L;
	private long firstbytetime = -1L;
	private long lastbytetime = -1L;
	private String availableFailedString = "";
	private String unAvailableFailedString = "";
	private String md5String = "";
	/**
	 * True means the configured pattern did not match (see doRegExCheck), so it marks a failed
	 * content check.
	 */
	private boolean regExStatus = Boolean.FALSE;

	private String xmlresponse = "";
	private String urlXmlresponse = "";
	private String imgFilePath = "";
	private String jsonStatFilePath = "";
	private String propsFilePath = "";
	private String htmlResponseFilePath = "";
	private String xmlResponseFilePath = "";
	private String dfsBlockId = null;
	private String dfsFilePath = null;
	/**
	 * Set only after storeFileInDFS returns both a block id and a path; the response builders add
	 * dfsbid and dfsfp only while it is true.
	 */
	private boolean isFileStoredInDFS = Boolean.FALSE;
	private String responseHeaders = "";
	private String requestHeaders = "";

	private String htmlresponse = "";
	Properties xmlProps = null;
	boolean sendHeader = false;
	boolean isEval = false;
	/**
	 * Folder shared with the agent: its path is sent as FOLDER_PATH or fp, and every file waited
	 * for is looked up here. setImageName creates it and rewrites it as an absolute path ending in
	 * a separator.
	 */
	private String imagesPath	= System.getProperty ("eum.home")+File.separator+"screenshot"+File.separator+"screenshotImages"+File.separator;
	/**
	 * Replaced in setProperties by https plus the postUrl host plus /receivemultipartdata; only
	 * the remote-agent multipart upload uses it.
	 */
	String idcLocUrl = "https://www.site24x7.com/receivemultipartdata";
	boolean proxyRequired = false;
	/**
	 * Gate for doRetry: while true, one call passes through its retry branch, which sets it false.
	 * doDataCollection also sets it false once an XML result or both screenshot files arrive, so
	 * later failures return without retrying.
	 */
	boolean retry = Boolean.TRUE;
	boolean screenshotSuccess = Boolean.FALSE;
	private boolean storeScreenshot = Boolean.TRUE;
	private boolean storeHtmlResp = Boolean.FALSE;
	private boolean screenshotDC = Boolean.FALSE;
	private boolean recheckScreenShotDC = Boolean.FALSE;
	/**
	 * Sent to the agent as PREV_RESP_CODE only when it equals 613.
	 */
	private long prevResponseCode = 0;
	private String monitorType = "SCREENSHOT";
	private String recvdMonitorType = "SCREENSHOT";

	/**
	 * Status reported for the previous run (config key currentstatus); a home-page run whose
	 * availability differs counts as a status change and keeps the screenshot.
	 */
	private int wpa_CurrentStatus = AVAILABLE;
	String xmlResp = "";
	/**
	 * Stays 0 until a response builder sees errorcode below 600 and sets it to 1.
	 */
	String pollStatus = "0";
	private boolean isHomePage = Boolean.FALSE;
	private boolean isURLSEQ = Boolean.FALSE;
	private boolean isURL = Boolean.FALSE;
	/**
	 * Seconds. Used as the socket read timeout (100 s), as the budget for waiting on the
	 * screenshot after the reply, and, less five seconds, as WAIT_TIME sent to the agent (95000
	 * ms).
	 */
	private int socketTimeout = 100;
	private QueueManager qm = QueueManager.getInstance();
	private Hashtable config = new Hashtable();
	/**
	 * Set once per run for the monitor QueueManager reports as current; every path checks it
	 * first, so later paths skip that step.
	 */
	private boolean ackSent = Boolean.FALSE;
	private String postUrl = "www.site24x7.com";
	/**
	 * When true, no files are packaged or stored, SEND_HEADER is suppressed and doRetry returns at
	 * once.
	 */
	private boolean fromTools = Boolean.FALSE;

	/**
	 * Text written to the agent socket. setProperties appends to it, so it is complete only after
	 * setProperties and grows if that runs again.
	 */
	String reqXML = "";
	private ArrayList seqRequestDetails = new ArrayList();
	/**
	 * Step id to that step's config table, filled while building the sequence request and read
	 * back when the agent's per-step results become JSON stats.
	 */
	private HashMap<Long,Hashtable> seqURLRequestDetailsMap = new HashMap<Long,Hashtable>();
	private long userid = 0;
	/**
	 * These defaults are overwritten in setProperties, where a missing key yields 0; both are
	 * passed to the agent unchanged.
	 */
	private long maxLinksAllowed = 500;
	private long maxPageSizeAllowed = 5 * 1024;
	ArrayList<String> screenShotImageFiles = new ArrayList<String>();
	ArrayList<String> htmlResponseFiles = new ArrayList<String>();
	private int websiteType = 1;
	/**
	 * Config key blockDomains, always sent as ANALTICS_DOMAINS, even when empty.
	 */
	private String analyticsDomainsToBeBlocked = "";
	
	/*****************************************************************************************************************
	 * This method will call the doDataCollection method to perform performance and availability tasks.
	 * @param config - it will have all the required properties to perform the performance and availability checks
	 * @return - map will contain error code,availability etc.
	*******************************************************************************************************************/

	public Map startDatacollection(Hashtable<String, String> config)
	{
		// The config reference is kept so addToQueue can rewrite mt and rmt on the same table.
		this.config = config;
		// Must come before doDataCollection: it fills every field that method reads, including
		// reqXML and the imgName stem.
		setProperties(config);
		EUMLog.log(mod, "["+monitorid+"] :"+monitorType+" : DC STARTED : Config Keys : "+config.keySet());
		return doDataCollection();
	}

	/***********************************************************************************************************************************
	 * In this method, we create a socket and send the request to the XUL agent, then wait for its response
	 * and for the generated files.
	 * based on different exceptions, different error codes also has been generated.
	 *
	 * @return error code and availability status.
	***********************************************************************************************************************************/

	private Map doDataCollection()
	{
		Socket s = null;
		try
		{
			// Reset per call so a previous run on this instance does not leave an error code or
			// acknowledgement state behind.
			errorcode = 0;
			ackSent = Boolean.FALSE;
			EUMLog.log(mod, "["+monitorid+"] :"+" : serverDir="+System.getProperty("eum.home")+", userdir="+System.getProperty("user.dir")+", serHome="+System.getProperty("eum.home"));
			BufferedReader socketReader = null;
			long startTime = System.currentTimeMillis();
			try
			{
				EUMLog.log(mod, "["+monitorid+"] :"+new Date(System.currentTimeMillis()).toString()+" : Executing screesnhot script, request length-->"+reqXML.length());
				// The agent listens on the loopback port QueueManager reports; a refused
				// connection surfaces as an IOException that maps to 5309 below.
				s = new Socket("127.0.0.1",qm.getXulAgentPort());
				// Each read blocks at most socketTimeout seconds; a timeout surfaces as Read timed
				// out and maps to 5302.
				s.setSoTimeout(socketTimeout * 1000);

				// The request goes out as UTF-8 and is only flushed, not closed, because closing
				// the writer would close the socket before the reply is read.
				Writer out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
				out.write(reqXML);
				out.flush();
				// The clock restarts after the send, so the later wait budget counts from when the
				// request was delivered.
				startTime = System.currentTimeMillis();

				socketReader = new BufferedReader(new InputStreamReader(s.getInputStream()));
				String temp = null;
				// i counts lines that carried content; tempNullIndex counts end-of-stream reads.
				int i = 0, tempNullIndex = 0;

				while(true)
				{
					long now = System.currentTimeMillis();
					temp = socketReader.readLine();
					// readLine gives null once the agent closes its side; on the third null the
					// loop gives up with XUL_SERVER_CRASHED, which the catch below maps to 5304.
					if(temp == null)
						if(++tempNullIndex > 2)
						{
							if(!ackSent&&(qm.getCurrentJSMonId().longValue() == this.monitorid))
							{
								EUMLog.log(mod, "["+monitorid+"] :"+"XULAgentRequestHandler :RELEASE LOCK AS XUL_SERVER_CRASHED");
								ackSent = true;
							}
							throw new IOException("XUL_SERVER_CRASHED");
						}

					// Lines of two characters or fewer after trimming are skipped before the try
					// block, so they do not advance i.
					if((temp == null) || (temp.trim().length() <= 2))
						continue;

					try
					{
						// Only the first content line is checked for an acknowledgement.
						// SUCCESS_ACK_ is consumed and reading carries on; any other first line
						// that is not FAILED_ACK_ is dropped too, since collection into xmlResp
						// starts at i = 1.
						if((i == 0) && (temp.indexOf("SUCCESS_ACK_") != -1))
						{
							EUMLog.log(mod, "["+monitorid+"] :"+"XULAgentRequestHandler : SUCCESS ACK MSG.TIME TAKEN="+(System.currentTimeMillis() - startTime)+
									" ::::::::::::: "+temp);
							if(!ackSent&&(qm.getCurrentJSMonId().longValue() == this.monitorid))
							{
								ackSent = true;
							}
							temp = "";
						}
						else if((i == 0) && (temp.indexOf("FAILED_ACK_") != -1))
						{
							if(!ackSent&&(qm.getCurrentJSMonId().longValue() == this.monitorid))
							{
								EUMLog.log(mod, "["+monitorid+"] :"+"XULAgentRequestHandler : FAILED .RELEASING LOCK");
								ackSent = true;
							}
							EUMLog.log(mod, "["+monitorid+"] :"+" : FAILED ACK MSG.TIME TAKEN="+(System.currentTimeMillis() - startTime)+" ::::::::::::: "+temp);
							// A failed acknowledgement sets 9001 and forces retry on before
							// handing off to doRetry; the finally block still runs and deletes the
							// agent's files.
							errorcode = 9001;
							this.retry = true;
							checkXULServerStatus("WINDOW_NOT_OBTAINED");
							return doRetry();
						}
						else if(i > 0)
						{
							if(!ackSent&&(qm.getCurrentJSMonId().longValue() == this.monitorid))
							{
								EUMLog.log(mod, "["+monitorid+"] :"+"XULAgentRequestHandler :After receivng homepage xml resp RELEASINGLOCK");
								ackSent = true;
							}
							// Lines after the first are joined with CRLF until one contains the
							// closing RESULTS tag.
							xmlResp = xmlResp+temp+"\r\n";
							if((temp != null) && (temp.contains("</RESULTS>")))
							{
								// Text the agent wrote before the XML declaration is cut off; with
								// no declaration at all, one is prepended so XMLDataReader gets a
								// full document. Example: junk followed by a line starting <?xml
								// keeps only the part from <?xml on.
								if(!xmlResp.startsWith("<?xml"))
								{
									int index = xmlResp.indexOf("<?xml");
									if(index != -1)
									{
										xmlResp = xmlResp.substring(index);
									}
									else
										xmlResp = "<?xml version=\"1.0\" standalone=\"no\"?>\r\n"+xmlResp;
								}
								// Host placeholders in LINKS ip attributes are resolved before
								// logging and parsing, so every later use of xmlResp sees
								// addresses.
								xmlResp = setResolvedIPs(xmlResp);
								EUMLog.log(mod, "["+monitorid+"] Recvd XML Resp="+xmlResp);
								// One more read takes whatever follows the closing tag before the
								// socket is closed; its value is not used.
								temp = socketReader.readLine();
								s.close();
								break;
							}
						}
					}
					finally
					{
						// In finally so i advances even on the paths that return from inside the
						// try.
						i++;
					}
				}
			}
			catch(IOException io)
			{
				// Mapping by message text: Connection refused gives 5309, Read timed out 5302,
				// Connection reset or XUL_SERVER_CRASHED 5304, and a null message 5304. Any other
				// message leaves errorcode at 0 and the run goes on to the file waits.
				if(!ackSent&&(qm.getCurrentJSMonId().longValue() == this.monitorid))
				{
					EUMLog.log(mod, "["+monitorid+"] :"+"IOException RELEASING LOCK"+qm.getXulAgentPort());
					ackSent = true;
				}
				String errMsg = io.getMessage();
				EUMLog.log(mod, "["+monitorid+"] : XULAgentRequestHandler: IOException in WC ="+Util.getStackTrace(io)+"Error Message "+errMsg);
				if(io.getMessage() != null)
				{
					errMsg = io.getMessage();
					if(errMsg.indexOf("Connection refused") != -1)
					{
						EUMLog.log(mod, "["+monitorid+"] :"+"Connection refused: connect");
						errorcode = 5309;
					}
					else if(errMsg.indexOf("Read timed out") != -1)
					{
						errorcode = 5302;
					}
					else if(errMsg.indexOf("Connection reset") != -1)
					{
						EUMLog.log(mod, "["+monitorid+"] :"+"["+monitorid+"] :XUL Browser Crashed1.");
						errorcode = 5304;
					}
					else if(errMsg.indexOf("XUL_SERVER_CRASHED") != -1) {
						EUMLog.log(mod, "["+monitorid+"] :"+"["+monitorid+"] :XUL_SERVER_CRASHED");
						errorcode = 5304;
					}
				}
				else if((errMsg == null)||((errMsg != null)&&(errMsg.equals("Connection reset"))))
				{
					EUMLog.log(mod, "["+monitorid+"] :"+"["+monitorid+"] :XUL Browser Crashed2...");
					errorcode = 5304;
				}
				checkXULServerStatus("IO_EXCEPTION");
			}
			catch(Exception e)
			{
				if(!ackSent&&(qm.getCurrentJSMonId().longValue() == this.monitorid))
				{
					EUMLog.log(mod, "["+monitorid+"] :"+"Exception RELEASING LOCK");
					ackSent = true;
				}

				// Any other exception gives 5101, which no branch below retries, so the run still
				// goes on to wait for files.
				errorcode = 5101;
				EUMLog.log(mod, "["+monitorid+"] :"+"  Exception in WC ="+Util.getStackTrace(e));
				checkXULServerStatus("EXCEPTION");
			}

			// Only 5304 and 5309 return through doRetry here: 5304 keeps whatever retry holds,
			// true on a fresh handler, and 5309 forces it on. 5302 turns retry off so that missing
			// files later do not reach doRetry, and the run continues.
			if(errorcode != 0)
			{
				if(errorcode == 5304)
				{
					EUMLog.log(mod, "["+monitorid+"] :"+"Constants.DC_EOF_ERR("+
							5304+")-->XUL SERVER CRASHED");
					return doRetry();
				}else if(errorcode == 5309){
					EUMLog.log(mod, "["+monitorid+"] : error code=Constants.DC_CONNECTION_REFUSED=");
					this.retry = true;
					return doRetry();
				}else if(errorcode == 5302){
					this.retry = false;
					EUMLog.log(mod, "["+monitorid+"] :"+"Constants.DC_INTERUPTEDIO_ERR="+
							5302);
				}
			}

			// Names the agent was told to produce, all built from the imgName stem mid_locid_ct;
			// the finally block deletes each of them.
			imgFilePath = imagesPath+"ss_"+this.imgName+".png";
			propsFilePath = imagesPath+this.imgName+".prop";
			htmlResponseFilePath = imagesPath+"hr_"+this.imgName+".html";
			xmlResponseFilePath = imagesPath+this.imgName+".xml";

			boolean imgFileCreated;
			boolean propsFileCreated;
			boolean htmlRespFileCreated;
			boolean xmlFileCreated = false;

			long endTime = System.currentTimeMillis();
			// Remaining share of socketTimeout in whole seconds, then turned into ms. Example:
			// 37900 ms elapsed gives 100 - 37 = 63, so 63000 ms; more than 100 s elapsed gives a
			// negative value, which is raised to 2000 ms below.
			long waitTime = socketTimeout - (endTime - startTime) / 1000L;
			waitTime *= 1000L;
			EUMLog.log(mod, "["+monitorid+"] :"+" :waitTime="+waitTime+" , endTime - startTime="+(endTime - startTime));

			if(waitTime < 0L)
				waitTime = 2000L;

			// After a read timeout five more seconds are allowed for the files.
			if(this.errorcode == 5302)
				waitTime += 5000L;

			if((this.isHomePage) || (this.isURLSEQ) || (this.isURL))
			{
				// No XML reached the socket, so the XML file the agent may write is awaited
				// instead. Finding it clears errorcode and retry; not finding it returns through
				// doRetry, except in URL mode, which goes on to wait for the screenshot.
				if(xmlResp.trim().length() <= 2) {
					EUMLog.log(mod, "["+monitorid+"] :"+" : XML RESP NOTTT RECVD FROM XULSCRIPT="+xmlResp+
						"\n, so waiting for xml file creation.WaitTime="+waitTime);
					xmlFileCreated = waitForFile(this.xmlResponseFilePath,waitTime);
					EUMLog.log(mod, "["+monitorid+"] :"+": xmlResponseFile Created(AFTER WAITING)="+xmlFileCreated);
					// The budget was spent on the XML file, so the screenshot gets only two
					// seconds.
					waitTime = 2000L;
					xmlResp = "";
					if(xmlFileCreated){
						errorcode = 0;
						retry = false;
						xmlResp = readFileContentToString(xmlResponseFilePath);
						EUMLog.log(mod, "["+monitorid+"] :"+" : XML RESP RECVD FROM XULSCRIPT(AFETR WAITING)");
					}else if(!isURL){
						return doRetry();
					}
				}else{
					// XML arrived over the socket, so any earlier socket error is discarded and
					// retry is disabled for this run.
					errorcode = 0;
					retry = false;
				}
			}

			// URL sequences skip the per-file waits and content checks here;
			// getWebAppResponseInMap checks each step's files itself.
			if(this.isURLSEQ)
			{
			}
			else
			{
				// The screenshot gets the remaining budget; the props and HTML files after it get
				// two seconds each.
				imgFileCreated = waitForFile(imgFilePath,waitTime);
				EUMLog.log(mod, "["+monitorid+"] :"+": imgFileCreated="+imgFileCreated);
				// A missing screenshot with no earlier error is reported as 5302.
				if((this.errorcode == 0) && (!imgFileCreated))
				{
					EUMLog.log(mod, "["+monitorid+"] :"+":Some problem in accepting requests.So setting qm.xulServerStarted to FALSE and restaring XUL Server.");
					checkXULServerStatus("IMG_FILE_NOT_CREATED");

					this.errorcode = 5302;
				}

				waitTime = 2000L;

				propsFileCreated = waitForFile(propsFilePath,waitTime);
				EUMLog.log(mod, "["+monitorid+"] :"+": propsFileCreated="+propsFileCreated);
				// Success needs both the screenshot and the props file; it clears any error,
				// including a 5302 just set, and disables retry. Otherwise, with retry still on,
				// doRetry ends the run before any content check or upload.
				if((imgFileCreated) && (propsFileCreated))
				{
					this.screenshotSuccess = Boolean.TRUE;
					this.errorcode = 0;
					this.retry = false;
				}
				else
				{
					EUMLog.log(mod, "["+monitorid+"] :"+" : retry="+retry);
					if(this.retry)
					{
						EUMLog.log(mod, "["+monitorid+"] :"+" :  "+this.monitorType+" :  XULAgentRequestHandler  : FAILED SO DOING RECHECK");
						return doRetry();
					}
				}

				htmlRespFileCreated = waitForFile(htmlResponseFilePath,waitTime);
				EUMLog.log(mod, "["+monitorid+"] :"+": htmlRespFileCreated="+htmlRespFileCreated);

				boolean isWPAStatusChange = Boolean.FALSE;
				// parseXMLResponse also overwrites availability, responsecode, errorcode, reason
				// and the timing fields from the root element, so it must come before the
				// availability and content checks that read them.
				xmlProps = parseXMLResponse(xmlResp);
				if(this.isHomePage)
				{
					// For home pages a response code from 1 to 399 raises availability to
					// AVAILABLE; any difference from the previous status then forces the
					// screenshot to be kept.
					setHomePageAvailability(xmlResp);
					if(this.availability != this.wpa_CurrentStatus){
						isWPAStatusChange = Boolean.TRUE;
					}
					EUMLog.log(mod, "["+monitorid+"]["+monitorType+"] : is WPA Status Change : "+isWPAStatusChange);
				}

				boolean isContentCheckFailed = Boolean.FALSE;
				// Content checks need the HTML file and run when screenshot collection was
				// requested or the page is up; each check still does nothing unless availability
				// is AVAILABLE.
				if((htmlRespFileCreated)&&((this.screenshotDC) || (availability == AVAILABLE)))
				{
					htmlresponse = readFileContentToString(htmlResponseFilePath);
					doAvailabilityCheck();
					doUnAvailabilityCheck();
					doRegExCheck();
					updateMD5String();
					// Any one of these marks the content check as failed: a required string
					// missing, a forbidden string present, a computed MD5 while MD5 is configured,
					// or a regex that did not match.
					if(((this.isAvailabilityStringConfigured) && (this.availableFailedString.length() > 0)) ||
							((this.isUnAvailabilityStringConfigured) && (this.unAvailableFailedString.length() > 0)) ||
							((this.ismd5ContentConfigured) && (this.md5String.length() > 0)) || (this.regExStatus))
					{
						isContentCheckFailed = Boolean.TRUE;
					}
				}
				EUMLog.log(mod, "["+monitorid+"]["+monitorType+"] : Content Check Failed : "+isContentCheckFailed);

				// Storage rules: in recheck mode a down page keeps its screenshot and an up page
				// with failed content keeps its HTML; on home pages a status change, or an up page
				// with failed content while storeHtmlResp is set, keeps the files.
				boolean isScreenShotNeedToStoreInRecheckDc = (this.recheckScreenShotDC) && (availability == UNAVAILABLE);
				boolean isHTMLNeedToStoreInRecheckDc = (this.recheckScreenShotDC) && (this.availability == AVAILABLE) && isContentCheckFailed;
				boolean isScreenShotNeedToStoreInHomePageDc = this.isHomePage && (isWPAStatusChange || ((this.availability == AVAILABLE) && isContentCheckFailed && storeHtmlResp));
				ArrayList<String> fileNames = new ArrayList<String>();
				String fileName = null;
				// Nothing is packaged for tool runs. Otherwise the existing screenshot and HTML
				// files plus a JSON summary are listed; the summary is always added, so at least
				// one file goes to storage.
				if(!this.fromTools && ((this.screenshotDC) || (isScreenShotNeedToStoreInHomePageDc) || isScreenShotNeedToStoreInRecheckDc || (isHTMLNeedToStoreInRecheckDc)))
				{
					if(imgFileCreated)
						fileNames.add(this.imgFilePath);
					if(htmlRespFileCreated)
						fileNames.add(this.htmlResponseFilePath);

					JSONObject dcStats = new JSONObject();
					dcStats.put("avail", availability);
					dcStats.put("timeout", this.timeout);
					dcStats.put("url", url);
					dcStats.put("responseCode", responsecode);
					dcStats.put("errorCode", this.errorcode);
					dcStats.put("rt", this.response_time);
					dcStats.put("ct", this.collectionTime);
					dcStats.put("contentLength", contentlength);
					dcStats.put("dnsTime", this.dnstime);
					dcStats.put("connectionTime", this.connectiontime);
					dcStats.put("firstByteTime", this.firstbytetime);
					dcStats.put("lastByteTime", this.lastbytetime);
					dcStats.put("responseTime", this.response_time);

					if((isAvailabilityStringConfigured)&&(availableFailedString.length() > 0))
						dcStats.put("availableFailedString", this.availableFailedString);
					if((isUnAvailabilityStringConfigured)&&(unAvailableFailedString.length() > 0))
						dcStats.put("unAvailableFailedString", this.unAvailableFailedString);
					if(this.regExStatus) {
						dcStats.put("regExStatus", this.regExStatus);
						dcStats.put("regExString", this.regExString);
					}

					// xmlProps holds Long values from parseXMLResponse, -1 for anything the agent
					// did not report.
					dcStats.put("linkscount", (Long)xmlProps.get("linkscount"));
					dcStats.put("csscount", (Long)xmlProps.get("csscount"));
					dcStats.put("imagescount", (Long)xmlProps.get("imagescount"));
					dcStats.put("scriptcount", (Long)xmlProps.get("scriptcount"));
					dcStats.put("htmlcount", (Long)xmlProps.get("htmlcount"));
					dcStats.put("otherscount", (Long)xmlProps.get("otherscount"));

					dcStats.put("csssize", (Long)xmlProps.get("csssize"));
					dcStats.put("imagessize", (Long)xmlProps.get("imagessize"));
					dcStats.put("scriptsize", (Long)xmlProps.get("scriptsize"));
					dcStats.put("htmlsize", (Long)xmlProps.get("htmlsize"));
					dcStats.put("otherssize", (Long)xmlProps.get("otherssize"));

					dcStats.put("totalsize", (Long)xmlProps.get("totalsize"));
					
					dcStats.put("startRenderTime", (Long)xmlProps.get("startRenderTime"));
					dcStats.put("documentCompleteTime", (Long)xmlProps.get("documentCompleteTime"));
					// The summary is written to jsonStatFilePath, stat_mid_locid_ct.json, and
					// listed last.
					File outFile = new File(this.jsonStatFilePath);
					FileWriter out = new FileWriter(outFile);
					out.write(dcStats.toString());
					out.close();
					fileNames.add(this.jsonStatFilePath);
				}

				// One file is stored as it is and several are zipped first; an empty list stores
				// nothing. The stored file is deleted afterwards whether or not DFS accepted it.
				fileName = getFileToStore1(fileNames);
				if(fileName != null && Util.trim(fileName).length() > 0)
				{
					Hashtable dfsProps = storeFileInDFS(fileName, this.monitorid, this.apiKey, this.locationId, this.remoteAgent, this.collectionTime, this.idcLocUrl);
					if(dfsProps != null && dfsProps.get("dfsBlockId") != null && dfsProps.get("dfsFilePath") != null)
					{
						this.dfsBlockId = (String)dfsProps.get("dfsBlockId");
						this.dfsFilePath = (String)dfsProps.get("dfsFilePath");
						EUMLog.log(mod, monitorid+" : File("+fileName+") Stored in DFS(Block="+this.dfsBlockId+", FileName="+this.dfsFilePath+")");
						this.isFileStoredInDFS = Boolean.TRUE;
					}
					Util.deleteFile(fileName, logger);
				}

			}
			// The builder chosen by monitor type reads the fields filled above; an exception
			// anywhere in the run still ends in a response map.
			return getResponseInMap();
		}
		catch (Exception e)
		{
			EUMLog.log(mod, "["+monitorid+"] :"+": Exception = "+Util.getStackTrace(e));
			return getResponseInMap();
		}
		finally
		{
			// Runs after every return above, including those through doRetry, so the screenshot,
			// props, HTML and XML files are removed however the run ends.
			deleteFile(imgFilePath);
			deleteFile(propsFilePath);
			deleteFile(htmlResponseFilePath);
			String fileName = imagesPath+File.separator+"hr_"+this.monitorid+"_"+this.locationId+"_"+this.collectionTime+".html";
			deleteFile(fileName);
			deleteFile(xmlResponseFilePath);
			try{
				// s is null if the socket never opened; the empty catch absorbs that as well as a
				// second close.
				s.close();
			}
			catch(Exception e){
			}

			if(!ackSent&&(qm.getCurrentJSMonId().longValue() == this.monitorid))
			{
				EUMLog.log(mod, "["+monitorid+"] :"+"IN FINALLY: RELEASING LOCK");
				ackSent = true;
			}
		}
	}

	/*******************************************************************************************************
	 * Resolves the IP address of every linked host in the given xml response and replaces
	 * the IPADDRESS_ placeholders with the resolved addresses.
	 * @param response - xml response received from the XUL agent
	 * @return xml response with the resolved IP addresses.
	 *******************************************************************************************************/

	private String setResolvedIPs(String response)
	{
		try
		{
			// Parses the agent's XML and walks the children of URLDETAILS; a document without
			// URLDETAILS leaves the list empty and the text unchanged.
			XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(response.getBytes()));
			XMLNode rootnode = x.getRootNode();
			XMLNode detailsNode = rootnode.getChildNode("URLDETAILS");
			Vector<XMLNode> links = new Vector<XMLNode>();
			if(detailsNode!=null)
			{
				links = detailsNode.getChildNodes();
			}
			ArrayList hostnames = new ArrayList();
			for(int i=0; i<links.size(); i++)
			{
				XMLNode node = links.get(i);
				// Each LINKS ip attribute is expected to hold IPADDRESS_ followed by a host.
				// Without that marker the split has no second element and the exception ends the
				// whole loop, leaving later placeholders in place.
				if(node.getNodeName().equals("LINKS")){
					String ipStr = Util.trim(node.getAttribute("ip")+"");
					String hostname = ipStr.split("IPADDRESS_")[1];
					if(hostname!=null)
					{
						hostname = hostname.trim();
						if(hostnames.contains(hostname))
						{
							//It processed for same hostname already so leave it here itself
							continue;
						}
						hostnames.add(hostname);
						String ipAddr = "-";
						try{
							// Only the first address returned is used and a failed lookup writes
							// '-'. Example: IPADDRESS_example.org becomes the first resolved
							// address of example.org.
							ipAddr = InetAddress.getAllByName(hostname)[0].getHostAddress();
						}catch(Exception e){
							ipAddr = "-";
						}
						if(printlogs)
							EUMLog.log(mod, "["+monitorid+"] : setResolvedIPs : HostName("+hostname+"), IP="+ipAddr);
						// The address is escaped because it lands inside an attribute value.
						response = Util.findReplace(response, "IPADDRESS_"+hostname, Util.escapeXML(ipAddr));
					}
				}
			}
		}
		catch(Exception e)
		{
			EUMLog.log(mod, "["+monitorid+"] : setResolvedIPs Excep="+e+",excep stack="+Util.getStackTrace(e));
		}
		if(printlogs)
			EUMLog.log(mod, "["+monitorid+"] : setResolvedIPs : Response : "+response);
		return response;
	}

	/*******************************************************************************************************************
	* Hook called when the XUL server may be in trouble. It currently does nothing.
	* @param from - the place this check was called from.
	********************************************************************************************************************/

	private void checkXULServerStatus(String from)
	{
	}

	/**************************************************************************
	 * This method is used to confirm xul server is running or not.
	 * It is creating socket to confirm this.
	 *
	 * @return true is xul is running, else false
	 **************************************************************************/
	private boolean testXULServerStatus()
	{
		Socket s = null;
		BufferedReader socketReader = null;
		long startTime = System.currentTimeMillis();
		// The probe text is IS_XUL_SERVER_RUNNING followed directly by the monitor id, for example
		// IS_XUL_SERVER_RUNNING42.
		String paramStr = "IS_XUL_SERVER_RUNNING"+this.monitorid;
		try
		{
			s = new Socket("127.0.0.1",qm.getXulAgentPort());
			// Five-second read timeout, far shorter than socketTimeout, so a hung agent fails the
			// probe quickly.
			s.setSoTimeout(5000);

			Writer out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
			out.write(paramStr);
			out.flush();

			socketReader = new BufferedReader(new InputStreamReader(s.getInputStream()));
			String temp = null;
			int tempNullCounter = 0;

			// Reads until a line contains YES_IT_IS_RUNNING; the third end-of-stream read throws,
			// and any exception makes the probe return false.
			do
			{
				temp = socketReader.readLine();
				if(temp == null)
					if(++tempNullCounter > 2)
						throw new IOException("XUL_SERVER_CRASHED");
			}
			while((temp == null) || (temp.trim().indexOf("YES_IT_IS_RUNNING") == -1));

			long endTime = System.currentTimeMillis();
			EUMLog.log(mod, "["+monitorid+"] :"+"testXULServerStatus: temp="+temp+" , TIME TAKEN="+(endTime - startTime));
			return true;
		}
		catch(Exception e)
		{
			EUMLog.log(mod, "["+monitorid+"] :"+"testXULServerStatus: Excep="+e);
		}
		finally
		{
			try
			{
				// Either close can hit a null reference when the socket never opened; both
				// failures are only logged.
				s.close();
			}
			catch (Exception e)
			{
				EUMLog.log(mod, "["+monitorid+"] :"+"socket close excep="+e);
			}

			try
			{
				socketReader.close();
			}
			catch (Exception e)
			{
				EUMLog.log(mod, "["+monitorid+"] :"+"socketReader close excep="+e);
			}
		}
		return false;
	}

	/**************************************************************************
	* This method is used to get the nodeValue from given mainStr
	* @param mainStr - given mainString
	* @param node - name of the node
	* @return extracted node value
	**************************************************************************/

	private String getNodeValue(String mainStr, String node, String defaultVal)
	{
		// Finds the first occurrence of node followed by =" and returns the text up to the next
		// quote; any exception from the index arithmetic returns defaultVal. Example: in <Url
		// mid="12" availability="1"/> the node mid yields 12.
		String nodeVal = defaultVal;
		try
		{
			node = node + "=\"";
			int si = mainStr.indexOf(node);
			int ei = mainStr.indexOf("\"", si + node.length());
			nodeVal = mainStr.substring(si + node.length(), ei);
		}
		catch (Exception e)
		{
			EUMLog.log(mod, "["+monitorid+"] :"+"getNodeValue excep="+e);
		}
		return nodeVal;
	}

	private String getNodeValue(String mainStr, String node)
	{
		// The empty-string default means callers that pass the result to Integer.parseInt or
		// Long.parseLong throw when the attribute is missing.
		return getNodeValue(mainStr, node, "");
	}

	/******************************************************************************************
	 * This method is used to get the properties of the seqId specified.
	 * @param seqId - Id of the seqRequestDetails.
	 * @return properties of the given seqId.
	 ********************************************************************************************/
	private Hashtable getSteprequestprops(Long seqId)
	{
		// Linear search on the mid value of each step table, where a missing mid reads as 1. If
		// nothing matches, the loop leaves the last table examined in place and returns it; null
		// comes back only for a null id or an empty list.
		Hashtable steprequestprops=null;
		if(seqId!=null)
		{
			for(int i=0;i<seqRequestDetails.size();i++)
			{
				steprequestprops=(Hashtable)seqRequestDetails.get(i);
				Long monitorid=Long.parseLong(Util.getProperty(steprequestprops,"mid","1"));
				if(monitorid!=null&&monitorid.longValue()==seqId.longValue())
					break;
			}
		}
		return steprequestprops;
	}

	/***************************************************************************************
	* This method is used to write the HTML response from the URL
	* which is going to be monitored to File.
	* @param filePath - FilePath to which we have to write the HTML response.
	**************************************************************************************/

	private void writeHtmlResponseToFile(String filePath)
	{
		try
		{
			// Writes the htmlresponse field as it stands, so it must be filled first; failures are
			// only logged and can leave the file missing or partial.
			PrintWriter out;
			out = new PrintWriter(new FileWriter(filePath));
			out.print(htmlresponse);
			out.close();
		}
		catch (Exception e)
		{
			EUMLog.log(mod, "["+monitorid+"] :"+"Exception while writing html response to file="+Util.getStackTrace(e));
		}
	}


	/***************************************************************************************
	* This method is used to wait for a generated file to be created.
	*
	* @param fileName - File Name which has to be created.
	* @param waitTime - Wait Time expecting for file creation
	* @return true if the file is created else false
	**************************************************************************************/

	private boolean waitForFile(String fileName,long waitTime)
	{
		File f = new File(fileName);
		EUMLog.log(mod, "["+monitorid+"] :"+": Waiting for file="+f.getName());
		// counter = waitTime / 1000, rounded down. Each pass checks for a non-empty file, sleeps a
		// second if absent, and on the last pass returns false right after that sleep. Example:
		// 2000 ms checks at 0 s and 1 s and gives up at 2 s; 0 ms skips the loop and the final
		// line makes one immediate check.
		int intervel = 1000;
		int counter = (int)(waitTime / intervel);
		for (int i=1; i<=counter; i++)
		{
			// Length must be above zero, so a file that exists but is still empty does not count.
			if (f.exists() && f.length() > 0)
			{
				EUMLog.log(mod, "["+monitorid+"] :"+" : "+fileName+" (Waiting for file) created.");
				return true;
			}
			else
			{
				try{
					Thread.sleep(intervel);
					if (i==counter)
					{
						EUMLog.log(mod, "["+monitorid+"] :"+" : "+fileName+" (Waiting for file) not created.");
						return false;
					}
				}
				catch(Exception e)
				{
					// An interrupted sleep ends the wait as not created.
					EUMLog.log(mod, "["+monitorid+"] :"+" : "+"Exception in waiting for file(screenshot)"+fileName);
					return false;
				}
			}
		}
		return (f.exists() && f.length() > 0);
	}

	/**************************************************************************
	* This method is used for deleting the generated file.
	* @param fileName - FileName to delete
	**************************************************************************/

	private void deleteFile(String fileName)
	{
		Util.deleteFile(fileName, logger);
	}

	/*******************************************************************************************
	* This method is used for setting the required properties to do the performance
	* and availability checks.
	* @param config - all required config details for this method.
	*******************************************************************************************/


	private void setProperties(Hashtable config)
	{
		// These parses sit outside the try below, so a non-numeric wt, mid, uid, maxLinksAllowed
		// or maxPageSizeAllowed throws NumberFormatException out of startDatacollection before any
		// request is built.
		this.analyticsDomainsToBeBlocked = Util.getProperty(config,"blockDomains","");
		this.websiteType = Integer.parseInt(Util.getProperty(config,"wt","1"));
		this.monitorid = Long.parseLong(Util.getProperty(config,"mid","0"));
		this.userid = Long.parseLong(Util.getProperty(config,"uid","0"));
		this.maxLinksAllowed = Long.parseLong(Util.getProperty(config,"maxLinksAllowed","0"));
		this.maxPageSizeAllowed = Long.parseLong(Util.getProperty(config,"maxPageSizeAllowed","0"));
		this.isEval = Boolean.parseBoolean(Util.getProperty(config,"isEval","false"));

		EUMLog.log(mod, "["+monitorid+"] :"+"In XULAgentRequestHandler : setProperties config keys="+config.keySet());
		try
		{
			this.monitorType = Util.getProperty(config,"mt","SCREENSHOT");
			this.recvdMonitorType = Util.getProperty(config,"rmt","SCREENSHOT");
			// The type can come from mt or rmt; addToQueue requeues home pages as mt SCREENSHOT
			// with rmt HOMEPAGE, which this check reads as a home page again. The flags are set
			// independently, and getResponseInMap ranks URL-SEQ above HOMEPAGE above the rest.
			if((this.monitorType.equals("HOMEPAGE"))||(this.recvdMonitorType.equals("HOMEPAGE")))
			{
				this.isHomePage = Boolean.TRUE;
				// A malformed currentstatus falls back to AVAILABLE.
				this.wpa_CurrentStatus = Util.parseInt(Util.getProperty(config,"currentstatus",String.valueOf(AVAILABLE)),AVAILABLE);
			}

			if((this.monitorType.equals("URL-SEQ"))||(this.recvdMonitorType.equals("URL-SEQ")))
				this.isURLSEQ = Boolean.TRUE;
			if((this.monitorType.equals("URL"))||(this.recvdMonitorType.equals("URL")))
				this.isURL = Boolean.TRUE;
			this.remoteAgent = Boolean.valueOf(Util.getProperty(config, "isRemoteAgent", String.valueOf(Boolean.FALSE))).booleanValue();
			this.idcLocUrl = ("https://"+Util.getProperty(config, "postUrl", this.postUrl)+"/receivemultipartdata");
			this.collectionTime = Util.getProperty(config, "ct", System.currentTimeMillis()+"");

			// pun and ppswd win; the longer key names are read only when the short ones are blank.
			this.proxyUserName = Util.getProperty(config, "pun","");
			if(this.proxyUserName.trim().equals("")){
				this.proxyUserName = Util.getProperty(config, "proxyUsername","");
			}
			
			
			this.proxyPassword = Util.getProperty(config, "ppswd","");
			
			if(this.proxyPassword.trim().equals("")){
				this.proxyPassword = Util.getProperty(config, "proxyPassword","");
			}

			// Builds the user:password pair later sent as PROXY_AUTH and marks proxyRequired.
			if((this.proxyUserName != null) && (this.proxyPassword != null))
			{
				this.proxyEncodedPassword = (this.proxyUserName + ":" + this.proxyPassword);

				EUMLog.log(mod, "["+monitorid+"] :"+": proxyUserName="+this.proxyUserName+", "+"proxyPassword=*****"+
						", proxyEncodedPassword=*****");
						
				this.proxyRequired = true;
			}

			// Config key log set to 1 turns on the extra logs guarded by printlogs.
			int logging = Util.parseInt(Util.getProperty(config,"log","0"),0);
			if(logging == 1)
			{
				printlogs = true;
			}
			this.locationId = Util.getProperty(config,"locid","1");
			this.storeHtmlResp = Boolean.valueOf(Util.getProperty(config, "storeHtmlResp", String.valueOf(Boolean.FALSE))).booleanValue();
			this.storeScreenshot = Boolean.valueOf(Util.getProperty(config, "storeScreenshot", String.valueOf(Boolean.TRUE))).booleanValue();
			this.screenshotDC = Boolean.valueOf(Util.getProperty(config, "screenshotDC", String.valueOf(Boolean.FALSE))).booleanValue();
			this.recheckScreenShotDC = Boolean.valueOf(Util.getProperty(config, "recheckScreenShotDC", String.valueOf(Boolean.FALSE))).booleanValue();
			this.apiKey = Util.getProperty(config,"api","");
			// setImageName needs monitorid, locationId and collectionTime already set and it
			// rewrites imagesPath, so jsonStatFilePath has to be built after it.
			setImageName();
			jsonStatFilePath = imagesPath+"stat_"+this.monitorid+"_"+this.locationId+"_"+this.collectionTime+".json";
			qm = QueueManager.getInstance();
			// Single-page types get a _SEPA_-delimited key/value request; URL sequences get an XML
			// document in the else branch.
			if(!this.isURLSEQ)
			{
				this.url = Util.getProperty(config,"a","");

				this.userName = Util.getProperty(config, "un", null);
				this.password = Util.getProperty(config, "ps", null);
				// Basic credentials are used only when both user name and password are non-blank;
				// they travel as user:password under WEB_AUTH.
				if((this.userName != null) && (this.password != null) && (this.userName.trim().length() > 0) && (this.password.trim().length() > 0))
				{
					this.encodedPassword = (this.userName + ":" + this.password);
					EUMLog.log(mod, "["+monitorid+"] :"+": userName="+this.userName+", "+"password=*****"+" , encodedPassword=*****");
				}

				this.timeout = Integer.parseInt(Util.getProperty(config,"t",timeout+""));
				this.queryString = Util.getProperty(config, "qs",null);

				this.headerNames = Util.getProperty(config, "hn", null);
				this.headerValues = Util.getProperty(config, "hv", null);
				this.userAgent = Util.getProperty(config, "ua", null);

				// acc and ucc are split with getStrings; a check counts as configured only when at
				// least one string results, so a blank value leaves it off.
				if(config.get("acc") != null)
				{
					this.availableMatchString = Util.getProperty(config, "acc",this.availableMatchString);
					this.availableMatchStrings = getStrings(this.availableMatchString);
					if(this.printlogs)
						EUMLog.log(mod, "["+this.monitorid+"] :"+" : Availability StringList from ("+this.availableMatchString+") is "+this.availableMatchStrings);
					if(this.availableMatchStrings.size() > 0) {
						this.isAvailabilityStringConfigured = Boolean.TRUE;
					}
				}

				if(config.get("ucc") != null)
				{
					this.unAvailableMatchString = Util.getProperty(config, "ucc",this.unAvailableMatchString);
					this.unAvailableMatchStrings = getStrings(this.unAvailableMatchString);
					if(this.printlogs)
						EUMLog.log(mod, "["+this.monitorid+"] :"+" : UnAvailability StringList from ("+this.unAvailableMatchString+") is "+this.unAvailableMatchStrings);
					if(this.unAvailableMatchStrings.size() > 0)
						this.isUnAvailabilityStringConfigured = Boolean.TRUE;
				}

				if(config.get("md") != null)
				{
					this.ismd5ContentConfigured = Boolean.valueOf(Util.getProperty(config, "md", String.valueOf(Boolean.FALSE))).booleanValue();
				}

				// A non-blank regex turns on doRegExCheck.
				this.regExString = Util.getProperty(config, "regex",this.regExString);
				if(Util.trim(this.regExString).length() > 0)
					this.isRegExConfigured = Boolean.TRUE;

				this.caseSensitive = Integer.parseInt(Util.getProperty(config,"keyword_case",this.caseSensitive+""));
				this.prevResponseCode = Long.parseLong(Util.getProperty(config,"prevRespCode","0"));

				Object fromToolsObj = config.get("fromTools");
				// fromTools must be exactly the string true, and it also overrides sendheaders.
				this.fromTools = (fromToolsObj != null && fromToolsObj.toString().equals("true"));
				sendHeader = Boolean.parseBoolean(Util.getProperty(config,"sendheaders","false"));
				if(this.fromTools)
					sendHeader = false;
					
				// Every key and every value is prefixed by _SEPA_, so the string begins with the
				// separator, for example _SEPA_URL_SEPA_ then the url, then
				// _SEPA_FOLDER_PATH_SEPA_ then the folder, then _SEPA_FILE_NAME_SEPA_ then the
				// stem. Optional keys appear only when their values are set.
				String seperator = "_SEPA_";
				reqXML=reqXML+seperator+"URL";
				reqXML=reqXML+seperator+this.url.trim();
				reqXML=reqXML+seperator+"FOLDER_PATH";
				reqXML=reqXML+seperator+imagesPath;
				
				reqXML=reqXML+seperator+"FILE_NAME";
				reqXML=reqXML+seperator+this.imgName;
				
				if(this.proxyEncodedPassword!=null && this.proxyEncodedPassword.trim()!= "") {
					reqXML=reqXML+seperator+"PROXY_AUTH";
					reqXML=reqXML+seperator+this.proxyEncodedPassword.trim();	
				}
				
				if(this.encodedPassword!=null && this.encodedPassword.trim().length() > 0) {
					reqXML=reqXML+seperator+"WEB_AUTH";
					reqXML=reqXML+seperator+this.encodedPassword.trim();
				}
				
				if(this.queryString!=null && this.queryString.trim().length() > 0) {
					reqXML=reqXML+seperator+"QUERY_STRING";
					reqXML=reqXML+seperator+this.queryString.trim();
				}
				
				if(this.headerNames!=null && this.headerValues!=null && this.headerNames.trim().length() > 0 && this.headerValues.trim().length() > 0) {
					reqXML=reqXML+seperator+"HEADERS";
					reqXML=reqXML+seperator+this.headerNames;
					reqXML=reqXML+seperator+this.headerValues.trim();
				}
				
				if(this.userAgent!=null && this.userAgent.trim().length() > 0) {
					reqXML=reqXML+seperator+"USER_AGENT";
					reqXML=reqXML+seperator+this.userAgent.trim();
				}
				
				if(this.prevResponseCode==613) {
					reqXML=reqXML+seperator+"PREV_RESP_CODE";
					reqXML=reqXML+seperator+this.prevResponseCode;
				}
				
				reqXML=reqXML+seperator+"MONITORID";
				reqXML=reqXML+seperator+this.monitorid;
				reqXML=reqXML+seperator+"COLL_TIME";
				reqXML=reqXML+seperator+this.collectionTime;
				
				if(this.sendHeader) {
					reqXML=reqXML+seperator+"SEND_HEADER";
					reqXML=reqXML+seperator+this.sendHeader;
				}
				
				if(isHomePage) {
					reqXML=reqXML+seperator+"MONT_TYPE";
					reqXML=reqXML+seperator+"HOMEPAGE";
				}
	            
				if(isURL) {
					reqXML=reqXML+seperator+"MONT_TYPE";
					reqXML=reqXML+seperator+"URL";
				}
				
				reqXML=reqXML+seperator+"WAIT_TIME";
				// The agent is told to wait five seconds less than this handler's socket timeout:
				// (100 - 5) * 1000 = 95000 ms with the default.
				reqXML=reqXML+seperator+(this.socketTimeout-5)*1000;					
					
				reqXML=reqXML+seperator+"MAX_LINKS_ALLOWED";
				reqXML=reqXML+seperator+this.maxLinksAllowed;
				
				reqXML=reqXML+seperator+"MAX_PAGE_SIZE_ALLOWED";
				reqXML=reqXML+seperator+this.maxPageSizeAllowed;
				
				if(this.isEval) {
					reqXML=reqXML+seperator+"IS_EVAL";
					reqXML=reqXML+seperator+this.isEval;
				}
				
				reqXML=reqXML+seperator+"WEBSITE_TYPE";
				reqXML=reqXML+seperator+this.websiteType;
				
				reqXML=reqXML+seperator+"ANALTICS_DOMAINS";
				reqXML=reqXML+seperator+this.analyticsDomainsToBeBlocked;
				
			}
			else
			{
				// Sequence request: one Url element per step with its attributes escaped, inside a
				// UC element carrying the shared settings, the whole prefixed by XML_FILE_NAME and
				// the separator.
				StringBuffer stepsXMLReq=new StringBuffer("");
				this.seqRequestDetails = ((ArrayList)config.get("sequence"));
				int stepsCount = this.seqRequestDetails.size();
				for(int j = 0; j < stepsCount ; j++)
				{
					stepsXMLReq.append("<Url");
					Hashtable configprops= (Hashtable)this.seqRequestDetails.get(j);
					// Each step needs a numeric mid; an empty one throws NumberFormatException,
					// caught at the end of this method, and reqXML is then left without the
					// sequence.
					Long stepUrlId=Long.parseLong(Util.getProperty(configprops,"mid",""));
					this.seqURLRequestDetailsMap.put(stepUrlId,configprops);
					stepsXMLReq.append(" mid=\""+stepUrlId+"\"");

					String postData = Util.getProperty(configprops,"PD","");
					stepsXMLReq.append(" pd=\""+Util.escapeXML(postData)+"\"");

					String formSubmsnMethod = Util.getProperty(configprops,"m","G");
					stepsXMLReq.append(" m=\""+Util.escapeXML(formSubmsnMethod)+"\"");

					String url=Util.getProperty(configprops, "a","");
					stepsXMLReq.append(" a=\""+Util.escapeXML(url)+"\"");
					
					String basicAuthUsername=Util.getProperty(configprops, "un","");
					basicAuthUsername=Util.trim(basicAuthUsername);
					stepsXMLReq.append(" un=\""+Util.escapeXML(basicAuthUsername)+"\"");
					
					String basicAuthPassword=Util.getProperty(configprops, "ps","");
					basicAuthPassword=Util.trim(basicAuthPassword);
					stepsXMLReq.append(" ps=\""+Util.escapeXML(basicAuthPassword)+"\"");

					String headernames=Util.getProperty(configprops, "hn","");
					headernames=Util.trim(headernames);
					stepsXMLReq.append(" hn=\""+Util.escapeXML(headernames)+"\"");
					
					String headervalues=Util.getProperty(configprops, "hv","");
					headervalues=Util.trim(headervalues);
					stepsXMLReq.append(" hv=\""+Util.escapeXML(headervalues)+"\"");
					// userAgent is overwritten per step, so the UC element's ua holds the last
					// step's value, or this call's default when that step has none.
					this.userAgent=Util.getProperty(configprops,"ua","Site24x7");

					// keyword_case is read from the top-level config, not the step's table, so
					// every step gets the same value.
					this.caseSensitive = Integer.parseInt(Util.getProperty(config,"keyword_case",this.caseSensitive+""));
					stepsXMLReq.append(" keyword_case=\""+Util.escapeXML(this.caseSensitive+"")+"\"");
					
					this.regExString = Util.getProperty(configprops, "regex",this.regExString);
					stepsXMLReq.append(" regex=\""+Util.escapeXML(this.regExString)+"\"");
					
					// urlSeverity is normalised: 1 stays 1, while any other value or a missing key
					// becomes 0.
					int urlSeverity=0;					
					if(configprops.get("urlSeverity")!=null){
						urlSeverity=Util.parseInt((String)configprops.get("urlSeverity"), 0);
						if(urlSeverity!=1)
							urlSeverity=0;
					}
					stepsXMLReq.append(" urlSeverity=\""+String.valueOf(urlSeverity)+"\"");
					
					if(configprops.get("acc") != null)
					{
						this.availableMatchString = Util.getProperty(configprops, "acc",this.availableMatchString);
						stepsXMLReq.append(" acc=\""+Util.escapeXML(this.availableMatchString+"")+"\"");
					}
					if(configprops.get("ucc") != null)
					{
						this.unAvailableMatchString = Util.getProperty(configprops, "ucc",this.unAvailableMatchString);						
						stepsXMLReq.append(" ucc=\""+Util.escapeXML(this.unAvailableMatchString+"")+"\"");
					}
					if(configprops.get("md") != null)
					{
						this.ismd5ContentConfigured = Boolean.valueOf(Util.getProperty(configprops, "md", String.valueOf(Boolean.FALSE))).booleanValue();
						stepsXMLReq.append(" md=\""+Util.escapeXML(String.valueOf(this.ismd5ContentConfigured))+"\"");
						
					}
					stepsXMLReq.append("></Url>");
					// Per-step check fields are reset after each Url so one step's settings do not
					// carry into the next; after the loop they hold their defaults.
					this.caseSensitive = CASE_INSENSITIVE;
					this.regExString = "";
					this.availableMatchString = "";
					this.unAvailableMatchString = "";
					this.ismd5ContentConfigured = false;
				}
				
				stepsXMLReq.append(" ct=\""+this.collectionTime+"\"");
				stepsXMLReq.append(" locid=\""+this.locationId+"\"");
				StringBuilder seqDetails = new StringBuilder();
				seqDetails.append("<UC");
				seqDetails.append(" mid=\"").append(String.valueOf(this.monitorid)).append("\"");
				seqDetails.append(" locid=\"").append(this.locationId).append("\"");
				seqDetails.append(" ct=\"").append(this.collectionTime).append("\"");
				seqDetails.append(" pun=\"").append(Util.escapeXML(this.proxyUserName)).append("\"");
				seqDetails.append(" ppswd=\"").append(Util.escapeXML(this.proxyPassword)).append("\"");
				seqDetails.append(" fp=\"").append(this.imagesPath).append("\"");
				seqDetails.append(" ua=\"").append(Util.escapeXML(this.userAgent)).append("\"");
				seqDetails.append(" >");
				
				reqXML=reqXML+seqDetails.toString();
				reqXML=reqXML+stepsXMLReq.toString();
				reqXML=reqXML+"</UC>";
				String sep="_SEPA_";
				// The final form is XML_FILE_NAME, the separator, then the UC element with its Url
				// children.
				reqXML="XML_FILE_NAME"+sep+reqXML;
			}
		}
		catch(Exception e)
		{
			// Errors here are only logged; the run then continues with whatever fields and reqXML
			// were set before the failure.
			EUMLog.log(mod, this.monitorid+" :XULAgentRequestHandler : setProps Excep="+e);
			e.printStackTrace();
		}
	}

	private void setImageName()
	{
		File imagesDir = new File(imagesPath);
		// mkdirs creates the screenshot folder when needed; the path is then made absolute with a
		// trailing separator so file names can be appended directly.
		imagesDir.mkdirs();
		imagesPath = new File(imagesPath + File.separator).getAbsolutePath()+File.separator;

		// The stem is mid_locid_ct, for example 42_3_123456, shared by all file names of a
		// single-page run.
		this.imgName = (this.monitorid+"_"+this.locationId+"_"+this.collectionTime);
	}

	/*********************************************************************************************************
	 * This method is used to read the html response from the given file.
	 * @param htmlResponseFilePath - FilePath to which we have to read the HTML response.
	 * @return - Read HTML Response is returned in string format..
	**********************************************************************************************************/


	private String readFileContentToString(String htmlResponseFilePath)
	{
		String htmlresponse = "";
		File file = new File(htmlResponseFilePath);
		BufferedInputStream bin = null;
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(file);
			bin = new BufferedInputStream(fin);
			// Reads 1 KB chunks, decoding each with the platform charset and appending it; on an
			// error the text read so far, possibly empty, is returned.
			byte[] contents = new byte[1024];
			int bytesRead = 0;
			while( (bytesRead = bin.read(contents)) != -1){
				htmlresponse += new String(contents, 0, bytesRead);
			}
			
			if(htmlresponse!=null)
				EUMLog.log(mod, "["+this.monitorid+"] :"+": Html Response Length="+htmlresponse.length());
		}
		catch (Exception e) {
			EUMLog.log(mod, "["+this.monitorid+"] :"+": Exception while reading html response to string="+Util.getStackTrace(e));
		}
		finally {
			try{
				if(bin != null){
					bin.close();
				}
			}catch (Exception ioe) {
				EUMLog.log(mod, "["+this.monitorid+"] :"+": Error while closing the stream bin:"+ioe);
			}
			try{
				if(fin != null){
					fin.close();
				}
			}catch (Exception ioe) {
				EUMLog.log(mod, "["+this.monitorid+"] :"+": Error while closing the stream fin:"+ioe);
			}
		}
		return htmlresponse;
	}

	/******************************************************************************************************************
	 * This method is used to parse the XML response received from the XUL server
	 * and this gives the seperate properties with values as output.
	 * @param xmlResponse - xml response received from the XUL agent
	 * @return - parsed xml response.
	******************************************************************************************************************/

	private Properties parseXMLResponse(String xmlResponse)
	{
		// Counts and sizes keep -1 unless the root element reports them and the page is AVAILABLE.
		long linksCount = -1, cssCount = -1, imageCount = -1, scriptCount = -1, htmlCount = -1, othersCount = -1;
		long cssSize = -1, imageSize = -1, scriptSize = -1, htmlSize=-1, othersSize = -1, totalSize = -1;

		long startRenderTime = -1;
		long documentCompleteTime = -1;
		
		if(xmlResponse != null){
			try{
				XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(xmlResponse.getBytes()));
				XMLNode rootnode = x.getRootNode();
				if(rootnode != null){
					if(rootnode.getAttribute("availability") != null){
						// availability, responseCode and error_code overwrite the fields only when
						// the attribute is present, with the current value passed as the parse
						// fallback.
						availability = Util.parseInt((String)rootnode.getAttribute("availability"), availability);
					}
					if(rootnode.getAttribute("responseCode") != null){
						responsecode = Util.parseInt((String)rootnode.getAttribute("responseCode"), responsecode);
					}
					if(rootnode.getAttribute("error_code") != null){
						errorcode = Util.parseInt((String)rootnode.getAttribute("error_code"), errorcode);
					}
					
					if(rootnode.getAttribute("reason") != null){
						reason = Util.trim((String)rootnode.getAttribute("reason"));
					}
					// A result that is not available always ends with a non-blank reason, '-' when
					// none came; an available one always ends with an empty reason.
					if((availability != AVAILABLE)&& (reason.trim().length() <= 0)){
						reason = "-";
					}
					if(availability == AVAILABLE){
						reason = "";
						// Home pages use short names: rt, ct, fbt, dt and lt fill the DNS,
						// connection, first-byte, last-byte and response times, and srt and dct
						// the render and document-complete times. URL runs use the long names
						// below.
						if(isHomePage){
							if(rootnode.getAttribute("rt") != null){
								dnstime = Util.parseLong((String)rootnode.getAttribute("rt"),dnstime);
							}
							if(rootnode.getAttribute("ct") != null){
								connectiontime = Util.parseLong((String)rootnode.getAttribute("ct"),connectiontime);
							}
							if(rootnode.getAttribute("fbt") != null){
								firstbytetime = Util.parseLong((String)rootnode.getAttribute("fbt"),firstbytetime);
							}
							if(rootnode.getAttribute("dt") != null){
								lastbytetime = Util.parseLong((String)rootnode.getAttribute("dt"),lastbytetime);
							}
							if(rootnode.getAttribute("lt") != null){
								response_time = Util.parseLong((String)rootnode.getAttribute("lt"),lastbytetime);
							}
							if(rootnode.getAttribute("srt") != null){
								startRenderTime = Util.parseLong((String)rootnode.getAttribute("srt"),startRenderTime);
							}
							if(rootnode.getAttribute("dct") != null){
								documentCompleteTime = Util.parseLong((String)rootnode.getAttribute("dct"),documentCompleteTime);
							}
						}else if(this.isURL){
							if(rootnode.getAttribute("dnstime") != null){
								dnstime = Util.parseLong((String)rootnode.getAttribute("dnstime"),dnstime);
							}
							if(rootnode.getAttribute("connectiontime") != null){
								connectiontime = Util.parseLong((String)rootnode.getAttribute("connectiontime"),connectiontime);
							}
							if(rootnode.getAttribute("firstbytetime") != null){
								firstbytetime = Util.parseLong((String)rootnode.getAttribute("firstbytetime"),firstbytetime);
							}
							if(rootnode.getAttribute("lastbytetime") != null){
								lastbytetime = Util.parseLong((String)rootnode.getAttribute("lastbytetime"),lastbytetime);
							}
							if(rootnode.getAttribute("responseTime") != null){
								response_time = Util.parseLong((String)rootnode.getAttribute("responseTime"),response_time);
							}
							if(rootnode.getAttribute("loadtime") != null){
								load_time = Util.parseLong((String)rootnode.getAttribute("loadtime"),load_time);
								// A missing or non-positive response time is replaced by the load
								// time when that is 0 or more.
								if(response_time <= 0 && (load_time >= 0))
									response_time = load_time;
							}
							if(rootnode.getAttribute("contentLength") != null){
								contentlength = Util.parseLong((String)rootnode.getAttribute("contentLength"),contentlength);
							}
							if(rootnode.getAttribute("requestHeaders") != null){
								requestHeaders = Util.trim((String)rootnode.getAttribute("requestHeaders"),"");
							}
							if(rootnode.getAttribute("responseHeaders") != null){
								responseHeaders = Util.trim((String)rootnode.getAttribute("responseHeaders"),"");
							}
						}
						// Without a positive contentLength the HTML file's size is used;
						// File.length gives 0 for a missing file.
						if(contentlength <= 0){
							try{
								contentlength = new File(htmlResponseFilePath).length();
							}catch(Exception e){
								EUMLog.log(mod, "["+monitorid+"] : Exception while Get ContentLength from File("+htmlResponseFilePath+") : "+e);
							}
						}

						if(rootnode.getAttribute("linkscount") != null) {
							linksCount = Util.parseLong((String)rootnode.getAttribute("linkscount"),-1L);
						}
						if(rootnode.getAttribute("csscount") != null) {
							cssCount = Util.parseLong((String)rootnode.getAttribute("csscount"),-1L);
						}
						if(rootnode.getAttribute("imagescount") != null) {
							imageCount = Util.parseLong((String)rootnode.getAttribute("imagescount"),-1L);
						}
						if(rootnode.getAttribute("scriptcount") != null) {
							scriptCount = Util.parseLong((String)rootnode.getAttribute("scriptcount"),-1L);
						}
						if(rootnode.getAttribute("htmlcount") != null) {
							htmlCount = Util.parseLong((String)rootnode.getAttribute("htmlcount"),-1L);
						}
						if(rootnode.getAttribute("otherscount") != null) {
							othersCount = Util.parseLong((String)rootnode.getAttribute("otherscount"),-1L);
						}

						if(rootnode.getAttribute("csssize") != null) {
							cssSize = Util.parseLong((String)rootnode.getAttribute("csssize"),-1L);
						}
						if(rootnode.getAttribute("imagessize") != null) {
							imageSize = Util.parseLong((String)rootnode.getAttribute("imagessize"),-1L);
						}
						if(rootnode.getAttribute("scriptsize") != null) {
							scriptSize = Util.parseLong((String)rootnode.getAttribute("scriptsize"),-1L);
						}
						if(rootnode.getAttribute("htmlsize") != null) {
							htmlSize = Util.parseLong((String)rootnode.getAttribute("htmlsize"),-1L);
						}
						if(rootnode.getAttribute("otherssize") != null) {
							othersSize = Util.parseLong((String)rootnode.getAttribute("otherssize"),-1L);
						}
						if(rootnode.getAttribute("totalsize") != null) {
							totalSize = Util.parseLong((String)rootnode.getAttribute("totalsize"),-1L);
						}
					}
				}
			}catch (Exception e) {
				EUMLog.log(mod, "["+monitorid+"] : XML Response : "+xmlResponse);
				EUMLog.log(mod, "["+monitorid+"] : ParseXMLResponse : Exception : "+Util.getStackTrace(e));
			}
		}
		// Every key is always present with a Long value, which the casts in doDataCollection and
		// getURLResponseInXml rely on.
		Properties props = new Properties();
		props.put("linkscount", linksCount);
		props.put("csscount", cssCount);
		props.put("imagescount", imageCount);
		props.put("scriptcount", scriptCount);
		props.put("htmlcount", htmlCount);
		props.put("otherscount", othersCount);

		props.put("csssize", cssSize);
		props.put("imagessize", imageSize);
		props.put("scriptsize", scriptSize);
		props.put("htmlsize", htmlSize);
		props.put("otherssize", othersSize);

		props.put("totalsize", totalSize);
		
		props.put("startRenderTime", startRenderTime);
		props.put("documentCompleteTime",documentCompleteTime);
		
		return props;
	}

	private void parsePropsFile1(String filePath)
	{
		FileInputStream fis = null;

		try
		{
			// Loads the agent's props file at propsFilePath as Java properties and maps its keys
			// onto the result fields.
			Properties fileProps = new Properties();
			File propFile = new File(propsFilePath);
			fis = new FileInputStream(propFile);
			fileProps.load(fis);
			EUMLog.log(mod, "["+monitorid+"] :"+": recvd props="+fileProps);

			Object obj = fileProps.get("status");

			// status must be exactly true after trimming for AVAILABLE, which also turns retry
			// off.
			if((obj != null) && (obj.toString().trim().equals("true")))
			{
				availability = AVAILABLE;
				retry = Boolean.FALSE;
			}
			else
			{
				availability = UNAVAILABLE;
			}

			obj = fileProps.get("statuscode");
			if(obj != null)
			{
				responsecode = Util.parseInt(obj.toString(),responsecode);
			}

			// errorcode is taken from the file only for runs that are not home pages.
			if(!this.isHomePage)
			{
				obj = fileProps.get("errorcode");
				errorcode = Util.parseInt(obj.toString(),errorcode);
			}

			obj = fileProps.get("statustext");
			if(obj != null)
			{
				reason = obj.toString();
			}

			if((availability != AVAILABLE) && (reason.trim().length() <= 0)){
				reason = "-";
			}else if(availability == AVAILABLE){
				reason = "";
			}

			// Length and timing values are taken only for AVAILABLE results; otherwise they keep
			// their -1 defaults.
			obj = fileProps.get("conlength");
			if((obj != null) && (availability == AVAILABLE))
			{
				contentlength = Util.parseLong(obj.toString(),contentlength);
			}

			if(contentlength <= 0){
				try{
					contentlength = new File(this.htmlResponseFilePath).length();
				}catch(Exception e){}
			}

			obj = fileProps.get("conttype");
			if(obj != null)
				contenttype = obj.toString();

			obj = fileProps.get("responsetime");
			if((obj != null) && (availability == AVAILABLE))
			{
				response_time = Util.parseLong(obj.toString(),response_time);
			}

			obj = fileProps.get("loadtime");
			if((obj != null) && (availability == AVAILABLE))
			{
				load_time = Util.parseLong(obj.toString(),load_time);
				if(response_time <= 0 && (load_time >= 0))
					response_time = load_time;
			}
			obj = fileProps.get("firstByteTime");
			if((obj != null) && (availability == AVAILABLE))
			{
				firstbytetime = Util.parseLong(obj.toString(),firstbytetime);
			}

			obj = fileProps.get("lastByteTime");
			if((obj != null) && (availability == AVAILABLE))
			{
				lastbytetime = Util.parseLong(obj.toString(),lastbytetime);
			}

			obj = fileProps.get("connectionTime");
			if((obj != null) && (availability == AVAILABLE))
			{
				connectiontime = Util.parseLong(obj.toString(),connectiontime);
			}

			obj = fileProps.get("dnsResolveTime");
			if((obj != null) && (availability == AVAILABLE))
			{
				dnstime = Util.parseLong(obj.toString(),dnstime);
			}
		}
		catch (Exception e)
		{
			EUMLog.log(mod, "["+monitorid+"] :"+": screenshot props file Exception="+Util.getStackTrace(e));
		}
		finally
		{
			try{
				if (fis != null){
					fis.close();
				}
			}catch(Exception e){
				EUMLog.log(mod, "["+monitorid+"] :"+": Exception while closing input stream"+Util.getStackTrace(e));
			}
		}
	}

	private String getFileToStore1(ArrayList<String> fileNames)
	{
		String fileName = null;
		int filesCount = fileNames.size();
		EUMLog.log(mod, "["+monitorid+"] : Files for ZIP : count="+filesCount+", Names="+fileNames);
		// Example: ss_42_3_9.png and stat_42_3_9.json become zip_42_3_9.zip in imagesPath; a
		// failed zip gives null, so nothing is stored.
		if(filesCount == 1)
		{
			fileName = fileNames.get(0);
		}
		else if(filesCount > 1)
		{
			String zipFileName = imagesPath+"zip_"+this.monitorid+"_"+this.locationId+"_"+this.collectionTime+".zip";
			boolean zipfileStatus = Util.createZipFile(fileNames, zipFileName);
			if(zipfileStatus) {
				fileName = new String(zipFileName);
			}else{
				EUMLog.log(mod, "["+monitorid+"] : Zip File("+zipFileName+") Creation failed ");
			}
		}
		else
		{
			EUMLog.log(mod, "["+monitorid+"] : No ScreenShot Images Present");
		}
		EUMLog.log(mod, "["+monitorid+"] : File Name To Store  "+fileName);
		return fileName;
	}

	private Map getWebAppResponseInMap()
	{
		Map responsemap = new HashMap();
		try
		{
			String tmpXmlResp = "";
			// The reply is split into lines, the wrapper lines (XML declaration, RESULTS open and
			// close) are filtered out, and each remaining line is taken as one step's Url element.
			// With three lines or fewer nothing is rebuilt and only errorcode and pollstatus are
			// returned.
			String tmpUrlRespArray[] = xmlResp.split("\n");
			int seqStatus = AVAILABLE;
			if(tmpUrlRespArray.length > 3)
			{
				String urlRespArray[] = new String[tmpUrlRespArray.length-3];

				int j = 0;
				for(int i = 0; i < tmpUrlRespArray.length; i++){
					if(tmpUrlRespArray[i].contains("</RESULTS>") || tmpUrlRespArray[i].contains("<RESULTS") || tmpUrlRespArray[i].contains("?xml version=")){
						continue;
					}else{
						urlRespArray[j] = tmpUrlRespArray[i];
						j++;
					}
				}

				ArrayList<String> screenShotImageFiles = new ArrayList<String>();
				ArrayList<String> htmlResponseFiles = new ArrayList<String>();
				ArrayList<String> htmlFailedResponseFiles = new ArrayList<String>();
				JSONArray urlStatsArray = new JSONArray();
				for(int r = 0; r < urlRespArray.length; r++)
				{
					String urlResp = urlRespArray[r];
					// Attributes are found by text search with getNodeValue; a step without
					// availability or mid throws, and the outer catch returns a map with only
					// errorcode and pollstatus.
					int avail = Integer.parseInt(getNodeValue(urlResp, "availability"));
					long responseCode = Util.parseLong(getNodeValue(urlResp, "responseCode"), 0);
					long errorCode = Util.parseLong(getNodeValue(urlResp, "error_code"), 0);
					long stepId = Long.parseLong(getNodeValue(urlResp, "mid"));

					long contentLength = Util.parseLong(getNodeValue(urlResp, "contentLength"), -1);
					long responseTime = Util.parseLong(getNodeValue(urlResp, "responseTime"), -1);
					long dnsTime = Util.parseLong(getNodeValue(urlResp, "dnstime"), -1);
					long connectionTime = Util.parseLong(getNodeValue(urlResp, "connectiontime"), -1);
					long firstByteTime = Util.parseLong(getNodeValue(urlResp, "firstbytetime"), -1);
					long lastByteTime = Util.parseLong(getNodeValue(urlResp, "lastbytetime"), -1);

					String imgName = this.imagesPath+"ss_"+stepId+"_"+this.locationId+"_"+this.collectionTime+".png";
					String htmlFileName  = this.imagesPath+"hr_"+stepId+"_"+this.locationId+"_"+this.collectionTime+".html";

					// A 0 ms wait is a single immediate check; step files are named by step id,
					// such as ss_stepId_locid_ct.png and hr_stepId_locid_ct.html.
					boolean isImageFileCreated = waitForFile(imgName,0);
					if(isImageFileCreated) {
						EUMLog.log(mod, "["+monitorid+"] : SEQ : DOWN Urlid="+stepId+", Image("+imgName+") added to List");
						screenShotImageFiles.add(imgName);
					}

					boolean htmlFileCreated = waitForFile(htmlFileName,0L);
					if(htmlFileCreated) {
						EUMLog.log(mod, "["+monitorid+"] : SEQ : UP Urlid="+stepId+", Image("+htmlFileName+") added to List");
						htmlResponseFiles.add(htmlFileName);
					}

					// Content-check outcomes come from the agent's attributes on the step. The
					// shared fields are reused per step and cleared at the end of each iteration,
					// so one step's failure is not reported for the next.
					if(avail == AVAILABLE)
					{
						isAvailabilityStringConfigured = Boolean.parseBoolean(getNodeValue(urlResp, "acontentcheck","false"));
						availableFailedString = getNodeValue(urlResp, "accStr","");

						isUnAvailabilityStringConfigured = Boolean.parseBoolean(getNodeValue(urlResp, "ucontentcheck","false"));
						unAvailableFailedString = getNodeValue(urlResp, "uccStr","");

						regExStatus = Boolean.parseBoolean(getNodeValue(urlResp, "regex_check","false"));

						if(((isAvailabilityStringConfigured)&&(availableFailedString.length() > 0)) ||
								((isUnAvailabilityStringConfigured)&&(unAvailableFailedString.length() > 0)) || (regExStatus))
						{
							EUMLog.log(mod, monitorid+" : SEQ Content Check Failed for Step("+stepId+"), AvailFailedString="+availableFailedString+", unAvailFailedString="+unAvailableFailedString);
							if(htmlFileCreated)
								htmlFailedResponseFiles.add(htmlFileName);
						}
						// seqStatus is overwritten on every step, so after the loop it holds the
						// last step's availability.
						seqStatus = AVAILABLE;

					}
					else
					{
						seqStatus = UNAVAILABLE;
					}
					
					// Placeholders the agent left are filled or blanked; $MD5_STATUS$ gets
					// md5String, which stays empty on this path because doDataCollection skips the
					// content checks for sequences.
					urlResp = Util.findReplace(urlResp, "$LOCATION_ID$", Util.escapeXML(locationId));
					urlResp = Util.findReplace(urlResp, "$MD5_STATUS$", Util.escapeXML(md5String));
					urlResp = Util.findReplace(urlResp, "$ACCHECK_STATUS$", "");
					urlResp = Util.findReplace(urlResp, "$ACCSTR_STATUS$", "");
					urlResp = Util.findReplace(urlResp, "$UCCHECK_STATUS$", "");
					urlResp = Util.findReplace(urlResp, "$UCCSTR_STATUS$", "");
					urlResp = Util.findReplace(urlResp, "$REGEX_CHECK_STATUS$", "");
					urlResp = Util.findReplace(urlResp, "$RESOLVED_IP$", "");
					urlResp = Util.findReplace(urlResp, "$RESPONSE_HEADERS$", "");
					tmpXmlResp = tmpXmlResp+urlResp+"\n";

					JSONObject urlStats = new JSONObject();
					urlStats.put("avail", avail);
					urlStats.put("url", Util.getProperty(seqURLRequestDetailsMap.get(stepId),"a",""));
					urlStats.put("timeout", Util.getProperty(seqURLRequestDetailsMap.get(stepId),"t",""));
					urlStats.put("urlSeverity", Util.getProperty(seqURLRequestDetailsMap.get(stepId),"urlSeverity",""));
					urlStats.put("responseCode", responseCode);
					urlStats.put("errorCode", errorCode);
					urlStats.put("urlid", stepId);

					if((isAvailabilityStringConfigured)&&(availableFailedString.length() > 0))
						urlStats.put("availableFailedString", availableFailedString);
					if((isUnAvailabilityStringConfigured)&&(unAvailableFailedString.length() > 0))
						urlStats.put("unAvailableFailedString", unAvailableFailedString);
					if(regExStatus) {
						urlStats.put("regExStatus", regExStatus);
						urlStats.put("regExString", Util.getProperty(seqURLRequestDetailsMap.get(stepId),"regex",""));
					}

					urlStats.put("contentLength", contentLength);
					urlStats.put("dnsTime", dnsTime);
					urlStats.put("connectionTime", connectionTime);
					urlStats.put("firstByteTime", firstByteTime);
					urlStats.put("lastByteTime", lastByteTime);
					urlStats.put("responseTime", responseTime);
					urlStatsArray.add(urlStats);

					isAvailabilityStringConfigured = Boolean.FALSE;
					availableFailedString = "";
					isUnAvailabilityStringConfigured = Boolean.FALSE;
					unAvailableFailedString = "";
					regExStatus = Boolean.FALSE;
				}
				EUMLog.log(mod, "["+monitorid+"] : Status="+seqStatus+", ScreenShotDC="+screenshotDC+", ScreenShotSize="+screenShotImageFiles.size()+", HTMLSize="+htmlFailedResponseFiles.size());
				ArrayList<String> zipFileNames = new ArrayList<String>();
				zipFileNames.addAll(screenShotImageFiles);
				zipFileNames.addAll(htmlResponseFiles);
				
				int htmlFailedFilesCount = htmlFailedResponseFiles.size();
				// Files are uploaded when screenshots were requested, the last step was down, or a
				// step with a saved HTML file failed its content check. The JSON summary holds the
				// overall status, the collection time and one entry per step.
				if(screenshotDC || seqStatus == UNAVAILABLE || (seqStatus == AVAILABLE && htmlFailedFilesCount > 0))
				{
					JSONObject dcStats = new JSONObject();
					dcStats.put("avail", seqStatus);
					dcStats.put("ct", this.collectionTime);
					dcStats.put("urlStats", urlStatsArray);
					File outFile = new File(this.jsonStatFilePath);
					FileWriter out = new FileWriter(outFile);
					out.write(dcStats.toString());
					out.close();
					zipFileNames.add(this.jsonStatFilePath);

					String fileName = getFileToStore1(zipFileNames);
					if(fileName != null && Util.trim(fileName).length() > 0)
					{
						Hashtable dfsProps = storeFileInDFS(fileName, this.monitorid, this.apiKey, this.locationId, this.remoteAgent, this.collectionTime, this.idcLocUrl);
						if(dfsProps != null && dfsProps.get("dfsBlockId") != null && dfsProps.get("dfsFilePath") != null)
						{
							this.dfsBlockId = (String)dfsProps.get("dfsBlockId");
							this.dfsFilePath = (String)dfsProps.get("dfsFilePath");
							EUMLog.log(mod, monitorid+" : File("+fileName+") Stored in DFS(Block="+this.dfsBlockId+", FileName="+this.dfsFilePath+")");
							this.isFileStoredInDFS = Boolean.TRUE;
						}
						Util.deleteFile(fileName, logger);
					}
				}

				// Every listed step file and the JSON summary are deleted here, uploaded or not.
				int filesCount = zipFileNames.size();
				for(int i = 0; i < filesCount; i++)
					deleteFile(zipFileNames.get(i));

				StringBuilder dfsdetails = null;
				if(this.isFileStoredInDFS){
					if(dfsdetails == null)
						dfsdetails = new StringBuilder();
					dfsdetails.append(" dfsbid=\"").append(this.dfsBlockId).append("\"");
					dfsdetails.append(" dfsfp=\"").append(this.dfsFilePath).append("\"");
				}

				// The reply is rebuilt with a fresh declaration and a RESULTS wrapper around the
				// rewritten step lines.
				StringBuilder xmlResponse = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
				xmlResponse.append("\n<RESULTS");
				xmlResponse.append(" mid=\"").append(this.monitorid).append("\"");
				xmlResponse.append(" locid=\"").append(this.locationId).append("\"");
				xmlResponse.append(">\n");
				xmlResponse.append(tmpXmlResp);
				xmlResponse.append("</RESULTS>");
				this.xmlResp = xmlResponse.toString();
				// dfsbid and dfsfp are inserted before the first occurrence of availability, which
				// is in the first step's element.
				if(this.xmlResp.contains("availability") && (dfsdetails!=null)){
					this.xmlResp = this.xmlResp.replaceFirst("availability", dfsdetails.toString()+" availability");
				}
				EUMLog.log(mod, "["+monitorid+"] : WEBAPP : Final XML Resp to be sent="+xmlResp);
				responsemap.put("xmlResponse", this.xmlResp);
				// Codes below 600 are cleared and pollStatus set to 1; a 5304, for example, is
				// kept and pollstatus stays 0.
				if(this.errorcode < 600){
					this.errorcode = 0;
					this.pollStatus = "1";
				}
			}
		}
		catch(Exception e){
			EUMLog.log(mod,"["+monitorid+"] : isURLSEQ excep in getResponseInMap="+e+", xmlresp="+xmlResp);
		}
		responsemap.put("errorcode", this.errorcode);
		responsemap.put("pollstatus", this.pollStatus);
		return responsemap;
	}

	private Map getHomePageResponseMap()
	{
		Map responsemap = new HashMap();
		// Only a non-blank reply is rewritten; without one the map carries just errorcode and
		// pollstatus.
		if((xmlResp != null) && (!xmlResp.trim().equals("")))
		{

			int wpa_availability = AVAILABLE;
			try
			{
				// wpa_availability falls back to AVAILABLE when the reply cannot be parsed.
				XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(xmlResp.getBytes()));
				XMLNode rootnode = x.getRootNode();
				if((rootnode != null) && (rootnode.getAttribute("availability") != null))
				{
					wpa_availability =  Util.parseInt((String)rootnode.getAttribute("availability"), AVAILABLE);
				}
			}
			catch(Exception e)
			{
				EUMLog.log(mod, "["+monitorid+"] : WPA :  Exception while Parsing the XML to get Availability : "+e);
				EUMLog.log(mod,Util.getStackTrace(e));
			}


			boolean isStatusChange = Boolean.FALSE;
			if(wpa_availability != this.wpa_CurrentStatus){
				isStatusChange = Boolean.TRUE;
			}

			// Named tokens left in the agent's XML are filled here: location, the two queue sizes
			// from QueueManager, MD5, and the content-check flags and strings, each set to false
			// or blank when that check did not fail.
			xmlResp = Util.findReplace(xmlResp, "LOCATION_ID", Util.escapeXML(String.valueOf(locationId)));
			xmlResp = Util.findReplace(xmlResp, "RBM_QUEUE_SIZE", Integer.toString(QueueManager.getInstance().getRbmQSize()));
			xmlResp = Util.findReplace(xmlResp, "WPA_QUEUE_SIZE", Integer.toString(QueueManager.getInstance().getWPAQSize()));

			if(ismd5ContentConfigured && (md5String.length() > 0))
			{
				xmlResp = Util.findReplace(xmlResp, "MD5_CONTENT", Util.escapeXML(String.valueOf(md5String)));
			}
			else
			{
				xmlResp = Util.findReplace(xmlResp, "MD5_CONTENT", Util.escapeXML(String.valueOf("")));
			}

			if((isAvailabilityStringConfigured)&&(availableFailedString.length() > 0))
			{

				xmlResp = Util.findReplace(xmlResp, "ACC_STATUS", Util.escapeXML(String.valueOf(Boolean.TRUE)));
				xmlResp = Util.findReplace(xmlResp, "ACC_STR", Util.escapeXML(String.valueOf(availableFailedString)));
			}
			else
			{
				xmlResp = Util.findReplace(xmlResp, "ACC_STATUS", Util.escapeXML(String.valueOf(Boolean.FALSE)));
				xmlResp = Util.findReplace(xmlResp, "ACC_STR", Util.escapeXML(String.valueOf("")));
			}

			if((isUnAvailabilityStringConfigured)&&(unAvailableFailedString.length() > 0))
			{

				xmlResp = Util.findReplace(xmlResp, "UCC_STATUS", Util.escapeXML(String.valueOf(Boolean.TRUE)));
				xmlResp = Util.findReplace(xmlResp, "UCC_STR", Util.escapeXML(String.valueOf(unAvailableFailedString)));
			}
			else
			{
				xmlResp = Util.findReplace(xmlResp, "UCC_STATUS", Util.escapeXML(String.valueOf(Boolean.FALSE)));
				xmlResp = Util.findReplace(xmlResp, "UCC_STR", Util.escapeXML(String.valueOf("")));
			}

			// REGEX_STATUS is handled before REGEX, whose text is contained in it.
			if((regExStatus)&&(regExString.length() > 0))
			{

				xmlResp = Util.findReplace(xmlResp, "REGEX_STATUS", Util.escapeXML(String.valueOf(Boolean.TRUE)));
				xmlResp = Util.findReplace(xmlResp, "REGEX", Util.escapeXML(String.valueOf(regExString)));
			}
			else
			{
				xmlResp = Util.findReplace(xmlResp, "REGEX_STATUS", Util.escapeXML(String.valueOf(Boolean.FALSE)));
				xmlResp = Util.findReplace(xmlResp, "REGEX", Util.escapeXML(String.valueOf("")));
			}

			StringBuilder dfsdetails = null;
			if(this.isFileStoredInDFS){
				if(dfsdetails == null)
					dfsdetails = new StringBuilder();
				dfsdetails.append(" dfsbid=\"").append(this.dfsBlockId).append("\"");
				dfsdetails.append(" dfsfp=\"").append(this.dfsFilePath).append("\"");
			}
			// DFS details go before the first availability attribute, or before colltime= when the
			// reply has no availability.
			if((dfsdetails != null) && xmlResp.contains("availability")){
				xmlResp = xmlResp.replaceFirst("availability", dfsdetails.toString()+" availability");
			}else if((dfsdetails != null) && xmlResp.contains("colltime=")){
				xmlResp = xmlResp.replaceFirst("colltime=", dfsdetails.toString()+" colltime=");
			}

			EUMLog.log(mod, "["+monitorid+"] : WPA : Final XML Resp to be sent="+xmlResp);

			responsemap.put("xmlResponse", xmlResp);
			// The page load time is added only when curPollPageLoadTime finds a response code from
			// 1 to 599 and an lt value; that call can also set availability to UNAVAILABLE for
			// codes of 400 and above.
			Long curPollPageLoadTime = curPollPageLoadTime(xmlResp);
			if(curPollPageLoadTime != null){
				responsemap.put("curPollPageLoadTime", curPollPageLoadTime);
			}
		}
		// Applied even when no reply was received, so a run that failed with a code below 600 is
		// still reported as polled.
		if(this.errorcode < 600){
			this.errorcode = 0;
			this.pollStatus = "1";
		}
		responsemap.put("errorcode", this.errorcode );
		responsemap.put("pollstatus", this.pollStatus);
		return responsemap;
	}

	private Map getResponseInMap()
	{
		Map responsemap = null;
		// Precedence: URL-SEQ first, then HOMEPAGE, then every other type, including URL and
		// SCREENSHOT.
		if (this.isURLSEQ)
		{
			responsemap = getWebAppResponseInMap();
		}
		else if (this.isHomePage)
		{
			responsemap = getHomePageResponseMap();
		}
		else
		{
			responsemap = getScreenShotResponseInMap();
		}
		return responsemap;
	}


	private void setHomePageAvailability(String response)
	{
		// Only ever raises availability: a numeric rc from 1 to 399 sets AVAILABLE, anything else
		// keeps the value from parseXMLResponse. Example: rc=301 gives AVAILABLE; rc=503 or a
		// missing rc changes nothing. A non-numeric rc throws and is only logged.
		Long responseCode = null;
		if(response == null)
			return;
		try
		{
			XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(response.getBytes()));
			XMLNode rootnode = x.getRootNode();
			if(rootnode != null)
			{
				Object obj = rootnode.getAttribute("rc");
				if(obj != null && (obj.toString().trim().length()>0))
					responseCode = Long.parseLong(obj.toString());

				obj = rootnode.getAttribute("lt");
				if ((responseCode != null && responseCode < 400 && responseCode != 0))
					this.availability = AVAILABLE;
			}
		}
		catch(Exception e)
		{
			EUMLog.log(mod, "["+monitorid+"] :setHomePageAvailability Excep="+e);
		}
		EUMLog.log(mod, "["+monitorid+"] :responseCode="+responseCode);
	}

	private Long curPollPageLoadTime(String response){
		// Reads rc and lt from the root element. An rc of 400 or more sets availability to
		// UNAVAILABLE as a side effect; lt is returned only when 0 < rc < 600. Example: rc=200
		// with lt=1834 returns 1834; rc=0 returns null.
		Long responseCode = null;
		Long responseTime = null;
		if(response == null)
			return null;
		try
		{
			XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(response.getBytes()));
			XMLNode rootnode = x.getRootNode();
			if(rootnode != null)
			{
				Object obj = rootnode.getAttribute("rc");
				if(obj != null && (obj.toString().trim().length()>0))
					responseCode = Long.parseLong(obj.toString());

				obj = rootnode.getAttribute("lt");
				if ((responseCode != null && responseCode >= 400))
					this.availability = UNAVAILABLE;

				if ((responseCode != null && responseCode < 600 && responseCode > 0) && (obj != null && obj.toString().trim().length()>0))
				{
					responseTime = Long.parseLong(obj.toString());
					return responseTime;
				}
			}
		}
		catch(Exception e)
		{
			EUMLog.log(mod, "["+monitorid+"] :curPollPageLoadTime Excep="+e);
		}
		EUMLog.log(mod, "["+monitorid+"] :responseCode="+responseCode+" , responseTime="+responseTime);
		return responseTime;
	}


	private Map getScreenShotResponseInMap()
	{
		Map response = new HashMap();
		try
		{
			// Flat map of string values for single URL and screenshot runs; optional keys appear
			// only for checks that were configured.
			response.put("availability", String.valueOf(availability));
			response.put("reason",Util.trim(reason));
			response.put("responsetime", String.valueOf(response_time));
			response.put("loadtime", String.valueOf(load_time));
			response.put("dnstime", String.valueOf(dnstime));
			response.put("connectiontime", String.valueOf(connectiontime));
			response.put("firstbytetime", String.valueOf(firstbytetime));
			response.put("lastbytetime", String.valueOf(lastbytetime));
			response.put("mid", String.valueOf(monitorid));
			response.put("responsecode", String.valueOf(responsecode));
			response.put("error_code", String.valueOf(errorcode));
			response.put("colltime", String.valueOf(collectionTime));
			response.put("headcontentlength", String.valueOf(contentlength));
			// The failure strings and MD5 are trimmed here, before they go into both the map and
			// the XML that getResponseInXml builds.
			availableFailedString = Util.trim(availableFailedString);
			unAvailableFailedString = Util.trim(unAvailableFailedString);
			md5String = Util.trim(md5String);

			if(ismd5ContentConfigured)
				response.put("md5String", md5String);

			if(isRegExConfigured)
			{
				response.put("regExStatus", String.valueOf(regExStatus));
				if(regExStatus)
					response.put("regExString", String.valueOf(regExString));
			}
			if(isAvailabilityStringConfigured)
			{
				response.put("availableFailedString", availableFailedString);
			}
			if(isUnAvailabilityStringConfigured)
				response.put("unAvailableFailedString", unAvailableFailedString);

			response.put("locationId", String.valueOf(locationId));
			if(this.isFileStoredInDFS){
				response.put("dfsbid",  String.valueOf(this.dfsBlockId));
				response.put("dfsfp",  String.valueOf(this.dfsFilePath));
			}
			// getResponseInXml fills xmlresponse and urlXmlresponse, so it must run before they
			// are put into the map.
			getResponseInXml();
			EUMLog.log(mod, "["+monitorid+"] : URL : Final XML Resp to be sent="+xmlresponse);
			response.put("xmlResponse", xmlresponse);
			response.put("UrlXmlresponse", urlXmlresponse);
			if(this.errorcode < 600){
				this.errorcode = 0;
				this.pollStatus = "1";
			}
			response.put("errorcode", this.errorcode);
			response.put("pollstatus", this.pollStatus);
		}
		catch(Exception e)
		{
			EUMLog.log(mod, "["+monitorid+"] :"+": Exception ="+e+",response="+response);
		}
		return response;
	}

	private ArrayList<String> getStrings(String availbilitycontent)
	{
		// Splits on spaces outside double quotes; a quoted run stays whole and a backslash before
		// a quote adds a literal quote. opendoublequotes true means outside quotes: an opening
		// quote flushes any pending word, and the closing quote only flips the flag, so the next
		// outside space flushes the quoted text. Example: foo "bar baz" qux gives foo, bar baz and
		// qux.
		char[] arr = availbilitycontent.toCharArray();
		boolean opendoublequotes = Boolean.TRUE;
		String temp = "";
		ArrayList<String> list = new ArrayList<String>();
		for(int k = 0; k < arr.length;k++)
		{
			char c = arr[k];

			if((c == '\\') && (arr[(k+1)] == '"'))
			{
				char tempchar = arr[(k+1)];
				temp += String.valueOf(tempchar);
				k++;
			}
			else
			{
				if((c != '"') && (c != ' '))
				{
					temp += String.valueOf(c);

				}
				if(c == '"')
				{
					if(opendoublequotes)
					{
						opendoublequotes = Boolean.FALSE;
						if(!temp.trim().equals(""))
						{
							list.add(temp.trim());
							temp = "";
						}
					}
					else
					{
						opendoublequotes = Boolean.TRUE;
					}
				}
				else if(c == ' ')
				{
					if(opendoublequotes)
					{
						if(!temp.trim().equals(""))
						{
							list.add(temp.trim());
							temp = "";
						}
					}
					// The space is appended even outside quotes, but trimming when the word is
					// flushed removes it again.
					temp += String.valueOf(c);
				}
			}
		}
		// Flushes the last word; empty words never enter the list.
		if(!temp.trim().equals(""))
		{
			list.add(temp.trim());
			temp = "";
		}
		return list;
	}
	private void getResponseInXml()
	{

		// Wraps the single Url element in a declaration and a RESULTS element carrying mid and
		// locid; the bare element is also kept in urlXmlresponse for the UrlXmlresponse key.
		urlXmlresponse = getURLResponseInXml();
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
		sb.append("\n<RESULTS");
		sb.append(" mid=\"").append(String.valueOf(monitorid)).append("\"");
		sb.append(" locid=\"").append(String.valueOf(locationId)).append("\"");
		sb.append(">");
		sb.append(urlXmlresponse);
		sb.append("\n</RESULTS>");
		xmlresponse = sb.toString();
	}

	private String getURLResponseInXml()
	{
		// Builds one self-closing Url element from the result fields. The content-check attributes
		// are always present and are set to true with the failing text only when that check was
		// configured and failed.
		StringBuilder sb = new StringBuilder("\n<Url");
		sb.append(" locid=\"").append(String.valueOf(locationId)).append("\"");
		sb.append(" mid=\"").append(String.valueOf(monitorid)).append("\"");

		if(ismd5ContentConfigured && (md5String.length() > 0))
			sb.append(" md5=\"").append(md5String).append("\"");
		else
			sb.append(" md5=\"").append("").append("\"");

		if((isAvailabilityStringConfigured)&&(availableFailedString.length() > 0))
		{
			sb.append(" acontentcheck=\"").append(String.valueOf(Boolean.TRUE)).append("\"");
			sb.append(" accStr=\"").append(Util.escapeXML(availableFailedString)).append("\"");
		}
		else
		{
			sb.append(" acontentcheck=\"").append(String.valueOf(Boolean.FALSE)).append("\"");
			sb.append(" accStr=\"").append("").append("\"");
		}

		if((isUnAvailabilityStringConfigured)&&(unAvailableFailedString.length() > 0))
		{
			sb.append(" ucontentcheck=\"").append(String.valueOf(Boolean.TRUE)).append("\"");
			sb.append(" uccStr=\"").append(Util.escapeXML(unAvailableFailedString)).append("\"");
		}
		else
		{
			sb.append(" ucontentcheck=\"").append(String.valueOf(Boolean.FALSE)).append("\"");
			sb.append(" uccStr=\"").append("").append("\"");
		}

		sb.append(" availability=\"").append(String.valueOf(availability)).append("\"");
		sb.append(" responseCode=\"").append(String.valueOf(responsecode)).append("\"");
		sb.append(" error_code=\"").append(String.valueOf(this.errorcode)).append("\"");
		sb.append(" responseTime=\"").append(String.valueOf(response_time)).append("\"");
		sb.append(" loadtime=\"").append(String.valueOf(load_time)).append("\"");
		sb.append(" dnstime=\"").append(String.valueOf(dnstime)).append("\"");
		sb.append(" connectiontime=\"").append(String.valueOf(connectiontime)).append("\"");
		sb.append(" firstbytetime=\"").append(String.valueOf(firstbytetime)).append("\"");
		sb.append(" lastbytetime=\"").append(String.valueOf(lastbytetime)).append("\"");

		sb.append(" REASON=\"").append(Util.escapeXML(this.reason)).append("\"");

		sb.append(" regex_check=\"").append(String.valueOf(regExStatus)).append("\"");
		if((regExStatus)&&(regExString.length() > 0))
			sb.append(" regex=\"").append(Util.escapeXML(regExString)).append("\"");
		else
			sb.append(" regex=\"").append("").append("\"");

		if((requestHeaders != null)&&(requestHeaders.trim().length() > 0)){
			sb.append(" requestHeaders=\"").append(Util.escapeXML(requestHeaders)).append("\"");
		}
		if((responseHeaders != null)&&(responseHeaders.trim().length() > 0)){
			sb.append(" responseHeaders=\"").append(Util.escapeXML(responseHeaders)).append("\"");
		}

		sb.append(" contentLength=\"").append(String.valueOf(contentlength)).append("\"");
		if(this.isFileStoredInDFS){
			sb.append(" dfsbid=\"").append(this.dfsBlockId).append("\"");
			sb.append(" dfsfp=\"").append(this.dfsFilePath).append("\"");
		}

		sb.append(" ct=\"").append(String.valueOf(collectionTime)).append("\"");

		// Counts and sizes are added only when xmlProps exists; runs that ended early through
		// doRetry never set it.
		if(xmlProps != null)
		{
			sb.append(" linkscount=\"").append(String.valueOf((Long)xmlProps.get("linkscount"))).append("\"");
			sb.append(" csscount=\"").append(String.valueOf((Long)xmlProps.get("csscount"))).append("\"");
			sb.append(" imagescount=\"").append(String.valueOf((Long)xmlProps.get("imagescount"))).append("\"");
			sb.append(" scriptcount=\"").append(String.valueOf((Long)xmlProps.get("scriptcount"))).append("\"");
			sb.append(" htmlcount=\"").append(String.valueOf((Long)xmlProps.get("htmlcount"))).append("\"");
			sb.append(" otherscount=\"").append(String.valueOf((Long)xmlProps.get("otherscount"))).append("\"");

			sb.append(" csssize=\"").append(String.valueOf((Long)xmlProps.get("csssize"))).append("\"");
			sb.append(" imagessize=\"").append(String.valueOf((Long)xmlProps.get("imagessize"))).append("\"");
			sb.append(" scriptsize=\"").append(String.valueOf((Long)xmlProps.get("scriptsize"))).append("\"");
			sb.append(" htmlsize=\"").append(String.valueOf((Long)xmlProps.get("htmlsize"))).append("\"");
			sb.append(" otherssize=\"").append(String.valueOf((Long)xmlProps.get("otherssize"))).append("\"");

			sb.append(" totalsize=\"").append(String.valueOf((Long)xmlProps.get("totalsize"))).append("\"");
		}
		// closing Tag
		sb.append("/>");
		return sb.toString();
	}


	/**************************************************************************
	* This method is calling doResponseCheck method to perform availability check.
	**************************************************************************/

	private void doAvailabilityCheck()
	{
		// matchStrings is shared with doUnAvailabilityCheck, so each check points it at its own
		// list just before calling doResponseCheck.
		this.matchStrings = new ArrayList<String>();
		this.matchStrings = availableMatchStrings;
		if(isAvailabilityStringConfigured)
		{
			doResponseCheck(Boolean.TRUE);
		}
	}


	/*************************************************************************************************
	 * This method is used for performing different tasks like, conatinscheck and notcontainscheck
	 * @param equalitycheck - which validation must be done.
	*************************************************************************************************/

	private void doResponseCheck(boolean equalitycheck)
	{
		int stringcheckCount = this.matchStrings.size();
		// Runs only for an AVAILABLE page with at least one string, and stops at the first hit:
		// for the required list the first string absent from the page is recorded, for the
		// forbidden list the first one found. Example: required Welcome and Login, page holding
		// only welcome, case-insensitive: availableFailedString becomes login, in lower case.
		if((this.htmlresponse != null) && (availability == AVAILABLE) && (stringcheckCount > 0))
			try
			{
				for (int i = 0; i < stringcheckCount; i++)
				{
					String temp = this.matchStrings.get(i);
					String resp = this.htmlresponse;
					// Any value other than 1 lowercases both the page and the string.
					if(this.caseSensitive != 1){
						resp = this.htmlresponse.toLowerCase();
						temp = temp.toLowerCase();
					}
					if (resp.indexOf(temp) == -1 && equalitycheck)
					{
						availableFailedString = temp;
						break;
					}
					if (resp.indexOf(temp) != -1 && !equalitycheck){
						unAvailableFailedString = temp;
						break;
					}
				}
			}
			catch (Exception e) {
				EUMLog.log(mod, "["+monitorid+"] :"+" : Exception occured While Do Response Check");
			}
	}

	/**************************************************************************
	* This method is calling doResponseCheck method to perform unAvailability check
	***************************************************************************/

	private void doUnAvailabilityCheck()
	{
		this.matchStrings = new ArrayList<String>();
		this.matchStrings = this.unAvailableMatchStrings;
		if(isUnAvailabilityStringConfigured)
		{
			doResponseCheck(Boolean.FALSE);
		}
	}

	/***************************************************************************************
	 * This method is for doing Reg Expression check for the required webpage.
	 * It will take the regular Expression and it will match with the htmlResponse.
	 * If the matches are success then regExStatus will be false. If failed, then it will be true
	***************************************************************************************/
	private void doRegExCheck()
	{
		if ((htmlresponse != null) && (isRegExConfigured) && (availability == AVAILABLE))
		{
			try
			{
				// find searches anywhere in the page, so a match on any substring passes; an
				// invalid pattern is logged and counted as passing.
				Pattern p = Pattern.compile(regExString);
				Matcher m = p.matcher(htmlresponse);
				if(m.find() == Boolean.TRUE.booleanValue())
				{
					regExStatus = Boolean.FALSE;
				}
				else
				{
					EUMLog.log(mod, "["+monitorid+"] :"+" : The given regular Expression - \""+regExString+"\" doesnt Match");
					regExStatus = Boolean.TRUE;
				}
			}
			catch(Exception e)
			{
				EUMLog.log(mod, "["+monitorid+"] :"+" : Exception occured While matching regular Expression - \""+regExString);
				regExStatus = Boolean.FALSE;
			}
		}
	}

	/****************************************************************************************************************************
	 * This method computes the MD5 digest of the html response and stores it in md5String.
	***************************************************************************************************************************/

	private void updateMD5String()
	{
		if((htmlresponse != null) && (ismd5ContentConfigured) && (availability == AVAILABLE))
			try
			{
				// Digest of the page text encoded with the platform charset, written as hex per
				// byte; it is computed only when MD5 is configured and the page is AVAILABLE, and
				// a failure leaves md5String unchanged.
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(htmlresponse.getBytes());
				byte[] digest = md.digest();
				StringBuffer sbf = new StringBuffer();
				for (byte b : digest) {
					sbf.append(Integer.toHexString(b & 0xff));
				}
				md5String = sbf.toString();
			}
			catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
	}

	/************************************************************************************************
	 * This method adds the request to the queue
	 * @return the response in a given format
	************************************************************************************************/

	private Map addToQueue()
	{
		if (this.isHomePage)
		{
			// Home pages are requeued as SCREENSHOT while rmt keeps HOMEPAGE, which setProperties
			// reads back as a home page.
			this.config.put("mt", "SCREENSHOT");
			this.config.put("rmt", "HOMEPAGE");
		}
		try
		{
			qm.processRequest(this.config,true);
		}
		catch (Exception e) {
			// Only a DC_QUEUE_FULL message sets 5603; other failures leave errorcode as it was.
			if (e.getMessage().equals("DC_QUEUE_FULL")) {
				EUMLog.log(mod, "["+monitorid+"] : Exception while processing Request "+Util.getStackTrace(e));
				this.errorcode = 5603;
			}
		}
		return getResponseInMap();
	}

	private Map doRetry()
	{
		EUMLog.log(mod, "["+monitorid+"] : XULAgentRequestHandler : reached to RETRY BLOCK doRetry() errocode="+errorcode+" , retry="+retry+" , fromTools="+fromTools);
		try
		{
			// Every branch ends in getResponseInMap. Tool runs return at once and with retry off
			// the response is returned; with retry on, retry is cleared first, so a second call on
			// the same handler takes the no-retry branch.
			if(this.fromTools)
				return getResponseInMap();

			if(!this.retry)
			{
				EUMLog.log(mod, "["+monitorid+"] :"+" : "+" : RETRY="+retry+" , NO RETRY.AS IT RETRY HAS BEEN DONE ALREADY.");
				return getResponseInMap();
			}
			else
			{
				this.retry = Boolean.FALSE;
				if(this.errorcode == 5304)
				{
					EUMLog.log(mod, "["+monitorid+"] :XULAgentRequestHandler : Server was killed/crashed errorcode=DC_EOF_ERR="+errorcode);
				}else if(errorcode == 5309){
				}
			}

		}
		catch(Exception e)
		{
			EUMLog.log(mod, "["+monitorid+"] :XULAgentRequestHandler : doRetry() Exception = "+e);
		}

		return getResponseInMap();
	}

	private Hashtable storeFileInDFS(String filePath, Long monitorid, String apiKey, String locationId, boolean isRemoteAgent, String collectionTime, String idcLocUrl)
	{
		EUMLog.log(mod, "["+monitorid+"] :XULAgentRequestHandler :Going to storeFileInDFS "+
				"apiKey=*****"+", monitorid="+monitorid+"locationId="+locationId+" , filePath="+filePath);
		// Returns an empty table when the file is missing or empty or userid is not positive, null
		// when the remote side reports failed, and otherwise the block id and path that were
		// found.
		Hashtable dfsDets = new Hashtable();
		File f = null;
		HttpClientInterface con = null;
		try
		{
			f = new File(filePath);
			if(f.exists() && f.length() > 0)
			{
				EUMLog.log(mod, "["+monitorid+"] :XULAgentRequestHandler :,File Dets-->absPath="+f.getAbsolutePath()+", name="+f.getName()+
						" , path="+f.getPath()+" , LEN="+f.length()+" , ToStr="+f.toString()+", exists="+f.exists()+
						", parentFile="+f.getParentFile()+",absFile="+f.getAbsoluteFile()+" , URI="+f.toURI()+" , URL="+f.toURL());
				if(this.userid > 0)
				{
					if(!isRemoteAgent)
					{
						// The local store path is monitorid/screenshots/, or
						// monitorid/htmlresponse/ for .html files; zip, png and json files all go
						// under screenshots.
						String fp = "screenshots";
						if(f.getName().endsWith(".html")){
							fp = "htmlresponse";
						}
						String dfPath = monitorid+File.separator+fp+File.separator;
						// DFSUtil is keyed by the user id as text; its blockID and filePath
						// entries become dfsBlockId and dfsFilePath.
						Hashtable<String,String> dfsresp = DFSUtil.storeFileInDFS(String.valueOf(this.userid), dfPath, f);
						EUMLog.log(mod, "["+monitorid+"] :XULAgentRequestHandler : DFS STORE RESP="+dfsresp);
						Object obj = null;
						obj = dfsresp.get("blockID");
						if(obj != null){
							dfsDets.put("dfsBlockId",  obj.toString());
						}
						obj = dfsresp.get("filePath");
						if(obj != null){
							dfsDets.put("dfsFilePath",  obj.toString());
						}
					}
					else
					{
						// Remote agents post the file as multipart with five form fields; the part
						// name follows the extension: .png gives IMG_FILE, .zip ZIP_FILE, anything
						// else HTML_RESP_FILE.
						NVPair[] formelements = new NVPair[5];
						formelements[0] = new NVPair("APIKEY", apiKey);
						formelements[1] = new NVPair("USERID", String.valueOf(this.userid));
						formelements[2] = new NVPair("MONITORID", monitorid+"");
						formelements[3] = new NVPair("LOCATIONID", locationId+"");
						formelements[4] = new NVPair("COLL_TIME", collectionTime+"");

						String multipartFileName = "HTML_RESP_FILE";
						if(f.getName().endsWith(".png"))
							multipartFileName = "IMG_FILE";
						else if(f.getName().endsWith(".zip"))
							multipartFileName = "ZIP_FILE";

						MultipartNVPair[] multipart = new MultipartNVPair[1];
						multipart[0] = new MultipartNVPair(multipartFileName, f);

						con = new HttpConnection(idcLocUrl);
						con.setSOTimeOut(120);
						con.setContext("default");
						con.setTimeout(30000L);

						NVPair nocacheNVpair = new NVPair("Pragma", "no-cache");
						NVPair[] headers = { nocacheNVpair };

						EUMLog.log(mod, "["+monitorid+"] :XULAgentRequestHandler : just before posting -->LocUrl="+idcLocUrl+", formelements="+formelements+",headers="+headers);

						Response rsp = null;
						rsp = con.PostMultipart(idcLocUrl, formelements, multipart, headers);
						if(rsp != null)
						{
							byte[] wbresponse = rsp.getData();
							if(wbresponse != null)
							{
								EUMLog.log(mod, "["+monitorid+"] :XULAgentRequestHandler : RECVD="+wbresponse+",STR="+rsp.toString());
								String xmlResp = new String(wbresponse);
								EUMLog.log(mod, "["+monitorid+"] :XULAgentRequestHandler : STRNG RESP from ReceiveMultiPartServlet ="+xmlResp);
								if(xmlResp != null)
								{
									// The reply must start with an XML declaration; otherwise
									// nothing is recorded and the empty table is returned.
									if(!xmlResp.startsWith("<?xml"))
									{
										EUMLog.log(mod, "["+monitorid+"] :XULAgentRequestHandler : <?xml tag is not present in reponse="+xmlResp+"\n. So Returned Back in getDFSDetails");
									}
									else
									{
										XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(xmlResp.getBytes()));
										XMLNode rootnode = x.getRootNode();
										// A failed attribute means the upload was rejected: null
										// is returned, and the finally block still deletes the
										// file and shuts the connection.
										if(rootnode.getAttribute("failed") != null)
										{
											String reason = rootnode.getAttribute("failed_reason").toString();
											if(reason != null)
												EUMLog.log(mod, "["+monitorid+"] :XULAgentRequestHandler :File saving Failed. Reason="+reason);
											return null;
										}
										else
										{
											// The values come from the dfsbid and dfsfp
											// attributes; string concatenation turns an absent
											// attribute into the text null.
											String montId = ""+rootnode.getAttribute("mid");
											String dfsFilePath = ""+rootnode.getAttribute("dfsfp");
											String dfsBlockId = ""+rootnode.getAttribute("dfsbid");
											EUMLog.log(mod, "["+monitorid+"] :XULAgentRequestHandler : dddddddddfsFilePath="+dfsFilePath+", dfsBlockId="+dfsBlockId);
											dfsDets.put("dfsBlockId", dfsBlockId);
											dfsDets.put("dfsFilePath", dfsFilePath);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			EUMLog.log(mod, "["+monitorid+"] :XULAgentRequestHandler :Exception while storeHtmlResponseInDFS="+e);
			EUMLog.log(mod, Util.getStackTrace(e));
		}
		finally
		{
			// The source file is deleted in every case, stored or not, so callers cannot use it
			// after this call.
			try{
				if(f != null){
					f.delete();
				}
			}catch(Exception e){
				EUMLog.log(mod, "["+monitorid+"] :XULAgentRequestHandler :Exception while deleting file="+Util.getStackTrace(e));
			}
			try{
				if(con != null){
					con.shutdown("default");
				}
			}catch(Exception e){
				EUMLog.log(mod, "["+monitorid+"] :XULAgentRequestHandler :Exception while Closing Connection. Exp="+Util.getStackTrace(e));
			}
		}
		return dfsDets;
	}
}
