/*
 * Exercises the TRACEROUTE data collector end to end, with its scripts set up once before any test
 * runs. Each collection test targets either loopback or an address added to loopback inside a
 * fresh network namespace, then checks attributes read from the XML response. A private hop
 * address must come back as "Internal", while a public one must stay visible. The last test feeds
 * the analyzer a canned trace instead of running a real collection.
 */
package com.calvodex.eum.traceroute.datacollection;

import static com.calvodex.eum.net.NetTestSupport.attr;
import static com.calvodex.eum.net.NetTestSupport.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.net.NetTestSupport;
import com.calvodex.eum.traceroute.util.TracerouteAnalyzer;

public class TraceRouteDataCollectorTest {

	@BeforeClass
	public static void scripts() throws Exception {
		NetTestSupport.scriptHome();
	}

	@Test
	public void tracesLoopbackThroughScript() {
		String xml = (String) ObjectHolder.getDCInstance("TRACEROUTE")
				.startDatacollection(config("a", "127.0.0.1", "mid", "41", "probes", "1", "packetSize", "40")).get("xmlResponse");
		assertEquals(xml, "41", attr(xml, "mid"));
		assertEquals("1", attr(xml, "availability"));
		String output = attr(xml, "tracerouteoutput");
		// The trace's line breaks appear inside the attribute as escaped BR tags, so the header
		// line ends with one.
		assertTrue(xml, output.startsWith("traceroute to 127.0.0.1 (127.0.0.1), 30 hops max, 40 byte packets&lt;BR&gt;"));
		// Hop 1 may show any host name, but its parenthesised address must be the loopback
		// address.
		assertTrue(xml, output.matches(".*&lt;BR&gt; 1  \\S+ \\(127\\.0\\.0\\.1\\)  .*"));
	}

	@Test
	public void privateHopAddressesAreMasked() throws Exception {
		String xml = NetTestSupport.collectInNewNetns("ip addr add 10.20.30.40/32 dev lo", "TRACEROUTE", "a=10.20.30.40", "mid=43", "probes=1", "packetSize=40");
		String output = attr(xml, "tracerouteoutput");
		assertTrue(xml, output.startsWith("traceroute to Internal (Internal)"));
		assertTrue(xml, output.contains(" 1  Internal (Internal)"));
		assertTrue(xml, !output.contains("10.20.30.40"));
	}

	@Test
	public void publicHopAddressWithFirstOctetEndingIn10IsNotMasked() throws Exception {
		String xml = NetTestSupport.collectInNewNetns("ip addr add 110.10.20.30/32 dev lo", "TRACEROUTE", "a=110.10.20.30", "mid=44", "probes=1", "packetSize=40");
		String output = attr(xml, "tracerouteoutput");
		assertTrue(xml, output.startsWith("traceroute to 110.10.20.30 (110.10.20.30)"));
		assertTrue(xml, !output.contains("Internal"));
	}

	@Test
	public void monitorWithoutProbesOrSizeUsesTracerouteDefaults() {
		// No probes or packetSize keys are given, so the header must show traceroute's own 30-hop
		// default.
		String xml = (String) ObjectHolder.getDCInstance("TRACEROUTE").startDatacollection(config("a", "::1", "mid", "42", "use_ipv6", "true")).get("xmlResponse");
		String output = attr(xml, "tracerouteoutput");
		assertTrue(xml, output.startsWith("traceroute to ::1 (::1), 30 hops max"));
		assertTrue(xml, output.contains(" 1  "));
	}

	@Test
	public void timeoutAfterMaskedHopsNamesItsOwnHopNumber() {
		// Hops 1 and 2 are already masked, and the timeout must still be reported as hop 3.
		String trace = "traceroute to 203.0.113.9 (203.0.113.9), 30 hops max, 40 byte packets\n"
				+ " 1  Internal (Internal)  0.301 ms\n 2  Internal (Internal)  0.512 ms\n 3  * * *\n";
		String analysis = new TracerouteAnalyzer().analyzeTraceroute(45, trace, false);
		assertTrue(analysis, analysis.startsWith("Status=Failure;Reason=Server Unreachable due to timeout in Hop 3\n"));
	}
}
