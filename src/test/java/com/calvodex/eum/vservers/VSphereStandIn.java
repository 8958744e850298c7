package com.calvodex.eum.vservers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

/**
 * Test helper: builds the vSphere stand-in (stubs/vsphere, a Go launcher over Debian's govmomi
 * simulator library) once per JVM and runs it on a free port of 127.0.0.1 with a fixed login.
 */
public class VSphereStandIn implements AutoCloseable {

	public static final String USER = "root";
	public static final String PASSWORD = "vmw-secret";

	private static File binary;

	private final Process process;
	public final int port;

	/** model "esx" (a standalone host with 2 VMs) or "vpx" (a vCenter: 1 datacenter, a cluster of 3 hosts with a resource pool, 1 standalone host). */
	public VSphereStandIn(String model) throws Exception {
		// Port 0 lets the process choose. The real port is read from its first output line, and
		// close() closes this stdin first.
		ProcessBuilder pb = new ProcessBuilder(build().getPath(), "-model", model, "-port", "0", "-user", USER,
				"-pass", PASSWORD, "-watch-stdin");
		// build() has already run in the arguments above, so binary is set here. Each model gets
		// its own stderr log.
		pb.redirectError(new File(binary.getParentFile(), model + "-stderr.log"));
		process = pb.start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		String line = out.readLine();
		if (line == null || !line.startsWith("LISTENING 127.0.0.1:")) {
			process.destroy();
			throw new IOException("vSphere stand-in did not start: " + line);
		}
		port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim());
	}

	/**
	 * Synchronized and cached, so the build runs at most once per JVM. A failed build leaves
	 * binary null and the next call tries again.
	 */
	private static synchronized File build() throws Exception {
		if (binary != null) {
			return binary;
		}
		File dir = new File(System.getProperty("java.io.tmpdir"), "eum-vsphere-standin");
		dir.mkdirs();
		File bin = new File(dir, "vsphere-sim");
		ProcessBuilder pb = new ProcessBuilder("go", "build", "-o", bin.getAbsolutePath(), ".");
		pb.directory(new File("stubs/vsphere"));
		Map<String, String> env = pb.environment();
		// GOPATH mode against the packaged sources under /usr/share/gocode, with a private cache.
		// GOFLAGS from the environment is cleared and cgo is off.
		env.put("GO111MODULE", "off");
		env.put("GOPATH", "/usr/share/gocode");
		env.put("GOCACHE", new File(dir, "go-cache").getAbsolutePath());
		env.put("GOFLAGS", "");
		env.put("CGO_ENABLED", "0");
		pb.redirectErrorStream(true);
		File log = new File(dir, "build.log");
		pb.redirectOutput(log);
		int rc = pb.start().waitFor();
		if (rc != 0) {
			throw new IOException("go build of stubs/vsphere failed (" + rc + "), see " + log);
		}
		binary = bin;
		return bin;
	}

	@Override
	public void close() throws Exception {
		process.getOutputStream().close();
		process.destroy();
		// close() returns only after the process has ended.
		process.waitFor();
	}
}
