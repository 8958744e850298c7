package com.calvodex.eum.agent.util;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.net.InetAddress;
import java.util.Properties;

/**
 * The agent's identity and central server settings, read from ${eum.home}/conf/serveragent.config
 * (eum.home defaults to "."). The server URLs are built as pROTOCOL://host:port followed by one of
 * the path fields. Periods are in milliseconds. Defaults point at localhost only.
 */
public class ServerAgentConstants {

	private static final String module = "AGENT";

	/** Identity value of an agent that has not registered yet. */
	private static final String UNREGISTERED = "SITE24X7";

	/** Register agent path. */
	public static String ra_url = "/plus/RegisterAgent";
	/** Probe configuration request path. */
	public static String pcr_url = "/plus/ProbeConfigRequest";
	/** Report upload path. */
	public static String fc_url = "/plus/FileCollector";
	/** Heartbeat path. */
	public static String su_url = "/plus/StatusUpdater";
	/** Plugin status path. */
	public static String pu_url = "/plus/PluginUpdater";
	/** Download path. */
	public static String dr_url = "/plus/DownloadRecorder";
	/** Command reply and log upload path. */
	public static String dah_url = "/plus/DataAgentHandler";

	/** Scheme of the central server, "http" or "https". */
	public static String pROTOCOL = "https";
	/** Host and port tried when the heartbeat to the main server fails. */
	public static String sECONDARY_HOST = "localhost";
	public static String sECONDARY_PORT = "443";

	/** Upload period, in milliseconds. */
	public static long pROBE_SERVER_POLLTIME = 60000L;
	/** Heartbeat period, in milliseconds. */
	public static long PROBE_STATUS_UPDATE_TIME = 300000L;

	/**
	 * The static block below replaces this value and the field defaults above, because it runs
	 * after them in text order.
	 */
	private static Properties agentConfig = new Properties();
	private static String serverHost = "localhost";
	private static int serverPort = 443;
	private static String wmsParams = "";
	private static String agentVersion = null;

	static {
		agentConfig = readConfig();
		applyConfig();
	}

	private static String getConfPath(String fileName) {
		return System.getProperty("eum.home", ".") + File.separator + "conf" + File.separator + fileName;
	}

	private static Properties readFile(String path) {
		return ObjectHolder.readProperties(path);
	}

	private static Properties readConfig() {
		return readFile(getConfPath("serveragent.config"));
	}

	private static synchronized void saveConfig() {
		Util.updatePropertyFile(getConfPath("serveragent.config"), agentConfig);
	}

	private static String get(String key, String def) {
		String value = agentConfig.getProperty(key);
		// A blank or whitespace-only value counts as unset, and a set value is returned trimmed.
		if (value == null || value.trim().length() == 0) {
			return def;
		}
		return value.trim();
	}

	private static long getLong(String key, long def) {
		try {
			// The default goes through get as text, so one code path serves both set and unset
			// keys. A non-numeric value is logged and gives def.
			return Long.parseLong(get(key, "" + def));
		} catch (NumberFormatException e) {
			EUMLog.log(module, "[ ServerAgentConstants ] Invalid " + key + " : " + agentConfig.getProperty(key));
			return def;
		}
	}

	private static int getInt(String key, int def) {
		try {
			return Integer.parseInt(get(key, "" + def));
		} catch (NumberFormatException e) {
			EUMLog.log(module, "[ ServerAgentConstants ] Invalid " + key + " : " + agentConfig.getProperty(key));
			return def;
		}
	}

	/** Sets the server settings and paths from the current configuration. */
	private static void applyConfig() {
		pROTOCOL = get("PROTOCOL", "https").toLowerCase();
		serverHost = get("SERVER_HOST", "localhost");
		// This must follow the protocol line. A PROTOCOL of "HTTP" is lowercased first, so the
		// default port becomes 80.
		serverPort = getInt("SERVER_PORT", "http".equals(pROTOCOL) ? 80 : 443);
		// The secondary server defaults to the main one, so these two lines must stay after
		// serverHost and serverPort are set.
		sECONDARY_HOST = get("SECONDARY_HOST", serverHost);
		sECONDARY_PORT = get("SECONDARY_PORT", "" + serverPort);
		ra_url = get("RA_URL", "/plus/RegisterAgent");
		pcr_url = get("PCR_URL", "/plus/ProbeConfigRequest");
		fc_url = get("FC_URL", "/plus/FileCollector");
		su_url = get("SU_URL", "/plus/StatusUpdater");
		pu_url = get("PU_URL", "/plus/PluginUpdater");
		dr_url = get("DR_URL", "/plus/DownloadRecorder");
		dah_url = get("DAH_URL", "/plus/DataAgentHandler");
		pROBE_SERVER_POLLTIME = getLong("PROBE_SERVER_POLLTIME", 60000L);
		PROBE_STATUS_UPDATE_TIME = getLong("PROBE_STATUS_UPDATE_TIME", 300000L);
	}

	/** The live configuration; changes are saved by setAgentConfig. */
	public static Properties getAgentConfig() {
		// Edits made through setProperty show up at once in the get-based methods. The fields set
		// by applyConfig change only after setAgentConfig.
		return agentConfig;
	}

	/** Replaces the configuration, saves it to conf/serveragent.config and applies it. */
	public static synchronized void setAgentConfig(Properties config) {
		// A null config keeps the current one, but it is still saved and applied again.
		if (config != null) {
			agentConfig = config;
		}
		saveConfig();
		applyConfig();
	}

	// ---------------------------------------------------------------- identity

	public static String getCustomerID() {
		return get("CUSTOMERID", "");
	}

	/** The agent key; "SITE24X7" until the agent has registered. */
	public static String getMonAgentID() {
		return get("MONAGENTID", UNREGISTERED);
	}

	/** The agent's unique id; "SITE24X7" until the agent has registered. */
	public static String getAgentUniqueID() {
		return get("AGENTUID", UNREGISTERED);
	}

	public static int getCategory() {
		return getInt("CATEGORY", 0);
	}

	public static String getInstallServerMonitor() {
		return get("INSTALL_SERVER_MONITOR", null);
	}

	// ---------------------------------------------------------------- servers

	public static String getServerHost() {
		return serverHost;
	}

	public static int getServerPort() {
		return serverPort;
	}

	/** The push server as host[:port]; the central server when not set. */
	public static String getWmsServer() {
		// This is built on each call, so it follows the current serverHost and serverPort.
		return get("WMS_SERVER", serverHost + ":" + serverPort);
	}

	public static String getProductId() {
		return get("WMS_PRODUCTID", "");
	}

	public static String getWmsparams() {
		return wmsParams;
	}

	public static void setWmsparams(String params) {
		wmsParams = params == null ? "" : params;
	}

	/** The alarm-central base URL (scheme://host:port), or "" when not set. */
	public static String getAcUrl() {
		return get("AC_URL", "");
	}

	// ---------------------------------------------------------------- proxy

	public static boolean isProxyNeeded() {
		// Any value other than "true", in any case, means no proxy.
		return "true".equalsIgnoreCase(get("PROXY", "false"));
	}

	public static String getProxyHost() {
		return get("PROXY_HOST", "");
	}

	public static String getProxyPort() {
		return get("PROXY_PORT", "80");
	}

	public static String getProxyUser() {
		return get("PROXY_USERNAME", "");
	}

	public static String getProxyPwd() {
		return get("PROXY_PASSWORD", "");
	}

	// ---------------------------------------------------------------- agent details

	public static long getProbeServerPollTime() {
		return pROBE_SERVER_POLLTIME;
	}

	/** agent.version of conf/EUMServer.properties, or "" when not set. */
	public static synchronized String getAgentVersion() {
		if (agentVersion == null) {
			// The result is cached even when it is "", so later edits to the file are not seen.
			agentVersion = readFile(getConfPath("EUMServer.properties")).getProperty("agent.version", "").trim();
		}
		return agentVersion;
	}

	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			EUMLog.log(module, "[ ServerAgentConstants ] Unable to get the host name : " + e);
			return "localhost";
		}
	}

	public static String getLocalIpAddr() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			EUMLog.log(module, "[ ServerAgentConstants ] Unable to get the host address : " + e);
			return "127.0.0.1";
		}
	}

	/** OS name, version and architecture, e.g. Linux_6.1.0_aarch64 (no spaces, as it goes into URLs). */
	public static String getAgentOSDetails() {
		String details = System.getProperty("os.name", "") + "_" + System.getProperty("os.version", "") + "_"
				+ System.getProperty("os.arch", "");
		// Example: "Windows 10", "10.0", "amd64" gives Windows_10_10.0_amd64.
		return details.replace(' ', '_');
	}

	/** The OS family: Windows, Linux, or the os.name without spaces. */
	public static String getAgentPlatform() {
		String os = System.getProperty("os.name", "");
		if (os.startsWith("Windows")) {
			return "Windows";
		}
		if (os.startsWith("Linux")) {
			return "Linux";
		}
		return os.replace(' ', '_');
	}

	/** The agent's time zone id, or null when none is set. */
	public static String getAgentTimeZone() {
		return get("TIMEZONE", null);
	}

	/** Sets the time zone (null removes it); with persist the configuration file is saved. */
	public static synchronized void setAgentTimeZone(String tz, boolean persist) {
		if (tz == null || tz.trim().length() == 0) {
			// TIMEZONE is read straight from agentConfig by getAgentTimeZone, so the change shows
			// at once without applyConfig.
			agentConfig.remove("TIMEZONE");
		} else {
			agentConfig.setProperty("TIMEZONE", tz.trim());
		}
		if (persist) {
			saveConfig();
		}
	}
}
