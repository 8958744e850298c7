package com.calvodex.eum.agent.util;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Hashtable;

import org.junit.Test;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;

public class ObjectHolderTest {

	@Test
	public void collectorForPingIsFreshAndPingsLoopback() {
		DataCollectorInterface collector = ObjectHolder.getDCInstance("PING");
		assertNotSame(collector, ObjectHolder.getDCInstance("PING"));
		Hashtable config = new Hashtable();
		config.put("a", "127.0.0.1");
		config.put("mid", "101");
		config.put("pc", "2");
		HashMap result = collector.startDatacollection(config);
		String xml = (String) result.get("xmlResponse");
		assertTrue(xml, xml.contains("availability=\"1\""));
	}

	@Test
	public void unknownMonitorTypeHasNoCollector() {
		assertNull(ObjectHolder.getDCInstance("NO_SUCH_TYPE"));
	}
}
