/*
 * Starts a slapd through the ldapserver.sh resource script, giving it a temp directory, a free
 * port, the suffix, the admin password and an LDIF to load. It then calls the LDAP collector
 * through ObjectHolder and reads attributes from the raw XML string. startServer sets dir, script
 * and port for every test, and stopServer runs the script's stop action. Each test takes a fresh
 * table from config, which binds as cn=admin and searches ou=people for inetOrgPerson entries, and
 * changes a few keys before calling collect.
 */
package com.calvodex.eum.ldap.datacollection;

import static com.calvodex.eum.TestSupport.attrAfterSpace;
import static com.calvodex.eum.TestSupport.freePort;
import static com.calvodex.eum.TestSupport.runScript;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calvodex.eum.agent.util.ObjectHolder;

/**
 * LDAP monitor against a private slapd on 127.0.0.1 holding src/test/resources/ldap-test.ldif,
 * started by src/test/resources/ldapserver.sh (Debian slapd; run as root).
 */
public class LDAPServerDataCollectorTest {

	private static final String SUFFIX = "dc=eumtest,dc=local";
	private static final String PASSWORD = "Ld-s3cret";
	private static File dir;
	private static File script;
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		dir = Files.createTempDirectory("eum-ldap").toFile();
		script = new File(LDAPServerDataCollectorTest.class.getResource("/ldapserver.sh").toURI());
		File ldif = new File(LDAPServerDataCollectorTest.class.getResource("/ldap-test.ldif").toURI());
		port = freePort();
		runScript(script, "start", dir.getPath(), "" + port, SUFFIX, PASSWORD, ldif.getPath());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// dir is null only when startServer failed before creating it, and then there is no server
		// to stop.
		if (dir != null) {
			runScript(script, "stop", dir.getPath());
		}
	}

	@Test
	public void searchMatchesByEachRule() {
		// rule, attribute, expected value -> searchmatching
		String[][] cases = {
				{ "equals", "cn", "alice smith", "success" },
				{ "notequals", "sn", "Smith", "success" },
				{ "contains", "cn", "Jon", "success" },
				{ "equals", "cn", "Carol White", "Failed - LDAP Server does not have any matching value" } };
		for (String[] c : cases) {
			Hashtable config = config();
			config.put("Filter_Condition", c[0]);
			config.put("Matching_Attribute", c[1]);
			config.put("Search_Result", c[2]);
			String xml = collect(config);
			assertEquals(xml, "1", attrAfterSpace(xml, "availability"));
			assertEquals(xml, "0", attrAfterSpace(xml, "error_code"));
			// location_Id echoes the locid 7 set in config.
			assertEquals(xml, "7", attrAfterSpace(xml, "location_Id"));
			assertEquals(xml, "2", attrAfterSpace(xml, "searchrowcount"));
			assertEquals(xml, c[3], attrAfterSpace(xml, "searchmatching"));
		}
	}

	@Test
	public void wrongPasswordAndUnknownBase() {
		Hashtable config = config();
		config.put("Password", "wrong");
		String xml = collect(config);
		assertEquals(xml, "0", attrAfterSpace(xml, "availability"));
		assertEquals(xml, "5201", attrAfterSpace(xml, "error_code"));

		// A fresh table is taken so the wrong password from the first check does not carry into
		// the base check.
		config = config();
		// The bind is good but the base names a nonexistent ou, so the search step fails, and
		// searchmatching reports the search problem rather than a missing value.
		config.put("Search_Base", "ou=nobody," + SUFFIX);
		xml = collect(config);
		assertEquals(xml, "Failed - we faced problem while searching in LDAP Server", attrAfterSpace(xml, "searchmatching"));
	}

	/**
	 * Base settings shared by all tests: a non-secured connection to the test port, a 10 s
	 * timeout, and an equals match of cn against "Alice Smith".
	 */
	private static Hashtable config() {
		Hashtable config = new Hashtable();
		config.put("mt", "LDAP");
		config.put("mid", "400");
		config.put("locid", "7");
		config.put("LDAP_Server", "127.0.0.1");
		config.put("LDAP_Server_Port", "" + port);
		config.put("Is_Secured", "no");
		config.put("UserName", "cn=admin," + SUFFIX);
		config.put("Password", PASSWORD);
		config.put("Timeout", "10");
		config.put("Search_Base", "ou=people," + SUFFIX);
		config.put("Search_Filter", "(objectClass=inetOrgPerson)");
		config.put("Matching_Attribute", "cn");
		config.put("Search_Result", "Alice Smith");
		config.put("Filter_Condition", "equals");
		return config;
	}

	private static String collect(Hashtable config) {
		// Returns the raw xmlResponse string; the tests read it with attrAfterSpace instead of
		// parsing it.
		return (String) ObjectHolder.getDCInstance("LDAP").startDatacollection(config).get("xmlResponse");
	}
}
