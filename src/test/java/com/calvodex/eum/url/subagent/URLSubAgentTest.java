/*
 * The tests share the home directory, its conf/urlsubagent.conf and the TLS listener through
 * static fields set up once in setUp. One test writes the conf file before starting the sub-agent,
 * and the other deletes it and waits for the sub-agent to write it. tearDown kills every sub-agent
 * JVM whose command line names this home, then removes the conf file, the keystore and the work
 * directory.
 */
package com.calvodex.eum.url.subagent;

import static com.calvodex.eum.TestSupport.classPath;
import static com.calvodex.eum.TestSupport.installNativeLauncher;
import static com.calvodex.eum.TestSupport.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Util;

/**
 * The URL sub-agent end to end: SubAgentController runs site24x7scripts/startUrlSubAgent.sh
 * (through CmdExecutor and the native launcher), which starts URLSubAgent in its own JVM on the
 * port of conf/urlsubagent.conf; an SSL_CERT check with enableBouncyCastle=true then runs there
 * and must give the map of the direct run; without conf/urlsubagent.conf and with 9999 taken the
 * sub-agent takes the next free port and writes it there. TLS server: a keytool certificate on
 * 127.0.0.1.
 */
public class URLSubAgentTest {

	static File home;
	static File work;
	static SSLServerSocket tls;

	@BeforeClass
	public static void setUp() throws Exception {
		// eum.home falls back to target/test-home, and webnms.rootdir falls back to the same
		// directory. The native launcher is installed under whichever root is set.
		home = new File(System.getProperty("eum.home", "target/test-home")).getAbsoluteFile();
		home.mkdirs();
		if (System.getProperty("webnms.rootdir") == null) {
			System.setProperty("webnms.rootdir", home.getPath());
		}
		work = Files.createTempDirectory("subagent").toFile();
		installNativeLauncher(new File(System.getProperty("webnms.rootdir"), "lib/native/jniexec-64.so"));
		File script = new File(home, "site24x7scripts/startUrlSubAgent.sh");
		File source = new File("home/site24x7scripts/startUrlSubAgent.sh").getAbsoluteFile();
		// When home is the source tree's own home directory the script is already in place, so the
		// copy onto itself is skipped.
		if (!script.equals(source)) {
			script.getParentFile().mkdirs();
			Files.copy(source.toPath(), script.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		linkClassPath();
		tls = startTlsServer();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		if (tls != null) {
			tls.close();
		}
		final String homePath = home.getPath();
		// Matches processes by both the URLSubAgent class name and this home's path, so sub-agents
		// of other homes are left alone. Each match gets a normal destroy and up to 10 s to exit,
		// then a forced kill.
		ProcessHandle.allProcesses().filter(p -> {
			String cmd = p.info().commandLine().orElse("");
			return cmd.contains("com.calvodex.eum.url.datacollection.URLSubAgent") && cmd.contains(homePath);
		}).forEach(p -> {
			p.destroy();
			try {
				p.onExit().get(10, TimeUnit.SECONDS);
			} catch (Exception e) {
				p.destroyForcibly();
			}
		});
		conf().delete();
		new File(work, "server.p12").delete();
		// File.delete removes a directory only when it is empty. server.p12 is the only file this
		// class writes to work.
		work.delete();
	}

	@Test
	public void sslCheckThroughStartedSubAgentMatchesDirectRun() throws Exception {
		Hashtable config = new Hashtable();
		config.put("mt", "SSL_CERT");
		config.put("mid", "77");
		config.put("locid", "1");
		config.put("domain", "localhost");
		config.put("port", String.valueOf(tls.getLocalPort()));
		config.put("ct", "1700000000000");
		// A current time from this run goes into config, so both runs judge the certificate dates
		// against the same instant.
		config.put("userCurrentTime", String.valueOf(System.currentTimeMillis()));
		config.put("retry", "false");
		config.put("t", "10");
		// The direct run gets a clone, so config keeps its own entries for the second run whatever
		// the first run does with its map.
		HashMap direct = ObjectHolder.getDCInstance("SSL_CERT").startDatacollection((Hashtable) config.clone());
		assertEquals(1, direct.get("availability"));

		// The same port goes into conf/urlsubagent.conf and into Constants for this JVM, so both
		// sides are given one port.
		int port = freePort();
		FileOutputStream out = new FileOutputStream(conf());
		out.write(("subagent.port=" + port + "\nisSubagentRequired=true\n").getBytes("UTF-8"));
		out.close();
		Constants.setSubAgentPort(port);
		Constants.setSubagentRequired(true);
		new SubAgentController().startServer(new String[0]);
		assertTrue("sub-agent not listening on " + port, waitForListener(port));

		config.put("enableBouncyCastle", "true");
		HashMap viaSubAgent = ObjectHolder.getDCInstance("SSL_CERT").startDatacollection(config);
		// Response times differ between runs, so they are dropped before comparing. Every other
		// entry must be equal.
		assertEquals(withoutTimes(direct), withoutTimes(viaSubAgent));
	}

	@Test
	public void subAgentWithoutConfTakesAFreePortAndWritesIt() throws Exception {
		// With the conf file gone, the sub-agent must pick its own port. 9999 is held here when it
		// is free, so the sub-agent cannot take it.
		conf().delete();
		ServerSocket held = null;
		try {
			held = new ServerSocket(9999, 1, InetAddress.getByName("127.0.0.1"));
		} catch (Exception e) {
			// 9999 is taken already
		}
		try {
			new SubAgentController().startServer(new String[0]);
			Properties props = new Properties();
			long until = System.currentTimeMillis() + 30000;
			// Polls every 200 ms for up to 30 s and loads the file only once it has content.
			// Properties.load adds to whatever earlier loads left.
			while (props.getProperty("subagent.port") == null && System.currentTimeMillis() < until) {
				Thread.sleep(200);
				if (conf().length() > 0) {
					FileInputStream in = new FileInputStream(conf());
					props.load(in);
					in.close();
				}
			}
			int port = Integer.parseInt(props.getProperty("subagent.port", "0"));
			// With 9999 taken, the chosen port must lie above it.
			assertTrue(props.toString(), port > 9999);
			assertEquals("true", props.getProperty("isSubagentRequired"));
			assertTrue("sub-agent not listening on " + port, waitForListener(port));
		} finally {
			if (held != null) {
				held.close();
			}
		}
	}

	/**
	 * Creates the conf directory on each call, so callers can write the file directly.
	 */
	private static File conf() {
		File conf = new File(home, "conf/urlsubagent.conf");
		conf.getParentFile().mkdirs();
		return conf;
	}

	/**
	 * Polls every 200 ms for up to 30 s while Util.checkPort returns true. It returns true once
	 * checkPort no longer does, which the callers take as the sub-agent listening on the port.
	 */
	private static boolean waitForListener(int port) throws Exception {
		long until = System.currentTimeMillis() + 30000;
		while (Util.checkPort(port) && System.currentTimeMillis() < until) {
			Thread.sleep(200);
		}
		return !Util.checkPort(port);
	}

	/**
	 * Works on a copy. String.valueOf turns a missing xmlResponse into the text null instead of
	 * throwing.
	 */
	private static HashMap withoutTimes(HashMap result) {
		HashMap copy = new HashMap(result);
		copy.remove("response_time");
		copy.put("xmlResponse", String.valueOf(copy.get("xmlResponse")).replaceAll("script_responsetime=\"\\d+\"", ""));
		return copy;
	}


	/**
	 * The sub-agent JVM's class path as the script builds it: the jars of this JVM linked into
	 * lib/, the directory holding the agent classes linked as classes/.
	 */
	private static void linkClassPath() throws Exception {
		File lib = new File(home, "lib");
		lib.mkdirs();
		// Jars are linked into lib under their own names, and a later jar with the same name
		// replaces an earlier one. A directory counts only if it holds URLSubAgent.class, and all
		// other entries are ignored.
		for (String entry : classPath().split(File.pathSeparator)) {
			File f = new File(entry).getAbsoluteFile();
			if (f.isFile() && f.getName().endsWith(".jar")) {
				link(new File(lib, f.getName()), f);
			} else if (new File(f, "com/calvodex/eum/url/datacollection/URLSubAgent.class").exists()) {
				link(new File(home, "classes"), f);
			}
		}
	}

	private static void link(File link, File target) throws Exception {
		// Deleting first lets reruns replace links left by an earlier run, since
		// createSymbolicLink fails when the path exists.
		Files.deleteIfExists(link.toPath());
		Files.createSymbolicLink(link.toPath(), target.toPath());
	}

	private static SSLServerSocket startTlsServer() throws Exception {
		File ks = new File(work, "server.p12");
		run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=localhost, OU=QA, O=TestOrg", "-ext", "san=dns:localhost,ip:127.0.0.1", "-validity", "30",
				"-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit");
		KeyStore store = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(ks);
		store.load(in, "changeit".toCharArray());
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the OS choose the port. The tests read it with getLocalPort.
		final SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final SSLSocket s = (SSLSocket) server.accept();
						// Each connection gets its own thread, which completes the handshake,
						// waits up to 10 s for one byte or end of stream, then closes the socket.
						new Thread() {
							public void run() {
								try {
									s.setSoTimeout(10000);
									s.startHandshake();
									s.getInputStream().read();
								} catch (Exception e) {
									// client gone
								} finally {
									try {
										s.close();
									} catch (Exception e) {
										// closed
									}
								}
							}
						}.start();
					} catch (Exception e) {
						// server closed
					}
				}
			}
		};
		// A daemon thread, so the accept loop does not keep the JVM alive. It ends once tearDown
		// closes the socket and accept throws.
		acceptor.setDaemon(true);
		acceptor.start();
		return server;
	}

	/**
	 * Inherits this process's output so tool messages appear in the test log. A nonzero exit fails
	 * the test, with the command line as the message.
	 */
	private static void run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).inheritIO().start();
		assertEquals(String.join(" ", command), 0, p.waitFor());
	}
}
