/*
 * Collects health and performance data from a Redis server over a Jedis connection and reports it
 * as an XML document; it also answers discovery and connection-check requests. startDatacollection
 * and discover both rebuild the DOM, open the connection through getConnection, then read the
 * server's INFO text into Properties. Data collection spreads those values over attributes and
 * TABULAR tables on the single DC root element, while discovery copies a few replication values
 * into a returned map. Connection and authentication failures are recorded on the root as
 * script_availability, response time and numeric error_code attributes, which later become the
 * availability fields. Both entry points close jed with QUIT in a finally block, while
 * checkConnection uses its own separate connection.
 */
package com.calvodex.eum.redis.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.StringWriter;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;

public class RedisEUMDataCollector implements DiscoveryInterface {

	/**
	 * DOM objects rebuilt by createDocument at the start of each startDatacollection or discover
	 * call; rootNode is the DC element that every populate method and every error path writes its
	 * attributes onto.
	 */
	private DocumentBuilderFactory docFactory;
	private DocumentBuilder docBuilder;
	private Document doc;
	private Element rootNode;
	/**
	 * Returned by getReponseInMap; the same map instance is handed back on every call, with only
	 * its xmlResponse entry replaced.
	 */
	private HashMap<String,String> redisMap = new HashMap<String, String>();
	/**
	 * Connection opened by getConnection and closed with QUIT in the callers' finally blocks;
	 * while it is non-null, getConnection reuses it without authenticating or pinging again.
	 */
	private Jedis jed = null;
	/**
	 * Rounds to at most two decimals, e.g. 0.953674 formats as "0.95"; the formatted text is then
	 * parsed back to a double before being written.
	 */
	DecimalFormat twoDForm = new DecimalFormat("#.##");
	/**
	 * Runs a full collection: builds a fresh document, connects, and reads INFO and fills the
	 * attributes only when getConnection returns non-null. getConnection records its own failures
	 * on the root, so a null return needs no further handling here. Exceptions thrown along the
	 * way, such as a non-numeric port, are recorded by the catch below with error_code 12003. The
	 * request identifiers and availability fields are added after the connection is closed, and
	 * the whole document is returned serialized under xmlResponse.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public HashMap startDatacollection(Hashtable props) {
		try
		{
			createDocument();
			String cc = getConnection(props);
			if(cc != null)
			{
				getData();
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("script_responsetime", "-1");
			rootNode.setAttribute("script_message", exc.getMessage());
			rootNode.setAttribute("custom_dc_error_message", exc.getMessage());
			rootNode.setAttribute("custom_dc_error_code", "error");
			rootNode.setAttribute("error_code",String.valueOf(12003));
		}finally{
			// A failing QUIT is only printed, so it cannot replace the response being built.
			try{
				if(jed != null)
					jed.quit();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		// Must run after collection so the script_* attributes it translates are already set.
		setProperties(props);
		return getReponseInMap();
	}

	/**
	 * Copies the request identifiers mid, locid, ct and mt onto the root when present, then
	 * derives availability by inverting script_availability: "1" becomes "0" and any other value
	 * becomes "1". A successful ping (script_availability "0") therefore gives availability "1",
	 * and a refused connection gives "0". responseTime is copied from script_responsetime, which
	 * is -1 on failures and the ping time in milliseconds otherwise.
	 */
	private void setProperties(Hashtable props){
		try{
			if(props.containsKey("mid"))
				rootNode.setAttribute("mid", (String)props.get("mid"));
			if(props.containsKey("locid"))
				rootNode.setAttribute("locid", (String)props.get("locid"));
			if(props.containsKey("ct"))
				rootNode.setAttribute("ct", (String)props.get("ct"));
			if(props.containsKey("mt"))
				rootNode.setAttribute("mt", (String)props.get("mt"));

			if(rootNode.hasAttribute("script_availability"))
				rootNode.setAttribute("availability","1".equals(rootNode.getAttribute("script_availability")) ? "0" :"1");				
			if(rootNode.hasAttribute("script_responsetime"))
			{
				rootNode.setAttribute("responseTime",rootNode.getAttribute("script_responsetime"));
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Same translation as the one-argument setProperties, but it writes into the discovery result
	 * map instead of the document. It also passes on the error message and error_code recorded by
	 * getConnection, and marks the result with discovery "true" unless an earlier step throws.
	 */
	@SuppressWarnings("unchecked")
	private void setProperties(Hashtable props,HashMap returnprops){
		try{
			if(props.containsKey("mid"))
				returnprops.put("mid", (String)props.get("mid"));
			if(props.containsKey("locid"))
				returnprops.put("locid", (String)props.get("locid"));
			if(props.containsKey("ct"))
				returnprops.put("ct", (String)props.get("ct"));
			if(props.containsKey("mt"))
				returnprops.put("mt", (String)props.get("mt"));

			if(rootNode.hasAttribute("script_availability"))
				returnprops.put("availability","1".equals(rootNode.getAttribute("script_availability")) ? "0" :"1");				
			if(rootNode.hasAttribute("custom_dc_error_message"))
				returnprops.put("custom_dc_error_message", rootNode.getAttribute("custom_dc_error_message"));
			if(rootNode.hasAttribute("error_code"))
				returnprops.put("error_code",rootNode.getAttribute("error_code"));
			returnprops.put("discovery", "true");
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Starts a new document with a single DC root element; each call replaces doc and rootNode, so
	 * attributes from an earlier call never carry over. A failure here is only printed, which
	 * leaves the previous fields in place.
	 */
	private void createDocument(){
		try{
			docFactory = DocumentBuilderFactory.newInstance();
			docBuilder = docFactory.newDocumentBuilder();    
			doc = docBuilder.newDocument();
			rootNode = doc.createElement("DC");
			doc.appendChild(rootNode);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Opens the Redis connection and reports the outcome by return value: null means a failure
	 * whose details were written onto rootNode, and "" means the caller may go on to read INFO.
	 * hostname and port come from props, and a missing or non-numeric port throws
	 * NumberFormatException out of this method before any attribute is set. Authentication is
	 * attempted only when authreq is "Yes" or "true" and a password is present.
	 */
	@SuppressWarnings("rawtypes")
	private String getConnection(Hashtable props) {
		if(jed == null){		
			String host =  (String) props.get("hostname");
			int port = Integer.parseInt((String) props.get("port"));
			try{
				jed = new Jedis(host, port);
				if(props.get("authreq") != null && (props.get("authreq").equals("Yes") || props.get("authreq").equals("true"))){
					String pass = (String)props.get("password");
					if(pass != null){
						try {
							jed.auth(pass);
						} catch (JedisDataException jde){
							// The only AUTH error let through is the one Redis gives when no
							// password is configured, so collection continues against a server
							// without a password; any other AUTH error message is recorded as
							// error 12000 and ends the attempt.
							String errmsg = jde.getMessage();
							if(!errmsg.equalsIgnoreCase("ERR Client sent AUTH, but no password is set") || errmsg.equalsIgnoreCase("ERR invalid password")){
								rootNode.setAttribute("script_availability", "0");
								rootNode.setAttribute("script_responsetime","-1");
								rootNode.setAttribute("custom_dc_error_message",errmsg);
								rootNode.setAttribute("custom_dc_error_code","error");
								rootNode.setAttribute("error_code",String.valueOf(12000));
								return null;
							}
						}
					}
				}
				if(jed == null){
					rootNode.setAttribute("script_availability", "1");
					rootNode.setAttribute("script_responsetime","-1");
					rootNode.setAttribute("custom_dc_error_message",FormatUtil.getString("am.webclient.discovery.host.authentication.text"));
					rootNode.setAttribute("custom_dc_error_code","error");
					rootNode.setAttribute("error_code",String.valueOf(12003));
					return null;
				}

			} catch (Exception e) {
				// Any other failure while connecting or authenticating, such as a connection error
				// raised by AUTH, is recorded with the generic error 12003.
				rootNode.setAttribute("script_availability", "1");
				rootNode.setAttribute("script_responsetime","-1");
				rootNode.setAttribute("custom_dc_error_message",e.getMessage());
				rootNode.setAttribute("custom_dc_error_code","error");
				rootNode.setAttribute("error_code",String.valueOf(12003));
				return null;
			}
			try {
				// The elapsed wall-clock milliseconds of PING become script_responsetime, e.g. a 3
				// ms reply gives "3", and script_availability "0" marks success.
				long currTime = System.currentTimeMillis();
				jed.ping();
				long respTime = System.currentTimeMillis() - currTime;

				rootNode.setAttribute("script_availability", "0");
				rootNode.setAttribute("script_responsetime",respTime+"");
			} catch (JedisDataException jde){
				// Only "ERR operation not permitted" stops here, with error 12005. Any other data
				// error from PING is ignored, and the method returns "" without setting
				// script_availability or a response time.
				String errmsg = jde.getMessage();
				if(errmsg.equalsIgnoreCase("ERR operation not permitted"))
				{
					rootNode.setAttribute("script_availability", "0");
					rootNode.setAttribute("script_responsetime","-1");
					rootNode.setAttribute("custom_dc_error_message",errmsg);
					rootNode.setAttribute("custom_dc_error_code","error");
					rootNode.setAttribute("error_code",String.valueOf(12005));
					return null;
				}
			} catch (JedisConnectionException jce) {
				// Connection failures are classified by the exception's cause: ConnectException
				// gives 12001, UnknownHostException 12002, SocketTimeoutException 12004, and any
				// other cause 12003.
				rootNode.setAttribute("script_availability", "1");
				rootNode.setAttribute("script_responsetime","-1");
				rootNode.setAttribute("custom_dc_error_code","error");

				if(jce.getCause() instanceof ConnectException)
				{
					rootNode.setAttribute("custom_dc_error_message","connection refused invliad port number");
					rootNode.setAttribute("error_code",String.valueOf(12001));
				}
				else{
					if(jce.getCause() instanceof UnknownHostException)
					{
						rootNode.setAttribute("custom_dc_error_message","Unknown host");
						rootNode.setAttribute("error_code",String.valueOf(12002));
					}
					else if(jce.getCause() instanceof SocketTimeoutException)
		    		{
		    			rootNode.setAttribute("custom_dc_error_message","Timeout error occurred while connecting the host");
		    			rootNode.setAttribute("error_code",String.valueOf(12004));
		    		}
					else{
						rootNode.setAttribute("custom_dc_error_message","connection refused");
						rootNode.setAttribute("error_code",String.valueOf(12003));
					}
				}
				return null;
			}
			return "";
		}
		// Reached when jed is already open from an earlier call; nothing is checked in that case.
		return "";
	}

	/**
	 * Checks that the server can be reached and authenticated, then returns its replication
	 * layout: role, plus master host and port for a replica, and the addresses of connected
	 * replicas under Slaves. The authentication entry is "failed" both when getConnection returns
	 * null and when reading or parsing INFO throws, with the message under error; otherwise it is
	 * "passed". There is no catch at this level, so an exception from getConnection, such as a bad
	 * port, leaves this method after the finally block closes any connection.
	 */
	@SuppressWarnings("unchecked")
	public HashMap discover(Hashtable props) {
		HashMap returnprops = new HashMap();
		try{
			createDocument();
			String conn = getConnection(props);
			// Runs after getConnection so that availability, error message and error_code reflect
			// the attempt just made.
			setProperties(props,returnprops);
			if(conn == null){
				returnprops.put("authentication", "failed");
				returnprops.put("error", rootNode.getAttribute("custom_dc_error_message"));
				return returnprops;
			}
			else{
				returnprops.put("authentication", "passed");
				try{
					ArrayList slaves = new ArrayList();
					Properties pp = getInfoProps();

					Enumeration en = pp.keys();

					while(en.hasMoreElements()){
						String key = (String) en.nextElement();
						// The "slave" prefix also matches other INFO keys, e.g. slave_repl_offset.
						// Their suffix "_repl_offset" fails to parse, so slaveId stays -1 and the
						// key is skipped. Only keys such as slave0 or slave12 are used.
						if(key.startsWith("slave")){
							String sId = key.substring(5);
							int slaveId = -1;
							try{
								slaveId = Integer.parseInt(sId);
							}
							catch(NumberFormatException ne){
								EUMLog.log("slaveId = " + slaveId + " for key = " + key);
							}
							if(slaveId != -1){

								String val = pp.getProperty(key);
								int ind = val.indexOf(",");
								// The address is the text before the first comma, without the "ip="
								// that Redis 2.8+ puts before it; a value with no comma, or starting
								// with one, adds nothing.
								if(ind > 0){
									String slaveip = val.substring(0,ind).replaceFirst("^[a-z_]+=", "");
									EUMLog.log("slaveip = " + slaveip);
									slaves.add(slaveip);
								}
							}

						}
						// These checks run for every key, so the values land in the map whatever
						// order the INFO entries come in; an absent key leaves no entry, e.g. a
						// server with no master_host line has no MasterHost.
						if(key.equals("role"))
							returnprops.put("role", pp.getProperty("role"));
						if(key.equals("master_host"))
							returnprops.put("MasterHost", pp.getProperty("master_host"));
						if(key.equals("master_port"))
							returnprops.put("MasterPort", pp.getProperty("master_port"));
					}
					// On this path Slaves is put even when no numbered replica keys exist, as an
					// empty list.
					returnprops.put("Slaves", slaves);
				}
				catch(Exception e){
					returnprops.put("authentication", "failed");
					returnprops.put("error", e.getMessage());
					return returnprops;
				}
			}
		}
		finally{
			try{
				if(jed != null)
					jed.quit();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return returnprops;
	}

	/**
	 * Standalone reachability test on its own short-lived connection, leaving the jed field
	 * untouched. It returns true only when PING answers "PONG", compared case-insensitively. A
	 * non-numeric port, an AUTH error other than the no-password-set one, or any exception while
	 * connecting gives false. Here AUTH is attempted only when authreq is exactly "Yes"; unlike
	 * getConnection, "true" does not enable it.
	 */
	@SuppressWarnings({ "resource", "unused" })
	public boolean checkConnection(String hostname, String port,
			Properties props) {		
		int portNum = 0;
		boolean success = false;
		Jedis jedis = null;
		try{
			portNum = Integer.parseInt(port);
		}
		catch(NumberFormatException ex){
			ex.printStackTrace();
			return success;
		}
		try {					
			jedis = new Jedis(hostname, portNum);

			if(props.get("authreq") != null && props.getProperty("authreq").equals("Yes")){
				String pass = props.getProperty("password");
				if(pass != null){
					try{
						jedis.auth(pass);
					}
					catch (JedisDataException jde){
						String errmsg = jde.getMessage();
						if(!errmsg.equalsIgnoreCase("ERR Client sent AUTH, but no password is set") || errmsg.equalsIgnoreCase("ERR invalid password")){
							return false;
						}
					}
				}
			}
			if(jedis != null){
				try{
					String ping = jedis.ping();
					if(ping.equalsIgnoreCase("PONG"))
						success = true;
				} catch (JedisDataException jde){
					String errmsg = jde.getMessage();
					// A data error reply leaves success false whatever its message, since success
					// was never set to true.
					if(errmsg.equalsIgnoreCase("ERR operation not permitted"))
					{
						success = false;
					}
				}
			}

		} catch (Exception e) {					
			e.printStackTrace();
			return false;
		}finally{
			try{
				if(jedis != null)
					jedis.quit();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return success;
	}

	/**
	 * Parses the INFO reply into key/value pairs and requires getConnection to have set jed. The
	 * text is split on CR and LF characters, with runs of them counting as one separator. Blank
	 * lines and "#" section headers are skipped, and each remaining line is split at its first
	 * colon, e.g. "connected_clients:3" gives connected_clients = "3". A non-blank line with no
	 * colon throws StringIndexOutOfBoundsException to the caller, and a repeated key keeps its
	 * last value.
	 */
	private Properties getInfoProps(){
		String info = jed.info();
		Properties pp = new Properties();
		StringTokenizer st = new StringTokenizer(info,"\r\n");
		while(st.hasMoreTokens()){
			String eachLine = st.nextToken();
			if(!eachLine.trim().equals("") && !eachLine.trim().startsWith("#")){
				int sep = eachLine.indexOf(":");
				String key = eachLine.substring(0, sep);
				String val = eachLine.substring(sep + 1);
				pp.put(key, val);
			}	
		}
		EUMLog.log("infoProps in redis = " + pp);
		return pp;
	}

	/**
	 * Reads INFO once and hands the same Properties to every section. populateReplDetails must run
	 * before populateSlaveDetails, which decides whether to build the replica table from the Role
	 * attribute written there. Each populate method catches its own exceptions, so a bad value
	 * stops only the rest of that section, while a failure in reading INFO itself propagates to
	 * startDatacollection.
	 */
	private void getData(){ 
		Properties pp = getInfoProps();

		populateCPUDetails(pp);
		populateMemoryDetails(pp);
		populateServerDetails(pp);
		populateClientDetails(pp);
		populatePersDetails(pp);
		populateStatsDetails(pp);
		populateReplDetails(pp);
		populateDBDetails(pp);
		populateSlaveDetails(pp);
	}

	/**
	 * Copies cumulative CPU seconds as reported; the matching Rate and Percentage attributes are
	 * written as "0" whenever that counter exists.
	 */
	private void populateCPUDetails(Properties pp){
		try{
			if(pp.containsKey("used_cpu_sys")){
				rootNode.setAttribute("SystemCPU",(String)pp.get("used_cpu_sys"));
				rootNode.setAttribute("SystemCPURate","0");
				rootNode.setAttribute("SystemCPUPercentage","0");
			}
			if(pp.containsKey("used_cpu_user")){
				rootNode.setAttribute("UserCPU",(String)pp.get("used_cpu_user"));
				rootNode.setAttribute("UserCPURate","0");
				rootNode.setAttribute("UserCPUPercentage","0");
			}
			if(pp.containsKey("used_cpu_sys_children"))
				rootNode.setAttribute("ChildrenSystemCPU",(String)pp.get("used_cpu_sys_children"));
			if(pp.containsKey("used_cpu_user_children"))
				rootNode.setAttribute("ChildrenUserCPU",(String)pp.get("used_cpu_user_children"));
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Converts byte counts to megabytes rounded to two decimals, e.g. used_memory 3670016 gives
	 * 3670016 / 1048576 = 3.5 and UsedMemory "3.5". The fragmentation ratio is only rounded. All
	 * fields share one try block, so a non-numeric value skips every attribute after it in this
	 * method.
	 */
	private void populateMemoryDetails(Properties pp){
		try{
			if(pp.containsKey("used_memory")){
				String usedMemStr = (String)pp.get("used_memory");
				long usedMem = Long.parseLong(usedMemStr);
				double usedMB = usedMem/(1024*1024.0);
				usedMB = Double.valueOf(twoDForm.format(usedMB));
				rootNode.setAttribute("UsedMemory",usedMB+"");
			}
			if(pp.containsKey("used_memory_rss")){
				String usedMemStr = (String)pp.get("used_memory_rss");
				long usedMem = Long.parseLong(usedMemStr);
				double usedMB = usedMem/(1024*1024.0);
				usedMB = Double.valueOf(twoDForm.format(usedMB));
				rootNode.setAttribute("UsedMemoryRSS",usedMB+"");
			}
			if(pp.containsKey("used_memory_peak")){
				String usedMemStr = (String)pp.get("used_memory_peak");
				long usedMem = Long.parseLong(usedMemStr);
				double usedMB = usedMem/(1024*1024.0);
				usedMB = Double.valueOf(twoDForm.format(usedMB));
				rootNode.setAttribute("UsedMemoryPeak",usedMB+"");
			}
			if(pp.containsKey("mem_fragmentation_ratio")){
				String memFragRatio = (String)pp.get("mem_fragmentation_ratio");
				double memFragDouble = Double.parseDouble(memFragRatio);
				memFragDouble = Double.valueOf(twoDForm.format(memFragDouble));
				rootNode.setAttribute("MemFragmentationRatio",memFragDouble+"");
			}
			if(pp.containsKey("used_memory_human"))
				rootNode.setAttribute("UsedMemoryHuman",(String)pp.get("used_memory_human"));
			if(pp.containsKey("used_memory_peak_human"))
				rootNode.setAttribute("UsedMemoryPeakHuman",(String)pp.get("used_memory_peak_human"));
			if(pp.containsKey("mem_allocator"))
				rootNode.setAttribute("MemAllocator",(String)pp.get("mem_allocator"));
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * OS is written as "Other" when INFO has no os entry.
	 */
	private void populateServerDetails(Properties pp){
		try{
			if(pp.containsKey("redis_version"))
				rootNode.setAttribute("Version",(String)pp.get("redis_version"));
			if(pp.containsKey("process_id"))
				rootNode.setAttribute("ProcessID",(String)pp.get("process_id"));
			if(pp.containsKey("run_id"))
				rootNode.setAttribute("RunID",(String)pp.get("run_id"));
			if(pp.containsKey("uptime_in_days"))
				rootNode.setAttribute("UptimeDays",(String)pp.get("uptime_in_days"));
			if(pp.containsKey("uptime_in_seconds"))
				rootNode.setAttribute("Uptime",(String)pp.get("uptime_in_seconds"));
			if(pp.containsKey("arch_bits"))
				rootNode.setAttribute("ArchType",(String)pp.get("arch_bits"));
			rootNode.setAttribute("OS",pp.get("os") != null? (String)pp.get("os"):"Other");
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	private void populateClientDetails(Properties pp){
		try{
			if(pp.containsKey("connected_clients"))
				rootNode.setAttribute("ConnectedClients",(String)pp.get("connected_clients"));
			if(pp.containsKey("blocked_clients"))
				rootNode.setAttribute("BlockedClients",(String)pp.get("blocked_clients"));
			if(pp.containsKey("client_longest_output_list"))
				rootNode.setAttribute("ClientLongestOut",(String)pp.get("client_longest_output_list"));
			if(pp.containsKey("client_biggest_input_buf"))
				rootNode.setAttribute("ClientBiggestIn",(String)pp.get("client_biggest_input_buf"));
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Copies persistence state and accepts both the rdb_/aof_-prefixed key names and the
	 * unprefixed ones. When both forms exist, the one checked later overwrites the attribute, e.g.
	 * last_save_time wins over rdb_last_save_time. Flag values become "true" only for the exact
	 * string "1" and "false" for anything else. The AOF size and buffer fields are added only when
	 * aof_enabled is "1", and the loading progress fields only when loading is "1".
	 */
	@SuppressWarnings("unused")
	private void populatePersDetails(Properties pp){
		boolean loading = false;
		boolean aofenabled=false;
		try{
			if(pp.containsKey("loading")){
				String loadStr = pp.getProperty("loading");
				if(loadStr.equals("1"))
					loading = true;
				rootNode.setAttribute("Loading",Boolean.toString(loading));
			}
			if(pp.containsKey("rdb_changes_since_last_save"))
				rootNode.setAttribute("ChangesSinceLastSave",(String)pp.get("rdb_changes_since_last_save"));
			if(pp.containsKey("changes_since_last_save"))
				rootNode.setAttribute("ChangesSinceLastSave",(String)pp.get("changes_since_last_save"));
			if(pp.containsKey("rdb_bgsave_in_progress")){
				String bgsaveStr = pp.getProperty("rdb_bgsave_in_progress");
				boolean bgsave = false;
				if(bgsaveStr.equals("1"))
					bgsave = true;
				rootNode.setAttribute("BGSaveInProgress",Boolean.toString(bgsave));
			}
			if(pp.containsKey("bgsave_in_progress")){
				String bgsaveStr = pp.getProperty("bgsave_in_progress");
				boolean bgsave = false;
				if(bgsaveStr.equals("1"))
					bgsave = true;
				rootNode.setAttribute("BGSaveInProgress",Boolean.toString(bgsave));
			}
			if(pp.containsKey("rdb_last_save_time"))
				rootNode.setAttribute("LastSaveTime",(String)pp.get("rdb_last_save_time"));
			if(pp.containsKey("last_save_time"))
				rootNode.setAttribute("LastSaveTime",(String)pp.get("last_save_time"));
			if(pp.containsKey("rdb_last_bgsave_status")){
				String bgsaveStr = pp.getProperty("rdb_last_bgsave_status");
				boolean bgsaveStatus = false;
				if(bgsaveStr.equals("1"))
					bgsaveStatus = true;
				rootNode.setAttribute("LastBGSaveStatus",Boolean.toString(bgsaveStatus));
			}
			if(pp.containsKey("last_bgsave_status")){
				String bgsaveStr = pp.getProperty("last_bgsave_status");
				boolean bgsaveStatus = false;
				if(bgsaveStr.equals("1"))
					bgsaveStatus = true;
				rootNode.setAttribute("LastBGSaveStatus",Boolean.toString(bgsaveStatus));
			}
			if(pp.containsKey("rdb_last_bgsave_time_sec"))
				rootNode.setAttribute("LastBGSaveTime",(String)pp.get("rdb_last_bgsave_time_sec"));
			if(pp.containsKey("rdb_current_bgsave_time_sec"))
				rootNode.setAttribute("CurrentBGSaveTime",(String)pp.get("rdb_current_bgsave_time_sec"));
			if(pp.containsKey("aof_enabled")){
				String aofStr = pp.getProperty("aof_enabled");

				if(aofStr.equals("1"))
					aofenabled=true;
				rootNode.setAttribute("AOFEnabled",Boolean.toString(aofenabled));
			}
			if(pp.containsKey("aof_rewrite_in_progress")){
				String rewriteInPStr = pp.getProperty("aof_rewrite_in_progress");
				boolean rewriteInP = false;
				if(rewriteInPStr.equals("1"))
					rewriteInP = true;
				rootNode.setAttribute("ReWriteInProgress",Boolean.toString(rewriteInP));
			}
			if(pp.containsKey("bgrewriteaof_in_progress")){
				String rewriteInPStr = pp.getProperty("bgrewriteaof_in_progress");
				boolean rewriteInP = false;
				if(rewriteInPStr.equals("1"))
					rewriteInP = true;
				rootNode.setAttribute("ReWriteInProgress",Boolean.toString(rewriteInP));
			}
			if(pp.containsKey("aof_rewrite_scheduled")){
				String rewriteSchStr = pp.getProperty("aof_rewrite_scheduled");
				boolean rewriteSch = false;
				if(rewriteSchStr.equals("1"))
					rewriteSch = true;
				rootNode.setAttribute("ReWriteScheduled",Boolean.toString(rewriteSch));
			}
			if(pp.containsKey("bgrewriteaof_scheduled")){
				String rewriteSchStr = pp.getProperty("bgrewriteaof_scheduled");
				boolean rewriteSch = false;
				if(rewriteSchStr.equals("1"))
					rewriteSch = true;
				rootNode.setAttribute("ReWriteScheduled",Boolean.toString(rewriteSch));
			}
			if(pp.containsKey("aof_last_rewrite_time_sec"))
				rootNode.setAttribute("LastReWriteTime",(String)pp.get("aof_last_rewrite_time_sec"));
			if(pp.containsKey("aof_current_rewrite_time_sec"))
				rootNode.setAttribute("CurrentReWriteTime",(String)pp.get("aof_current_rewrite_time_sec"));
			if(pp.containsKey("aof_last_bgrewrite_status")){
				String bgRewriteStr = pp.getProperty("aof_last_bgrewrite_status");
				boolean bgRewriteStatus = false;
				if(bgRewriteStr.equals("1"))
					bgRewriteStatus = true;
				rootNode.setAttribute("LastBGReWriteStatus",Boolean.toString(bgRewriteStatus));
			}
			if(aofenabled){
				if(pp.containsKey("aof_current_size"))
					rootNode.setAttribute("AOFCurrentSize",(String)pp.get("aof_current_size"));
				if(pp.containsKey("aof_base_size"))
					rootNode.setAttribute("AOFBaseSize",(String)pp.get("aof_base_size"));
				if(pp.containsKey("aof_buffer_length"))
					rootNode.setAttribute("AOFBufferLength",(String)pp.get("aof_buffer_length"));
				if(pp.containsKey("aof_rewrite_buffer_length"))
					rootNode.setAttribute("AOFReWriteBufferLength",(String)pp.get("aof_rewrite_buffer_length"));
				if(pp.containsKey("aof_pending_bio_fsync"))
					rootNode.setAttribute("AOFPendingFSync",(String)pp.get("aof_pending_bio_fsync"));
				if(pp.containsKey("aof_delayed_fsync"))
					rootNode.setAttribute("AOFDelayedFSync",(String)pp.get("aof_delayed_fsync"));
			}
			if(loading){
				if(pp.containsKey("loading_start_time"))
					rootNode.setAttribute("LoadingStartTime",(String)pp.get("loading_start_time"));
				if(pp.containsKey("loading_total_bytes"))
					rootNode.setAttribute("LoadingTotalBytes",(String)pp.get("loading_total_bytes"));
				if(pp.containsKey("loading_loaded_bytes"))
					rootNode.setAttribute("LoadingLoadedBytes",(String)pp.get("loading_loaded_bytes"));
				if(pp.containsKey("loading_loaded_perc"))
					rootNode.setAttribute("LoadingLoadedPerc",(String)pp.get("loading_loaded_perc"));
				if(pp.containsKey("loading_eta_seconds"))
					rootNode.setAttribute("LoadingETASeconds",(String)pp.get("loading_eta_seconds"));
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Raw connection, hit and miss counts go to the *Raw attributes, while TotalConnReceived,
	 * KeyspaceHits and KeyspaceMisses are written as "0".
	 */
	private void populateStatsDetails(Properties pp){
		String keyHits = null;
		String keyMisses = null;
		try{
			if(pp.containsKey("total_connections_received")){
				rootNode.setAttribute("TotalConnReceivedRaw",(String)pp.get("total_connections_received"));
				rootNode.setAttribute("TotalConnReceived","0");
			}
			if(pp.containsKey("total_commands_processed"))
				rootNode.setAttribute("TotalCommProcessed",(String)pp.get("total_commands_processed"));
			if(pp.containsKey("instantaneous_ops_per_sec"))
				rootNode.setAttribute("OpsPerSec",(String)pp.get("instantaneous_ops_per_sec"));
			if(pp.containsKey("rejected_connections"))
				rootNode.setAttribute("RejectedConn",(String)pp.get("rejected_connections"));
			if(pp.containsKey("expired_keys"))
				rootNode.setAttribute("ExpiredKeys",(String)pp.get("expired_keys"));
			if(pp.containsKey("evicted_keys"))
				rootNode.setAttribute("EvictedKeys",(String)pp.get("evicted_keys"));
			if(pp.containsKey("keyspace_hits")){
				keyHits = (String)pp.get("keyspace_hits");
				rootNode.setAttribute("KeyspaceHitsRaw",keyHits);
				rootNode.setAttribute("KeyspaceHits","0");
			}
			if(pp.containsKey("keyspace_misses")){
				keyMisses = (String)pp.get("keyspace_misses");
				rootNode.setAttribute("KeyspaceMissesRaw",keyMisses);
				rootNode.setAttribute("KeyspaceMisses","0");
			}
			if(pp.containsKey("pubsub_channels"))
				rootNode.setAttribute("PubSubChannels",(String)pp.get("pubsub_channels"));
			if(pp.containsKey("pubsub_patterns"))
				rootNode.setAttribute("PubSubPatterns",(String)pp.get("pubsub_patterns"));
			if(pp.containsKey("latest_fork_usec"))
				rootNode.setAttribute("LatestForkUsec",(String)pp.get("latest_fork_usec"));

			// Percentages are computed only when both counters are present. A total of zero writes
			// "0" for both and avoids dividing by zero. Otherwise the division is done in long
			// arithmetic before the result becomes a double, so the fraction is dropped: hits 2
			// and misses 1 give 200 / 3 = 66 and 100 / 3 = 33, written as "66.0" and "33.0".
			if(keyHits != null && keyMisses != null){
				long hits = Long.parseLong(keyHits);
				long misses = Long.parseLong(keyMisses);
				long total = hits+misses;
				if(total == 0){
					rootNode.setAttribute("KeyspaceHitsPerc","0");
					rootNode.setAttribute("KeyspaceMissesPerc","0");
				}
				else{
					double hitsperc = hits * 100 / total;
					double missesperc = misses * 100/ total;
					hitsperc = Double.valueOf(twoDForm.format(hitsperc));
					missesperc = Double.valueOf(twoDForm.format(missesperc));
					rootNode.setAttribute("KeyspaceHitsPerc",hitsperc+"");
					rootNode.setAttribute("KeyspaceMissesPerc",missesperc+"");
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Role written here is read back by populateSlaveDetails; master_sync_in_progress becomes
	 * "true" only for "1".
	 */
	private void populateReplDetails(Properties pp){
		try{
			if(pp.containsKey("role"))
				rootNode.setAttribute("Role",(String)pp.get("role"));
			if(pp.containsKey("master_host"))
				rootNode.setAttribute("MasterHost",(String)pp.get("master_host"));
			if(pp.containsKey("master_port"))
				rootNode.setAttribute("MasterPort",(String)pp.get("master_port"));
			if(pp.containsKey("master_link_status"))
				rootNode.setAttribute("MasterLinkStatus",(String)pp.get("master_link_status"));
			if(pp.containsKey("master_last_io_seconds_ago"))
				rootNode.setAttribute("MasterLastIOSecAgo",(String)pp.get("master_last_io_seconds_ago"));
			if(pp.containsKey("master_sync_in_progress")){
				String mspStr = pp.getProperty("master_sync_in_progress");
				boolean msp = false;
				if(mspStr.equals("1"))
					msp = true;
				rootNode.setAttribute("MasterSyncInProgress",Boolean.toString(msp));
			}
			if(pp.containsKey("master_sync_left_bytes"))
				rootNode.setAttribute("MasterSyncLeftBytes",(String)pp.get("master_sync_left_bytes"));
			if(pp.containsKey("master_sync_last_io_seconds_ago"))
				rootNode.setAttribute("MasterSyncLastIOSecAgo",(String)pp.get("master_sync_last_io_seconds_ago"));
			if(pp.containsKey("master_link_down_since_seconds"))
				rootNode.setAttribute("MasterLinkDown",(String)pp.get("master_link_down_since_seconds"));
			if(pp.containsKey("connected_slaves"))
				rootNode.setAttribute("ConnectedSlaves",(String)pp.get("connected_slaves"));
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Adds a DBDetails table whose first row holds the column names DBName, TotalKeys and
	 * ExpiredKeys, followed by one row per dbN entry in INFO. Rows follow the enumeration order of
	 * the Properties hash table, not the database number. The table is attached before any
	 * parsing, so a failure part-way leaves the header and the rows added so far.
	 */
	private void populateDBDetails(Properties pp){
		try{
			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName","DBDetails");
			rootNode.appendChild(tabularNode);

			Element row = doc.createElement("Row");
			addRowElement(row,"DBName");
			addRowElement(row,"TotalKeys");
			addRowElement(row,"ExpiredKeys");
			tabularNode.appendChild(row);

			Enumeration en = pp.keys();

			while(en.hasMoreElements()){
				String key = (String) en.nextElement();
				// Only "db" followed by an integer counts; other keys starting with "db" fail to
				// parse and are skipped with a log line.
				if(key.startsWith("db")){
					String dId = key.substring(2);
					int dbId = -1;
					try{
						dbId = Integer.parseInt(dId);
					}
					catch(NumberFormatException ne){
						EUMLog.log("DBId = " + dbId + " for key = " + key);
					}
					if(dbId != -1){
						EUMLog.log("dbname = " + key);
						String val = (String)pp.get(key);
						int ind = val.indexOf(",");
						// Expects a value like "keys=10,expires=2,avg_ttl=0", giving 10 and 2;
						// expires ends at the next comma, if any. A value without a comma or with
						// non-numeric counts throws, which ends the table at that point.
						String part1 = val.substring(0,ind);
						String part2 = val.substring(ind+1).split(",")[0];

						String keys = part1.substring(part1.indexOf("=")+ 1);
						String expires = part2.substring(part2.indexOf("=")+ 1);

						long totalKeys = Long.parseLong(keys);
						long expiredKeys = Long.parseLong(expires);

						Element row1 = doc.createElement("Row");
						addRowElement(row1,key);
						addRowElement(row1,totalKeys+"");
						addRowElement(row1,expiredKeys+"");
						tabularNode.appendChild(row1);
					}

				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Builds a SlaveDetails table only when the Role attribute is exactly "master". getAttribute
	 * returns an empty string when Role was never set, so a server without a role entry gets no
	 * table. Rows use the same numbered-key filter as discover.
	 */
	private void populateSlaveDetails(Properties pp){
		try{
			if(rootNode.getAttribute("Role") != null && rootNode.getAttribute("Role").equals("master")){
				Element tabularNode = doc.createElement("TABULAR");
				tabularNode.setAttribute("tableName","SlaveDetails");
				rootNode.appendChild(tabularNode);

				Element row = doc.createElement("Row");
				addRowElement(row,"SlaveName");
				addRowElement(row,"SlaveHost");
				addRowElement(row,"SlavePort");
				addRowElement(row,"SlaveStatus");
				tabularNode.appendChild(row);

				Enumeration en = pp.keys();

				while(en.hasMoreElements()){
					String key = (String) en.nextElement();
					if(key.startsWith("slave")){
						String sId = key.substring(5);
						int slaveId = -1;
						try{
							slaveId = Integer.parseInt(sId);
						}
						catch(NumberFormatException ne){
							EUMLog.log("slaveId = " + slaveId + " for key = " + key);
						}
						if(slaveId != -1){

							EUMLog.log("SlaveName = " + key);
							// The value must hold at least three comma-separated fields, used as
							// host, port and status; fewer throws and ends the table at that
							// point. Redis 2.8+ writes them as ip=,port=,state=; the names are cut.
							String[] val = ((String)pp.get(key)).replaceAll("(^|,)[a-z_]+=", "$1").split(",");

							// For example "ip=replica1,port=6380,state=online,offset=0" becomes
							// "replica1,6380,online,0", giving host replica1, port 6380 and status
							// online.
							Element row1 = doc.createElement("Row");
							addRowElement(row1,key);
							addRowElement(row1,val[0]);
							addRowElement(row1,val[1]);
							addRowElement(row1,val[2]);
							tabularNode.appendChild(row1);
						}
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Appends one Value element holding the text as a single cell; each Row carries one Value per
	 * column, in header order.
	 */
	private void addRowElement(Element row,String text){
		Element value = doc.createElement("Value");
		Text col = doc.createTextNode(text);
		value.appendChild(col);
		row.appendChild(value);
	}

	/**
	 * Serializes the whole document to indented XML. When the agent.probe system property is
	 * "true" in any case, the document is first passed to Util.formatTabularData. On any failure,
	 * the text written so far, possibly empty, is returned instead of an error.
	 */
	private String getReponseInXml() {
		StringWriter sw= new StringWriter();
		TransformerFactory factory;
		try {
			String isProbe = System.getProperty("agent.probe");
			if(isProbe != null && isProbe.equalsIgnoreCase("true")){
				Util.formatTabularData(doc);
			}

			factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StreamResult result=new StreamResult(sw);
			DOMSource source=new DOMSource(doc);
			transformer.transform(source,result);
			EUMLog.log("RedisEUMDataCollector : responseInXML = "+sw.toString());
			return sw.toString();
		}

		catch (Exception e) {
			e.printStackTrace();
			return sw.toString();
		}
	}
	/**
	 * Stores the XML under xmlResponse in the shared redisMap and returns that same map.
	 */
	private HashMap<String,String> getReponseInMap() {
		redisMap.put("xmlResponse", getReponseInXml());
		return redisMap;
	}
}
