package com.calvodex.eum.agent.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ObjectHolderTest {

	@Test
	public void eachCallGivesAFreshCollectorAndDiscoveryHasItsOwnTable() {
		// Every call builds a new collector. Discovery has its own type table, so MAIL and POP map
		// to different classes there. An unknown type gives null.
		assertNotSame(ObjectHolder.getDCInstance("PING"), ObjectHolder.getDCInstance("PING"));
		assertEquals("MailServerDataCollector", ObjectHolder.getDCInstance("MAIL").getClass().getSimpleName());
		assertEquals("SMTPDataCollector", ObjectHolder.getDiscoveryInstance("MAIL").getClass().getSimpleName());
		assertEquals("POP3DataCollector", ObjectHolder.getDiscoveryInstance("POP").getClass().getSimpleName());
		assertNull(ObjectHolder.getDCInstance("NO_SUCH_TYPE"));
	}
}
