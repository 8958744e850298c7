/*
 * Defines fixed tables of managed-object property paths and performance counter names, and a
 * formatter that turns datastore metric samples into text rows. The static initializer builds one
 * list per entity kind and registers each in vmwareEntityProp under a type key. It registers five
 * of those same list objects again in vcenterPollingProps, so the two maps share lists. The
 * getters return these live collections, not copies, so a caller that changes one changes what
 * every later caller sees. getDatastoreMetric does not use the tables: it joins parallel lists of
 * instance names and values with a datastore info table into one "\t|"-delimited line per
 * datastore.
 */
package com.calvodex.eum.vservers.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every member is static and there are no instance members, so the class is used only through its
 * static methods and initializer.
 */
public class VMMonitorDBUtil {

    static int prepStmtToGetDiscoveryProps = -1;
    static int prepStmtToGetHostPerfProps = -1;
    static int prepStmtToGetVMPerfProps = -1;

    static int prepStmtToGetCommonHostProps = -1;
    /**
     * Maps an entity type key, such as "HostSystem" or "VirtualMachine_ChildPerf", to its list of
     * property paths or counter names. The static block fills it with twelve keys, and
     * getEntityDiscoveryProps looks types up here by exact, case-sensitive key.
     */
    static Map<String,List<String>> vmwareEntityProp = new HashMap<String,List<String>>();

    static List<Map> hostPropsToPoll = new ArrayList<Map>();
    static List<Map> vmPropsToPoll = new ArrayList<Map>();
    static List<Map> hostCommonPropsToPoll = new ArrayList<Map>();

    /**
     * Holds five of the twelve keys in vmwareEntityProp, each bound to the very same list object,
     * so adding a name through either map shows up in both.
     */
    private static Map<String,List> vcenterPollingProps = new HashMap<String,List>();
    /**
     * Four cluster counter names that appear in neither map and are reachable only through
     * getVCenterPropsForDC.
     */
    private static List<String> clusterDCProps = new ArrayList<String>();

    static{
        // Insertion order is kept by ArrayList, so getEntityDiscoveryProps("HostSystem") returns
        // these paths in exactly this order; any caller that matches results by position depends
        // on it.
        List<String> hostSystemProps = new ArrayList<String>();
        hostSystemProps.add("name");
        hostSystemProps.add("overallStatus");
        hostSystemProps.add("vm");
        hostSystemProps.add("summary.config.product.version");
        hostSystemProps.add("summary.config.product.build");
        hostSystemProps.add("summary.config.product.vendor");
        hostSystemProps.add("summary.hardware.vendor");
        hostSystemProps.add("summary.hardware.model");
        hostSystemProps.add("summary.hardware.uuid");
        hostSystemProps.add("runtime.connectionState");
        hostSystemProps.add("runtime.powerState");
        hostSystemProps.add("runtime.inMaintenanceMode");
        hostSystemProps.add("runtime.bootTime");
        hostSystemProps.add("summary.hardware.cpuMhz");
        hostSystemProps.add("summary.hardware.numCpuCores");
        hostSystemProps.add("summary.hardware.numCpuThreads");
        hostSystemProps.add("summary.hardware.cpuMhz");
        hostSystemProps.add("summary.hardware.cpuModel");
        hostSystemProps.add("summary.hardware.memorySize");
        hostSystemProps.add("summary.hardware.numHBAs");
        hostSystemProps.add("summary.hardware.numNics");
        hostSystemProps.add("config.network.vswitch");
        hostSystemProps.add("config.network.portgroup");
        hostSystemProps.add("config.network.pnic");
        hostSystemProps.add("config.storageDevice.hostBusAdapter");
        hostSystemProps.add("config.storageDevice.scsiLun");
        hostSystemProps.add("config.storageDevice.scsiTopology");
        hostSystemProps.add("config.storageDevice.multipathInfo");
        hostSystemProps.add("config.network.vnic");
        hostSystemProps.add("runtime.healthSystemRuntime.systemHealthInfo.numericSensorInfo");

        // Full property set for a virtual machine, registered under "VirtualMachine"; dotted
        // entries name nested properties reached step by step from the object.
        List<String> vmachineProps = new ArrayList<String>();
        vmachineProps.add("name");
        vmachineProps.add("resourcePool");
        vmachineProps.add("summary.guest.hostName");
        vmachineProps.add("summary.guest.ipAddress");
        vmachineProps.add("config.guestFullName");	// No I18N
        vmachineProps.add("summary.runtime.powerState");
        vmachineProps.add("summary.runtime.bootTime");
        vmachineProps.add("summary.config.vmPathName");
        vmachineProps.add("guest.toolsVersion");	// No I18N
        vmachineProps.add("summary.config.numCpu");
        vmachineProps.add("summary.config.memorySizeMB");
        vmachineProps.add("summary.config.numVirtualDisks");
        vmachineProps.add("guest.net");
        // Resource Config
        vmachineProps.add("config.cpuAllocation.limit");
        vmachineProps.add("config.cpuAllocation.reservation");
        vmachineProps.add("config.cpuAllocation.expandableReservation");
        vmachineProps.add("config.cpuAllocation.shares.level");
        vmachineProps.add("config.cpuAllocation.shares");
        vmachineProps.add("config.memoryAllocation.limit");
        vmachineProps.add("config.memoryAllocation.reservation");
        vmachineProps.add("config.memoryAllocation.expandableReservation");
        vmachineProps.add("config.memoryAllocation.shares.level");
        vmachineProps.add("config.memoryAllocation.shares");
        vmachineProps.add("guest.disk");

        vmachineProps.add("datastore");

        vmachineProps.add("config.uuid");

        // Reduced lists registered under the "_Child" keys hold only a few identifying properties,
        // for example two names here against the much longer vmachineProps list.
        List<String> vmachineChildProps = new ArrayList<String>();
        vmachineChildProps.add("name");
        vmachineChildProps.add("summary.config.uuid");

        // Counter names registered under "VirtualMachine_ChildPerf" mix ".average" and
        // ".summation" endings; callers that read these values must treat each kind according to
        // its ending.
        List<String> vmachineChildPerfProps = new ArrayList<String>();
        vmachineChildPerfProps.add("cpu.usage.average");
        vmachineChildPerfProps.add("mem.usage.average");
        vmachineChildPerfProps.add("disk.usage.average");
        vmachineChildPerfProps.add("net.usage.average");
        // Additional Props
        vmachineChildPerfProps.add("cpu.usagemhz.average");
        vmachineChildPerfProps.add("cpu.wait.summation");
        vmachineChildPerfProps.add("cpu.ready.summation");
        vmachineChildPerfProps.add("mem.active.average");
        vmachineChildPerfProps.add("mem.vmmemctl.average");
        vmachineChildPerfProps.add("mem.overhead.average");
        vmachineChildPerfProps.add("mem.shared.average");
        vmachineChildPerfProps.add("mem.swapped.average");
        vmachineChildPerfProps.add("mem.granted.average");
        vmachineChildPerfProps.add("disk.read.average");
        vmachineChildPerfProps.add("disk.write.average");
        vmachineChildPerfProps.add("disk.numberRead.summation");
        vmachineChildPerfProps.add("disk.numberWrite.summation");
        vmachineChildPerfProps.add("net.received.average");
        vmachineChildPerfProps.add("net.transmitted.average");
        vmachineChildPerfProps.add("net.packetsRx.summation");
        vmachineChildPerfProps.add("net.packetsTx.summation");
        vmachineChildPerfProps.add("disk.commandsAborted.summation");
        vmachineChildPerfProps.add("disk.busResets.summation");
        vmachineChildPerfProps.add("datastore.read.average");
        vmachineChildPerfProps.add("datastore.write.average");
        vmachineChildPerfProps.add("datastore.totalReadLatency.average");
        vmachineChildPerfProps.add("datastore.totalWriteLatency.average");



        // Host child list, registered under "HostSystem_Child"; getEntityDiscoveryProps returns
        // these seven names in this order.
        List<String> hostSystemChildProps = new ArrayList<String>();
        hostSystemChildProps.add("name");
        hostSystemChildProps.add("overallStatus");
        hostSystemChildProps.add("summary.hardware.memorySize");
        hostSystemChildProps.add("summary.hardware.numCpuThreads");
        hostSystemChildProps.add("summary.hardware.numCpuCores");
        hostSystemChildProps.add("summary.hardware.cpuMhz");
        hostSystemChildProps.add("vm");

        // Host counter names, registered under "HostSystem_ChildPerf"; shares its first four
        // entries with the virtual machine counter list but adds host-only memory counters.
        List<String> hostSystemChildPerfProps = new ArrayList<String>();
        hostSystemChildPerfProps.add("cpu.usage.average");
        hostSystemChildPerfProps.add("mem.usage.average");
        hostSystemChildPerfProps.add("disk.usage.average");
        hostSystemChildPerfProps.add("net.usage.average");
        // Additional Props
        hostSystemChildPerfProps.add("cpu.usagemhz.average");
        hostSystemChildPerfProps.add("cpu.idle.summation");
        hostSystemChildPerfProps.add("mem.consumed.average");
        hostSystemChildPerfProps.add("mem.active.average");
        hostSystemChildPerfProps.add("mem.overhead.average");
        hostSystemChildPerfProps.add("mem.reservedCapacity.average");
        hostSystemChildPerfProps.add("mem.shared.average");
        hostSystemChildPerfProps.add("mem.granted.average");
        hostSystemChildPerfProps.add("mem.swapused.average");
        hostSystemChildPerfProps.add("mem.heap.average");
        hostSystemChildPerfProps.add("mem.sysUsage.average");
        hostSystemChildPerfProps.add("disk.read.average");
        hostSystemChildPerfProps.add("disk.write.average");
        hostSystemChildPerfProps.add("disk.numberRead.summation");
        hostSystemChildPerfProps.add("disk.numberWrite.summation");
        hostSystemChildPerfProps.add("net.received.average");
        hostSystemChildPerfProps.add("net.transmitted.average");
        hostSystemChildPerfProps.add("net.packetsRx.summation");
        hostSystemChildPerfProps.add("net.packetsTx.summation");
        hostSystemChildPerfProps.add("datastore.read.average");
        hostSystemChildPerfProps.add("datastore.write.average");
        hostSystemChildPerfProps.add("datastore.totalReadLatency.average");
        hostSystemChildPerfProps.add("datastore.totalWriteLatency.average");
        hostSystemChildPerfProps.add("disk.totalReadLatency.average");
        hostSystemChildPerfProps.add("disk.totalWriteLatency.average");
        hostSystemChildPerfProps.add("disk.commandsAborted.summation");
        hostSystemChildPerfProps.add("disk.busResets.summation");

        // The 15 passed to the constructor is only an initial capacity; resourcepoolProps below
        // holds 16 names and the list simply grows past it.
        List<String> datastoreProps = new ArrayList<String>(15);
        datastoreProps.add("capability");
        datastoreProps.add("host");
        datastoreProps.add("summary.name");
        datastoreProps.add("summary.accessible");
        datastoreProps.add("summary.capacity");
        datastoreProps.add("summary.freeSpace");
        datastoreProps.add("summary.type");
        datastoreProps.add("info.url");


        List<String> datacenterProps = new ArrayList<String>(15);
        datacenterProps.add("name");
        datacenterProps.add("parent");
        datacenterProps.add("overallStatus");
        datacenterProps.add("network");
        datacenterProps.add("datastore");


        List<String> clusterProps = new ArrayList<String>(15);
        clusterProps.add("name");
        clusterProps.add("parent");
        clusterProps.add("overallStatus");
        clusterProps.add("summary.numHosts");
        clusterProps.add("summary.totalCpu");
        clusterProps.add("summary.totalMemory");
        clusterProps.add("summary.effectiveCpu");
        clusterProps.add("summary.effectiveMemory");
        clusterProps.add("summary.numCpuCores");
        clusterProps.add("summary.numCpuThreads");
        clusterProps.add("network");
        clusterProps.add("datastore");

        // Declared with a raw List type, so the compiler does not restrict what is added;
        // getEntityDiscoveryProps later casts the array to String[], which holds only while every
        // entry is a String.
        List clusterPerfProps = new ArrayList<String>(15);
        clusterPerfProps.add("clusterServices.failover.latest");
        clusterPerfProps.add("cpu.usage.average");
        clusterPerfProps.add("cpu.usagemhz.average");
        clusterPerfProps.add("mem.usage.average");
        clusterPerfProps.add("mem.active.average");
        clusterPerfProps.add("mem.consumed.average");
        clusterPerfProps.add("mem.swapused.average");


        List resourcepoolProps = new ArrayList<String>(15);
        resourcepoolProps.add("name");
        resourcepoolProps.add("parent");
        resourcepoolProps.add("overallStatus");
        resourcepoolProps.add("vm");
        resourcepoolProps.add("childConfiguration");
        resourcepoolProps.add("summary.name");
        resourcepoolProps.add("summary.config.cpuAllocation.expandableReservation");
        resourcepoolProps.add("summary.config.cpuAllocation.limit");
        resourcepoolProps.add("summary.config.cpuAllocation.reservation");
        resourcepoolProps.add("summary.config.memoryAllocation.expandableReservation");
        resourcepoolProps.add("summary.config.memoryAllocation.limit");
        resourcepoolProps.add("summary.config.memoryAllocation.reservation");
        resourcepoolProps.add("summary.runtime.cpu.maxUsage");
        resourcepoolProps.add("summary.runtime.memory.maxUsage");
        resourcepoolProps.add("summary.runtime.cpu.overallUsage");
        resourcepoolProps.add("summary.runtime.memory.overallUsage");

        List resourcepoolPerfProps = new ArrayList<String>(15);
        resourcepoolPerfProps.add("cpu.usagemhz.average");
        resourcepoolPerfProps.add("mem.active.average");
        resourcepoolPerfProps.add("mem.consumed.average");


        // Each key is put once, so nothing is overwritten; a second put with an existing key would
        // replace the earlier list without warning.
        vmwareEntityProp.put("HostSystem", hostSystemProps);
        vmwareEntityProp.put("Datacenter", datacenterProps);
        vmwareEntityProp.put("Cluster", clusterProps);
        vmwareEntityProp.put("Cluster_Perf", clusterPerfProps);
        vmwareEntityProp.put("Datastore", datastoreProps);
        vmwareEntityProp.put("VirtualMachine", vmachineProps);
        vmwareEntityProp.put("VirtualMachine_Child", vmachineChildProps);
        vmwareEntityProp.put("VirtualMachine_ChildPerf", vmachineChildPerfProps);
        vmwareEntityProp.put("HostSystem_Child", hostSystemChildProps);
        vmwareEntityProp.put("HostSystem_ChildPerf", hostSystemChildPerfProps);
        vmwareEntityProp.put("ResourcePool", resourcepoolProps);
        vmwareEntityProp.put("ResourcePool_Perf", resourcepoolPerfProps);

        // Reuses the list objects already registered above rather than building new ones, which is
        // what makes the two maps share state.
        vcenterPollingProps.put("Datacenter",datacenterProps);
        vcenterPollingProps.put("Cluster",clusterProps);
        vcenterPollingProps.put("Cluster_Perf",clusterPerfProps);
        vcenterPollingProps.put("ResourcePool",resourcepoolProps);
        vcenterPollingProps.put("ResourcePool_Perf",resourcepoolPerfProps);

        // Filled only here, so getVCenterPropsForDC always sees these four names unless a caller
        // changes the returned list.
        clusterDCProps.add("clusterServices.cpufairness.latest");
        clusterDCProps.add("clusterServices.memfairness.latest");
        clusterDCProps.add("clusterServices.effectivecpu.average");
        clusterDCProps.add("clusterServices.effectivemem.average");
    }

    /**
     * Both branches return the same live map, empty or not; after class initialization it already
     * holds all twelve keys, so callers never see it empty unless a caller clears it.
     */
    public static Map getEnityPropsForDiscovery(){
        if(!vmwareEntityProp.isEmpty()){
            return vmwareEntityProp;
        } 
        return vmwareEntityProp;
    }

    /**
     * Returns the shared map itself, so changing it also changes the lists seen through
     * getEnityPropsForDiscovery.
     */
    public static Map getVCenterPropsForDiscovery(){
        return vcenterPollingProps;
    }

    /**
     * Returns the live list, not a copy.
     */
    public static List getVCenterPropsForDC(){
        return clusterDCProps;
    }



    /**
     * Builds a new two-element array on each call, so callers may change it freely; the names
     * equal the "VirtualMachine_Child" list, but the two are separate objects.
     */
    public static String[] getVMDiscoveryProps(){
        String[] vmDiscoveryProps = new String[2];
        vmDiscoveryProps[0] = "name";
        vmDiscoveryProps[1] = "summary.config.uuid";
        return vmDiscoveryProps;
    }
    /**
     * Copies the registered list into a new String array in list order, e.g. "HostSystem_Child"
     * yields seven names. For a type with no key, get returns null and propList.size() throws
     * NullPointerException, which is not caught here.
     */
    public static String[] getEntityDiscoveryProps(String type){
        List propList = vmwareEntityProp.get(type);
        String[] props = (String[])propList.toArray(new String[propList.size()]);

        return props;
    }

     


   
     /**
      * Builds one text line per datastore instance. The first five columns are name, capacity,
      * usage, free and type from dsInfo, followed by one value column per metric in which the
      * instance appears. Example: instance lists [[d1,d2],[d1]] and values [[10,20],[30]], with
      * dsInfo holding d1 only, give "N\t|C\t|U\t|F\t|T\t|10\t|30" for d1 and
      * "d2\t|-1\t|-1\t|-1\t|-1\t|20" for d2.
      */
     public static StringBuffer getDatastoreMetric(List instanceMetricList,List metricList,Hashtable dsInfo){
        StringBuffer retBuffer = new StringBuffer();
        // Maps each instance name to the row being built for it, so values from later metrics
        // extend that same row instead of starting a new one.
        Hashtable instancesValueMap = new Hashtable();
       try{
           for(int i=0;i<instanceMetricList.size();i++){
               // A null entry skips that whole metric. Entries must be ArrayList instances, since
               // any other List type fails the cast and lands in the catch block.
               if(((ArrayList) instanceMetricList.get(i))!= null){
               List instanceNameList  = ((ArrayList) instanceMetricList.get(i));
               // metricList is read at the same index i as instanceMetricList, so the two lists
               // must be parallel, with names and values lined up position by position.
               List metricValueList  = ((ArrayList) metricList.get(i));
               for(int k=0;k<instanceNameList.size();k++){
                   // Null or empty names are skipped together with their value, so no row is
                   // created for them.
                   if(instanceNameList.get(k)!= null && ((String) instanceNameList.get(k)).length()> 0){
                   String instanceName = ((String) instanceNameList.get(k));
                   // The value at position k must be a Long; a shorter value list or another type
                   // throws and ends the whole method through the catch block.
                   long metricValue = ((Long)metricValueList.get(k)).longValue();
                   StringBuffer singleInstanceData = (StringBuffer)instancesValueMap.get(instanceName);
                   // The first time a name is seen, its row is stored and given the five
                   // descriptive columns before the first value.
                   if(singleInstanceData == null){
                       singleInstanceData = new StringBuffer();
                            instancesValueMap.put(instanceName, singleInstanceData);
                            // StringBuffer.append(Object) writes "null" for any key missing from
                            // the inner table, so each row still gets five descriptive columns.
                            if(dsInfo.get(instanceName) != null){
                             Hashtable datastoreinfo = (Hashtable)dsInfo.get(instanceName);
                             singleInstanceData.append(datastoreinfo.get("name"));
                             singleInstanceData.append("\t|");
                             singleInstanceData.append(datastoreinfo.get("capacity"));
                             singleInstanceData.append("\t|");
                             singleInstanceData.append(datastoreinfo.get("usage"));
                             singleInstanceData.append("\t|");
                             singleInstanceData.append(datastoreinfo.get("free"));
                             singleInstanceData.append("\t|");
                             singleInstanceData.append(datastoreinfo.get("type"));
                             singleInstanceData.append("\t|");
                             singleInstanceData.append(metricValue+"");
                            }
                            else{
                                 // With no dsInfo entry, the instance name stands in for the
                                 // datastore name, and four "-1" columns keep the value columns in
                                 // the same positions as in described rows.
                                 singleInstanceData.append(instanceName);
                                  singleInstanceData.append("\t|");
                                  singleInstanceData.append("-1");
                                  singleInstanceData.append("\t|");
                                  singleInstanceData.append("-1");
                                  singleInstanceData.append("\t|");
                                  singleInstanceData.append("-1");
                                  singleInstanceData.append("\t|");
                                  singleInstanceData.append("-1");
                                  singleInstanceData.append("\t|");
                                  singleInstanceData.append(metricValue+"");
                            }
                   }
                   else { 
                      // Later metrics only add a separator and the value, so each row's column
                      // count depends on how many metrics listed that instance.
                      singleInstanceData.append("\t|"+metricValue);
                   }
                   }
               }
               }
           }
           // Rows come out in Hashtable key order, which is not the order instances were first
           // seen, and each row ends with "\n".
           if(instancesValueMap.size() >0){
               Iterator entityNameIterator = instancesValueMap.keySet().iterator();
               while(entityNameIterator.hasNext()){
                   String entityName = (String)entityNameIterator.next();
                retBuffer.append((StringBuffer)instancesValueMap.get(entityName)+"\n");
               }
           }
         else {
               // With no usable samples at all, each datastore in dsInfo still gets a line, so the
               // caller receives one row per known datastore.
               Iterator entityNameIterator = dsInfo.keySet().iterator();

               while(entityNameIterator.hasNext()){
                StringBuffer singleInstanceData = new StringBuffer();
                String entityName = (String)entityNameIterator.next();
              if(dsInfo.get(entityName) != null)  {
                             Hashtable datastoreinfo = (Hashtable)dsInfo.get(entityName);
                             singleInstanceData.append(datastoreinfo.get("name"));
                             singleInstanceData.append("\t|");
                             singleInstanceData.append(datastoreinfo.get("capacity"));
                             singleInstanceData.append("\t|");
                             singleInstanceData.append(datastoreinfo.get("usage"));
                             singleInstanceData.append("\t|");
                             singleInstanceData.append(datastoreinfo.get("free"));
                             singleInstanceData.append("\t|");
                             singleInstanceData.append(datastoreinfo.get("type"));
                             singleInstanceData.append("\t|");
                             }
                else {
                            singleInstanceData.append(entityName);
                             singleInstanceData.append("\t|");
                             singleInstanceData.append("-1");
                             singleInstanceData.append("\t|");
                             singleInstanceData.append("-1");
                              singleInstanceData.append("\t|");
                             singleInstanceData.append("-1");
                             singleInstanceData.append("\t|");
                             singleInstanceData.append("-1");
                             singleInstanceData.append("\t|");

                }
                // Four "-1" metric columns follow the five descriptive ones, giving nine columns
                // per fallback row, ended by "\n" rather than a separator.
                singleInstanceData.append("-1");
                singleInstanceData.append("\t|");
                singleInstanceData.append("-1");
                singleInstanceData.append("\t|");
                singleInstanceData.append("-1");
                singleInstanceData.append("\t|");
                singleInstanceData.append("-1");
                singleInstanceData.append("\n");
                retBuffer.append(singleInstanceData);
               }
           }
       }
       catch(Exception ee){
        // Exceptions are printed and swallowed. Because retBuffer is filled only after the
        // collection loop finishes, a failure there returns an empty buffer, while a failure
        // during output returns the rows appended so far.
        ee.printStackTrace();
       }
    // Never returns null: the buffer is created before the try block.
    return retBuffer;
   }
     
}
