package com.calvodex.eum.agent.util;

import com.calvodex.eum.agent.commframework.AgentExecutor;
import com.calvodex.eum.agent.commframework.MonitorConfDetails;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.schedulingframework.ScheduleManager;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.logging.Logger;

/**
 * Holds the agent's shared objects and settings: the run mode flags, the schedule managers, the
 * monitor configuration cache, the monitor type to collector table and the settings read from
 * conf/EUMServer.properties, conf/modules.conf and conf/PluginModules.conf under eum.home.
 */
public class ObjectHolder {

	private static final String module = "AGENT";

	/** The newest request ids are kept up to this count; older ones are dropped first. */
	private static final int MAX_REQUEST_IDS = 500;

	/** Monitor type to the fully qualified class name of its collector. */
	public static Map<String, String> classes = new HashMap<String, String>();

	/** Monitor types whose discovery is done by a different class than their data collection. */
	private static Map<String, String> discoveryClasses = new HashMap<String, String>();

	/** Plugin code to its status ("true" = running). */
	public static Map<String, String> pollerStatus = new Hashtable<String, String>();

	static {
		// Keys are matched exactly, case included. Several types share one collector class:
		// HOMEPAGE and SCREENSHOT, and MAIL, SMTP, POP and IMAP.
		String p = "com.calvodex.eum.";
		classes.put("URL", p + "url.datacollection.URLDataCollector");
		classes.put("URL-SEQ", p + "url.datacollection.URLSequenceDataCollector");
		classes.put("HOMEPAGE", p + "wpa.datacollection.GeckoDataCollector");
		classes.put("SCREENSHOT", p + "wpa.datacollection.GeckoDataCollector");
		classes.put("REALBROWSER", p + "realbrowser.datacollection.RealBrowserDataCollector");
		classes.put("RBM", p + "rbm.datacollection.RBMDataCollector");
		classes.put("PING", p + "ping.datacollection.PingDataCollector");
		classes.put("PORT", p + "port.datacollection.PortDataCollector");
		classes.put("DNS", p + "dns.datacollection.DNSDataCollector");
		classes.put("SSL_CERT", p + "sslceritificate.datacollection.SSLCertificateDataCollector");
		classes.put("TRACEROUTE", p + "traceroute.datacollection.TraceRouteDataCollector");
		classes.put("LDAP", p + "ldap.datacollection.LDAPServerDataCollector");
		classes.put("WEBSITEDEFACEMENT", p + "websitedefacement.datacollection.WebsiteDefacementDataCollector");
		classes.put("MAIL", p + "mail.datacollection.MailServerDataCollector");
		classes.put("SMTP", p + "mail.datacollection.MailServerDataCollector");
		classes.put("POP", p + "mail.datacollection.MailServerDataCollector");
		classes.put("IMAP", p + "mail.datacollection.MailServerDataCollector");
		classes.put("PROBE", p + "selfmonitor.datacollection.ProbeDataCollector");
		classes.put("SERVER", p + "servermonitor.datacollection.LinuxDatacollector");
		classes.put("VMWAREVM", p + "vservers.vmware.datacollection.VMWareVMDataCollector");
		classes.put("VCENTER", p + "vservers.vcenter.datacollection.VCenterPoller");
		classes.put("ESX", p + "vservers.esx.datacollection.VMWareESXDataCollector");
		classes.put("AWS", p + "aws.datacollection.AmazonMainDataCollector");
		classes.put("EC2", p + "aws.ec2.datacollection.EC2InstanceDataCollector");
		classes.put("RDS", p + "aws.rds.datacollection.RDSInstanceDataCollector");
		classes.put("REDIS", p + "redis.datacollection.RedisEUMDataCollector");
		classes.put("MYSQL", p + "mysql.datacollection.MySqlEUMDataCollector");
		classes.put("MEMCACHED", p + "memcache.datacollection.MemCacheEUMDataCollector");
		classes.put("CASSANDRA", p + "cassandra.datacollection.CassandraEUMDataCollector");
		classes.put("RABBITMQ", p + "rabbitmq.datacollection.RabbitMQAgentDC");
		classes.put("GLASSFISH", p + "glassfish.datacollection.GFDataCollector");
		classes.put("TCSERVER", p + "vfabrictcserver.datacollection.VFabricTCServerDataCollector");

		// IMAP has no entry here, so getDiscoveryInstance uses its classes entry.
		discoveryClasses.put("MAIL", p + "mail.datacollection.SMTPDataCollector");
		discoveryClasses.put("SMTP", p + "mail.datacollection.SMTPDataCollector");
		discoveryClasses.put("POP", p + "mail.datacollection.POP3DataCollector");
	}

	private static ObjectHolder instance = null;

	/**
	 * Read once when the class loads. Later changes to the system properties are not seen, only
	 * the setters below.
	 */
	private static boolean site24x7 = "true".equalsIgnoreCase(System.getProperty("site24x7"));
	private static boolean probe = "true".equalsIgnoreCase(System.getProperty("agent.probe"));
	private static URLClassLoader urlClassLoader = null;
	private static String[] pollerNetworkCheckUrls = null;
	private static boolean ppmUpdationCheck = false;
	private static String errorMessage = null;
	private static volatile long serverAgentTimeDiff = 0;
	private static Properties mailServerProps = null;
	private static String agentName = null;
	private static String agentIP = null;

	private static int threadPoolSize = 100;
	private static int failedDataLimit = -1;
	private static boolean threadPoolFromConf = true;

	static {
		// This block runs after the field initializers above it, in text order, so it overwrites
		// their defaults. A missing or unparsable value keeps 100 and -1.
		Properties props = readProperties(getConfPath("EUMServer.properties"));
		threadPoolSize = parseInt(props.getProperty("agent.threadpoolsize"), 100);
		failedDataLimit = parseInt(props.getProperty("agent.savefaileddata"), -1);
		// Only "false" (trimmed, any case) turns the pool off. A missing key keeps it on.
		threadPoolFromConf = !"false".equalsIgnoreCase(props.getProperty("agent.threadpool", "").trim());
	}

	private MonitorConfDetails monitorConfDetails = null;
	private ScheduleManager dcScheduleManager = null;
	private ScheduleManager serialDCScheduleManager = null;
	private ScheduleManager taskSuspendScheduleManager = null;
	private ScheduleManager statusUpdateScheduleManager = null;
	private ScheduleManager failedReportSenderScheduleManager = null;
	private Map<String, ScheduleManager> amScheduleManagers = new HashMap<String, ScheduleManager>();
	/**
	 * Copied once, when the single instance is created.
	 */
	private boolean threadPollNeeded = threadPoolFromConf;
	private boolean failedReportSenderTaskInitiated = false;
	private ScheduledFuture<?> pluginTask = null;
	private Queue<Integer> requestIds = new ConcurrentLinkedQueue<Integer>();

	private ObjectHolder() {
	}

	public static synchronized ObjectHolder getInstance() {
		if (instance == null) {
			instance = new ObjectHolder();
		}
		return instance;
	}

	private static String getHome() {
		return System.getProperty("eum.home", ".");
	}

	private static String getConfPath(String fileName) {
		return getHome() + File.separator + "conf" + File.separator + fileName;
	}

	private static int parseInt(String value, int def) {
		try {
			// A null value throws here and gives def, as does any text that is not an int. " 42 "
			// gives 42.
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return def;
		}
	}

	// ---------------------------------------------------------------- run mode

	public static boolean isSite24x7() {
		return site24x7;
	}

	public static void setSite24x7(boolean value) {
		site24x7 = value;
	}

	public static boolean isProbe() {
		return probe;
	}

	public static void setProbe(boolean value) {
		probe = value;
	}

	// ---------------------------------------------------------------- files and class loading

	/** Loads a properties file; a missing or unreadable file gives empty Properties. */
	public static Properties readProperties(String path) {
		Properties props = new Properties();
		InputStream in = null;
		try {
			File f = new File(path);
			// A missing file gives empty Properties without a log entry.
			if (f.isFile()) {
				in = new FileInputStream(f);
				props.load(in);
			}
		} catch (Exception e) {
			EUMLog.log(module, "[ ObjectHolder ] Unable to read " + path + " : " + e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		return props;
	}

	/**
	 * The class loader for modules: the jars in ${eum.home}/lib, with this class's loader as
	 * parent. Built once and reused.
	 */
	public static synchronized URLClassLoader getUrlClassLoader() {
		if (urlClassLoader == null) {
			List<URL> urls = new ArrayList<URL>();
			File[] files = new File(getHome(), "lib").listFiles();
			if (files != null) {
				// listFiles has no fixed order, so sorting keeps the search order of the jars the
				// same on each start. The parent loader is asked first, so classes on the agent's
				// own class path win over the lib jars.
				Arrays.sort(files);
				for (File f : files) {
					if (f.isFile() && f.getName().toLowerCase().endsWith(".jar")) {
						try {
							urls.add(f.toURI().toURL());
						} catch (Exception e) {
							EUMLog.log(module, "[ ObjectHolder ] Skipping " + f + " : " + e);
						}
					}
				}
			}
			// The lib directory is listed only on the first call, so jars added later are not
			// seen.
			urlClassLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), ObjectHolder.class.getClassLoader());
		}
		return urlClassLoader;
	}

	/** The modules to start, read from conf/modules.conf on each call. */
	public static Properties getModules() {
		return readProperties(getConfPath("modules.conf"));
	}

	/** Saves the modules to conf/modules.conf. */
	public static synchronized void setModules(Properties modules) {
		if (modules == null) {
			modules = new Properties();
		}
		Util.updatePropertyFile(getConfPath("modules.conf"), modules);
	}

	/** The plugin module settings, read from conf/PluginModules.conf on each call. */
	public static Properties getpluginModules() {
		return readProperties(getConfPath("PluginModules.conf"));
	}

	/** The settings of conf/EUMServer.properties, read on each call. */
	public Properties getAgentProps() {
		return readProperties(getConfPath("EUMServer.properties"));
	}

	public static String[] getPollernetworkcheckurls() {
		return pollerNetworkCheckUrls;
	}

	public static void setPollernetworkcheckurls(String[] urls) {
		pollerNetworkCheckUrls = urls;
	}

	// ---------------------------------------------------------------- agent settings

	public static int getThreadPoolSize() {
		return threadPoolSize;
	}

	/** The new size applies to the data collection manager made by resetDcScheduleManager. */
	public static void setThreadPoolSize(int size) {
		threadPoolSize = size;
	}

	/** The number of failed reports to keep; -1 means no limit. */
	public static int getFailedDataLimit() {
		return failedDataLimit;
	}

	public static void setFailedDataLimit(int limit) {
		failedDataLimit = limit;
	}

	public static boolean getPpmUpdationCheck() {
		return ppmUpdationCheck;
	}

	public static void setPpmUpdationCheck(boolean check) {
		ppmUpdationCheck = check;
	}

	public static void setErrorMessage(String message) {
		errorMessage = message;
		EUMLog.log(module, "[ ObjectHolder ] Error : " + message);
	}

	/** Server time minus local time, in milliseconds. */
	public static long getServerAgentTimeDiff() {
		return serverAgentTimeDiff;
	}

	public static void setServerAgentTimeDiff(long diff) {
		serverAgentTimeDiff = diff;
	}

	public static Properties getMailServerProps() {
		return mailServerProps;
	}

	public static void setMailServerProps(Properties props) {
		mailServerProps = props;
	}

	/** The local host name ("localhost" if it cannot be found). */
	public static synchronized String getAgentName() {
		if (agentName == null) {
			try {
				// The name is cached only on success, so a failed lookup is tried again on the
				// next call.
				agentName = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				EUMLog.log(module, "[ ObjectHolder ] Unable to get the host name : " + e);
				return "localhost";
			}
		}
		return agentName;
	}

	/** The local IP address ("127.0.0.1" if it cannot be found). */
	public static synchronized String getAgentIP() {
		if (agentIP == null) {
			try {
				agentIP = InetAddress.getLocalHost().getHostAddress();
			} catch (Exception e) {
				EUMLog.log(module, "[ ObjectHolder ] Unable to get the host address : " + e);
				return "127.0.0.1";
			}
		}
		return agentIP;
	}

	public Logger getLogger(String name) {
		return Logger.getLogger(name);
	}

	// ---------------------------------------------------------------- collectors

	/** A new collector for the monitor type, or null if there is none. */
	public static DataCollectorInterface getDCInstance(String mt) {
		Object dc = newInstance(mt, classes.get(mt));
		if (dc != null && !(dc instanceof DataCollectorInterface)) {
			EUMLog.log(module, "[ ObjectHolder ] " + dc.getClass().getName() + " is not a data collector (mt " + mt + ")");
			return null;
		}
		return (DataCollectorInterface) dc;
	}

	/** A new discovery collector for the monitor type, or null if there is none. */
	public static DiscoveryInterface getDiscoveryInstance(String mt) {
		String className = discoveryClasses.get(mt);
		if (className == null) {
			className = classes.get(mt);
		}
		Object dc = newInstance(mt, className);
		if (dc != null && !(dc instanceof DiscoveryInterface)) {
			EUMLog.log(module, "[ ObjectHolder ] " + dc.getClass().getName() + " does not support discovery (mt " + mt + ")");
			return null;
		}
		return (DiscoveryInterface) dc;
	}

	private static Object newInstance(String mt, String className) {
		if (className == null) {
			EUMLog.log(module, "[ ObjectHolder ] No collector for monitor type " + mt);
			return null;
		}
		try {
			// Class.forName uses this class's own loader, not getUrlClassLoader. The class needs
			// an accessible no-argument constructor.
			return Class.forName(className).newInstance();
		} catch (Exception e) {
			EUMLog.log(module, "[ ObjectHolder ] Unable to create " + className + " for monitor type " + mt + " : " + e);
		} catch (LinkageError e) {
			EUMLog.log(module, "[ ObjectHolder ] Unable to load " + className + " for monitor type " + mt + " : " + e);
		}
		return null;
	}

	/**
	 * True when the monitor polls every minute: one_minute_monitoring is "1" and a pollinterval
	 * is set, as MonitorConfDetails schedules it.
	 */
	public boolean isOneMinutePollingEnabled(String mt, Hashtable cfg) {
		if (cfg == null) {
			return false;
		}
		// String.valueOf turns a missing value into "null", so there is no NullPointerException. A
		// value of " 1 " counts as "1".
		return "1".equals(String.valueOf(cfg.get("one_minute_monitoring")).trim()) && cfg.containsKey("pollinterval");
	}

	// ---------------------------------------------------------------- shared instances

	public synchronized MonitorConfDetails getMonitorConfDetails() {
		if (monitorConfDetails == null) {
			monitorConfDetails = new MonitorConfDetails();
		}
		return monitorConfDetails;
	}

	/** A new executor on every call; the caller sets its id. */
	public AgentExecutor getAgentExecutor() {
		return new AgentExecutor();
	}

	// ---------------------------------------------------------------- schedule managers

	/** The data collection manager, with getThreadPoolSize() threads. */
	public synchronized ScheduleManager getDCScheduleManager() {
		if (dcScheduleManager == null) {
			dcScheduleManager = new ScheduleManager(getThreadPoolSize());
		}
		return dcScheduleManager;
	}

	/** The same manager as getDCScheduleManager(). */
	public ScheduleManager getDcScheduleManager() {
		return getDCScheduleManager();
	}

	/** Replaces the data collection manager with a new one of getThreadPoolSize() threads. */
	public synchronized void resetDcScheduleManager() {
		// The previous manager is not shut down here, so tasks already scheduled on it keep
		// running there.
		dcScheduleManager = new ScheduleManager(getThreadPoolSize());
	}

	/** A one-thread manager, so its tasks run one after another. */
	public synchronized ScheduleManager getSerialDCScheduleManager() {
		if (serialDCScheduleManager == null) {
			// With one thread, a long task delays every task queued after it.
			serialDCScheduleManager = new ScheduleManager(1);
		}
		return serialDCScheduleManager;
	}

	public synchronized ScheduleManager getTaskSuspendScheduleManager() {
		if (taskSuspendScheduleManager == null) {
			taskSuspendScheduleManager = new ScheduleManager(1);
		}
		return taskSuspendScheduleManager;
	}

	public synchronized ScheduleManager getStatusUpdateScheduleManager() {
		if (statusUpdateScheduleManager == null) {
			statusUpdateScheduleManager = new ScheduleManager(1);
		}
		return statusUpdateScheduleManager;
	}

	public synchronized ScheduleManager getFailedReportSenderScheduleManager() {
		if (failedReportSenderScheduleManager == null) {
			failedReportSenderScheduleManager = new ScheduleManager(1);
		}
		return failedReportSenderScheduleManager;
	}

	/** One manager per application-manager server, for its data and report tasks. */
	public synchronized ScheduleManager getAMScheduleManager(String host, String port) {
		// The key is "host:port", so the same host on two ports gets two managers, each with 2
		// threads.
		String key = host + ":" + port;
		ScheduleManager manager = amScheduleManagers.get(key);
		if (manager == null) {
			manager = new ScheduleManager(2);
			amScheduleManagers.put(key, manager);
		}
		return manager;
	}

	// ---------------------------------------------------------------- instance state

	public boolean isThreadPollNeeded() {
		return threadPollNeeded;
	}

	public void setThreadPollNeeded(boolean needed) {
		threadPollNeeded = needed;
	}

	public boolean isFailedReportSenderTaskInitiated() {
		return failedReportSenderTaskInitiated;
	}

	public void setFailedReportSenderTaskInitiated(Boolean initiated) {
		// A null value counts as false.
		failedReportSenderTaskInitiated = initiated != null && initiated.booleanValue();
	}

	public ScheduledFuture<?> getPluginTask() {
		return pluginTask;
	}

	public void setPluginTask(ScheduledFuture<?> task) {
		pluginTask = task;
	}

	/** The ids of the server requests already handled, newest last. */
	public Queue<Integer> getRequestIds() {
		return requestIds;
	}

	public void addRequestIds(int id) {
		requestIds.add(Integer.valueOf(id));
		// Example: adding the 501st id removes the oldest one. size() walks the whole queue, which
		// here holds at most about 501 entries.
		while (requestIds.size() > MAX_REQUEST_IDS) {
			requestIds.poll();
		}
	}
}
