/*
 * Checks that XMLParser.parse turns a MONITORS document into a list with one map per M element, in
 * document order. Each map holds that element's attributes as a Hashtable under "properties". For
 * the PORT monitor, its single C child's attributes sit under "configuration". For the URL-SEQ
 * monitor, the "configuration" table holds a "sequence" list with one attribute table per Url
 * child.
 */
package com.calvodex.eum.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.Test;

public class XMLParserTest {

	@Test
	public void monitorsXmlGivesPropertiesAndConfigurationOrSequence() {
		String xml = "<MONITORS><M mid=\"101\" mt=\"PORT\" locid=\"K\" pollinterval=\"1\"><C a=\"127.0.0.1\" port=\"8443\"/></M>"
				+ "<M mid=\"102\" mt=\"URL-SEQ\" locid=\"K\"><Url a=\"http://127.0.0.1/a\"/><Url a=\"http://127.0.0.1/b\"/></M></MONITORS>";
		ArrayList monitors = XMLParser.parse(xml);
		assertEquals(2, monitors.size());
		HashMap port = (HashMap) monitors.get(0);
		assertEquals("PORT", ((Hashtable) port.get("properties")).get("mt"));
		assertEquals("8443", ((Hashtable) port.get("configuration")).get("port"));
		Hashtable seq = (Hashtable) ((HashMap) monitors.get(1)).get("configuration");
		ArrayList steps = (ArrayList) seq.get("sequence");
		// The second Url's address at index 1 shows that the sequence keeps the order of the Url
		// children.
		assertEquals("http://127.0.0.1/b", ((Hashtable) steps.get(1)).get("a"));
	}
}
