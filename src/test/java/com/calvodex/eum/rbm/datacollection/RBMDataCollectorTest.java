/*
 * Checks the RBM module and the RBM collector by running both in a child JVM whose working
 * directory is a temporary home with a copy of conf. The child prints marker lines, and its
 * console output plus any files under logs are collected into output. The tests then search output
 * for those markers and parse the sequence and regression XML files the collector left under home.
 * They also check the saved script and map files, and that no script file was written outside the
 * webscripts folder.
 */
package com.calvodex.eum.rbm.datacollection;

import static com.calvodex.eum.TestSupport.copyTree;
import static com.calvodex.eum.TestSupport.deleteWalkedTree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import com.calvodex.eum.agent.startup.Starter;
import com.calvodex.eum.agent.util.ObjectHolder;

/**
 * The legacy real-browser module (RBM in conf/modules.conf: RBMStartup with the host program's
 * MainServer stand-in) and RBMDataCollector, which writes the host program's sequence and regression
 * files before it starts the Windows playback. Both run in a child JVM whose working directory is a
 * temporary home, since the collector writes those files relative to it.
 */
public class RBMDataCollectorTest {

	/**
	 * Two script lines; the test expects the .wcs file to hold exactly this text after
	 * URL-encoding and decoding.
	 */
	static final String SCRIPT = "open|http://127.0.0.1/login.html\nclick|id=go\n";

	static File home;
	/**
	 * Child console output followed by every file under home/logs; it is read by all tests.
	 */
	static String output;

	@BeforeClass
	public static void runModuleAndCollector() throws Exception {
		home = Files.createTempDirectory("rbmhome").toFile();
		// The real conf is copied so the child finds its configuration under its own home.
		copyTree(Paths.get("home/conf"), new File(home, "conf").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// modules.conf is overwritten with a single RBM entry, so only that module is started.
		Files.write(new File(home, "conf/modules.conf").toPath(), "RBM=com.calvodex.eum.agent.startup.RBMStartup\n".getBytes("UTF-8"));
		File log = new File(home, "child.log");
		// Relative paths in the child resolve against home, because home is its working directory.
		// The 9790 passed as eum.http.port is the value the module test expects to see as
		// webserver.port.
		Process child = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Deum.home=" + home,
				"-Dwebnms.rootdir=" + home, "-Deum.http.port=9790", "-cp", System.getProperty("java.class.path"), Child.class.getName())
				.directory(home).redirectErrorStream(true).redirectOutput(log).start();
		// waitFor returns false after 60 seconds if the child is still running, which fails the
		// setup.
		assertTrue("child JVM did not finish, see " + log, child.waitFor(60, TimeUnit.SECONDS));
		output = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		File logs = new File(home, "logs");
		// The logs directory may not exist, so it is read only when present.
		if (logs.isDirectory()) {
			for (File f : logs.listFiles()) {
				output += new String(Files.readAllBytes(f.toPath()), "UTF-8");
			}
		}
	}

	@AfterClass
	public static void removeHome() throws Exception {
		deleteWalkedTree(home);
	}

	@Test
	public void rbmModuleStartsTheHostAndStopsIt() {
		// The marker from Child.main lists the flags and ports the module set as system
		// properties.
		assertTrue(output, output.contains("module started: true, RBMAGENT=true, mainserver.port=5001, webserver.port=9790"));
		assertTrue(output, output.contains("stand-in RBM host started") && output.contains("with arguments [RBM, true, RBMAGENT, true]"));
		assertTrue(output, output.contains("stand-in RBM host stopped"));
	}

	@Test
	public void collectorWritesTheSequenceRegressionAndScriptFiles() throws Exception {
		assertTrue(output, output.contains("collector files written"));
		Element seq = root("projects/rbmsuite/conf/Sequence/template/wfsequencefiles/RBMSEQ.xml");
		assertEquals("WEBSCRIPT-SEQUENCE", seq.getTagName());
		assertEquals("All", seq.getAttribute("RunScriptIndex"));
		Element script = (Element) seq.getElementsByTagName("Script").item(0);
		assertEquals("1", script.getAttribute("index"));
		assertEquals("login", script.getAttribute("name"));
		assertEquals("$PROJECTHOME/webscripts/login/login.wcs", script.getAttribute("path"));

		Element reg = root("conf/regressiondetails.xml");
		Element regression = (Element) reg.getElementsByTagName("regression").item(0);
		assertEquals("RBMSEQ", regression.getAttribute("sequencename"));
		assertEquals("rbmsuite", regression.getAttribute("suitename"));
		assertEquals("WFT", regression.getAttribute("testtype"));
		// The Java literal holds a single backslash, so the expected value is dot, backslash,
		// regression.
		assertEquals(".\\regression", ((Element) regression.getElementsByTagName("clientdetails").item(0)).getAttribute("cmdhome"));
		assertEquals("Once Only", ((Element) regression.getElementsByTagName("scheduledetails").item(0)).getAttribute("schedule-type"));

		assertEquals(SCRIPT, new String(Files.readAllBytes(new File(home, "projects/rbmsuite/webscripts/login/login.wcs").toPath()), "UTF-8"));
		assertEquals("<map/>", new String(Files.readAllBytes(new File(home, "projects/rbmsuite/webscripts/login/login.map").toPath()), "UTF-8"));
		// Child.main called saveFile with ../outside; the file must not appear one level above
		// webscripts.
		assertFalse("script saved outside the webscripts folder", new File(home, "projects/rbmsuite/outside.wcs").exists());
	}

	/**
	 * Parses an XML file under home and returns its root element.
	 */
	private static Element root(String path) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(home, path)).getDocumentElement();
	}

	/**
	 * Child JVM: starts the modules of conf/modules.conf named RBM as the agent does and stops it,
	 * then runs the RBM collector until its files are written (the playback itself needs Windows).
	 */
	public static class Child {
		public static void main(String[] args) throws Exception {
			Starter.startModules("RBM");
			long until = System.currentTimeMillis() + 20000;
			// Polls every 100 ms for up to 20 seconds until Starter reports the module as started.
			while (!Starter.isStarted() && System.currentTimeMillis() < until) {
				Thread.sleep(100);
			}
			System.out.println("module started: " + Starter.isStarted() + ", RBMAGENT=" + System.getProperty("RBMAGENT") + ", mainserver.port="
					+ System.getProperty("mainserver.port") + ", webserver.port=" + System.getProperty("webserver.port"));
			Starter.shutdownModule("RBM");
			// Half a second for the shutdown to finish before the collector runs.
			Thread.sleep(500);

			final Hashtable<Object, Object> config = new Hashtable<Object, Object>();
			config.put("mid", "201");
			config.put("locid", "1");
			config.put("script", "login");
			// Script and map content travel URL-encoded in the config.
			config.put("scriptcontent", URLEncoder.encode(SCRIPT, "UTF-8"));
			config.put("scriptmapcontent", URLEncoder.encode("<map/>", "UTF-8"));
			config.put("dctimeout", "1000");
			// The collection runs on a daemon thread, so main can poll for the files and exit
			// without waiting for the playback.
			Thread dc = new Thread(() -> ObjectHolder.getDCInstance("RBM").startDatacollection(config));
			dc.setDaemon(true);
			dc.start();
			File seq = new File("projects/rbmsuite/conf/Sequence/template/wfsequencefiles/RBMSEQ.xml");
			File reg = new File("conf/regressiondetails.xml");
			until = System.currentTimeMillis() + 15000;
			// Polls up to 15 seconds until both files have content; length is 0 while a file does
			// not exist.
			while (!(seq.length() > 0 && reg.length() > 0) && System.currentTimeMillis() < until) {
				Thread.sleep(100);
			}
			// A further 200 ms after both files have content before the child checks them.
			Thread.sleep(200);
			// A script name that climbs out of the folder, which the parent test checks produced
			// no file.
			new RBMDataCollector().saveFile("../outside", "wcs", "x");
			System.out.println(seq.length() > 0 && reg.length() > 0 ? "collector files written" : "collector files missing");
			// Exits explicitly so the child ends even though the collection thread and module
			// threads may still be running.
			System.exit(0);
		}
	}
}
