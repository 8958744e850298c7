/*
 * Starts a single-node Cassandra in a child JVM once per class and tests the CASSANDRA data
 * collector and discovery from ObjectHolder against its JMX port. Setup resolves the class path
 * with Maven, writes cassandra.yaml and logback.xml into a temporary directory and launches
 * CassandraDaemon. It then polls the StorageService OperationMode over JMX until it reads NORMAL.
 * config() builds each request, collect() parses its xmlResponse and rowValues() reads cell text
 * from a TABULAR table. The tests cover plain metrics, probe mode over two polls, node discovery
 * and a closed port.
 */
package com.calvodex.eum.cassandra.datacollection;

import static com.calvodex.eum.TestSupport.deleteTree;
import static com.calvodex.eum.TestSupport.freeWildcardPort;
import static com.calvodex.eum.TestSupport.parseXml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.Util;

/**
 * Cassandra is not packaged for Debian: the test runs org.apache.cassandra:cassandra-all as a
 * single-node CassandraDaemon in a child JVM, with JMX on a free 127.0.0.1 port and a temporary
 * data directory. Its class path comes from src/test/cassandra/pom.xml, resolved with mvn.
 */
public class CassandraEUMDataCollectorTest {

	/**
	 * Module exports and opens for the child JVM, which let code on the class path reach these JDK
	 * packages. Each flag is followed by its module/package=ALL-UNNAMED argument, so entries must
	 * stay in pairs.
	 */
	static final String[] JDK17_OPTIONS = { "--add-exports", "java.base/jdk.internal.misc=ALL-UNNAMED",
			"--add-exports", "java.base/jdk.internal.ref=ALL-UNNAMED", "--add-exports", "java.base/sun.nio.ch=ALL-UNNAMED",
			"--add-exports", "java.management.rmi/com.sun.jmx.remote.internal.rmi=ALL-UNNAMED",
			"--add-exports", "java.rmi/sun.rmi.registry=ALL-UNNAMED", "--add-exports", "java.rmi/sun.rmi.server=ALL-UNNAMED",
			"--add-exports", "java.sql/java.sql=ALL-UNNAMED", "--add-exports", "java.base/java.lang.ref=ALL-UNNAMED",
			"--add-exports", "jdk.unsupported/sun.misc=ALL-UNNAMED",
			"--add-opens", "java.base/java.lang.module=ALL-UNNAMED", "--add-opens", "java.base/jdk.internal.loader=ALL-UNNAMED",
			"--add-opens", "java.base/jdk.internal.ref=ALL-UNNAMED", "--add-opens", "java.base/jdk.internal.reflect=ALL-UNNAMED",
			"--add-opens", "java.base/jdk.internal.math=ALL-UNNAMED", "--add-opens", "java.base/jdk.internal.module=ALL-UNNAMED",
			"--add-opens", "java.base/jdk.internal.util.jar=ALL-UNNAMED",
			"--add-opens", "jdk.management/com.sun.management.internal=ALL-UNNAMED",
			"--add-opens", "java.base/sun.nio.ch=ALL-UNNAMED", "--add-opens", "java.base/java.io=ALL-UNNAMED",
			"--add-opens", "java.base/java.nio=ALL-UNNAMED", "--add-opens", "java.base/java.util.concurrent=ALL-UNNAMED",
			"--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.util.concurrent.atomic=ALL-UNNAMED",
			"--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.math=ALL-UNNAMED",
			"--add-opens", "java.base/java.lang.reflect=ALL-UNNAMED", "--add-opens", "java.base/java.net=ALL-UNNAMED" };

	static File dir;
	static Process server;
	static int jmxPort;

	@BeforeClass
	public static void startCassandra() throws Exception {
		dir = Files.createTempDirectory("eum-cassandra").toFile();
		File cp = new File(dir, "classpath.txt");
		// mvn writes the resolved class path into classpath.txt and its own output into mvn.log.
		// The failure message names that log when the exit code is not 0.
		Process mvn = new ProcessBuilder("mvn", "-q", "-B", "-f", new File("src/test/cassandra/pom.xml").getAbsolutePath(),
				"dependency:build-classpath", "-Dmdep.outputFile=" + cp.getAbsolutePath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "mvn.log")).start();
		assertEquals("resolving cassandra-all failed, see " + dir + "/mvn.log", 0, mvn.waitFor());

		// The seed address uses storage_port, so the node seeds from itself and forms a one-node
		// cluster.
		int storagePort = freeWildcardPort();
		int nativePort = freeWildcardPort();
		jmxPort = freeWildcardPort();
		String d = dir.getAbsolutePath();
		File yaml = new File(dir, "cassandra.yaml");
		// Every data, commit log, cache and hints directory points under the temporary directory,
		// so deleteTree in teardown can remove them.
		Files.write(yaml.toPath(), ("cluster_name: eumtest\n"
				+ "num_tokens: 1\n"
				+ "partitioner: org.apache.cassandra.dht.Murmur3Partitioner\n"
				+ "commitlog_sync: periodic\n"
				+ "commitlog_sync_period: 10000ms\n"
				+ "data_file_directories:\n    - " + d + "/data\n"
				+ "commitlog_directory: " + d + "/commitlog\n"
				+ "saved_caches_directory: " + d + "/saved_caches\n"
				+ "hints_directory: " + d + "/hints\n"
				+ "seed_provider:\n"
				+ "    - class_name: org.apache.cassandra.locator.SimpleSeedProvider\n"
				+ "      parameters:\n"
				+ "          - seeds: \"127.0.0.1:" + storagePort + "\"\n"
				+ "listen_address: 127.0.0.1\n"
				+ "rpc_address: 127.0.0.1\n"
				+ "storage_port: " + storagePort + "\n"
				+ "native_transport_port: " + nativePort + "\n"
				+ "start_native_transport: true\n"
				+ "endpoint_snitch: SimpleSnitch\n").getBytes("UTF-8"));
		File logback = new File(dir, "logback.xml");
		// Only WARN and above reach the console, which is redirected to cassandra.log.
		Files.write(logback.toPath(), ("<configuration><appender name=\"O\" class=\"ch.qos.logback.core.ConsoleAppender\">"
				+ "<encoder><pattern>%d %-5level %logger{0} - %msg%n</pattern></encoder></appender>"
				+ "<root level=\"WARN\"><appender-ref ref=\"O\"/></root></configuration>").getBytes("UTF-8"));

		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-Xms256m");
		cmd.add("-Xmx1g");
		cmd.addAll(Arrays.asList(JDK17_OPTIONS));
		cmd.add("-Dcassandra.config=" + yaml.toURI());
		cmd.add("-Dcassandra.storagedir=" + d);
		cmd.add("-Dcassandra.jmx.local.port=" + jmxPort);
		cmd.add("-Dcassandra-foreground=yes");
		cmd.add("-Dlogback.configurationFile=" + logback.getAbsolutePath());
		cmd.add("-cp");
		// trim() drops surrounding whitespace, such as a trailing newline, before the file content
		// becomes the -cp value.
		cmd.add(new String(Files.readAllBytes(cp.toPath()), "UTF-8").trim());
		cmd.add("org.apache.cassandra.service.CassandraDaemon");
		server = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, "cassandra.log")).start();

		// Polls every 500 ms for up to 180 s. A child that has died fails at once instead of
		// waiting out the deadline.
		long end = System.currentTimeMillis() + 180000;
		while (!"NORMAL".equals(operationMode())) {
			if (System.currentTimeMillis() > end || !server.isAlive()) {
				throw new IllegalStateException("Cassandra did not start, see " + dir + "/cassandra.log");
			}
			Thread.sleep(500);
		}
	}

	/**
	 * Opens and closes a new JMX connection on each call. Any failure, such as nothing listening
	 * on the port yet, returns null, which the start loop treats as not ready.
	 */
	static String operationMode() {
		try {
			JMXConnector c = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + jmxPort + "/jmxrmi"));
			try {
				MBeanServerConnection mbs = c.getMBeanServerConnection();
				return (String) mbs.getAttribute(new ObjectName("org.apache.cassandra.db:type=StorageService"), "OperationMode");
			} finally {
				c.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	@AfterClass
	public static void stopCassandra() throws Exception {
		if (server != null) {
			// waitFor after destroyForcibly ensures the JVM has exited before deleteTree removes
			// its directory.
			server.destroyForcibly();
			server.waitFor();
		}
		deleteTree(dir);
	}

	static Hashtable config(String mid, int port) {
		Hashtable config = new Hashtable();
		config.put("hostname", "127.0.0.1");
		config.put("port", "" + port);
		config.put("mid", mid);
		config.put("locid", "7");
		config.put("ct", "" + System.currentTimeMillis());
		config.put("mt", "CASSANDRA");
		return config;
	}

	static Element collect(Hashtable config) throws Exception {
		return parseXml((String) ObjectHolder.getDCInstance("CASSANDRA").startDatacollection(config).get("xmlResponse"));
	}

	/**
	 * Returns the Value texts of row number row in the first TABULAR whose tableName matches; row
	 * 0 is the header. Returns null when the table has too few rows and fails when no such table
	 * exists.
	 */
	static List<String> rowValues(Element dc, String table, int row) {
		NodeList tables = dc.getElementsByTagName("TABULAR");
		for (int i = 0; i < tables.getLength(); i++) {
			Element t = (Element) tables.item(i);
			if (table.equals(t.getAttribute("tableName"))) {
				NodeList rows = t.getElementsByTagName("Row");
				if (row >= rows.getLength()) {
					return null;
				}
				List<String> values = new ArrayList<String>();
				NodeList cells = ((Element) rows.item(row)).getElementsByTagName("Value");
				for (int c = 0; c < cells.getLength(); c++) {
					values.add(cells.item(c).getTextContent());
				}
				return values;
			}
		}
		throw new AssertionError("no table " + table);
	}

	@Test
	public void collectsNodeMetricsOverJmx() throws Exception {
		Element dc = collect(config("6001", jmxPort));
		// The collector's custom_dc_error_message is the assertion message, so a failed collection
		// shows its reason.
		assertEquals(dc.getAttribute("custom_dc_error_message"), "1", dc.getAttribute("availability"));
		assertEquals("6001", dc.getAttribute("mid"));
		// This expected value must match the cassandra-all version that the pom resolves.
		assertEquals("5.0.9", dc.getAttribute("ReleaseVersion"));
		assertEquals("NORMAL", dc.getAttribute("OperationMode"));
		assertEquals("[127.0.0.1]", dc.getAttribute("LiveNodes"));
		assertEquals("true", dc.getAttribute("Joined"));
		assertEquals("datacenter1", dc.getAttribute("DataCenterName"));
		assertEquals("rack1", dc.getAttribute("RackName"));
		assertTrue(Double.parseDouble(dc.getAttribute("UsedMemory")) > 0);
		assertTrue(Long.parseLong(dc.getAttribute("Uptime")) >= 0);
		assertEquals("0", dc.getAttribute("TotalTimeouts"));

		// Row 1 is the first data row: column 0 holds the node address and column 2 its state.
		List<String> node = rowValues(dc, "ClusterNodeDetails", 1);
		assertEquals("127.0.0.1", node.get(0));
		assertEquals("UP", node.get(2));
		// the 1.x/2.0 stage MBeans are gone in Cassandra 5: the table keeps only its header
		assertEquals("PoolName", rowValues(dc, "ThreadPoolStats", 0).get(0));
		assertEquals(null, rowValues(dc, "ThreadPoolStats", 1));
	}

	@Test
	public void probeModeReshapesTablesBelowTheMonitor() throws Exception {
		// The agent.probe property and ObjectHolder's probe flag are both JVM-wide, so their old
		// values are saved here and restored in finally.
		String probeProperty = System.getProperty("agent.probe");
		boolean probe = ObjectHolder.isProbe();
		System.setProperty("agent.probe", "true");
		ObjectHolder.setProbe(true);
		try {
			Hashtable config = config("6002", jmxPort);
			// The first poll only primes the collector. The second, with ct 10000 ms later, is the
			// one checked, and it gives CPURate an interval to divide by.
			collect(config);
			config.put("ct", "" + (Long.parseLong((String) config.get("ct")) + 10000));
			Element dc = collect(config);
			// In probe mode no TABULAR element is left: each table row becomes its own element
			// named after the table, with ct and a cid starting with mid_tableName_.
			assertEquals(0, dc.getElementsByTagName("TABULAR").getLength());
			Element node = (Element) dc.getElementsByTagName("ClusterNodeDetails").item(0);
			assertEquals("127.0.0.1", node.getAttribute("ClusterNodeName"));
			assertEquals("UP", node.getAttribute("ClusterNodeState"));
			assertEquals(config.get("ct"), node.getAttribute("ct"));
			assertTrue(node.getAttribute("cid").startsWith("6002_ClusterNodeDetails_"));
			assertEquals(6, dc.getElementsByTagName("DroppedMsgsState").getLength());
			// the second poll turns the process CPU time into a per-second rate
			assertTrue(Long.parseLong(dc.getAttribute("CPURate")) > 0);
		} finally {
			if (probeProperty == null) {
				System.clearProperty("agent.probe");
			} else {
				System.setProperty("agent.probe", probeProperty);
			}
			ObjectHolder.setProbe(probe);
		}
	}

	@Test
	public void discoversTheNode() throws Exception {
		Hashtable config = config("6003", jmxPort);
		config.put("discoverclusternodes", "true");
		HashMap found = ObjectHolder.getDiscoveryInstance("CASSANDRA").discover(config);
		assertEquals("passed", found.get("authentication"));
		assertEquals("1", found.get("availability"));
		assertEquals(Arrays.asList("127.0.0.1"), found.get("LiveNodes"));
		// a single node has no other cluster members to add as child resources
		assertEquals("", found.get("childResources"));
		// The discovery result must not be written back into the caller's config.
		assertTrue(!config.containsKey("authentication"));
	}

	@Test
	public void reportsClosedPort() throws Exception {
		// The port from freeWildcardPort is not given to the server, so the collector must fail to
		// connect on it.
		int closed = freeWildcardPort();
		Element dc = collect(config("6004", closed));
		assertEquals("0", dc.getAttribute("availability"));
		assertEquals("12051", dc.getAttribute("error_code"));
		// the test home has no html/: the key the collector looked up must be in the agent's English file
		Properties english = Util.getFileAsProperties("home/html/en/EnglishToNative.properties");
		// custom_dc_error_message holds a message key. The assertion fails, with that key as its
		// message, if the English file has no entry for it.
		assertNotNull(dc.getAttribute("custom_dc_error_message"), english.getProperty(dc.getAttribute("custom_dc_error_message")));

		HashMap found = ObjectHolder.getDiscoveryInstance("CASSANDRA").discover(config("6004", closed));
		assertEquals("failed", found.get("authentication"));
		assertEquals("12051", found.get("error_code"));
	}
}
