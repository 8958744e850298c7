package com.calvodex.eum.mysql.datacollection;

import static com.calvodex.eum.TestSupport.deleteTree;
import static com.calvodex.eum.TestSupport.freeWildcardPort;
import static com.calvodex.eum.TestSupport.parseXml;
import static com.calvodex.eum.TestSupport.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.calvodex.eum.agent.util.ObjectHolder;

/**
 * Runs the MySQL monitor against Debian's MariaDB server, started on a free 127.0.0.1 port with a
 * temporary data directory, a TCP user and a slow query log at an absolute path.
 */
public class MySqlEUMDataCollectorTest {

	/**
	 * Temporary directory holding the data directory, logs, socket and pid file; deleteTree
	 * removes it in stopServer.
	 */
	static File dir;
	static Process server;
	static int port;
	/**
	 * A second free port where nothing listens. It is both the replica's master port and the
	 * target of the closed-port checks.
	 */
	static int closedPort;

	@BeforeClass
	public static void startServer() throws Exception {
		dir = Files.createTempDirectory("eum-mysql").toFile();
		File data = new File(dir, "data");
		// mariadb-install-db and mariadbd refuse to run as root without --user=root, so that
		// option is added only for a root run.
		boolean root = "root".equals(System.getProperty("user.name"));
		List<String> install = new ArrayList<String>();
		install.add(binary("mariadb-install-db"));
		// --no-defaults keeps system option files out, so only the options listed here apply.
		install.add("--no-defaults");
		install.add("--datadir=" + data);
		install.add("--auth-root-authentication-method=normal");
		install.add("--skip-test-db");
		if (root) {
			install.add("--user=root");
		}
		Process p = new ProcessBuilder(install).redirectErrorStream(true).redirectOutput(new File(dir, "install.log")).start();
		// The install must exit with status 0; otherwise the assertion names the log to read.
		assertEquals("mariadb-install-db failed, see " + dir + "/install.log", 0, p.waitFor());

		File init = new File(dir, "init.sql");
		// Run through --init-file when the server starts. It creates eum for any host with all
		// privileges, and the eumtest database with one row in t1.
		Files.write(init.toPath(), ("CREATE USER 'eum'@'%' IDENTIFIED BY 'eumpass';\n"
				+ "GRANT ALL PRIVILEGES ON *.* TO 'eum'@'%';\n"
				+ "CREATE DATABASE eumtest;\n"
				+ "CREATE TABLE eumtest.t1 (id INT PRIMARY KEY, v VARCHAR(20));\n"
				+ "INSERT INTO eumtest.t1 VALUES (1, 'one');\n").getBytes("UTF-8"));
		port = freeWildcardPort();
		closedPort = freeWildcardPort();
		List<String> cmd = new ArrayList<String>();
		cmd.add(binary("mariadbd"));
		cmd.add("--no-defaults");
		if (root) {
			cmd.add("--user=root");
		}
		cmd.add("--datadir=" + data);
		// Socket, pid and error log are kept inside dir, away from the paths a system server uses.
		cmd.add("--socket=" + new File(dir, "sock"));
		cmd.add("--pid-file=" + new File(dir, "pid"));
		cmd.add("--log-error=" + new File(dir, "error.log"));
		cmd.add("--bind-address=127.0.0.1");
		cmd.add("--port=" + port);
		cmd.add("--skip-name-resolve");
		cmd.add("--init-file=" + init);
		cmd.add("--slow-query-log");
		// An absolute path is given because a relative slow-log file name is placed under the data
		// directory.
		cmd.add("--slow-query-log-file=" + new File(dir, "slow.log").getAbsolutePath());
		// A long-query-time of 0 logs every statement, so the test query lands in the slow log
		// whatever its duration.
		cmd.add("--long-query-time=0");
		server = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();

		Connection c = null;
		// Retries the eum login every 200 ms for up to 60 s, and stops early if mariadbd has
		// exited. A successful login also shows that init.sql has run.
		long end = System.currentTimeMillis() + 60000;
		while (c == null) {
			try {
				c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + port + "/eumtest", "eum", "eumpass");
			} catch (Exception e) {
				if (System.currentTimeMillis() > end || !server.isAlive()) {
					throw new IllegalStateException("mariadbd did not start, see " + dir, e);
				}
				Thread.sleep(200);
			}
		}
		// a replica definition whose master is a closed port fills SHOW SLAVE STATUS
		c.createStatement().execute("CHANGE MASTER TO MASTER_HOST='127.0.0.1', MASTER_PORT=" + closedPort + ", MASTER_USER='repl'");
		c.close();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		stop(server);
		deleteTree(dir);
	}

	/**
	 * ct is fixed so the ct copied into each row can be compared exactly; mid 3001 is the prefix
	 * expected in each cid.
	 */
	static Hashtable config(String password, String database, int port) {
		Hashtable config = new Hashtable();
		config.put("hostname", "127.0.0.1");
		config.put("port", "" + port);
		config.put("username", "eum");
		config.put("password", password);
		config.put("database", database);
		config.put("mid", "3001");
		config.put("locid", "7");
		config.put("ct", "1700000000000");
		config.put("mt", "MYSQL");
		return config;
	}

	static Element parse(HashMap result) throws Exception {
		return parseXml((String) result.get("xmlResponse"));
	}

	/**
	 * Returns the first element named table whose column attribute contains the text, and
	 * otherwise fails the test with an AssertionError.
	 */
	static Element row(Element dc, String table, String column, String containing) {
		NodeList rows = dc.getElementsByTagName(table);
		for (int i = 0; i < rows.getLength(); i++) {
			Element r = (Element) rows.item(i);
			if (r.getAttribute(column).contains(containing)) {
				return r;
			}
		}
		throw new AssertionError("no " + table + " row with " + column + " containing " + containing);
	}

	@Test
	public void collectsStatusDatabasesSlowQueriesAndSlave() throws Exception {
		// a query that waits 0.3 s for a table lock and then runs 0.4 s
		final Connection locker = DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + port + "/eumtest", "eum", "eumpass");
		// The write lock makes the waiter's SELECT block until UNLOCK TABLES about 300 ms later.
		// SLEEP(0.4) then adds running time, so the entry has both lock time and query time.
		locker.createStatement().execute("LOCK TABLES t1 WRITE");
		Thread waiter = new Thread() {
			public void run() {
				try {
					Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + port + "/eumtest", "eum", "eumpass");
					c.createStatement().executeQuery("SELECT v, SLEEP(0.4) FROM t1").close();
					c.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		waiter.start();
		Thread.sleep(300);
		locker.createStatement().execute("UNLOCK TABLES");
		// join waits until the query has finished, so its slow-log entry exists before the
		// collection reads the log.
		waiter.join();
		locker.close();

		Hashtable config = config("eumpass", "eumtest", port);
		// Each Properties key turns on one optional part of the collection: databases, slow
		// queries and replica status.
		Properties components = new Properties();
		components.put("dccDatabase", true);
		components.put("dccSlowQueries", true);
		components.put("dccSlave", true);
		config.put("DCComponents", components);
		Element dc = parse(ObjectHolder.getDCInstance("MYSQL").startDatacollection(config));

		assertEquals(dc.getAttribute("custom_dc_error_message"), "1", dc.getAttribute("availability"));
		assertEquals("3001", dc.getAttribute("mid"));
		assertEquals("" + port, dc.getAttribute("Port"));
		assertTrue(dc.getAttribute("Version").contains("MariaDB"));
		assertTrue(Double.parseDouble(dc.getAttribute("OpenConnectionsPercentage")) > 0);
		// MariaDB 10.x is newer than 5.0.2: the buffer pool metrics are there
		assertTrue(Double.parseDouble(dc.getAttribute("InnoDbBPPUsed")) > 0);

		// tables come reshaped into one element per row, each with ct and a cid below the mid
		assertEquals(0, dc.getElementsByTagName("TABULAR").getLength());
		Element db = row(dc, "DataBase", "dbName", "eumtest");
		assertEquals("1", db.getAttribute("noOfTables"));
		assertEquals("1700000000000", db.getAttribute("ct"));
		assertTrue(db.getAttribute("cid").startsWith("3001_DataBase_"));

		Element byCpu = (Element) dc.getElementsByTagName("SLOWQRYBYCPU").item(0);
		// Numbers in a logged query are replaced by N and a semicolon is appended, so SLEEP(0.4)
		// is reported as SLEEP(N.N).
		assertEquals("SELECT v, SLEEP(N.N) FROM t1;", byCpu.getAttribute("query"));
		assertEquals("`eumtest`", byCpu.getAttribute("database"));
		// The query took about 0.3 s of lock wait plus 0.4 s of sleep, roughly 0.7 s, so its
		// average time must be at least 0.6.
		assertTrue(Double.parseDouble(byCpu.getAttribute("avgTime")) >= 0.6);
		Element byLock = (Element) dc.getElementsByTagName("SLOWQRYBYLOCKTIME").item(0);
		assertEquals("SELECT v, SLEEP(N.N) FROM t1;", byLock.getAttribute("query"));
		double lock = Double.parseDouble(byLock.getAttribute("totLockTime"));
		// The lock time must come from the roughly 300 ms wait alone: at least 0.2 and below 0.6.
		assertTrue(lock >= 0.2 && lock < 0.6);
		assertTrue(Double.parseDouble(byLock.getAttribute("avgLockTime")) < 0.6);
		// MariaDB's extra header lines and the log's own header are no queries
		for (String table : new String[] { "SLOWQRYBYCPU", "SLOWQRYBYCOUNT", "SLOWQRYBYLOCKTIME" }) {
			NodeList rows = dc.getElementsByTagName(table);
			assertEquals(table, 5, rows.getLength());
			for (int i = 0; i < rows.getLength(); i++) {
				String query = ((Element) rows.item(i)).getAttribute("query");
				assertFalse(query, query.startsWith("#") || query.startsWith("Tcp port"));
			}
		}

		// These values come from the CHANGE MASTER in startServer. The replica threads were never
		// started, so SlaveIORunning is No.
		assertEquals("127.0.0.1", dc.getAttribute("MasterHost"));
		assertEquals("" + closedPort, dc.getAttribute("MasterPort"));
		assertEquals("repl", dc.getAttribute("MasterUser"));
		assertEquals("No", dc.getAttribute("SlaveIORunning"));
	}

	@Test
	public void reportsWrongPasswordUnknownDatabaseAndClosedPort() throws Exception {
		HashMap discovered = ObjectHolder.getDiscoveryInstance("MYSQL").discover(config("eumpass", "eumtest", port));
		assertEquals("passed", discovered.get("authentication"));
		assertEquals("1", discovered.get("availability"));

		discovered = ObjectHolder.getDiscoveryInstance("MYSQL").discover(config("wrong", "eumtest", port));
		assertEquals("failed", discovered.get("authentication"));
		assertEquals("0", discovered.get("availability"));
		assertEquals("12104", discovered.get("error_code"));
		assertTrue((String) discovered.get("error"), ((String) discovered.get("error")).startsWith("Access denied for user eum@"));

		// Logging in to a missing database with a good password gives 12102, and the XML carries
		// no Version attribute.
		Element dc = parse(ObjectHolder.getDCInstance("MYSQL").startDatacollection(config("eumpass", "nosuchdb", port)));
		assertEquals("0", dc.getAttribute("availability"));
		assertEquals("12102", dc.getAttribute("error_code"));
		assertFalse(dc.hasAttribute("Version"));

		// Connector/J 8 reports a refused connection as a communications link failure, java.net.ConnectException in its cause
		dc = parse(ObjectHolder.getDCInstance("MYSQL").startDatacollection(config("eumpass", "eumtest", closedPort)));
		assertEquals("0", dc.getAttribute("availability"));
		assertEquals("12101", dc.getAttribute("error_code"));
		assertEquals("MySql Server is down.", dc.getAttribute("custom_dc_error_message"));
		// A response time of -1 goes with the failed connection.
		assertEquals("-1", dc.getAttribute("responseTime"));
	}

	@Test
	public void readsASlowLogWithIsoTimes() throws Exception {
		// MySQL 5.7 and later write the Time header as "2024-01-01T10:00:00.123456Z"
		File log = new File(dir, "iso-slow.log");
		Files.write(log.toPath(), ("# Time: 2024-01-01T10:00:00.123456Z\n# User@Host: eum[eum] @ localhost []\n"
				+ "# Query_time: 2.5  Lock_time: 0.1 Rows_sent: 3  Rows_examined: 100\nuse eumtest;\nSELECT v FROM t1 WHERE v = 7;\n").getBytes("UTF-8"));
		// The parser is used on its own here, on a file with a single entry in the ISO time form.
		SlowQueryLogParser parser = new SlowQueryLogParser(log.getPath());
		assertTrue(parser.parse());
		// The use line is not counted as a query, so the single top entry is the SELECT, with the
		// 7 replaced by N.
		SlowQueries query = parser.getTopNQueryByCount(1).get(0);
		assertEquals("SELECT v FROM t1 WHERE v = N;", query.getQuery());
		// the form the collector reads with "yyMMdd hh:mm:ss"
		assertEquals("240101 10:00:00", query.getLastExecutedTime());
	}

	/**
	 * Returns the first executable match in the sbin and bin directories listed, and otherwise the
	 * bare name for the PATH to resolve. This finds a binary in an sbin directory that is not on
	 * the PATH.
	 */
	static String binary(String name) {
		for (String d : new String[] { "/usr/sbin/", "/usr/bin/", "/sbin/", "/bin/" }) {
			if (new File(d + name).canExecute()) {
				return d + name;
			}
		}
		return name;
	}
}
