/*
 * Collects monitoring data for one virtual machine through the vim25 API and returns it as a map
 * converted from key=value text to XML. startDatacollection, or discover after setting the
 * discovery and fresh-session flags, calls collectData, which logs in, finds the VM by UUID or
 * name, writes its configuration, guest partitions, NICs and datastores, then queries five minutes
 * of performance samples and reduces each counter by its rollup type. The two boolean fields
 * persist across calls on one instance. While the VM is missing, a per-monitor "IDC" cache counter
 * makes the first two misses return only the "IDC" marker.
 */
package com.calvodex.eum.vservers.vmware.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.DataFormatConvertor;
import com.calvodex.eum.util.TextToXMLParser;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.vservers.poll.vmware.VMWareSessionHandler;
import com.calvodex.eum.vservers.util.MathUtil;
import com.calvodex.eum.vservers.util.TraversalSpecBuilder;
import com.calvodex.eum.vservers.util.VICounterInfo;
import com.calvodex.eum.vservers.util.VMMonitorDBUtil;
import com.calvodex.eum.vservers.util.VMWareAPIUtil;
import com.vmware.vim25.ArrayOfGuestDiskInfo;
import com.vmware.vim25.ArrayOfGuestNicInfo;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ArrayOfPerfCounterInfo;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.GuestDiskInfo;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetric;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricIntSeries;
import com.vmware.vim25.PerfMetricSeries;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.PerfSampleInfo;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.PropertyCollector;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.util.MorUtil;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Entry points are startDatacollection and discover; every other public method is a helper used on
 * the collectData path and can also be called on its own.
 */
public class VMWareVMDataCollector implements DiscoveryInterface {

    private Logger logger = Logger.getLogger("URL");
    /**
     * Set only by discover and never reset, so every later collectData call on this instance also
     * emits discovery=true.
     */
    private boolean isDiscovery = Boolean.FALSE;
    /**
     * Passed to the session handler to force a new login; once set by discover or a wmsupdate
     * request it stays true for this instance.
     */
    private boolean getNewConnection = Boolean.FALSE;
    private String module = "URL";

    /**
     * Builds a sample configuration by hand and runs one collection; because put replaces, only
     * the second vmName value is used.
     */
    public static void main(String[] args) {
        Properties config = new Properties();
        // need to change according to monitor
        config.put("HostName", "esx-host.example");
        config.put("Port", "443");
        config.put("UserName", "root");
        config.put("Password", "<password>");
        config.put("AddVMS", "2");
        config.put("vmName", "SolarWinds Log and Event Manager");
        config.put("vmName", "opman-ubuntu 10-9");
        config.put("uuidInServer", "true");
        
        
        System.out.println("Authentication success :  Starting Data Collection");
        new VMWareVMDataCollector().startDatacollection(config);
    }


    
    
    /**
     * Runs collectData and feeds its text to the text-to-XML converter, merging the converted
     * properties into the returned map. A collectData result of "IDC" skips conversion and returns
     * just IDC=1, which tells the caller the VM was not found yet. A conversion failure returns
     * STATUS=FAILED with the message and the exception object.
     */
    @Override
    public HashMap startDatacollection(Hashtable config) {
        // The forced-new-session flag is only ever switched on here, never back off, so one
        // wmsupdate request affects every later call on this instance.
        if (config.containsKey("wmsupdate") && config.get("wmsupdate").equals("true")) {
            getNewConnection = true;
        }
	HashMap map=new HashMap();
        String toReturn = collectData(config);
        // "IDC" is returned by collectData only from the VM-not-found branch while the miss
        // counter is below three.
        if (toReturn != null && !toReturn.isEmpty() && toReturn.equalsIgnoreCase("IDC")) {
            map.put("IDC","1");
            return map;
        }

        try {
	    // Copies the caller's table into a fresh Properties so the converter arguments added below
	    // do not land in the caller's config.
	    Properties p =new Properties();
	    p.putAll(config);
            DataFormatConvertor dfc = new TextToXMLParser();
            Properties argProp = p;
            argProp.setProperty("SourceFormat", "text");
            argProp.setProperty("TargetFormat", "xml");
            if(p.containsKey("mid"))
                argProp.setProperty("mid", p.getProperty("mid"));
            // SourceData is the whole newline-separated text built by collectData, including its
            // pipe-delimited table sections.
            argProp.setProperty("SourceData", toReturn);
            Properties resultProp = dfc.convertData(argProp);
            map.putAll(resultProp);
	    // Keeps the deferred-result marker out of a normal converted result, so callers checking
	    // for IDC see it only from the early return above.
	    if(map.containsKey("IDC"))
		map.remove("IDC");
        } catch (Exception e) {
            e.printStackTrace();
            map.put("STATUS", "FAILED");
            map.put("ErrorMessage", e.getMessage());
            map.put("Exception", e);
        }
        return map;
    }

    /**
     * Builds the collection result as newline-separated key=value lines followed by table
     * sections. Steps: echo routing keys, log in, retrieve every inventory object, pick the
     * matching VM and write its config lines, apply the IDC miss logic, then query and reduce
     * performance counters, and finally append availability, response time and the tables. Login
     * failures return early with error lines; most later failures are printed and collection goes
     * on, so the output can be partial.
     */
    public String collectData(Hashtable props) {
        StringBuffer toReturn = new StringBuffer();
        // Starts at 1 and drops to 0 on any login or retrieval error, a missing VM, or a VM that
        // is not poweredOn; the final lines report it and its inverse.
        int availability = 1;
        
        String esx_host_address = (String) props.get("HostName");
        String userName = (String) props.get("UserName");
        String port = (String) props.get("Port");
        String password = (String) props.get("Password");
        String vmName = (String) props.get("vmName");
        String monitorType = (String) props.get("mt");
        String uuidInServer = (String) props.get("uuid");
        logger.log(Level.INFO," VMWareVMDataCollector :  ESX Host =====> "+props.get("HostName"));

        // This map supplies both the traversal spec below and the per-type property and
        // performance-counter lists read under keys such as VirtualMachine_Child and
        // VirtualMachine_ChildPerf.
        Map vmwareEntityProps = VMMonitorDBUtil.getEnityPropsForDiscovery();
        // These routing keys lead the output so the converter can tie the result to its monitor
        // even on the early error returns below.
        if (props.containsKey("mid")) {
            toReturn.append("mid=" + props.get("mid") + "\n");
        }
        if (props.containsKey("locid")) {
            toReturn.append("locid=" + props.get("locid") + "\n");
        }
        if (props.containsKey("ct")) {
            toReturn.append("ct=" + props.get("ct") + "\n");
        }
        if (props.containsKey("mt")) {
            toReturn.append("mt=" + props.get("mt") + "\n");
        }
        if (isDiscovery) {
            toReturn.append("discovery=true\n");
        }
        // Start time for the responseTime line at the end, so the figure covers login, inventory
        // retrieval and the performance queries.
        long sTime = System.currentTimeMillis();
        VimPortType vimService = null;
        try {
            // The session handler supplies the service for this host; getNewConnection asks it for
            // a new login rather than an existing session.
            vimService = VMWareSessionHandler.getInstance().getVimService(esx_host_address,
                    port,
                    userName,
                    password,
                    getNewConnection);
        } catch (InvalidLogin ee) {
            // Each login failure returns at once with its error code, a message when one exists,
            // and the availability pair; no VM data follows.
            ee.printStackTrace();
            availability = 0;
            toReturn.append("error_code=10001\n");
            toReturn.append("script_message=" + FormatUtil.getString("eum.vm.discovery.errormsg.inavalidusername") + "\n");
            toReturn.append("availability=" + availability + "\n");
            // script_availability is the inverse of availability: availability=0 gives
            // script_availability=1, and availability=1 gives 0.
            toReturn.append("script_availability=" + String.valueOf((availability == 1) ? 0 : 1) + "\n");
            return toReturn.toString();
        } catch (RemoteException ee) {
            ee.printStackTrace();
            availability = 0;
            toReturn.append("error_code=10002\n");
            toReturn.append("script_message=" + FormatUtil.getString("eum.vm.discovery.errormsg.hostissue") + "\n");
            toReturn.append("availability=" + availability + "\n");
            toReturn.append("script_availability=" + String.valueOf((availability == 1) ? 0 : 1) + "\n");
            return toReturn.toString();
        } catch (MalformedURLException ee) {
            ee.printStackTrace();
            availability = 0;
            toReturn.append("error_code=10003\n");
            toReturn.append("script_message=" + FormatUtil.getString("eum.vm.discovery.errormsg.inavalidport") + "\n");
            toReturn.append("availability=" + availability + "\n");
            toReturn.append("script_availability=" + String.valueOf((availability == 1) ? 0 : 1) + "\n");
            return toReturn.toString();
        } catch (Exception ee) {
            // The generic failure case has no script_message, only the error code and availability
            // pair.
            availability = 0;
            ee.printStackTrace();
            toReturn.append("error_code=10005\n");
            toReturn.append("availability=" + availability + "\n");
            toReturn.append("script_availability=" + String.valueOf((availability == 1) ? 0 : 1) + "\n");
            return toReturn.toString();
        }

        // The traversal starts at the host's root folder, so the retrieval below returns every
        // entity the spec reaches, with the properties the spec names.
        TraversalSpecBuilder tSpecBuilder = new TraversalSpecBuilder(vmwareEntityProps);
        tSpecBuilder.setObjectRef(VMWareAPIUtil.getRootFolderRef(esx_host_address));

        // Constructs the Property Filter specification parameter
        PropertyFilterSpec pfSpec = tSpecBuilder.constructPropFilterSpec();
        ManagedObjectReference propCollectorRef = VMWareAPIUtil.getPropCollectorRef(esx_host_address);
        ObjectContent[] oc = null;
        try {
            // Unlike login failures, a retrieval failure only appends error lines and carries on;
            // oc stays null, the VM loop is skipped, and the not-found branch runs as well.
            oc = vimService.retrieveProperties(
                    propCollectorRef, new PropertyFilterSpec[]{pfSpec});
        } catch (InvalidLogin ee) {
            ee.printStackTrace();
            availability = 0;
            toReturn.append("error_code=10001\n");
            toReturn.append("script_message=" + FormatUtil.getString("eum.vm.discovery.errormsg.inavalidusername") + "\n");
            toReturn.append("availability=" + availability + "\n");
            toReturn.append("script_availability=" + String.valueOf((availability == 1) ? 0 : 1) + "\n");
        } catch (RemoteException ee) {
            ee.printStackTrace();
            availability = 0;
            toReturn.append("script_message=" + FormatUtil.getString("eum.vm.discovery.errormsg.hostissue") + "\n");
            toReturn.append("error_code=10002\n");
            toReturn.append("availability=" + availability + "\n");
            toReturn.append("script_availability=" + String.valueOf((availability == 1) ? 0 : 1) + "\n");
        } catch (Exception e) {
            availability = 0;
            toReturn.append("error_code=10005\n");
            toReturn.append("availability=" + availability + "\n");
            toReturn.append("script_availability=" + String.valueOf((availability == 1) ? 0 : 1) + "\n");
            e.printStackTrace();
        }
        // Buffers for the table sections of the VM data
        StringBuffer datastore = new StringBuffer();
        StringBuffer nics = new StringBuffer();
        StringBuffer nicsUtilization = new StringBuffer();
        StringBuffer diskUtilization = new StringBuffer();
        StringBuffer vmDetails = new StringBuffer();
        StringBuffer guestDrives = new StringBuffer();
        // These collect the matched VM's name and type for the performance phase; with the break
        // below they hold at most one entry.
        List<String> entityNameList = new ArrayList();
        Map<String, String> entityNameVsType = new HashMap();
        Map<String, List> entityTypeVsProp = new HashMap();
        Map<String, List> entityTypeVsPerfProp = new HashMap();
        // Hashtable to store datastore characteristics
        Hashtable dataStoreConfDetails = new Hashtable();

        // The lists stored here are the ones inside vmwareEntityProps, and updateMORNameProp later
        // adds entries to them in place.
        entityTypeVsProp.put("VirtualMachine",
                (List) vmwareEntityProps.get("VirtualMachine_Child"));
        entityTypeVsProp.put("HostSystem",
                (List) vmwareEntityProps.get("HostSystem_Child"));

        entityTypeVsPerfProp.put("VirtualMachine",
                (List) vmwareEntityProps.get("VirtualMachine_ChildPerf"));
        entityTypeVsPerfProp.put("HostSystem",
                (List) vmwareEntityProps.get("HostSystem_ChildPerf"));

        // Stays true until a VM matches; it drives the not-found branch and the IDC miss counter
        // below.
        boolean vmerror = true;
        // String concatenation turns a missing mid into the text "null" rather than a null
        // reference.
        String mid = "" + props.get("mid");
        if (oc != null) {
            int size = oc.length;
            for (int i = 0; i < size; i++) {                //looping through all retrieved objects
                boolean isDCVM = false;
                Object[] propSet = oc[i].getPropSet();
                int len = propSet.length;
                String objectType = oc[i].getObj().getType();

                Map objectProps = new HashMap();
                // Prefix such as "virtualmachine.", so the property "config.uuid" is stored as
                // "virtualmachine.config.uuid".
                String entityName = objectType.toLowerCase() + ".";
                // Only VirtualMachine objects are examined; hosts, folders and other retrieved
                // objects are passed over.
                if ("VirtualMachine".equals(objectType)) {
                    for (int j = 0; j < len; j++) {          //looping through the VM's properties
                        String propName = oc[i].propSet[j].name;
                        Object val = oc[i].propSet[j].val;
                        propName = entityName + propName;
                        objectProps.put(propName, val);
                    }

                    boolean validUUID = false;
                    if (objectProps.get("virtualmachine.config.uuid") != null) {
                        validUUID = true;
                    }

                    // A UUID match is tried first and the name match only as a fallback; vmName
                    // must be present in props and the name property must have been retrieved,
                    // since both are dereferenced without a null check.
                    if (uuidInServer != null && validUUID && uuidInServer.equals(objectProps.get("virtualmachine.config.uuid").toString())) {
                        isDCVM = true;
                    }
                    if (!isDCVM && vmName.equals(objectProps.get("virtualmachine.name").toString())) {
                        isDCVM = true;
                    }
                    if (isDCVM) {
                        vmerror = false;
                        try{
                        // The log call sits in its own try because a VM matched by name may have
                        // no UUID, making toString throw; only the log line is lost.
                        logger.log(Level.INFO,"\nvirtualmachine.name------->"+objectProps.get("virtualmachine.name").toString()+" || virtualmachine.config.UUID--------->"+objectProps.get("virtualmachine.config.uuid").toString());
                        }catch(Exception ee){
                            ee.printStackTrace();
                        }
                        if (objectProps.get("virtualmachine.config.uuid") != null) {
                            toReturn.append("UUID=" + objectProps.get("virtualmachine.config.uuid").toString() + "\n");
                        }
                        if (objectProps.get("virtualmachine.config.guestFullName") != null) {
                            toReturn.append("OSName=" + objectProps.get("virtualmachine.config.guestFullName").toString() + "\n");
                        }
                        if (objectProps.get("virtualmachine.summary.runtime.powerState") != null) {
                            toReturn.append("Power=" + objectProps.get("virtualmachine.summary.runtime.powerState").toString() + "\n");
                        }
                        // Any power state other than poweredOn, compared case-insensitively, marks
                        // the VM unavailable with error_code=10006, but collection carries on.
                        if(objectProps.get("virtualmachine.summary.runtime.powerState")!=null && !"poweredOn".equalsIgnoreCase((objectProps.get("virtualmachine.summary.runtime.powerState").toString()))){
                            availability=0;
                            toReturn.append("error_code=10006\n");
                        }
                        // Unlike the lines around it this one has no null check, so the vmPathName
                        // property must be among those retrieved.
                        toReturn.append("VMPathName=" + objectProps.get("virtualmachine.summary.config.vmPathName").toString() + "\n");
                        if (objectProps.get("virtualmachine.summary.guest.ipAddress") != null) {
                            toReturn.append("IPAddress=" + objectProps.get("virtualmachine.summary.guest.ipAddress").toString() + "\n");
                        }
                        if (objectProps.get("virtualmachine.summary.guest.hostName") != null) {
                            toReturn.append("HostName=" + objectProps.get("virtualmachine.summary.guest.hostName").toString() + "\n");
                        }
                        if (objectProps.get("virtualmachine.summary.runtime.bootTime") != null) {
                            // The boot time arrives as a GregorianCalendar and is printed through
                            // Date.toString in the JVM's default time zone.
                            toReturn.append("BootTime=" + ((GregorianCalendar) objectProps.get("virtualmachine.summary.runtime.bootTime")).getTime().toString() + "\n");
                        }
                        if (objectProps.get("virtualmachine.guest.toolsVersion") != null) {
                            toReturn.append("ToolsVersion=" + objectProps.get("virtualmachine.guest.toolsVersion").toString() + "\n");
                        }
                        if (objectProps.get("virtualmachine.summary.config.numCpu") != null) {
                            toReturn.append("NumofCPUs=" + objectProps.get("virtualmachine.summary.config.numCpu").toString() + "\n");
                        }
                        if (objectProps.get("virtualmachine.summary.config.memorySizeMB") != null) {
                            toReturn.append("ConfMem=" + objectProps.get("virtualmachine.summary.config.memorySizeMB").toString() + "\n");
                        }
                        if (objectProps.get("virtualmachine.summary.config.numVirtualDisks") != null) {
                            toReturn.append("NumOfVD=" + objectProps.get("virtualmachine.summary.config.numVirtualDisks").toString() + "\n");
                        }
                        // Recording the name here is what lets the performance phase query this
                        // VM; without it no utilization lines are produced.
                        entityNameList.add(objectProps.get("virtualmachine.name").toString());
                        entityNameVsType.put(objectProps.get("virtualmachine.name").toString(), objectType);
                        if (objectProps.get("virtualmachine.guest.disk") != null) {
                            ArrayOfGuestDiskInfo aoGDInfo = (ArrayOfGuestDiskInfo) objectProps.get("virtualmachine.guest.disk");
                            GuestDiskInfo[] gdInfo = aoGDInfo.getGuestDiskInfo();
                            if (gdInfo != null) {
                                guestDrives.append("<--table Guest Disk Partitions starts-->" + "\n");
                                guestDrives.append("Partition" + "\t" + "|Capacity" + "\t" + "|Used" + "\t" + "|Free" + "\n");
                                int countGDInfo = gdInfo.length;
                                for (int n = 0; n < countGDInfo; n++) {
                                    try {
                                        // Bytes are converted to GiB and rounded to two decimals;
                                        // e.g. capacity 21474836480 gives 20.0 and free 3758096384
                                        // gives 3.5, so used is 16.5.
                                        float capacity = Math.round((gdInfo[n].getCapacity().doubleValue() / (1024 * 1024 * 1024.0)) * 100.0) / 100.0f;
                                        float free = Math.round((gdInfo[n].getFreeSpace().doubleValue() / (1024 * 1024 * 1024.0)) * 100.0) / 100.0f;

                                        float usage = capacity - free;
                                        // Rounds again because float subtraction can leave values
                                        // such as 16.499998.
                                        usage = Math.round(usage * 100.0f) / 100.0f;
                                        guestDrives.append(gdInfo[n].getDiskPath() + "\t" + "|" + capacity + "\t" + "|" + usage + "\t" + "|" + free + "\n");

                                    } catch (Exception ee) {
                                        // A partition whose capacity or free space cannot be read
                                        // is skipped, leaving its row out of the table.
                                        ee.printStackTrace();
                                    }
                                }
                                guestDrives.append("<--table Guest Disk Partitions ends-->" + "\n");
                            }

                        }
                        if (objectProps.get("virtualmachine.guest.net") != null) {
                            ArrayOfGuestNicInfo aoNICInfo = (ArrayOfGuestNicInfo) objectProps.get("virtualmachine.guest.net");
                            GuestNicInfo[] nicInfo = aoNICInfo.getGuestNicInfo();
                            if (nicInfo != null) {
                                int countNicInfo = nicInfo.length;
                                // NICs without an IP array are left out of the table; multiple
                                // addresses are joined with a leading space each, so ["a", "b"]
                                // becomes " a b".
                                nics.append("<--table Network Interface starts-->" + "\n");
                                nics.append("Name" + "\t" + "|IP Address" + "\t" + "|MAC Address" + "\t" + "|Network" + "\n");
                                for (int n = 0; n < countNicInfo; n++) {
                                    String[] ipAddressArray = nicInfo[n].getIpAddress();
                                    String ipAddress = "";
                                    if (ipAddressArray != null) {
                                        for (int p = 0; p < ipAddressArray.length; p++) {
                                            ipAddress = ipAddress + " " + ipAddressArray[p];
                                        }
                                        nics.append(nicInfo[n].getDeviceConfigId() + "\t" + "|" + ipAddress + "\t" + "|" + nicInfo[n].getMacAddress() + "\t" + "|" + nicInfo[n].getNetwork() + "\n");
                                    }
                                }
                                nics.append("<--table Network Interface ends-->" + "\n");
                            }
                        }
                        if (objectProps.get("virtualmachine.datastore") != null) {
                            //Creating List of Datastore in desired Format
                            ArrayOfManagedObjectReference aoMOR = (ArrayOfManagedObjectReference) objectProps.get("virtualmachine.datastore");
                            // All datastore properties are fetched in one batched call; the type
                            // is taken from the first reference, so every reference in the array
                            // is read as that type.
                            ManagedObjectReference[] morArray = aoMOR.getManagedObjectReference();
                            try {
                                ServerConnection sc = VMWareSessionHandler.getInstance().getServerConnection(esx_host_address);
                                ManagedEntity[] mos = MorUtil.createManagedEntities(sc, morArray);
                                List datastoreList = getPropertyForMORArray(mos, morArray[0].getType(), new String[]{"summary.name", "summary.accessible", "summary.type", "summary.capacity", "summary.freeSpace", "info.url"});
                                for (int c = 0; c < datastoreList.size(); c++) {
                                    if (datastoreList.get(c) != null) {
                                        Hashtable datastoreDetails = (Hashtable) datastoreList.get(c);
                                        // Same GiB conversion as the guest partitions; the keys
                                        // carry the "datastore." prefix produced by
                                        // getPropertyForMORArray from the lowercased object type.
                                        float capacity = Math.round((((Long) datastoreDetails.get("datastore.summary.capacity")).doubleValue() / (1024 * 1024 * 1024.0)) * 100.0) / 100.0f;
                                        float free = Math.round((((Long) datastoreDetails.get("datastore.summary.freeSpace")).doubleValue() / (1024 * 1024 * 1024.0)) * 100.0) / 100.0f;
                                        float usage = capacity - free;
                                        usage = Math.round(usage * 100.0f) / 100.0f;
                                        String dsUrl = datastoreDetails.get("datastore.info.url").toString();
                                        // A trailing slash is stripped so the last path segment is
                                        // the store's identifier: "/vol/store1/" becomes
                                        // "/vol/store1" and then "store1".
                                        if (dsUrl.endsWith("/")) {
                                            dsUrl = dsUrl.substring(0, dsUrl.length() - 1);
                                        }
                                        String dsUUID = dsUrl.substring(dsUrl.lastIndexOf("/") + 1, dsUrl.length());

                                        Hashtable dsDataHash = new Hashtable();
                                        dsDataHash.put("name", datastoreDetails.get("datastore.summary.name").toString());
                                        dsDataHash.put("capacity", capacity);
                                        dsDataHash.put("usage", usage);
                                        dsDataHash.put("free", free);
                                        dsDataHash.put("type", datastoreDetails.get("datastore.summary.type").toString());
                                        // Entries keyed by that identifier are later handed, with
                                        // the datastore performance lists, to
                                        // VMMonitorDBUtil.getDatastoreMetric.
                                        dataStoreConfDetails.put(dsUUID, dsDataHash);
                                    }
                                }
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                        // Stops the scan at the first matching VM, so at most one VM is reported
                        // per call.
                        break;  
                    }
                }
            }
        }
        
        try {
            // The IDC miss counter lives in the monitor configuration cache under this monitor id.
            String monid = Util.getMonitorId(mid, monitorType);
            if (!vmerror) {
                // The counter is cleared only when the VM was found and the request carries an IDC
                // key.
                if (props.containsKey("IDC")) {
                    ObjectHolder.getInstance().getMonitorConfDetails().removeCacheConfiguration(monid, "IDC");
                }
            } else {
                availability = 0;
                toReturn.append("error_code=10009\n");
                toReturn.append("script_message=" + FormatUtil.getString("eum.vm.discovery.errormsg.vmnotfound") + "\n");
                // Example: with no cached value the count goes from "0" to 1 and "IDC" is
                // returned; the second miss makes 2 and returns "IDC"; the third makes 3 and
                // continues with error_code=10009 and full output. The counter is not reset here,
                // so later misses also continue.
                int count = Integer.valueOf((String) ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration(monid, "IDC", "0"));
                count = count + 1;
                ObjectHolder.getInstance().getMonitorConfDetails().updateCacheConfiguration(monid, "IDC", String.valueOf(count));
                if (count < 3) {
                    // Returning here discards all text built so far; startDatacollection turns
                    // this marker into IDC=1.
                    return "IDC";
                }
            }
        } catch (Exception e) {
            // A failure in the miss check is only logged, and collection proceeds as if the VM had
            // been found.
            logger.log(Level.WARNING, "Error: [vmmonitor] in migration check block ==>");
            e.printStackTrace();
        }
        ManagedObjectReference propCollector = VMWareAPIUtil.getPropCollectorRef(esx_host_address);
        ManagedObjectReference perfManager = VMWareAPIUtil.getPerfMgr(esx_host_address);
        // Each counter appears in this map twice, under its full "group.name.rollup" name and
        // under its numeric key as a string.
        Map counterInfoMap = getPerfCounters(vimService, propCollector, perfManager);

        // Makes sure the name, and the UUID for VMs, are among the properties used to look up
        // objects by name below.
        updateMORNameProp(entityTypeVsProp);
        // Maps each entity name to its looked-up properties, including its reference under "mor";
        // that key is removed below before the rest is merged into the performance data.
        Map<String, Map> entityMap = VMWareAPIUtil.getMORByName(esx_host_address, entityNameList, entityTypeVsProp);

        Map perfRetData = new Hashtable();
        PerfEntityMetricBase[] retVal = null;
        try {
            //Return Current Time of the Server
            Calendar serverCurrenttime = vimService.currentTime(VMWareSessionHandler.SERVICE_INSTANCE_MOR);
            int noOfEntities = entityNameList.size();
            List perfQuerySpecList = new ArrayList();
            for (int k = 0; k < noOfEntities; k++) {
                try {
                    String entityName = entityNameList.get(k);
                    String entityType = entityNameVsType.get(entityName);
                    List perfPropList = entityTypeVsPerfProp.get(entityType);
                    // The list is recreated on every pass, so each queryPerf call carries the spec
                    // for one entity only.
                    perfQuerySpecList = new ArrayList();
                    if (perfPropList != null) {
                        String[] entityPropPathArr = (String[]) perfPropList.toArray(new String[perfPropList.size()]);
                        // Removing "mor" keeps the reference out of the performance map when the
                        // entity's properties are merged in later; a name missing from entityMap
                        // throws and is caught by the per-entity handler.
                        ManagedObjectReference entityRef = (ManagedObjectReference) entityMap.get(entityName).remove("mor");
                        // An interval of 300 makes getPerfQuerySpec use a five-minute window.
                        perfQuerySpecList.add(getPerfQuerySpec(entityRef, entityPropPathArr, serverCurrenttime, counterInfoMap, 300));
                    }
                    PerfQuerySpec[] perfQuerySpecArr = (PerfQuerySpec[]) perfQuerySpecList.toArray(new PerfQuerySpec[1]);
                    retVal = vimService.queryPerf(perfManager, perfQuerySpecArr);
                    // Local wall-clock time taken after the query, stored as the collection
                    // timestamp.
                    long collectiontime = System.currentTimeMillis();
                    // Read the PerfEntityMetricBase objects in retVal
                    int resultSize = 0;
                    if (retVal != null) {
                        resultSize = retVal.length;
                    }

                    for (int i = 0; i < resultSize; i++) {
                        // Each query covers one entity, so results are stored under the queried
                        // name rather than one read from the result.
                        String morName = entityName;
                        String objectType = retVal[i].getEntity().getType();
                        String objTypeLowerCase = objectType.toLowerCase() + ".";
                        PerfEntityMetricBase perfEntity = retVal[i];
                        PerfMetricSeries[] vals = ((PerfEntityMetric) perfEntity).value;
                        PerfSampleInfo[] infos = ((PerfEntityMetric) perfEntity).sampleInfo;

                        // An entity with no samples is only logged, gets no entry in perfRetData,
                        // and so falls into the null-placeholder branch below.
                        if (infos != null && infos.length != 0) {
                            Map entityPerfPropMap = new HashMap(19);
                            int metricSize = vals.length;

                            for (int vi = 0; vi < metricSize; vi++) {
                                // Series identify counters by numeric id, which is why
                                // getPerfCounters also stores each counter under its key string.
                                String counterId = vals[vi].getId().getCounterId() + "";
                                VICounterInfo cinfo = (VICounterInfo) counterInfoMap.get(counterId);
                                String counterName = cinfo.name;
                                String instanceLabel = counterName + ".instances";
                                // Because the query asks for "*", this can be a named instance or
                                // the empty string, which getAggregateOrAverage treats as the
                                // aggregate across instances.
                                String instanceName = vals[vi].id.instance;
                                // Stays -1 for a series that is not an integer series.
                                long val = -1;

                                if (vals[vi] instanceof PerfMetricIntSeries) {
                                    PerfMetricIntSeries metricInt = (PerfMetricIntSeries) vals[vi];
                                    long[] longs = metricInt.value;
                                    String metricRollupType = cinfo.rollupType;

                                    int valSize = longs.length;
                                    long devideWith = 1;
                                    // cpu.usage.average and mem.usage.average are divided by 100
                                    // (2534 becomes 25, truncated); every other mem.* counter by
                                    // 1024 (2097152 becomes 2048); the rest are left as is.
                                    if ("cpu.usage.average".equals(counterName) || "mem.usage.average".equals(counterName)) {
                                        devideWith = 100;
                                    } else if (counterName.startsWith("mem.")) {
                                        devideWith = 1024;
                                    }

                                    // The counter's rollup type picks how the samples are reduced
                                    // to one value; any other rollup type takes the last sample,
                                    // e.g. [5, 9, 7] gives 7.
                                    if (metricRollupType.equals("average")) {
                                        val = MathUtil.average(longs);
                                    } else if (metricRollupType.equals("summation")) {
                                        val = MathUtil.sum(longs);
                                    } else if (metricRollupType.equals("maximum")) {
                                        val = MathUtil.max(longs);
                                    } else if (metricRollupType.equals("minimum")) {
                                        val = MathUtil.min(longs);
                                    } else if (valSize > 0) {
                                        val = longs[valSize - 1];
                                    }

                                    // Integer division truncates toward zero, so the fractional
                                    // part is dropped.
                                    val = val / devideWith;
                                }
                                // Instance names and values are kept in two parallel lists per
                                // counter, so index k of "<counter>.instances" names the instance
                                // of index k in "<counter>".
                                List counterInstanceList = (List) entityPerfPropMap.get(instanceLabel);
                                if (counterInstanceList == null) {
                                    counterInstanceList = new ArrayList();
                                    entityPerfPropMap.put(instanceLabel, counterInstanceList);
                                }
                                counterInstanceList.add(instanceName);

                                List counterValList = (List) entityPerfPropMap.get(counterName);
                                if (counterValList == null) {
                                    counterValList = new ArrayList();
                                    entityPerfPropMap.put(counterName, counterValList);
                                }
                                counterValList.add(new Long(val));
                            }
                            // Adds the entity's looked-up properties, with "mor" already removed,
                            // alongside its counters.
                            Map objectProps = entityMap.get(morName);
                            if (objectProps != null) {
                                entityPerfPropMap.putAll(objectProps);
                            }

                            // Timestamps are stored under the lowercased type prefix, e.g.
                            // "virtualmachine.collectiontime".
                            entityPerfPropMap.put(objTypeLowerCase + "collectiontime", new Timestamp(collectiontime));
                            entityPerfPropMap.put(objTypeLowerCase + "servertime", new Timestamp(serverCurrenttime.getTimeInMillis()));
                            perfRetData.put(morName, entityPerfPropMap);
                        } else {
                            logger.log(Level.WARNING, "Error [vmmonitor]: no samples found. val -> " + vals);
                        }

                    }
                    // dataHash is null when the query returned no samples for this entity.
                    HashMap dataHash = (HashMap) perfRetData.get(entityName);
                    if (perfRetData.get(entityName) != null && "VirtualMachine".equals(entityType)) {
                        // get(0) takes the first instance's value; a counter missing from the
                        // results throws here, and the per-entity handler leaves the lines already
                        // appended in place.
                        toReturn.append("AvgCPUUtil=" + ((List) dataHash.get("cpu.usage.average")).get(0).toString() + "\n");
                        toReturn.append("AvgCPUUtilMHz=" + ((List) dataHash.get("cpu.usagemhz.average")).get(0).toString() + "\n");
                        toReturn.append("AvgCPUReady=" + ((List) dataHash.get("cpu.ready.summation")).get(0).toString() + "\n");
                        toReturn.append("AvgCPUWait=" + ((List) dataHash.get("cpu.wait.summation")).get(0).toString() + "\n");
                        toReturn.append("MemUtil=" + ((List) dataHash.get("mem.usage.average")).get(0).toString() + "\n");
                        if (dataHash.get("disk.usage.average") != null) {
                            // Uses the aggregate instance when the server returned one, otherwise
                            // the integer mean of all instances.
                            toReturn.append("AvgDiskUtil=" + getAggregateOrAverage((List) dataHash.get("disk.usage.average.instances"), (List) dataHash.get("disk.usage.average")) + "\n");
                        }
                        if (dataHash.get("net.usage.average") != null) {
                            toReturn.append("AvgNetUtil=" + getAggregateOrAverage((List) dataHash.get("net.usage.average.instances"), (List) dataHash.get("net.usage.average")) + "\n");
                        }
                        // These average every returned instance; getAverageOfInstances gives 0
                        // when the counter is absent.
                        toReturn.append("MemActive=" + getAverageOfInstances((List) dataHash.get("mem.active.average")) + "\n");
                        toReturn.append("MemOvrHead=" + getAverageOfInstances((List) dataHash.get("mem.overhead.average")) + "\n");
                        toReturn.append("MemSwap=" + getAverageOfInstances((List) dataHash.get("mem.swapped.average")) + "\n");
                        toReturn.append("MemShared=" + getAverageOfInstances((List) dataHash.get("mem.shared.average")) + "\n");
                        toReturn.append("MemBaloon=" + getAverageOfInstances((List) dataHash.get("mem.vmmemctl.average")) + "\n");
                        toReturn.append("MemGranted=" + getAverageOfInstances((List) dataHash.get("mem.granted.average")) + "\n");

                        // Below Code for Network Interface Utilization
                        List instanceMetricList = new ArrayList();
                        List metricList = new ArrayList();
                        // Instance List Part
                        instanceMetricList.add((List) dataHash.get("net.received.average.instances"));
                        instanceMetricList.add((List) dataHash.get("net.transmitted.average.instances"));
                        instanceMetricList.add((List) dataHash.get("net.packetsRx.summation.instances"));
                        instanceMetricList.add((List) dataHash.get("net.packetsTx.summation.instances"));
                        // Data List Part
                        metricList.add((List) dataHash.get("net.received.average"));
                        metricList.add((List) dataHash.get("net.transmitted.average"));
                        metricList.add((List) dataHash.get("net.packetsRx.summation"));
                        metricList.add((List) dataHash.get("net.packetsTx.summation"));

                        nicsUtilization.append("<--table Network Interface Utilization starts-->" + "\n");
                        nicsUtilization.append("Name" + "\t" + "|Network Data Receive Rate" + "\t" + "|Network Data Transmit Rate" + "\t" + "|Network Packets Received" + "\t" + "|Network Packets Transmitted" + "\n");
                        if (instanceMetricList != null && metricList != null) {
                            // A null prefix leaves instance names unchanged in the row labels.
                            nicsUtilization.append(getMetricWithInstanceName(instanceMetricList, metricList, null));
                        }
                        nicsUtilization.append("<--table Network Interface Utilization ends-->" + "\n");

                        // Below Code for Disk I/O Utilization
                        List diskinstanceMetricList = new ArrayList();
                        List diskmetricList = new ArrayList();
                        // Instance List Part
                        diskinstanceMetricList.add((List) dataHash.get("disk.read.average.instances"));
                        diskinstanceMetricList.add((List) dataHash.get("disk.write.average.instances"));
                        diskinstanceMetricList.add((List) dataHash.get("disk.numberRead.summation.instances"));
                        diskinstanceMetricList.add((List) dataHash.get("disk.numberWrite.summation.instances"));
                        diskinstanceMetricList.add((List) dataHash.get("disk.commandsAborted.summation.instances"));
                        diskinstanceMetricList.add((List) dataHash.get("disk.busResets.summation.instances"));
                        // Data List Part
                        diskmetricList.add((List) dataHash.get("disk.read.average"));
                        diskmetricList.add((List) dataHash.get("disk.write.average"));
                        diskmetricList.add((List) dataHash.get("disk.numberRead.summation"));
                        diskmetricList.add((List) dataHash.get("disk.numberWrite.summation"));
                        diskmetricList.add((List) dataHash.get("disk.commandsAborted.summation"));
                        diskmetricList.add((List) dataHash.get("disk.busResets.summation"));

                        diskUtilization.append("<--table Disk I/O Utilization starts-->" + "\n");
                        diskUtilization.append("LUN" + "\t" + "|Disk Read Rate" + "\t" + "|Disk Write Rate" + "\t" + "|Disk Reads" + "\t" + "|Disk Writes" + "\t" + "|Disk Commands Aborted" + "\t" + "|Disk Bus Resets" + "\n");
                        if (diskinstanceMetricList != null && diskmetricList != null) {
                            diskUtilization.append(getMetricWithInstanceName(diskinstanceMetricList, diskmetricList, null));
                        }
                        diskUtilization.append("<--table Disk I/O Utilization ends-->" + "\n");

                        // Below Code for DataStore Details
                        List datastoreinstanceMetricList = new ArrayList();
                        List datastoremetricList = new ArrayList();
                        // Instance List Part
                        datastoreinstanceMetricList.add((List) dataHash.get("datastore.read.average.instances"));
                        datastoreinstanceMetricList.add((List) dataHash.get("datastore.write.average.instances"));
                        datastoreinstanceMetricList.add((List) dataHash.get("datastore.totalReadLatency.average.instances"));
                        datastoreinstanceMetricList.add((List) dataHash.get("datastore.totalWriteLatency.average.instances"));
                        // Data List Part
                        datastoremetricList.add((List) dataHash.get("datastore.read.average"));
                        datastoremetricList.add((List) dataHash.get("datastore.write.average"));
                        datastoremetricList.add((List) dataHash.get("datastore.totalReadLatency.average"));
                        datastoremetricList.add((List) dataHash.get("datastore.totalWriteLatency.average"));

                        datastore.append("<--table DataStore Details starts-->" + "\n");
                        datastore.append("DataStore" + "\t" + "|Capacity" + "\t" + "|Used" + "\t" + "|Free" + "\t" + "|Type" + "\t" + "|Datastore Read Rate" + "\t" + "|Datastore Write Rate" + "\t" + "|Datastore Read Latency" + "\t" + "|Datastore Write Latency" + "\n");
                        // Combines the datastore performance lists with the capacity and type
                        // details collected earlier under each store's identifier.
                        datastore.append(VMMonitorDBUtil.getDatastoreMetric(datastoreinstanceMetricList, datastoremetricList, dataStoreConfDetails));
                        datastore.append("<--table DataStore Details ends-->" + "\n");

                    } else if ("VirtualMachine".equals(entityType)) {
                        // Written when the VM had no performance samples, so the same keys still
                        // appear with the text "null".
                        toReturn.append("AvgCPUUtil=null\n");
                        toReturn.append("AvgCPUUtilMHz=null\n");
                        toReturn.append("MemUtil=null\n");
                        toReturn.append("MemUtil=null\n");
                        toReturn.append("AvgDiskUtil=null\n");
                        toReturn.append("AvgNetUtil=null\n");
                        toReturn.append("MemActive=null\n");
                        toReturn.append("MemOvrHead=null\n");
                        toReturn.append("MemSwap=null\n");
                        toReturn.append("MemShared=null\n");
                        toReturn.append("MemBaloon=null\n");
                    }

                } catch (Exception ee) {
                    // A failure for one entity keeps whatever it already appended, and the loop
                    // moves on to the next entity.
                    ee.printStackTrace();
                    logger.log(Level.WARNING, "=========== Exception =======> " + ee.toString());
                }

            }

        } catch (Exception e) {
            // Reached when the server time cannot be read; no performance lines are produced, but
            // the closing lines below still are.
            logger.log(Level.WARNING, "Error: [vmmonitor] while collect data for ==> " + entityNameList);
            logger.log(Level.WARNING, "Error: [vmmonitor] while collect data ==> " + entityTypeVsPerfProp);
            e.printStackTrace();
        }
        vmDetails.append("<--table VM Utilization Details ends-->" + "\n");
        // The closing lines always follow the performance section, except on the early error
        // returns and the IDC return.
        toReturn.append("availability=" + availability + "\n");
        toReturn.append("script_availability=" + String.valueOf((availability == 1) ? 0 : 1) + "\n");
        toReturn.append("script_responsetime=-1\n");
        // Elapsed milliseconds since sTime, covering the whole collection.
        toReturn.append("responseTime=" + (System.currentTimeMillis() - sTime) + "\n");

        // Key=value lines come first, then the datastore, NIC, NIC utilization, disk I/O and guest
        // partition tables in that order.
        String stringRet = toReturn.toString() + datastore.toString() + nics.toString() + nicsUtilization.toString() + diskUtilization.toString() + guestDrives.toString();
        logger.log(Level.INFO, "Final data to return >>>>> " + stringRet);

        return stringRet;
    }

    /**
     * Sets both flags for good on this instance and then runs the normal collection, so the output
     * also carries discovery=true.
     */
    public HashMap discover(Hashtable props) {
        isDiscovery = true;
        getNewConnection = true;
        return startDatacollection(props);
    }

    /**
     * Reads the PerformanceManager's perfCounter property and indexes every counter twice: e.g.
     * group "cpu", name "usage", rollup "average" with key 2 is stored under both
     * "cpu.usage.average" and "2". Returns an empty map when nothing comes back and null when any
     * exception occurs.
     */
    public static Map getPerfCounters(VimPortType vimService, ManagedObjectReference propCollector, ManagedObjectReference perfManager) {
        Map countersMap = null;
        try {
            countersMap = (Map) new HashMap();
            PropertySpec propertySpec = new PropertySpec();
            // all=false with this single path keeps the retrieval to the counter list alone.
            propertySpec.all = false;
            propertySpec.pathSet = new String[]{"perfCounter"};
            propertySpec.type = "PerformanceManager";
            PropertySpec[] propertySpecs = new PropertySpec[]{propertySpec};
            ObjectSpec objectSpec = new ObjectSpec();
            objectSpec.obj = perfManager;
            ObjectSpec[] objectSpecs = new ObjectSpec[]{objectSpec};
            PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
            propertyFilterSpec.propSet = propertySpecs;
            propertyFilterSpec.objectSet = objectSpecs;
            PropertyFilterSpec[] propertyFilterSpecs = new PropertyFilterSpec[]{propertyFilterSpec};
            ObjectContent[] oCont = vimService.retrieveProperties(propCollector, propertyFilterSpecs);
            if (oCont != null) {
                for (int i = 0; i < oCont.length; ++i) {
                    DynamicProperty[] dps = oCont[i].propSet;
                    if (dps == null) {
                        continue;
                    }
                    for (int j = 0; j < dps.length; ++j) {
                        // Each returned property value holds the full array of counter
                        // descriptions.
                        PerfCounterInfo[] pciArr = ((ArrayOfPerfCounterInfo) dps[j].val).getPerfCounterInfo();
                        for (int k = 0; k < pciArr.length; ++k) {
                            String rollupType = pciArr[k].rollupType.toString();
                            String fullCounter = pciArr[k].groupInfo.key + "." + pciArr[k].nameInfo.key + "." + rollupType;
                            VICounterInfo cinfo = new VICounterInfo();
                            cinfo.name = fullCounter;
                            cinfo.id = pciArr[k].key;
                            cinfo.rollupType = rollupType;
                            countersMap.put(fullCounter, cinfo);
                            countersMap.put((pciArr[k].key) + "", cinfo);

                        }
                    }
                }

            }
        } catch (Exception e) {
            countersMap = null;
            e.printStackTrace();
        }
        return countersMap;
    }

    /**
     * Builds one query spec for an entity asking for every instance of each named counter; names
     * missing from counterIdMap are logged and left out. The interval argument only picks the
     * window length, five minutes for 300 and one minute otherwise, while the sampling interval is
     * fixed. Returns null if building the spec throws.
     */
    public static PerfQuerySpec getPerfQuerySpec(
            ManagedObjectReference entityMor, String[] perfCounterArr, Calendar serverCurrtime,
            Map counterIdMap, int interval) {
        PerfQuerySpec retVal = null;
        try {
            int counterId = -1;
            int numOfCounters = perfCounterArr.length;
            ArrayList perfMetricIdArrList = new ArrayList();
            for (int j = 0; j < numOfCounters; ++j) {
                String perfCounter = perfCounterArr[j];
                if (counterIdMap.containsKey(perfCounter)) {
                    VICounterInfo cinfo = (VICounterInfo) counterIdMap.get(perfCounter);
                    counterId = cinfo.id;
                    PerfMetricId pmid = new PerfMetricId();
                    // The "*" instance asks for every instance of the counter, including the
                    // aggregate.
                    pmid.setInstance("*");
                    pmid.setCounterId(counterId);
                    perfMetricIdArrList.add(pmid);

                } else {
                    Logger.getLogger("URL").log(Level.WARNING, "\nError[vmmonitor]: counter id is not present for " + perfCounter + "\n");
                }
            }

            Calendar sTime = null;
            Calendar eTime = null;
            // Query window: last 5 minutes for a 300 second interval, otherwise last minute
            Calendar five_min_early = (Calendar) serverCurrtime.clone();
            if(interval==300) {
                five_min_early.add(Calendar.MINUTE, -5);
            }else {
                five_min_early.add(Calendar.MINUTE, -1);
            }
            eTime = serverCurrtime;
            sTime = five_min_early;

            PerfMetricId[] perfMetricIdArr = new PerfMetricId[perfMetricIdArrList.size()];
            // Copies the collected ids into a typed array, since setMetricId takes an array.
            for (int n = 0; n < perfMetricIdArrList.size(); n++) {
                perfMetricIdArr[n] = (PerfMetricId) perfMetricIdArrList.get(n);
            }
            PerfQuerySpec pqSpec = new PerfQuerySpec();
            pqSpec.setEntity(entityMor);
            pqSpec.setMetricId(perfMetricIdArr);
            pqSpec.setStartTime(sTime);
            pqSpec.setEndTime(eTime);
            pqSpec.setIntervalId(new Integer(20));         // 20 second interval
            retVal = pqSpec;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Makes sure each property list in the specified map contains "name",
     * and the VirtualMachine list also contains "summary.config.uuid".
     *
     * @param entityTypeVsProp
     */
    private static void updateMORNameProp(Map entityTypeVsProp) {
        Iterator typeIterator = entityTypeVsProp.keySet().iterator();
        while (typeIterator.hasNext()) {
            String entityTypeStr = (String) typeIterator.next();
            List propList = (List) entityTypeVsProp.get(entityTypeStr);
            // The lists are changed in place, so the caller's lists grow; contains checks avoid
            // duplicates, and every value in the map must be a non-null list.
            if (!propList.contains("name")) {
                propList.add("name");
            }
            if (entityTypeStr.equals("VirtualMachine")
                    && !propList.contains("summary.config.uuid")) {
                propList.add("summary.config.uuid");
            }
        }
    }

    /**
     * Builds one pipe-delimited row per named instance by appending, for each metric position in
     * turn, that instance's value. Example: position 0 has names [nic0] and values [5], position 1
     * has [nic0] and [7], giving "nic0\t|5\t|7". Null or empty names, including the aggregate, are
     * skipped, and an instance missing from a metric gets one column fewer. Row order follows
     * Hashtable iteration.
     */
    private static StringBuffer getMetricWithInstanceName(List instanceMetricList, List metricList, String instanceNameAppend) {
        StringBuffer retBuffer = new StringBuffer();
        Hashtable instancesValueMap = new Hashtable();
        try {
            for (int i = 0; i < instanceMetricList.size(); i++) {
                List instanceNameList = (ArrayList) instanceMetricList.get(i);
                List metricValueList = (ArrayList) metricList.get(i);
                // A metric whose instance or value list is null contributes no columns to any row.
                if (instanceNameList != null && metricValueList != null) {
                    for (int k = 0; k < instanceNameList.size(); k++) {
                        if (instanceNameList.get(k) != null && ((String) instanceNameList.get(k)).length() > 0) {
                            String instanceName = (String) instanceNameList.get(k);
                            long metricValue = (Long) metricValueList.get(k);
                            StringBuffer singleInstanceData = (StringBuffer) instancesValueMap.get(instanceName);
                            if (instanceNameAppend != null) {
                                instanceName = instanceNameAppend + instanceName;
                            }
                            if (singleInstanceData == null) {
                                singleInstanceData = new StringBuffer();
                                instancesValueMap.put(instanceName, singleInstanceData);
                                singleInstanceData.append(instanceName + "\t" + "|" + metricValue);
                            } else {
                                singleInstanceData.append("\t" + "|" + metricValue);
                            }
                        }
                    }
                }
            }

            // Rows are written only after every metric is processed, so an exception in the loop
            // above returns an empty buffer.
            Iterator entityNameIterator = instancesValueMap.keySet().iterator();
            while (entityNameIterator.hasNext()) {
                String entityName = (String) entityNameIterator.next();
                retBuffer.append(((StringBuffer) instancesValueMap.get(entityName)) + "\n");
            }


        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return (retBuffer);
    }

    /**
     * Returns the value paired with the empty-string instance when there is one, otherwise the
     * mean of all values. Example: names ["", "a", "b"] with values [30, 20, 40] gives 30; names
     * ["a", "b"] with values [20, 40] gives 30 from averaging.
     */
    public static long getAggregateOrAverage(List instanceNameList, List instanceValueList) {
        if (instanceNameList != null && instanceValueList != null) {
            int idx = instanceNameList.indexOf("");
            if (idx >= 0 && idx < instanceValueList.size()) {
                return (Long) instanceValueList.get(idx);
            }
        }
        return getAverageOfInstances(instanceValueList);
    }

    /**
     * Returns the truncated integer mean of the values, e.g. [3, 4] gives 3. A null list gives 0,
     * an empty list gives -1, and any exception leaves 0.
     */
    private static long getAverageOfInstances(List instanceValueList) {
        long retVal = 0;
        try {
            if (instanceValueList == null) {
                return retVal;
            }
            Long[] instanceValues = (Long[]) instanceValueList.toArray(new Long[instanceValueList.size()]);
            long sum = 0;
            int len = instanceValues.length;
            for (int i = 0; i < len; i++) {
                sum += instanceValues[i];
            }
            if (len != 0) {
                retVal = sum / len;
            } else {
                retVal = -1;
            }

        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return (retVal);
    }

    /**
     * Fetches the given property paths for every entity in one call and returns one Hashtable per
     * returned object, keyed "<lowercased type>.<path>", e.g. "datastore.summary.name". A null
     * array throws, and an empty array or a null first element returns an empty list. A failed
     * retrieval is printed and also yields an empty list.
     */
    public List getPropertyForMORArray(ManagedEntity[] mos, String morType, String[] morPropPaths) {
        List retList = new ArrayList(30);

        if (mos == null) {
            throw new IllegalArgumentException("Managed object array cannot be null.");
        }

        if (mos.length == 0 || mos[0] == null) {
            return (new ArrayList(2));
        }


        int numMOS = mos.length;
        // The collector comes from the first entity's connection, so every entity must belong to
        // that same connection.
        PropertyCollector pc = mos[0].getServerConnection().getServiceInstance().getPropertyCollector();

        ObjectSpec[] oss = new ObjectSpec[numMOS];
        PropertySpec[] pSpec = new PropertySpec[numMOS];
        // Every object gets its own property spec, all with the same type and paths.
        for (int i = 0; i < numMOS; i++) {
            oss[i] = new ObjectSpec();
            oss[i].setObj(mos[i].getMOR());
            pSpec[i] = new PropertySpec();
            pSpec[i].setType(morType);
            pSpec[i].setAll(false);
            pSpec[i].setPathSet(morPropPaths);
        }

        PropertyFilterSpec pfs = new PropertyFilterSpec();
        pfs.setObjectSet(oss);
        pfs.setPropSet(pSpec);
        ObjectContent[] oc = null;
        try {
            oc = pc.retrieveProperties(new PropertyFilterSpec[]{pfs});
        } catch (Exception e) {
            e.printStackTrace();
        }

        Hashtable[] pTables = new Hashtable[mos.length];

        // Stops at the first null entry, so any results after it are not returned.
        for (int i = 0; oc != null && i < oc.length && oc[i] != null; i++) {

            Object[] propSet = oc[i].getPropSet();
            int len = propSet.length;
            String objectType = oc[i].getObj().getType();

            Map objectProps = new HashMap(30);
            String entityName = objectType.toLowerCase();

            entityName = entityName + ".";
            Hashtable dataHash = new Hashtable();

            for (int j = 0; j < len; j++) {
                String propName = oc[i].propSet[j].name;
                Object val = oc[i].propSet[j].val;
                propName = entityName + propName;
                objectProps.put(propName, val);
                dataHash.put(propName, val);
            }

            retList.add(dataHash);

        }
        return retList;
    }
}
