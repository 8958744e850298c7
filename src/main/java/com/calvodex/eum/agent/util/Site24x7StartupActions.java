/*
 * On startup, rewrites two property files in the conf folder under eum.home through Util: drops
 * the APPMANAGER and RBM entries from modules.conf and sets agent.threadpool to false in
 * EUMServer.properties.
 */
package com.calvodex.eum.agent.util;

import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.Properties;

public class Site24x7StartupActions {

	public static void init() {
		// Each step catches and prints its own exceptions, so a failure in the first still lets
		// the second run.
		updateModules();
		updateEUMProperties();

	}

	private static void updateModules() {
		try {
			String file = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "modules.conf";
			Properties prop = Util.getFileAsProperties(file);
			if (prop.containsKey("APPMANAGER")) {
				prop.remove("APPMANAGER");
			}
			if (prop.containsKey("RBM")) {
				prop.remove("RBM");
			}
			Util.updatePropertyFile(file, prop);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void updateEUMProperties() {
		try {
			String file = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "EUMServer.properties";
			Properties prop = Util.getFileAsProperties(file);
			prop.put("agent.threadpool", "false");
			Util.updatePropertyFile(file, prop);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String args[]) {
	}
}
