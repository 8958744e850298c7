/*
 * Builds a self-monitoring snapshot of the running JVM and its host as one XML string and returns
 * it in a map under the key xmlResponse. startDatacollection records the collection time and the
 * agent ID, then getReponseInMap calls getReponseInXml. That method writes a DC element whose
 * attributes come from metrics(), which reads memory, swap, thread and uptime figures from the
 * platform MXBeans, and from getCpuUsage(). It then adds a nested ASSET element describing the OS
 * and JVM. getCpuUsage keeps its previous sample in static fields, so each reading covers the
 * interval since the last call made by any instance.
 */
package com.calvodex.eum.selfmonitor.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Util;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class ProbeDataCollector implements DataCollectorInterface {

    String module = "COMMONDC";

    /**
     * OS name and version start from the JVM system properties and may be replaced by the
     * Constants.windows_* values while the XML is built; once replaced, the field keeps the new
     * value for later calls on the same instance.
     */
    private String osname = System.getProperty("os.name");
    private String osversion = System.getProperty("os.version");
    private String osarch = System.getProperty("os.arch");
    private String locid;
    private String errmsg = "";
    /**
     * Set to 1 inside getReponseInXml, but getReponseInMap checks it before that runs, so
     * errorCode stays 1000 after the first call on an instance and becomes 0 from the second call
     * on.
     */
    private int availability = 0;
    private int errorCode = 1000;
    private String collectionTime = "";
    private String vendor = System.getProperty("java.vendor");
    private String jvm = System.getProperty("java.vm.name");
    /**
     * Filled by metrics() from the JVM's available processors and used as the divisor in
     * getCpuUsage; it may then be overwritten from Constants.windows_cpu_cores before it is
     * written to ASSET.
     */
    private int processorscount;

    /**
     * The same map instance is returned on every call, and its xmlResponse entry is replaced each
     * time.
     */
    private HashMap<String, String> probedatamap = new HashMap<String, String>();
    
    /**
     * Divisor for byte-to-megabyte conversion; long division truncates, so 1,572,864 bytes is
     * reported as 1.
     */
    private final Long mb = (long) 1048576;//1mb

    @Override
    public HashMap<String, String> startDatacollection(Hashtable config) {
        // Looks up the "ct" entry of config, passing the current epoch milliseconds as a string as
        // the fallback argument.
        this.collectionTime = Util.getProperty(config, "ct", System.currentTimeMillis() + "");
        this.locid = ServerAgentConstants.getAgentUniqueID();
        return getReponseInMap();
    }

    private HashMap<String, String> getReponseInMap() {
        if (availability == 1) {
            errorCode = 0;
        }

        probedatamap.put("xmlResponse", getReponseInXml());
        return probedatamap;
    }

    private String getReponseInXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        sb.append("\n<DC ");
        sb.append(" mid=\"").append(String.valueOf(locid)).append("\"");
        sb.append(" locid=\"").append(String.valueOf(locid)).append("\"");
        availability = 1;
        sb.append(" availability=\"").append(String.valueOf(availability)).append("\"");
        // The response time is the fixed text 10, not a measured value.
        sb.append(" responsetime=\"").append(String.valueOf("10")).append("\"");
        sb.append(" ct=\"").append(String.valueOf(collectionTime)).append("\"");
        sb.append(" reason=\"").append(String.valueOf(errmsg)).append("\"");
        // metrics() must run before getCpuUsage() because it sets processorscount, which
        // getCpuUsage divides by.
        sb.append(metrics());
        // The pattern forces at least two integer digits and exactly two decimals, so a CPU
        // fraction of 0.25 prints as 00.25.
        DecimalFormat f = new DecimalFormat("#00.00");
        sb.append(" cpuusage=\"").append(String.valueOf(f.format(getCpuUsage()))).append("\"");
        String pid = ManagementFactory.getRuntimeMXBean().getName();
        // On common JVMs the runtime name has the form pid@hostname, so 12345@box gives 12345; a
        // name without @ makes indexOf return -1 and substring throw.
        pid = pid.substring(0, pid.indexOf("@"));
        sb.append(" pid=\"").append(String.valueOf(pid)).append("\"");
        sb.append(">\n");
        sb.append("<ASSET");
        sb.append(" mid=\"").append(String.valueOf(locid)).append("\"");
        sb.append(" ct=\"").append(String.valueOf(collectionTime)).append("\"");
        // The Windows overrides affect only ASSET, because the DC attributes and the CPU figure
        // have already been written above.
        if(Constants.windows_os != null){
        	osname = Constants.windows_os;
        }
        if(Constants.windows_os_version != null){
        	osversion = Constants.windows_os_version;
        }
        if(Constants.windows_cpu_cores != null){
        	processorscount = Integer.parseInt(Constants.windows_cpu_cores);
        }
        sb.append(" osname=\"").append(String.valueOf(osname)).append(" ").append(String.valueOf(osversion)).append("\"");
        sb.append(" osarch=\"").append(String.valueOf(osarch)).append("\"");
        sb.append(" vendor=\"").append(String.valueOf(vendor)).append("\"");
        sb.append(" jvm=\"").append(String.valueOf(jvm)).append("\"");
        sb.append(" processorscount=\"").append(String.valueOf(processorscount)).append("\"").append(" />");
        sb.append("</DC>");
        return sb.toString();
    }

    /**
     * Returns DC attributes rather than a full element, each appended as name="value" with a
     * leading space. Physical and swap sizes are read once, and used memory is total minus free.
     * All sizes are converted to megabytes only after the percentage has been taken in bytes.
     */
    private StringBuilder metrics() {
        StringBuilder sb1 = new StringBuilder();
        OperatingSystemMXBean osb = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        MemoryMXBean mmb = ManagementFactory.getMemoryMXBean();
        ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
        RuntimeMXBean rmb = ManagementFactory.getRuntimeMXBean();
        processorscount = osb.getAvailableProcessors();
        long ptotal = osb.getTotalPhysicalMemorySize();
        long pfree = osb.getFreePhysicalMemorySize();
        long pused = ptotal - pfree;
        // The percentage is computed in long arithmetic before widening to double, so it is always
        // whole: 12,884,901,888 used of 17,179,869,184 total gives 75, written as 75.0.
        double usage = ((pused * 100) / ptotal);
        ptotal = ptotal / mb;
        pfree = pfree / mb;
        pused = pused / mb;

        long stotal = osb.getTotalSwapSpaceSize();
        long sfree = osb.getFreeSwapSpaceSize();
        long sused = stotal - sfree;
        stotal = stotal / mb;
        sfree = sfree / mb;
        sused = sused / mb;

        sb1.append(" CommittedVirtualMemory=\"").append(String.valueOf(osb.getCommittedVirtualMemorySize() / mb)).append("\"");
        sb1.append(" FreePhysicalMemory=\"").append(String.valueOf(pfree)).append("\"");
        sb1.append(" UsedPhysicalSpace=\"").append(String.valueOf(pused)).append("\"");
        sb1.append(" TotalPhysicalMemory=\"").append(String.valueOf(ptotal)).append("\"");
        sb1.append(" FreeSwapSpace=\"").append(String.valueOf(sfree)).append("\"");
        sb1.append(" UsedSwapSpace=\"").append(String.valueOf(sused)).append("\"");
        sb1.append(" TotalSwapSpace=\"").append(String.valueOf(stotal)).append("\"");
        sb1.append(" memoryusage=\"").append(String.valueOf(usage)).append("\"");
        sb1.append(" pendingcount=\"").append(String.valueOf(mmb.getObjectPendingFinalizationCount())).append("\"");
        sb1.append(" threadcount=\"").append(String.valueOf(tmb.getThreadCount())).append("\"");
        sb1.append(" daemonthreadcount=\"").append(String.valueOf(tmb.getDaemonThreadCount())).append("\"");
        sb1.append(" peakthreadcount=\"").append(String.valueOf(tmb.getPeakThreadCount())).append("\"");
        sb1.append(" totalthreadcount=\"").append(String.valueOf(tmb.getTotalStartedThreadCount())).append("\"");
        sb1.append(" uptime=\"").append(String.valueOf(rmb.getUptime())).append("\"");
        sb1.append(" starttime=\"").append(String.valueOf(rmb.getStartTime())).append("\"");
        // Heap usage uses the same whole-number long division, taken against the heap's reported
        // maximum.
        double Husage = ((mmb.getHeapMemoryUsage().getUsed() * 100) / mmb.getHeapMemoryUsage().getMax());
        // Non-heap max is often -1 (undefined); committed memory is then used as the base for NHusage.
        long nhBase = mmb.getNonHeapMemoryUsage().getMax() > 0 ? mmb.getNonHeapMemoryUsage().getMax() : mmb.getNonHeapMemoryUsage().getCommitted();
        double NHusage = nhBase > 0 ? ((mmb.getNonHeapMemoryUsage().getUsed() * 100) / nhBase) : 0;
        sb1.append(" Hinit=\"").append(String.valueOf(mmb.getHeapMemoryUsage().getInit() / mb)).append("\"");
        sb1.append(" Hmax=\"").append(String.valueOf(mmb.getHeapMemoryUsage().getMax() / mb)).append("\"");
        sb1.append(" Hused=\"").append(String.valueOf(mmb.getHeapMemoryUsage().getUsed() / mb)).append("\"");
        sb1.append(" Hcommited=\"").append(String.valueOf(mmb.getHeapMemoryUsage().getCommitted() / mb)).append("\"");
        sb1.append(" Husage=\"").append(String.valueOf(Husage)).append("\"");

        sb1.append(" NHinit=\"").append(String.valueOf(mmb.getNonHeapMemoryUsage().getInit() / mb)).append("\"");
        sb1.append(" NHmax=\"").append(String.valueOf(mmb.getNonHeapMemoryUsage().getMax() / mb)).append("\"");
        sb1.append(" NHused=\"").append(String.valueOf(mmb.getNonHeapMemoryUsage().getUsed() / mb)).append("\"");
        sb1.append(" NHcommited=\"").append(String.valueOf(mmb.getNonHeapMemoryUsage().getCommitted() / mb)).append("\"");
        sb1.append(" NHusage=\"").append(String.valueOf(NHusage)).append("\"");
        return sb1;
    }

    private String getMemoryPoolInfo() {
        StringBuffer sb = new StringBuffer();
        Iterator<MemoryPoolMXBean> iter = ManagementFactory.getMemoryPoolMXBeans().iterator();
        while (iter.hasNext()) {
            MemoryPoolMXBean item = iter.next();
            long usage = (item.getUsage().getUsed() * 100) / item.getUsage().getMax();
            long max = item.getUsage().getMax();
            long used = (item.getUsage().getUsed());
            long init = item.getUsage().getInit();
            String type = item.getType().name();
            sb.append("<JVMMEMORY");
            sb.append(" type=\"" + type + "\"");
            sb.append(" name=\"" + item.getName() + "\"");
            sb.append(" usage=\"" + usage + "\"");
            sb.append(" max=\"" + (max / mb) + "\"");
            sb.append(" used=\"" + (used / mb) + "\"");
            sb.append(" init=\"" + (init / mb) + "\"");
            sb.append(" ct=\"").append(String.valueOf(collectionTime)).append("\"");
            sb.append("/>\n");

        }
        return sb.toString();
    }
    /**
     * These fields are static, so the CPU baseline is shared by all instances of the collector.
     */
    private static long lastSystemTime = 0;
    private static long lastProcessCpuTime = 0;

    /**
     * Returns the process's share of total CPU capacity as a fraction, not a percent. The first
     * call, while lastSystemTime is still 0, only stores a baseline and returns the long quotient
     * of CPU time over nanoTime divided by processors. Later calls divide the CPU time spent since
     * the previous call by the wall-clock nanoseconds elapsed, then by processorscount:
     * 1,000,000,000 ns of CPU over 2,000,000,000 ns on 2 processors gives 0.25.
     */
    private synchronized double getCpuUsage() {
        OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        double cpu = 0;
        if (lastSystemTime == 0) {
            lastSystemTime = System.nanoTime();
            if (operatingSystemMXBean instanceof OperatingSystemMXBean) {
                lastProcessCpuTime = operatingSystemMXBean.getProcessCpuTime();
            }
            return lastProcessCpuTime / lastSystemTime / processorscount;
        }

        long systemTime = System.nanoTime();
        long processCpuTime = 0;

        if (operatingSystemMXBean instanceof OperatingSystemMXBean) {
            processCpuTime = operatingSystemMXBean.getProcessCpuTime();
        }
        cpu = (double) (processCpuTime - lastProcessCpuTime) / (systemTime - lastSystemTime);
        // Storing the current sample makes the next call measure only the interval since this one.
        lastSystemTime = systemTime;
        lastProcessCpuTime = processCpuTime;
        return cpu / processorscount;
    }
}
