package com.calvodex.eum.vservers.vmware.datacollection;

import static com.calvodex.eum.TestSupport.dcElement;
import static com.calvodex.eum.TestSupport.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.vservers.VSphereStandIn;
import com.calvodex.eum.vservers.util.MathUtil;

public class VMWareVMDataCollectorTest {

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
	 * The monitor id is a parameter so that each scenario runs as its own monitor; wmsupdate is
	 * always "true" here.
	 */
	static Hashtable config(String mid, String vmName) {
		Hashtable c = new Hashtable();
		c.put("HostName", "127.0.0.1");
		c.put("Port", String.valueOf(esx.port));
		c.put("UserName", VSphereStandIn.USER);
		c.put("Password", VSphereStandIn.PASSWORD);
		c.put("vmName", vmName);
		c.put("wmsupdate", "true");
		c.put("mid", mid);
		c.put("locid", "1");
		c.put("ct", "0");
		c.put("mt", "VMWAREVM");
		return c;
	}

	static HashMap run(Hashtable c) {
		return ObjectHolder.getDCInstance("VMWAREVM").startDatacollection(c);
	}

	@Test
	public void attributesAndAveragesOfAVirtualMachine() throws Exception {
		Element dc = dcElement(run(config("7101", "ha-host_VM1")));
		assertEquals("1", dc.getAttribute("availability"));
		assertEquals("poweredOn", dc.getAttribute("Power"));
		assertEquals("[LocalDS_0] ha-host_VM1/ha-host_VM1.vmx", dc.getAttribute("VMPathName"));
		assertEquals(1, number(dc, "NumofCPUs"));
		assertEquals(1, number(dc, "NumOfVD"));
		long cpu = number(dc, "AvgCPUUtil");
		assertTrue("AvgCPUUtil " + cpu, cpu >= 0 && cpu <= 100);
		long mem = number(dc, "MemUtil");
		assertTrue("MemUtil " + mem, mem >= 0 && mem <= 100);
		assertTrue(number(dc, "AvgCPUUtilMHz") > 0);
		assertTrue(number(dc, "MemGranted") > 0);
		assertEquals(1, dc.getElementsByTagName("NetworkInterfaceUtilization").getLength());
		// The stand-in has no disk counts: every sample is -1, so the rollup is -1 (not -1 times
		// the samples); a rollup leaves out the -1 samples of a series.
		Element disk = (Element) dc.getElementsByTagName("DiskIOUtilization").item(0);
		assertEquals("-1", disk.getAttribute("DiskReads"));
		// Worked case: the two -1 samples are dropped, so the result is (4 + 8) / 2 = 6, not (-1 +
		// 4 + 8 - 1) / 4.
		assertEquals(6, MathUtil.average(new long[] { -1, 4, 8, -1 }));
		String uuid = dc.getAttribute("UUID");
		// The UUID read here is reused below to find the same VM under a name that does not exist.
		assertEquals(36, uuid.length());

		// The uuid is matched before the name.
		Hashtable byUuid = config("7102", "renamed-vm");
		byUuid.put("uuid", uuid);
		Element again = dcElement(run(byUuid));
		assertEquals("1", again.getAttribute("availability"));
		assertEquals("[LocalDS_0] ha-host_VM1/ha-host_VM1.vmx", again.getAttribute("VMPathName"));
	}

	@Test
	public void unknownVirtualMachineIsIgnoredTwiceThenReported() throws Exception {
		String mid = "7103";
		Hashtable c = config(mid, "no-such-vm");
		// The agent runs a monitor on its cached configuration table, which carries the miss count.
		ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().put(Util.getMonitorId(mid, "VMWAREVM"), c);
		// Each of the first two misses returns a map holding only IDC "1" and no xmlResponse.
		for (int i = 0; i < 2; i++) {
			HashMap r = run(c);
			assertEquals(1, r.size());
			assertEquals("1", r.get("IDC"));
		}
		// The third consecutive miss is reported: availability 0 with error code 10009.
		Element dc = dcElement(run(c));
		assertEquals("0", dc.getAttribute("availability"));
		assertEquals("10009", dc.getAttribute("error_code"));

		// Found again: the count is cleared, so the next miss is ignored again.
		c.put("vmName", "ha-host_VM0");
		assertEquals("1", dcElement(run(c)).getAttribute("availability"));
		c.put("vmName", "no-such-vm");
		// Right after a successful run, a miss is skipped again with IDC "1".
		assertEquals("1", run(c).get("IDC"));
	}
}
