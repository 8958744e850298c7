package com.calvodex.eum.memcache.datacollection;

import static com.calvodex.eum.TestSupport.freeWildcardPort;
import static com.calvodex.eum.TestSupport.parseXml;
import static com.calvodex.eum.TestSupport.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import com.calvodex.eum.agent.util.ObjectHolder;

/**
 * Runs the Memcached monitor against Debian's memcached on a free 127.0.0.1 port.
 */
public class MemCacheEUMDataCollectorTest {

	/**
	 * memcached process, stopped in stopServer; its output goes to log.
	 */
	static Process server;
	static File log;
	static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		port = freeWildcardPort();
		log = File.createTempFile("eum-memcached", ".log");
		List<String> cmd = new ArrayList<String>();
		cmd.add("memcached");
		// memcached refuses to run as root without -u, so a root run switches to the nobody user.
		if ("root".equals(System.getProperty("user.name"))) {
			cmd.add("-u");
			cmd.add("nobody");
		}
		cmd.add("-l");
		cmd.add("127.0.0.1");
		cmd.add("-p");
		cmd.add("" + port);
		// -U 0 turns UDP off, so only the TCP port is opened.
		cmd.add("-U");
		cmd.add("0");
		server = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		// Polls the port every 100 ms for up to 20 s. It gives up at once if the process has
		// already exited, and names the log in the error.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end || !server.isAlive()) {
					throw new IllegalStateException("memcached did not start, see " + log, e);
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		stop(server);
		log.delete();
	}

	/**
	 * ct is a collection time in milliseconds. Transaction is left out of the table when null, so
	 * the collector sees no such key at all.
	 */
	static Hashtable config(String mid, long ct, String transaction, int port) {
		Hashtable config = new Hashtable();
		config.put("HostName", "127.0.0.1");
		config.put("Port", "" + port);
		if (transaction != null) {
			config.put("Transaction", transaction);
		}
		config.put("mid", mid);
		config.put("locid", "7");
		config.put("ct", "" + ct);
		config.put("mt", "MEMCACHED");
		return config;
	}

	static Element collect(Hashtable config) throws Exception {
		HashMap result = ObjectHolder.getDCInstance("MEMCACHED").startDatacollection(config);
		Element dc = parseXml((String) result.get("xmlResponse"));
		assertEquals(dc.getAttribute("availability"), result.get("availability"));
		return dc;
	}

	/** Sends text protocol commands, reads until the last reply and gives the first line. */
	static String send(String commands, int replies) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		OutputStream out = s.getOutputStream();
		out.write(commands.getBytes("US-ASCII"));
		out.flush();
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
		String first = null;
		// Counts END and STORED lines as replies and stops at the given count, so replies must
		// equal the number of get and set commands sent. For example, one set and six gets give 7.
		// A VALUE line or data line is read past without being counted.
		for (int n = 0; n < replies;) {
			String line = in.readLine();
			// Keeps the first line read, which for a get of a missing key is END itself.
			first = first == null ? line : first;
			if (line.equals("END") || line.equals("STORED")) {
				n++;
			}
		}
		s.close();
		return first;
	}

	@Test
	public void collectsStatsAndTransactionTimes() throws Exception {
		Element dc = collect(config("5001", System.currentTimeMillis(), "yes", port));
		assertEquals("1", dc.getAttribute("availability"));
		assertEquals("5001", dc.getAttribute("mid"));
		assertTrue(dc.getAttribute("version").matches("\\d+\\.\\d+\\.\\d+"));
		// 64.0 is memcached's default memory limit of 64 MB, since no -m option is given.
		assertEquals("64.0", dc.getAttribute("totalmemory"));
		assertTrue(Integer.parseInt(dc.getAttribute("threads")) > 0);
		assertTrue(Integer.parseInt(dc.getAttribute("connections")) >= 1);
		long set = Long.parseLong(dc.getAttribute("response_set"));
		long get = Long.parseLong(dc.getAttribute("response_get"));
		long del = Long.parseLong(dc.getAttribute("response_del"));
		// The total response time must be at least the sum of the set, get and delete times.
		assertTrue(Long.parseLong(dc.getAttribute("response_total")) >= set + get + del);
		assertEquals("", dc.getAttribute("error_code"));

		// After a collection with the transaction on, a get of EUMTestKey returns END straight
		// away, so the key is not left in the cache.
		assertEquals("END", send("get EUMTestKey\r\n", 1));

		// without the transaction the response times are "-"
		dc = collect(config("5001", System.currentTimeMillis(), "no", port));
		assertEquals("-", dc.getAttribute("response_total"));
	}

	@Test
	public void probeModeGivesPerMinuteRates() throws Exception {
		boolean probe = ObjectHolder.isProbe();
		ObjectHolder.setProbe(true);
		try {
			long ct = System.currentTimeMillis();
			// The first collection at ct gives the counters the second one is compared with.
			collect(config("5002", ct, null, port));
			// two minutes later: 4 hits, 2 misses and 1 set more
			send("set rk 0 0 1\r\nx\r\nget rk\r\nget rk\r\nget rk\r\nget rk\r\nget none\r\nget none\r\n", 7);
			// Rates are counter increases divided by the ct gap in minutes. 120000 ms is 2
			// minutes, so 4 hits give 2.0, 2 misses 1.0, 6 gets 3.0, 1 set 0.5 and no evictions
			// 0.0.
			Element second = collect(config("5002", ct + 120000, null, port));
			assertEquals("2.0", second.getAttribute("hits"));
			assertEquals("1.0", second.getAttribute("misses"));
			assertEquals("3.0", second.getAttribute("gets"));
			assertEquals("0.5", second.getAttribute("sets"));
			assertEquals("0.0", second.getAttribute("evictions"));
			assertTrue(Double.parseDouble(second.getAttribute("bytesread")) > 0);
		} finally {
			ObjectHolder.setProbe(probe);
		}
	}

	@Test
	public void discoversAndReportsClosedPort() throws Exception {
		HashMap found = ObjectHolder.getDiscoveryInstance("MEMCACHED").discover(config("5003", 0, null, port));
		assertEquals("passed", found.get("authentication"));
		assertEquals("1", found.get("availability"));

		// A newly chosen free port has no listener, so discovery and collection are both refused,
		// and each reports error code 12201.
		int closed = freeWildcardPort();
		found = ObjectHolder.getDiscoveryInstance("MEMCACHED").discover(config("5003", 0, null, closed));
		assertEquals("failed", found.get("authentication"));
		assertEquals("12201", found.get("error_code"));

		Element dc = collect(config("5003", System.currentTimeMillis(), "yes", closed));
		assertEquals("0", dc.getAttribute("availability"));
		assertEquals("12201", dc.getAttribute("error_code"));
	}
}
