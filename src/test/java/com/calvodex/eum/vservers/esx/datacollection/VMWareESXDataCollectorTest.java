package com.calvodex.eum.vservers.esx.datacollection;

import static com.calvodex.eum.TestSupport.dcElement;
import static com.calvodex.eum.TestSupport.freeWildcardPort;
import static com.calvodex.eum.TestSupport.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.vservers.VSphereStandIn;
import com.calvodex.eum.vservers.poll.vmware.VMWareSessionHandler;

public class VMWareESXDataCollectorTest {

	/**
	 * Started once in start and closed in stop, so every test talks to the same simulated host.
	 */
	static VSphereStandIn esx;

	@BeforeClass
	public static void start() throws Exception {
		esx = new VSphereStandIn("esx");
	}

	@AfterClass
	public static void stop() throws Exception {
		esx.close();
	}

	/**
	 * The password is a parameter so that the wrong-password test can reuse the rest of the table.
	 */
	static Hashtable config(int port, String password) {
		Hashtable c = new Hashtable();
		c.put("HostName", "127.0.0.1");
		c.put("Port", String.valueOf(port));
		c.put("UserName", VSphereStandIn.USER);
		c.put("Password", password);
		c.put("mid", "7001");
		c.put("locid", "1");
		c.put("ct", "0");
		c.put("mt", "ESX");
		return c;
	}

	static Element run(Hashtable c) throws Exception {
		return dcElement(ObjectHolder.getDCInstance("ESX").startDatacollection(c));
	}

	@Test
	public void hostAttributesVirtualMachinesAndSensors() throws Exception {
		Hashtable c = config(esx.port, VSphereStandIn.PASSWORD);
		// AddVMS "1" together with VMDiscovery "true" makes the collector list the VMs. The next
		// test uses "2" without discovery and gets none.
		c.put("AddVMS", "1");
		c.put("VMDiscovery", "true");
		Element dc = run(c);
		assertEquals("1", dc.getAttribute("availability"));
		assertEquals("localhost.localdomain", dc.getAttribute("HostName"));
		assertEquals("poweredOn", dc.getAttribute("Power"));
		assertEquals("2", dc.getAttribute("CPUCores"));
		// The esx model has exactly two VMs.
		assertEquals(2, number(dc, "NumofVMs"));
		long cpu = number(dc, "CPUUtil");
		assertTrue("CPUUtil " + cpu, cpu >= 0 && cpu <= 100);
		long mem = number(dc, "MemUtil");
		assertTrue("MemUtil " + mem, mem >= 0 && mem <= 100);
		assertTrue(number(dc, "MemConsumed") > 0);

		NodeList vms = dc.getElementsByTagName("VirtualMachine");
		assertEquals(2, vms.getLength());
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < vms.getLength(); i++) {
			Element vm = (Element) vms.item(i);
			names.add(vm.getAttribute("DisplayName"));
			assertEquals("0", vm.getAttribute("Availability"));
			assertEquals("poweredOn", vm.getAttribute("RCAMessage"));
			// Every ResourceName is 36 characters, the length of a hyphenated UUID string.
			assertEquals(36, vm.getAttribute("ResourceName").length());
		}
		assertTrue(names.toString(), names.contains("ha-host_VM0") && names.contains("ha-host_VM1"));

		NodeList cpus = dc.getElementsByTagName("Processors");
		assertEquals(4, cpus.getLength());
		assertEquals("5", ((Element) cpus.item(0)).getAttribute("Status"));
		Element ds = (Element) dc.getElementsByTagName("DataStoreDetails").item(0);
		assertEquals("-1", ds.getAttribute("Type"));
		assertTrue(ds.hasAttribute("DatastoreWriteLatency"));
	}

	@Test
	public void withoutDiscoveryNoVirtualMachinesAreListed() throws Exception {
		Hashtable c = config(esx.port, VSphereStandIn.PASSWORD);
		c.put("AddVMS", "2");
		Element dc = run(c);
		assertEquals("1", dc.getAttribute("availability"));
		assertEquals(0, number(dc, "NumofVMs"));
		assertEquals(0, dc.getElementsByTagName("VirtualMachine").getLength());
	}

	@Test
	public void wrongPasswordAndClosedPort() throws Exception {
		Element dc = run(config(esx.port, "wrong"));
		assertEquals("0", dc.getAttribute("availability"));
		assertEquals("10001", dc.getAttribute("error_code"));

		// The port was free when it was picked and nothing listens on it, so the connection is
		// refused and error code 10002 is reported, unlike 10001 for a rejected login.
		int closed = freeWildcardPort();
		dc = run(config(closed, VSphereStandIn.PASSWORD));
		assertEquals("0", dc.getAttribute("availability"));
		assertEquals("10002", dc.getAttribute("error_code"));
	}

	@Test
	public void sessionHandlerMainLogsIn() throws Exception {
		final List<String> messages = new ArrayList<String>();
		// Records every message logged on the AGENT logger during main. The handler is removed in
		// finally so that later tests do not feed the list.
		Handler h = new Handler() {
			public void publish(LogRecord r) {
				messages.add(r.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		Logger.getLogger("AGENT").addHandler(h);
		try {
			// "localhost" (127.0.0.1) keeps this session apart from the ones the other tests keep
			// under "127.0.0.1": the handler reuses a kept session by host name.
			VMWareSessionHandler.main(new String[] { "localhost", String.valueOf(esx.port), VSphereStandIn.USER, VSphereStandIn.PASSWORD });
		} finally {
			Logger.getLogger("AGENT").removeHandler(h);
		}
		assertTrue(messages.toString(), messages.toString().contains("Got the connection"));
		assertEquals("HostAgent", VMWareSessionHandler.getInstance().getServiceContent("localhost").getAbout().getApiType());
		assertEquals(esx.port, VMWareSessionHandler.getInstance().getServerConnection("localhost").getUrl().getPort());
	}
}
