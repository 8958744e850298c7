/*
 * Exercises the PING collector and PING discovery on loopback, checking the parsed packet and
 * round-trip statistics in the XML, and the error codes for a target with no route (5114) and for
 * failed name lookups (5401). Host strings that look like options or shell text must not be
 * pinged. The plain path and the useJNI path are both covered, using a system property that each
 * test sets and clears, and ICMPPingDataCollector is also called directly.
 */
package com.calvodex.eum.ping.datacollection;

import static com.calvodex.eum.net.NetTestSupport.attr;
import static com.calvodex.eum.net.NetTestSupport.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.net.NetTestSupport;

public class PingDataCollectorTest {

	@BeforeClass
	public static void scripts() throws Exception {
		NetTestSupport.scriptHome();
	}

	@Test
	public void discoveryPingsLoopbackAndParsesTheStatistics() {
		// pc asks for 10 packets, so sent and received must both be 10 with 0 loss when loopback
		// answers every one.
		HashMap result = ObjectHolder.getDiscoveryInstance("PING").discover(config("a", "127.0.0.1", "mid", "21", "locid", "4", "pc", "10"));
		String xml = (String) result.get("xmlResponse");
		assertEquals(xml, "1", attr(xml, "availability"));
		assertEquals("0", attr(xml, "error_code"));
		assertEquals("10", attr(xml, "pack_send"));
		assertEquals("10", attr(xml, "pack_received"));
		assertEquals("0", attr(xml, "pack_loss"));
		assertEquals("127.0.0.1", attr(xml, "resolved_ip"));
		assertTrue(xml, Double.parseDouble(attr(xml, "rtt_avearage")) > 0);
		assertTrue(xml, Double.parseDouble(attr(xml, "rtt_maximum")) >= Double.parseDouble(attr(xml, "rtt_minimum")));
		assertEquals("true", attr(xml, "discovery"));
	}

	@Test
	public void targetWithoutRouteGivesEmptyOutputError5114() throws Exception {
		// The arguments are key=value pairs, with t=2 bounding the wait; an unreachable target
		// leaves the ping output empty, which is reported as 5114.
		String xml = NetTestSupport.collectInNewNetns(null, "PING", "a=198.51.100.7", "mid=22", "t=2");
		assertEquals(xml, "0", attr(xml, "availability"));
		assertEquals("5114", attr(xml, "error_code"));
	}

	@Test
	public void hostThatCouldBeAnOptionOrShellTextIsNotPinged() {
		// The hosts hold an option prefix, a shell separator and a command substitution; 0 packets
		// sent and a response time of 0 show that no ping ran.
		for (String host : new String[] { "-c1 127.0.0.1", "127.0.0.1;id", "$(id)" }) {
			String xml = (String) ObjectHolder.getDCInstance("PING").startDatacollection(config("a", host, "mid", "23")).get("xmlResponse");
			assertEquals(xml, "0", attr(xml, "availability"));
			assertEquals(xml, "0", attr(xml, "pack_send"));
			assertEquals(xml, "0", attr(xml, "response_time"));
		}
	}

	@Test
	public void useJNIPingsThroughExecutePingScript() {
		// The property is set inside try and cleared in finally, so the tests that follow run the
		// plain path again.
		System.setProperty("useJNI", "true");
		try {
			String xml = (String) ObjectHolder.getDCInstance("PING").startDatacollection(config("a", "127.0.0.1", "mid", "24", "pc", "2")).get("xmlResponse");
			assertEquals(xml, "1", attr(xml, "availability"));
			assertEquals("2", attr(xml, "pack_received"));
			assertTrue(xml, attr(xml, "output").contains("2 packets transmitted, 2 received"));
			// an empty host is not pinged, yet gives the full XML as on the plain path
			xml = (String) ObjectHolder.getDCInstance("PING").startDatacollection(config("a", "", "mid", "24")).get("xmlResponse");
			assertEquals(xml, "0", attr(xml, "availability"));
			assertEquals(xml, "", attr(xml, "output"));
		} finally {
			System.clearProperty("useJNI");
		}
	}

	@Test
	public void failedNameLookupGives5401OnBothPaths() {
		// the empty label fails in the resolver library itself, no DNS server is asked;
		// an IPv4 address asked for over IPv6 is "Address family for hostname not supported"
		for (String useJNI : new String[] { "false", "true" }) {
			// Each pass clears the property in finally, so a failed assertion on the useJNI pass
			// cannot leak the setting into other tests.
			System.setProperty("useJNI", useJNI);
			try {
				String xml = (String) ObjectHolder.getDCInstance("PING").startDatacollection(config("a", "nosuchhost..invalid", "mid", "25")).get("xmlResponse");
				assertEquals(xml, "0", attr(xml, "availability"));
				assertEquals(xml, "5401", attr(xml, "error_code"));
				// use_ipv6 with an IPv4 literal makes the lookup fail as well, giving the same
				// 5401 as the malformed name.
				xml = (String) ObjectHolder.getDCInstance("PING").startDatacollection(config("a", "127.0.0.1", "mid", "25", "use_ipv6", "true")).get("xmlResponse");
				assertEquals(xml, "0", attr(xml, "availability"));
				assertEquals(xml, "5401", attr(xml, "error_code"));
			} finally {
				System.clearProperty("useJNI");
			}
		}
	}

	@Test
	public void icmpPingLibraryPingsLoopback() {
		// Three calls in a row check that each new ICMPPingDataCollector can ping again after an
		// earlier one.
		for (int i = 0; i < 3; i++) {
			HashMap<String, String> result = new ICMPPingDataCollector().startICMPPing(config("a", "127.0.0.1", "pc", "1"));
			assertEquals(result.toString(), "1", result.get("availability"));
		}
	}

	@Test
	public void icmpPingLibraryParsesTheLinuxStatistics() {
		HashMap<String, String> result = new ICMPPingDataCollector().startICMPPing(config("a", "127.0.0.1", "pc", "10"));
		assertEquals(result.toString(), "10", result.get("sent"));
		assertEquals(result.toString(), "10", result.get("recvd"));
		assertEquals(result.toString(), "0", result.get("loss"));
		assertTrue(result.toString(), Double.parseDouble(result.get("rtt_maximum")) >= Double.parseDouble(result.get("rtt_minimum")));
		// response_time is not in the map itself; it is read from the map's xmlResponse string.
		assertTrue(result.toString(), Long.parseLong(attr(result.get("xmlResponse"), "response_time")) > 0);
	}
}
