/*
 * Tests the PORT collector against a line service that runs on a free loopback port for the whole
 * class. The service records the first line each client sends and answers with two fixed lines.
 * Each test builds a config through collect, which adds the address, ids and port. It then runs
 * one collection in this JVM and checks availability, error codes, content-check flags and
 * attributes of the xmlResponse.
 */
package com.calvodex.eum.port.datacollection;

import static com.calvodex.eum.net.NetTestSupport.attr;
import static com.calvodex.eum.net.NetTestSupport.config;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.net.NetTestSupport;

public class PortDataCollectorTest {

	/**
	 * Bound in startService and closed in stopService; closing it also ends the accept loop.
	 */
	static ServerSocket server;
	/**
	 * Written by the service thread and read by the test thread, hence volatile; it holds only the
	 * most recent connection's first line.
	 */
	static volatile String lastCommand;

	/**
	 * A line service on a free loopback port: reads one command line and answers with two lines.
	 */
	@BeforeClass
	public static void startService() throws Exception {
		server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread() {
			public void run() {
				while (!server.isClosed()) {
					try {
						Socket s = server.accept();
						// Only the first line is read, so the collector's command must arrive as
						// one line.
						lastCommand = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
						OutputStream out = s.getOutputStream();
						out.write("220 Calvodex test service ready\r\nstatus: all queues empty\r\n".getBytes("UTF-8"));
						out.flush();
						// The connection stays open 200 ms after the reply before it is closed.
						Thread.sleep(200);
						s.close();
					} catch (Exception e) {
						// closed
					}
				}
			}
		};
		// A daemon thread does not keep the test JVM alive if the loop is still blocked in accept.
		t.setDaemon(true);
		t.start();
	}

	@AfterClass
	public static void stopService() throws Exception {
		server.close();
	}

	/**
	 * The address, mid and locid are put after the caller's pairs, so they replace any given
	 * values; port is kept when the caller passes one.
	 */
	private HashMap collect(String... keyValues) {
		Hashtable config = config(keyValues);
		config.put("a", "127.0.0.1");
		config.put("mid", "31");
		config.put("locid", "2");
		if (!config.containsKey("port")) {
			config.put("port", String.valueOf(server.getLocalPort()));
		}
		return ObjectHolder.getDCInstance("PORT").startDatacollection(config);
	}

	@Test
	public void openPortSendsCommandAndChecksContent() {
		// Every required text in acc occurs in the reply, and the forbidden word error does not,
		// so both check flags are expected to be false.
		HashMap result = collect("cmd", "STATUS", "acc", "\"test service\" queues &#101;mpty", "ucc", "error");
		String xml = (String) result.get("xmlResponse");
		assertEquals(xml, "1", result.get("availability"));
		assertEquals("0", result.get("error_code"));
		// Shows that the collector sent the cmd value as the line the service read.
		assertEquals("STATUS", lastCommand);
		assertEquals("127.0.0.1", attr(xml, "resolvedip"));
		assertEquals("false", attr(xml, "acontentcheck"));
		assertEquals("false", attr(xml, "ucontentcheck"));
		assertEquals("0", attr(xml, "script_availability"));
	}

	@Test
	public void contentChecksFlagMissingRequiredAndPresentForbiddenText() {
		HashMap missing = collect("cmd", "STATUS", "acc", "ready \"queues full\"");
		assertEquals("1", missing.get("availability"));
		// The required list includes queues full, which the reply never contains, so the
		// required-text flag turns true while the port still counts as available.
		assertEquals("true", missing.get("acontentcheck"));
		assertEquals("false", missing.get("ucontentcheck"));
		HashMap forbidden = collect("cmd", "STATUS", "ucc", "overload \"ALL QUEUES\"");
		assertEquals("1", forbidden.get("availability"));
		assertEquals("false", forbidden.get("acontentcheck"));
		// The reply holds all queues in lower case, and the test expects this to match ALL QUEUES,
		// so the forbidden match ignores case.
		assertEquals("true", forbidden.get("ucontentcheck"));
	}

	@Test
	public void closedPortIs5301AndMissingPortIs5101() throws Exception {
		// freePort supplies a port with no listener, so the connect is refused, which gives error
		// 5301.
		HashMap closed = collect("port", String.valueOf(NetTestSupport.freePort()));
		String xml = (String) closed.get("xmlResponse");
		assertEquals(xml, "0", closed.get("availability"));
		assertEquals("5301", closed.get("error_code"));
		assertEquals("127.0.0.1", attr(xml, "script_message_args"));
		// Built without collect so that no port key exists at all; the test expects code 5101 for
		// this case.
		Hashtable noPort = config("a", "127.0.0.1", "mid", "32");
		HashMap result = ObjectHolder.getDCInstance("PORT").startDatacollection(noPort);
		assertEquals("0", result.get("availability"));
		assertEquals("5101", result.get("error_code"));
	}
}
