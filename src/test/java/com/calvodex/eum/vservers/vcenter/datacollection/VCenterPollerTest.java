package com.calvodex.eum.vservers.vcenter.datacollection;

import static com.calvodex.eum.TestSupport.dcElement;
import static com.calvodex.eum.TestSupport.parseXml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.vservers.VSphereStandIn;
import com.calvodex.eum.vservers.poll.vmware.VMWareSessionHandler;
import com.calvodex.eum.vservers.util.VMWareAPIUtil;

public class VCenterPollerTest {

	static VSphereStandIn vc;

	@BeforeClass
	public static void start() throws Exception {
		vc = new VSphereStandIn("vpx");
	}

	@AfterClass
	public static void stop() throws Exception {
		vc.close();
	}

	/**
	 * Unlike the ESX collector, this table uses upper-case connection keys and an Integer port;
	 * mid 7201 prefixes the child mids checked below.
	 */
	static Hashtable config(String password) {
		Hashtable c = new Hashtable();
		c.put("HOSTNAME", "127.0.0.1");
		c.put("PORT", Integer.valueOf(vc.port));
		c.put("USERNAME", VSphereStandIn.USER);
		c.put("PASSWORD", password);
		c.put("pollinterval", "300");
		c.put("mid", "7201");
		c.put("locid", "1");
		c.put("ct", "0");
		c.put("mt", "VCENTER");
		return c;
	}

	static Element discover(Hashtable c) throws Exception {
		return dcElement(ObjectHolder.getDiscoveryInstance("VCENTER").discover(c));
	}

	/**
	 * Searches all descendants, not only direct children, and returns the first match. It throws
	 * AssertionError when none matches, so calling it alone, as with DC0_H0 below, also asserts
	 * that the element exists.
	 */
	static Element named(Element parent, String tag, String name) {
		NodeList l = parent.getElementsByTagName(tag);
		for (int i = 0; i < l.getLength(); i++) {
			if (name.equals(((Element) l.item(i)).getAttribute("NAME"))) {
				return (Element) l.item(i);
			}
		}
		throw new AssertionError("no " + tag + " " + name);
	}

	static double number(Element e, String attr) {
		// The presence check comes first because getAttribute returns "" for a missing attribute,
		// and parsing that would give a NumberFormatException instead of naming the attribute.
		assertTrue(attr + " missing", e.hasAttribute(attr));
		return Double.parseDouble(e.getAttribute(attr));
	}

	@Test
	public void discoversDatacenterClusterHostsAndResourcePool() throws Exception {
		Element dc = discover(config(VSphereStandIn.PASSWORD));
		assertEquals("1", dc.getAttribute("availability"));
		assertEquals("0", dc.getAttribute("error_code"));
		assertEquals("true", dc.getAttribute("discovery"));
		assertEquals("1", dc.getAttribute("dccount"));
		// the cluster only, not the standalone host's compute resource
		assertEquals("1", dc.getAttribute("clustercount"));
		assertEquals("1", dc.getAttribute("rpcount"));

		Element datacenter = named(dc, "Datacenter", "DC0");
		Element cluster = named(datacenter, "ClusterComputeResource", "DC0_C0");
		assertEquals(3.0, number(cluster, "numhosts"), 0);
		// Three hosts with two cores each give 3 * 2 = 6 cores for the cluster.
		assertEquals(6.0, number(cluster, "numcpucores"), 0);
		assertTrue(number(cluster, "totalcpu") > 0);
		double cpu = number(cluster, "cpuutil");
		assertTrue("cpuutil " + cpu, cpu > 0 && cpu <= 100);
		assertTrue(number(cluster, "memconsumed") > 0);

		NodeList hosts = cluster.getElementsByTagName("HostSystem");
		assertEquals(3, hosts.getLength());
		Element host = (Element) hosts.item(0);
		// Each host carries the port and user needed to poll it, taken from the vCenter
		// connection.
		assertEquals(String.valueOf(vc.port), host.getAttribute("ESX_PORT"));
		assertEquals(VSphereStandIn.USER, host.getAttribute("USERNAME"));
		assertTrue(host.getAttribute("mid").startsWith("7201_HostSystem_"));
		// DC0_H0 is not required to be in the cluster; the search runs over the whole datacenter.
		named(datacenter, "HostSystem", "DC0_H0");

		Element pool = named(cluster, "ResourcePool", "DC0_C0_RP1");
		assertTrue(number(pool, "cpulimit") > 0);
		assertTrue(number(pool, "memlimit") > 0);
		// the stand-in reserves the whole limit: memory 961 MB, cpu 4121 MHz
		assertEquals(number(pool, "memlimit"), number(pool, "memreservation"), 0);
		// Different values (961 against 4121) show that memory and CPU reservations are read
		// separately.
		assertTrue(number(pool, "memreservation") != number(pool, "cpureservation"));
		assertTrue(pool.getAttribute("mid").startsWith("7201_ResourcePool_"));

		// A later poll reuses the session that discovery opened for the host.
		HashMap polled = ObjectHolder.getDCInstance("VCENTER").startDatacollection(config(VSphereStandIn.PASSWORD));
		Element again = parseXml((String) polled.get("xmlResponse"));
		assertEquals("1", again.getAttribute("availability"));
		// The poll result must not carry the discovery flag that the discovery run set to "true".
		assertTrue(!"true".equals(again.getAttribute("discovery")));
		assertEquals("1", again.getAttribute("rpcount"));
		assertEquals(3.0, number(named(again, "ClusterComputeResource", "DC0_C0"), "numhosts"), 0);
	}

	@Test
	public void resourcePoolsAloneAreReachedThroughTheHostFolder() throws Exception {
		VMWareSessionHandler.getInstance().getVimService("127.0.0.1", String.valueOf(vc.port), VSphereStandIn.USER, VSphereStandIn.PASSWORD, false);
		Map props = new HashMap();
		props.put("ResourcePool", Arrays.asList("name"));
		Map found = VMWareAPIUtil.getMORByName("127.0.0.1", Arrays.asList("DC0_C0_RP1"), props);
		assertTrue(found.toString(), found.containsKey("DC0_C0_RP1"));
	}

	@Test
	public void wrongPasswordAndMissingPollInterval() throws Exception {
		Element dc = discover(config("wrong"));
		assertEquals("0", dc.getAttribute("availability"));
		assertEquals("10001", dc.getAttribute("error_code"));

		Hashtable c = config(VSphereStandIn.PASSWORD);
		c.remove("pollinterval");
		dc = discover(c);
		assertEquals("0", dc.getAttribute("availability"));
		// With no pollinterval, discovery stops with 10007 before reporting any Datacenter.
		assertEquals("10007", dc.getAttribute("error_code"));
		assertEquals(0, dc.getElementsByTagName("Datacenter").getLength());
	}
}
