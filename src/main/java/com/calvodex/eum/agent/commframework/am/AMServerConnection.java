/*
 * Registers this agent with each configured application server, then keeps polling each server for
 * monitor configuration and agent updates and posts collected reports to it. The instance started
 * as the module reads conf/AppServer.xml and creates one child connection per server entry; each
 * child runs startAgent on its own thread. startAgent logs in and registers the agent, retrying
 * every two minutes, and only then builds a data task and a report task. Both tasks are scheduled
 * on a schedule manager keyed by the server's host and port. agentID is learned from the
 * registration reply and sent with every later request through getDefaultParams, so registration
 * must succeed before the tasks run. updateSendMail keeps a failing retry loop from mailing more
 * than once.
 */
package com.calvodex.eum.agent.commframework.am;

import com.calvodex.eum.agent.commframework.AgentUpdator;
import com.calvodex.eum.agent.commframework.ReportCollector;
import com.calvodex.eum.agent.commframework.URLConnector;
import com.calvodex.eum.agent.schedulingframework.SchedulerInterface;
import com.calvodex.eum.agent.startup.ServerInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.util.XMLParser;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Logger;

public class AMServerConnection implements ServerInterface {
	public ObjectHolder objectHolder = ObjectHolder.getInstance();
	/**
	 * The server entry from AppServer.xml; getProperty reads host, port, protocol, username,
	 * password and pollingtime from it.
	 */
	public Hashtable properties = new Hashtable();
	public String status = "";
	boolean isHttps = false;
	/**
	 * 60000 ms by default; setProperties replaces it with the entry's pollingtime value.
	 */
	long pollInterval = 1000 * 60;
	int maxRetries = 1;
	String httpMethod = "GET";
	String session = "";
	String referer = "";
	String error = "";
	/**
	 * Stays empty until a registration reply carries AGENTID, and is emptied again when the server
	 * reports the agent as missing.
	 */
	String agentID = "";
	String agentName = "localhost";
	String agentIP = "";
	Logger log = null;
	Logger reportlog = null;
	String method = "";
	URLConnector conn = null;
	AMDataThread dataThread = null;
	AMReportThread reportThread = null;
	String module = "AGENT";
	String agentPort = "9999";
	/**
	 * Set after a failure mail is sent, so the retry loop in startAgent mails once per run of
	 * failures; a successful registration clears it.
	 */
	public boolean updateSendMail = false;
	/** The connections this module started, one per server of conf/AppServer.xml. */
	ArrayList<AMServerConnection> servers = new ArrayList<AMServerConnection>();
	/**
	 * Set once startServer finishes, even when AppServer.xml was not found and no connection was
	 * created.
	 */
	boolean started = false;

	public AMServerConnection() {
		try {
			agentName = ObjectHolder.getAgentName();
			agentIP = ObjectHolder.getAgentIP();
			agentPort = System.getProperty("eum.http.port");
			// A null, empty or non-integer eum.http.port falls back to 9999; for example "abc"
			// makes parseInt throw and the catch sets 9999.
			if (agentPort != null) {
				if (!agentPort.equalsIgnoreCase("")) {
					try {
						Integer.parseInt(agentPort);
					}
					catch (Exception ex) {
						agentPort = "9999";
					}
				}
				else {
					agentPort = "9999";
				}
			}
			else {
				agentPort = "9999";
			}

		}
		catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Module start (modules.conf key APPMANAGER): one connection per server of conf/AppServer.xml,
	 * each on its own thread, because startAgent retries until the server takes the agent.
	 */
	@Override
	public void startServer(String[] args) throws Exception {
		// The parser returns a map from server id to that server's detail table; null is taken to
		// mean the file is absent.
		HashMap idVsDetails = XMLParser.parseAPPServer(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "AppServer.xml");
		if (idVsDetails == null) {
			EUMLog.log(module, "[ AMServerConnection ] conf/AppServer.xml not found");
		} else {
			for (Object details : idVsDetails.values()) {
				// Each server gets its own instance so agentID, the connector and the mail flag
				// are not shared between servers.
				final AMServerConnection server = new AMServerConnection();
				server.setProperties((Hashtable) details);
				servers.add(server);
				// A separate thread is needed because startAgent does not return until the server
				// accepts the agent.
				new Thread("AMServerConnection") {
					@Override
					public void run() {
						server.startAgent();
					}
				}.start();
			}
		}
		started = true;
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public void shutDown() {
		for (AMServerConnection server : servers) {
			// dataThread is only set after a successful registration, and stop dereferences it, so
			// servers that never registered are skipped here.
			if (server.dataThread != null) {
				server.stop();
			}
			// The shutdown request is sent for every server, registered or not.
			server.sendShutdownNotification();
		}
		started = false;
	}

	public String getDefaultParams() {
		String mail = "";
		// mailid is added only when the mail server properties hold toAddress; otherwise mail is
		// empty and the result ends with a bare "&".
		if (objectHolder.getMailServerProps() != null && objectHolder.getMailServerProps().containsKey("toAddress")) {
			mail = getEncodedKeyValues("mailid", objectHolder.getMailServerProps().getProperty("toAddress"));
		}
		// Produces
		// agentname=...&agentip=...&agentversion=...&agentbuildnumber=...&ppmcheck=true&agentid=...&agentport=9999&mailid=...,
		// with every value read at call time, so the current agentID and ppm flag go out.
		return getEncodedKeyValues("agentname", agentName)
				+ "&"
				+ getEncodedKeyValues("agentip", agentIP)
				+ "&"
				+ getEncodedKeyValues("agentversion", FormatUtil.getProductVersion())
				+ "&"
				+ getEncodedKeyValues("agentbuildnumber", FormatUtil.getBuildNumber())
				+ "&"
				+ getEncodedKeyValues("ppmcheck", ObjectHolder.getPpmUpdationCheck() + "")
				+ "&"
				+ getEncodedKeyValues("agentid", agentID)
				+ "&"
				+ getEncodedKeyValues("agentport", agentPort)
				+ "&"
				+ mail;
	}

	public String getEncodedKeyValues(String key, String value) {
		// Joins key and value with "=" as given, with no escaping.
		return key + "=" + value;
	}

	public void setProperties(Hashtable prop) {
		properties = prop;
		// A missing or empty pollingtime keeps the current interval; "300000" sets it to 300000.
		if (getProperty("pollingtime") != null && (!getProperty("pollingtime").equalsIgnoreCase(""))) {
			try {
				pollInterval = Long.parseLong(getProperty("pollingtime"));
			}
			catch (Exception ex) {
				EUMLog.log(module, "[ AMServerConnection ] [ setProperties ] [ Exception : Pollinterval not a long value ][ Value : "
						+ getProperty("pollingtime") + "]");
				// A non-numeric pollingtime sets the interval to 1 instead of keeping the previous
				// value.
				pollInterval = 1;
			}
		}
		// Only "https", in any case, selects https; any other value or none leaves http.
		if (getProperty("protocol") != null && getProperty("protocol").equalsIgnoreCase("https")) {
			isHttps = true;
		}
	}

	public String getProperty(String key) {
		if (properties.containsKey(key)) {
			return "" + properties.get(key);
		}
		return null;
	}

	public void startAgent() {

		registerForShutDown();
		// The properties are copied into a HashMap, which is what URLConnector and both task
		// classes take.
		HashMap prop = new HashMap();
		prop.putAll(properties);
		conn = new URLConnector(prop, "AGENT", "STARTAGENT");
		boolean updateDone = false;
		// Each pass logs in again and repeats registration until updateAgentInServer returns true.
		do {
			login(conn);
			if (updateAgentInServer(conn, getEncodedKeyValues("method", "updateagent"))) {
				updateDone = true;
				updateSendMail = false;
				dataThread = new AMDataThread(prop);
				reportThread = new AMReportThread(prop);
				try {
					// Both tasks go to the same schedule manager for this host and port, each
					// passed 0 and pollInterval.
					ObjectHolder.getInstance().getAMScheduleManager(getProperty("host"), getProperty("port"))
							.scheduleTask(dataThread, 0, pollInterval);
					ObjectHolder.getInstance().getAMScheduleManager(getProperty("host"), getProperty("port"))
							.scheduleTask(reportThread, 0, pollInterval);
				}
				catch (Exception ex) {
					EUMLog.log(module, "" + Util.getStackTrace(ex));
					ex.printStackTrace();
				}
			}
			else {
				updateDone = false;
				EUMLog.log(module, "[ Update Agent Connection Failed ][ Waiting for 2 min to retry ] ");
				try {
					// Waits 120000 ms before the next attempt; an interrupt is swallowed, so the
					// loop keeps retrying.
					Thread.sleep(2 * 60 * 1000);
				}
				catch (InterruptedException exx) {

				}

			}
		}
		while (!updateDone);
	}

	/**
	 * Posts the request and picks one branch by the first marker found in the response: an error
	 * is resent, the login screen leads to a new login, an update marker leads to download or
	 * re-registration, the missing-agent marker clears agentID, and any other non-blank text is
	 * parsed as monitor configuration.
	 */
	public void getDetails(URLConnector connector, String report) {
		try {
			connector.setMethod("POST");
			String response = connector.send(getUrl("Agent"), report);
			// "ERROR=" must occur after index 0, so a reply that begins with "ERROR=" does not
			// take this branch. The resend's reply is not examined.
			if ((response != null) && (response.startsWith("ERROR")) && (response.indexOf("ERROR=") > 0)) {
				EUMLog.log(module, "[ Error ] [ " + response + " ] [ RESENDING THE REQUEST ] [ URL  : "
						+ getUrl("Agent") + " ]");
				response = connector.send(getUrl("Agent"), report);
			}
			else if ((response != null) && (response.indexOf("Applications Manager Login Screen") > 0)) {
				login(connector);
				report = "method=checkforupdate&" + getDefaultParams();
				response = connector.send(getUrl("Agent"), report);
			}
			else if ((response != null) && (response.indexOf("UPDATEAGENT=") > 0)) {
				if ((response.indexOf("UPDATEAGENT=\"DOWNLOAD\"") > 0)) {
					downloadAndUpdateAgent(connector, "agentid=" + agentID);
				}
				else if (response.indexOf("AGENTVERSION_HIGHER") > 0) {
					// Clears the flag sent as ppmcheck; the next login sets it back to true.
					ObjectHolder.setPpmUpdationCheck(false); // No I18N
				}
			}
			else if ((response != null) && (response.indexOf("METHOD=\"UPDATEAGENT\"") > 0)) {
				EUMLog.log(module, "[DataThread - CheckForUpdate - Update the Agent ] --> " + response);
				// With sendReq false, the reply already received is parsed as a registration reply
				// instead of posting again.
				updateAgentInServer(connector, "", false, response);
				report = "method=checkforupdate&" + getDefaultParams();
			}
			else if ((response != null) && (response.indexOf("AGENT_NOT_EXISTS_IN_APPMANAGER") > 0)) {
				EUMLog.log(module, "[ Error ] [ " + response + " ] ");
				ObjectHolder
						.setErrorMessage("PROBLEM IN CONNECTING APPMANAGER- Error : Agent not Exist in AppManager - May be Deleted/Edited the ip");
				// Later requests carry an empty agentid until a registration reply supplies a new
				// one.
				agentID = "";
				Util.sendShutDownNotificationMail(null, FormatUtil.getString("eum.error.inagentexistence"), "", FormatUtil.getString("eum.error.inconnecting.apm"));
			}
			else if (!response.equals(" ") && (response.length() > 0)) {
				String status = objectHolder.getMonitorConfDetails().checkAndUpdateMonitor(response,
						getProperty("host"), getProperty("port"), "APPSERVER", new ArrayList());
				EUMLog.log(module, "STATUS OF PARSING: " + status);

				if (!status.startsWith("SUCCESS")) {
					// ask again for the configuration of the monitors that could not be parsed
					ArrayList mids = objectHolder.getMonitorConfDetails().getNoConfigList(
							getProperty("host") + "_" + getProperty("port"));
					String resids = "";
					if (mids.size() > 0) {
						for (int i = 0; i < mids.size(); i++) {
							// Ids [5, 7] give ",5,7", with a leading comma.
							resids = resids + "," + mids.get(i);
						}
					}
					// The list is cleared before the next request, so the following round collects
					// only ids that fail again.
					objectHolder.getMonitorConfDetails().removeNoConfigList(
							getProperty("host") + "_" + getProperty("port"));
					report = "method=getconfig&resids=" + resids + "&" + getDefaultParams();
					// Recurses; each reply that still fails to parse triggers another getconfig
					// request, until a parse succeeds or an exception ends it.
					getDetails(connector, report);
				}
				else {
					report = "method=checkforupdate&" + getDefaultParams();
				}
			}
		}
		catch (Exception x) {
			EUMLog.log(module, "" + Util.getStackTrace(x));
			x.printStackTrace();
		}

	}

	public void startReport(URLConnector connector, HashMap props) {
		try {
			// The report is looked up under APPSERVER_0 and this server's host_port key; an empty
			// report sends nothing.
			String report = ReportCollector.getInstance().getReportForHost("APPSERVER_0",
					getProperty("host") + "_" + getProperty("port"));
			if (!report.equalsIgnoreCase("")) {
				// Only the report XML is URL-encoded as UTF-8; the default parameters are put in
				// front of it unencoded.
				report = "method=updatereport&reportxml=" + URLEncoder.encode(report, "UTF-8");
				report = getDefaultParams() + "&" + report;

				EUMLog.log(module, "[REPORTTHREAD ] [ Available Report ] \n " + report);
				String response = "";
				if (connector == null) {
					connector = new URLConnector(props, "AGENT", "REPORTTHREAD");
				}
				connector.setMethod("POST");
				response = connector.send(getUrl("Agent"), report);
				// Any reply beginning with ERROR leads to a new login and one resend, whose reply
				// is not examined.
				if ((response != null) && (response.startsWith("ERROR"))) {
					EUMLog.log(module, "[ Error ] [ " + response + " ] [ RESENDING THE REQUEST ] [ URL  : "
							+ getUrl("Agent") + " ]");
					login(connector);

					response = connector.send(getUrl("Agent"), report);
				}
				else if ((response != null) && (response.indexOf("Applications Manager Login Screen") > 0)) {
					EUMLog.log(module, "[ Update Report ] [ Login Failed ] [ Going to Login ]: " + response + "]");
					login(connector);
					EUMLog.log(module, "[ Update Report ] [ Login DONE ] [ Going to update report ]");
					// Recurses after the login, collecting the report again.
					startReport(connector, props);
				}
				else if (!response.equals(" ") && (response.length() > 0)) {
					EUMLog.log(module, "[Update Report Response ] : " + response + "]");
				}
			}
			else {
				EUMLog.log(module, "[ No Reports Available  for " + getProperty("host") + "_" + getProperty("port")
						+ " ]");
			}
		}
		catch (Exception x) {
			EUMLog.log(module, "" + Util.getStackTrace(x));
		}
	}

	/**
	 * Primes the session with a GET, posts the credentials to j_security_check with the Agent page
	 * as referer, then sends a GET and a POST of test=test. It returns true whenever no exception
	 * is thrown; the replies are not checked.
	 */
	public boolean login(URLConnector connector) {
		try {

			ObjectHolder.getInstance().setPpmUpdationCheck(true); // No I18N
			connector.setMethod("GET"); // No I18N
			connector.send(getUrl("Agent"), " "); // No I18N

			connector.setMethod("POST"); // No I18N
			connector.setReferer(getUrl("Agent")); // No I18N
			// A missing username or password makes URLEncoder.encode throw, so login returns
			// false.
			connector.send(getUrl("j_security_check"), "j_username=" + URLEncoder.encode(getProperty("username"), "UTF-8") + "&j_password="
					+ URLEncoder.encode(getProperty("password"), "UTF-8"));// No I18N
			connector.setMethod("GET"); // No I18N
			connector.send(getUrl("Agent"), "test=test"); // No I18N
			connector.setMethod("POST"); // No I18N
			connector.send(getUrl("Agent"), "test=test"); // No I18N
			return true;
		}
		catch (Exception x) {
			error = "LOGIN_FAILED";
			EUMLog.log(module, "LOGIN_FAILED\"" + Util.getStackTrace(x));
			return false;
		}
	}

	public boolean updateAgentInServer(URLConnector connector, String rep) {
		// Builds the request from rep and posts it; used for the first registration.
		return updateAgentInServer(connector, rep, true, "");
	}

	/**
	 * With sendReq true it posts rep plus pollinterval, agentdescription and the default
	 * parameters; otherwise it parses resp as given. It returns true only when the first parsed
	 * node has AGENTID; other outcomes log, may send one failure mail, and return false.
	 */
	public boolean updateAgentInServer(URLConnector connector, String rep, boolean sendReq, String resp) {
		String response = resp;
		try {
			if (sendReq) {
				String osName = System.getProperty("os.name");
				if (osName == null) {
					osName = "";
				}
				String osArch = System.getProperty("os.arch");
				if (osArch == null) {
					osArch = "";
				}
				String osVer = System.getProperty("os.version");
				if (osVer == null) {
					osVer = "";
				}

				ObjectHolder.getInstance().getAgentProps();
				FormatUtil.getProductVersion();
				FormatUtil.getBuildNumber();

				// For rep "method=updateagent" on Linux this gives
				// method=updateagent&pollinterval=60000&agentdescription=osname
				// -Linux&agentname=....
				rep = rep + "&" + getEncodedKeyValues("pollinterval", "" + pollInterval) + "&"
						+ getEncodedKeyValues("agentdescription", "osname -" + osName) + "&" + getDefaultParams();

				connector.setMethod("POST");
				response = connector.send(getUrl("Agent"), rep);
			}
			EUMLog.log(module, "Update Agent Response  : " + response);
			if ((response != null) && (response.length() > 0)) {
				ArrayList nodes = XMLParser.parse(response);
				// Only the properties table of the first parsed node is read.
				Hashtable props = (Hashtable) ((HashMap) nodes.get(0)).get("properties");
				if ((props != null) && (props.containsKey("AGENTID"))) {
					agentID = props.get("AGENTID") + "";
					if (props.containsKey("UPDATEAGENT")) {
						String update = props.get("UPDATEAGENT") + "";
						// The "true" or "DOWNLOAD" value triggers the patch download before true
						// is returned.
						if (update != null
								&& ((update.equals("true") || (update.equals("DOWNLOAD"))))) {
							downloadAndUpdateAgent(connector, "agentid=" + agentID);
						}
					}
					return true;
				}
				else if (props.containsKey("ERROR")) {
					String reason = null;
					if (props.containsKey("REASON")) {
						reason = props.get("REASON") + "";
					}
					// The server's REASON, or null, and ERROR go into the mail only if no failure
					// mail has been sent since the last success.
					if (!updateSendMail) {
						Util.sendShutDownNotificationMail(null, reason, props.get("ERROR") + "", FormatUtil.getString("eum.error.inconnecting.apm"));
						updateSendMail = true;
					}
					EUMLog.log(module, "[AMServerConnection ] [ Problem in UpdateAgent ] ERROR : " + props.get("ERROR"));
					return false;
				}
				else {
					if (!updateSendMail) {
						Util.sendShutDownNotificationMail(null, null, FormatUtil.getString("eum.error.inconnecting.apmresponse", new String[]{response }), FormatUtil.getString("eum.error.inconnecting.apm"));
						updateSendMail = true;
					}
					EUMLog.log(module, "[AMServerConnection ] [ Problem in UpdateAgent ] " + response);
					return false;
				}
			}
			else {
				if (!updateSendMail) {
					Util.sendShutDownNotificationMail(null, null, FormatUtil.getString("eum.error.inconnecting.apmresponse", new String[]{response }), FormatUtil.getString("eum.error.inconnecting.apm"));
					updateSendMail = true;
				}
				EUMLog.log(module, "[AMServerConnection ] [ Problem in UpdateAgent ] " + response);
				return false;
			}
		}
		catch (Exception x) {
			EUMLog.log(module, "ERROR in updating the Agent Details ");
			if (!updateSendMail) {
				Util.sendShutDownNotificationMail(null, null, FormatUtil.getString("eum.error.inconnecting.apmresponse", new String[]{response }), FormatUtil.getString("eum.error.inconnecting.apm"));
				updateSendMail = true;
			}
			EUMLog.log(module, "" + Util.getStackTrace(x));
		}
		// Reached after an exception, such as a parse failure, so any failure ends in false.
		return false;
	}

	public String getUrl(String uri) {
		String url = "http";
		if (isHttps) {
			url = "https";
		}
		return url + "://" + getProperty("host") + ":" + getProperty("port") + "/" + uri;
	}

	/**
	 * Both tasks are shut down before the schedule manager for this host and port stops its
	 * threads.
	 */
	public void stop() {
		dataThread.shutDown();
		reportThread.shutDown();
		try {
			ObjectHolder.getInstance().getAMScheduleManager(getProperty("host"), getProperty("port"))
					.shutDownAllThreads();
		}
		catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Scheduled task that sends checkforupdate on every run, on a connector that logs in when the
	 * task is built, separate from startAgent's connector.
	 */
	public class AMDataThread implements SchedulerInterface, Runnable {
		HashMap config = null;
		URLConnector connector = null;
		Thread t = null;
		long starttime = 0;
		long endTime = 0;
		public AMDataThread(HashMap cnf) {
			config = cnf;
			connector = new URLConnector(config, "AGENT", "DATATHREAD");
			login(connector);
			EUMLog.log(module, "[ AMDataThread ] [Thread for Connecting AMP ] [ STARTING ] ");
		}
		@Override
		public long getStartTime() {
			// Returns the current time on every call, not the start of the last run.
			return System.currentTimeMillis();
		}
	
		@Override
		public long getEndTime() {
			return 1000000 + 1;
		}
	
		@Override
		public long getTimeout() {
			return 100000;
		}
	
		@Override
		public boolean isCompleted() {
			return false;
		}
	
		@Override
		public int getStatus() {
			return 1;
		}
	
		@Override
		public void shutDown() {
			// Exceptions are swallowed, so shutting down a task that has never run, with t still
			// null, still shuts its connector down first.
			try {
				EUMLog.log(module, "[ AMDataThread ] [ SHUTDOWN CALLED ]");
				connector.shutDown();
				connector = null;
				t.interrupt();
				t = null;
			}
			catch (Exception ex) {
	
			}
	
		}
	
		@Override
		public Thread getRunningThread() {
			return t;
		}
	
		@Override
		public void run() {
			// Records the running thread so shutDown can interrupt it.
			t = Thread.currentThread();
			Thread.currentThread().setName("AMDataThread");
			starttime = System.currentTimeMillis();
			// Built on each run so the current agentID and ppm flag are sent.
			String report = "method=checkforupdate&" + getDefaultParams();

			getDetails(connector, report);
			endTime = System.currentTimeMillis();			
		}
	}

	/**
	 * Scheduled task that posts this server's collected report on each run, over its own logged-in
	 * connector.
	 */
	public class AMReportThread implements SchedulerInterface, Runnable {

		HashMap config = null;
		URLConnector connector = null;
		Thread t = null;
		long starttime = 0;
		long endTime = 0;

		public AMReportThread(HashMap cnf) {
			config = cnf;
			connector = new URLConnector(config, "AGENT", "REPORTTHREAD");
			login(connector);
			EUMLog.log(module, "[ AMReportThread ] [Thread for Connecting AMP to Update Report ] [ STARTING ] ");
		}

		@Override
		public long getStartTime() {
			return System.currentTimeMillis();
		}

		@Override
		public long getEndTime() {
			return 100000;
		}

		@Override
		public long getTimeout() {
			return 1000000000;
		}

		@Override
		public boolean isCompleted() {
			return false;
		}

		@Override
		public int getStatus() {
			return 1;
		}

		@Override
		public void shutDown() {
			try {
				EUMLog.log(module, "[ AMReportThread ] [ SHUTDOWN CALLED ] ");
				connector.shutDown();
				connector = null;
				t.interrupt();
				t = null;
			}
			catch (Exception ex) {

			}
		}

		@Override
		public Thread getRunningThread() {
			return t;
		}

		@Override
		public void run() {
			t = Thread.currentThread();
			Thread.currentThread().setName("AMReportThread");
			starttime = System.currentTimeMillis();
			if (connector == null) {
				new URLConnector(config, "AGENT", "REPORTTHREAD");
			}
			// Passes the task's connector and config; startReport builds a connector itself if it
			// gets null.
			startReport(connector, config);
			endTime = System.currentTimeMillis();
		}

	}

	/**
	 * Asks the server which patch to install, then installs a copy already under ./eumpatch or
	 * downloads it there first. Every exception is swallowed, so a failed download or install
	 * leaves the agent running as it was.
	 */
	public void downloadAndUpdateAgent(URLConnector connector, String rep) {
		String response = "";
		try {
			rep = rep + "&method=downloadAgent&" + getDefaultParams();
			connector.setMethod("POST");
			EUMLog.log(module, "Download Agent Params  : " + rep);
			response = connector.send(getUrl("Agent"), rep);
			EUMLog.log(module, "Download Agent Response  : " + response);
			if ((response != null) && (response.length() > 0)) {
				ArrayList nodes = XMLParser.parse(response);
				Hashtable props = (Hashtable) ((HashMap) nodes.get(0)).get("properties");
				String ppmName = "eumpatch.ppm";
				if ((props != null) && (props.containsKey("PPMFILENAME"))) {

					ppmName = (String) props.get("PPMFILENAME");
					// The path is relative to the working directory.
					String path = "." + File.separator + "eumpatch" + File.separator + ppmName;

					File f = new File(path);
					String patchDir = new File("." + File.separator + "eumpatch").getCanonicalPath();
					// Canonical paths are compared so that a name such as "../x.ppm", which
					// resolves outside eumpatch, is refused.
					if (!f.getCanonicalPath().startsWith(patchDir + File.separator)) {
						EUMLog.log(module, "PPM file name " + ppmName + " does not resolve inside the eumpatch directory. Not installing"); // No I18N
						return;
					}
					// An existing file is installed without downloading it again.
					if (f.exists()) {
						// already downloaded, install it right away
						EUMLog.log(module, "PPM " + path + " Already exist. No need to Download. Going to install"); // No I18N
						new AgentUpdator(ppmName);
					}
					else {
						// download the patch into the eumpatch directory, then install it
						if (!f.getParentFile().exists()) {
							f.getParentFile().mkdirs();
						}
						// Called with the target path before the GET of eumpatch/<name> is sent.
						connector.saveResponse(true, path);
						connector.setMethod("GET");

						response = connector.send(getUrl("eumpatch/" + ppmName), "");

						// The installer is created only after the send returns.
						new AgentUpdator(ppmName);
					}
				}
			}
		}
		catch (Exception x) {
		}
	}

	/**
	 * Reuses startAgent's connector when there is one, otherwise builds a connector from the
	 * server properties.
	 */
	public void sendShutdownNotification() {
		try {
			EUMLog.log(module, "Sending Request regarding the Shutdown of Agent for " + agentID + " Name : "
					+ agentName);
			if (conn == null) {
				HashMap prop = new HashMap();
				prop.putAll(properties);
				conn = new URLConnector(prop, "AGENT", "SHUTDOWN");
			}
			// The flag is set before the one shutdownagent request, and the connector is shut down
			// right after it.
			conn.shutdown = true;
			conn.send(getUrl("Agent"), "method=shutdownagent&" + getDefaultParams());
			conn.shutDown();
		}
		catch (Exception x) {
			x.printStackTrace();
		}
	}

	public void registerForShutDown() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
			}
		});

	}
}
