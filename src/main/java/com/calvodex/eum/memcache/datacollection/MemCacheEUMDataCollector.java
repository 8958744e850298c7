/*
 * Collects Memcached server metrics over a plain TCP socket and reports them as attributes of one
 * XML element named DC. startDatacollection opens a socket, sends the text stats command, turns
 * each STAT line into a key/value pair, and lets a chain of helper methods copy selected values
 * onto the element; an optional set/get/delete round trip times a test key. In probe mode the raw
 * cumulative counters are kept in the static lastCollectedData, keyed by monitor id, and the
 * previous sample turns them into per-minute rates. discover sends the version command to check
 * reachability and returns a flat map. Each public entry point rebuilds the document through
 * createDocument before any attribute is written.
 */
package com.calvodex.eum.memcache.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Per-call state lives in instance fields (document, root element, monitor id, collection time),
 * so two collections running at once on one instance would overwrite each other's output.
 */
public class MemCacheEUMDataCollector implements DiscoveryInterface {

	private DocumentBuilderFactory docFactory;
	private DocumentBuilder docBuilder;
	/**
	 * Replaced on every createDocument call; the document returned by startDatacollection is
	 * whichever one was built last.
	 */
	private Document doc;
	/**
	 * The single DC element that every metric, error code and availability flag is written to as
	 * an attribute; all helpers assume createDocument has already set it.
	 */
	private Element rootNode;

	private String module = "default";
	/**
	 * Timestamp of this sample in milliseconds, taken from the "ct" config value when present.
	 * doDataConversion subtracts the previous sample's time from it to get the rate interval.
	 */
	private long collectionTime;
	/**
	 * Shared by all instances: maps a monitor id to the raw counters and the prevCollectionTime of
	 * its last probe-mode collection. Each collection reads the old entry and then replaces it
	 * with a new map.
	 */
	public static HashMap<String, HashMap<String, Double>> lastCollectedData = new HashMap<String, HashMap<String, Double>>();
	private HashMap<String, String> memMap = new HashMap<String, String>();
	/**
	 * US symbols fix the decimal separator as a dot, so Double.valueOf can parse the formatted
	 * text whatever the default locale is; the pattern keeps at most two decimals.
	 */
	DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));

	private String monitorid;

	@Override
	public HashMap startDatacollection(Hashtable config) {

		// Stays -1 if the connection attempt throws; otherwise it holds the connect time and
		// becomes the starting value of the transaction total.
		long timeToGetConn = -1;
		Socket memcacheConn = null;
		HashMap<String, Double> previous_value = new HashMap<String, Double>();
		HashMap<String, Double> oldData = new HashMap<String, Double>();

		try {

			// Falls back to the monitor id held from this instance's previous call when the config
			// has no "mid".
			monitorid = Util.getProperty(config, "mid", "" + monitorid);
			collectionTime = Long.parseLong(Util.getProperty(config, "ct", System.currentTimeMillis() + ""));

			// Must come before the connection attempt, because every catch block below writes to
			// rootNode.
			createDocument();
			long before = System.currentTimeMillis();
			memcacheConn = createSockConnection(config);
			// createSockConnection returns null only when the port is not a number; here the same
			// error attributes as for a refused connection are reported.
			if (memcacheConn == null || !memcacheConn.isConnected()) {
				rootNode.setAttribute("script_availability", "1");
				rootNode.setAttribute("script_message", "Could not connect to the Memcached server");
				rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.weclient.memcached.exception.socket.text"));
				rootNode.setAttribute("custom_dc_error_code", "error");
				rootNode.setAttribute("error_code", String.valueOf(12201));
			}
			timeToGetConn = System.currentTimeMillis() - before;

		} catch (UnknownHostException ex) {
			rootNode.setAttribute("script_availability", "1");
			rootNode.setAttribute("script_message", "Unknown Host\n caused by " + ex + "\n");
			rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.memcached.auth.invalidhost"));
			rootNode.setAttribute("custom_dc_error_code", "error");
			rootNode.setAttribute("error_code", String.valueOf(12200));
			ex.printStackTrace();
		} catch (SocketTimeoutException ex) {
			rootNode.setAttribute("script_availability", "1");
			rootNode.setAttribute("script_message", "Connection time out \n caused by " + ex + "\n");
			rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.api.memcached.notrunningmsg", new String[] { (String) config.get("HostName"), (String) config.get("Port") }) + "\n");
			rootNode.setAttribute("custom_dc_error_code", "error");
			rootNode.setAttribute("error_code", String.valueOf(12202));
			ex.printStackTrace();
		} catch (ConnectException ex) {
			rootNode.setAttribute("script_availability", "1");
			rootNode.setAttribute("script_message", "Could not create connection caused by " + ex + "\n");
			rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.api.memcached.notrunningmsg", new String[] { (String) config.get("HostName"), (String) config.get("Port") }) + "\n");
			rootNode.setAttribute("custom_dc_error_code", "error");
			rootNode.setAttribute("error_code", String.valueOf(12201));
			ex.printStackTrace();
		} catch (NoRouteToHostException ex) {
			rootNode.setAttribute("script_availability", "1");
			rootNode.setAttribute("script_message", "Could not create connection caused by " + ex + "\n");
			rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.weclient.memcached.exception.connection.text") + "\n");
			rootNode.setAttribute("custom_dc_error_code", "error");
			rootNode.setAttribute("error_code", String.valueOf(12201));
			ex.printStackTrace();
		} catch (Exception ex) {
			rootNode.setAttribute("script_availability", "1");
			rootNode.setAttribute("script_message", "Unexpected error caused by " + ex.getMessage() + "\n");
			rootNode.setAttribute("custom_dc_error_message", ex.getMessage() + "\n");
			rootNode.setAttribute("custom_dc_error_code", "error");
			rootNode.setAttribute("error_code", String.valueOf(12201));
			ex.printStackTrace();
			try {
				if (memcacheConn != null) {
					memcacheConn.close();
					memcacheConn = null;
				}
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
		}

		try {
			oldData = lastCollectedData.get(monitorid);
		} catch (NullPointerException e) {
			EUMLog.log(module, "Last collected data is null for Memcache Monitor :" + monitorid);
		} catch (Exception e) {
			EUMLog.log(module, "Exception while getting Last collected data for Memcache MonitorID :" + monitorid);
		}

		BufferedReader bin = null;
		BufferedOutputStream bout = null;
		
		try {

			bout = new BufferedOutputStream(memcacheConn.getOutputStream());
			bin = new BufferedReader(new InputStreamReader(memcacheConn.getInputStream()));
			// Memcached's text protocol answers stats with STAT lines ended by an END line, which
			// executeCommand uses as its stop marker.
			String command = "stats \r\n ";
			long currTime = System.currentTimeMillis();
			ArrayList<String> outputLines = executeCommand(bout, bin, command);
			// Measures only the stats round trip; the connect time is kept separately in
			// timeToGetConn.
			long responseTime = System.currentTimeMillis() - currTime;
			if (outputLines == null || outputLines.size() == 0) {
				rootNode.setAttribute("script_availability", "1");
				rootNode.setAttribute("script_message", "stats command is not executed sucessfully");
				rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.weclient.memcached.exception.stats.text"));
				rootNode.setAttribute("custom_dc_error_code", "error");
				rootNode.setAttribute("error_code", String.valueOf(12203));
				// Thrown so that the metric parsing is skipped; the catch below only prints it,
				// and the finally block still closes the streams and the socket.
				throw new IOException("stats command returned no data");
			}

			// Reached only when the stats reply has data, so the server is reported as available.
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("script_responsetime", String.valueOf(responseTime));
			rootNode.setAttribute("resptime", String.valueOf(responseTime));
			// Every helper below reads from this map; a key the server did not send yields null,
			// and setAttribute is then called with null.
			HashMap<String, String> keyVal = formatListAsMap(outputLines);
			getCPUUsage(keyVal);
			getMemUsage(keyVal);
			getHitsAndMisses(keyVal);
			getConnsUsage(keyVal);
			getItemsUsage(keyVal);
			getRequests(keyVal);
			getNetworkUsage(keyVal);
			getMoreDetails(keyVal);
			checkServerUptimeStatus(keyVal);
			// Reuses the same streams, so it must follow the stats read, which has already
			// consumed the stats reply up to END.
			checkTransctionStatus(bout, bin, config,timeToGetConn);
			
			// Outside probe mode the raw cumulative counters are returned unchanged and no history
			// is stored.
			if (ObjectHolder.isProbe()) {
				// Must run before doDataConversion: that method overwrites hits, gets, bytesread
				// and the other counters on rootNode with rates, and the history has to keep the
				// raw cumulative values.
				updateLastCollectedValue(previous_value);
				doDataConversion(oldData);
				lastCollectedData.put(monitorid, previous_value);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (bout != null) {
					bout.close();
					bout = null;
				}
				if (bin != null) {
					bin.close();
					bin = null;
				}
				if (memcacheConn != null) {
					memcacheConn.close();
					memcacheConn = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		setProperties(config);
		return Util.getReponseInMap(doc,memMap);
	}

	/**
	 * Replaces the raw counters on rootNode with per-minute rates computed from this sample and
	 * oldData. Each rate is (current minus previous) divided by the elapsed minutes, and a
	 * negative difference is reported as -1. Example: hits 1000 now and 700 before, 150000 ms
	 * apart, gives 2.5 minutes and 300 / 2.5 = 120 hits per minute. Any exception, such as a
	 * missing key in oldData, stops the conversion and leaves the attributes written so far.
	 */
	private void doDataConversion(HashMap<String, Double> oldData) {
		try {

			// Divisor that turns the millisecond gap between collections into minutes.
			int interval = 1 * 60 * 1000; // 60 seconds

			// return if there is no previous data
			if (oldData == null || oldData.isEmpty()) {
				return;
			}
			double prevCt = oldData.get("prevCollectionTime");
			// return if there is no previous collection time
			if (prevCt == 0d) {
				return;
			}

			// Minutes elapsed, including fractions. For example, 150000 ms gives 2.5. If no time
			// has elapsed, the raw counters are left in place.
			double timeinterval = (collectionTime - (long) prevCt) / (double) interval;
			if (timeinterval <= 0) {
				return;
			}

			// hit
			double hits = Util.fetchDoubleValueFromRootNode(rootNode, "hits");
			double hitsDiff = Util.getDiffDoubleValue(hits, oldData.get("hits")); // diff of 2 collection						
			double hitsPerMin = (hitsDiff<0)?-1: hitsDiff / timeinterval;// +ve generation of diff
			rootNode.setAttribute("hits", "" + hitsPerMin);

			// miss
			double misses = Util.fetchDoubleValueFromRootNode(rootNode, "misses");
			double missesDiff = Util.getDiffDoubleValue(misses, oldData.get("misses")); // diff of 2 collection						
			double missesPerMin = (missesDiff<0)?-1:missesDiff / timeinterval;// +ve generation of diff			
			rootNode.setAttribute("misses", "" + missesPerMin);

			// gets
			double gets = Util.fetchDoubleValueFromRootNode(rootNode, "gets");
			double getsDiff = Util.getDiffDoubleValue(gets, oldData.get("gets"));
			double getsPerMin = (getsDiff<0)?-1:getsDiff / timeinterval;			
			rootNode.setAttribute("gets", "" + getsPerMin);

			// sets
			double sets = Util.fetchDoubleValueFromRootNode(rootNode, "sets");
			double setsDiff = Util.getDiffDoubleValue(sets, oldData.get("sets"));
			double setsPerMin = (setsDiff<0)?-1:setsDiff / timeinterval;
			rootNode.setAttribute("sets", "" + setsPerMin);

			// hitratio
			double hitRatio = (hits / (hits + misses)) * 100;
			rootNode.setAttribute("hitratio", ""+ hitRatio);
			
			// bytesread			
			double bytesRead =  Util.fetchDoubleValueFromRootNode(rootNode, "bytesread");
			bytesRead = Util.getDiffDoubleValue(bytesRead,oldData.get("bytesread"));
			// Converted to kilobytes before dividing by the interval: a difference of 512000 bytes
			// over 2.5 minutes gives 500 / 2.5 = 200 KB per minute.
			bytesRead = bytesRead/1024;			
			double bytesReadPerMin = (bytesRead<0)?-1:bytesRead/timeinterval;			
			rootNode.setAttribute("bytesread", "" + bytesReadPerMin);

			// byteswritten
			double bytesWriten =  Util.fetchDoubleValueFromRootNode(rootNode, "byteswritten");
			bytesWriten = Util.getDiffDoubleValue(bytesWriten,oldData.get("byteswritten"));
			bytesWriten = bytesWriten/1024;		
			double bytesWritenPerMin = (bytesWriten<0)?-1:bytesWriten/timeinterval;
			rootNode.setAttribute("byteswritten", "" + bytesWritenPerMin);
			
			// eviction
			double evictions = Util.fetchDoubleValueFromRootNode(rootNode, "evictions");
			// Unlike the other counters, evictions is reported as the plain difference between the
			// two samples, not divided by the interval.
			evictions = Util.getDiffDoubleValue(evictions,oldData.get("evictions"));
			rootNode.setAttribute("evictions", "" + evictions);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// storing the collection time and the counter values for the next
	// collection (kept in lastCollectedData)
	private void updateLastCollectedValue(HashMap<String, Double> previous_value) {
		try {
			
			// Stored as a double because the map holds only Double values; doDataConversion casts
			// it back to long.
			previous_value.put("prevCollectionTime",(double) collectionTime);			
			
			previous_value.put("hits",Util.fetchDoubleValueFromRootNode(rootNode, "hits"));

			previous_value.put("misses",Util.fetchDoubleValueFromRootNode(rootNode, "misses"));

			previous_value.put("gets",Util.fetchDoubleValueFromRootNode(rootNode, "gets"));

			previous_value.put("sets",Util.fetchDoubleValueFromRootNode(rootNode, "sets"));
			
			previous_value.put("bytesread",Util.fetchDoubleValueFromRootNode(rootNode, "bytesread"));
			
			previous_value.put("byteswritten",Util.fetchDoubleValueFromRootNode(rootNode, "byteswritten"));
			
			previous_value.put("evictions",Util.fetchDoubleValueFromRootNode(rootNode, "evictions"));
						
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Checks that a Memcached server answers the version command and returns the result as a map
	 * with "authentication" set to "passed" or "failed", plus an error text and code on failure.
	 * setProperties then copies the monitor fields and availability into the same map.
	 */
	public HashMap discover(Hashtable config) {

		BufferedReader bin = null;
		BufferedOutputStream bout = null;
		Socket memcacheConn = null;
		HashMap returnprops = new HashMap();
		try {
			EUMLog.log("Memcached : Checking authentication for host " + config.get("HostName") + " port " + config.get("Port"));
			// Needed even though the returned map is not built from the document, because rootNode
			// carries the script_availability value that setProperties reads.
			createDocument();
			memcacheConn = createSockConnection(config);
			// A null socket (non-numeric port) does not match this test, so it reaches the else
			// branch, where the stream call throws and the generic Exception handler reports the
			// failure.
			if (memcacheConn != null && !memcacheConn.isConnected()) {
				EUMLog.log("Memcached : Failed to connect with memcached server for " + config.get("HostName") + " port " + config.get("Port"));
				returnprops.put("authentication", "failed");
				returnprops.put("error", FormatUtil.getString("am.webclient.api.memcached.failedmsg", new String[] { (String) config.get("HostName"), (String) config.get("Port") }));
			} else {
				bout = new BufferedOutputStream(memcacheConn.getOutputStream());
				bin = new BufferedReader(new InputStreamReader(memcacheConn.getInputStream()));
				String command = "version \r\n ";
				// fromAuth mode accepts a single reply line that starts with "version"; any other
				// first line makes executeCommand return null, which is reported as the server not
				// running.
				ArrayList<String> outputLines = executeCommand(bout, bin, command, true);
				if (outputLines == null || outputLines.size() == 0) {
					EUMLog.log("Memcached server is not running on the specified host {" + config.get("HostName") + "} and port{" + config.get("Port") + "}. Please check the credentials.");
					returnprops.put("authentication", "failed");
					returnprops.put("error", FormatUtil.getString("am.webclient.api.memcached.notrunningmsg", new String[] { (String) config.get("HostName"), (String) config.get("Port") }));
				} else {
					returnprops.put("authentication", "passed");
					rootNode.setAttribute("script_availability", "0");
				}
			}
		} catch (UnknownHostException ex) {
			EUMLog.log("Memcached : Failed to connect with memcached server for " + config.get("HostName") + " port " + config.get("Port") + " : Invalid Host name.");
			ex.printStackTrace();
			returnprops.put("authentication", "failed");
			returnprops.put("error", FormatUtil.getString("am.webclient.memcached.auth.invalidhost"));
			returnprops.put("error_code", String.valueOf(12200));
		} catch (SocketTimeoutException ex) {
			EUMLog.log("Memcached : Failed to connect with memcached server for " + config.get("HostName") + " port " + config.get("Port") + " : Invalid port");
			ex.printStackTrace();
			returnprops.put("authentication", "failed");
			returnprops.put("error", FormatUtil.getString("am.webclient.api.memcached.notrunningmsg", new String[] { (String) config.get("HostName"), (String) config.get("Port") }));
			returnprops.put("error_code", String.valueOf(12202));
		} catch (ConnectException ex) {
			EUMLog.log("Memcached : Failed to connect with memcached server for " + config.get("HostName") + " port " + config.get("Port"));
			ex.printStackTrace();
			returnprops.put("authentication", "failed");
			returnprops.put("error", FormatUtil.getString("am.webclient.api.memcached.notrunningmsg", new String[] { (String) config.get("HostName"), (String) config.get("Port") }));
			returnprops.put("error_code", String.valueOf(12201));
		} catch (NoRouteToHostException ex) {
			EUMLog.log("Memcached : Could not create connection ");
			ex.printStackTrace();
			returnprops.put("authentication", "failed");
			returnprops.put("error", FormatUtil.getString("am.weclient.memcached.exception.connection.text"));
			returnprops.put("error_code", String.valueOf(12200));
		} catch (Exception ex) {
			EUMLog.log("Memcached : Failed to connect with memcached server for " + config.get("HostName") + " port " + config.get("Port"));
			ex.printStackTrace();
			returnprops.put("authentication", "failed");
			returnprops.put("error", FormatUtil.getString("am.webclient.discovery.unabletoconnect.message", new String[] { (String) config.get("HostName"), (String) config.get("Port") }));
			returnprops.put("error_code", String.valueOf(12201));
		} finally {
			try {
				if (bout != null) {
					bout.close();
					bout = null;
				}
				if (bin != null) {
					bin.close();
					bin = null;
				}
				if (memcacheConn != null) {
					memcacheConn.close();
					memcacheConn = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		setProperties(config, returnprops);
		return returnprops;
	}

	/**
	 * Opens a TCP socket with a 3000 ms limit for both connecting and each later read. A
	 * non-numeric or missing port returns null instead of throwing; host resolution and connect
	 * failures propagate as UnknownHostException, SocketTimeoutException, ConnectException or
	 * NoRouteToHostException, which the callers map to error codes.
	 */
	private Socket createSockConnection(Hashtable config) throws Exception {
		int timeout = 3000;
		String hostName = (String) config.get("HostName");
		int port = -1;
		try {
			port = Integer.parseInt((String) config.get("Port"));
		} catch (NumberFormatException ex) {
			return null;
		}
		Socket memcacheConn = new Socket();
		memcacheConn.connect(new InetSocketAddress(hostName, port), timeout);
		// The read timeout makes readLine in executeCommand throw after 3000 ms of silence instead
		// of blocking forever when the server never sends a terminator.
		memcacheConn.setSoTimeout(timeout);
		memcacheConn.setTcpNoDelay(false);
		return memcacheConn;
	}

	private ArrayList<String> executeCommand(BufferedOutputStream bout, BufferedReader bin, String command) {
		return executeCommand(bout, bin, command, false);
	}

	/**
	 * Sends one command and collects reply lines until a line starting with "end" (not included),
	 * a status line such as STORED or DELETED (included), or the end of the stream. Matching is
	 * case-insensitive because each line is lowercased first. Returns null when the write fails or
	 * a read throws, including a read timeout, so callers treat null as failure and an empty list
	 * as no data.
	 */
	private ArrayList<String> executeCommand(BufferedOutputStream bout, BufferedReader bin, String command, boolean fromAuth) {
		ArrayList<String> outputLines = null;
		try {
			bout.write(command.getBytes());
			bout.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
			return outputLines;
		}

		String lowerCaseLine = "";
		outputLines = new ArrayList<String>();
		try {
			String line = null;
			while ((line = bin.readLine()) != null) {
				lowerCaseLine = line.toLowerCase();
				// Checked first, so an END line always stops reading and is never added, in both
				// modes.
				if (lowerCaseLine.startsWith("end")) {
					break;
				} else if (fromAuth) {
					if (lowerCaseLine.startsWith("version")) {
						outputLines.add(line.substring(0, line.length()));
						break;
					} else {
						// Any reply to version other than a version line counts as failure, which
						// discover reports as the server not running.
						outputLines = null;
						break;
					}
				} else if (lowerCaseLine.startsWith("not_stored") || lowerCaseLine.startsWith("stored") || lowerCaseLine.startsWith("deleted") || lowerCaseLine.startsWith("error") || lowerCaseLine.startsWith("client_error") || lowerCaseLine.startsWith("server_error")) {
					outputLines.add(line.substring(0, line.length()));
					break;
				}
				// Data lines such as STAT entries, or the VALUE header and data line of a get,
				// fall through to here.
				outputLines.add(line);
			}
		} catch (Exception ex) {
			outputLines = null;
			ex.printStackTrace();
		}
		return outputLines;
	}

	/**
	 * Format the "STAT <key> <val>" lines as a map of key to value
	 */
	private HashMap<String, String> formatListAsMap(ArrayList<String> outputLines) {
		String each = "";
		HashMap<String, String> keyVal = new HashMap<String, String>();
		for (int i = 0; i < outputLines.size(); i++) {
			each = outputLines.get(i);
			StringTokenizer tokens = new StringTokenizer(each, " ");
			tokens.nextToken();
			keyVal.put(tokens.nextToken().toLowerCase(), tokens.nextToken());

		}
		return keyVal;
	}

	private void getCPUUsage(HashMap<String, String> keyVal) {
		rootNode.setAttribute("systemcpu", keyVal.get("rusage_system"));
		rootNode.setAttribute("usercpu", keyVal.get("rusage_user"));
	}

	/**
	 * Converts the byte counts to megabytes rounded to two decimals and derives free memory and
	 * percentages; -1 marks a value that was missing or not a number. Example: bytes 20971520 and
	 * limit_maxbytes 67108864 give used 20.0 MB, total 64.0 MB, free 44.0 MB, used 31.25 percent
	 * and free 68.75 percent. The derived values are written only when both inputs parsed.
	 */
	private void getMemUsage(HashMap<String, String> keyVal) {
		String strUsedMemory = keyVal.get("bytes");
		String strTotalMemory = keyVal.get("limit_maxbytes");
		long usedMemory = -1;
		long totalMemory = -1;
		try {
			// A null value, when the key is absent, also throws NumberFormatException, so it takes
			// the same -1 path.
			usedMemory = Long.parseLong(strUsedMemory);
		} catch (NumberFormatException e) {
			EUMLog.log("Memcached : ERROR while parsing the used-memory <val=" + strUsedMemory + ">");
		}
		try {
			totalMemory = Long.parseLong(strTotalMemory);
		} catch (NumberFormatException e) {
			EUMLog.log("Memcached : ERROR while parsing the total-memory <val=" + strTotalMemory + ">");
		}

		double usedMemoryMB = -1;
		double totalMemoryMB = -1;

		if (usedMemory != -1) {
			usedMemoryMB = Double.valueOf(twoDForm.format(usedMemory / (1024.0 * 1024.0)));
			rootNode.setAttribute("usedmemory", String.valueOf(usedMemoryMB));
		}
		if (totalMemory != -1) {
			totalMemoryMB = Double.valueOf(twoDForm.format(totalMemory / (1024.0 * 1024.0)));
			rootNode.setAttribute("totalmemory", String.valueOf(totalMemoryMB));
		}
		if (usedMemoryMB != -1 && totalMemoryMB != -1) {
			rootNode.setAttribute("freememory", String.valueOf(totalMemoryMB - usedMemoryMB));

			double usedMemoryInPer = (usedMemoryMB * 100) / totalMemoryMB;
			usedMemoryInPer = Double.valueOf(twoDForm.format(usedMemoryInPer));
			double freeMemoryInPer = 100 - usedMemoryInPer;

			rootNode.setAttribute("usedmemoryinper", String.valueOf(usedMemoryInPer));
			rootNode.setAttribute("freememoryinper", String.valueOf(freeMemoryInPer));
		}
	}

	private void getHitsAndMisses(HashMap<String, String> keyVal) {
		rootNode.setAttribute("hits", keyVal.get("get_hits"));
		rootNode.setAttribute("misses", keyVal.get("get_misses"));
		// Placeholders; only hits and misses are recomputed by doDataConversion, and these
		// per-minute attributes keep the value 0 in the code shown.
		rootNode.setAttribute("hitspermin", "0");
		rootNode.setAttribute("misspermin", "0");
		rootNode.setAttribute("hitratio", "0");
	}

	private void getConnsUsage(HashMap<String, String> keyVal) {
		rootNode.setAttribute("connections", keyVal.get("curr_connections"));

	}

	private void getItemsUsage(HashMap<String, String> keyVal) {
		rootNode.setAttribute("itemscached", keyVal.get("curr_items"));
	}

	private void getRequests(HashMap<String, String> keyVal) {
		// cmd_get and cmd_set are cumulative totals; in probe mode doDataConversion later replaces
		// them with per-minute rates.
		rootNode.setAttribute("gets", keyVal.get("cmd_get"));
		rootNode.setAttribute("sets", keyVal.get("cmd_set"));
		rootNode.setAttribute("getspermin", "0");
		rootNode.setAttribute("setspermin", "0");
	}

	private void getNetworkUsage(HashMap<String, String> keyVal) {
		rootNode.setAttribute("bytesread", keyVal.get("bytes_read"));
		rootNode.setAttribute("byteswritten", keyVal.get("bytes_written"));
		rootNode.setAttribute("bytesreadpermin", "0");
		rootNode.setAttribute("byteswrittenpermin", "0");
		rootNode.setAttribute("traffic", "0");
	}

	private void getMoreDetails(HashMap<String, String> keyVal) {
		// Raw eviction total; doDataConversion replaces it with the difference from the previous
		// sample, while evictionsdiff stays 0.
		rootNode.setAttribute("evictions", keyVal.get("evictions"));
		rootNode.setAttribute("evictionsdiff", "0");
		rootNode.setAttribute("threads", keyVal.get("threads"));
		rootNode.setAttribute("version", keyVal.get("version"));
	}

	private void checkServerUptimeStatus(HashMap<String, String> keyVal) {
		rootNode.setAttribute("uptime", keyVal.get("uptime"));
	}

	/**
	 * Runs only when the "Transaction" config value is "yes" or "true", ignoring case; otherwise
	 * it writes "-" for all four response attributes. It stores a test key, reads it back and
	 * deletes it, timing each step, and adds the three times to the connect time to give
	 * response_total. The get and delete run only after the set replied STORED.
	 */
	private void checkTransctionStatus(BufferedOutputStream bout,
			BufferedReader bin, Hashtable config, long timeToGetConn) {

		String transaction = (String) config.get("Transaction");
		if (transaction != null
				&& (transaction.equalsIgnoreCase("yes") || transaction
						.equalsIgnoreCase("true"))) {
			long totalTransTime = timeToGetConn;
			// set

			StringBuffer cmdBuff = new StringBuffer();
			// Builds "set EUMTestKey 1 0 12 \r\nEUMTestValue\r\n": flags 1, expiry 0 and a byte
			// count equal to the 12-character value, which the data line must match for the server
			// to accept it.
			cmdBuff.append("set").append(" ");
			cmdBuff.append("EUMTestKey").append(" ");
			cmdBuff.append("1").append(" ");
			cmdBuff.append("0").append(" ");
			cmdBuff.append("EUMTestValue".length()).append(" ").append("\r\n");
			cmdBuff.append("EUMTestValue").append("\r\n");
			long before = System.currentTimeMillis();
			ArrayList tempList = executeCommand(bout, bin, cmdBuff.toString());
			long diff = System.currentTimeMillis() - before;
			// contains compares whole lines, so this needs an exact "STORED" reply line in upper
			// case; the lowercasing in executeCommand is used only for matching and the original
			// line is what gets stored.
			if (tempList != null && tempList.contains("STORED")) {
				totalTransTime += diff;
				rootNode.setAttribute("response_set", String.valueOf(diff));
				// get
				cmdBuff = new StringBuffer();
				cmdBuff.append("get").append(" ");
				cmdBuff.append("EUMTestKey").append("\r\n");
				before = System.currentTimeMillis();
				tempList = executeCommand(bout, bin, cmdBuff.toString());
				diff = System.currentTimeMillis() - before;
				// The get and delete times are added to the total even when their replies do not
				// match, while response_get and response_del are written only on a match.
				totalTransTime += diff;
				// A successful get reply is a VALUE header, the data line and END; executeCommand
				// keeps the first two, so the data line appears here as a list element.
				if (tempList != null && tempList.contains("EUMTestValue")) {
					rootNode.setAttribute("response_get", String.valueOf(diff));
				}
				// delete
				cmdBuff = new StringBuffer();
				cmdBuff.append("delete").append(" ");
				cmdBuff.append("EUMTestKey").append("\r\n");
				before = System.currentTimeMillis();
				tempList = executeCommand(bout, bin, cmdBuff.toString());
				diff = System.currentTimeMillis() - before;
				totalTransTime += diff;
				if (tempList != null && tempList.contains("DELETED")) {
					rootNode.setAttribute("response_del", String.valueOf(diff));
				}
				if (totalTransTime != -1) {
					rootNode.setAttribute("response_total", String.valueOf(totalTransTime));
				}
			} else if (tempList != null && tempList.contains("NOT_STORED")) {
				rootNode.setAttribute("custom_dc_error_message", "Data not stored in Cache server");
				rootNode.setAttribute("custom_dc_error_code", "Information");
				rootNode.setAttribute("error_code", String.valueOf(12204));
			} else if (tempList != null && (tempList.contains("ERROR") || tempList.contains("CLIENT_ERROR") || tempList.contains("SERVER_ERROR"))) {
				rootNode.setAttribute("custom_dc_error_message", "Error occured while storing the data");
				rootNode.setAttribute("custom_dc_error_code", "error");
				rootNode.setAttribute("error_code", String.valueOf(12205));
			}

		} else {
			rootNode.setAttribute("response_set", "-");
			rootNode.setAttribute("response_get", "-");
			rootNode.setAttribute("response_del", "-");
			rootNode.setAttribute("response_total", "-");
		}
	}

	/**
	 * Gives each collection a fresh document with one DC element so that no attribute from an
	 * earlier run carries over. A failure here only prints the stack trace and leaves the fields
	 * as they were.
	 */
	private void createDocument() {
		try {
			docFactory = DocumentBuilderFactory.newInstance();
			docBuilder = docFactory.newDocumentBuilder();
			doc = docBuilder.newDocument();
			rootNode = doc.createElement("DC");
			doc.appendChild(rootNode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the monitor id, location id, collection time and "mt" from the config onto the
	 * element when present, and derives availability and responseTime from the script_ attributes,
	 * so it has to run after all collection steps.
	 */
	private void setProperties(Hashtable props) {
		try {
			if (props.containsKey("mid")) {
				rootNode.setAttribute("mid", (String) props.get("mid"));
			}
			if (props.containsKey("locid")) {
				rootNode.setAttribute("locid", (String) props.get("locid"));
			}
			if (props.containsKey("ct")) {
				rootNode.setAttribute("ct", (String) props.get("ct"));
			}
			if (props.containsKey("mt")) {
				rootNode.setAttribute("mt", (String) props.get("mt"));
			}
			if (rootNode.hasAttribute("script_availability")) {
				rootNode.setAttribute("availability", rootNode.getAttribute("script_availability") == "1" ? "0" : "1"); // script_availability
																														// will
																														// be
																														// 1
																														// for
																														// failure
																														// &
																														// 0
																														// for
																														// success
			}
			if (rootNode.hasAttribute("script_responsetime")) {
				rootNode.setAttribute("responseTime", rootNode.getAttribute("script_responsetime"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same copying as the one-argument version but into the discover result map; it also copies
	 * any error message and code from the element and always marks the map with discovery set to
	 * "true".
	 */
	private void setProperties(Hashtable props, HashMap returnprops) {
		try {
			if (props.containsKey("mid")) {
				returnprops.put("mid", (String) props.get("mid"));
			}
			if (props.containsKey("locid")) {
				returnprops.put("locid", (String) props.get("locid"));
			}
			if (props.containsKey("ct")) {
				returnprops.put("ct", (String) props.get("ct"));
			}
			if (props.containsKey("mt")) {
				returnprops.put("mt", (String) props.get("mt"));
			}
			if (rootNode.hasAttribute("script_availability")) {
				returnprops.put("availability", rootNode.getAttribute("script_availability") == "1" ? "0" : "1"); // script_availability
																																	// will
																																	// be
																																	// 1
																																	// for
																																	// failure
																																	// &
																																	// 0
																																	// for
																																	// success
			}
			if (rootNode.hasAttribute("custom_dc_error_message")) {
				returnprops.put("custom_dc_error_message", rootNode.getAttribute("custom_dc_error_message"));
			}
			if (rootNode.hasAttribute("error_code")) {
				returnprops.put("error_code", rootNode.getAttribute("error_code"));
			}

			returnprops.put("discovery", "true");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a sample configuration for a local server on port 11211 with the transaction test
	 * enabled, then only logs a separator line; neither entry point is called here.
	 */
	public static void main(String args[]) throws SocketException, IOException {
		new MemCacheEUMDataCollector();
		Properties p = new Properties();
		p.setProperty("HostName", "localhost");
		p.setProperty("Port", "11211");
		p.setProperty("Transaction", "yes");

		EUMLog.log("-------------------------------------------------");
	}
}
