/*
 * Starts a dnsmasq that answers for test.lan on a random 127.0.53.x address, runs the DNS
 * collector in a child JVM for a batch of configurations, and checks attributes of the XML it
 * gives back. startDnsmasq must run first, because it fills server and dir and writes the hosts
 * file that collect points the child JVM at. Each configuration is an array of key=value settings.
 * The tests read the returned list by position, so they rely on one result per configuration, in
 * the order given.
 */
package com.calvodex.eum.dns.datacollection;

import static com.calvodex.eum.net.NetTestSupport.attr;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calvodex.eum.net.NetTestSupport;

/**
 * DNS monitor against a dnsmasq authoritative for the zone test.lan on port 53 (the collector
 * uses another port only in site24x7 or probe mode) of a loopback address of its own. The
 * collections run in a JVM whose name service reads only a hosts file, since the collector also
 * resolves the server and the looked-up name through Java's resolver.
 */
public class DNSDataCollectorTest {

	/**
	 * Handle to the dnsmasq process, kept so stopDnsmasq can end it.
	 */
	static Process dnsmasq;
	/**
	 * Loopback address dnsmasq listens on, also passed as the server setting of each
	 * configuration.
	 */
	static String server;
	/**
	 * Temporary directory holding the dnsmasq config, its pid file and the hosts file for the
	 * child JVM.
	 */
	static File dir;

	@BeforeClass
	public static void startDnsmasq() throws Exception {
		server = "127.0.53." + (2 + new Random().nextInt(250));
		dir = Files.createTempDirectory("dnsmasq").toFile();
		File conf = new File(dir, "dnsmasq.conf");
		// bind-interfaces with listen-address keeps dnsmasq on this single address. no-resolv and
		// no-hosts limit its answers to the records listed here. Those records match what the
		// tests ask for: A and AAAA for www, an MX at priority 10, a CNAME to www, and two SRV
		// records that both use port 5060.
		Files.write(conf.toPath(), Arrays.asList("port=53", "listen-address=" + server, "bind-interfaces", "no-resolv", "no-hosts",
				"auth-server=ns1.test.lan," + server, "auth-zone=test.lan", "auth-soa=2024010101,hostmaster.test.lan,1200,120,604800",
				"host-record=ns1.test.lan," + server, "host-record=www.test.lan,127.0.0.10,::10", "mx-host=test.lan,mail.test.lan,10",
				"host-record=mail.test.lan,127.0.0.25", "cname=alias.test.lan,www.test.lan",
				"srv-host=_sip._tcp.test.lan,www.test.lan,5060", "srv-host=_sip._tcp.test.lan,mail.test.lan,5060"));
		// -k keeps dnsmasq in the foreground, so the returned Process is dnsmasq itself and
		// stopDnsmasq can end it.
		dnsmasq = NetTestSupport.startServer(server, 53, "dnsmasq", "-k", "--conf-file=" + conf, "--pid-file=" + new File(dir, "pid"));
		// The hosts file maps only localhost, so no name under test.lan can be answered by the
		// child JVM's resolver from that file.
		Files.write(new File(dir, "hosts").toPath(), Arrays.asList("127.0.0.1 localhost"));
	}

	@AfterClass
	public static void stopDnsmasq() throws Exception {
		NetTestSupport.stop(dnsmasq);
	}

	/**
	 * Runs every configuration in one new JVM whose jdk.net.hosts.file property names the hosts
	 * file written in startDnsmasq, and returns one XML string per result.
	 */
	private static List<String> collect(String[]... configs) throws Exception {
		return NetTestSupport.collectInNewJvm(Collections.<String>emptyList(), Arrays.asList("-Djdk.net.hosts.file=" + new File(dir, "hosts")), "DNS", configs);
	}

	@Test
	public void looksUpRecordTypesAndSearchesTheirValues() throws Exception {
		List<String> xml = collect(
				new String[] { "server=" + server, "a=www.test.lan", "mid=51", "lookupt=A", "hostip=127.0.0.10" },
				new String[] { "server=" + server, "a=test.lan", "mid=52", "lookupt=MX", "Search_Field=Target", "Search_Value=mail.test.lan." },
				new String[] { "server=" + server, "a=test.lan", "mid=53", "lookupt=6", "Search_Field=Admin", "Search_Value=hostmaster.test.lan." },
				new String[] { "server=" + server, "a=alias.test.lan", "mid=54", "lookupt=CNAME", "Search_Field=Target", "Search_Value=www.test.lan." },
				new String[] { "server=" + server, "a=test.lan", "mid=55", "lookupt=MX", "Search_Field=Priority", "Search_Value=10, 20" });
		assertEquals(5, xml.size());
		// Only the first four configurations hold a search value that is in the answer; the fifth
		// is checked separately below.
		for (String x : xml.subList(0, 4)) {
			assertEquals(x, "1", attr(x, "availability"));
			assertEquals(x, "0", attr(x, "error_code"));
			assertEquals(x, "200", attr(x, "responsecode"));
			assertEquals(x, "Success", attr(x, "searchValueStatus"));
			assertEquals(x, "false", attr(x, "ipcheck"));
		}
		// For the A lookup with hostip set, the reported search field is Address and resolvedip is
		// the address the record holds.
		assertEquals("Address", attr(xml.get(0), "searchField"));
		assertEquals("127.0.0.10", attr(xml.get(0), "resolvedip"));
		// Name values keep their trailing dot, as DNS answers give them, so the search values are
		// written with the dot too.
		assertEquals("mail.test.lan.", attr(xml.get(1), "resolvedip"));
		assertEquals("hostmaster.test.lan.", attr(xml.get(2), "resolvedip"));
		assertEquals("www.test.lan.", attr(xml.get(3), "resolvedip"));
		// A search value not in the answer: the lookup is up, the search failed.
		assertEquals(xml.get(4), "1", attr(xml.get(4), "availability"));
		assertEquals("Failed", attr(xml.get(4), "searchValueStatus"));
		assertEquals("true", attr(xml.get(4), "ipcheck"));
	}

	@Test
	public void srvPortSharedByTwoRecordsIsFoundAndBadTimeoutStillReports() throws Exception {
		// Both SRV records carry port 5060, so the Port search succeeds whichever record the
		// collector reads.
		List<String> xml = collect(
				new String[] { "server=" + server, "a=_sip._tcp.test.lan", "mid=58", "lookupt=SRV", "Search_Field=Port", "Search_Value=5060" },
				new String[] { "server=" + server, "a=www.test.lan", "mid=59", "lookupt=A", "t=abc" });
		assertEquals(2, xml.size());
		assertEquals(xml.get(0), "Success", attr(xml.get(0), "searchValueStatus"));
		assertEquals("5060", attr(xml.get(0), "resolvedip"));
		// t=abc is not a number, yet a result still comes back for this configuration, identified
		// by its mid 59.
		assertEquals(xml.get(1), "59", attr(xml.get(1), "mid"));
	}

	@Test
	public void unknownNameIs5305AndServerWithoutServiceIs5314() throws Exception {
		// Changing the third octet to 54 targets an address where nothing listens, so the second
		// lookup gets no answer from any server.
		List<String> xml = collect(
				new String[] { "server=" + server, "a=nope.test.lan", "mid=56", "lookupt=A" },
				new String[] { "server=" + server.replace("127.0.53.", "127.0.54."), "a=www.test.lan", "mid=57", "lookupt=A", "t=3" });
		assertEquals(xml.get(0), "0", attr(xml.get(0), "availability"));
		assertEquals("5305", attr(xml.get(0), "error_code"));
		assertEquals(xml.get(1), "0", attr(xml.get(1), "availability"));
		assertEquals("5314", attr(xml.get(1), "error_code"));
	}
}
