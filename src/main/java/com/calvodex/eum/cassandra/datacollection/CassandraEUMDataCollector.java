/*
 * Collects monitoring data from a Cassandra node over a JMX RMI connection and returns it as an
 * XML document. The document's root element DC carries one attribute per metric, plus TABULAR
 * child tables. startDatacollection builds the document, connects through getConnection, runs the
 * populate methods in a fixed order from getData, closes the connector and serialises the result
 * into the map returned to the caller. discover and checkConnection use the same connection
 * settings to report authentication status, live nodes and cluster child resources. Per-second
 * rates come from comparing raw counters with the previous collection's values, kept in a static
 * map keyed by monitor id and updated only in probe mode.
 */
package com.calvodex.eum.cassandra.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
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
 * The state of one call lives in instance fields: the DOM document, the JMX connector and the
 * resolved node address. Overlapping calls on one instance would therefore share and overwrite
 * that state.
 */
public class CassandraEUMDataCollector implements DiscoveryInterface {

	/**
	 * The DOM objects are recreated by createDocument at the start of each startDatacollection and
	 * discover call. Every populate method writes into doc and rootNode, so createDocument has to
	 * run first.
	 */
	private DocumentBuilderFactory docFactory;
	private DocumentBuilder docBuilder;
	private Document doc;
	private Element rootNode;

	/**
	 * The response map is returned by getReponseInMap. It is the same instance on every call, and
	 * only its xmlResponse entry is written.
	 */
	private HashMap<String, String> cassandraMap = new HashMap<String, String>();

	/**
	 * Shared by all instances. It maps a monitor id to the previous_value map of the last
	 * probe-mode collection, which holds prevCollectionTime and the raw counters that
	 * doDataConversion and getCompletedPerSec subtract from. It is written only after conversion,
	 * so during a collection it still holds the prior snapshot.
	 */
	public static HashMap lastCollectedData = new HashMap();
	
	/**
	 * Holds the live nodes reported by StorageService minus this node's resolved address. It is
	 * filled in populateStorageService and used to pick the ClusterNodeDetails rows.
	 */
	private ArrayList nodeList = new ArrayList();
	/**
	 * IP address of the monitored host as resolved by InetAddress in getConnection; it stays null
	 * if resolution fails.
	 */
	private String thisNode = null;

	/**
	 * The hostname exactly as passed in props. It is used as the argument to the endpoint snitch
	 * getRack and getDatacenter operations, not the resolved address.
	 */
	private String host = null;
	/**
	 * Set by getConnection and closed in the finally blocks of startDatacollection and discover.
	 * getConnection opens a new connection only while this field is null.
	 */
	private JMXConnector connector = null;
	private MBeanServerConnection mbeanSC = null;

	/**
	 * Rounds to at most two decimals. Values are formatted and parsed back with Double.valueOf, so
	 * 1.23456 becomes 1.23.
	 */
	DecimalFormat twoDForm = new DecimalFormat("#.##");

	/**
	 * Key into lastCollectedData, taken from the mid property; it is "-1" when mid is absent.
	 */
	private String monitorid = "-1";
	private String module = "default";
	
	// collection time of the snapshot
	private long collectionTime;
	
	/**
	 * Entry point for one collection. It reads mid and ct, builds the document and connects. It
	 * looks up the previous snapshot and fills the document via getData only when getConnection
	 * returned non-null. The ct value is parsed before the try, so a non-numeric ct throws to the
	 * caller before anything is built. After the try, the connector is closed, setProperties
	 * copies the ids and availability onto the root, and the serialised XML is returned.
	 */
	@Override
	public HashMap startDatacollection(Hashtable props) {
		monitorid = Util.getProperty(props, "mid", monitorid+"");
		
		// ct is the collection time in milliseconds, and the current clock is used when it is
		// missing. It becomes the time base for every per-second rate in this run.
		collectionTime = Long.parseLong(Util.getProperty(props, "ct", System.currentTimeMillis()+""));
		
		// previous_value collects this run's raw counters and is stored for the next run. oldData
		// is the snapshot from the last probe run for the same monitor id.
		HashMap previous_value = new HashMap();
		HashMap oldData = new HashMap();
		try {
			createDocument();
			String cc = getConnection(props);
			try
			{
				// HashMap.get returns null for an unknown monitor id. doDataConversion and
				// getCompletedPerSec treat a null oldData as a first collection and leave the
				// rates at their placeholder values.
				oldData = (HashMap)lastCollectedData.get(monitorid);
				EUMLog.log(module,"Last collected data for Cassandra Monitor :" + oldData);
			}
			catch(NullPointerException ne)
			{
				// first instance
				EUMLog.log(module,"Last collected data is null for Cass Monitor :" + monitorid);
			}		
			catch(Exception e)
			{
				EUMLog.log(module,"Exception while getting Last collected data for Cass MonitorID :" + monitorid);
			}
			// A null return means getConnection already wrote the failure attributes, so no
			// metrics are read.
			if (cc != null) {
				// getting data as only successfully connection
				getData(props, previous_value, oldData);
				
			}
		} catch (Exception exc) {
			// Reached by any exception escaping collection. That includes runtime exceptions from
			// the populate methods that catch only narrower types. The availability attributes are
			// replaced with failure values, the exception message and error code 12051.
			exc.printStackTrace();
			rootNode.setAttribute("script_availability", "1");
			rootNode.setAttribute("script_responsetime", "-1");
			rootNode.setAttribute("script_message", exc.getMessage());
			rootNode.setAttribute("custom_dc_error_message", exc
					.getMessage());
			rootNode.setAttribute("custom_dc_error_code", "error");
			rootNode.setAttribute("error_code",String.valueOf(12051));
		} finally {
			// Closing here means the connection lives only for this one call.
			try {
				if (connector != null) {
					connector.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Runs after the finally, so the script_availability set by getConnection or by the catch
		// block above is translated into availability and responseTime.
		setProperties(props);
		return getReponseInMap(props);
	}

	/**
	 * Creates a fresh document with a single DC root element. A failure is only printed and leaves
	 * the earlier doc and rootNode in place (null on the first call), so every later setAttribute
	 * depends on this step succeeding.
	 */
	private void createDocument() {
		try {
			docFactory = DocumentBuilderFactory.newInstance();
			docBuilder = docFactory.newDocumentBuilder();

			// root elements
			doc = docBuilder.newDocument();
			rootNode = doc.createElement("DC");
			doc.appendChild(rootNode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the JMX connection from the hostname, port, authreq, username and password properties
	 * and records the outcome on rootNode. It returns "" on success and null on failure. Success
	 * sets script_availability "0" and script_responsetime to the connect time in ms; failure sets
	 * "1" and "-1" with an error message and code. While connector is already set it returns ""
	 * without touching the attributes. A missing or non-numeric port throws out of this method,
	 * because the port is parsed before the try.
	 */
	private String getConnection(Hashtable props) {
		JMXServiceURL jmxurl = null;

		if (connector == null) {
			String hostName = (String) props.get("hostname");
			host = hostName;
			try {
				// LiveNodes entries are later compared against this resolved address. A lookup
				// failure is only printed and leaves thisNode null.
				thisNode = InetAddress.getByName(hostName).getHostAddress();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Start of the response-time measurement, which covers building the URL and the
			// connect call.
			long currTime = System.currentTimeMillis();
			int port = Integer.parseInt(((String) props.get("port")));
			try {
				// The host and port are substituted into the RMI registry URL ending in /jmxrmi.
				jmxurl = new JMXServiceURL(String.format(
						"service:jmx:rmi:///jndi/rmi://%s:%d/jmxrmi", hostName,
						port));

				Map env = new HashMap();
				env.put("java.naming.factory.initial",
						"com.sun.jndi.rmi.registry.RegistryContextFactory");
				// Credentials are sent only when authreq is "Yes" or "true" and both username and
				// password are present; otherwise the connection is attempted without them.
				if (props.get("authreq") != null
						&& (props.get("authreq").equals("Yes") || props.get(
								"authreq").equals("true"))) {
					String user = (String) props.get("username");
					String pass = (String) props.get("password");
					if (user != null && pass != null) {
						String[] credentials = new String[] { user, pass };
						env.put("jmx.remote.credentials", credentials);
					}
				}
				// An IOException from connect is reported with the
				// am.webclient.discovery.host.authentication.text2 message. Any other exception is
				// reported with its own message. Both use error code 12051 and return null.
				connector = JMXConnectorFactory.connect(jmxurl, env);
				// This branch reports the am.webclient.discovery.host.authentication.text message
				// with error code 12050 and returns null.
				if (connector == null) {
					rootNode.setAttribute("script_availability", "1");
					rootNode.setAttribute("script_responsetime", "-1");
					rootNode
							.setAttribute(
									"custom_dc_error_message",
									FormatUtil
											.getString("am.webclient.discovery.host.authentication.text"));
					rootNode.setAttribute("custom_dc_error_code", "error");
					rootNode.setAttribute("error_code",String.valueOf(12050));
					return null;
				}
				// mbeanSC is the connection through which every populate method and discover read
				// attributes.
				mbeanSC = connector.getMBeanServerConnection();
			} catch (IOException ioe) {
				rootNode.setAttribute("script_availability", "1");
				rootNode.setAttribute("script_responsetime", "-1");
				rootNode.setAttribute("custom_dc_error_message",
						FormatUtil
								.getString("am.webclient.discovery.host.authentication.text2"));
				rootNode.setAttribute("custom_dc_error_code", "error");
				rootNode.setAttribute("error_code",String.valueOf(12051));
				return null;
			} catch (Exception e) {
				rootNode.setAttribute("script_availability", "1");
				rootNode.setAttribute("script_responsetime", "-1");
				rootNode.setAttribute("custom_dc_error_message", e
						.getMessage());
				rootNode.setAttribute("custom_dc_error_code", "error");
				rootNode.setAttribute("error_code",String.valueOf(12051));
				return null;
			}
			// The elapsed time is recorded in ms; a connect starting at 1000 ms and ending at 1250
			// ms records script_responsetime 250.
			long respTime = System.currentTimeMillis() - currTime;
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("script_responsetime", respTime + "");
			return "";
		}
		return "";
	}

	/**
	 * Checks connectivity and lists cluster members for discovery. It fills returnProps with the
	 * ids and any connect error through the two-argument setProperties, then sets authentication
	 * to passed or failed. On success it adds the LiveNodes list. When discoverclusternodes is
	 * "Yes" or "true" in any letter case, it also adds a childResources string with one CASSANDRA
	 * element per live node other than this one. Any exception while reading nodes sets
	 * authentication to failed with the exception message.
	 */
	public HashMap discover(Hashtable props) {
		try {
			HashMap returnProps = new HashMap();
			createDocument();
			String conn = getConnection(props);

			// Called before the null check, so error_code and custom_dc_error_message from a
			// failed connect are already in returnProps when the early return happens.
			setProperties(props, returnProps);

			if (conn == null) {
				returnProps.put("authentication", "failed");
				returnProps.put("error", rootNode.getAttribute("custom_dc_error_message"));
				return returnProps;
			}
			returnProps.put("authentication", "passed");
			try {
				ObjectName name = new ObjectName("org.apache.cassandra.db:type=StorageService");
				List liveNodes = (List) getValue(mbeanSC, name,"LiveNodes");
				returnProps.put("LiveNodes", liveNodes);
				String discoverCluster = (String) props.get("discoverclusternodes");
				if ("Yes".equalsIgnoreCase(discoverCluster)
						|| "true".equalsIgnoreCase(discoverCluster)) {
					String childxml = "";
					// With LiveNodes [n1, n2] and thisNode n1, the result is one element with
					// hostname n2 and displayname n2_CASSANDRA. Nodes are compared against the
					// resolved address, not the hostname from props.
					for (int i = 0; i < liveNodes.size(); i++) {
						if (!thisNode.equals(liveNodes.get(i))) {
							childxml = childxml + "<CASSANDRA hostname=\"" + liveNodes.get(i) +
									"\" displayname=\"" + liveNodes.get(i) +
									"_CASSANDRA\" childResource=\"true\" />";
						}
					}
					returnProps.put("childResources", childxml);
				}
			} catch (Exception e) {
				returnProps.put("authentication", "failed");
				returnProps.put("error", e.getMessage());
				return returnProps;
			}
			return returnProps;
		} finally {
			try {
				if (connector != null) {
					connector.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Connectivity test that does not touch the document or the connector field. It builds its own
	 * connector and returns true only if connect yields a non-null connector, closing it in the
	 * finally. A non-numeric port or any connect exception returns false. Here only authreq "Yes"
	 * sends credentials, and props is read as Properties.
	 */
	public boolean checkConnection(String hostname, String port,
			Properties props) {
		int pp = 0;
		try {
			pp = Integer.parseInt(port);
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
			return false;
		}
		JMXConnector connector1 = null;
		try {
			JMXServiceURL jmxurl = new JMXServiceURL(String.format(
					"service:jmx:rmi:///jndi/rmi://%s:%d/jmxrmi", hostname,
					pp));
			Map env = new HashMap();
			env.put("java.naming.factory.initial",
					"com.sun.jndi.rmi.registry.RegistryContextFactory");
			if (props.get("authreq") != null
					&& props.getProperty("authreq").equals("Yes")) {
				String user = props.getProperty("username");
				String pass = props.getProperty("password");
				if (user != null && pass != null) {
					String[] credentials = new String[] { user, pass };
					env.put("jmx.remote.credentials", credentials);
				}
			}
			connector1 = JMXConnectorFactory.connect(jmxurl, env);
			if (connector1 == null) {
				return false;
			} else {
				return true;
			}
		} catch (Exception ee) {
			ee.printStackTrace();
			return false;
		} finally {
			try {
				if (connector1 != null) {
					connector1.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills rootNode in a fixed order. Each populate method catches its own failures, so one
	 * missing MBean does not stop the rest; the last three catch only narrower exception types.
	 * The populate methods write raw counters plus "0" placeholders for the derived rates. In
	 * probe mode the raw values are saved into previous_value, doDataConversion overwrites the
	 * placeholders using oldData, and previous_value then replaces this monitor's snapshot.
	 */
	private void getData(Hashtable props,HashMap previous_value, HashMap oldData) {
		populateOSDetails();
		populateMemoryDetails();
		populateRuntimeDetails();
		populateStorageService();
		populateStorageProxy();
		populateMsgService();
		populateStageCounters(previous_value,oldData);
		populateEndpointSnitchInfo();
		populateCommitlog();
		populateCompaction();
		populateConfigFromColumnFamilies();
		populateDynamicEndpointSnitch();
		populateBloomFilter();
		populateMemInfo();
		populateClientDetails();
		populateTimeoutDetails();
		
		//convert data only while probe
		if(ObjectHolder.isProbe()) {
			updateLastCollectedValue(previous_value);
			doDataConversion(oldData);
			// Stored after conversion. By this point previous_value also holds the per-stage
			// completed counts added by populateStageCounters.
			lastCollectedData.put(monitorid, previous_value);
		}		
	}

	/**
	 * Copies this run's collection time and the raw cumulative counters, read back from rootNode
	 * by attribute name, into previous_value for the next run's differences. If any lookup throws,
	 * the later keys are left out. In the next run Long.parseLong then gets the text null for that
	 * key, which throws and ends doDataConversion early.
	 */
	private void updateLastCollectedValue(HashMap previous_value) {
		try {
			previous_value.put("prevCollectionTime", collectionTime);
			previous_value.put("ProcessCPUTime", Util.fetchLongValueFromRootNode(rootNode, "ProcessCPUTime"));
			previous_value.put("RangeOperationsRaw", Util.fetchLongValueFromRootNode(rootNode, "RangeOperationsRaw"));
			previous_value.put("ReadOperationsRaw", Util.fetchLongValueFromRootNode(rootNode, "ReadOperationsRaw"));
			previous_value.put("WriteOperationsRaw", Util.fetchLongValueFromRootNode(rootNode, "WriteOperationsRaw"));
			previous_value.put("TotalTimeouts", Util.fetchLongValueFromRootNode(rootNode, "TotalTimeouts"));
			previous_value.put("ReadTimeout", Util.fetchLongValueFromRootNode(rootNode, "ReadTimeout"));
			previous_value.put("WriteTimeout", Util.fetchLongValueFromRootNode(rootNode, "WriteTimeout"));
			previous_value.put("RangeTimeout", Util.fetchLongValueFromRootNode(rootNode, "RangeTimeout"));
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * sets datas which needs to be calculated dynamically
	 */
	private void doDataConversion(HashMap oldData) {
		// Turns cumulative counters into per-second rates and interval deltas by subtracting the
		// values in oldData. It returns without changes on a first collection, when oldData is
		// empty or has no prevCollectionTime. Everything runs in one try, so the first exception
		// ends all later conversions and leaves their "0" placeholders. Such exceptions include
		// parsing a missing old key, or dividing when the two collection times are under 1000 ms
		// apart and the interval is 0.
		int interval = 1000; // taking interval as per second
		try {
			if(oldData == null || oldData.isEmpty()) {
				// probably first collection
				// so cant convert data
				return;
			}
			
			Long prevCt = (Long) oldData.get("prevCollectionTime");
			if(prevCt == null || prevCt.equals("")) {
				// first instance
				return;
			}
			// total diff in time for this collection from last for DC
			long timeinterval = (collectionTime - prevCt) / interval;
			
			// ProcessCPUTime is the cumulative CPU time in nanoseconds from the OperatingSystem
			// MBean. A difference of 60,000,000,000 over 300 s gives CPURate 200,000,000 per
			// second. A negative difference is reported as -1.
			long processCpuTime = Util.fetchLongValueFromRootNode(rootNode, "ProcessCPUTime");
			processCpuTime = Util.getDiffLongValue(processCpuTime, Long.parseLong(""+oldData.get("ProcessCPUTime")));
			// taking per second calculation
			long cpuRate = processCpuTime < 0 ? -1 : processCpuTime / timeinterval;
			rootNode.setAttribute("CPURate",""+cpuRate);
			
			// getting available processors to proceed with cpu_usage value
			long availableProcessors = Util.fetchLongValueFromRootNode(rootNode, "AvailableProcessors");
			// The division is done on longs before widening to double. CPURate 200,000,000 with 4
			// processors gives 200,000,000 / 4,000,000 = 50, written as 50.0.
			double cpuUsage = cpuRate / (availableProcessors * 1000000);
			rootNode.setAttribute("CPUUsage",""+cpuUsage);

			// Range, read and write operations follow the same pattern. The per-second value goes
			// to RangeOperations, ReadOperations or WriteOperations, and the raw delta to the
			// matching Diff attribute. A read delta of 1,500 over 300 s gives ReadOperations 5 and
			// ReadDiff 1500.
			long rangeOperationsRaw = Util.fetchLongValueFromRootNode(rootNode, "RangeOperationsRaw");
			rangeOperationsRaw = Util.getDiffLongValue(rangeOperationsRaw, Long.parseLong(""+oldData.get("RangeOperationsRaw")));
			// taking per second calculation
			long rangeOperations = rangeOperationsRaw < 0 ? -1 : rangeOperationsRaw / timeinterval;
			rootNode.setAttribute("RangeOperations", ""+rangeOperations);
			rootNode.setAttribute("RangeDiff", ""+rangeOperationsRaw);
			
			long readOperationsRaw = Util.fetchLongValueFromRootNode(rootNode, "ReadOperationsRaw");
			readOperationsRaw = Util.getDiffLongValue(readOperationsRaw, Long.parseLong(""+oldData.get("ReadOperationsRaw")));
			// taking per second calculation
			long readOperations = readOperationsRaw < 0 ? -1 : readOperationsRaw / timeinterval;
			rootNode.setAttribute("ReadOperations", ""+readOperations);
			rootNode.setAttribute("ReadDiff", ""+readOperationsRaw);
			
			long writeOperationsRaw = Util.fetchLongValueFromRootNode(rootNode, "WriteOperationsRaw");
			writeOperationsRaw = Util.getDiffLongValue(writeOperationsRaw, Long.parseLong(""+oldData.get("WriteOperationsRaw")));
			// taking per second calculation
			long writeOperations = writeOperationsRaw < 0 ? -1 : writeOperationsRaw / timeinterval;
			rootNode.setAttribute("WriteOperations", ""+writeOperations);
			rootNode.setAttribute("WriteDiff", ""+writeOperationsRaw);
			
			// Average latency divides by the operation delta and stays 0 when no operations
			// happened. The long division comes before the multiply, so RecentRangeLatency 12 over
			// 4 operations gives (12 / 4) * 1000 = 3000, while 3 over 4 gives 0.
			long recentRangeLatency = Util.fetchLongValueFromRootNode(rootNode, "RecentRangeLatency");
			long avgRangeLatency = 0;
			if(rangeOperationsRaw != 0) {
				//convert to millisec
				avgRangeLatency = (recentRangeLatency / rangeOperationsRaw) * 1000;
			}
			rootNode.setAttribute("AvgRangeLatency", ""+avgRangeLatency);

			long recentReadLatency = Util.fetchLongValueFromRootNode(rootNode, "RecentReadLatency");
			long avgReadLatency = 0;
			if(readOperationsRaw != 0) {
				avgReadLatency = (recentReadLatency / readOperationsRaw) * 1000;
			}
			rootNode.setAttribute("AvgReadLatency", ""+avgReadLatency);

			long recentWriteLatency = Util.fetchLongValueFromRootNode(rootNode, "RecentWriteLatency");
			long avgWriteLatency = 0;
			if(writeOperationsRaw != 0) {
				avgWriteLatency = (recentWriteLatency / writeOperationsRaw) * 1000;
			}
			rootNode.setAttribute("AvgWriteLatency", ""+avgWriteLatency);
			
			// The timeout attributes store plain deltas since the last collection, not per-second
			// rates, and no -1 substitution is applied to them.
			long recentTotalTimeOuts = Util.fetchLongValueFromRootNode(rootNode, "TotalTimeouts");
			recentTotalTimeOuts = Util.getDiffLongValue(recentTotalTimeOuts, Long.parseLong(""+oldData.get("TotalTimeouts")));
			rootNode.setAttribute("RecentTotalTimeouts", ""+recentTotalTimeOuts);

			long recentReadTimeOut = Util.fetchLongValueFromRootNode(rootNode, "ReadTimeout");
			recentReadTimeOut = Util.getDiffLongValue(recentReadTimeOut, Long.parseLong(""+oldData.get("ReadTimeout")));
			rootNode.setAttribute("RecentReadTimeout", ""+recentReadTimeOut);

			long recentWriteTimeOut = Util.fetchLongValueFromRootNode(rootNode, "WriteTimeout");
			recentWriteTimeOut = Util.getDiffLongValue(recentWriteTimeOut, Long.parseLong(""+oldData.get("WriteTimeout")));
			rootNode.setAttribute("RecentWriteTimeout", ""+recentWriteTimeOut);

			long recentRangeTimeOut = Util.fetchLongValueFromRootNode(rootNode, "RangeTimeout");
			recentRangeTimeOut = Util.getDiffLongValue(recentRangeTimeOut, Long.parseLong(""+oldData.get("RangeTimeout")));
			rootNode.setAttribute("RecentRangeTimeout", ""+recentRangeTimeOut);
			
		} catch(Exception e){
			e.printStackTrace();
			EUMLog.log(module,"<======= Exception occured in do data conversion for CASS ======>>");
		}
	}
	
	/**
	 * Reads one MBean attribute and returns null on any Exception or Error, including a missing
	 * MBean or attribute, so callers test for null instead of catching. Callers cast the result,
	 * so an unexpected attribute type still throws ClassCastException in the caller.
	 */
	private Object getValue(MBeanServerConnection mbeanSC, ObjectName oname,
			String attrName) {
		Object toRet = null;
		try {
			toRet = mbeanSC.getAttribute(oname, attrName);
		} catch (Exception ee) {
			EUMLog.log(ee.getMessage());
		} catch (Error err) {
			EUMLog.log(err.getMessage());
		}
		return toRet;
	}

	/**
	 * Resolves a pattern name to a registered MBean that matches it, whichever one the result
	 * set's iterator yields first. With no match or on failure it returns the pattern itself, and
	 * reads against it go through getValue, which returns null if they fail.
	 */
	private ObjectName getInstanceValue(MBeanServerConnection mbeanSC,
			ObjectName oname) {
		try {
			Set mbeans = mbeanSC.queryMBeans(oname, null);
			Iterator it = mbeans.iterator();
			if (it.hasNext()) {
				ObjectInstance ois = (ObjectInstance) it.next();
				ObjectName name = ois.getObjectName();
				return name;
			}
		} catch (Exception ee) {
			EUMLog.log(ee.getMessage());
			return oname;
		} catch (Error err) {
			EUMLog.log(err.getMessage());
			return oname;
		}
		return oname;
	}

	/**
	 * Writes ProcessCPUTime and AvailableProcessors when they can be read, using -1 as the
	 * not-read marker. The CPURate and CPUUsage "0" values are placeholders that doDataConversion
	 * overwrites in probe runs, and they are written only when the CPU time was read.
	 */
	private void populateOSDetails() {
		try {
			ObjectName name = new ObjectName("java.lang:type=OperatingSystem");
			Long cpuTimeLong = (Long) getValue(mbeanSC, name, "ProcessCpuTime");
			Integer procCountInt = (Integer) getValue(mbeanSC, name, "AvailableProcessors");
			long cpuTime = -1;
			int procCount = -1;
			if(cpuTimeLong != null)
				cpuTime = cpuTimeLong;
			if(procCountInt != null)
				procCount = procCountInt;
			if(cpuTime != -1) {
				rootNode.setAttribute("ProcessCPUTime", cpuTime + "");
				rootNode.setAttribute("CPURate", "0");
				rootNode.setAttribute("CPUUsage", "0");
			}
			if(procCount != -1) {
				rootNode.setAttribute("AvailableProcessors", procCount + "");
			}
		} catch (Exception e) { 
			EUMLog.log(e.getMessage());
		}
	}
	/**
	 * Derives heap figures from HeapMemoryUsage. Bytes are divided by 1,048,576 as longs, so
	 * megabytes are whole numbers before the two-decimal formatting. Max 2,147,483,648 and used
	 * 536,870,912 bytes give TotalMemory 2048.0, UsedMemory 512.0, FreeMemory 1536.0,
	 * UsedMemoryinper 25.0 and FreeMemoryinper 75.0. The free and percentage attributes need both
	 * values above zero, which also keeps maxMB from being a zero divisor.
	 */
	private void populateMemoryDetails() { 
		try {
			ObjectName name = new ObjectName("java.lang:type=Memory");
			CompositeDataSupport cds = (CompositeDataSupport) getValue(mbeanSC, name, "HeapMemoryUsage");
			Long maxLong = null;
			Long usedLong = null;
			if(cds != null) {
				maxLong = (Long)cds.get("max");
				usedLong = (Long)cds.get("used");
			}
			long max = -1, used = -1;
			if(maxLong != null)
				max = maxLong;
			if(usedLong != null)
				used = usedLong;
			double maxMB = -1, usedMB = -1;
			if(max != -1) {
				maxMB = max / (1024 * 1024);
				maxMB = Double.valueOf(twoDForm.format(maxMB));
				rootNode.setAttribute("TotalMemory", maxMB + "");
			}
			if(used != -1) {
				usedMB = used / (1024 * 1024);
				usedMB = Double.valueOf(twoDForm.format(usedMB));
				rootNode.setAttribute("UsedMemory", usedMB + "");
			}
			if(maxMB > 0 && usedMB > 0) {
				rootNode.setAttribute("FreeMemory", (maxMB-usedMB) + "");
				double usedMemInPer = 0.0;
				usedMemInPer = (usedMB*100)/maxMB;
				usedMemInPer = Double.valueOf(twoDForm.format(usedMemInPer));
				double freeMemInPer = 100 - usedMemInPer;
				rootNode.setAttribute("UsedMemoryinper", usedMemInPer + "");
				rootNode.setAttribute("FreeMemoryinper", freeMemInPer + "");
			}
		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}
	}
	/**
	 * Uptime arrives in milliseconds and is stored as whole seconds, so 90,500 becomes 90.
	 */
	private void populateRuntimeDetails() {
		try {
			ObjectName name = new ObjectName("java.lang:type=Runtime");
			Long upTimeLong = (Long) getValue(mbeanSC, name, "Uptime");
			long upTime = -1;
			if(upTimeLong != null)
				upTime = upTimeLong;
			if(upTime != -1) {
				long uptimeSec = upTime / (1000);
				rootNode.setAttribute("Uptime", uptimeSec + "");
			}
		} catch (Exception e) { 
			EUMLog.log(e.getMessage());
		}
	}
	/**
	 * Reads the StorageService attributes one by one, writing each only when non-null, then builds
	 * the ClusterNodeDetails table. All reads share one try, so an exception such as a failed cast
	 * ends the remaining attributes and the table.
	 */
	private void populateStorageService() {
		try {
			ObjectName name = new ObjectName("org.apache.cassandra.db:type=StorageService");

			Double load = (Double) getValue(mbeanSC, name, "Load");
			if(load != null) {
				// Load is in bytes, and dividing by 1,073,741,824 gives gigabytes: 5,368,709,120
				// becomes 5.0, which is then rounded to two decimals.
				double loadInGB = load / (1024 * 1024 * 1024);
				loadInGB = Double.valueOf(twoDForm.format(loadInGB));
				rootNode.setAttribute("Load", loadInGB + "");
			}
			Integer exception = (Integer) getValue(mbeanSC, name, "ExceptionCount");
			if(exception != null) {
				rootNode.setAttribute("Exception", exception +"");
			}
			Integer genNo = (Integer) getValue(mbeanSC, name, "CurrentGenerationNumber");
			if(genNo != null) {
				rootNode.setAttribute("GenerationNumber", genNo+ "");
			}
			Integer compactionThroughput = (Integer) getValue(mbeanSC, name, "CompactionThroughputMbPerSec");
			if(compactionThroughput != null) {
				rootNode.setAttribute("CompactionMBPerSec", compactionThroughput+ "");
			}
			Integer streamMBPerSec = (Integer) getValue(mbeanSC, name, "StreamThroughputMbPerSec");
			if(streamMBPerSec != null) {
				rootNode.setAttribute("StreamMBPerSec", streamMBPerSec+ "");
			}
			String loadString = (String) getValue(mbeanSC, name, "LoadString");
			if(loadString != null) {
				rootNode.setAttribute("LoadString", loadString);
			}
			
			String token = (String) getValue(mbeanSC, name, "Token");
			if(token != null) {
				rootNode.setAttribute("Token", token);
			}
			
			Boolean strgInit = (Boolean) getValue(mbeanSC, name, "Initialized");
			if(strgInit != null) {
				rootNode.setAttribute("StorageInitialized", strgInit.toString());
			}
			Boolean rpcServRun = (Boolean) getValue(mbeanSC, name, "RPCServerRunning");
			if(rpcServRun != null) {
				rootNode.setAttribute("RPCServerRunning", rpcServRun.toString());
			}
			String[] dataFileLoc = (String[]) getValue(mbeanSC,name,"AllDataFileLocations");
			if(dataFileLoc != null) {
				// The data file locations are joined with no separator between them.
				String dd = "";
				for(int ii=0; ii<dataFileLoc.length; ii++) {
					dd = dd +dataFileLoc[ii];
				}
				rootNode.setAttribute("DataFileLocation", dd);
			}
			String commitLogLoc = (String) getValue(mbeanSC, name, "CommitLogLocation");
			if(commitLogLoc != null) {
				rootNode.setAttribute("CommitLogLocation", commitLogLoc);
			}
			String savedCachesLoc = (String) getValue(mbeanSC, name, "SavedCachesLocation");
			if(savedCachesLoc != null) {
				rootNode.setAttribute("SavedCachesLocation", savedCachesLoc);
			}
			Boolean joined = (Boolean) getValue(mbeanSC, name, "Joined");
			if(joined != null) {
				rootNode.setAttribute("Joined", joined.toString());
			}
			String releaseVersion = (String) getValue(mbeanSC, name, "ReleaseVersion");
			if(releaseVersion != null) {
				rootNode.setAttribute("ReleaseVersion", releaseVersion);
			}
			String operMode = (String) getValue(mbeanSC, name, "OperationMode");
			if(operMode != null) {
				rootNode.setAttribute("OperationMode", operMode);
			}
			String remStat = (String) getValue(mbeanSC, name, "RemovalStatus");
			if(remStat != null) {
				rootNode.setAttribute("RemovalStatus", remStat);
			}
			String drainProg = (String) getValue(mbeanSC, name, "DrainProgress");
			if(drainProg != null) {
				rootNode.setAttribute("DrainProgress", drainProg);
			}
			List keySpaces = (List) getValue(mbeanSC, name, "Keyspaces");
			if(keySpaces != null) {
				rootNode.setAttribute("KeySpaces", keySpaces.toString());
			}
			List leavingNodes = (List) getValue(mbeanSC, name, "LeavingNodes");
			if(leavingNodes != null) {
				rootNode.setAttribute("LeavingNodes", leavingNodes.toString());
			}
			List movingNodes = (List) getValue(mbeanSC, name, "MovingNodes");
			if(movingNodes != null) {
				rootNode.setAttribute("MovingNodes", movingNodes.toString());
			}
			List joiningNodes = (List) getValue(mbeanSC, name, "JoiningNodes");
			if(joiningNodes != null) {
				rootNode.setAttribute("JoiningNodes", joiningNodes.toString());
			}
			// nodeList is rebuilt on each run from LiveNodes, with this node's resolved address
			// removed, so it holds only peers. If LiveNodes cannot be read, the list from the
			// previous run on this instance is kept.
			List liveNodes = (List) getValue(mbeanSC, name, "LiveNodes");
			if(liveNodes != null) {
				rootNode.setAttribute("LiveNodes", liveNodes.toString());
				nodeList = new ArrayList(liveNodes);
				if (thisNode != null)
					nodeList.remove(thisNode);
			}
			List unreachableNodes = (List) getValue(mbeanSC, name, "UnreachableNodes");
			if(unreachableNodes != null) {
				rootNode.setAttribute("UnreachableNodes", unreachableNodes.toString());
			}
			// The table is built only when both LoadMap and the FailureDetector SimpleStates map
			// can be read. Its first Row carries the column titles, and each later Row holds node,
			// load and state as Value elements.
			Map loadMap = (Map) getValue(mbeanSC, name, "LoadMap");
			ObjectName name1 = new ObjectName("org.apache.cassandra.net:type=FailureDetector");
			Map stateMap = (Map) getValue(mbeanSC, name1, "SimpleStates");
			if(loadMap != null && stateMap != null) {
				Element tabularNode = doc.createElement("TABULAR");
				tabularNode.setAttribute("tableName", "ClusterNodeDetails");
				rootNode.appendChild(tabularNode);
				Element row = doc.createElement("Row");
				addRowElement(row,"ClusterNodeName");
				addRowElement(row,"ClusterNodeLoad");
				addRowElement(row,"ClusterNodeState");
				tabularNode.appendChild(row);
				Set s = loadMap.keySet();
				for(Iterator it = s.iterator(); it.hasNext();) {
					String k = (String) it.next();
					String v = (String) loadMap.get(k);
					// Only live peers and this node get a row; other LoadMap keys are skipped.
					if(nodeList.contains(k) || thisNode.equals(k)) {
						Element row1 = doc.createElement("Row");
						addRowElement(row1,k);
						addRowElement(row1,v);
						Set s1 = stateMap.keySet();
						for(Iterator it1 = s1.iterator(); it1.hasNext();) {
							String k1 = (String) it1.next();
							String v1 = (String) stateMap.get(k1);
							// The state lookup uses substring containment and takes the first hit,
							// so a state key such as /n1 matches node n1. When nothing matches,
							// the row has only two values.
							if(k1.contains(k)) {
								addRowElement(row1,v1);
								break;
							}
						}
						tabularNode.appendChild(row1);
					}
				}
			}

		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}
	}

	/**
	 * Appends one Value element containing text as a text node. A row's cells appear in call
	 * order, which has to line up with the header row of its table.
	 */
	private void addRowElement(Element row,String text) {
		Element value = doc.createElement("Value");
		Text col = doc.createTextNode(text);
		value.appendChild(col);
		row.appendChild(value);
	}

	/**
	 * Reads StorageProxy settings and cumulative operation counters. Each counter is stored as a
	 * Raw attribute, with "0" placeholders for the derived rate and delta. Each recent latency is
	 * divided by 1000 and rounded, so 1234.567 becomes 1.23, with a "0" average placeholder that
	 * doDataConversion may replace.
	 */
	private void populateStorageProxy() {
		try {
			ObjectName name = new ObjectName("org.apache.cassandra.db:type=StorageProxy");

			Boolean hhoff = (Boolean) getValue(mbeanSC, name, "HintedHandoffEnabled");
			if(hhoff != null) {
				rootNode.setAttribute("HintedHandoffEnabled", hhoff.toString());
			}
			
			Long rpcTimeout = (Long) getValue(mbeanSC, name,"RpcTimeout");

			if(rpcTimeout != null) {
				// RpcTimeout is narrowed to int before it is written.
				rootNode.setAttribute("RpcTimeout", rpcTimeout.intValue()+ "");
			}
			
			Integer maxHintWindow = (Integer) getValue(mbeanSC, name, "MaxHintWindow");
			if(maxHintWindow != null) {
				rootNode.setAttribute("MaxHintWindow", maxHintWindow.intValue()+ "");
			}

			Integer maxHintsInProg = (Integer) getValue(mbeanSC, name, "MaxHintsInProgress");
			if(maxHintsInProg != null) {
				rootNode.setAttribute("MaxHintsInProgress", maxHintsInProg.intValue()+ "");
			}
			
			Long rangeOper = (Long) getValue(mbeanSC, name, "RangeOperations");
			if(rangeOper != null) {
				rootNode.setAttribute("RangeOperationsRaw", rangeOper.longValue()+ "");
				rootNode.setAttribute("RangeOperations", "0");
				rootNode.setAttribute("RangeDiff", "0");
			}
			
			Long readOper = (Long) getValue(mbeanSC, name, "ReadOperations");
			if(readOper != null) {
				rootNode.setAttribute("ReadOperationsRaw", readOper.longValue()+ "");
				rootNode.setAttribute("ReadOperations", "0");
				rootNode.setAttribute("ReadDiff", "0");	
			}
			
			Long writeOper = (Long) getValue(mbeanSC, name, "WriteOperations");
			if(writeOper != null) {
				rootNode.setAttribute("WriteOperationsRaw", writeOper.longValue()+ "");
				rootNode.setAttribute("WriteOperations", "0");
				rootNode.setAttribute("WriteDiff", "0");
			}
			
			Double recentRangeLatency = (Double) getValue(mbeanSC, name, "RecentRangeLatencyMicros");
			if(recentRangeLatency != null) {
				// Each latency has its own try, so a formatting failure loses only that one
				// latency.
				try {
					double recentRange =  recentRangeLatency;
					double recentRangeInSec = recentRange / 1000;
					recentRangeInSec = Double.valueOf(twoDForm.format(recentRangeInSec));
					rootNode.setAttribute("RecentRangeLatency", recentRangeInSec+ "");
					rootNode.setAttribute("AvgRangeLatency", "0");
				}catch(Exception exep) {
					EUMLog.log(exep.getMessage());
				}
			}
			
			Double recentReadLatency = (Double) getValue(mbeanSC, name,"RecentReadLatencyMicros");
			if(recentReadLatency != null) {
				try {
					double recentRead =  recentReadLatency;
					double recentReadInSec = recentRead / 1000;
					recentReadInSec = Double.valueOf(twoDForm.format(recentReadInSec));
					rootNode.setAttribute("RecentReadLatency", recentReadInSec+ "");
					rootNode.setAttribute("AvgReadLatency", "0");
				}catch(Exception exep) {
					EUMLog.log(exep.getMessage());
				}
			}
			
			Double recentWriteLatency = (Double) getValue(mbeanSC, name,"RecentWriteLatencyMicros");
			if(recentWriteLatency != null) {
				try {
					double recentWrite =  recentWriteLatency;
					double recentWriteInSec = recentWrite / 1000;
					recentWriteInSec = Double.valueOf(twoDForm.format(recentWriteInSec));
					rootNode.setAttribute("RecentWriteLatency", recentWriteInSec+ "");
					rootNode.setAttribute("AvgWriteLatency", "0");
				}catch(Exception exep) {
					EUMLog.log(exep.getMessage());
				}
			}
		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}
	}

	/**
	 * Two separate try blocks, so a failure in the first does not prevent the second. Pending
	 * command and response tasks are summed over all map entries, so {a=2, b=3} gives 5, with "-"
	 * when the map cannot be read. DroppedMsgsState then gets a header row and one row for each of
	 * six fixed message types.
	 */
	private void populateMsgService() {
		try {
			ObjectName name = new ObjectName("org.apache.cassandra.net:type=MessagingService");
			Map cmdPendingMap = (Map)getValue(mbeanSC, name, "CommandPendingTasks");
			Map rspPendingMap = (Map)getValue(mbeanSC, name, "ResponsePendingTasks");
			if(cmdPendingMap != null) {
				long val=0;
				Set keys = cmdPendingMap.keySet();
				Iterator itt = keys.iterator();
				while(itt.hasNext()) {
					String k = (String) itt.next();
					Integer v = (Integer)cmdPendingMap.get(k);
					val = val + v.intValue();
				}
				rootNode.setAttribute("Commands_PendingTasks", val+ "");
			}else{
				rootNode.setAttribute("Commands_PendingTasks", "-");
			}
			
			if(rspPendingMap != null) {
				long val=0;
				Set keys = rspPendingMap.keySet();
				Iterator itt = keys.iterator();
				while(itt.hasNext()) {
					String k = (String) itt.next();
					Integer v = (Integer)rspPendingMap.get(k);
					val = val + v.intValue();
				}
				rootNode.setAttribute("Responses_PendingTasks", val+ "");
			}else{
				rootNode.setAttribute("Responses_PendingTasks", "-");
			}

		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}
		try {
			ObjectName name = new ObjectName("org.apache.cassandra.net:type=MessagingService");
			Map dropMsgMap = (Map)getValue(mbeanSC, name, "DroppedMessages");
			Map recentDropMsgMap = (Map)getValue(mbeanSC, name, "RecentlyDroppedMessages");
			// When a map cannot be read, every fixed message type gets "-". A readable map that
			// lacks one of the types yields the text null for it, because the lookup result is
			// concatenated with an empty string.
			if(dropMsgMap == null) {
				dropMsgMap = new HashMap();
				dropMsgMap.put("READ_REPAIR", "-");
				dropMsgMap.put("RANGE_SLICE", "-");
				dropMsgMap.put("REQUEST_RESPONSE", "-");
				dropMsgMap.put("MUTATION", "-");
				dropMsgMap.put("BINARY", "-");
				dropMsgMap.put("READ", "-");
			}
			if(recentDropMsgMap == null) {
				recentDropMsgMap = new HashMap();
				recentDropMsgMap.put("READ_REPAIR", "-");
				recentDropMsgMap.put("RANGE_SLICE", "-");
				recentDropMsgMap.put("REQUEST_RESPONSE", "-");
				recentDropMsgMap.put("MUTATION", "-");
				recentDropMsgMap.put("BINARY", "-");
				recentDropMsgMap.put("READ", "-");
			}
			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName", "DroppedMsgsState");
			rootNode.appendChild(tabularNode);
			Element row = doc.createElement("Row");
			addRowElement(row,"MessageType");
			addRowElement(row,"Dropped");
			addRowElement(row,"RecentlyDropped");
			tabularNode.appendChild(row);
			Element row1 = doc.createElement("Row");
			addRowElement(row1,"READ_REPAIR");
			addRowElement(row1,dropMsgMap.get("READ_REPAIR") + "");
			addRowElement(row1,recentDropMsgMap.get("READ_REPAIR") + "");
			tabularNode.appendChild(row1);
			Element row2 = doc.createElement("Row");
			addRowElement(row2,"RANGE_SLICE");
			addRowElement(row2,dropMsgMap.get("RANGE_SLICE") + "");
			addRowElement(row2,recentDropMsgMap.get("RANGE_SLICE") + "");
			tabularNode.appendChild(row2);
			Element row3 = doc.createElement("Row");
			addRowElement(row3,"REQUEST_RESPONSE");
			addRowElement(row3,dropMsgMap.get("REQUEST_RESPONSE") + "");
			addRowElement(row3,recentDropMsgMap.get("REQUEST_RESPONSE") + "");
			tabularNode.appendChild(row3);
			Element row4 = doc.createElement("Row");
			addRowElement(row4,"MUTATION");
			addRowElement(row4,dropMsgMap.get("MUTATION") + "");
			addRowElement(row4,recentDropMsgMap.get("MUTATION") + "");
			tabularNode.appendChild(row4);
			Element row5 = doc.createElement("Row");
			addRowElement(row5,"BINARY");
			addRowElement(row5,dropMsgMap.get("BINARY") + "");
			addRowElement(row5,recentDropMsgMap.get("BINARY") + "");
			tabularNode.appendChild(row5);
			Element row6 = doc.createElement("Row");
			addRowElement(row6,"READ");
			addRowElement(row6,dropMsgMap.get("READ") + "");
			addRowElement(row6,recentDropMsgMap.get("READ") + "");
			tabularNode.appendChild(row6);
		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}
	}

	/**
	 * Reads thread-pool counters for thirteen stage MBeans and writes the ThreadPoolStats table.
	 * Each row holds the pool name and the completed-per-second rate from getCompletedPerSec under
	 * the CompletedRaw header. These are followed by active, pending, a fixed "0" under Completed,
	 * and the currently blocked and total blocked counts.
	 */
	private void populateStageCounters(HashMap previous_value, HashMap oldData) {
		try {
			HashMap mutationMap = populateCounters("org.apache.cassandra.request:type=MutationStage");
			HashMap readRepairMap = populateCounters("org.apache.cassandra.request:type=ReadRepairStage");
			HashMap readMap = populateCounters("org.apache.cassandra.request:type=ReadStage");
			HashMap replicateMap = populateCounters("org.apache.cassandra.request:type=ReplicateOnWriteStage");
			HashMap reqRespMap = populateCounters("org.apache.cassandra.request:type=RequestResponseStage");
			HashMap antiEntropyMap = populateCounters("org.apache.cassandra.internal:type=AntiEntropyStage");
			HashMap flushWriterMap = populateCounters("org.apache.cassandra.internal:type=FlushWriter");
			HashMap gossipMap = populateCounters("org.apache.cassandra.internal:type=GossipStage");
			HashMap hhoffMap = populateCounters("org.apache.cassandra.internal:type=HintedHandoff");
			HashMap intRespMap = populateCounters("org.apache.cassandra.internal:type=InternalResponseStage");
			HashMap mtpfMap = populateCounters("org.apache.cassandra.internal:type=MemtablePostFlusher");
			HashMap migrationMap = populateCounters("org.apache.cassandra.internal:type=MigrationStage");
			HashMap miscMap = populateCounters("org.apache.cassandra.internal:type=MiscStage");
			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName","ThreadPoolStats");
			rootNode.appendChild(tabularNode);
			Element row = doc.createElement("Row");
			addRowElement(row,"PoolName");
			addRowElement(row,"CompletedRaw");
			addRowElement(row,"Active");
			addRowElement(row,"Pending");
			addRowElement(row,"Completed");
			addRowElement(row,"Blocked");
			addRowElement(row,"AllTimeBlocked");
			tabularNode.appendChild(row);
			Element row1 = doc.createElement("Row");
			// CompletedTasks is still "-" when it could not be read, and parsing it throws. The
			// catch then drops this row and all following rows, while rows already appended remain
			// in the table.
			long completed = Long.parseLong(mutationMap.get("CompletedTasks") + "");
			// The rate is computed before the current count is stored, so it compares against the
			// last probe run's value in oldData.
			long completedPerSec = getCompletedPerSec(oldData, "mutationCompleted", completed);
			// The same key string is used for the lookup above and this put; renaming one without
			// the other would leave that stage's rate at 0.
			previous_value.put("mutationCompleted", completed);
			addRowElement(row1,"MutationStage");
			addRowElement(row1,completedPerSec+"");
			addRowElement(row1,mutationMap.get("ActiveCount") + "");
			addRowElement(row1,mutationMap.get("PendingTasks") + "");
			addRowElement(row1,"0");
			addRowElement(row1,mutationMap.get("CurrentlyBlockedTasks") + "");
			addRowElement(row1,mutationMap.get("TotalBlockedTasks") + "");
			tabularNode.appendChild(row1);
			Element row2 = doc.createElement("Row");
			completed = Long.parseLong(readRepairMap.get("CompletedTasks") + "");
			completedPerSec = getCompletedPerSec(oldData, "readRepairCompleted", completed);
			previous_value.put("readRepairCompleted", completed);
			addRowElement(row2,"ReadRepairStage");
			addRowElement(row2,completedPerSec+ "");
			addRowElement(row2,readRepairMap.get("ActiveCount") + "");
			addRowElement(row2,readRepairMap.get("PendingTasks") + "");
			addRowElement(row2,"0");
			addRowElement(row2,readRepairMap.get("CurrentlyBlockedTasks") + "");
			addRowElement(row2,readRepairMap.get("TotalBlockedTasks") + "");
			tabularNode.appendChild(row2);
			Element row3 = doc.createElement("Row");
			completed = Long.parseLong(readMap.get("CompletedTasks") + "");
			completedPerSec = getCompletedPerSec(oldData, "readCompleted", completed);
			previous_value.put("readCompleted", completed);
			addRowElement(row3,"ReadStage");
			addRowElement(row3,completedPerSec+"");
			addRowElement(row3,readMap.get("ActiveCount") + "");
			addRowElement(row3,readMap.get("PendingTasks") + "");
			addRowElement(row3,"0");
			addRowElement(row3,readMap.get("CurrentlyBlockedTasks") + "");
			addRowElement(row3,readMap.get("TotalBlockedTasks") + "");
			tabularNode.appendChild(row3);
			Element row4 = doc.createElement("Row");
			completed = Long.parseLong(replicateMap.get("CompletedTasks") + "");
			completedPerSec = getCompletedPerSec(oldData, "replicateCompleted", completed);
			previous_value.put("replicateCompleted", completed);
			addRowElement(row4,"ReplicateOnWriteStage");
			addRowElement(row4,completedPerSec+"");
			addRowElement(row4,replicateMap.get("ActiveCount") + "");
			addRowElement(row4,replicateMap.get("PendingTasks") + "");
			addRowElement(row4,"0");
			addRowElement(row4,replicateMap.get("CurrentlyBlockedTasks") + "");
			addRowElement(row4,replicateMap.get("TotalBlockedTasks") + "");
			tabularNode.appendChild(row4);
			Element row5 = doc.createElement("Row");
			completed = Long.parseLong(reqRespMap.get("CompletedTasks") + "");
			completedPerSec = getCompletedPerSec(oldData, "requestResponseCompleted", completed);
			previous_value.put("requestResponseCompleted", completed);
			addRowElement(row5,"RequestResponseStage");
			addRowElement(row5,completedPerSec+"");
			addRowElement(row5,reqRespMap.get("ActiveCount") + "");
			addRowElement(row5,reqRespMap.get("PendingTasks") + "");
			addRowElement(row5,"0");
			addRowElement(row5,reqRespMap.get("CurrentlyBlockedTasks") + "");
			addRowElement(row5,reqRespMap.get("TotalBlockedTasks") + "");
			tabularNode.appendChild(row5);
			Element row6 = doc.createElement("Row");
			completed = Long.parseLong(antiEntropyMap.get("CompletedTasks") + "");
			completedPerSec = getCompletedPerSec(oldData, "antiEntropyCompleted", completed);
			previous_value.put("antiEntropyCompleted", completed);
			addRowElement(row6,"AntiEntropyStage");
			addRowElement(row6,completedPerSec+"");
			addRowElement(row6,antiEntropyMap.get("ActiveCount") + "");
			addRowElement(row6,antiEntropyMap.get("PendingTasks") + "");
			addRowElement(row6,"0");
			addRowElement(row6,antiEntropyMap.get("CurrentlyBlockedTasks") + "");
			addRowElement(row6,antiEntropyMap.get("TotalBlockedTasks") + "");
			tabularNode.appendChild(row6);
			Element row7 = doc.createElement("Row");
			completed = Long.parseLong(flushWriterMap.get("CompletedTasks") + "");
			completedPerSec = getCompletedPerSec(oldData, "flushWriterCompleted", completed);
			previous_value.put("flushWriterCompleted", completed);
			addRowElement(row7,"FlushWriter");
			addRowElement(row7,completedPerSec+"");
			addRowElement(row7,flushWriterMap.get("ActiveCount") + "");
			addRowElement(row7,flushWriterMap.get("PendingTasks") + "");
			addRowElement(row7,"0");
			addRowElement(row7,flushWriterMap.get("CurrentlyBlockedTasks") + "");
			addRowElement(row7,flushWriterMap.get("TotalBlockedTasks") + "");
			tabularNode.appendChild(row7);
			Element row8 = doc.createElement("Row");
			completed = Long.parseLong(gossipMap.get("CompletedTasks") + "");
			completedPerSec = getCompletedPerSec(oldData, "gossipCompleted", completed);
			previous_value.put("gossipCompleted", completed);
			addRowElement(row8,"GossipStage");
			addRowElement(row8,completedPerSec+"");
			addRowElement(row8,gossipMap.get("ActiveCount") + "");
			addRowElement(row8,gossipMap.get("PendingTasks") + "");
			addRowElement(row8,"0");
			addRowElement(row8,gossipMap.get("CurrentlyBlockedTasks") + "");
			addRowElement(row8,gossipMap.get("TotalBlockedTasks") + "");
			tabularNode.appendChild(row8);
			Element row9 = doc.createElement("Row");
			completed = Long.parseLong(hhoffMap.get("CompletedTasks") + "");
			completedPerSec = getCompletedPerSec(oldData, "hintedHandoffCompleted", completed);
			previous_value.put("hintedHandoffCompleted", completed);;
			addRowElement(row9,"HintedHandoff");
			addRowElement(row9,completedPerSec+"");
			addRowElement(row9,hhoffMap.get("ActiveCount") + "");
			addRowElement(row9,hhoffMap.get("PendingTasks") + "");
			addRowElement(row9,"0");
			addRowElement(row9,hhoffMap.get("CurrentlyBlockedTasks") + "");
			addRowElement(row9,hhoffMap.get("TotalBlockedTasks") + "");
			tabularNode.appendChild(row9);
			Element row10 = doc.createElement("Row");
			completed = Long.parseLong(intRespMap.get("CompletedTasks") + "");
			completedPerSec = getCompletedPerSec(oldData, "internalResponseCompleted", completed);
			previous_value.put("internalResponseCompleted", completed);
			addRowElement(row10,"InternalResponseStage");
			addRowElement(row10,completedPerSec+"");
			addRowElement(row10,intRespMap.get("ActiveCount") + "");
			addRowElement(row10,intRespMap.get("PendingTasks") + "");
			addRowElement(row10,"0");
			addRowElement(row10,intRespMap.get("CurrentlyBlockedTasks") + "");
			addRowElement(row10,intRespMap.get("TotalBlockedTasks") + "");
			tabularNode.appendChild(row10);
			Element row11 = doc.createElement("Row");
			completed = Long.parseLong(mtpfMap.get("CompletedTasks") + "");
			completedPerSec = getCompletedPerSec(oldData, "memtablePostFlusherCompleted", completed);
			previous_value.put("memtablePostFlusherCompleted", completed);
			addRowElement(row11,"MemtablePostFlusher");
			addRowElement(row11,completedPerSec+"");
			addRowElement(row11,mtpfMap.get("ActiveCount") + "");
			addRowElement(row11,mtpfMap.get("PendingTasks") + "");
			addRowElement(row11,"0");
			addRowElement(row11,mtpfMap.get("CurrentlyBlockedTasks") + "");
			addRowElement(row11,mtpfMap.get("TotalBlockedTasks") + "");
			tabularNode.appendChild(row11);
			Element row12 = doc.createElement("Row");
			completed = Long.parseLong(migrationMap.get("CompletedTasks") + "");
			completedPerSec = getCompletedPerSec(oldData, "migrationCompleted", completed);
			previous_value.put("migrationCompleted", completed);
			addRowElement(row12,"MigrationStage");
			addRowElement(row12,completedPerSec+"");
			addRowElement(row12,migrationMap.get("ActiveCount") + "");
			addRowElement(row12,migrationMap.get("PendingTasks") + "");
			addRowElement(row12,"0");
			addRowElement(row12,migrationMap.get("CurrentlyBlockedTasks") + "");
			addRowElement(row12,migrationMap.get("TotalBlockedTasks") + "");
			tabularNode.appendChild(row12);
			Element row13 = doc.createElement("Row");
			completed = Long.parseLong(miscMap.get("CompletedTasks") + "");
			completedPerSec = getCompletedPerSec(oldData, "miscStageCompleted", completed);
			previous_value.put("miscStageCompleted", completed);
			addRowElement(row13,"MiscStage");
			addRowElement(row13,completedPerSec+"");
			addRowElement(row13,miscMap.get("ActiveCount") + "");
			addRowElement(row13,miscMap.get("PendingTasks") + "");
			addRowElement(row13,"0");
			addRowElement(row13,miscMap.get("CurrentlyBlockedTasks") + "");
			addRowElement(row13,miscMap.get("TotalBlockedTasks") + "");
			tabularNode.appendChild(row13);
		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}
	}

	/**
	 * gets per second completions
	 */
	private long getCompletedPerSec(HashMap oldData, String key, long currentValue) {
		// Per-second completion rate for one stage: the difference from the stored count divided
		// by whole seconds since prevCollectionTime. 1,600 now against 1,000 stored 60 s earlier
		// gives 10, and a negative difference gives -1. With no stored value it returns 0. Any
		// exception, including a zero-second interval or a missing prevCollectionTime, also leaves
		// 0.
		long completedPerSec = 0;
		try {
			if(oldData != null && oldData.get(key) != null) {
				long diff = Util.getDiffLongValue(currentValue, Long.parseLong(""+oldData.get(key)));
				// taking diff in seconds
				long seconds = (collectionTime - Long.parseLong(""+oldData.get("prevCollectionTime"))) / 1000;
				completedPerSec = diff < 0 ? -1 : diff/seconds;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return completedPerSec;
	}
	
	/**
	 * Returns the five thread-pool counters of one MBean as a map. Each defaults to "-" and is
	 * replaced by a Long once read. ActiveCount and the blocked counts are read as Integer,
	 * pending and completed as Long, and a cast failure ends the reads, leaving later counters at
	 * "-".
	 */
	private HashMap populateCounters(String oname) {
		HashMap cMap = new HashMap();
		cMap.put("ActiveCount", "-");
		cMap.put("PendingTasks", "-");
		cMap.put("CompletedTasks", "-");
		cMap.put("CurrentlyBlockedTasks", "-");
		cMap.put("TotalBlockedTasks", "-");
		try {
			ObjectName name = new ObjectName(oname);
			Integer ac = (Integer) getValue(mbeanSC, name,"ActiveCount");
			if(ac != null)
				cMap.put("ActiveCount", ac.longValue());
			Long pt = (Long) getValue(mbeanSC, name,"PendingTasks");
			if(pt != null)
				cMap.put("PendingTasks", pt.longValue());
			Long ct = (Long) getValue(mbeanSC, name,"CompletedTasks");
			if(ct != null)
				cMap.put("CompletedTasks", ct.longValue());
			Integer cbt = (Integer) getValue(mbeanSC, name,"CurrentlyBlockedTasks");
			if(cbt != null)
				cMap.put("CurrentlyBlockedTasks", cbt.longValue());
			Integer tbt = (Integer) getValue(mbeanSC, name,"TotalBlockedTasks");
			if(tbt != null)
				cMap.put("TotalBlockedTasks", tbt.longValue());
		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}
		return cMap;
	}

	/**
	 * Invokes getRack and getDatacenter with the hostname from props as the single String
	 * argument, writing RackName and DataCenterName. It calls mbeanSC directly instead of
	 * getValue, so a failure of the first call skips the second.
	 */
	private void populateEndpointSnitchInfo() {
		try {
			ObjectName name = new ObjectName("org.apache.cassandra.db:type=EndpointSnitchInfo");
			Object ret = mbeanSC.invoke(name, "getRack", new Object[] {host},
					new String[] { String.class.getName() });
			if(ret != null) {
				rootNode.setAttribute("RackName", ret.toString());
			}
			Object ret1 = mbeanSC.invoke(name, "getDatacenter", new Object[] {host},
					new String[] { String.class.getName() });
			if(ret1 != null) {
				rootNode.setAttribute("DataCenterName", ret1.toString());
			}
		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}
	}

	/**
	 * Writes the commit log pending task count, read as Long here while populateCompaction reads
	 * its PendingTasks as Integer.
	 */
	private void populateCommitlog() {
		try {
			ObjectName name = new ObjectName("org.apache.cassandra.db:type=Commitlog");
			Long pending = (Long) getValue(mbeanSC, name,"PendingTasks");
			if(pending != null) {
				rootNode.setAttribute("Commitlog_PendingTasks", pending.longValue()+ "");
			}
		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}
	}
	private void populateCompaction() {
		try {
			ObjectName name = new ObjectName("org.apache.cassandra.db:type=CompactionManager");
			Integer pending = (Integer) getValue(mbeanSC, name,"PendingTasks");
			if(pending != null) {
				rootNode.setAttribute("Compaction_PendingTasks", pending.longValue()+ "");
			}
		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}
	}

	/**
	 * Reads compaction settings from the schema_columnfamilies column family of the system
	 * keyspace, then cache save settings from the Caches MBean. Each value is written only when
	 * non-null.
	 */
	private void populateConfigFromColumnFamilies() {
		try {
			ObjectName name = new ObjectName("org.apache.cassandra.db:type=ColumnFamilies,keyspace=system,columnfamily=schema_columnfamilies");
			Integer minCompThreshold = (Integer) getValue(mbeanSC, name,"MinimumCompactionThreshold");
			if(minCompThreshold != null)
				rootNode.setAttribute("MinCompactionThreshold", minCompThreshold.longValue()+ "");
			Integer maxCompThreshold = (Integer) getValue(mbeanSC, name,"MaximumCompactionThreshold");
			if(maxCompThreshold != null)
				rootNode.setAttribute("MaxCompactionThreshold", maxCompThreshold.longValue()+ "");
			String compStratClass = (String) getValue(mbeanSC, name,"CompactionStrategyClass");
			if(compStratClass != null)
				rootNode.setAttribute("CompactionStrategyClass", compStratClass);
			// The same variable is reused for the Caches MBean name, so the reads below all go to
			// that MBean.
			name = new ObjectName("org.apache.cassandra.db:type=Caches");
			
			Integer keyCacheSavePeriod = (Integer) getValue(mbeanSC, name,"KeyCacheSavePeriodInSeconds");
			if(keyCacheSavePeriod != null)
				rootNode.setAttribute("KeyCacheSavePeriod", keyCacheSavePeriod.longValue()+ "");
			Integer rowCacheSavePeriod = (Integer) getValue(mbeanSC, name,"RowCacheSavePeriodInSeconds");
			if(rowCacheSavePeriod != null)
				rootNode.setAttribute("RowCacheSavePeriod", rowCacheSavePeriod.longValue()+ "");
			Integer rowCacheKeysToSave = (Integer) getValue(mbeanSC, name,"RowCacheKeysToSave");
			if(rowCacheKeysToSave != null)
				rootNode.setAttribute("RowCacheKeysToSave", rowCacheKeysToSave.longValue()+ "");
		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}
	}

	/**
	 * The snitch MBean is located by pattern through getInstanceValue, which matches whatever
	 * extra keys its registered name carries. The badness threshold is rounded to two decimals.
	 */
	private void populateDynamicEndpointSnitch() {
		try {
			ObjectName name = new ObjectName("org.apache.cassandra.db:type=DynamicEndpointSnitch,*");
			ObjectName instance = getInstanceValue(mbeanSC, name);
			
			Double badnessThresh = (Double) getValue(mbeanSC, instance,"BadnessThreshold");
			if(badnessThresh != null) {
				double bTh = badnessThresh;
				bTh = Double.valueOf(twoDForm.format(bTh));
				rootNode.setAttribute("EndpointSnitch_BadnessThreshold", bTh+ "");
			}
			Integer ri = (Integer) getValue(mbeanSC, instance,"ResetInterval");
			if(ri != null)
				rootNode.setAttribute("EndpointSnitch_ResetInterval", ri.longValue()+ "");
			Integer ui = (Integer) getValue(mbeanSC, instance,"UpdateInterval");
			if(ui != null)
				rootNode.setAttribute("EndpointSnitch_UpdateInterval", ui.longValue()+ "");
			
			String className = (String) getValue(mbeanSC, instance,"SubsnitchClassName");
			if(className != null)
				rootNode.setAttribute("EndpointSnitch_ClassName", className);
		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}
	}

	/**
	 * Reads the Value attribute of three ColumnFamily metrics MBeans: false positive count, false
	 * ratio and disk space used, each written only when non-null.
	 */
	private void populateBloomFilter() {
		try { 
			ObjectName name = new ObjectName("org.apache.cassandra.metrics:type=ColumnFamily,name=BloomFilterFalsePositives");
			Long fp = (Long) getValue(mbeanSC, name,"Value");
			if(fp != null)
				rootNode.setAttribute("BloomFilterFalsePositive", fp+ "");
			name = new ObjectName("org.apache.cassandra.metrics:type=ColumnFamily,name=BloomFilterFalseRatio");
			Double r = (Double) getValue(mbeanSC, name,"Value");
			if(r != null)
				rootNode.setAttribute("BloomFilterFalseRatio", r+ "");
			name = new ObjectName("org.apache.cassandra.metrics:type=ColumnFamily,name=BloomFilterDiskSpaceUsed");
			fp = (Long) getValue(mbeanSC, name,"Value");
			if(fp != null)
				rootNode.setAttribute("BloomFilterDiskSpaceUsed", fp+ "");
		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}
	}

	/**
	 * Writes three memtable values when non-null. Only MalformedObjectNameException and
	 * NullPointerException are caught here. Another runtime exception, such as ClassCastException,
	 * leaves getData and is handled by startDatacollection as a failed collection.
	 */
	private void populateMemInfo() {
		try {
			ObjectName name = new ObjectName("org.apache.cassandra.metrics:type=ColumnFamily,name=MemtableColumnsCount");
			Long val = (Long) getValue(mbeanSC, name,"Value");
			if(val != null)
				rootNode.setAttribute("MemtableColumnsCount", val+ "");
			name = new ObjectName("org.apache.cassandra.metrics:type=ColumnFamily,name=MemtableDataSize");
			val = (Long) getValue(mbeanSC, name,"Value");
			if(val != null)
				rootNode.setAttribute("MemtableDataSize", val+ "");
			name = new ObjectName("org.apache.cassandra.metrics:type=ColumnFamily,name=MemtableSwitchCount");
			val = (Long) getValue(mbeanSC, name,"Value");
			if(val != null)
				rootNode.setAttribute("MemtableSwitchCount", val+ "");
		} catch (MalformedObjectNameException e) {
			EUMLog.log(e.getMessage());
		} catch (NullPointerException e) {
			EUMLog.log(e.getMessage());
		}
	}

	/**
	 * Writes the two connected client counts without a null check, so a value that cannot be read
	 * appears as the text null.
	 */
	private void populateClientDetails() {
		try {
			ObjectName name = new ObjectName("org.apache.cassandra.metrics:type=Client,name=connectedNativeClients");
			Integer val = (Integer) getValue(mbeanSC, name,"Value");
			rootNode.setAttribute("NativeClients", val+ "");
			name = new ObjectName("org.apache.cassandra.metrics:type=Client,name=connectedThriftClients");
			val = (Integer) getValue(mbeanSC, name,"Value");
			rootNode.setAttribute("ThriftClients", val+ "");
		} catch (MalformedObjectNameException e) {
			EUMLog.log(e.getMessage());
		} catch (NullPointerException e) {
			EUMLog.log(e.getMessage());
		}
	}

	/**
	 * Writes the cumulative TotalTimeouts and the per-scope Read, Write and RangeSlice timeout
	 * counts. Each comes with a "0" Recent placeholder that doDataConversion replaces with the
	 * delta in probe mode. Values that cannot be read are written as the text null.
	 */
	private void populateTimeoutDetails() {
		try {
			ObjectName name = new ObjectName("org.apache.cassandra.net:type=MessagingService");
			Long value = (Long) getValue(mbeanSC, name,"TotalTimeouts");
			rootNode.setAttribute("TotalTimeouts", value+ "");
			rootNode.setAttribute("RecentTotalTimeouts", "0");
			name = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=Read,name=Timeouts");
			value = (Long) getValue(mbeanSC, name,"Count");
			rootNode.setAttribute("ReadTimeout", value+ "");
			rootNode.setAttribute("RecentReadTimeout", "0");
			name = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=Write,name=Timeouts");
			value = (Long) getValue(mbeanSC, name,"Count");
			rootNode.setAttribute("WriteTimeout", value+ "");
			rootNode.setAttribute("RecentWriteTimeout", "0");
			name = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=RangeSlice,name=Timeouts");
			value = (Long) getValue(mbeanSC, name,"Count");
			rootNode.setAttribute("RangeTimeout", value+ "");
			rootNode.setAttribute("RecentRangeTimeout", "0");
			
		} catch (MalformedObjectNameException e) {
			EUMLog.log(e.getMessage());
		} catch (NullPointerException e) {
			EUMLog.log(e.getMessage());
		}
	}

	/**
	 * Serialises doc to an indented XML string. When the agent.probe system property is true,
	 * Util.formatTabularData is applied to the document first. On failure the error is printed and
	 * whatever the writer holds, possibly nothing, is returned.
	 */
	private String getReponseInXml(Hashtable props) {
		StringWriter sw = new StringWriter();
		try {
			String isProbe = System.getProperty("agent.probe");
			if(isProbe != null && isProbe.equalsIgnoreCase("true")) {
				Util.formatTabularData(doc,props);
			}
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);
			return sw.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sw.toString();
	}

	/**
	 * Stores the XML under xmlResponse in the instance's cassandraMap and returns that same map.
	 */
	private HashMap<String, String> getReponseInMap(Hashtable props) {
		cassandraMap.put("xmlResponse", getReponseInXml(props));
		return cassandraMap;
	}

	/**
	 * Copies mid, locid, ct and mt onto rootNode and translates script_availability into
	 * availability with the opposite convention: "1" gives availability "0", any other value gives
	 * "1". responseTime mirrors script_responsetime, so a failed connect reports -1. Each value is
	 * cast to String; a non-String value throws, and the remaining steps are skipped.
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
				rootNode.setAttribute("availability",
						"1".equals(rootNode.getAttribute("script_availability")) ? "0"
								: "1");
			}
			if (rootNode.hasAttribute("script_responsetime")) {
				rootNode.setAttribute("responseTime", rootNode
						.getAttribute("script_responsetime"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Discovery variant that writes into returnprops. It copies the same ids and applies the same
	 * availability inversion, adds the error message and error code when getConnection set them,
	 * and finally sets discovery to true.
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
				returnprops.put("availability",
						"1".equals(rootNode.getAttribute("script_availability")) ? "0"
								: "1");
			}
			if (rootNode.hasAttribute("custom_dc_error_message")) {
				returnprops.put("custom_dc_error_message",
						rootNode.getAttribute("custom_dc_error_message"));
			}
			if (rootNode.hasAttribute("error_code")) {
				returnprops.put("error_code", rootNode.getAttribute("error_code"));
			}
			returnprops.put("discovery", "true");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
