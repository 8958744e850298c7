/*
 * Collects monitoring data for a VMware host through the vim25 web-service API and renders it as a
 * line-oriented text report, which startDatacollection hands to TextToXMLParser and returns as a
 * map. collectData opens a session through VMWareSessionHandler and gets virtual machine, host
 * system and datastore properties in one property-collector call. It then runs one performance
 * query per collected entity over the last five minutes of server time. Static helpers build the
 * counter map, the query specs, the hardware sensor tables and the per-instance metric rows that
 * collectData joins into the report. The instance fields availability, isDiscovery and
 * vmautoDiscovery change during a run and are never reset, so a reused instance carries them into
 * later calls.
 */
package com.calvodex.eum.vservers.esx.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.util.DataFormatConvertor;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.TextToXMLParser;
import com.calvodex.eum.vservers.poll.vmware.VMWareSessionHandler;
import com.calvodex.eum.vservers.util.MathUtil;
import com.calvodex.eum.vservers.util.TraversalSpecBuilder;
import com.calvodex.eum.vservers.util.VICounterInfo;
import com.calvodex.eum.vservers.util.VMMonitorDBUtil;
import com.calvodex.eum.vservers.util.VMWareAPIUtil;
import com.calvodex.eum.vservers.vmware.datacollection.VMWareVMDataCollector;
import com.vmware.vim25.ArrayOfHostNumericSensorInfo;
import com.vmware.vim25.ArrayOfPerfCounterInfo;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostNumericSensorInfo;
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

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements DiscoveryInterface so that discovery and periodic collection share one code path,
 * with discover only setting a flag before delegating.
 */
public class VMWareESXDataCollector implements DiscoveryInterface{

	/**
	 * Logs the host UUID at INFO and per-entity performance failures at WARNING, while EUMLog
	 * receives debug lines and the final report.
	 */
	private  Logger logger = Logger.getLogger("URL");
	/**
	 * Starts at 1 and is set to 0 by every failure path in collectData; it is written as
	 * availability, and its inverse as script_availability, so 1 gives 0 and 0 gives 1.
	 */
	private int availability = 1;
	/**
	 * Set only by discover; when true, collectData writes a discovery=true line after the routing
	 * keys.
	 */
	private boolean isDiscovery = Boolean.FALSE;
	/**
	 * Virtual machine rows are written only while this is true; collectData can switch it on but
	 * never off.
	 */
	private boolean vmautoDiscovery = Boolean.FALSE; // False OFF;True ON
	
	/**
	 * Category passed to EUMLog when the finished report is logged.
	 */
	private String module = "URL";

	/**
	 * Builds a sample configuration, runs discover, and runs a second collection only when the
	 * parsed result's authentication entry equals "passed"; that second run uses a fresh instance,
	 * so its report has no discovery line.
	 */
	public static void main( String[] args ){
		Hashtable map = new Hashtable() ;
		map.put( "HostName", "172.18.4.60" ) ;
		map.put( "Port", "443" ) ;
		map.put( "UserName", "root" ) ;
		map.put( "Password", "<password>" ) ;
		map.put( "AddVMS", "2" ) ;
		map.put( "mid", "20000002" ) ;
		
		// These puts store the same keys with the same values again, so the map's contents do not
		// change.
		map.put( "Port", "443" ) ;
		map.put( "UserName", "root" ) ;
		map.put( "Password", "<password>" ) ;
		map.put( "AddVMS", "2" ) ;
		map.put( "mid", "20000002" ) ;
		
		HashMap tempTableData = new VMWareESXDataCollector().discover(map);
		if(tempTableData.get("authentication").toString().equals("passed")){
			new VMWareESXDataCollector().startDatacollection(map);
		}
	}
	
	
	
	/**
	 * Setting isDiscovery before delegating makes collectData add discovery=true; the flag then
	 * stays set for any later call on this instance.
	 */
	public HashMap discover(
			java.util.Hashtable config) {
		isDiscovery = true;
		return startDatacollection(config);
	}
	
	@Override
	public HashMap startDatacollection(java.util.Hashtable config) {
		String toReturn = collectData(config);
		HashMap map = new HashMap();
		
		try {
			Properties p = new Properties();
			// putAll copies the config entries into a new Properties, so the format keys and
			// SourceData written below go into the copy and not into the caller's Hashtable.
			p.putAll(config);
			DataFormatConvertor dfc = null;
			
			dfc = new TextToXMLParser();
			
			
			Properties argProp = p;
			argProp.setProperty("SourceFormat", "text");
			argProp.setProperty("TargetFormat", "xml");
			if( p.containsKey("mid") ){
				argProp.setProperty("mid", p.getProperty("mid") );
			}
			
			argProp.setProperty("SourceData", toReturn);
			// The converter receives the text and xml format markers, the optional mid and the
			// whole report, and every entry of its result is copied into the returned map.
			Properties resultProp = dfc.convertData( argProp );
			map.putAll(resultProp);
		} catch (Exception e) {
			e.printStackTrace();

			map.put("STATUS", "FAILED");
			map.put("ErrorMessage", e.getMessage());
			map.put("Exception", e);
		}
	
		return map;
	}
	
	@SuppressWarnings("unchecked")
	public String collectData( Hashtable config ){
		HashMap dataTable = new HashMap();
		StringBuffer  hostDetails = new StringBuffer();
		StringBuffer  toReturn = new StringBuffer();
		
		int numOfVM=0;
		String esx_host_address = ( String )config.get( "HostName" ) ;
		String port = ( String ) config.get( "Port" ) ;
		String userName = ( String )config.get( "UserName" ) ;
		String password = ( String )config.get( "Password" ) ;
		String monitorVM = ( String )config.get( "AddVMS" ) ;
		// Only an AddVMS value of "1" selects the five-column VM rows with availability and RCA
		// message; null or any other value keeps the three-column form of mode 2.
		int monitorVMStatus = 2; //Monitor VM status by default set to 2 --> No
		String sensorData =null;
		
		String vmautodiscover = System.getProperty("vm.autodiscovery");
		String wmsVMAutoDiscovery = null;
        if(config.containsKey("VMDiscovery")) {
           wmsVMAutoDiscovery = (String) config.get("VMDiscovery");
        }
		// Auto-discovery turns on when the system property vm.autodiscovery is "true" in any case,
		// or when the config VMDiscovery value is exactly "true", which is case-sensitive.
		if((vmautodiscover!=null && !vmautodiscover.equals("") && vmautodiscover.equalsIgnoreCase("true") ) || (wmsVMAutoDiscovery!=null && wmsVMAutoDiscovery.equals("true"))){
			vmautoDiscovery= Boolean.TRUE;
		}
		
		if(null!= monitorVM && "2".equalsIgnoreCase(monitorVM) ){
			monitorVMStatus =2;
		}else if (null!= monitorVM && "1".equalsIgnoreCase(monitorVM) ){
			monitorVMStatus=1;
		}
		
		// dcStarted is always 2 here, so the collection branch below runs.
		int dcStarted = 2;// 0 = Not started; 1= started 2 = still continuing
		
		// Routing keys mid, locid, ct and mt are copied at the head of toReturn as key=value
		// lines, each only when present in the config.
		if ( config.containsKey( "mid" ) ){
			toReturn.append( "mid="+config.get( "mid" )+"\n" ) ;
		}
		
		if ( config.containsKey( "locid" ) ){
			toReturn.append( "locid="+config.get( "locid" )+"\n" ) ;
		}
		
		if ( config.containsKey( "ct" ) ){
			toReturn.append( "ct="+config.get( "ct" )+"\n" ) ;
		}
		
		if ( config.containsKey( "mt" ) ){
			toReturn.append( "mt="+config.get( "mt" )+"\n" ) ;
		}
		
		if ( isDiscovery ){
			toReturn.append( "discovery=true" ).append("\n");
		}
        
        
		// Property lists come keyed by entity type: "_Child" lists hold inventory property paths
		// and "_ChildPerf" lists hold counter names in group.name.rollup form.
		Map vmwareEntityProps = VMMonitorDBUtil.getEnityPropsForDiscovery();
		StringBuffer datastore= new StringBuffer();
		StringBuffer nics= new StringBuffer();
		StringBuffer diskUtilization= new StringBuffer();
		StringBuffer vmDetails= new StringBuffer();
		Map<String,String> vmNameUUIDMap=new HashMap<String,String>();
		if( dcStarted == 2 ) {
			
			List<String> entityNameList = new ArrayList<String>() ;
			Map<String,String> entityNameVsType = new HashMap<String,String>() ;
			Map<String,List> entityTypeVsProp = new HashMap<String,List>() ;
			Map<String,List> entityTypeVsPerfProp = new HashMap<String,List>() ;
			
			// These map values are the same List objects held in vmwareEntityProps, so when
			// updateMORNameProp adds entries later, the lists inside vmwareEntityProps change too.
			entityTypeVsProp.put("VirtualMachine",(List)vmwareEntityProps.get("VirtualMachine_Child"));
			entityTypeVsProp.put("HostSystem",(List)vmwareEntityProps.get("HostSystem_Child"));
			
			entityTypeVsPerfProp.put("VirtualMachine",(List)vmwareEntityProps.get("VirtualMachine_ChildPerf"));
			entityTypeVsPerfProp.put("HostSystem",(List)vmwareEntityProps.get("HostSystem_ChildPerf"));
			
			// Datastore details are keyed by the last URL segment, and each value is a Hashtable
			// with name, capacity, usage, free and type; getDatastoreMetric joins it with the
			// datastore performance rows.
			Hashtable dataStoreConfDetails = new Hashtable();
			Map dataStoreInstanceMap = new HashMap();
			VimPortType vimService = null;
			// Start time for responseTime, taken before login, so the reported figure includes
			// session setup, inventory and all performance queries.
			long sTime = System.currentTimeMillis();
			try {
				// InvalidLogin is caught first so that a login failure gets its own code and
				// message even where a broader handler below would also match.
				vimService = VMWareSessionHandler.getInstance().getVimService(
									esx_host_address,port, userName, password,
										true );
			
				} catch (InvalidLogin ee) {

					ee.printStackTrace();
					availability = 0;
					toReturn.append("script_message="+FormatUtil.getString("eum.vm.discovery.errormsg.invalidusername") +"\n");
					toReturn.append("error_code=10001\n");
					toReturn.append("availability=" + availability + "\n");
					// With availability already 0 this always writes script_availability=1.
					toReturn.append("script_availability=" + String.valueOf((availability == 1) ? 0 : 1) + "\n");
					return toReturn.toString();
				} catch (RemoteException ee) {
					ee.printStackTrace();
					availability = 0;
					toReturn.append("script_message="+ FormatUtil.getString("eum.vm.discovery.errormsg.hostissue")+"\n");
					toReturn.append("error_code=10002\n");
					toReturn.append("availability=" + availability + "\n");
					toReturn.append("script_availability=" + String.valueOf((availability == 1) ? 0 : 1) + "\n");
					return toReturn.toString();
				}catch ( MalformedURLException ee ){
					ee.printStackTrace();
					availability = 0;
					toReturn.append("script_message="+FormatUtil.getString("eum.vm.discovery.errormsg.invalidport") +"\n");
					toReturn.append("error_code=10003\n");
					toReturn.append("availability=" + availability + "\n");
					toReturn.append("script_availability=" + String.valueOf((availability == 1) ? 0 : 1) + "\n");
					return toReturn.toString();
				}
				catch (Exception ee) {
					ee.printStackTrace();
					availability = 0;
					toReturn.append("error_code=10005" +"\n");
					toReturn.append("availability=" + availability + "\n");
					toReturn.append("script_availability=" + String.valueOf((availability == 1) ? 0 : 1) + "\n");
					return toReturn.toString();
				}
				
				// The filter is rooted at the host's root folder and uses the same entity property
				// lists, so one retrieveProperties call returns an ObjectContent for each matched
				// VM, host and datastore.
				TraversalSpecBuilder tSpecBuilder = new TraversalSpecBuilder( vmwareEntityProps );
				tSpecBuilder.setObjectRef( VMWareAPIUtil.getRootFolderRef( esx_host_address ));
				PropertyFilterSpec pfSpec = tSpecBuilder.constructPropFilterSpec();
				ManagedObjectReference propCollectorRef =VMWareAPIUtil.getPropCollectorRef(esx_host_address);
				ObjectContent[] oc = null;
				try {
					oc = vimService.retrieveProperties( 
					propCollectorRef,
					new PropertyFilterSpec[] { pfSpec } );
				}catch (InvalidLogin ee) {
					ee.printStackTrace();
					availability = 0;
					toReturn.append("error_code=10001" +"\n");
					toReturn.append("script_message="+FormatUtil.getString("eum.vm.discovery.errormsg.inavalidusername") +"\n");
					toReturn.append("availability=" + availability + "\n");
					toReturn.append("script_availability=" + String.valueOf((availability == 1) ? 0 : 1) + "\n");
					return toReturn.toString();
				} catch (RemoteException ee) {
					ee.printStackTrace();
					availability = 0;
					toReturn.append("error_code=10002" +"\n");
					toReturn.append("script_message="+FormatUtil.getString("eum.vm.discovery.errormsg.hostissue") +"\n");
					toReturn.append("availability=" + availability + "\n");
					toReturn.append("script_availability=" + String.valueOf((availability == 1) ? 0 : 1) + "\n");
					return toReturn.toString();
				}catch (Exception ee) {
					availability = 0;
					toReturn.append("error_code=10005"+"\n");
					toReturn.append("availability=" + availability + "\n");
					toReturn.append("script_availability=" + String.valueOf((availability == 1) ? 0 : 1) + "\n");
					ee.printStackTrace();
					return toReturn.toString();
				}
				

				try {
					// When oc is null, the VirtualMachine block and the NumofVMs line are left
					// out, but the performance phase below still runs with an empty entity list.
					if ( oc != null ) {
				        toReturn.append("<--childresource VirtualMachine starts-->\n");
						// The header must match the row format chosen by monitorVMStatus: three
						// columns for mode 2 and five for mode 1.
						if(monitorVMStatus==2){
							toReturn.append("Resource Name|Display Name|Monitor VMS\n");
						}else if(monitorVMStatus==1){
							toReturn.append("Resource Name|Display Name|Monitor VMS|Availability|RCA Message\n");
						}
						
				        vmDetails.append("<--table VM Utilization Details starts-->\n");
			        vmDetails.append("VM Name\t|CPU Utilization\t|Memory Utilization\t|Disk Usage\t|Network Usage\n");
						int size = oc.length ;
						for ( int i = 0; i < size; i++ ) {
							Object[] propSet = oc[i].getPropSet();
							int len = propSet.length;
							String objectType = oc[i].getObj().getType();
							Map objectProps = new HashMap() ;
							// Each property key gets the lower-cased type and a dot as a prefix,
							// so a VM's "name" becomes "virtualmachine.name"; every lookup below
							// depends on this form.
							String entityName = objectType.toLowerCase() + "."; 
							
							for ( int j = 0; j < len; j ++ ) {
								String propName = oc[i].propSet[j].name ;
								Object val = oc[i].propSet[j].val;
								propName = entityName + propName ;
								objectProps.put( propName, val );
							}
							
							// A VM is counted and listed only when it has config.uuid and
							// auto-discovery is on; the uuid becomes the resource name and the VM
							// name the display name.
							if("VirtualMachine".equals(objectType) &&  objectProps.get("virtualmachine.config.uuid") != null && vmautoDiscovery){
								numOfVM++;
								if(monitorVMStatus==2){
									if (objectProps.get("virtualmachine.config.uuid") != null ){
										toReturn.append(objectProps.get("virtualmachine.config.uuid").toString() + "|"+ objectProps.get("virtualmachine.name").toString() +"|"+"true");
									} else{
										toReturn.append(objectProps.get("virtualmachine.name").toString() + "|"+ objectProps.get("virtualmachine.name").toString() +"|"+"true");
									}
									toReturn.append("\n");
								}else if(monitorVMStatus==1){
									int vmavailabilty=0;
									String vmRCAMessage="";
									// VM availability is 1 when a power state is present and is
									// not poweredOn in any case, and otherwise 0; the raw state is
									// the RCA message, so a powered-off VM gives
									// "uuid|name|false|1|poweredOff".
									if(null!= objectProps.get("virtualmachine.summary.runtime.powerState") && !"poweredon".equalsIgnoreCase(objectProps.get("virtualmachine.summary.runtime.powerState").toString() ) ){
											vmavailabilty=1;
										}
									if(null!= objectProps.get("virtualmachine.summary.runtime.powerState") ){
										vmRCAMessage=objectProps.get("virtualmachine.summary.runtime.powerState").toString();
									}
									if (objectProps.get("virtualmachine.config.uuid") != null ){
										toReturn.append(objectProps.get("virtualmachine.config.uuid").toString() + "|"+ objectProps.get("virtualmachine.name").toString() +"|"+"false"+"|"+vmavailabilty+"|"+vmRCAMessage);
									} else{
										toReturn.append(objectProps.get("virtualmachine.name").toString() + "|"+ objectProps.get("virtualmachine.name").toString() +"|"+"false"+"|"+vmavailabilty+"|"+vmRCAMessage);
									}
									toReturn.append("\n");
								}
								// Names collected here drive the performance loop;
								// entityNameVsType maps each name to its type, so the HostSystem
								// branch of that loop can be picked.
								entityNameList.add( objectProps.get("virtualmachine.name").toString() ) ;
								entityNameVsType.put( objectProps.get("virtualmachine.name").toString(),objectType ) ;
								if (objectProps.get("virtualmachine.config.uuid") != null) {
									vmNameUUIDMap.put(objectProps.get("virtualmachine.config.uuid").toString(), objectProps.get("virtualmachine.name").toString());
								}
							}
							else if("HostSystem".equals(objectType)){
							//adding attributes for host system
							hostDetails.append("HostName="+objectProps.get("hostsystem.name").toString()).append("\n");
							// Each host property is read with toString, so a missing one throws;
							// the catch at the end of this loop then stops the inventory walk,
							// leaving the later entities unprocessed.
							hostDetails.append("Power="+objectProps.get("hostsystem.runtime.powerState").toString()).append("\n");
							hostDetails.append("VendorName="+objectProps.get("hostsystem.summary.config.product.vendor").toString()).append("\n");
							hostDetails.append("Version="+objectProps.get("hostsystem.summary.config.product.version").toString()).append("\n");
							hostDetails.append("HardwareVendorName="+objectProps.get("hostsystem.summary.hardware.vendor").toString()).append("\n");
							hostDetails.append("HardwareModel="+objectProps.get("hostsystem.summary.hardware.model").toString()).append("\n");
							hostDetails.append("CPUModel="+objectProps.get("hostsystem.summary.hardware.cpuModel").toString()).append("\n");
							hostDetails.append("CPUCapa="+objectProps.get("hostsystem.summary.hardware.cpuMhz").toString()).append("\n");
							hostDetails.append("CPUCores="+objectProps.get("hostsystem.summary.hardware.numCpuCores").toString()).append("\n");
							String uuid = objectProps.get("hostsystem.summary.hardware.uuid").toString();
							logger.log(Level.INFO, "VMWareESXDataCollector : UUID of esx:"+objectProps.get("hostsystem.name").toString()+" is ="+uuid);
							if (uuid != null){
								hostDetails.append("UUID="+uuid).append("\n");
							}
							
							entityNameList.add( objectProps.get("hostsystem.name").toString() ) ;
							entityNameVsType.put( objectProps.get("hostsystem.name").toString(),objectType ) ;
							
							try{
								
								
								// Sensor tables are built only when the host reports numeric
								// sensor info; a failure is printed and ignored, and with several
								// hosts the last one's tables are kept.
								if(objectProps.get("hostsystem.runtime.healthSystemRuntime.systemHealthInfo.numericSensorInfo")!=null) {
									sensorData = getSensorTabularDatas(objectProps.get("hostsystem.runtime.healthSystemRuntime.systemHealthInfo.numericSensorInfo"));
								}
								
							}catch(Exception ee){
								ee.printStackTrace();
							}
							
							//Added for datastore discovery
							}else if ("Datastore".equals(objectType)){
								
								// Bytes become GB with two decimals: 536870912000 bytes gives
								// 500.0 and 214748364800 free gives 200.0, so usage is 300.0; both
								// values must be Long or the cast throws.
								if(objectProps.get("datastore.summary.capacity") != null && objectProps.get("datastore.summary.freeSpace") != null){
									float capacity=Math.round(((Long)objectProps.get("datastore.summary.capacity")).doubleValue()/(1024*1024*1024) * 100.0) / 100.0f;
									float free=Math.round(((Long)objectProps.get("datastore.summary.freeSpace")).doubleValue()/(1024*1024*1024) * 100.0) / 100.0f;
								float usage=capacity - free;
								// Rounding again removes the extra digits that float subtraction
								// can leave.
								usage = Math.round(usage * 100.0f) / 100.0f;	
								String dsUrl = objectProps.get("datastore.info.url").toString();
								// Stripping one trailing slash keeps the last segment non-empty,
								// so "x/y/z/" and "x/y/z" both give the key "z".
								if(dsUrl.endsWith("/"))
									dsUrl = dsUrl.substring(0, dsUrl.length()-1);
							// The datastore key is the last path segment of its URL, and it
							// matches datastore instance names in getDatastoreMetric. Two
							// datastores with the same segment overwrite each other.
							String dsUUID = dsUrl.substring(dsUrl.lastIndexOf("/")+1,dsUrl.length());
							Hashtable dsDataHash=new Hashtable();
							dsDataHash.put("name", objectProps.get("datastore.summary.name").toString());
						dsDataHash.put("capacity", capacity);
						dsDataHash.put("usage", usage);
						dsDataHash.put("free", free);
						dsDataHash.put("type", objectProps.get("datastore.summary.type").toString());
						dataStoreConfDetails.put(dsUUID,dsDataHash);
								}
						}
							
						}
						// NumofVMs counts only the VMs written as rows, that is, those with a uuid
						// while auto-discovery is on.
						hostDetails.append("NumofVMs="+numOfVM).append("\n");
						toReturn.append( "<--childresource VirtualMachine ends-->\n" );
					}
					
				} catch ( Exception ee ){
					ee.printStackTrace() ;
				}
				
				ManagedObjectReference propCollector = VMWareAPIUtil.getPropCollectorRef(
						esx_host_address);
				ManagedObjectReference perfManager = VMWareAPIUtil.getPerfMgr(
						esx_host_address);
				
				//adding properties for performance
				Map counterInfoMap = getPerfCounters( vimService, propCollector, perfManager );
				//Modifying property to get performance
				
				updateMORNameProp(entityTypeVsProp) ;
				
				// Each entry maps an entity name to a map of its properties, which holds the
				// managed object reference under "mor".
				Map<String,Map> entityMap = VMWareAPIUtil.getMORByName( esx_host_address, 
						entityNameList, entityTypeVsProp );
				PerfQuerySpec[] perfQuerySpecArr = null ;
				PerfEntityMetricBase[] retVal = null ;
				long collectiontime = 0;
				Map perfRetData = new Hashtable();
				try {
					// The query window ends at the server's clock rather than the local one, and
					// the same Calendar is later written as servertime.
					Calendar serverCurrenttime = vimService.currentTime( VMWareSessionHandler.SERVICE_INSTANCE_MOR );
					int noOfEntities = entityNameList.size();
					List perfQuerySpecList = new ArrayList();
					Map entityPropMap = new HashMap();
					
					// Each entity has its own try, so a failed query or table build is logged and
					// the loop moves on to the next entity.
					for ( int k = 0; k < noOfEntities; k++ ) {
						try {
							String entityName = entityNameList.get(k) ;
							String entityType = entityNameVsType.get( entityName ) ;
							List perfPropList = entityTypeVsPerfProp.get( entityType );
							// The list is rebuilt for each entity, so every queryPerf call carries
							// the spec for only one entity.
							perfQuerySpecList = new ArrayList();
							
							if ( perfPropList != null ){
								String[] entityPropPathArr = ( String[] )perfPropList.toArray( new String[ perfPropList.size() ] );
								// remove rather than get takes the reference out of the entity's
								// map, so the putAll that merges inventory properties later does
								// not copy it into the result.
								ManagedObjectReference entityRef = (( ManagedObjectReference )( entityMap.get( entityName ) ).remove( "mor" ));
								perfQuerySpecList.add( getPerfQuerySpec( 
										entityRef, entityPropPathArr, serverCurrenttime, counterInfoMap, 
										    300 ) );
							}
							
							perfQuerySpecArr = ( PerfQuerySpec[] )perfQuerySpecList.toArray( new PerfQuerySpec[1] );
							// perform the performance data query on the web service			 
							retVal = vimService.queryPerf( perfManager, perfQuerySpecArr ) ;
									// collectiontime is the local clock right after the query
									// returns, in contrast to servertime.
									collectiontime = System.currentTimeMillis();
				
							int resultSize = 0;
							if( retVal != null ) {
								resultSize = retVal.length;
							}
							
							for ( int i = 0; i < resultSize; i++ ) {
								
								
								// Each query covers one entity, so results are filed under the
								// current loop's entity name rather than a name read from the
								// result.
								String morName = entityName;
								String objectType = retVal[i].getEntity().getType();
								String objTypeLowerCase = objectType.toLowerCase() + "." ;
								PerfEntityMetricBase perfEntity = retVal[i];
								PerfMetricSeries[] vals = (( PerfEntityMetric ) perfEntity ).value;
								PerfSampleInfo[] infos = (( PerfEntityMetric ) perfEntity ).sampleInfo;
								
									// An entity with no samples gets no perfRetData entry, so a
									// host in that state has a null dataHash below and its tables
									// are skipped through the catch.
									if ( infos != null && infos.length !=0 ) {
								
									// Holds two parallel lists per counter: values under the
									// counter name and instance names under name+".instances",
									// where index k of each describes one series, e.g. instances
									// ["0","1"] with values [12,30].
									Map entityPerfPropMap = new HashMap(19) ;
									int metricSize = vals.length;
									
									for ( int vi=0; vi<metricSize; ++vi ) {
										String counterId = vals[vi].getId().getCounterId() + "";
										VICounterInfo cinfo = (VICounterInfo)counterInfoMap.get(counterId);
										
										// The counter id is looked up in the same map that built
										// the query, so every returned id is expected to be
										// present.
										String counterName = cinfo.name ;
										String instanceLabel = counterName+".instances";
										
										String instanceName = vals[vi].id.instance;
										// -1 stays as the value for series that are not integer
										// series.
										long val = -1;
										
										if ( vals[vi] instanceof PerfMetricIntSeries ) {
											PerfMetricIntSeries metricInt = (PerfMetricIntSeries)vals[vi];
											long[] longs = metricInt.value;
											String metricRollupType = cinfo.rollupType ;
											int valSize = longs.length;
											
											long devideWith = 1;
											
											// cpu.usage.average and mem.usage.average are divided
											// by 100, so raw 2345 becomes 23; other mem.* counters
											// except reservedCapacity are divided by 1024, so
											// 2097152 becomes 2048; integer division truncates.
											if ( "cpu.usage.average".equals(counterName ) || "mem.usage.average".equals(counterName ) ) {
												devideWith = 100;
											}else if( counterName.startsWith("mem.") && !"mem.reservedCapacity.average".equals(counterName )) {
												devideWith = 1024;
											} // else { no need of above conversion }
											// The counter's rollup type picks which MathUtil
											// reduction is applied across the window's samples; an
											// unknown type takes the last sample, and an empty one
											// keeps -1.
											if ( metricRollupType.equals( "average" ) ) {
												val = MathUtil.average(longs);
											} else if ( metricRollupType.equals( "summation" ) ) {
												val = MathUtil.sum(longs);
											} else if ( metricRollupType.equals( "maximum" ) ) {
												val = MathUtil.max(longs);
											} else if ( metricRollupType.equals( "minimum" ) ) {
												val = MathUtil.min(longs);
											} else if ( valSize > 0 ) {
												val = longs[valSize-1];
											}
											// With a divisor above 1, the -1 marker truncates to 0
											// here.
											val = val/devideWith;
										}
									
									// Instance names and values are appended together for every
									// series, so the two lists keep the same length and index
									// alignment that getMetricWithInstanceName relies on.
									List counterInstanceList = ( List )entityPerfPropMap.get( instanceLabel );
									
									if ( counterInstanceList == null ) {
										counterInstanceList = new ArrayList() ;
										entityPerfPropMap.put( instanceLabel, counterInstanceList );
									}
									
									counterInstanceList.add( instanceName );
									
									List counterValList = ( List )entityPerfPropMap.get( counterName );
									
									if ( counterValList == null ) {
										counterValList = new ArrayList() ;
										entityPerfPropMap.put( counterName, counterValList );
									}
									counterValList.add( new Long(val) );
								}
								
								// Inventory properties are merged after the performance values, so
								// on a key clash the inventory value replaces the performance one.
								Map objectProps = entityMap.get( morName );
								
								if ( objectProps != null )
									entityPerfPropMap.putAll( objectProps );
								
								// Timestamps are keyed with the type prefix, e.g.
								// "hostsystem.collectiontime" and "hostsystem.servertime".
								entityPerfPropMap.put( objTypeLowerCase+"collectiontime", new Timestamp( collectiontime ) );
								entityPerfPropMap.put( objTypeLowerCase+"servertime", new Timestamp( serverCurrenttime.getTimeInMillis() ) );
								
								entityPropMap = new HashMap() ;
								perfRetData.put( morName, entityPerfPropMap );
							} 
								else{
									logger.log(Level.WARNING, "Error [vmmonitor]: no samples found. val -> "+vals);
								}
								}
					
					// Only the HostSystem entry is turned into report lines; the map built for a
					// VM is kept in perfRetData but not written out.
					HashMap dataHash=(HashMap)perfRetData.get(entityName);
					if("HostSystem".equals(entityType)){
							// Memory lines take element 0, the first instance returned for each
							// counter; a missing counter throws and the catch below skips the rest
							// of this host's tables.
							hostDetails.append("MemUtil="+((List)dataHash.get("mem.usage.average")).get(0).toString()).append("\n");
							hostDetails.append("MemConsumed="+((List)dataHash.get("mem.consumed.average")).get(0).toString()).append("\n");
							hostDetails.append("MemActive="+((List)dataHash.get("mem.active.average")).get(0).toString()).append("\n");
							hostDetails.append("MemOvrHead="+((List)dataHash.get("mem.overhead.average")).get(0).toString()).append("\n");
							hostDetails.append("MemReserved="+((List)dataHash.get("mem.reservedCapacity.average")).get(0).toString()).append("\n");
							hostDetails.append("MemShared="+((List)dataHash.get("mem.shared.average")).get(0).toString()).append("\n");
							hostDetails.append("MemGranted="+((List)dataHash.get("mem.granted.average")).get(0).toString()).append("\n");
							hostDetails.append("MemSwapped="+((List)dataHash.get("mem.swapused.average")).get(0).toString()).append("\n");
							hostDetails.append("MemHeap="+((List)dataHash.get("mem.heap.average")).get(0).toString()).append("\n");
							hostDetails.append("MemVMKernel="+((List)dataHash.get("mem.sysUsage.average")).get(0).toString()).append("\n");
							// CPU figures average all instances via getAverageOfInstances, while
							// disk and network usage pass both instance names and values to
							// VMWareVMDataCollector.getAggregateOrAverage.
							hostDetails.append("CPUUtil="+getAverageOfInstances((List)dataHash.get("cpu.usage.average"))).append("\n");
							hostDetails.append("CPUUtilMHz="+getAverageOfInstances((List)dataHash.get("cpu.usagemhz.average"))).append("\n");
							hostDetails.append("DiskUsage="+VMWareVMDataCollector.getAggregateOrAverage((List)dataHash.get("disk.usage.average.instances"),(List)dataHash.get("disk.usage.average"))).append("\n");
							hostDetails.append("NetUsage="+VMWareVMDataCollector.getAggregateOrAverage((List)dataHash.get("net.usage.average.instances"),(List)dataHash.get("net.usage.average"))).append("\n");
							hostDetails.append("CPUIdle="+getAverageOfInstances((List)dataHash.get("cpu.idle.summation"))).append("\n");
							
							// Element i of the instance list pairs with element i of the metric
							// list and gives column i; the "CPU" prefix turns instance "0" into a
							// row such as "CPU0\t|23\t|5400".
							List cpuInstanceMetricList = new ArrayList();
							List cpumetricList = new ArrayList();
							cpuInstanceMetricList.add((List)dataHash.get("cpu.usage.average.instances"));
							cpuInstanceMetricList.add((List)dataHash.get("cpu.idle.summation.instances"));
							cpumetricList.add((List)dataHash.get("cpu.usage.average"));
							cpumetricList.add((List)dataHash.get("cpu.idle.summation"));
							
							
							hostDetails.append("<--table CPU Utilization of Cores starts-->\n");
							hostDetails.append("Core Name\t|CPU Utilization\t|CPU Idle Time\n") ;
							hostDetails.append(getMetricWithInstanceName(cpuInstanceMetricList, cpumetricList,"CPU")) ;
							hostDetails.append("<--table CPU Utilization of Cores ends-->\n");
							
							
							// The four network counters are added in the same order as the table
							// header's columns.
							List instanceMetricList=new ArrayList();
							List metricList=new ArrayList();
							instanceMetricList.add( (List)dataHash.get("net.received.average.instances"));
							instanceMetricList.add( (List)dataHash.get("net.transmitted.average.instances"));
							instanceMetricList.add( (List)dataHash.get("net.packetsRx.summation.instances"));
							instanceMetricList.add( (List)dataHash.get("net.packetsTx.summation.instances"));

							metricList.add((List)dataHash.get("net.received.average"));
							metricList.add((List)dataHash.get("net.transmitted.average"));
							metricList.add((List)dataHash.get("net.packetsRx.summation"));
							metricList.add((List)dataHash.get("net.packetsTx.summation"));
							
							nics.append("<--table Network Utilization starts-->\n");
							nics.append("Name\t|Data Receive Rate\t|Data Transmit Rate\t|Packets Received\t|Packets Transmitted\n");
							nics.append(getMetricWithInstanceName(instanceMetricList,metricList,null)) ;
							nics.append("<--table Network Utilization ends-->\n");
							
							
							// The eight disk counters must stay in the header's column order,
							// because getMetricWithInstanceName appends values in list order.
							List diskinstanceMetricList=new ArrayList();
							List diskmetricList=new ArrayList();
							diskinstanceMetricList.add( (List)dataHash.get("disk.read.average.instances"));
							diskinstanceMetricList.add( (List)dataHash.get("disk.write.average.instances"));
							diskinstanceMetricList.add( (List)dataHash.get("disk.numberRead.summation.instances"));
							diskinstanceMetricList.add( (List)dataHash.get("disk.numberWrite.summation.instances"));
							diskinstanceMetricList.add( (List)dataHash.get("disk.totalReadLatency.average.instances"));
							diskinstanceMetricList.add( (List)dataHash.get("disk.totalWriteLatency.average.instances"));
							diskinstanceMetricList.add( (List)dataHash.get("disk.commandsAborted.summation.instances"));
							diskinstanceMetricList.add( (List)dataHash.get("disk.busResets.summation.instances"));
							
							
							diskmetricList.add((List)dataHash.get("disk.read.average"));
							diskmetricList.add((List)dataHash.get("disk.write.average"));
							diskmetricList.add((List)dataHash.get("disk.numberRead.summation"));
							diskmetricList.add((List)dataHash.get("disk.numberWrite.summation"));
							diskmetricList.add((List)dataHash.get("disk.totalReadLatency.average"));
							diskmetricList.add((List)dataHash.get("disk.totalWriteLatency.average"));
							diskmetricList.add((List)dataHash.get("disk.commandsAborted.summation"));
							diskmetricList.add((List)dataHash.get("disk.busResets.summation"));
							
							diskUtilization.append("<--table Disk I/O Utilization starts-->\n");
							diskUtilization.append("LUN\t|Disk Read Rate\t|Disk Write Rate\t|Disk Reads\t|Disk Writes\t|Disk Read Latency\t|Disk Write Latency\t|Disk Commands Aborted\t|Disk Bus Resets\n");
							diskUtilization.append(getMetricWithInstanceName(diskinstanceMetricList,diskmetricList,null)) ;
							diskUtilization.append("<--table Disk I/O Utilization ends-->\n");
							
							// Datastore throughput and latency rows are combined with the capacity
							// details gathered during the inventory walk, both keyed by datastore
							// name.
							List datastoreinstanceMetricList=new ArrayList();
							List datastoremetricList=new ArrayList();
							datastoreinstanceMetricList.add( (List)dataHash.get("datastore.read.average.instances"));
							datastoreinstanceMetricList.add( (List)dataHash.get("datastore.write.average.instances"));
							datastoreinstanceMetricList.add( (List)dataHash.get("datastore.totalReadLatency.average.instances"));
							datastoreinstanceMetricList.add( (List)dataHash.get("datastore.totalWriteLatency.average.instances"));
							
							
							datastoremetricList.add((List)dataHash.get("datastore.read.average"));
							datastoremetricList.add((List)dataHash.get("datastore.write.average"));
							datastoremetricList.add((List)dataHash.get("datastore.totalReadLatency.average"));
							datastoremetricList.add((List)dataHash.get("datastore.totalWriteLatency.average"));
							
							datastore.append("<--table DataStore Details starts-->\n");
							datastore.append("DataStore\t|Capacity\t|Used\t|Free\t|Type\t|Datastore Read Rate\t|Datastore Write Rate\t|Datastore Read Latency\t|Datastore Write Latency\n");
						 	datastore.append(VMMonitorDBUtil.getDatastoreMetric(datastoreinstanceMetricList,datastoremetricList,dataStoreConfDetails)) ;
							datastore.append("<--table DataStore Details ends-->\n");
							}
						
				}catch ( Exception ee ){
					ee.printStackTrace() ;
					logger.log(Level.WARNING, "=========== Exception =======> "+ee.toString());
				}
					
					}//end for Entity Loop
				} catch ( Exception e ){
					logger.log( Level.WARNING, "Error: [vmmonitor] while collect data for ==> "+
							entityNameList ) ;
					logger.log( Level.WARNING, "Error: [vmmonitor] while collect data ==> "+
							entityTypeVsPerfProp ) ;
					e.printStackTrace() ;
					availability = 0;
					toReturn.append("error_code=10005\n");
				} 
				vmDetails.append("<--table VM Utilization Details ends-->\n");
				if(monitorVMStatus==0){
					toReturn=new StringBuffer();
				}
			// script_responsetime is always -1; responseTime is the milliseconds elapsed since
			// just before login.
			toReturn.append("availability=" + availability + "\n");
			toReturn.append("script_availability=" + String.valueOf((availability == 1) ? 0 : 1) + "\n");
			toReturn.append("script_responsetime=" + (-1) + "\n");
			toReturn.append( "responseTime="+( System.currentTimeMillis()-sTime )+"\n" );
		} else {
			toReturn.append( "custom_dc_error_message=am.webclient.mg.vi.esxnotconf.text"+"\n" );
			toReturn.append("availability=" + availability + "\n");
			toReturn.append("script_availability=" + String.valueOf((availability == 1) ? 0 : 1) + "\n");
		}
		
		// Host key=value lines come first, then the datastore, network and disk tables, then
		// toReturn with the routing keys, VM block and status lines, and finally any sensor
		// tables.
		String stringRet=hostDetails.toString()+datastore.toString()+nics.toString()+diskUtilization.toString()+toReturn.toString();
		if(sensorData!=null){
			stringRet=stringRet+sensorData;
		}
		// The whole report is logged before it is returned.
		EUMLog.log( module, "Final data to return >>> " + stringRet ) ;
		return stringRet.toString();
	}
	
	
/**
 * Always returns five tables (power, fan, temperature, processors, memory), each with its start
 * and end marker, even when the input is not a sensor array or the loop fails. Voltage sensors
 * pass the type filter but match no branch, so they are dropped. A reading of 4500 with unit
 * modifier -2 becomes 45.0.
 */
private static String getSensorTabularDatas(Object objct) {
		
		StringBuffer powerDetails = new StringBuffer();
		powerDetails.append("<--table Power starts-->\n");
		powerDetails.append("Name\t|Value\t|Status\t|custom_row_message\n");
		StringBuffer fanDetails = new StringBuffer();
		fanDetails.append("<--table Fan starts-->\n");
		fanDetails.append("Name\t|Value\t|Status\t|custom_row_message\n");
		StringBuffer temperatureDetails = new StringBuffer();
		temperatureDetails.append("<--table Temperature starts-->\n");
		temperatureDetails.append("Name\t|Value\t|Status\t|custom_row_message\n");
		StringBuffer processorsDetails = new StringBuffer();
		processorsDetails.append("<--table Processors starts-->\n");
		processorsDetails.append("Name\t|Status\t|custom_row_message\n");
		StringBuffer memoryDetails = new StringBuffer();
		memoryDetails.append("<--table Memory starts-->\n");
		memoryDetails.append("Name\t|Status\t|custom_row_message\n");
		
		try{
			ArrayOfHostNumericSensorInfo arrayHNSI = (ArrayOfHostNumericSensorInfo)objct;
	    	HostNumericSensorInfo[] hnsiARRAY = arrayHNSI.getHostNumericSensorInfo();
	    	for (int n=0; n<hnsiARRAY.length; n++){
	    		HostNumericSensorInfo currentHNS = hnsiARRAY[n];
	    		String sensorType = currentHNS.getSensorType().trim();
	    		if (sensorType!=null && (sensorType.equalsIgnoreCase("power") || sensorType.equalsIgnoreCase("fan") || sensorType.equalsIgnoreCase("temperature") || sensorType.equalsIgnoreCase("processors") || sensorType.equalsIgnoreCase("memory") || sensorType.equalsIgnoreCase("voltage"))){
                    // scale the raw reading by 10^unitModifier and round to two decimals
                    float value= Math.round((float)currentHNS.getCurrentReading()*(float)Math.pow(10,currentHNS.getUnitModifier()) * 100.0f) / 100.0f;
	    			// The message carries the sensor name and health key; power, fan and
	    			// temperature rows add the reading and base units, while processor and memory
	    			// rows have no value column and only the health part.
	    			String statusMessage = "am.webclient.rcamessage.esx.hardware.sensor.health >> "+ currentHNS.getName()+ "<< >>"+currentHNS.getHealthState().getKey() ;
					if (sensorType.equalsIgnoreCase("power")){
						statusMessage = statusMessage+ "am.webclient.rcamessage.esx.hardware.sensor.reading >> "+String.valueOf(value)+"<< >>"+ currentHNS.getBaseUnits();
						powerDetails.append(currentHNS.getName()+"\t|"+value+"\t|"+getHealthforStatus(currentHNS.getHealthState().getKey()) +"\t|"+statusMessage + "\n");
					}
					else if(sensorType.equalsIgnoreCase("fan")){
						statusMessage = statusMessage+ "am.webclient.rcamessage.esx.hardware.sensor.reading >> "+String.valueOf(value)+"<< >>"+ currentHNS.getBaseUnits();
						fanDetails.append(currentHNS.getName()+"\t|"+value+"\t|"+getHealthforStatus(currentHNS.getHealthState().getKey()) +"\t|"+statusMessage + "\n");
					}
					else if(sensorType.equalsIgnoreCase("temperature")){
						statusMessage = statusMessage+ "am.webclient.rcamessage.esx.hardware.sensor.reading >> "+String.valueOf(value)+"<< >>"+ currentHNS.getBaseUnits();
						temperatureDetails.append(currentHNS.getName()+"\t|"+value+"\t|"+getHealthforStatus(currentHNS.getHealthState().getKey()) +"\t|"+statusMessage + "\n");
					}
					else if (sensorType.equalsIgnoreCase("processors")) {
						processorsDetails.append(currentHNS.getName()+"\t|"+getHealthforStatus(currentHNS.getHealthState().getKey()) +"\t|"+statusMessage + "\n");
					}
					else if (sensorType.equalsIgnoreCase("memory")) {
						memoryDetails.append(currentHNS.getName()+"\t|"+getHealthforStatus(currentHNS.getHealthState().getKey()) +"\t|"+statusMessage + "\n");
					}
	    		}
	    	}
		}catch(Exception ee){
			ee.printStackTrace();
		}
    	powerDetails.append("<--table Power ends-->\n");
    	fanDetails.append("<--table Fan ends-->\n");
    	temperatureDetails.append("<--table Temperature ends-->\n");
    	processorsDetails.append("<--table Processors ends-->\n");
    	memoryDetails.append("<--table Memory ends-->\n");
    	
    	return (powerDetails.toString()+fanDetails.toString()+temperatureDetails.toString()+processorsDetails.toString()+memoryDetails.toString());
    }
	
	/**
	 * 
	 * to get the int value for the status.
	 * The actual value which we receive from the esx looks like "green".
	 */
	private static int getHealthforStatus(String status){
		// The literal's equalsIgnoreCase also handles a null status, which like any other unknown
		// key falls through to -1; green gives 5, yellow 4 and red 1.
		int retValue=-1;
		if("green".equalsIgnoreCase(status)){
			retValue= 5;
		}else if("yellow".equalsIgnoreCase(status)){
			retValue= 4;
		}else if("red".equalsIgnoreCase(status)){
			retValue= 1;
		}
		return retValue;
	}
	
/**
* Queries the web service to fetch the performance counters,
* keyed both by full counter name and by counter id.
* @return Map of counter name / id to VICounterInfo, or null on failure
*/
 public static  Map getPerfCounters(VimPortType vimService,
                                              ManagedObjectReference propCollector,
                                              ManagedObjectReference perfManager) {
 

 // Each counter is stored under two keys: its full name, which getPerfQuerySpec looks up, and its
 // numeric key as a string, which decodes the counter ids in queryPerf results. Any failure
 // discards the partial map and returns null.
 Map countersMap = null;
 try{
 countersMap = new HashMap();
 PropertySpec propertySpec = new PropertySpec();
 // all=false with the single path perfCounter limits the retrieval to the PerformanceManager's
 // counter list.
 propertySpec.all = Boolean.FALSE;
 propertySpec.pathSet = new String[]{"perfCounter"};
 propertySpec.type = "PerformanceManager";
 PropertySpec[] propertySpecs = {propertySpec};
 ObjectSpec objectSpec = new ObjectSpec();
 objectSpec.obj = perfManager;
 ObjectSpec[] objectSpecs = {objectSpec};
 PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
 propertyFilterSpec.propSet = propertySpecs;
 propertyFilterSpec.objectSet = objectSpecs;
 
 PropertyFilterSpec[] propertyFilterSpecs = {propertyFilterSpec};
 ObjectContent[] oCont = vimService.retrieveProperties(
 propCollector, propertyFilterSpecs);
 
 if (oCont != null) {
 for (int i = 0; i < oCont.length; i++) {
 DynamicProperty[] dps = oCont[i].propSet;
 if (dps != null) {
 for (int j = 0; j < dps.length; j++) {
 
	 // Each property value is cast to ArrayOfPerfCounterInfo; a value of another type throws, and
	 // the catch then returns null.
	 PerfCounterInfo[] pciArr = ((ArrayOfPerfCounterInfo) dps[j].val).getPerfCounterInfo();
 
 for (int k = 0; k < pciArr.length; k++) {
 String rollupType = pciArr[k].rollupType.toString();
 String fullCounter = pciArr[k].groupInfo.key+"." + pciArr[k].nameInfo.key+"." + rollupType ;
 
// keys are like group.name.rollupType, e.g. cpu.usage.average
VICounterInfo cinfo = new VICounterInfo();
cinfo.name = fullCounter;
cinfo.id = pciArr[k].key;
cinfo.rollupType = rollupType;
countersMap.put(fullCounter, cinfo);
countersMap.put( (pciArr[k].key)+"", cinfo);

}
}
}
}
}                                              
}
 
 catch(Exception e){
 countersMap = null;
 e.printStackTrace();
 }
 return countersMap;
 
 }
 
 /**
  * Changes the lists in place and adds each name only once; a null list for any type throws, and
  * collectData does not catch that at the call site.
  */
 private static void updateMORNameProp( Map entityTypeVsProp ){
		Iterator typeIterator = entityTypeVsProp.keySet().iterator() ;
		
		while ( typeIterator.hasNext() ){
			String entityTypeStr = ( String )typeIterator.next() ;
			List propList = ( List )entityTypeVsProp.get( entityTypeStr ) ;
			if ( !propList.contains( "name" ))
				propList.add( "name" ) ;	
            if ( entityTypeStr.equals("VirtualMachine") && !propList.contains("config.uuid"))
                propList.add( "config.uuid" ) ;
		}
	}
 /**
  * Counters missing from the map are logged and skipped, and each requested one asks for instance
  * "*", every instance. Interval 300 makes a five-minute window and anything else a one-minute
  * window: server time 10:05 with 300 gives 10:00 to 10:05. Any failure returns null.
  */
 private static PerfQuerySpec getPerfQuerySpec( 
			ManagedObjectReference entityMor, String[] perfCounterArr, Calendar serverCurrtime 
				, Map counterIdMap, int interval ){
	    PerfQuerySpec retVal = null;
		try{
		
		int counterId  = -1 ;
		int numOfCounters = perfCounterArr.length ;
		ArrayList perfMetricIdArrList = new ArrayList() ;
		
		for ( int j=0; j < numOfCounters; j++ ) {
			
			String perfCounter = perfCounterArr[j] ;
			
			if( counterIdMap.containsKey( perfCounter ) ) {
				VICounterInfo cinfo = (VICounterInfo) counterIdMap.get( perfCounter );
				counterId = cinfo.id;
				PerfMetricId pmid=new PerfMetricId();
				pmid.setInstance("*");
				pmid.setCounterId( counterId );
				perfMetricIdArrList.add( pmid );
				
			}else{
				EUMLog.log( "DEBUG", "\nError[ESXmonitor]: counter id is not present for "+perfCounter+"\n" );
			}
		}
		Calendar sTime = null ;
		Calendar eTime = null ;
		// Calendar.add changes its receiver, so the clone keeps the caller's server time, which is
		// reused as the end time and the servertime stamp.
		Calendar five_min_early = ( Calendar )serverCurrtime.clone() ;
		
		if ( interval == 300 ){
			five_min_early.add( Calendar.MINUTE, -5) ;
		}
		else{
			five_min_early.add( Calendar.MINUTE, -1) ;
		}
		
		eTime = serverCurrtime ;
		sTime = five_min_early ;
		
		PerfMetricId[] perfMetricIdArr = new PerfMetricId[perfMetricIdArrList.size()] ;
		
		for ( int n = 0; n < perfMetricIdArrList.size(); n++ ) {
			perfMetricIdArr[n] = (PerfMetricId)perfMetricIdArrList.get(n);
		}
			
		PerfQuerySpec pqSpec = new PerfQuerySpec();
		pqSpec.setEntity(entityMor);
		pqSpec.setMetricId(perfMetricIdArr);
		pqSpec.setStartTime(sTime);
		pqSpec.setEndTime(eTime);
		pqSpec.setIntervalId( new Integer( 20 ) );
		retVal = pqSpec ;
		}catch ( Exception e ){
			e.printStackTrace() ;
		}
		return retVal ;
	}
 
 /**
  * Null gives 0, an empty list gives -1, and otherwise the result is the truncated integer mean,
  * e.g. [23, 40] gives 31; an element that is not a Long throws inside the try and leaves 0.
  */
 private static long getAverageOfInstances( List instanceValueList ) {
		long retVal = 0 ;
		try{
		if ( instanceValueList == null )
			return retVal ;

		Long[] instanceValues = ( Long[] )instanceValueList.toArray( new Long[instanceValueList.size()] ) ;
		long sum = 0 ;
		int len = instanceValues.length ;
		
		for ( int i = 0; i < len; i++ ){
			sum = sum + instanceValues[i].longValue() ;
		}
		
		if ( len != 0 ){
			retVal = sum/len ;
		} else{
			retVal = -1 ;
		}
		}catch ( Exception ee ) {
			ee.printStackTrace() ;
		}
		return retVal ;
	}
 
 /**
  * Each instance's first metric starts its row with the prefixed name, and later metrics append
  * columns, so instance "0" with values 23 then 5400 and prefix "CPU" yields "CPU0\t|23\t|5400".
  * Null or empty names are skipped. A null list for any metric throws before any row is written,
  * leaving the table body empty.
  */
 private static StringBuffer getMetricWithInstanceName( List instanceMetricList , List metricList,String instanceNameAppend ) {
		StringBuffer retBuffer = new StringBuffer() ;
		Hashtable instancesValueMap = new Hashtable() ;
		try{
		for ( int i = 0; i < instanceMetricList.size(); i++ ){
			List instanceNameList = ( ArrayList ) instanceMetricList.get( i ) ;
			List metricValueList = ( ArrayList ) metricList.get( i ) ;
			
			for ( int k = 0; k < instanceNameList.size(); k++ ){
				if ( instanceNameList.get(k) == null || ((String)instanceNameList.get(k)).length() <= 0 )
					continue ; // skip entries without an instance name
				
				String instanceName = ( String ) instanceNameList.get( k ) ;
				long metricValue = (( Long )metricValueList.get( k )).longValue() ;
				if(instanceNameAppend!=null){
					instanceName=instanceNameAppend+instanceName;
				}
				
				StringBuffer singleInstanceData = (StringBuffer)instancesValueMap.get( instanceName ) ;
				
				if ( singleInstanceData == null ){
					singleInstanceData = new StringBuffer() ;
					instancesValueMap.put( instanceName, singleInstanceData ) ;
					singleInstanceData.append(instanceName+"\t|"+metricValue) ;
				}else{
					singleInstanceData.append("\t|"+metricValue) ;
				}
			} //end for for each instance of the entity
		} //end for for number of counters/metrics
		
		// Rows come out in Hashtable key order, which is unspecified, not in the order the
		// instances were returned.
		Iterator entityNameIterator = instancesValueMap.keySet().iterator() ;
		
		while ( entityNameIterator.hasNext() ){
			String entityName = ( String )entityNameIterator.next() ;
			retBuffer = retBuffer.append( ( StringBuffer )instancesValueMap.get( entityName ) +"\n" );
		}
		}catch ( Exception ee ){
			ee.printStackTrace() ;
		}
		
		
		return retBuffer ;
	}
}
