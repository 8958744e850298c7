/*
 * Owns the two static task schedulers of the agent and starts its server-facing work:
 * configuration fetch or registration, alarm configuration, and plugin download or update tasks.
 * startServer picks the first task from the monitor agent id, sendData runs registration or metric
 * sending on the calling thread, and shutDown notifies the tray and, for a real agent id, sends a
 * server-down report. The static plugin helpers queue their tasks on the communication scheduler,
 * so they rely on an instance having been constructed first. Platform checks read the
 * sun.arch.data.model and os.name system properties.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.schedulingframework.ScheduleManager;
import com.calvodex.eum.agent.startup.AMUtilsTrayIcon;
import com.calvodex.eum.agent.startup.ServerInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.concurrent.ScheduledFuture;

public class ServerCommunicationService implements ServerInterface {

	static ScheduleManager scheduler = null;
	static ScheduleManager alertScheduler = null;
	private static final int COMMSERVICE_MAX_THREAD = 10;
	private static final int ALERT_SERVICE_MAX_THREAD = 10;
	private static String module = "AGENT";
	public boolean isStarted = false;

	/**
	 * Each construction replaces both static schedulers, so the static getters return whatever the
	 * latest instance created.
	 */
	public ServerCommunicationService() {
		scheduler = new ScheduleManager(COMMSERVICE_MAX_THREAD);
		alertScheduler = new ScheduleManager(ALERT_SERVICE_MAX_THREAD);
	}

	public static ScheduleManager getCommunicationScheduler() {
		return scheduler;
	}

	public static ScheduleManager getAlertScheduler() {
		return alertScheduler;
	}

	public void sendData(int operation) {
		// 1001: registration, 1002: metric data; other codes are ignored
		if (operation == 1001) {
			new RegisterAgent().remoteConnection();
		} else if (operation == 1002) {
			new MetricDataSender().remoteConnection();
		}
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}

	/**
	 * Method will send shutdown message to tray and server
	 */
	@Override
	public void shutDown() {
		EUMLog.log("ServerCommunicationServcie : Shutdown Called ..................");
		try {
			AMUtilsTrayIcon.sendMessageToTray("shutdown");
		} catch (Throwable e) {
			e.printStackTrace();
		}
		String locationid = ServerAgentConstants.getAgentUniqueID();
		// Placeholder ids SITE24X7 and SITE24X7NEW skip the server-down message; only the tray is
		// told.
		if (locationid != null && !locationid.equals("SITE24X7") && !locationid.equals("SITE24X7NEW")) {
			String report = Util.getServerDownXml(locationid, locationid);
			Boolean isSendImediate = true;
			new MetricDataSender(isSendImediate, report).remoteConnection();
			try {
				// Holds the shutdown thread for 3 seconds after the send call before logging
				// completion.
				Thread.sleep(3000L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		EUMLog.log(module, "ServerCommunicationServcie : Shutdown Message Sent to Server ..................");
	}

	@Override
	public void startServer(String[] args) throws Exception {
		// An agent that already has a real id fetches its configuration after 1 second; one still
		// on a placeholder id registers instead.
		if ((!"SITE24X7".equals(ServerAgentConstants.getMonAgentID()))
				&& (!"SITE24X7NEW".equals(ServerAgentConstants.getMonAgentID()))) {
			getConfigData(1);
		} else {
			scheduler.scheduleTask(new RegisterAgent(), 1 * 1000L, 0L);
		}
		// Alarm central: the alarm configuration is fetched once when its URL is set.
		if (ServerAgentConstants.getAcUrl().length() > 0) {
			alertScheduler.scheduleTask(new AlarmConfigReceiver(), 1 * 1000L, 0L);
		}
		isStarted = true;
	}

	public void getConfigData(int delayInSecs) {
		try {
			// delayInSecs is multiplied as an int, so getConfigData(1) schedules after 1000 ms.
			scheduler.scheduleTask(new ConfigDataReceiver(), delayInSecs * 1000, 0L);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Schedules Browser Plugin Updator
	 */
	public static void initiatePluginsUpdater() {
		// Only categories 4 and 5 run plugin updates; other categories return without scheduling.
		if (ServerAgentConstants.getCategory() == 4
				|| ServerAgentConstants.getCategory() == 5) {
			try {
				getCommunicationScheduler().scheduleTask(new PluginUpdater(true), 0L, -1L);
				// The periodic updater starts after 180000 ms and repeats at the probe poll time,
				// and only when the OPM module is loaded; its future is kept on ObjectHolder.
				if (ObjectHolder.getModules().containsKey(ObjectHolder.getpluginModules().getProperty("OPM.moduleName"))) {
					ScheduledFuture<?> sfuture = getCommunicationScheduler().scheduleTask(new PluginUpdater(),
							180000L, ServerAgentConstants.pROBE_SERVER_POLLTIME);
					ObjectHolder.getInstance().setPluginTask(sfuture);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Schedules the RealBrowser plugin download if it is missing, and the RBM plugin updator.
	 */
	public static void downLoadRBMPlugin() {
		try {
			String realBrowserHome = getRbmPath();
			if (realBrowserHome != null && !realBrowserHome.isEmpty()) {
				// Non-64-bit JVMs never download; they only get updator code 9 after 10 seconds.
				if (!(System.getProperty("sun.arch.data.model").equals("64"))) {
					EUMLog.log("default", "ServerCommunicationServcie : downloadPlugin : realbrowser not supported");
					scheduler.scheduleTask(new RBMPluginUpdator(9),
							10 * 1000L, 0L);
				} else if (System.getProperty("sun.arch.data.model").equals("64") && !(new File(realBrowserHome).exists())) {
					scheduler.scheduleTask(new DataDownloader("1600", true), 1 * 1000L, 0L);
					scheduler.scheduleTask(new RBMPluginUpdator(4), 10 * 1000L, 0L);
					EUMLog.log("default", "ServerCommunicationServcie : downloadPlugin : need to download");
				} else {
					EUMLog.log("default", "ServerCommunicationServcie : downloadPlugin : already downloaded ");
					scheduler.scheduleTask(new RBMPluginUpdator(1), 10 * 1000L, 0L);
				}
			} else {
				EUMLog.log("default", "ServerCommunicationServcie : downloadPlugin : not supported ");
				scheduler.scheduleTask(new RBMPluginUpdator(9), 10 * 1000L, 0L);
			}
		} catch (Exception e) {
			EUMLog.log("default", "ServerCommunicationServcie : RBMdownloadPlugin : some problem in initiating downloading plugin task ");
			e.printStackTrace();
		}
	}

	public static String getRbmPath() {
		// Always ends with a separator, e.g. eum.home/RealBrowser/firefoxv38/.
		return new StringBuilder(System.getProperty("eum.home"))
		.append(File.separator).append("RealBrowser").append(File.separator).append("firefoxv38").append(File.separator).toString();
	}

	public static boolean isLinux() {
		return System.getProperty("os.name").contains("Linux");
	}

	public static void setPermission(String path) {
		try {
			if (isLinux()) {
				EUMLog.log("default", "ServerCommunicationServcie : going to provide permission to path " + path);
				Process process = null;
				// Starts chmod -R 755 without waiting for it or reading its exit code; on
				// non-Linux systems nothing runs.
				process = Runtime.getRuntime().exec(new String[] { "chmod", "755", "-R", path });
			}
		} catch (Exception e) {
			EUMLog.log("default", "ServerCommunicationServcie : problem while providing permission  " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Schedules Plugin Updater
	 */
	public static void downloadPlugin(String pluginCode) {
		try {
			// A pluginCode with no ".homeDir" property makes new File(null) throw, which lands in
			// the catch and schedules nothing.
			if (!new File(ObjectHolder.getpluginModules().getProperty(pluginCode + ".homeDir")).exists()
					&& (System.getProperty("sun.arch.data.model").equals("64"))) {
				scheduler.scheduleTask(new DataDownloader("1500", true), 1 * 1000L, 0L);
			} else {
				scheduler.scheduleTask(new PluginUpdater(9), 1 * 1000L, 0L);
			}
		} catch (Exception e) {
			EUMLog.log("default", "ServerCommunicationServcie : downloadPlugin : some problem in initiating downloading plugin task ");
			e.printStackTrace();
		}
	}
}
