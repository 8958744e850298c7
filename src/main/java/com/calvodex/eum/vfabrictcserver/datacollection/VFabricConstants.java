/*
 * Holds JMX query data for collecting Catalina, JVM and Spring application metrics. Each metric
 * group has a list of MBean attribute names, an ObjectName pattern, a table title, the key
 * property that labels each row, and column headers. The headers start with a label column and in
 * several groups add columns that no attribute supplies, such as ratios, differences and
 * per-second rates. The three platform ObjectNames are built once, in the static initializer.
 */
package com.calvodex.eum.vfabrictcserver.datacollection;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class VFabricConstants {
	/**
	 * Set by the static initializer to the OperatingSystem, Memory and Threading MBeans; they are
	 * plain static fields, not final, and stay null if their construction throws.
	 */
	public static ObjectName os_oname = null;
	public static ObjectName mem_oname = null;
	public static ObjectName thread_oname = null;

	/**
	 * Four headers for two attributes: the label, one column per attribute, and Cache Hit Ratio,
	 * which has no attribute of its own.
	 */
	public static final String[] CACHE_ATTR = new String[] { "accessCount", "hitsCount" };
	/**
	 * The trailing ",*" makes this a property-list pattern, so it matches every Cache MBean
	 * whatever its other key properties; CACHE_CONTEXT names the key read from each match to label
	 * its row.
	 */
	public static final String CACHE_OBJECT_NAME = "Catalina:type=Cache,*";
	public static final String CACHE_TABLE_NAME = "Cache Details";
	public static final String CACHE_CONTEXT = "context";
	public static final String[] CACHE_DISPLAY_NAMES = new String[] { "Cache", "Access Count", "Hits Count", "Cache Hit Ratio" };

	public static final String[] MANAGER_ATTR = new String[] { "activeSessions", "sessionCreateRate", "processingTime" };
	public static final String MANAGER_OBJECT_NAME = "Catalina:type=Manager,*";
	public static final String MANAGER_TABLE_NAME = "Web Modules";
	public static final String MANAGER_CONTEXT = "context";
	public static final String[] MANAGER_DISPLAY_NAMES = new String[] { "Context", "Active Sessions", "Session Create Rate", "Average Response Time" };

	/**
	 * Six headers for two attributes: after the label and the raw count and time come Count Diff,
	 * Time Diff and Average GC Time, none of which is an MBean attribute.
	 */
	public static final String[] GC_ATTR = new String[] { "CollectionCount", "CollectionTime" };
	/**
	 * Matches each garbage collector MBean, one row per collector, labelled by its "name" key.
	 */
	public static final String GC_OBJECT_NAME = "java.lang:type=GarbageCollector,*";
	public static final String GC_TABLE_NAME = "Garbage Collector";
	public static final String GC_CONTEXT = "name";
	public static final String[] GC_DISPLAY_NAMES = new String[] { "Name", "Collection Count", "Collection Time", "Count Diff", "Time Diff", "Average GC Time" };

	/**
	 * Headers map one to one onto these four attributes after the Name label column.
	 */
	public static final String[] EXECUTOR_ATTR = new String[] { "activeCount", "maxThreads", "poolSize", "queueSize" };
	public static final String EXECUTOR_OBJECT_NAME = "Catalina:type=Executor,*";
	public static final String EXECUTOR_TABLE_NAME = "Executor Details";
	public static final String EXECUTOR_CONTEXT = "name";
	public static final String[] EXECUTOR_DISPLAY_NAMES = new String[] { "Name", "Active Count", "Max Threads", "Pool Size", "Queue Size" };

	public static final String[] GRP_ATTR = new String[] { "bytesReceived", "bytesSent", "errorCount", "processingTime", "requestCount" };
	public static final String GRP_OBJECT_NAME = "Catalina:type=GlobalRequestProcessor,*";
	public static final String GRP_TABLE_NAME = "Global Request Processor";
	public static final String GRP_CONTEXT = "name";
	public static final String[] GRP_DISPLAY_NAMES = new String[] { "Name", "Bytes Received", "Bytes Received Per Second" };

	/**
	 * The thirteen headers go well beyond these two attributes: they also cover the
	 * GlobalRequestProcessor counters and their per-second rates.
	 */
	public static final String[] THREADPOOL_ATTR = new String[] { "currentThreadCount", "currentThreadsBusy" };
	public static final String THREADPOOL_OBJECT_NAME = "Catalina:type=ThreadPool,*";
	public static final String THREADPOOL_TABLE_NAME = "Throughput";
	public static final String THREADPOOL_CONTEXT = "name";
	public static final String[] THREADPOOL_DISPLAY_NAMES = new String[] { "Name", "Bytes Received", "Bytes Sent", "Error", "Time", "Request", "Bytes Received Per Second",
			"Bytes Sent Per Second", "Error Count", "Processing Time", "Request Count", "Current Thread Count", "Current Threads Busy" };

	/**
	 * The names include the hyphens and "(ms)" suffixes exactly as the MBean exposes them. There
	 * are nine attributes and thirteen headers: one label, then each group of three attributes
	 * followed by its Failed Execution Ratio.
	 */
	public static final String[] APPCONTEXT_ATTR = new String[] { "GetBean-AverageExecutionTime(ms)", "GetBean-Executions", "GetBean-FailedExecutions",
			"GetBeansOfType-AverageExecutionTime(ms)", "GetBeansOfType-Executions", "GetBeansOfType-FailedExecutions", "GetBeanNamesForType-AverageExecutionTime(ms)",
			"GetBeanNamesForType-Executions", "GetBeanNamesForType-FailedExecutions" };
	public static final String APPCONTEXT_OBJECT_NAME = "spring.application:type=ApplicationContext,*";
	public static final String APPCONTEXT_TABLE_NAME = "Application Context";
	/**
	 * Unlike the single-string context fields, this holds two key names, a plain "name" and the
	 * domain-qualified application key.
	 */
	public static final String[] APPCONTEXT_CONTEXT = new String[] { "name", "spring.application:application" };
	public static final String[] APPCONTEXT_DISPLAY_NAMES = new String[] { "Application", "Get Bean Average Execution Time", "Get Bean Executions", "Get Bean Failed Executions",
			"Get Bean Failed Execution Ratio", "Get Bean Of Type Average Execution Time", "Get Bean Of Type Executions", "Get Bean Of Type Failed Executions",
			"Get Bean Of Type Failed Execution Ratio", "Get Bean Names For Type Average Execution Time", "Get Bean Names For Type Executions", "Get Bean Names For Type Failed Executions",
			"Get Bean Names For Type Failed Execution Ratio" };

	/**
	 * Headers map one to one onto these four attributes after the Application label.
	 */
	public static final String[] BEANFACTORY_ATTR = new String[] { "AverageElapsedTimePerPrototypeBeanCreation(ms)", "AverageElapsedTimePerSingletonBeanCreation(ms)",
			"PrototypeBeansCreated", "SingletonBeansCreated" };
	public static final String BEANFACTORY_OBJECT_NAME = "spring.application:type=BeanFactory,*";
	public static final String BEANFACTORY_TABLE_NAME = "Bean Factory";
	public static final String[] BEAN_FACTORY_CONTEXT = new String[] { "name", "spring.application:application" };
	public static final String[] BEANFACTORY_DISPLAY_NAMES = new String[] { "Application", "Average Elapsed Time Per Prototype Bean Creation(ms)",
			"Average Elapsed Time Per Singleton Bean Creation(ms)", "Prototype Beans Created", "Singleton Beans Created" };

	public static final String[] TRANSMANAGER_ATTR = new String[] { "CommitsPerSecond", "FailedCommits", "FailedResumes", "FailedRollbacks", "FailedSuspends", "ResumesPerSecond",
			"RollbacksPerSecond", "SuspendsPerSecond" };
	/**
	 * The pattern pins name=transactionManager, so only MBeans with that exact name key match; the
	 * other keys are left open by ",*".
	 */
	public static final String TRANSMANAGER_OBJECT_NAME = "spring.application:type=PlatformTransactionManager,name=transactionManager,*";
	public static final String TRANSMANAGER_TABLE_NAME = "Transaction Manager";
	/**
	 * Rows are labelled by the "application" key, and the eight attributes map one to one onto the
	 * headers after it.
	 */
	public static final String TRANSMANAGER_CONTEXT_NAME = "application";
	public static final String[] TRANSMANAGER_DISPLAY_NAMES = new String[] { "Application", "Commits Per Second", "Failed Commits", "Failed Resumes", "Failed Rollbacks",
			"Failed Suspends", "Resumes Per Second", "Rollbacks Per Second", "Suspends Per Second" };

	static {
		// All three constructions share one try block, so if one threw, the later assignments
		// would be skipped and those fields would stay null.
		try {
			os_oname = new ObjectName("java.lang:type=OperatingSystem");
			mem_oname = new ObjectName("java.lang:type=Memory");
			thread_oname = new ObjectName("java.lang:type=Threading");
		} catch (MalformedObjectNameException mex) {
			// This wont occur because string is given mannually
		}
	}

}
