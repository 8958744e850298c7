package com.calvodex.nativeping.icmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

/**
 * Raw ICMP sockets need root. On loopback the socket also reads the echo requests themselves,
 * and the library reads one packet per request, so a single packet is sent.
 */
public class NativePingTest {

	@Test
	public void pingsLoopbackOverRawIcmpSocket() throws Exception {
		NativePing ping = new NativePing();
		ping.setNumberOfPackets(1);
		assertResponded(ping.ping("127.0.0.1"));
	}

	@Test
	public void pingsIpv6LoopbackOverRawIcmpv6Socket() throws Exception {
		NativePing6 ping = new NativePing6();
		ping.setNumberOfPackets(1);
		assertResponded(ping.syncPing("::1"));
	}

	@Test(timeout = 15000)
	public void pingEndsWhenPacketsCannotBeSent() throws Exception {
		int timeout = PingProvider.timeout;
		// The field is static and shared, so it is restored in finally. 1000 ms keeps two failed
		// sends well inside the 15 s test timeout.
		PingProvider.timeout = 1000;
		try {
			// An IPv6 destination on the IPv4 raw socket: every send fails locally.
			NativePing ping = new NativePing();
			ping.setNumberOfPackets(2);
			Map result = ping.ping("::1");
			// The check is only that the result is not "true". Ending before the test timeout is
			// the other half of the test.
			assertTrue(result.toString(), !"true".equals(result.get("result")));
		} finally {
			PingProvider.timeout = timeout;
		}
	}

	private static void assertResponded(Map result) {
		assertEquals(result.toString(), "true", result.get("result"));
		assertEquals("1", result.get("pack_send"));
		assertEquals("1", result.get("pack_received"));
		assertEquals("0.0", result.get("pack_loss"));
		assertTrue(result.toString(), Double.parseDouble((String) result.get("rtt_average")) >= 0);
	}
}
