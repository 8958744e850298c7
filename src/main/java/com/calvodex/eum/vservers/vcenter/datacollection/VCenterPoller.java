/*
 * Runs one collection pass against a vCenter server and returns the result as an indented XML
 * string in a response map. discover or startDatacollection stores the configuration table.
 * initiateDC then fetches an inventory list through VCenterDataCollector. getDataFromVCenter reads
 * the configured properties of every entity under the root folder and adds performance counters
 * for clusters and resource pools. getResponseXML builds a DC root element, nests each inventory
 * entry under its parent by UUID and fills it with attributes from the collected tables. Failures
 * are caught and recorded in the shared availability, errorcode and script_message fields, which
 * the root and every attached inventory element repeat.
 */
package com.calvodex.eum.vservers.vcenter.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.vservers.esx.datacollection.VMWareESXDataCollector;
import com.calvodex.eum.vservers.poll.vmware.VMWareSessionHandler;
import com.calvodex.eum.vservers.util.MathUtil;
import com.calvodex.eum.vservers.util.TraversalSpecBuilder;
import com.calvodex.eum.vservers.util.VICounterInfo;
import com.calvodex.eum.vservers.util.VMMonitorDBUtil;
import com.calvodex.eum.vservers.util.VMWareAPIUtil;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.PerfEntityMetric;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricIntSeries;
import com.vmware.vim25.PerfMetricSeries;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.PerfSampleInfo;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VCenterPoller implements DiscoveryInterface {

    /**
     * Resource id put in front of every log line written by print.
     */
    public String mid = null;
    public String collecttime = "";
    private String resourcename = null;
    private String type = null;
    /**
     * Set to the wall-clock start of each initiateDC run; the other methods keep their own local
     * variables of the same name.
     */
    private long collectiontime = -1;
    private long time = 0;
    /**
     * Set only by discover; it makes getResponseXML mark the root element with discovery="true".
     */
    private boolean isDiscovery = Boolean.FALSE;
    /**
     * Passed to the session handler in getDataFromVCenter to ask for a fresh session. Nothing in
     * this class sets it back to false, so once discover or a "wmsupdate" run sets it, every later
     * run on this instance asks for a fresh session too.
     */
    private boolean getNewConnection = Boolean.FALSE;
    /**
     * Holds the last table given to discover or startDatacollection. getResponseXML and the
     * HostSystem branch of getAllAttributes read it, so initiateDC depends on one of those entry
     * points having set it first.
     */
    private Hashtable config;
    /**
     * Starts at 1 and becomes 0 on any caught collection failure. Nothing resets it, so a failure
     * stays visible for the rest of this instance's life and appears on every emitted element.
     */
    int availability = 1;
    /**
     * The last failure seen wins. 10001 is a rejected login, 10002 a host or malformed-URL
     * problem, 10007 any other collection failure and 10008 a failure inside insertVCenterData.
     */
    private int errorcode = 0;
    /**
     * Either a localized message looked up from a resource key or the caught exception's own
     * message, depending on which catch block ran.
     */
    private String script_message = "";

    public VCenterPoller() {
    }

    /**
     * Sets the resource id that print uses as the log prefix.
     */
    public VCenterPoller(String resourceid) {
        mid = resourceid;
    }

    public void setResID(String resID) {
        mid = resID;
    }

    /**
     * Runs the normal collection path in discovery mode, which forces a fresh vCenter session and
     * adds the discovery flag to the XML.
     */
    public HashMap discover(Hashtable conf) {
        isDiscovery = true;
        getNewConnection = true;
        HashMap tt = null;
        config = conf;
        tt = startDatacollection(config);
        return tt;
    }

    @Override
    public HashMap startDatacollection(Hashtable conf) {
        config = conf;
        // equals is called on the stored value against the string "true", so a Boolean true stored
        // under this key does not match and leaves the current session setting unchanged.
        if (config.containsKey("wmsupdate") && config.get("wmsupdate").equals("true")) {
            getNewConnection = true;
        }
        return initiateDC(config);
    }

    /**
     * Reads the connection settings and collects the inventory, then the entity properties, and
     * then always renders XML from whatever was gathered. Because the XML step runs after the try
     * block, a failed run still returns a map with "xmlResponse", carrying the status fields
     * instead of data.
     */
    public HashMap initiateDC(Hashtable arguments) {
        HashMap response = new HashMap();
        collectiontime = System.currentTimeMillis();
        int pollinterval = 5;
        String hostname = null;
        int port = -1;
        String username = "";
        String password = "";
        // This will hold all the managed objects inside the vCenter.
        // clustername, hostname, virtual machines etc
        ArrayList inventoryDetails = new ArrayList();

        Hashtable values = new Hashtable();

        try {
            hostname = (String) arguments.get("HOSTNAME");
            // Prefixing with "" turns any stored type into a string before parsing, so the Integer
            // 443 becomes "443". A missing key becomes "null", which fails to parse and is handled
            // by the generic catch with code 10007.
            port = Integer.parseInt("" + arguments.get("PORT"));
            username = (String) arguments.get("USERNAME");
            password = (String) arguments.get("PASSWORD");
            pollinterval = Integer.parseInt("" + arguments.get("pollinterval"));

            // Converts the configured seconds to milliseconds, for example 10 becomes 10000. The
            // result is only logged and passed to updateInventory.
            pollinterval = pollinterval * 1000;

            print(":: VCenterPoller  : initialDC :  mid " + mid + " : hostname " + hostname + " : port " + port
                    + " : username " + username + " : pollinterval " + pollinterval);

            // Fetch hostnames, clustername, vms(uuid) etc
            inventoryDetails = updateInventory(mid, hostname, port, username, password, pollinterval,
                    hostname);
            values = getDataFromVCenter(hostname, port, username, password);
        } catch(InvalidLogin ee) {
            ee.printStackTrace();
            availability = 0;
            script_message = FormatUtil.getString("eum.vm.discovery.errormsg.invalidusername");
            errorcode = 10001;
        } catch(RemoteException ee) {
            ee.printStackTrace();
            availability = 0;
            script_message = FormatUtil.getString("eum.vm.discovery.errormsg.hostissue");
            errorcode = 10002;
        } catch(MalformedURLException ee) {
            ee.printStackTrace();
            availability = 0;
            script_message = FormatUtil.getString("eum.vm.discovery.errormsg.invalidport");
            errorcode = 10002;
            availability = 0;
        } catch(Exception ee) {
            ee.printStackTrace();
            availability = 0;
            script_message = ee.getMessage();
            errorcode = 10007;
        }

        // The props argument here is the same table as config, so later lookups of connection
        // defaults and child ids see the original arguments.
        String xmlStr = getResponseXML(mid, inventoryDetails, values, arguments);
        response.put("xmlResponse", xmlStr);

        return response;

    }

    /**
     * Builds a table with "datacenter" and "resourcepool" lists, plus "cluster" only when at least
     * one cluster was found. Each list entry is a Hashtable keyed by "name" (the managed object
     * reference value) and by "<lowercase type>.<property path>". If the property retrieval fails,
     * the table comes back empty.
     */
    private Hashtable getDataFromVCenter(String hostname, int port, String username, String password) {
        print("AMVCenterPoller : getDataFromVCenter :  hostname=" + hostname + " port=" + port);

        Hashtable retHash = new Hashtable();
        ArrayList dcRetList = new ArrayList();
        ArrayList clusterRetList = new ArrayList();
        ArrayList resourcePoolRetList = new ArrayList();

        ObjectContent[] oc = null;
        // This map decides which properties the traversal spec asks for on each entity type.
        Map vmwareEntityProps = VMMonitorDBUtil.getVCenterPropsForDiscovery();

        VMWareSessionHandler vcSession = VMWareSessionHandler.getInstance();
        VimPortType vimService = null;
        try {
            // If getting the session fails, vimService stays null. The retrieval below then throws
            // as well, and its catch overwrites the status fields with code 10007 and that
            // exception's message.
            vimService = vcSession.getVimService(hostname, String.valueOf(port), username, password, getNewConnection);
        } catch(InvalidLogin ee) {
            ee.printStackTrace();
            availability = 0;
            script_message = FormatUtil.getString("eum.vm.discovery.errormsg.invalidusername");
            errorcode = 10001;
        } catch(RemoteException ee) {
            ee.printStackTrace();
            availability = 0;
            script_message = FormatUtil.getString("eum.vm.discovery.errormsg.hostissue");
            errorcode = 10002;
        } catch(MalformedURLException ee) {
            ee.printStackTrace();
            availability = 0;
            script_message = FormatUtil.getString("eum.vm.discovery.errormsg.invalidport");
            errorcode = 10002;
            availability = 0;
        } catch(Exception ee) {
            ee.printStackTrace();
            availability = 0;
            script_message = ee.getMessage();
            errorcode = 10007;
        }

        try {
            // Fetch the configured properties of all entities below the root folder.
            TraversalSpecBuilder tSpecBuilder = new TraversalSpecBuilder(vmwareEntityProps);
            tSpecBuilder.setObjectRef(VMWareAPIUtil.getRootFolderRef(hostname));
            PropertyFilterSpec pfSpec = tSpecBuilder.constructPropFilterSpec();
            ManagedObjectReference propCollectorRef = VMWareAPIUtil.getPropCollectorRef(hostname);
            // A single retrieveProperties call returns one ObjectContent for each entity that the
            // traversal reaches from the root folder.
            oc = vimService.retrieveProperties(propCollectorRef, new PropertyFilterSpec[] { pfSpec });
        } catch(Exception e) {
            e.printStackTrace();
            availability = 0;
            script_message = e.getMessage();
            errorcode = 10007;
        }

        try {
            if (oc != null) {
                print("AMVCenterPoller:getDataFromVCenter ############### oc.length=" + oc.length);
                int size = oc.length;
                for (int i = 0; i < size; i++) {
                    Hashtable elementDetails = new Hashtable();
                    // The reference value stored under "name" is the key that getMetricsProps
                    // later compares with each inventory UUID to find an element's data.
                    elementDetails.put("name", oc[i].getObj().getVal());
                    print("AMVCenterPoller : MOR.type  --> " + oc[i].getObj().getType());
                    print("AMVCenterPoller : MOR.val   --> " + oc[i].getObj().getVal());
                    print("AMVCenterPoller : MOR.getClass  --> " + oc[i].getObj().getClass() + "\n");

                    ManagedObjectReference mor = oc[i].getObj();
                    DynamicProperty[] dynProps = oc[i].getPropSet();
                    int len = dynProps.length;
                    String objectType = oc[i].getObj().getType();
                    // VirtualApp entities are handled as resource pools, so their properties get
                    // the "resourcepool." prefix and they end up in the resource pool list with
                    // pool counters.
                    if (objectType.contains("VirtualApp")) {
                        objectType = "ResourcePool";
                    }

                    // Builds the property key prefix. For example, type ClusterComputeResource
                    // with property summary.totalCpu gives the key
                    // "clustercomputeresource.summary.totalCpu".
                    String entityName = objectType.toLowerCase() + ".";
                    String clusterName = null;
                    String rpName = null;
                    for (int j = 0; j < len; j++) {
                        String propName = oc[i].propSet[j].name;
                        Object val = oc[i].propSet[j].val;
                        propName = entityName + propName;

                        // Network and datastore reference arrays are reduced to their counts. A
                        // null inner array counts as 0. These values are stored as Integers, which
                        // is why readers call toString before parsing them.
                        if ("clustercomputeresource.network".equals(propName)
                                || "clustercomputeresource.datastore".equals(propName)) {
                            ArrayOfManagedObjectReference aMOR = (ArrayOfManagedObjectReference) val;
                            if (aMOR.getManagedObjectReference() != null) {
                                elementDetails.put(propName, aMOR.getManagedObjectReference().length);
                            } else {
                                elementDetails.put(propName, 0);
                            }
                        } else if ("resourcepool.vm".equals(propName) && val != null) {
                            ArrayOfManagedObjectReference aMOR = (ArrayOfManagedObjectReference) val;
                            ManagedObjectReference[] morArray = aMOR.getManagedObjectReference();
                            if (morArray != null) {
                                ServerConnection sc = vcSession.getServerConnection(hostname);
                                ManagedEntity[] mos = MorUtil.createManagedEntities(sc, morArray);
                                elementDetails.put(propName, mos);
                            }
                        } else {
                            // Every other property is stored as its string form. The downstream
                            // readers parse these strings with Double.parseDouble.
                            elementDetails.put(propName, val.toString());
                        }

                        // Checked after each property because the name may come at any position in
                        // the property set. It stays null until the cluster's name has been read,
                        // and getCounterValues searches the inventory by this name.
                        if (elementDetails.get("clustercomputeresource.name") != null) {
                            clusterName = (String) elementDetails.get("clustercomputeresource.name");
                        }
                        // A pool's parent reference is also split into its type and value strings,
                        // next to the toString form stored above.
                        if (objectType.equals("ResourcePool") && propName.equals("resourcepool.parent")) {
                            rpName = (String) elementDetails.get("clustercomputeresource.name");
                            elementDetails.put("resourcepool.parent.type", ((ManagedObjectReference) val).getType());
                            elementDetails.put("resourcepool.parent.name", ((ManagedObjectReference) val).getVal());
                        }
                        // The pool name is what getRPCounterValues uses to look up the pool in the
                        // inventory.
                        if (elementDetails.get("resourcepool.name") != null) {
                            rpName = (String) elementDetails.get("resourcepool.name");
                        }
                    }

                    // Routing uses the lowercased type. Datacenters are stored as read, clusters
                    // and pools are first enriched with performance counters, and entities of any
                    // other type are read but added to no list.
                    if (("datacenter".equals(objectType.toLowerCase()))) {
                        dcRetList.add(elementDetails);
                    } else if ("clustercomputeresource".equals(objectType.toLowerCase())
                            || "computecesource".equals(objectType.toLowerCase())) {
                        // Counter keys such as "cpu.usage.average" are merged into the same table
                        // as the summary properties, so getAllAttributes finds both in one lookup.
                        elementDetails.putAll(
                                getCounterValues(hostname, port, username, password, clusterName, oc[i].getObj()));
                        clusterRetList.add(elementDetails);
                    } else if (objectType.equals("ResourcePool")) {
                        elementDetails.putAll(
                                getRPCounterValues(hostname, port, username, password, rpName, oc[i].getObj()));
                        resourcePoolRetList.add(elementDetails);

                    }

                    print("AMVCenterPoller:getDataFromVCenter ############################ elementDetails="
                            + elementDetails);

                }

                // The datacenter and resourcepool keys are always set once retrieval succeeded,
                // even with empty lists. The cluster key is set only when non-empty, and
                // getResponseXML relies on its absence to skip cluster elements.
                retHash.put("datacenter", dcRetList);
                if (clusterRetList.size() > 0) {
                    retHash.put("cluster", clusterRetList);
                }
                retHash.put("resourcepool", resourcePoolRetList);
            }
        } catch(Exception ee) {
            ee.printStackTrace();
            availability = 0;
            script_message = ee.getMessage();
            errorcode = 10007;
        }
        print("AMVCenterPoller:getDataFromVCenter ############################ retHash" + retHash);
        return retHash;
    }

    /**
     * Parses each cluster's summary strings and its first counter values into numbers, then hands
     * the resource pool list to insertRPMetrics. Any exception stops the remaining entries and
     * sets error code 10008.
     */
    private void insertVCenterData(String vcenterID, Hashtable valuesToInsert) {

        ArrayList dcValuetList = new ArrayList();
        ArrayList clusterValueList = new ArrayList();
        ArrayList rpValueList = new ArrayList();

        long collectiontime = System.currentTimeMillis();

        print("AMVCenterPoller : insertVCenterData : valuesToInsert=============>" + valuesToInsert);

        Vector childVector = new Vector();
        String childString = Util.convertVectorToString(String.valueOf(vcenterID), childVector);
        try {
            if (valuesToInsert.get("datacenter") != null) {
                int resid = -1;
                dcValuetList = (ArrayList) valuesToInsert.get("datacenter");

                print("AMVCenterPoller : insertVCenterData : dcValuetList=============>" + dcValuetList);
            }

            if (valuesToInsert.get("cluster") != null) {
                clusterValueList = (ArrayList) valuesToInsert.get("cluster");
                print("AMVCenterPoller : insertVCenterData : clusterValueList=============>" + clusterValueList);

                for (int i = 0; i < clusterValueList.size(); i++) {
                    int resid = -1;
                    Hashtable elementDetails = (Hashtable) clusterValueList.get(i);
                    print("AMVCenterPoller : insertVCenterData : Clusters:elementDetails=============>" + elementDetails);

                    String elementName = (String) elementDetails.get("clustercomputeresource.name");
                    String resourceName = (String) elementDetails.get("name");
                    String residQuery = "select RESOURCEID from AM_ManagedObject where RESOURCENAME='" + resourceName
                            + "' and RESOURCEID in (" + childString + ")";
                    print("AMVCenterPoller : insertVCenterData : Clusters:residQuery=============>" + residQuery);
                    // The summary keys are read with direct string casts and no null checks, so
                    // each cluster entry must contain all of them as numeric strings or the whole
                    // method stops in the catch.
                    double numHost = Double
                            .parseDouble((String) elementDetails.get("clustercomputeresource.summary.numHosts"));
                    double totalCPU = Double
                            .parseDouble((String) elementDetails.get("clustercomputeresource.summary.totalCpu"));
                    double totalMem = Double
                            .parseDouble((String) elementDetails.get("clustercomputeresource.summary.totalMemory"));
                    // Divides by 1048576, so 68719476736 becomes 65536.0.
                    totalMem = totalMem / (1024 * 1024);
                    double effectiveCpu = Double
                            .parseDouble((String) elementDetails.get("clustercomputeresource.summary.effectiveCpu"));
                    double effectiveMemory = Double
                            .parseDouble((String) elementDetails.get("clustercomputeresource.summary.effectiveMemory"));
                    double numCpuCores = Double
                            .parseDouble((String) elementDetails.get("clustercomputeresource.summary.numCpuCores"));
                    double numCputThreads = Double
                            .parseDouble((String) elementDetails.get("clustercomputeresource.summary.numCpuThreads"));
                    double network = Double.parseDouble(elementDetails.get("clustercomputeresource.network").toString());
                    double datastore = Double
                            .parseDouble(elementDetails.get("clustercomputeresource.datastore").toString());

                    double failover = -1;
                    // Counter values arrive as lists from getCounterValues and only the first
                    // entry is used. -1 marks a counter that was not returned.
                    if (elementDetails.get("clusterServices.failover.latest") != null) {
                        failover = Double.parseDouble(((List) elementDetails.get("clusterServices.failover.latest"))
                                .get(0).toString());
                    }
                    double cpuutil = -1;
                    if (elementDetails.get("cpu.usage.average") != null) {
                        cpuutil = Double
                                .parseDouble(((List) elementDetails.get("cpu.usage.average")).get(0).toString());
                    }

                    double cpuutilmhz = -1;
                    if (elementDetails.get("cpu.usagemhz.average") != null) {
                        cpuutilmhz = Double.parseDouble(
                                ((List) elementDetails.get("cpu.usagemhz.average")).get(0).toString());
                    }
                    double memutil = -1;
                    if (elementDetails.get("mem.usage.average") != null) {
                        memutil = Double
                                .parseDouble(((List) elementDetails.get("mem.usage.average")).get(0).toString());
                    }
                    double memactive = -1;
                    if (elementDetails.get("mem.active.average") != null) {
                        memactive = Double
                                .parseDouble(((List) elementDetails.get("mem.active.average")).get(0).toString());
                    }
                    double memconsumed = 1;
                    if (elementDetails.get("mem.consumed.average") != null) {
                        memconsumed = Double
                                .parseDouble(((List) elementDetails.get("mem.consumed.average")).get(0).toString());
                    }
                    double memswap = -1;
                    if (elementDetails.get("mem.swapused.average") != null) {
                        memswap = Double
                                .parseDouble(((List) elementDetails.get("mem.swapused.average")).get(0).toString());
                    }

                }
            }

            if (valuesToInsert.get("resourcepool") != null) {
                insertRPMetrics((ArrayList) valuesToInsert.get("resourcepool"));
            }
        } catch(Exception ee) {
            ee.printStackTrace();
            availability = 0;
            script_message = ee.getMessage();
            errorcode = 10008;
        }
    }

    /**
     * Creates a VCenterDataCollector for the host and returns its inventory list. Each entry is a
     * Hashtable that getResponseXML reads for NAME, TYPE, PARENT, PARENTTYPE and UUID. Exceptions
     * are logged and rethrown so initiateDC can map them to an error code.
     */
    private ArrayList updateInventory(String vchaid, String vHost, int vPort, String userName, String passWord,
            int poll_interval, String displayname) throws Exception {
        ArrayList inventoryList = new ArrayList();
        try {
            VCenterDataCollector vCenterDC = new VCenterDataCollector(vHost, String.valueOf(vPort),
                    userName, passWord);
            inventoryList = vCenterDC.fetchInventory();
            print("AMVCenterPoller : configureVCenterDiscovery :inventoryList =============>" + inventoryList);
            return inventoryList;
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Reads the group settings from the map and returns the new group id parsed as an int. If
     * createGroup throws, the initial "-1" is parsed instead.
     */
    public int createSubGroup(HashMap hashmap) {
        String applicationName = (String) hashmap.get("name");
        String description = (String) hashmap.get("description");
        String locationID = (String) hashmap.get("locationid");
        String haid = (String) hashmap.get("haid");
        String owner[] = (String[]) hashmap.get("selectedowners_list");
        String mgtype = (String) hashmap.get("subGroupType");
        String subhaid = "-1";
        String applicationResouceName = (String) hashmap.get("resourcename");
        try {
            subhaid = createGroup(haid, applicationName, applicationResouceName, description, mgtype, locationID,
                    owner);
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        return Integer.parseInt(subhaid);
    }

    private String createGroup(String haid, String applicationName, String applicationresourcename,
            String description, String mgtype, String locationID, String owner[]) throws Exception {
        int subhaid = -1;

        return String.valueOf(subhaid);
    }

    private static void insertArgumentsforResource(String hostname, String port, String username, String password,
            int resourceid, int baseid) {

    }

    /**
     * Queries the last hour of the configured cluster counters and returns a map from counter name
     * to a list of values, with a parallel "<name>.instances" list and the collection and server
     * timestamps. The cluster is looked up again by name. If that lookup or the session step
     * throws, the passed reference and the perf manager from VMWareAPIUtil are used instead.
     */
    public Map getCounterValues(String hostname, int port, String username, String password, String clusterName,
            ManagedObjectReference clusterMOR) {
        ManagedObjectReference propCollector = VMWareAPIUtil.getPropCollectorRef(hostname);
        ManagedObjectReference perfManager = VMWareAPIUtil.getPerfMgr(hostname);

        Map vmwareEntityProps = VMMonitorDBUtil.getEnityPropsForDiscovery();
        Map<String, List> entityTypeVsPerfProp = new HashMap<String, List>();
        // Only the "Cluster_Perf" list from the entity properties map drives the counter
        // selection.
        entityTypeVsPerfProp.put("Cluster", (List) vmwareEntityProps.get("Cluster_Perf"));

        VMWareSessionHandler vcSession = VMWareSessionHandler.getInstance();
        VimPortType vimService = null;
        try {

            // false reuses the current session rather than opening a new one.
            vimService = vcSession.getVimService(hostname, String.valueOf(port), username, password, false);

            ServiceInstance si = new ServiceInstance(vcSession.getServerConnection(hostname));
            Folder rootFolder = si.getRootFolder();
            ComputeResource cluster = (ComputeResource) new InventoryNavigator(rootFolder)
                    .searchManagedEntity("ComputeResource", clusterName);
            clusterMOR = cluster.getMOR();

            perfManager = si.getServiceContent().getPerfManager();

            print(" AMVCenterPoller :getCounteValues: clusterMOR.getType()= " + clusterMOR.getType()
                    + " perfManager.getType()=" + perfManager.getType());
            print(" AMVCenterPoller :getCounteValues: clusterMOR.getVal()= " + clusterMOR.getVal()
                    + " perfManager.getVal()=" + perfManager.getVal());
            print(" AMVCenterPoller :getCounteValues: clusterMOR.getClass()= " + clusterMOR.getClass()
                    + " perfManager.getClass()=" + perfManager.getClass());

        } catch(Exception ee) {
            ee.printStackTrace();
        }

        // This map is looked up by counter name in getPerfQuerySpec and by counter id string
        // further down, so both kinds of key must resolve to the same VICounterInfo.
        Map counterInfoMap = VMWareESXDataCollector.getPerfCounters(vimService, propCollector, perfManager);
        Map entityPerfPropMap = new Hashtable();
        PerfEntityMetricBase[] retVal = null;

        try {
            // The query window is measured from the vCenter server's clock, not the agent's clock,
            // so clock drift between the two does not move the window.
            Calendar serverCurrenttime = vimService.currentTime(VMWareSessionHandler.SERVICE_INSTANCE_MOR);
            print(" AMVCenterPoller :getCounteValues:  Server Current Time " + serverCurrenttime.getTime().toString());
            List perfQuerySpecList = new ArrayList();
            String entityName = null;
            Map vmMOR = new HashMap();
            try {
                entityName = clusterName;
                String entityType = "Cluster";
                List perfPropList = entityTypeVsPerfProp.get(entityType);
                perfQuerySpecList = new ArrayList();

                if (perfPropList != null) {
                    String[] entityPropPathArr = (String[]) perfPropList
                            .toArray(new String[perfPropList.size()]);
                    ManagedObjectReference entityRef = clusterMOR;
                    // Passing 300 selects the one-hour window in getPerfQuerySpec.
                    perfQuerySpecList.add(getPerfQuerySpec(entityRef, entityPropPathArr, serverCurrenttime,
                            counterInfoMap, 300));

                }
                PerfQuerySpec[] perfQuerySpecArr = (PerfQuerySpec[]) perfQuerySpecList
                        .toArray(new PerfQuerySpec[perfQuerySpecList.size()]);
                retVal = vimService.queryPerf(perfManager, perfQuerySpecArr);

                long collectiontime = System.currentTimeMillis();
                int resultSize = 0;
                if (retVal != null) {
                    resultSize = retVal.length;
                }

                for (int i = 0; i < resultSize; i++) {
                    String morName = entityName;

                    String objectType = retVal[i].getEntity().getType();

                    String objTypeLowerCase = objectType.toLowerCase() + ".";
                    PerfEntityMetricBase perfEntity = retVal[i];

                    PerfMetricSeries[] vals = ((PerfEntityMetric) retVal[i]).value;
                    PerfSampleInfo[] infos = ((PerfEntityMetric) retVal[i]).sampleInfo;
                    // An entity with no sample info is skipped, so it contributes no counters and
                    // no timestamps.
                    if (infos == null || infos.length == 0) {
                        print("Error [vmmonitor]: no samples found. val -> " + vals);
                        continue;
                    }

                    int metricSize = vals.length;
                    for (int vi = 0; vi < metricSize; vi++) {

                        String counterId = vals[vi].getId().getCounterId() + "";
                        VICounterInfo cinfo = (VICounterInfo) counterInfoMap.get(counterId);
                        String counterName = cinfo.name;
                        String instanceLabel = counterName + ".instances";
                        String instanceName = vals[vi].id.instance;

                        long val = -1l;

                        // Only integer series are reduced. Any other series type keeps -1.
                        if (vals[vi] instanceof PerfMetricIntSeries) {
                            PerfMetricIntSeries metricInt = (PerfMetricIntSeries) vals[vi];
                            long[] longs = metricInt.value;

                            String metricRollupType = cinfo.rollupType;
                            int valSize = longs.length;
                            long devideWith = 1;
                            // cpu.usage.average and mem.usage.average are divided by 100. Every
                            // other mem.* counter except mem.reservedCapacity.average and
                            // mem.totalmb.average is divided by 1024. For example, 3000 for
                            // cpu.usage.average becomes 30, and 2047 for mem.active.average
                            // becomes 1, because long division truncates.
                            if ("cpu.usage.average".equals(counterName) || "mem.usage.average".equals(counterName)) {
                                devideWith = 100;
                            } else if (counterName.startsWith("mem.") && !"mem.reservedCapacity.average".equals(
                                    counterName) && !"mem.totalmb.average".equals(counterName)) {
                                devideWith = 1024;
                            }

                            // The counter's rollup type picks the reduction. An unknown type takes
                            // the last sample, and an empty array with an unknown type keeps -1.
                            // Note that -1 divided by 100 or 1024 becomes 0 in long division, so
                            // the -1 marker survives only when the divisor is 1.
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
                            val = val / devideWith;
                        }

                        // Each counter name has two lists with matching positions:
                        // "<name>.instances" holds the instance names and "<name>" holds the
                        // values. Readers in this class use only the first value.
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
                    // Timestamp keys carry the lowercased entity type, for example
                    // "clustercomputeresource.collectiontime".
                    entityPerfPropMap.put(objTypeLowerCase + "collectiontime", new Timestamp(collectiontime));
                    entityPerfPropMap.put(objTypeLowerCase + "servertime",
                            new Timestamp(serverCurrenttime.getTimeInMillis()));
                }

            } catch(Exception ee) {
                ee.printStackTrace();
                print("=========== Exception =======> " + ee.toString());

            }

        } catch(Exception e) {
            print("Error: [vmmonitor] while collect data for ==> " + clusterName);
            e.printStackTrace();
        }
        return entityPerfPropMap;
    }

    /**
     * Builds one PerfQuerySpec for the entity. Counters missing from the map are logged and left
     * out, so the spec may have an empty metric id array. Returns null if anything throws.
     */
    private PerfQuerySpec getPerfQuerySpec(ManagedObjectReference entityMor, String[] perfCounterArr,
            Calendar serverCurrtime, Map counterIdMap, int interval) {

        PerfQuerySpec retVal = null;
        try {
            int counterId = -1;
            int numOfCounters = perfCounterArr.length;
            List<PerfMetricId> perfMetricIdList = new ArrayList<PerfMetricId>();
            for (int j = 0; j < numOfCounters; j++) {
                String perfCounter = perfCounterArr[j];
                if (counterIdMap.containsKey(perfCounter)) {
                    VICounterInfo cinfo = (VICounterInfo) counterIdMap.get(perfCounter);
                    counterId = cinfo.id;
                    PerfMetricId pmid = new PerfMetricId();
                    // "*" asks the server for every instance of each counter, which is why results
                    // are kept in per-instance lists.
                    pmid.setInstance("*");
                    pmid.setCounterId(counterId);

                    perfMetricIdList.add(pmid);
                    print("AMVCenterPoller : getPerfQuerySpec : Counter id " + counterId + " ----------- "
                            + perfCounter);

                } else {
                    print("\nError[vmmonitor]: counter id is not present for " + perfCounter + "\n");

                }
            }

            Calendar sTime = null;
            Calendar eTime = null;

            // Query the last hour for the 300 second interval, otherwise the last day.
            Calendar last_week = (Calendar) serverCurrtime.clone();
            if (interval == 300) {
                last_week.add(Calendar.MINUTE, -60);
            } else {
                last_week.add(Calendar.DATE, -1);
            }
            eTime = serverCurrtime;
            sTime = last_week;

            PerfQuerySpec pqSpec = new PerfQuerySpec();
            pqSpec.setEntity(entityMor);
            pqSpec.setMetricId(perfMetricIdList.toArray(new PerfMetricId[perfMetricIdList.size()]));
            pqSpec.setStartTime(sTime);
            pqSpec.setEndTime(eTime);

            retVal = pqSpec;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Parses each pool's allocation and runtime summary strings into numbers and passes pools that
     * have a VM list to associateVMforRP. Every summary key must hold a numeric string, because a
     * missing one throws and the catch around the loop stops all remaining pools.
     */
    public void insertRPMetrics(ArrayList clusterValueList) {

        try {
            long collectiontime = 0;
            print("AMVCenterPoller : insertRPMetrics : clusterValueList=============>" + clusterValueList);

            collectiontime = System.currentTimeMillis();

            for (int i = 0; i < clusterValueList.size(); i++) {
                int resid = -1;
                Hashtable elementDetails = (Hashtable) clusterValueList.get(i);
                print("AMVCenterPoller : insertRPMetrics:elementDetails=============>" + elementDetails);

                String elementName = (String) elementDetails.get("resourcepool.name");
                String resourceName = (String) elementDetails.get("name");
                String residQuery = "select RESOURCEID from AM_ManagedObject where RESOURCENAME='" + resourceName
                        + "' and TYPE='HAI'";
                print("AMVCenterPoller : insertRPMetrics:residQuery=============>" + residQuery);

                print("AMVCenterPoller : insertRPMetrics: elementName=" + elementName + " resid=============>" + resid);

                double cpuLimit = Double.parseDouble(
                        (String) elementDetails.get("resourcepool.summary.config.cpuAllocation.limit"));
                double cpuReservation = Double.parseDouble(
                        (String) elementDetails.get("resourcepool.summary.config.cpuAllocation.reservation"));
                double cpuOverall = Double.parseDouble(
                        (String) elementDetails.get("resourcepool.summary.runtime.cpu.overallUsage"));
                double cpuMaximum = Double
                        .parseDouble((String) elementDetails.get("resourcepool.summary.runtime.cpu.maxUsage"));
                double memLimit = Double.parseDouble(
                        (String) elementDetails.get("resourcepool.summary.config.memoryAllocation.limit"));
                double memReservation = Double.parseDouble(
                        (String) elementDetails.get("resourcepool.summary.config.cpuAllocation.reservation"));
                double memOverallUsage = Double.parseDouble(
                        (String) elementDetails.get("resourcepool.summary.runtime.memory.overallUsage"));
                // Divides by 1048576, so 2147483648 becomes 2048.0.
                memOverallUsage = memOverallUsage / (1024 * 1024);
                double memMaximum = Double
                        .parseDouble((String) elementDetails.get("resourcepool.summary.runtime.memory.maxUsage"));
                memMaximum = memMaximum / (1024 * 1024);

                if ((ManagedEntity[]) elementDetails.get("resourcepool.vm") != null) {
                    associateVMforRP((ManagedEntity[]) elementDetails.get("resourcepool.vm"), String.valueOf(resid));

                }

            }
        } catch(Exception ee) {
            ee.printStackTrace();
        }

    }

    /**
     * Gathers the config UUID of each entity. The cast requires every entity in the array to be a
     * VirtualMachine.
     */
    private void associateVMforRP(ManagedEntity[] mos, String resourcePoolID) {
        Vector uuidVect = new Vector();

        Vector vector = new Vector();

        for (int n = 0; n < mos.length; n++) {
            VirtualMachine vm = (VirtualMachine) mos[n];
            uuidVect.add(vm.getConfig().getUuid());

        }

    }

    /**
     * Builds an SQL IN clause from quoted values. For example, column "UUID" with values a and b
     * gives UUID in ('a','b'). A null or empty vector gives "UUID in (-1) " so the clause stays
     * valid SQL.
     */
    private static String getConditionWithQuotes(String column, Vector v) {
        StringBuffer condition = new StringBuffer(column + " in ('");
        if (v == null) {
            return column + " in (-1) ";
        }
        if (v != null && v.size() == 0) {
            return column + " in (-1) ";
        }
        for (int i = 0; i < v.size(); i++) {
            if (i + 1 == v.size()) {

                condition.append(v.get(i) + "')");
            } else {
                condition.append(v.get(i) + "','");
            }
        }
        return condition.toString();

    }

    /**
     * Works like getCounterValues, including the divisors and the parallel list layout, but for a
     * resource pool. It uses the "ResourcePool_Perf" counter list and looks up the pool again by
     * name, falling back to the passed reference if the lookup throws.
     */
    public Map getRPCounterValues(String hostname, int port, String username, String password, String rpName,
            ManagedObjectReference rpMOR) {
        ManagedObjectReference propCollector = VMWareAPIUtil.getPropCollectorRef(hostname);
        ManagedObjectReference perfManager = VMWareAPIUtil.getPerfMgr(hostname);

        Map vmwareEntityProps = VMMonitorDBUtil.getEnityPropsForDiscovery();
        Map<String, List> entityTypeVsPerfProp = new HashMap<String, List>();
        entityTypeVsPerfProp.put("ResourcePool", (List) vmwareEntityProps.get("ResourcePool_Perf"));

        VMWareSessionHandler vcSession = VMWareSessionHandler.getInstance();
        VimPortType vimService = null;
        try {

            vimService = vcSession.getVimService(hostname, String.valueOf(port), username, password, false);

            ServiceInstance si = new ServiceInstance(vcSession.getServerConnection(hostname));
            Folder rootFolder = si.getRootFolder();
            ResourcePool rpool = (ResourcePool) new InventoryNavigator(rootFolder)
                    .searchManagedEntity("ResourcePool", rpName);
            rpMOR = rpool.getMOR();

            perfManager = si.getServiceContent().getPerfManager();

            print(" AMVCenterPoller :getRPCounterValues: rpMOR.getType()= " + rpMOR.getType()
                    + " perfManager.getType()=" + perfManager.getType());
            print(" AMVCenterPoller :getRPCounterValues: rpMOR.getVal()= " + rpMOR.getVal() + " perfManager.getVal()="
                    + perfManager.getVal());
            print(" AMVCenterPoller :getRPCounterValues: rpMOR.getClass()= " + rpMOR.getClass()
                    + " perfManager.getClass()=" + perfManager.getClass());

        } catch(Exception ee) {
            ee.printStackTrace();
        }

        Map counterInfoMap = VMWareESXDataCollector.getPerfCounters(vimService, propCollector, perfManager);
        Map entityPerfPropMap = new Hashtable();
        PerfEntityMetricBase[] retVal = null;

        try {
            Calendar serverCurrenttime = vimService.currentTime(VMWareSessionHandler.SERVICE_INSTANCE_MOR);
            print(" AMVCenterPoller :getRPCounterValues:entityTypeVsPerfProp= " + entityTypeVsPerfProp);
            print(" AMVCenterPoller :getRPCounterValues:  Server Current Time "
                    + serverCurrenttime.getTime().toString());
            List perfQuerySpecList = new ArrayList();
            String entityName = null;
            Map vmMOR = new HashMap();
            try {
                entityName = rpName;
                String entityType = "ResourcePool";
                List perfPropList = entityTypeVsPerfProp.get(entityType);
                perfQuerySpecList = new ArrayList();

                if (perfPropList != null) {
                    String[] entityPropPathArr = (String[]) perfPropList
                            .toArray(new String[perfPropList.size()]);
                    ManagedObjectReference entityRef = rpMOR;
                    // The same one-hour window as the cluster query.
                    perfQuerySpecList.add(getPerfQuerySpec(entityRef, entityPropPathArr, serverCurrenttime,
                            counterInfoMap, 300));

                }
                print(" AMVCenterPoller :getRPCounterValues: perfQuerySpecList.size()=================>"
                        + perfQuerySpecList.size());

                PerfQuerySpec[] perfQuerySpecArr = (PerfQuerySpec[]) perfQuerySpecList
                        .toArray(new PerfQuerySpec[perfQuerySpecList.size()]);
                retVal = vimService.queryPerf(perfManager, perfQuerySpecArr);

                long collectiontime = System.currentTimeMillis();
                int resultSize = 0;
                if (retVal != null) {
                    print("============AMVCenterPoller :getRPCounterValues: (retVal != null)=================");
                    resultSize = retVal.length;
                }

                print(" AMVCenterPoller :getRPCounterValues: resultSize=================>" + resultSize);

                for (int i = 0; i < resultSize; i++) {
                    String morName = entityName;

                    String objectType = retVal[i].getEntity().getType();

                    String objTypeLowerCase = objectType.toLowerCase() + ".";
                    PerfEntityMetricBase perfEntity = retVal[i];

                    PerfMetricSeries[] vals = ((PerfEntityMetric) retVal[i]).value;
                    PerfSampleInfo[] infos = ((PerfEntityMetric) retVal[i]).sampleInfo;
                    if (infos == null || infos.length == 0) {
                        print("Error :AMVCenterPoller :getRPCounterValues: no samples found. val -> " + vals);
                        continue;
                    }

                    int metricSize = vals.length;
                    print(" AMVCenterPoller :getRPCounterValues: metricSize=================>" + metricSize);

                    for (int vi = 0; vi < metricSize; vi++) {

                        String counterId = vals[vi].getId().getCounterId() + "";
                        VICounterInfo cinfo = (VICounterInfo) counterInfoMap.get(counterId);
                        String counterName = cinfo.name;
                        String instanceLabel = counterName + ".instances";
                        String instanceName = vals[vi].id.instance;

                        long val = -1l;

                        if (vals[vi] instanceof PerfMetricIntSeries) {
                            PerfMetricIntSeries metricInt = (PerfMetricIntSeries) vals[vi];
                            long[] longs = metricInt.value;

                            String metricRollupType = cinfo.rollupType;
                            int valSize = longs.length;
                            long devideWith = 1;
                            // Same divisor rule as for clusters. For example, 4096 for a mem.*
                            // counter becomes 4.
                            if ("cpu.usage.average".equals(counterName) || "mem.usage.average".equals(counterName)) {
                                devideWith = 100;
                            } else if (counterName.startsWith("mem.") && !"mem.reservedCapacity.average".equals(
                                    counterName) && !"mem.totalmb.average".equals(counterName)) {
                                devideWith = 1024;
                            }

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
                            val = val / devideWith;
                        }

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
                    // Keys are prefixed with the lowercased type, for example
                    // "resourcepool.servertime" for a pool.
                    entityPerfPropMap.put(objTypeLowerCase + "collectiontime", new Timestamp(collectiontime));
                    entityPerfPropMap.put(objTypeLowerCase + "servertime",
                            new Timestamp(serverCurrenttime.getTimeInMillis()));
                }

            } catch(Exception ee) {
                ee.printStackTrace();
                print("=========== Exception =======> " + ee.toString());

            }

        } catch(Exception e) {
            print("Error: [vmmonitor] while collect data for ==> " + rpName);
            e.printStackTrace();
        }
        return entityPerfPropMap;
    }

    /**
     * Writes to the shared "AGENT" logger with the resource id as prefix.
     */
    public void print(String msg) {
        ObjectHolder.getInstance().getLogger("AGENT").info(mid + ":" + msg);
    }

    /**
     * Root DC attributes carry the run status, and scrip_availability is the inverse of
     * availability (1 gives "0", 0 gives "1"). The mid, locid, ct and mt values are copied only
     * when present in config. Inventory entries must list parents before children, because a child
     * is attached only to parent elements already in the document; an entry whose parent is not
     * there yet is dropped.
     */
    public String getResponseXML(String mid, ArrayList inventoryDetails, Hashtable values, Hashtable props) {
        String xmlString = "";
        try {
            Document doc = null;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.newDocument();
            Element vcNode = doc.createElement("DC");
            vcNode.setAttribute("availability", "" + availability);
            vcNode.setAttribute("error_code", "" + errorcode);
            vcNode.setAttribute("scrip_availability", "" + String.valueOf(availability == 1 ? 0 : 1));
            vcNode.setAttribute("script_message", "" + script_message);

            if (config.containsKey("mid")) {
                vcNode.setAttribute("mid", "" + config.get("mid"));
            }
            if (config.containsKey("locid")) {
                vcNode.setAttribute("locid", "" + config.get("locid"));
            }
            if (config.containsKey("ct")) {
                vcNode.setAttribute("ct", "" + config.get("ct"));
            }
            if (config.containsKey("mt")) {
                vcNode.setAttribute("mt", "" + config.get("mt"));
            }
            if (isDiscovery) {
                vcNode.setAttribute("discovery", "true");
            }

            int dccount = 0, clscount = 0, resourcepoolcount = 0;

            // The root is attached before the loop so getElementsByTagName on the document can
            // find elements added under it.
            doc.appendChild(vcNode);
            for (int i = 0; i < inventoryDetails.size(); i++) {
                Hashtable inventoryElement = (Hashtable) inventoryDetails.get(i);
                String elementName = (String) inventoryElement.get("NAME");
                String elementType = (String) inventoryElement.get("TYPE");
                String elementParent = (String) inventoryElement.get("PARENT");
                String elementParentType = (String) inventoryElement.get("PARENTTYPE");
                String uuid = (String) inventoryElement.get("UUID");

                // The inventory TYPE becomes the tag name, so it must be a valid XML name.
                // Otherwise createElement throws and the outer catch returns an empty string.
                Element elem = doc.createElement(elementType);
                elem.setAttribute("UUID", uuid);
                elem.setAttribute("NAME", elementName);
                elem.setAttribute("PARENT", elementParent);

                // Cluster elements are skipped, and not counted, when no cluster data was
                // collected. Any entries that name such a cluster as parent then find no parent
                // and are dropped.
                if (elementType.equalsIgnoreCase("ClusterComputeResource") && !values.containsKey("cluster")) {
                    continue;
                }
                if (elementType.equalsIgnoreCase("datacenter")) {
                    dccount++;
                } else if (elementType.equalsIgnoreCase("ClusterComputeResource")) {
                    clscount++;
                } else if (elementType.equalsIgnoreCase("ResourcePool")) {
                    resourcepoolcount++;
                }
                // Attributes are filled in before the element is attached.
                getAllAttributes(uuid, elementName, elementType, values, elem, doc, props);

                // "-1" marks a top-level entry that goes straight under the DC root.
                if (elementParent.equals("-1")) {
                    elem.setAttribute("childResource", "true");
                    elem.setAttribute("availability", "" + availability);
                    elem.setAttribute("error_code", "" + errorcode);
                    elem.setAttribute("scrip_availability", "" + String.valueOf(availability == 1 ? 0 : 1));
                    elem.setAttribute("script_message", "" + script_message);
                    vcNode.appendChild(elem);
                } else {
                    // Attach the element below every parent element of the given type with a matching UUID.
                    NodeList nList = doc.getElementsByTagName(elementParentType);
                    for (int j = 0; j < nList.getLength(); j++) {
                        Node n = nList.item(j);
                        if (n.getNodeType() == Node.ELEMENT_NODE) {
                            Element elemNode = (Element) n;
                            if (elemNode.hasAttribute("UUID")
                                    && ("" + elemNode.getAttribute("UUID")).equals(elementParent)) {
                                elem.setAttribute("childResource", "true");
                                elem.setAttribute("availability", "" + availability);
                                elem.setAttribute("error_code", "" + errorcode);
                                elem.setAttribute("scrip_availability",
                                        "" + String.valueOf(availability == 1 ? 0 : 1));
                                elem.setAttribute("script_message", "" + script_message);

                                elemNode.appendChild(elem);
                            }
                        }

                    }
                }
            }
            // Counts are set after the loop and include only the entries that got past the cluster
            // skip.
            vcNode.setAttribute("dccount", "" + dccount);
            vcNode.setAttribute("clustercount", "" + clscount);
            vcNode.setAttribute("rpcount", "" + resourcepoolcount);
            xmlString = getXMLResponseAsString(doc);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return xmlString;
    }

    /**
     * Fills the element according to its type. Datacenters get all their string properties,
     * clusters and pools get parsed numbers, and hosts get connection settings from config. The
     * child id is then set as "mid". Any exception is logged and leaves the element with the
     * attributes set so far.
     */
    private void getAllAttributes(String uuid, String elementName, String elementType, Hashtable values,
            Element elem, Document doc, Hashtable props) {
        try {
            ArrayList data = new ArrayList();
            Hashtable metrics = new Hashtable();
            if (elementType.equalsIgnoreCase("datacenter")) {
                data = (ArrayList) values.get("datacenter");
                // If the values table has no "datacenter" list, getMetricsProps receives null and
                // returns an empty table, so only the child id is added.
                metrics = getMetricsProps(data, uuid);
                elem = updateElementProps(elem, metrics);
                elem.setAttribute("mid", Util.getChildId("DataCenter", elem, props));
            } else if (elementType.equalsIgnoreCase("ClusterComputeResource")) {
                data = (ArrayList) values.get("cluster");
                Hashtable elementDetails = getMetricsProps(data, uuid);
                String ccrName = (String) elementDetails.get("clustercomputeresource.name");
                String resourceName = (String) elementDetails.get("name");
                elem.setAttribute("ccrname", ccrName);
                elem.setAttribute("rname", resourceName);
                // Summary values default to 0 when absent. The counter values further down default
                // to -1 instead.
                double numHosts = 0;
                if (elementDetails.get("clustercomputeresource.summary.numHosts") != null) {
                    numHosts = Double
                            .parseDouble((String) elementDetails.get("clustercomputeresource.summary.numHosts"));
                }

                double totalCpu = 0;
                if (elementDetails.get("clustercomputeresource.summary.totalCpu") != null) {
                    totalCpu = Double
                            .parseDouble((String) elementDetails.get("clustercomputeresource.summary.totalCpu"));
                }

                double totalMemory = 0;
                if (elementDetails.get("clustercomputeresource.summary.totalMemory") != null) {
                    totalMemory = Double
                            .parseDouble((String) elementDetails.get("clustercomputeresource.summary.totalMemory"));
                    // Divides by 1048576, so 34359738368 becomes 32768.0.
                    totalMemory = totalMemory / (1024 * 1024);
                }
                double effectiveCpu = 0;
                if (elementDetails.get("clustercomputeresource.summary.effectiveCpu") != null) {
                    effectiveCpu = Double
                            .parseDouble((String) elementDetails.get("clustercomputeresource.summary.effectiveCpu"));
                }
                double effectiveMemory = 0;
                if (elementDetails.get("clustercomputeresource.summary.effectiveMemory") != null) {
                    effectiveMemory = Double.parseDouble(
                            (String) elementDetails.get("clustercomputeresource.summary.effectiveMemory"));
                }
                double numCpuCores = 0;
                if (elementDetails.get("clustercomputeresource.summary.numCpuCores") != null) {
                    numCpuCores = Double
                            .parseDouble((String) elementDetails.get("clustercomputeresource.summary.numCpuCores"));
                }
                double numCpuThreads = 0;
                if (elementDetails.get("clustercomputeresource.summary.numCpuThreads") != null) {
                    numCpuThreads = Double
                            .parseDouble((String) elementDetails.get("clustercomputeresource.summary.numCpuThreads"));
                }
                double network = 0;
                if (elementDetails.get("clustercomputeresource.network") != null) {
                    network = Double.parseDouble(elementDetails.get("clustercomputeresource.network").toString());
                }
                double datastore = 0;
                if (elementDetails.get("clustercomputeresource.datastore") != null) {
                    datastore = Double.parseDouble(elementDetails.get("clustercomputeresource.datastore").toString());
                }

                double failover = -1;
                if (elementDetails.get("clusterServices.failover.latest") != null) {
                    failover = Double.parseDouble(((List) elementDetails.get("clusterServices.failover.latest"))
                            .get(0).toString());
                }
                double cpuutil = -1;
                if (elementDetails.get("cpu.usage.average") != null) {
                    cpuutil = Double.parseDouble(((List) elementDetails.get("cpu.usage.average")).get(0).toString());
                }

                double cpuutilmhz = -1;
                if (elementDetails.get("cpu.usagemhz.average") != null) {
                    cpuutilmhz = Double
                            .parseDouble(((List) elementDetails.get("cpu.usagemhz.average")).get(0).toString());
                }
                double memutil = -1;
                if (elementDetails.get("mem.usage.average") != null) {
                    memutil = Double.parseDouble(((List) elementDetails.get("mem.usage.average")).get(0).toString());
                }
                double memactive = -1;
                if (elementDetails.get("mem.active.average") != null) {
                    memactive = Double.parseDouble(((List) elementDetails.get("mem.active.average")).get(0).toString());
                }
                double memconsumed = 1;
                if (elementDetails.get("mem.consumed.average") != null) {
                    memconsumed = Double
                            .parseDouble(((List) elementDetails.get("mem.consumed.average")).get(0).toString());
                }
                double memswap = -1;
                if (elementDetails.get("mem.swapused.average") != null) {
                    memswap = Double.parseDouble(((List) elementDetails.get("mem.swapused.average")).get(0).toString());
                }

                elem.setAttribute("numhosts", "" + numHosts);
                elem.setAttribute("totalcpu", "" + totalCpu);
                elem.setAttribute("totalmemory", "" + totalMemory);
                elem.setAttribute("effectivecpu", "" + effectiveCpu);
                elem.setAttribute("effectivememory", "" + effectiveMemory);
                elem.setAttribute("numcpucores", "" + numCpuCores);
                elem.setAttribute("numcputhreads", "" + numCpuThreads);
                elem.setAttribute("network", "" + network);
                elem.setAttribute("datastore", "" + datastore);
                elem.setAttribute("cpuutil", "" + cpuutil);
                elem.setAttribute("cpuutilmhz", "" + cpuutilmhz);
                elem.setAttribute("memutil", "" + memutil);
                elem.setAttribute("memactive", "" + memactive);
                elem.setAttribute("memconsumed", "" + memconsumed);
                elem.setAttribute("memswap", "" + memswap);
                elem.setAttribute("failover", "" + failover);
                elem.setAttribute("mid", Util.getChildId("ClusterComputeResource", elem, props));
            } else if (elementType.equalsIgnoreCase("HostSystem")) {
                // The host uses its own inventory NAME as hostname. Port, user name and password
                // come from config, with fixed defaults when a key is absent.
                elem.setAttribute("ESX_HOSTNAME", "" + elem.getAttribute("NAME"));
                elem.setAttribute("ESX_PORT", Util.getProperty(config, "PORT", "443"));
                elem.setAttribute("USERNAME", Util.getProperty(config, "USERNAME", "admin"));
                elem.setAttribute("PASSWORD", Util.getProperty(config, "PASSWORD", "password"));
                elem.setAttribute("mid", Util.getChildId("HostSystem", elem, props));
            } else if (elementType.equalsIgnoreCase("ResourcePool")) {
                data = (ArrayList) values.get("resourcepool");
                Hashtable elementDetails = getMetricsProps(data, uuid);
                String rpname = (String) elementDetails.get("resourcepool.name");
                String resourceName = (String) elementDetails.get("name");

                double cpulimit = 0;
                if (elementDetails.get("resourcepool.summary.config.cpuAllocation.limit") != null) {
                    cpulimit = Double.parseDouble(
                            (String) elementDetails.get("resourcepool.summary.config.cpuAllocation.limit"));
                }
                double cpureservation = 0;
                if (elementDetails.get("resourcepool.summary.config.cpuAllocation.reservation") != null) {
                    cpureservation = Double.parseDouble(
                            (String) elementDetails.get("resourcepool.summary.config.cpuAllocation.reservation"));
                }
                double cpuoverall = 0;
                if (elementDetails.get("resourcepool.summary.runtime.cpu.overallUsage") != null) {
                    cpuoverall = Double.parseDouble(
                            (String) elementDetails.get("resourcepool.summary.runtime.cpu.overallUsage"));
                }
                double cpumax = 0;
                if (elementDetails.get("resourcepool.summary.runtime.cpu.maxUsage") != null) {
                    cpumax = Double
                            .parseDouble((String) elementDetails.get("resourcepool.summary.runtime.cpu.maxUsage"));
                }
                double memlimit = 0;
                if (elementDetails.get("resourcepool.summary.config.memoryAllocation.limit") != null) {
                    memlimit = Double.parseDouble((String) elementDetails.get(
                            "resourcepool.summary.config.memoryAllocation.limit"));
                }
                double memreservation = 0;
                if (elementDetails.get("resourcepool.summary.config.memoryAllocation.reservation") != null) {
                    memreservation = Double.parseDouble((String) elementDetails.get(
                            "resourcepool.summary.config.memoryAllocation.reservation"));
                }
                double memoverall = 0;
                if (elementDetails.get("resourcepool.summary.runtime.memory.overallUsage") != null) {
                    memoverall = Double.parseDouble((String) elementDetails.get(
                            "resourcepool.summary.runtime.memory.overallUsage"));
                    // Divides by 1048576, so 1073741824 becomes 1024.0.
                    memoverall = memoverall / (1024 * 1024);
                }
                double memmax = 0;
                if (elementDetails.get("resourcepool.summary.runtime.memory.maxUsage") != null) {
                    memmax = Double.parseDouble(
                            (String) elementDetails.get("resourcepool.summary.runtime.memory.maxUsage"));
                    memmax = memmax / (1024 * 1024);
                }

                elem.setAttribute("cpulimit", "" + cpulimit);
                elem.setAttribute("cpureservation", "" + cpureservation);
                elem.setAttribute("cpuoverall", "" + cpuoverall);
                elem.setAttribute("cpumax", "" + cpumax);
                elem.setAttribute("memlimit", "" + memlimit);
                elem.setAttribute("memreservation", "" + memreservation);
                elem.setAttribute("memoverall", "" + memoverall);
                elem.setAttribute("memmax", "" + memmax);
                elem.setAttribute("mid", Util.getChildId("ResourcePool", elem, props));

                // The pool's "name" value, its reference value, becomes the PARENT attribute of
                // each nested VM element.
                if ((ManagedEntity[]) elementDetails.get("resourcepool.vm") != null) {
                    elem = updateVMs((ManagedEntity[]) elementDetails.get("resourcepool.vm"), elem, doc, resourceName,
                            props);
                }
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one VMWAREVM child per virtual machine, using the config UUID as both UUID and
     * ResourceName. The try wraps the whole loop, so a failure on one VM skips the rest.
     */
    private Element updateVMs(ManagedEntity[] mos, Element elem, Document doc, String parent, Hashtable props) {
        try {
            for (int n = 0; n < mos.length; n++) {
                VirtualMachine vm = (VirtualMachine) mos[n];
                String vmuuid = vm.getConfig().getUuid();
                String vmname = vm.getConfig().getName();
                Element vmElem = doc.createElement("VMWAREVM");
                vmElem.setAttribute("UUID", vmuuid);
                vmElem.setAttribute("ResourceName", vmuuid);
                vmElem.setAttribute("DisplayName", vmname);
                vmElem.setAttribute("PARENT", parent);
                vmElem.setAttribute("TYPE", "VMWAREVM");
                vmElem.setAttribute("childResource", "true");
                elem.appendChild(vmElem);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return elem;
    }

    /**
     * Copies only String values as attributes, so Integer counts and entity arrays are left out. A
     * key that is not a valid attribute name throws inside the per-key try, so only that key is
     * skipped.
     */
    private Element updateElementProps(Element elem, Hashtable metrics) {
        Enumeration<String> en = metrics.keys();

        while (en.hasMoreElements()) {
            try {
                String key = en.nextElement();
                Object value = metrics.get(key);
                if (value instanceof String) {
                    elem.setAttribute(key, "" + value);
                }

            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return elem;
    }

    /**
     * Returns the first table whose "name" equals the UUID. If none matches, it returns the last
     * table it examined, or an empty table when the list is empty or null.
     */
    public Hashtable getMetricsProps(ArrayList data, String uuid) {
        Hashtable metrics = new Hashtable();
        try {
            for (int i = 0; i < data.size(); i++) {
                metrics = (Hashtable) data.get(i);
                if (metrics.containsKey("name") && ("" + metrics.get("name")).equals(uuid)) {
                    return metrics;
                }
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
        return metrics;
    }

    /**
     * Serializes with indentation of four spaces. If transformation fails, it returns whatever was
     * written so far, which may be an empty string.
     */
    private String getXMLResponseAsString(Document doc) {
        StringWriter sw = new StringWriter();
        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(sw);
            transformer.transform(source, result);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return sw.toString();

    }

    /**
     * Runs a discovery against a sample host with sample settings. PORT and pollinterval are given
     * as Integers, which initiateDC accepts because it converts them to strings before parsing.
     */
    public static void main(String[] args) {
        try {
            VCenterPoller vcp = new VCenterPoller("100000");
            vcp.print("testing");
            Hashtable arguments = new Hashtable();
            arguments.put("mid", "100adfsdczXc23333");
            arguments.put("mt", "VCENTER");
            arguments.put("locid", "sample-location");
            arguments.put("ct", "123456789");
            arguments.put("HOSTNAME", "vcenter");
            arguments.put("PORT", 443);
            arguments.put("USERNAME", "administrator");
            arguments.put("PASSWORD", "");
            arguments.put("pollinterval", new Integer(10));

            vcp.discover(arguments);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

}
