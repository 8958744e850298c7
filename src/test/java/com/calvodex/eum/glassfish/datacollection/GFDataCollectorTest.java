/*
 * Starts a second JVM that only sleeps but exposes its platform MBeans through a
 * password-protected JMX connector on a free port. It then runs the GLASSFISH collector against
 * that JVM through ObjectHolder and checks the parsed XML. startJvm sets jvm, dir and port before
 * any test, and stopJvm ends the process and removes the files. config builds the settings table,
 * collect runs one collection and parses its xmlResponse, and rows counts the rows of a named
 * table in the result.
 */
package com.calvodex.eum.glassfish.datacollection;

import static com.calvodex.eum.TestSupport.freeWildcardPort;
import static com.calvodex.eum.TestSupport.parseXml;
import static com.calvodex.eum.TestSupport.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.agent.util.ObjectHolder;

/**
 * GlassFish is not packaged for Debian: a child JVM with the platform JMX connector on
 * 127.0.0.1 (password authentication on) serves the java.lang MBeans the collector reads.
 */
public class GFDataCollectorTest {

	/**
	 * Child JVM process, destroyed in stopJvm.
	 */
	static Process jvm;
	static File dir;
	/**
	 * JMX port of the child JVM. The RMI registry and the RMI connector both use it, so one port
	 * is enough.
	 */
	static int port;

	/** The child JVM's main: stays up until it is destroyed. */
	public static class Idle {
		public static void main(String[] args) throws Exception {
			Thread.sleep(Long.MAX_VALUE);
		}
	}

	@BeforeClass
	public static void startJvm() throws Exception {
		dir = Files.createTempDirectory("gf-jmx").toFile();
		File pw = new File(dir, "jmx.password");
		Files.write(pw.toPath(), "eumuser eumpass\n".getBytes("UTF-8"));
		// The JDK's JMX agent refuses a password file that others can read, so the file is made
		// owner read/write only.
		Files.setPosixFilePermissions(pw.toPath(), PosixFilePermissions.fromString("rw-------"));
		File access = new File(dir, "jmx.access");
		Files.write(access.toPath(), "eumuser readwrite\n".getBytes("UTF-8"));
		// freeWildcardPort gives a port that was free when asked. The child binds it for both JMX
		// properties set below.
		port = freeWildcardPort();
		jvm = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xmx64m",
				"-Dcom.sun.management.jmxremote.port=" + port, "-Dcom.sun.management.jmxremote.rmi.port=" + port,
				"-Dcom.sun.management.jmxremote.host=127.0.0.1", "-Djava.rmi.server.hostname=127.0.0.1",
				"-Dcom.sun.management.jmxremote.ssl=false", "-Dcom.sun.management.jmxremote.authenticate=true",
				"-Dcom.sun.management.jmxremote.password.file=" + pw, "-Dcom.sun.management.jmxremote.access.file=" + access,
				"-cp", System.getProperty("java.class.path"), Idle.class.getName())
				.redirectErrorStream(true).redirectOutput(new File(dir, "jvm.log")).start();
		// An open TCP port is taken as the sign that the JMX agent is ready. The setup gives up
		// after 30 s.
		waitForPort(port, 30000);
	}

	@AfterClass
	public static void stopJvm() throws Exception {
		stop(jvm);
		// Files are deleted one by one first, because File.delete does not remove a directory that
		// still has entries.
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	/**
	 * Every value is a string, the port included. The user name matches the entries written to
	 * jmx.password and jmx.access, and mid is fixed at 1001.
	 */
	static Hashtable config(String jndiPath, String password, int port) {
		Hashtable config = new Hashtable();
		config.put("HostName", "127.0.0.1");
		config.put("Port", "" + port);
		config.put("JNDIPath", jndiPath);
		config.put("UserName", "eumuser");
		config.put("Password", password);
		config.put("mid", "1001");
		return config;
	}

	static Element collect(Hashtable config) throws Exception {
		// Runs the collector registered under GLASSFISH on config and parses the xmlResponse entry
		// of the returned map into its root element.
		return parseXml((String) ObjectHolder.getDCInstance("GLASSFISH").startDatacollection(config).get("xmlResponse"));
	}

	/**
	 * Returns the Row count of the first TABULAR element whose tableName matches, or -1 when no
	 * table has that name. A table holding only its header row gives 1.
	 */
	static int rows(Element dc, String table) {
		NodeList tables = dc.getElementsByTagName("TABULAR");
		for (int i = 0; i < tables.getLength(); i++) {
			Element t = (Element) tables.item(i);
			if (table.equals(t.getAttribute("tableName"))) {
				return t.getElementsByTagName("Row").getLength();
			}
		}
		return -1;
	}

	@Test
	public void collectsJvmMemoryAndThreadsOverJmx() throws Exception {
		// JNDIPath without the leading "/" is completed by the collector
		Element dc = collect(config("jmxrmi", "eumpass", port));
		// script_message is used as the failure text, so a failed connection shows why.
		assertEquals(dc.getAttribute("script_message"), "0", dc.getAttribute("script_availability"));
		int threads = Integer.parseInt(dc.getAttribute("threadcount"));
		int states = Integer.parseInt(dc.getAttribute("running")) + Integer.parseInt(dc.getAttribute("blocking"))
				+ Integer.parseInt(dc.getAttribute("waiting")) + Integer.parseInt(dc.getAttribute("timedwaiting"));
		// The sum of the four thread-state counts must be positive and may exceed threadcount by
		// at most 2.
		assertTrue(threads > 5 && states > 0 && states <= threads + 2);
		assertEquals("0", dc.getAttribute("deadlocked"));
		long total = Long.parseLong(dc.getAttribute("totalmemory"));
		assertTrue(total >= 60 && Long.parseLong(dc.getAttribute("usedheap")) <= total);
		// The used and free memory percentages must add up to exactly 100.
		assertEquals(100, Long.parseLong(dc.getAttribute("memusedperc")) + Long.parseLong(dc.getAttribute("freememperc")));
		// a plain JVM has no GlassFish monitoring MBeans: both tables hold only their header
		assertEquals(1, rows(dc, "Webapp Monitoring"));
		assertEquals(1, rows(dc, "JDBC Pool Monitoring"));
	}

	@Test
	public void reportsWrongPathWrongPasswordAndClosedPort() throws Exception {
		// Each failure is matched against the localized text FormatUtil returns for its key, so
		// the check follows the bundle's wording.
		Element dc = collect(config("/wrong", "eumpass", port));
		assertEquals("0", dc.getAttribute("script_availability"));
		assertEquals(FormatUtil.getString("am.webclient.discovery.jndierror.message"), dc.getAttribute("custom_dc_error_message"));

		dc = collect(config("/jmxrmi", "bad", port));
		assertEquals("0", dc.getAttribute("script_availability"));
		assertEquals(FormatUtil.getString("am.webclient.discovery.host.authentication.text"), dc.getAttribute("custom_dc_error_message"));
		assertEquals("", dc.getAttribute("threadcount"));

		// A newly chosen free port has no listener. Here script_availability is 1, unlike the two
		// failures above, and the response time is -1.
		dc = collect(config("/jmxrmi", "eumpass", freeWildcardPort()));
		assertEquals("1", dc.getAttribute("script_availability"));
		assertEquals("-1", dc.getAttribute("script_responsetime"));
		assertEquals(FormatUtil.getString("am.webclient.discovery.agent.unabletoconnect.message"), dc.getAttribute("custom_dc_error_message"));
	}

	static void waitForPort(int port, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}
}
