/*
 * Checks two ObjectHolder behaviours. getDCInstance and getDiscoveryInstance build a new collector
 * on each call, and discovery maps a type to a different class than collection does, while an
 * unknown type gives null. Running AgentExecutor.collectData twice in setSite24x7 mode leaves the
 * calling thread's name unchanged.
 */
package com.calvodex.eum.agent.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;

import org.junit.Test;

import com.calvodex.eum.agent.commframework.AgentExecutor;

public class ObjectHolderTest {

	@Test
	public void eachCallGivesAFreshCollectorAndDiscoveryHasItsOwnTable() {
		assertNotSame(ObjectHolder.getDCInstance("PING"), ObjectHolder.getDCInstance("PING"));
		assertEquals("MailServerDataCollector", ObjectHolder.getDCInstance("MAIL").getClass().getSimpleName());
		assertEquals("SMTPDataCollector", ObjectHolder.getDiscoveryInstance("MAIL").getClass().getSimpleName());
		assertEquals("POP3DataCollector", ObjectHolder.getDiscoveryInstance("POP").getClass().getSimpleName());
		assertNull(ObjectHolder.getDCInstance("NO_SUCH_TYPE"));
	}

	@Test
	public void pooledThreadKeepsItsNameAcrossSite24x7Collections() {
		Hashtable<String, Object> config = new Hashtable<String, Object>();
		config.put("mt", "PING");
		config.put("mid", "77");
		config.put("a", "127.0.0.1");
		// Seeds both caches under key 77, the id later passed to setID, with a PING check on
		// loopback and empty properties.
		ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().put("77", config);
		ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperties().put("77", new Hashtable<String, String>());
		String name = Thread.currentThread().getName();
		ObjectHolder.setSite24x7(true);
		try {
			for (int i = 0; i < 2; i++) {
				AgentExecutor executor = ObjectHolder.getInstance().getAgentExecutor();
				executor.setID("77");
				executor.collectData();
			}
		} finally {
			ObjectHolder.setSite24x7(false);
		}
		assertEquals(name, Thread.currentThread().getName());
	}
}
