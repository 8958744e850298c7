/*
 * Collects a MySQL server's health metrics over JDBC and returns them as an XML document whose
 * root DC element carries each metric as an attribute. A full run goes through
 * startDatacollection: createDocument builds the DOM, getConnection opens and times the connection
 * (or records a classified error code), and getData reads SHOW VARIABLES and then SHOW GLOBAL
 * STATUS and passes them to the populate methods. Afterwards setProperties adds identifying
 * attributes and the document is serialized into the returned map under xmlResponse. The DOM, its
 * root element and the connection are shared instance fields, and some populate methods read back
 * attributes that populateConfigurationDetails wrote earlier, so the order of steps in getData
 * matters. Optional sections for replication, slow queries and per-schema sizes are switched on by
 * flags in the DCComponents config entry. Some of these sections add TABULAR child elements made
 * of a header row followed by data rows.
 */
package com.calvodex.eum.mysql.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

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

/**
 * Both public entry points reset the document and connection fields when they start, so one run's
 * attributes do not carry into the next run's XML; mysqlMap is the only field that persists
 * between runs.
 */
public class MySqlEUMDataCollector implements DiscoveryInterface {

	/**
	 * Rebuilt by createDocument at the start of every run; doc is the owner document that every
	 * populate method uses to create elements.
	 */
	private DocumentBuilderFactory docFactory;
	private DocumentBuilder docBuilder;
	private Document doc;
	/**
	 * The DC element. getConnection, the populate methods and setProperties all write to it as
	 * attributes, and some populate methods read back attributes written earlier, such as
	 * MaxConnections or VersionNo.
	 */
	private Element rootNode;
	/**
	 * Returned to callers of startDatacollection. Only the xmlResponse key is written, and because
	 * the same map instance is reused, each run overwrites that key.
	 */
	private HashMap<String, String> mysqlMap = new HashMap<String, String>();
	/**
	 * Set by getConnection, and null when the connect fails. It is closed in the finally block of
	 * each public entry point.
	 */
	private Connection conn = null;

	@Override
	public HashMap startDatacollection(Hashtable config) {
		try {

			createDocument();
			getConnection(config);
			if (conn != null) {
				getData(config);
			}

		} catch (Exception exp) {
			exp.printStackTrace();
			// Any exception that escapes the steps above marks the run unavailable with response
			// time -1 and error code 12003. This code is distinct from the 121xx codes that
			// getConnection assigns to connection failures.
			rootNode.setAttribute("script_availability", "1");
			rootNode.setAttribute("script_responsetime", "-1");
			rootNode.setAttribute("script_message", exp.getMessage());
			rootNode.setAttribute("custom_dc_error_message", exp.getMessage());
			rootNode.setAttribute("custom_dc_error_code", "error");
			rootNode.setAttribute("error_code", String.valueOf(12003));
		} finally {
			// Closing here rather than after getData releases the connection whether data
			// collection succeeded or threw.
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					EUMLog.log("MySqlENUMDataCollector", "startDatacollection : Error occurred whil closing database connection : " + e.getMessage());
				}
			}
		}

		// Placed after the try block so that the identifying attributes and derived fields are
		// added on both the success and the failure paths, before serialization.
		setProperties(config);
		return getReponseInMap();
	}

	/**
	 * Only checks that a connection can be opened and queries no metrics. It returns a flat map
	 * with authentication set to passed or failed instead of XML.
	 */
	public HashMap discover(Hashtable config) {
		
		HashMap returnprops = new HashMap();
		
        try {

			createDocument();
			getConnection(config);
			// Called before the null check so that the error_code and custom_dc_error_message
			// written by getConnection on failure are copied into the returned map.
			setProperties(config, returnprops);
            
	            if(conn == null) {
	            	returnprops.put("authentication","failed");     	
	        		// The message comes from the attribute set by getConnection, e.g. "MySql
	        		// Server is down." when the cause chain named ConnectException.
	        		returnprops.put("error", rootNode.getAttribute("custom_dc_error_message"));
	        		return returnprops;
	            }
	            else returnprops.put("authentication","passed");
            
        } catch(Exception e){
        	// Reached when something outside getConnection's own handling throws, and here the raw
        	// exception message is returned in place of a friendly one. The finally block still
        	// runs after this return.
        	returnprops.put("authentication","failed");     	
    		returnprops.put("error", e.getMessage());
    		return returnprops;
        } finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					EUMLog.log("MySqlENUMDataCollector", "discover : Error occurred whil closing database connection : " + e.getMessage());
				}
			}
		}
        return returnprops;
	}

	/**
	 * Opens conn from the hostname, port, username, password and database config entries. On
	 * success it records availability 0 and the elapsed milliseconds; on failure it records
	 * availability 1, response time -1 and a classified error code. conn is reset to null first,
	 * so a failed attempt never leaves an earlier connection in place.
	 */
	private void getConnection(Hashtable config) {
		String host = null;
		String dbName = null;
		int port = 0;
		conn = null;
		try {

			host = String.valueOf(config.get("hostname"));
			// A missing or non-numeric port makes parseInt throw NumberFormatException here, and
			// the generic catch below turns it into error code 12105.
			port = Integer.parseInt(String.valueOf(config.get("port")));
			String userName = String.valueOf(config.get("username"));
			// Both a missing password and the literal string "null" become an empty password,
			// since String.valueOf on a missing entry would otherwise produce the text "null".
			String passwrord = config.get("password") != null && !"null".equals(config.get("password")) ? String.valueOf(config.get("password")) : "";
			dbName = String.valueOf(config.get("database"));

			StringBuffer dbUrl = new StringBuffer();
			dbUrl.append("jdbc:mysql://").append(host).append(":").append(port);
			dbUrl.append("/").append(dbName).append("?characterEncoding=UTF-8");

			// Loads the MySQL JDBC driver class by name. If the class is not on the classpath,
			// ClassNotFoundException lands in the generic catch with code 12105.
			Class.forName("com.mysql.jdbc.Driver");
			// Only the getConnection call is timed, so the response time excludes driver loading
			// and URL building.
			long currTime = System.currentTimeMillis();
			conn = DriverManager.getConnection(dbUrl.toString(), userName, passwrord);
			long respTime = System.currentTimeMillis() - currTime;

			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("script_responsetime", respTime + "");
			EUMLog.log("MySqlENUMDataCollector", "getConnection : MySql server running on host : " + host + " port : " + port + " connected");

		} catch (SQLException ex) {

			String error = ex.getMessage();
			String causes = error;
			// Walks the whole cause chain and appends each cause's toString, which includes its
			// class name. This lets the checks below match class names such as ConnectException
			// that the top-level message may not contain.
			for (Throwable t = ex.getCause(); t != null; t = t.getCause()) {
				causes += " " + t;
			}
			// Keeps only the text before the first '*', so "Access denied*details" becomes "Access
			// denied". The trimmed text is logged and stored as script_message.
			String exception = (error.indexOf('*') != (-1)) ? error.substring(0, error.indexOf("*")) : error;
			EUMLog.log("MySqlENUMDataCollector", "getConnection : SQL Exception occured while connecting MySql server on host : " + host + " port : " + port + " error message :" + exception);
			rootNode.setAttribute("script_availability", "1");
			rootNode.setAttribute("script_responsetime", "-1");
			rootNode.setAttribute("custom_dc_error_code", "error");
			rootNode.setAttribute("script_message", exception);

			// The first match wins. The cause text is checked for NoRouteToHostException (12100)
			// before ConnectException (12101), then the top-level message is checked for known
			// server texts, and 12105 is the fallback.
			if (causes.indexOf("NoRouteToHostException") != (-1)) {
				error = "The Machine is down.";
				rootNode.setAttribute("custom_dc_error_message", error);
				rootNode.setAttribute("error_code", String.valueOf(12100));
			} else if (causes.indexOf("ConnectException") != (-1)) {
				error = "MySql Server is down.";
				rootNode.setAttribute("custom_dc_error_message", error);
				rootNode.setAttribute("error_code", String.valueOf(12101));
			} else if (error.indexOf("Unknown database") != (-1)) {
				error = "The Database name given is wrong. Kindly reconfigure with correct values.";
				rootNode.setAttribute("custom_dc_error_message", error);
				rootNode.setAttribute("error_code", String.valueOf(12102));
			} else if (error.indexOf("Host") != (-1) && error.indexOf("not allowed to") != (-1)) {
				error = "The MySQL Server is not accessible from the host.";
				rootNode.setAttribute("custom_dc_error_message", error);
				rootNode.setAttribute("error_code", String.valueOf(12103));
			} else if (error.indexOf("Access denied for user") != (-1)) {
				// Unlike the other branches, this one keeps the server's own message with double
				// and single quotes stripped, so Access denied for user 'app'@'h' becomes Access
				// denied for user app@h.
				rootNode.setAttribute("custom_dc_error_message", error.replaceAll("[\"']", ""));
				rootNode.setAttribute("error_code", String.valueOf(12104));
			} else {
				error = "Unable to connect to Mysql.";
				rootNode.setAttribute("custom_dc_error_message", error);
				rootNode.setAttribute("error_code", String.valueOf(12105));
			}

		} catch (Exception ex) {

			// Non-SQL failures, such as a bad port number or a missing driver, all map to the
			// generic 12105, and no script_message attribute is set for them.
			rootNode.setAttribute("script_availability", "1");
			rootNode.setAttribute("script_responsetime", "-1");
			rootNode.setAttribute("custom_dc_error_code", "error");
			rootNode.setAttribute("custom_dc_error_message", "Unable to connect to Mysql.");
			rootNode.setAttribute("error_code", String.valueOf(12105));
			EUMLog.log("MySqlENUMDataCollector", "getConnection : Exception occured while connecting MySql server on host : " + host + " port : " + port + " error message :" + ex.getMessage());

		}
	}

	/**
	 * The order here is required: configuration variables are written first because
	 * populateConnectionDetails, populateKeyHitDetails, populateInnoDBDetails and
	 * populateSlowQueries read attributes such as MaxConnections, KeyBufferSize, VersionNo and
	 * LogSlowQueries back from rootNode. Each populate method catches its own exceptions, so one
	 * failing group does not stop the rest.
	 */
	private void getData(Hashtable config) {

		// DCComponents may be absent, so each optional section below checks for null as well as
		// for its own flag.
		Properties dcComponents = (Properties) config.get("DCComponents");
		EUMLog.log("MySqlEUMDataCollector ", "DCComponents : " + dcComponents);

		Map<String, String> configMap = getMySqlConfigInfo();
		populateConfigurationDetails(configMap);

		Map<String, String> statusMap = getMySqlStatusInfo();
		populateRequestDetails(statusMap);
		populateConnectionDetails(statusMap);
		populateThreadDetails(statusMap);
		populateTableRelatedDetails(statusMap);
		populateKeyHitDetails(statusMap);
		populateQueryExecutionDetails(statusMap);
		populateInnoDBDetails(statusMap);

		// The flag value is cast to Boolean. A flag stored as anything else, such as the string
		// "true", throws ClassCastException out of getData into startDatacollection's catch.
		if ((dcComponents != null) && (dcComponents.containsKey("dccSlave")) && ((Boolean) dcComponents.get("dccSlave")))
			populateSlaveDetails(statusMap);

		if ((dcComponents != null) && (dcComponents.containsKey("dccSlowQueries")) && ((Boolean) dcComponents.get("dccSlowQueries")))
			populateSlowQueries();

      if((dcComponents!= null) && (dcComponents.containsKey("dccDatabase")) && ((Boolean)dcComponents.get("dccDatabase")))
           populateDataBaseDetails(); 
	}

	/**
	 * Copies the cumulative Questions, Bytes_received and Bytes_sent counters unchanged. Their
	 * per-second companions are written as 0 because this code keeps no earlier sample to compare
	 * against.
	 */
	private void populateRequestDetails(Map<String, String> statusMap) {
		try {
			if (statusMap.containsKey("Questions")) {
				rootNode.setAttribute("TotalRequests", statusMap.get("Questions"));
				rootNode.setAttribute("TotalRequestsPerSec", "0");
			}

			if (statusMap.containsKey("Bytes_received")) {
				rootNode.setAttribute("TotalBytesReceived", statusMap.get("Bytes_received"));
				rootNode.setAttribute("TotalBytesReceivedPerSec", "0");
			}

			if (statusMap.containsKey("Bytes_sent")) {
				rootNode.setAttribute("TotalBytesSent", statusMap.get("Bytes_sent"));
				rootNode.setAttribute("TotalBytesSentPerSec", "0");
			}

			rootNode.setAttribute("TotalTrafficPerSec", "0");
		} catch (Exception e) {
			e.printStackTrace();
			EUMLog.log("MySqlENUMDataCollector", "populateRequestDetails : error occurred while populating metrics : " + e.getMessage());
		}
	}

	/**
	 * Expresses Threads_connected and Max_used_connections as percentages of the MaxConnections
	 * attribute written by populateConfigurationDetails; for example, 15 connected out of 150
	 * gives 10. If MaxConnections cannot be parsed, the NumberFormatException skips every later
	 * step in this method.
	 */
	private void populateConnectionDetails(Map<String, String> statusMap) {
		try {
			if (statusMap.containsKey("Threads_connected")) {
				double thread_connected = Integer.parseInt(statusMap.get("Threads_connected"));
				double thread_connected_per = (thread_connected / Integer.parseInt(rootNode.getAttribute("MaxConnections"))) * 100;
				// Written with String.valueOf on a double, so 15 connected becomes "15.0", whereas
				// MaxUsedConnections goes through roundOff.
				rootNode.setAttribute("OpenConnections", String.valueOf(thread_connected));
				rootNode.setAttribute("OpenConnectionsPercentage", FormatUtil.roundOff(thread_connected_per));
			}
			if (statusMap.containsKey("Max_used_connections")) {
				double max_used_conn = Integer.parseInt(statusMap.get("Max_used_connections"));
				double max_used_conn_per = (max_used_conn / Integer.parseInt(rootNode.getAttribute("MaxConnections"))) * 100;
				rootNode.setAttribute("MaxUsedConnections", FormatUtil.roundOff(max_used_conn));
				rootNode.setAttribute("MaxUsedConnectionsPercentage", FormatUtil.roundOff(max_used_conn_per));
			}

			if (statusMap.containsKey("Aborted_connects")) {
				rootNode.setAttribute("TotalAbortedConnects", statusMap.get("Aborted_connects"));
				rootNode.setAttribute("AbortedConnectsDiff", "0");
			}

			if (statusMap.containsKey("Aborted_clients")) {
				rootNode.setAttribute("TotalAbortedClients", statusMap.get("Aborted_clients"));
				rootNode.setAttribute("AbortedClientsDiff", "0");
			}

			if (rootNode.getAttribute("script_responsetime") != null) {
				// ConnectionTime repeats the connect time in milliseconds that getConnection
				// measured.
				rootNode.setAttribute("ConnectionTime", rootNode.getAttribute("script_responsetime"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			EUMLog.log("MySqlENUMDataCollector", "populateConnectionDetails : error occurred while populating metrics : " + e.getMessage());
		}
	}

	private void populateThreadDetails(Map<String, String> statusMap) {
		try {
			if (statusMap.containsKey("Threads_running")) {
				// One is subtracted from the server's count, so a Threads_running of 4 is reported
				// as 3.
				rootNode.setAttribute("ThreadsRunning", String.valueOf(Integer.parseInt(statusMap.get("Threads_running")) - 1));
			}
			if (statusMap.containsKey("Threads_cached")) {
				rootNode.setAttribute("ThreadsCached", statusMap.get("Threads_cached"));
			}

			// Unlike the counters above, these two keys are read without a containsKey check. If
			// either is missing, parseInt fails and ThreadsCacheHit is left unset.
			int thread_created = Integer.parseInt(statusMap.get("Threads_created"));
			int connections = Integer.parseInt(statusMap.get("Connections"));
			// Gives the share of connections that did not need a new thread: 20 threads created
			// over 400 connections gives 100 - 5 = 95. The division is done in double arithmetic,
			// so zero connections does not throw here.
			double thread_cache_hit = 100 - ((double) thread_created / connections) * 100;
			rootNode.setAttribute("ThreadsCacheHit", FormatUtil.roundOff(thread_cache_hit));
		} catch (Exception e) {
			e.printStackTrace();
			EUMLog.log("MySqlENUMDataCollector", "populateThreadDetails : error occurred while populating metrics : " + e.getMessage());
		}
	}

	private void populateTableRelatedDetails(Map<String, String> statusMap) {
		try {
			if (statusMap.containsKey("Table_locks_immediate")) {
				rootNode.setAttribute("TableLocksImmediate", statusMap.get("Table_locks_immediate"));
				rootNode.setAttribute("ImmediateLocks", "0");
			}

			if (statusMap.containsKey("Table_locks_waited")) {
				rootNode.setAttribute("TableLocksWaited", statusMap.get("Table_locks_waited"));
				rootNode.setAttribute("LocksWaited", "0");
			}

			if (statusMap.containsKey("Open_tables") && (statusMap.containsKey("Opened_tables"))) {
				double open_tables = Double.parseDouble(statusMap.get("Open_tables"));
				double opened_tables = Double.parseDouble(statusMap.get("Opened_tables"));
				// Open_tables as a percentage of Opened_tables: 200 open out of 800 ever opened
				// gives 25.
				rootNode.setAttribute("TableCacheHit", FormatUtil.roundOff((open_tables / opened_tables) * 100));
			}

			if (statusMap.containsKey("Created_tmp_disk_tables") && (statusMap.containsKey("Created_tmp_tables"))) {
				double tmp_disktable = Double.parseDouble(statusMap.get("Created_tmp_disk_tables"));
				double tmp_table = Double.parseDouble(statusMap.get("Created_tmp_tables"));
				// Share of temporary tables that were created on disk: 30 disk tables out of 600
				// gives 5.
				rootNode.setAttribute("TmpDiskTables", FormatUtil.roundOff((tmp_disktable / tmp_table) * 100));
			}

			// This try is nested so that a missing handler counter drops only
			// FullTableScanPercentage and keeps the attributes already written above.
			try {
				//Full table scans
				long handlerReadRndNext = Long.parseLong(statusMap.get("Handler_read_rnd_next"));
				long handlerReadRnd = Long.parseLong(statusMap.get("Handler_read_rnd"));
				long handlerReadFirst = Long.parseLong(statusMap.get("Handler_read_first"));
				long handlerReadNext = Long.parseLong(statusMap.get("Handler_read_next"));
				long handlerReadKey = Long.parseLong(statusMap.get("Handler_read_key"));
				long handlerReadPrev = Long.parseLong(statusMap.get("Handler_read_prev"));

				// Counts random-position and next-row reads over the sum of all six handler read
				// counters: 900 + 100 out of a 10000 total gives 10. The sums are taken in long
				// before the cast, so only the division happens in double.
				double fullTableScanPercentage = ((double) (handlerReadRndNext + handlerReadRnd) / (handlerReadRndNext + handlerReadRnd + handlerReadFirst + handlerReadNext + handlerReadKey + handlerReadPrev)) * 100;
				rootNode.setAttribute("FullTableScanPercentage", FormatUtil.roundOff(fullTableScanPercentage));
			} catch (Exception e) {
				e.printStackTrace();
				EUMLog.log("MySqlENUMDataCollector", "populateTableRelatedDetails : some error occurred while calculating FullTableScanPercentage : " + e.getMessage());
			}
		} catch (Exception e) {
			e.printStackTrace();
			EUMLog.log("MySqlENUMDataCollector", "populateTableRelatedDetails : error occurred while populating metrics : " + e.getMessage());
		}
	}

	private void populateKeyHitDetails(Map<String, String> statusMap) {
		try {
			if (statusMap.containsKey("Key_reads")) {
				rootNode.setAttribute("KeyReads", statusMap.get("Key_reads"));
				rootNode.setAttribute("KeyReadsDiff", "0");
			}

			if (statusMap.containsKey("Key_read_requests")) {
				rootNode.setAttribute("KeyReadRequests", statusMap.get("Key_read_requests"));
				rootNode.setAttribute("KeyReadRequestsDiff", "0");
			}

			if (statusMap.containsKey("Key_blocks_unused")) {
				long key_blockunused = Long.parseLong(statusMap.get("Key_blocks_unused"));
				// KeyCacheBlocksSize and KeyBufferSize come from SHOW VARIABLES through
				// populateConfigurationDetails, so this block depends on that mapping having run
				// first.
				long key_cacheblocksize = Long.parseLong(rootNode.getAttribute("KeyCacheBlocksSize"));
				long key_buffersize = Long.parseLong(rootNode.getAttribute("KeyBufferSize"));
				// Used key buffer in KB is the total bytes minus unused blocks times block size.
				// With 8388608 bytes and 1000 unused blocks of 1024 bytes, that is (8388608 -
				// 1024000) / 1024 = 7192.
				long key_bufferused = (key_buffersize - key_blockunused * key_cacheblocksize) / (1024);
				// Uses the same figures as a percentage: 1 - 1024000 / 8388608 is about 0.878, so
				// about 87.8 is reported.
				double key_bufferusedper = (1 - (double) (key_blockunused * key_cacheblocksize) / key_buffersize) * 100;
				rootNode.setAttribute("KeyBufferUsed", FormatUtil.roundOff(key_bufferused));
				rootNode.setAttribute("KeyBufferUsedPer", FormatUtil.roundOff(key_bufferusedper));
			}

			rootNode.setAttribute("KeyHitRate", "0");
		} catch (Exception e) {
			e.printStackTrace();
			EUMLog.log("MySqlENUMDataCollector", "populateKeyHitDetails : error occurred while populating metrics : " + e.getMessage());
		}
	}

	/**
	 * Copies query cache and statement counters unchanged, and every companion rate or diff
	 * attribute is fixed at 0. The Rows* attributes take the server's Com_delete, Com_insert,
	 * Com_select and Com_update counters directly.
	 */
	private void populateQueryExecutionDetails(Map<String, String> statusMap) {
		try {

			rootNode.setAttribute("QCacheHitRate", "0");

			if (statusMap.containsKey("Qcache_hits")) {
				rootNode.setAttribute("QCacheHits", statusMap.get("Qcache_hits"));
				rootNode.setAttribute("QCacheHitsDiff", "0");
			}

			if (statusMap.containsKey("Qcache_not_cached")) {
				rootNode.setAttribute("QCacheNotCached", statusMap.get("Qcache_not_cached"));
				rootNode.setAttribute("QCacheNotCachedDiff", "0");
			}

			if (statusMap.containsKey("Qcache_inserts")) {
				rootNode.setAttribute("QCacheInserts", statusMap.get("Qcache_inserts"));
				rootNode.setAttribute("QCacheInsertsDiff", "0");
			}

			if (statusMap.containsKey("Com_delete")) {
				rootNode.setAttribute("RowsDeleted", statusMap.get("Com_delete"));
				rootNode.setAttribute("RowsDeletedPerMin", "0");
			}

			if (statusMap.containsKey("Com_insert")) {
				rootNode.setAttribute("RowsInserted", statusMap.get("Com_insert"));
				rootNode.setAttribute("RowsInsertedPerMin", "0");
			}

			if (statusMap.containsKey("Com_select")) {
				rootNode.setAttribute("RowsSelected", statusMap.get("Com_select"));
				rootNode.setAttribute("RowsSelectedPerMin", "0");
			}

			if (statusMap.containsKey("Com_update")) {
				rootNode.setAttribute("RowsUpdated", statusMap.get("Com_update"));
				rootNode.setAttribute("RowsUpdatedPerMin", "0");
			}

			if (statusMap.containsKey("Slow_queries")) {
				rootNode.setAttribute("SlowQueries", statusMap.get("Slow_queries"));
				rootNode.setAttribute("SlowQueriesPerMin", "0");
			}
		} catch (Exception e) {
			e.printStackTrace();
			EUMLog.log("MySqlENUMDataCollector", "populateQueryExecutionDetails : error occurred while populating metrics : " + e.getMessage());
		}
	}

	/**
	 * VersionNo must have at least three dot-separated numeric parts. Otherwise the split or parse
	 * throws, and because one catch covers the whole method, every InnoDB attribute below is
	 * skipped as well.
	 */
	private void populateInnoDBDetails(Map<String, String> statusMap) {
		try {

			// VersionNo is compared part by part as numbers, so "10.11.19" and "5.5.62" are both at
			// least 5.0.2 and the buffer pool block runs.
			String[] versionNo = rootNode.getAttribute("VersionNo").split("\\.");
			if (Integer.parseInt(versionNo[0]) * 10000 + Integer.parseInt(versionNo[1]) * 100 + Integer.parseInt(versionNo[2]) >= 50002) {
				// The page keys are read without containsKey checks, so a server that lacks any of
				// them drops this block and all later attributes.
				long page_size = Long.parseLong(statusMap.get("Innodb_page_size"));
				// Multiplying a page count by the page size and dividing by 1024 gives KB, so 1000
				// data pages of 16384 bytes give 16000.
				long page_data = Long.parseLong(statusMap.get("Innodb_buffer_pool_pages_data")) * page_size / 1024;
				long page_misc = Long.parseLong(statusMap.get("Innodb_buffer_pool_pages_misc")) * page_size / 1024;
				long page_free = Long.parseLong(statusMap.get("Innodb_buffer_pool_pages_free")) * page_size / 1024;
				rootNode.setAttribute("InnoDbBPPData", FormatUtil.roundOff(page_data));
				rootNode.setAttribute("InnoDbBPPMisc", FormatUtil.roundOff(page_misc));
				rootNode.setAttribute("InnoDbBPPFree", FormatUtil.roundOff(page_free));
				// Gives the used share of the pool: 2000 KB free out of 8000 KB in total gives 100
				// - 25 = 75.
				double page_usage = 100 - ((double) page_free / (page_free + page_data + page_misc)) * 100;
				rootNode.setAttribute("InnoDbBPPUsed", FormatUtil.roundOff(page_usage));
				// Dirty pages as a percentage of all pool pages, so 50 out of 1000 gives 5.
				double dirty_page = ((double) Long.parseLong(statusMap.get("Innodb_buffer_pool_pages_dirty")) / Long.parseLong(statusMap.get("Innodb_buffer_pool_pages_total"))) * 100;
				rootNode.setAttribute("InnoDbBPPDirty", FormatUtil.roundOff(dirty_page));
			}

			if (statusMap.containsKey("Innodb_data_read")) {
				// Byte counters are converted to KB with integer division, so 1500 bytes is
				// reported as 1.
				long data_read = Long.parseLong(statusMap.get("Innodb_data_read")) / 1024;
				rootNode.setAttribute("InnoDbDataRead", FormatUtil.roundOff(data_read));
				rootNode.setAttribute("InnoDbDataReadDiff", "0");
			}

			if (statusMap.containsKey("Innodb_data_written")) {
				long data_write = Long.parseLong(statusMap.get("Innodb_data_written")) / 1024;
				rootNode.setAttribute("InnoDbDataWrite", FormatUtil.roundOff(data_write));
				rootNode.setAttribute("InnoDbDataWriteDiff", "0");
			}

			if (statusMap.containsKey("Innodb_data_reads")) {
				rootNode.setAttribute("InnoDbDataReads", statusMap.get("Innodb_data_reads"));
				rootNode.setAttribute("InnoDbDataReadsPerMin", "0");
			}

			if (statusMap.containsKey("Innodb_data_writes")) {
				rootNode.setAttribute("InnoDbDataWrites", statusMap.get("Innodb_data_writes"));
				rootNode.setAttribute("InnoDbDataWritesPerMin", "0");
			}

			if (statusMap.containsKey("Innodb_data_fsyncs")) {
				rootNode.setAttribute("InnoDbDataFsyncs", statusMap.get("Innodb_data_fsyncs"));
				rootNode.setAttribute("InnoDbDataFsyncsPerMin", "0");
			}

			if (statusMap.containsKey("Innodb_rows_read")) {
				rootNode.setAttribute("InnoDbRowsRead", statusMap.get("Innodb_rows_read"));
				rootNode.setAttribute("InnoDbRowsReadPerMin", "0");
			}

			if (statusMap.containsKey("Innodb_rows_inserted")) {
				rootNode.setAttribute("InnoDbRowsInserted", statusMap.get("Innodb_rows_inserted"));
				rootNode.setAttribute("InnoDbRowsInsertedPerMin", "0");
			}

			if (statusMap.containsKey("Innodb_rows_deleted")) {
				rootNode.setAttribute("InnoDbRowsDeleted", statusMap.get("Innodb_rows_deleted"));
				rootNode.setAttribute("InnoDbRowsDeletedPerMin", "0");
			}

			if (statusMap.containsKey("Innodb_rows_updated")) {
				rootNode.setAttribute("InnoDbRowsUpdated", statusMap.get("Innodb_rows_updated"));
				rootNode.setAttribute("InnoDbRowsUpdatedPerMin", "0");
			}

			if (statusMap.containsKey("Innodb_row_lock_waits")) {
				rootNode.setAttribute("InnoDbRowLockWaits", statusMap.get("Innodb_row_lock_waits"));
				rootNode.setAttribute("InnoDbRowLockWaitsDiff", "0");
			}

			if (statusMap.containsKey("Innodb_row_lock_time")) {
				rootNode.setAttribute("InnoDbRowLockTime", statusMap.get("Innodb_row_lock_time"));
				rootNode.setAttribute("InnoDbRowLockTimeDiff", "0");
			}
		} catch (Exception e) {
			e.printStackTrace();
			EUMLog.log("MySqlENUMDataCollector", "populateInnoDBDetails : error occurred while populating metrics : " + e.getMessage());
		}
	}

	/**
	 * Copies each SHOW VARIABLES entry named in MySqlConstants.CONFIG_ATTR onto rootNode under the
	 * mapped attribute name. It then derives VersionNo from the Version attribute by dropping
	 * everything from the first hyphen, so 5.7.44-log becomes 5.7.44.
	 */
	private void populateConfigurationDetails(Map<String, String> configMap) {
		try {
			for (Map.Entry<String, String> attribute : MySqlConstants.CONFIG_ATTR.entrySet()) {
				if (configMap.containsKey(attribute.getKey())) {
					rootNode.setAttribute(attribute.getValue(), configMap.get(attribute.getKey()));
				}
			}

			if (rootNode.getAttribute("Version") != null) {
				rootNode.setAttribute("VersionNo", rootNode.getAttribute("Version").split("-")[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			EUMLog.log("MySqlENUMDataCollector", "populateConfigurationDetails : error occurred while populating metrics : " + e.getMessage());
		}
	}

	/**
	 * Fills the master and replication attributes from the first row of SHOW SLAVE STATUS. It does
	 * this only when the status map contains Slave_running.
	 */
	private void populateSlaveDetails(Map<String, String> statusMap) {
		ResultSet rs = null;
		try {

			if (statusMap.containsKey("Slave_running")) {
				String slaveStatus = statusMap.get("Slave_running");
				rs = conn.createStatement().executeQuery("SHOW SLAVE STATUS");

				// Both branches call rs.next(), but only one string test can pass, so the row is
				// advanced once. The block runs only for an ON or OFF value when at least one row
				// came back.
				if ((slaveStatus.equalsIgnoreCase("ON") && rs.next()) || (slaveStatus.equalsIgnoreCase("OFF") && rs.next())) {
					rootNode.setAttribute("MasterHost", rs.getString("Master_Host"));
					rootNode.setAttribute("MasterUser", rs.getString("Master_User"));
					rootNode.setAttribute("MasterPort", rs.getString("Master_Port"));
					rootNode.setAttribute("SlaveIOState", rs.getString("Slave_IO_State"));
					rootNode.setAttribute("SlaveIORunning", rs.getString("Slave_IO_Running"));
					rootNode.setAttribute("SlaveSQLRunning", rs.getString("Slave_SQL_Running"));
					// Last_Error is reported only when Last_Errno is positive; otherwise an empty
					// string is written.
					rootNode.setAttribute("SlaveLastError", rs.getInt("Last_Errno") > 0 ? rs.getString("Last_Error") : "");
					rootNode.setAttribute("SecondsBehindMaster", rs.getString("Seconds_Behind_Master"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			EUMLog.log("MySqlENUMDataCollector", "populateSlaveDetails : error occurred while populating metrics : " + e.getMessage());
		} finally {
			try {
				if(rs != null)	rs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

  /**
   * Adds a TABULAR element named DataBase: a header row of column names, then one row per schema
   * from information_schema.TABLES. Each row holds the schema name, its data-plus-index size
   * formatted by FormatUtil.formatBytesToMB, and its table count.
   */
  private void populateDataBaseDetails() 
    {
    ResultSet rs = null;
      try
        {
          Element tabularNode = doc.createElement("TABULAR");
          tabularNode.setAttribute("tableName", "DataBase");
          // The table is attached before the query runs, so a query failure leaves a TABULAR
          // holding only the header row.
          rootNode.appendChild(tabularNode);

          Element row = doc.createElement("Row");
          addRowElement(row, "dbName");
          addRowElement(row, "dbSize");
          addRowElement(row, "noOfTables");
          tabularNode.appendChild(row);         
          
          rs = conn.createStatement().executeQuery("SELECT table_schema as db ,count(*) as tblcount, SUM( data_length + index_length) as size FROM information_schema.TABLES GROUP BY table_schema");
          while (rs.next()) 
              {
                row = doc.createElement("Row");
                addRowElement(row, rs.getString("db"));
                // The column order must match the header (name, size, then table count), even
                // though the query returns the count before the size.
                addRowElement(row, String.valueOf(FormatUtil.formatBytesToMB(rs.getString("size"))));  
                addRowElement(row,rs.getString("tblcount"));
                tabularNode.appendChild(row);  
               }            
       }   
       catch(Exception e)
        {
           e.printStackTrace();
           EUMLog.log("MySqlENUMDataCollector", "populateDataBaseDetails : error occurred while collecting database size : "+e.getMessage());

        } 
        finally 
        {            
            try {
                if(rs != null)  rs.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            
        }  
  }

	/**
	 * Runs only when LogSlowQueries is ON. It builds three TABULAR sections from the slow log, and
	 * only if the parser reports a successful parse.
	 */
	private void populateSlowQueries() {
		try {
			if (rootNode.getAttribute("LogSlowQueries").equalsIgnoreCase("ON")) {
				String logFileLocation = rootNode.getAttribute("SlowQueryLogFile");

				// fall back to the server's option file when the variable gives no location
				if (logFileLocation == null || logFileLocation.isEmpty()) {
					// The path is BaseDir with my.ini appended directly, so it depends on BaseDir
					// ending with a separator. my.ini is tried first, and my.cnf only when my.ini
					// does not exist.
					File f = new File(rootNode.getAttribute("BaseDir") + "my.ini");
					Properties conf = new Properties();
					if (f.exists()) {
						// The option file is read with java.util.Properties syntax. Only the
						// log-slow-queries key is taken, trimmed, with an empty default.
						conf.load(new FileInputStream(f));
						logFileLocation = conf.getProperty("log-slow-queries", "").trim();
					} else {
						f = new File(rootNode.getAttribute("BaseDir") + "my.cnf");
						if (f.exists()) {
							conf.load(new FileInputStream(f));
							logFileLocation = conf.getProperty("log-slow-queries", "").trim();
						}
					}

				}
				// A location that is still null or empty after the fallback skips the slow query
				// sections without logging.
				if (logFileLocation != null && logFileLocation.length() > 0) {
					SlowQueryLogParser parser = new SlowQueryLogParser(logFileLocation);
					if (parser.parse()) {
						populateSlowQueriesByCPU(parser);
						populateSlowQueriesByCount(parser);
						populateSlowQueriesByLockTime(parser);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			EUMLog.log("MySqlENUMDataCollector", "populateSlowQueries : error occurred while collecting slow queries: " + e.getMessage());
		}
	}

	/**
	 * Adds SLOWQRYBYCPU from the parser's top 5 by average query time. It writes a header row and
	 * then data rows numbered from 1.
	 */
	private void populateSlowQueriesByCPU(SlowQueryLogParser parser) {
		try {
			List<SlowQueries> qryByCPUList = parser.getTopNQueryByAvgQueryTime(5);

			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName", "SLOWQRYBYCPU");
			rootNode.appendChild(tabularNode);

			Element row = doc.createElement("Row");
			addRowElement(row, "queryNo");
			addRowElement(row, "query");
			addRowElement(row, "avgTime");
			addRowElement(row, "totTime");
			addRowElement(row, "count");
			addRowElement(row, "database");
			addRowElement(row, "lastExecTime");
			tabularNode.appendChild(row);
			// Last executed times are parsed as yyMMdd hh:mm:ss and written out with
			// Date.toString. A value that does not match throws ParseException, which ends the
			// loop and leaves the rows added so far in the table.
			SimpleDateFormat format = new SimpleDateFormat("yyMMdd hh:mm:ss");
			int count = 0;
			for (SlowQueries qry : qryByCPUList) {
				row = doc.createElement("Row");
				count++;
				addRowElement(row, String.valueOf(count));
				addRowElement(row, qry.getQuery());
				addRowElement(row, FormatUtil.roundOff(qry.getAvgQueryTime()));
				addRowElement(row, qry.getQueryTime().toString());
				addRowElement(row, qry.getCount().toString());
				addRowElement(row, qry.getDatabase());
				addRowElement(row, format.parse(qry.getLastExecutedTime()).toString());
				tabularNode.appendChild(row);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same layout as the CPU table, but ranks by lock time, shows average and total lock
	 * time, and has no count column.
	 */
	private void populateSlowQueriesByLockTime(SlowQueryLogParser parser) {
		try {
			List<SlowQueries> qryByCountList = parser.getTopNQueryByLockTime(5);

			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName", "SLOWQRYBYLOCKTIME");
			rootNode.appendChild(tabularNode);

			Element row = doc.createElement("Row");
			addRowElement(row, "queryNo");
			addRowElement(row, "query");
			addRowElement(row, "avgLockTime");
			addRowElement(row, "totLockTime");
			addRowElement(row, "database");
			addRowElement(row, "lastExecTime");
			tabularNode.appendChild(row);
			SimpleDateFormat format = new SimpleDateFormat("yyMMdd hh:mm:ss");
			int count = 0;
			for (SlowQueries qry : qryByCountList) {
				row = doc.createElement("Row");
				count++;
				addRowElement(row, String.valueOf(count));
				addRowElement(row, qry.getQuery());
				addRowElement(row, FormatUtil.roundOff(qry.getAvgLockTime()));
				addRowElement(row, qry.getLockTime().toString());
				addRowElement(row, qry.getDatabase());
				addRowElement(row, format.parse(qry.getLastExecutedTime()).toString());
				tabularNode.appendChild(row);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ranks by execution count. It has a count column but no total time column.
	 */
	private void populateSlowQueriesByCount(SlowQueryLogParser parser) {
		try {
			List<SlowQueries> qryByCountList = parser.getTopNQueryByCount(5);

			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName", "SLOWQRYBYCOUNT");
			rootNode.appendChild(tabularNode);

			Element row = doc.createElement("Row");
			addRowElement(row, "queryNo");
			addRowElement(row, "query");
			addRowElement(row, "avgTime");
			addRowElement(row, "count");
			addRowElement(row, "database");
			addRowElement(row, "lastExecTime");
			tabularNode.appendChild(row);
			SimpleDateFormat format = new SimpleDateFormat("yyMMdd hh:mm:ss");
			int count = 0;
			for (SlowQueries qry : qryByCountList) {
				row = doc.createElement("Row");
				count++;
				addRowElement(row, String.valueOf(count));
				addRowElement(row, qry.getQuery());
				addRowElement(row, FormatUtil.roundOff(qry.getAvgQueryTime()));
				addRowElement(row, qry.getCount().toString());
				addRowElement(row, qry.getDatabase());
				addRowElement(row, format.parse(qry.getLastExecutedTime()).toString());
				tabularNode.appendChild(row);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads every status variable into a name-to-value map. The versioned comment makes servers at
	 * 5.0.2 or later run SHOW GLOBAL STATUS, while older servers ignore the keyword. On failure
	 * the map holds whatever rows were read before the error, possibly none, and the containsKey
	 * checks in the callers then skip the missing metrics.
	 */
	private Map<String, String> getMySqlStatusInfo() {
		Map<String, String> result = new HashMap<String, String>();
		ResultSet rs = null;
		try {
			rs = conn.createStatement().executeQuery("SHOW /*!50002 GLOBAL */ STATUS");
			while (rs.next()) {
				result.put(rs.getString("Variable_name"), rs.getString("Value"));
			}
			EUMLog.log("MySqlENUMDataCollector", "getMySqlStatusInfo : server status collected successfully");
		} catch (Exception ex) {
			ex.printStackTrace();
			EUMLog.log("MySqlENUMDataCollector", "getMySqlStatusInfo : Error occurred while getting server status");
		} finally {
			try {
				if(rs != null)	rs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Follows the same pattern for SHOW VARIABLES; when a variable name repeats, HashMap.put keeps
	 * the last value.
	 */
	private Map<String, String> getMySqlConfigInfo() {
		Map<String, String> result = new HashMap<String, String>();
		ResultSet rs = null;
		try {
			rs = conn.createStatement().executeQuery("SHOW VARIABLES");
			while (rs.next()) {
				result.put(rs.getString("Variable_name"), rs.getString("Value"));
			}
			EUMLog.log("MySqlENUMDataCollector", "getMySqlConfigInfo : configuration details collected successfully");
		} catch (Exception ex) {
			ex.printStackTrace();
			EUMLog.log("MySqlENUMDataCollector", "getMySqlConfigInfo : Error occurred while getting configuration details");
		} finally {
			try {
				if(rs != null)	rs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Builds a fresh DOM with a single DC root element and discards any document from an earlier
	 * run. Both entry points call it first because every later step writes to rootNode.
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
	 * Adds the mid, locid and ct config values, and the mt value, to the root element, and derives
	 * availability and responseTime from the script_ attributes. The config values are cast to
	 * String, so a non-String entry throws ClassCastException; the catch swallows it, and the
	 * remaining steps are skipped.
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
				rootNode.setAttribute("availability", rootNode.getAttribute("script_availability") == "1" ? "0" : "1");
			}
			if (rootNode.hasAttribute("script_responsetime")) {
				rootNode.setAttribute("responseTime", rootNode.getAttribute("script_responsetime"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Discovery variant that writes into returnprops instead of the document. It also copies the
	 * error message and error code set by getConnection, and ends by adding discovery=true unless
	 * an earlier step threw.
	 */
	private void setProperties(Hashtable props,HashMap returnprops) {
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
				returnprops.put("availability", rootNode.getAttribute("script_availability") == "1" ? "0" : "1");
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
	 * Serializes doc with indentation. The agent.probe system property defaults to true when
	 * unset, so Util.formatTabularData processes the document first unless the property holds some
	 * other value. Errors are swallowed, and whatever had been written so far, possibly nothing,
	 * is returned.
	 */
	private String getReponseInXml() {
		StringWriter sw = new StringWriter();
		try {

			String isProbe = System.getProperty("agent.probe", "true");
			if (isProbe != null && isProbe.equalsIgnoreCase("true")) {
				Util.formatTabularData(doc);
			}

			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);

			EUMLog.log("MySqlENUMDataCollector", "getReponseInXml : xml = " + sw.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sw.toString();
	}

	private HashMap<String, String> getReponseInMap() {

		mysqlMap.put("xmlResponse", getReponseInXml());
		return mysqlMap;
	}

	/**
	 * Appends one Value element holding the given text as a text node. Header rows and data rows
	 * are both built from these, with header rows using the column names as their text.
	 */
	private void addRowElement(Element row, String text) {
		Element value = doc.createElement("Value");
		Text col = doc.createTextNode(text);
		value.appendChild(col);
		row.appendChild(value);
	}

	public static void main(String[] args) {
		new MySqlEUMDataCollector();
		Hashtable config = new Hashtable();
		config.put("hostname", "localhost");
		config.put("port", "3306");
		config.put("username", "root");
		config.put("password", "null");
		config.put("database", "test");

		Properties p = new Properties();
		p.put("dccDatabase", true);
		p.put("dccSlowQueries", true);
		config.put("DCComponents", p);
	}

}
