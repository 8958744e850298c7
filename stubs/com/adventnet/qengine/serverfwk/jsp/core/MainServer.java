/*
 * Stand-in for the outside QEngine real-browser-monitoring server (the RBM host program), which no
 * registry serves: it only records and logs that the host was started and told to shut down; no
 * RBM server runs behind it.
 */
package com.adventnet.qengine.serverfwk.jsp.core;

import java.util.Arrays;
import java.util.Date;
import java.util.logging.Logger;

public class MainServer {

	private static final Logger LOG = Logger.getLogger("RBM");

	private static volatile long startedAt = -1;

	private static volatile long stoppedAt = -1;

	private MainServer() {
	}

	/** Records the start with its arguments (name/value pairs such as "RBM", "true") and returns. */
	public static void main(String[] args) {
		startedAt = System.currentTimeMillis();
		stoppedAt = -1;
		LOG.info("[ MainServer ] stand-in RBM host started at " + new Date(startedAt) + " with arguments "
				+ (args == null ? "[]" : Arrays.toString(args)) + "; port " + System.getProperty("mainserver.port"));
	}

	/** Records the shutdown request. */
	public static void notifyShutDown() {
		stoppedAt = System.currentTimeMillis();
		if (startedAt < 0) {
			LOG.info("[ MainServer ] shutdown notified, but the RBM host was never started");
		} else {
			LOG.info("[ MainServer ] stand-in RBM host stopped at " + new Date(stoppedAt) + " after "
					+ (stoppedAt - startedAt) + " ms");
		}
	}
}
