/*
 * Stand-in for the outside patch (PPM) installer library, which no registry serves: the shared
 * state of an installation, i.e. the home folder patches go to and the outcome of the last run.
 */
package com.adventnet.tools.update;

public class UpdateManagerUtil {

	private static volatile String homeDirectory = ".";

	/** -1 until an installation has run, then 0 for success or 1 for failure. */
	private static volatile int exitStatus = -1;

	private UpdateManagerUtil() {
	}

	public static void setHomeDirectory(String home) {
		homeDirectory = home == null ? "." : home;
	}

	public static String getHomeDirectory() {
		return homeDirectory;
	}

	public static int getExitStatus() {
		return exitStatus;
	}

	/** Set by the installer when it finishes. */
	public static void setExitStatus(int status) {
		exitStatus = status;
	}
}
