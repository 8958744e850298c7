package com.calvodex.eum.net;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import com.calvodex.eum.TestSupport;

/**
 * Support of the network monitor tests: the eum.home the script jobs need, server processes, and
 * collector runs inside a new network namespace (where only loopback exists, so a "down" target
 * sends nothing out); free ports, commands and report attributes come from TestSupport.
 */
public class NetTestSupport extends TestSupport {

	/**
	 * Readies eum.home for jobs run through CmdExecutor: points webnms.rootdir (CmdExecutor's root
	 * outside site24x7 mode) at eum.home unless it is set, copies the scripts of the network
	 * monitors from home/site24x7scripts, and puts CmdExecutor's native library under
	 * webnms.rootdir.
	 */
	public static synchronized File scriptHome() throws Exception {
		// eum.home must be set. It is made absolute so that a webnms.rootdir taken from it does
		// not depend on the working directory.
		File home = new File(System.getProperty("eum.home")).getAbsoluteFile();
		// An existing webnms.rootdir is kept.
		if (System.getProperty("webnms.rootdir") == null) {
			System.setProperty("webnms.rootdir", home.getPath());
		}
		// Scripts are looked up under eum.home (traceroute) or webnms.rootdir (ping with useJNI).
		for (String root : new String[] { home.getPath(), System.getProperty("webnms.rootdir") }) {
			// If both roots are the same directory, the second copy simply replaces the first.
			File scripts = new File(root, "site24x7scripts");
			scripts.mkdirs();
			for (String script : new String[] { "executePing.sh", "executeTraceroute.sh" }) {
				// The source path is relative, so tests must run from the project root.
				Files.copy(new File("home/site24x7scripts", script).toPath(), new File(scripts, script).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		installNativeLauncher(new File(System.getProperty("webnms.rootdir"), "lib/native/jniexec-64.so"));
		return home;
	}

	/**
	 * Starts a server process and waits until it accepts connections on host:port.
	 */
	public static Process startServer(String host, int port, String... command) throws Exception {
		File log = File.createTempFile("netserver", ".log");
		log.deleteOnExit();
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		// Up to 100 tries 100 ms apart, about 10 s. The loop stops early if the process has
		// exited, and the exception then carries its output.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket(host, port).close();
				return p;
			} catch (Exception notYet) {
				if (!p.isAlive()) {
					break;
				}
				Thread.sleep(100);
			}
		}
		// The process is stopped so that it does not outlive the failed start.
		p.destroy();
		throw new IllegalStateException(Arrays.asList(command) + " did not start: " + new String(Files.readAllBytes(log.toPath())));
	}

	/**
	 * Runs one collection of monitor type mt in a new JVM inside a new network namespace with
	 * only the loopback interface up (after the shell commands of setup, if any) and returns its
	 * xmlResponse.
	 */
	public static String collectInNewNetns(String setup, String mt, String... keyValues) throws Exception {
		// The java command becomes sh's $0 and $@. The && chain means a failing setup stops before
		// java runs. exec replaces the shell, so the output and exit status are the JVM's own.
		List<String> prefix = Arrays.asList("unshare", "-n", "sh", "-c", "ip link set lo up && " + (setup == null ? "" : setup + " && ") + "exec \"$0\" \"$@\"");
		return collectInNewJvm(prefix, new ArrayList<String>(), mt, keyValues).get(0);
	}

	/**
	 * Runs collections of monitor type mt, one per config (key=value strings), one after the other
	 * in a new JVM started with the given JVM options (behind the command prefix, if any), and
	 * returns their xmlResponses.
	 */
	public static List<String> collectInNewJvm(List<String> prefix, List<String> jvmOptions, String mt, String[]... configs) throws Exception {
		List<String> cmd = new ArrayList<String>(prefix);
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-Deum.home=" + System.getProperty("eum.home"));
		// Falls back to eum.home, as scriptHome does.
		cmd.add("-Dwebnms.rootdir=" + System.getProperty("webnms.rootdir", System.getProperty("eum.home")));
		cmd.addAll(jvmOptions);
		cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), NetTestSupport.class.getName(), mt));
		for (String[] config : configs) {
			// Each config begins with "--", which is how main splits the arguments.
			cmd.add("--");
			cmd.addAll(Arrays.asList(config));
		}
		String out = run(cmd.toArray(new String[0]));
		List<String> xmls = new ArrayList<String>();
		// Each response runs from "<?xml" up to the END marker. Log output before or between the
		// responses is skipped.
		for (int i = out.indexOf("<?xml"); i >= 0; i = out.indexOf("<?xml", i + 1)) {
			xmls.add(out.substring(i, out.indexOf(END, i)));
		}
		return xmls;
	}

	/**
	 * Printed after every response. The leading newline keeps it off the XML's last line.
	 */
	private static final String END = "\n===END===";

	/**
	 * Child side of collectInNewJvm: mt -- key=value... [-- key=value...] → prints each
	 * collection's xmlResponse.
	 */
	public static void main(String[] args) throws Exception {
		Hashtable config = null;
		// i runs up to args.length so that the last config is also collected. The first "--" only
		// creates an empty config, because config is still null then.
		for (int i = 1; i <= args.length; i++) {
			if (i == args.length || args[i].equals("--")) {
				if (config != null) {
					System.out.println(com.calvodex.eum.agent.util.ObjectHolder.getDCInstance(args[0]).startDatacollection(config).get("xmlResponse") + END);
				}
				config = new Hashtable();
			} else {
				// The split is at the first '=', so values may contain '='.
				config.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
			}
		}
		// Exits even if collector threads are still running.
		System.exit(0);
	}

	public static Hashtable config(String... keyValues) {
		Hashtable config = new Hashtable();
		// Keys and values alternate. An odd count ends in ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keyValues.length; i += 2) {
			config.put(keyValues[i], keyValues[i + 1]);
		}
		return config;
	}
}
