/*
 * Runs the PROBE data collector in this JVM with only a collection time, then checks the returned
 * XML against the same process and host. The checks cover its pid, agent id, thread count and
 * memory, plus an ASSET element built from the JVM's os properties and processor count.
 */
package com.calvodex.eum.selfmonitor.datacollection;

import static com.calvodex.eum.TestSupport.parseXml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;
import org.w3c.dom.Element;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;

/**
 * The PROBE monitor reports the agent's own process and host.
 */
public class ProbeDataCollectorTest {

	@Test
	public void reportsTheAgentsOwnProcessAndHost() throws Exception {
		Hashtable config = new Hashtable();
		config.put("ct", "1700000000000");
		// The config holds only ct; that value reappears as the ASSET element's ct.
		String xml = (String) ObjectHolder.getDCInstance("PROBE").startDatacollection(config).get("xmlResponse");
		Element dc = parseXml(xml);
		assertEquals("1", dc.getAttribute("availability"));
		assertEquals(ServerAgentConstants.getAgentUniqueID(), dc.getAttribute("mid"));
		assertEquals("" + ProcessHandle.current().pid(), dc.getAttribute("pid"));
		assertTrue(xml, Integer.parseInt(dc.getAttribute("threadcount")) > 0);
		assertTrue(xml, Long.parseLong(dc.getAttribute("TotalPhysicalMemory")) > 0);
		Element asset = (Element) dc.getElementsByTagName("ASSET").item(0);
		assertEquals("1700000000000", asset.getAttribute("ct"));
		// osname is compared by prefix, so the collector may append text after the JVM's os.name.
		assertTrue(xml, asset.getAttribute("osname").startsWith(System.getProperty("os.name")));
		assertEquals(System.getProperty("os.arch"), asset.getAttribute("osarch"));
		assertEquals("" + Runtime.getRuntime().availableProcessors(), asset.getAttribute("processorscount"));
	}
}
