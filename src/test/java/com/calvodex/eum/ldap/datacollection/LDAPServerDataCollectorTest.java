package com.calvodex.eum.ldap.datacollection;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		run("start", dir.getPath(), "" + port, SUFFIX, PASSWORD, ldif.getPath());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (dir != null) {
			run("stop", dir.getPath());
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
			assertEquals(xml, "1", attr(xml, "availability"));
			assertEquals(xml, "7", attr(xml, "location_Id"));
			assertEquals(xml, "2", attr(xml, "searchrowcount"));
			assertEquals(xml, c[3], attr(xml, "searchmatching"));
		}
	}

	@Test
	public void wrongPasswordAndUnknownBase() {
		Hashtable config = config();
		config.put("Password", "wrong");
		String xml = collect(config);
		assertEquals(xml, "0", attr(xml, "availability"));
		assertEquals(xml, "5201", attr(xml, "error_code"));

		config = config();
		config.put("Search_Base", "ou=nobody," + SUFFIX);
		xml = collect(config);
		assertEquals(xml, "Failed - we faced problem while searching in LDAP Server", attr(xml, "searchmatching"));
	}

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
		return (String) ObjectHolder.getDCInstance("LDAP").startDatacollection(config).get("xmlResponse");
	}

	private static String attr(String xml, String name) {
		Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	private static void run(String... args) throws Exception {
		String[] cmd = new String[args.length + 2];
		cmd[0] = "bash";
		cmd[1] = script.getPath();
		System.arraycopy(args, 0, cmd, 2, args.length);
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		assertEquals("ldapserver.sh " + args[0], 0, p.waitFor());
	}
}
