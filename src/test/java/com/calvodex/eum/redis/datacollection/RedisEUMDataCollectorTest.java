/*
 * Starts three redis-server processes once for the class (a master, a replica of it, and one that
 * needs a password), seeds the master, then runs the agent's REDIS data collector and discovery
 * against them. startServers() waits for replication to come online before the tests run, so the
 * replica counts and slave lists they check are settled. Each server runs without persistence in
 * its own subdirectory of dir, and stopServers() stops every recorded process before deleting the
 * tree.
 */
package com.calvodex.eum.redis.datacollection;

import static com.calvodex.eum.TestSupport.deleteTree;
import static com.calvodex.eum.TestSupport.freeWildcardPort;
import static com.calvodex.eum.TestSupport.parseXml;
import static com.calvodex.eum.TestSupport.rows;
import static com.calvodex.eum.TestSupport.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import com.calvodex.eum.agent.util.ObjectHolder;

import redis.clients.jedis.Jedis;

/**
 * Runs the Redis monitor against Debian's redis-server on free 127.0.0.1 ports: a master with one
 * replica, and a server that requires a password.
 */
public class RedisEUMDataCollectorTest {

	static File dir;
	/**
	 * Every started server in start order; stopServers() stops each one.
	 */
	static List<Process> servers = new ArrayList<Process>();
	static int master;
	static int replica;
	static int secured;

	@BeforeClass
	public static void startServers() throws Exception {
		dir = Files.createTempDirectory("eum-redis").toFile();
		master = freeWildcardPort();
		replica = freeWildcardPort();
		secured = freeWildcardPort();
		// --repl-diskless-sync-delay 0 removes the master's wait before a diskless sync, so the
		// replica catches up sooner.
		start("master", master, "--repl-diskless-sync-delay", "0");
		start("replica", replica, "--replicaof", "127.0.0.1", "" + master);
		start("secured", secured, "--requirepass", "s3cret");

		// Seeds db0 with two keys, one of them expiring after 600 s, and db3 with one key, which
		// yields the DBDetails rows db0 2 1 and db3 1 0 that the first test expects.
		Jedis jedis = connect(master);
		jedis.set("a", "1");
		jedis.setex("b", 600, "2");
		jedis.select(3);
		jedis.set("c", "3");
		long end = System.currentTimeMillis() + 20000;
		// Polls INFO replication for up to 20 s until the replica shows state=online, so the
		// collector finds it attached.
		while (!jedis.info("replication").contains("state=online")) {
			assertTrue("the replica did not come online", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		jedis.close();
	}

	static void start(String name, int port, String... extra) throws Exception {
		File data = new File(dir, name);
		data.mkdirs();
		// --save "" and --appendonly no stop the servers writing data, --daemonize no keeps each
		// one as the child Process so it can be stopped, and --dir keeps any files in the server's
		// own subdirectory.
		List<String> cmd = new ArrayList<String>(Arrays.asList("redis-server", "--port", "" + port, "--bind", "127.0.0.1",
				"--save", "", "--appendonly", "no", "--daemonize", "no", "--dir", data.getAbsolutePath()));
		cmd.addAll(Arrays.asList(extra));
		servers.add(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, name + ".log")).start());
		// Opening and closing a connection makes start() return only once the server accepts
		// clients.
		connect(port).close();
	}

	static Jedis connect(int port) throws Exception {
		// Retries with a fresh Jedis every 100 ms for 20 s; the failure message names dir, which
		// holds each server's log.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			Jedis jedis = new Jedis("127.0.0.1", port);
			try {
				jedis.connect();
				return jedis;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) {
					throw new IllegalStateException("redis-server on " + port + " did not start, see " + dir, e);
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServers() throws Exception {
		for (Process p : servers) {
			stop(p);
		}
		deleteTree(dir);
	}

	/**
	 * authreq and password are added only when authreq is given; the other keys are fixed, naming
	 * monitor 4001 at location 7 with a fixed collection time.
	 */
	static Hashtable config(int port, String authreq, String password) {
		Hashtable config = new Hashtable();
		config.put("hostname", "127.0.0.1");
		config.put("port", "" + port);
		if (authreq != null) {
			config.put("authreq", authreq);
			config.put("password", password);
		}
		config.put("mid", "4001");
		config.put("locid", "7");
		config.put("ct", "1700000000000");
		config.put("mt", "REDIS");
		return config;
	}

	static Element collect(Hashtable config) throws Exception {
		// The collector returns a map whose xmlResponse entry is the report XML, and parseXml
		// turns it into the root element.
		return parseXml((String) ObjectHolder.getDCInstance("REDIS").startDatacollection(config).get("xmlResponse"));
	}

	@Test
	public void collectsInfoDatabasesAndReplicas() throws Exception {
		Element dc = collect(config(master, null, null));
		// The collector's error message serves as the assertion text, so a failed connection shows
		// its cause.
		assertEquals(dc.getAttribute("custom_dc_error_message"), "1", dc.getAttribute("availability"));
		assertEquals("4001", dc.getAttribute("mid"));
		assertTrue(dc.getAttribute("Version").matches("\\d+\\.\\d+\\.\\d+"));
		assertEquals("master", dc.getAttribute("Role"));
		assertEquals("1", dc.getAttribute("ConnectedSlaves"));
		assertTrue(Double.parseDouble(dc.getAttribute("UsedMemory")) > 0);
		assertTrue(Long.parseLong(dc.getAttribute("responseTime")) >= 0);

		// Row 0 is the header, so three rows mean exactly two databases with keys, db0 and db3.
		List<List<String>> dbs = rows(dc, "DBDetails", 0);
		assertEquals(3, dbs.size());
		assertEquals(Arrays.asList("DBName", "TotalKeys", "ExpiredKeys"), dbs.get(0));
		assertTrue(dbs.toString(), dbs.contains(Arrays.asList("db0", "2", "1")));
		assertTrue(dbs.toString(), dbs.contains(Arrays.asList("db3", "1", "0")));

		List<List<String>> slaves = rows(dc, "SlaveDetails", 0);
		// Row 1 is the first data row after the header, and its port must match the replica's.
		assertEquals(Arrays.asList("slave0", "127.0.0.1", "" + replica, "online"), slaves.get(1));
	}

	@Test
	public void discoversRoleAndReplicas() throws Exception {
		HashMap found = ObjectHolder.getDiscoveryInstance("REDIS").discover(config(master, null, null));
		assertEquals("passed", found.get("authentication"));
		assertEquals("1", found.get("availability"));
		assertEquals("master", found.get("role"));
		// Slaves lists host addresses only, without ports.
		assertEquals(Arrays.asList("127.0.0.1"), found.get("Slaves"));

		found = ObjectHolder.getDiscoveryInstance("REDIS").discover(config(replica, null, null));
		assertEquals("slave", found.get("role"));
		assertEquals("127.0.0.1", found.get("MasterHost"));
		assertEquals("" + master, found.get("MasterPort"));
	}

	@Test
	public void authenticatesAndReportsWrongPasswordAndClosedPort() throws Exception {
		Element dc = collect(config(secured, "Yes", "s3cret"));
		assertEquals("1", dc.getAttribute("availability"));
		assertTrue(dc.hasAttribute("Version"));

		// the server answered, so it counts as up; the error code tells the refused login
		dc = collect(config(secured, "true", "wrong"));
		assertEquals("1", dc.getAttribute("availability"));
		assertEquals("12000", dc.getAttribute("error_code"));
		assertTrue(dc.getAttribute("custom_dc_error_message").startsWith("WRONGPASS"));
		assertTrue(!dc.hasAttribute("Version"));

		// A free port with no server behind it gives availability 0 and code 12001, unlike the
		// 12000 of a refused login.
		dc = collect(config(freeWildcardPort(), null, null));
		assertEquals("0", dc.getAttribute("availability"));
		assertEquals("12001", dc.getAttribute("error_code"));
	}
}
