/*
 * Runs Debian's tomcat10 as a child process from a throwaway CATALINA_BASE, then polls it over JMX
 * with the TCSERVER data collector and checks the parsed XML answer. startTomcat copies the system
 * configuration and rewrites the HTTP connector onto a free loopback port behind a named executor.
 * It then waits until three full page requests have been served. The collection test relies on
 * those three requests and on the executor settings when it checks request counts, bytes sent and
 * the Executor Details row. collect builds the connection table the collector reads. The
 * class-wide process and directory are released in stopTomcat.
 */
package com.calvodex.eum.vfabrictcserver.datacollection;

import static com.calvodex.eum.TestSupport.deleteTree;
import static com.calvodex.eum.TestSupport.freeWildcardPort;
import static com.calvodex.eum.TestSupport.parseXml;
import static com.calvodex.eum.TestSupport.rows;
import static com.calvodex.eum.TestSupport.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.agent.util.ObjectHolder;

/**
 * Debian's tomcat10 run from a private CATALINA_BASE, HTTP and JMX on 127.0.0.1 only.
 */
public class VFabricTCServerDataCollectorTest {

	static final String CATALINA_HOME = "/usr/share/tomcat10";
	/**
	 * Shared by every test: set once in startTomcat, then read by the tests and by stopTomcat.
	 */
	static Process tomcat;
	static File base;
	static int httpPort;
	static int jmxPort;

	@BeforeClass
	public static void startTomcat() throws Exception {
		base = Files.createTempDirectory("tcserver").toFile();
		File conf = new File(base, "conf");
		// The directories catalina.sh writes to under CATALINA_BASE, plus webapps/ROOT so that "/"
		// serves the index page written below.
		for (String dir : new String[] { "conf", "logs", "temp", "work", "webapps/ROOT" }) {
			new File(base, dir).mkdirs();
		}
		// Only regular files are copied; subdirectories of /etc/tomcat10 are skipped, and the copy
		// leaves the system server.xml untouched when it is edited.
		for (File f : new File("/etc/tomcat10").listFiles()) {
			if (f.isFile()) {
				Files.copy(f.toPath(), new File(conf, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// The 15-character body is what the bytes-sent check later multiplies: three requests give
		// at least 3 * 15 = 45 bytes.
		Files.write(new File(base, "webapps/ROOT/index.html").toPath(), "<html>tc</html>".getBytes("UTF-8"));
		httpPort = freeWildcardPort();
		jmxPort = freeWildcardPort();
		String connector = "<Connector port=\"8080\" protocol=\"HTTP/1.1\"";
		String serverXml = new String(Files.readAllBytes(new File(conf, "server.xml").toPath()), "UTF-8");
		// Fails early if the shipped server.xml lacks the default 8080 connector, because
		// String.replace would otherwise change nothing and Tomcat would not listen on httpPort.
		assertTrue("unexpected server.xml", serverXml.contains(connector));
		serverXml = serverXml.replace(connector, "<Executor name=\"tomcatThreadPool\" namePrefix=\"catalina-exec-\" maxThreads=\"20\" minSpareThreads=\"2\"/>\n"
				+ "    <Connector executor=\"tomcatThreadPool\" address=\"127.0.0.1\" port=\"" + httpPort + "\" protocol=\"HTTP/1.1\"");
		Files.write(new File(conf, "server.xml").toPath(), serverXml.getBytes("UTF-8"));

		ProcessBuilder pb = new ProcessBuilder(CATALINA_HOME + "/bin/catalina.sh", "run");
		Map<String, String> env = pb.environment();
		env.put("CATALINA_HOME", CATALINA_HOME);
		env.put("CATALINA_BASE", base.getPath());
		env.put("JAVA_HOME", System.getProperty("java.home"));
		// The RMI registry and the RMI server share jmxPort, so the collector needs only one port.
		// SSL and authentication are off, which is why collect passes empty credentials.
		env.put("CATALINA_OPTS", "-Xmx128m -Dcom.sun.management.jmxremote.port=" + jmxPort + " -Dcom.sun.management.jmxremote.rmi.port=" + jmxPort
				+ " -Dcom.sun.management.jmxremote.host=127.0.0.1 -Djava.rmi.server.hostname=127.0.0.1"
				+ " -Dcom.sun.management.jmxremote.ssl=false -Dcom.sun.management.jmxremote.authenticate=false");
		// Console output goes to logs/console.log, the directory that the startup error message
		// points to.
		tomcat = pb.directory(base).redirectErrorStream(true).redirectOutput(new File(base, "logs/console.log")).start();
		long end = System.currentTimeMillis() + 60000;
		int served = 0;
		// Each failed attempt, typically a refused connection while Tomcat boots, is retried every
		// 200 ms. Retrying stops with an exception once the 60-second deadline passes or the
		// process has exited.
		while (served < 3) {
			try {
				InputStream in = new URL("http://127.0.0.1:" + httpPort + "/").openStream();
				// The response is read to the end so that each of the three requests is served in
				// full before the next one.
				while (in.read() != -1) {
				}
				in.close();
				served++;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end || !tomcat.isAlive()) {
					throw new IllegalStateException("tomcat10 did not start, see " + base + "/logs", e);
				}
				Thread.sleep(200);
			}
		}
	}

	@AfterClass
	public static void stopTomcat() throws Exception {
		stop(tomcat);
		deleteTree(base);
	}

	/**
	 * Builds the collector's connection table for one JNDI path against the JMX port and returns
	 * the root element of the parsed xmlResponse.
	 */
	static Element collect(String jndiPath) throws Exception {
		Hashtable config = new Hashtable();
		config.put("HostName", "127.0.0.1");
		config.put("Port", "" + jmxPort);
		config.put("JNDIPath", jndiPath);
		config.put("UserName", "");
		config.put("Password", "");
		config.put("mid", "1002");
		return parseXml((String) ObjectHolder.getDCInstance("TCSERVER").startDatacollection(config).get("xmlResponse"));
	}

	@Test
	public void collectsTomcatMBeansOverJmx() throws Exception {
		Element dc = collect("/jmxrmi");
		// script_message is used as the assertion message, so a failed collection shows the
		// collector's own explanation.
		assertEquals(dc.getAttribute("script_message"), "0", dc.getAttribute("script_availability"));
		assertTrue(Integer.parseInt(dc.getAttribute("threadcount")) > 10);
		assertTrue(Long.parseLong(dc.getAttribute("cputime")) > 0);

		List<List<String>> modules = rows(dc, "Web Modules", 0);
		// Two rows are expected, and the deployed ROOT context "/" is read from the second.
		assertEquals(2, modules.size());
		assertEquals("/", modules.get(1).get(0));

		List<List<String>> executors = rows(dc, "Executor Details", 0);
		assertEquals(2, executors.size());
		assertEquals("tomcatThreadPool", executors.get(1).get(0));
		assertEquals("20", executors.get(1).get(2));

		List<List<String>> throughput = rows(dc, "Throughput", 0);
		assertEquals(2, throughput.size());
		List<String> connector = throughput.get(1);
		// The connector name is derived from the address and port written into server.xml, and it
		// has 13 columns.
		assertEquals("http-nio-127.0.0.1-" + httpPort, connector.get(0));
		assertEquals(13, connector.size());
		int requests = Integer.parseInt(connector.get(5));
		// Column 5 is the request count; it covers at least the three warm-up requests from
		// startTomcat.
		assertTrue(requests >= 3);
		// The DC totals come back as decimal strings, and with a single connector they equal its
		// columns, for example 3 requests give "3.0".
		assertEquals(requests + ".0", dc.getAttribute("totalRequestCount"));
		assertEquals(Long.parseLong(connector.get(2)) + ".0", dc.getAttribute("totalBytesSent"));
		assertTrue(Long.parseLong(connector.get(2)) >= 3 * "<html>tc</html>".length());

		assertTrue(rows(dc, "Garbage Collector", 0).size() > 1);
	}

	@Test
	public void wrongJndiPathGivesJndiError() throws Exception {
		// No RMI connector is bound under "/nothere", so the collector reports its JNDI error
		// message instead of metrics.
		Element dc = collect("/nothere");
		assertEquals("0", dc.getAttribute("script_availability"));
		assertEquals("-1", dc.getAttribute("script_responsetime"));
		assertEquals(FormatUtil.getString("am.webclient.discovery.jndierror.message"), dc.getAttribute("custom_dc_error_message"));
	}
}
