/*
 * Keeps per-monitor caches of properties, configuration and process configuration, keyed by a
 * composite monitor id, along with the repeating collection task for each id and a per host-port
 * record of monitors whose configuration was missing. checkAndUpdateMonitor takes parsed monitor
 * entries, or XML that it parses first, and builds each id from app, location, host, port, monitor
 * type and mid. It then stores or refreshes the cached maps, and when both properties and
 * configuration exist it hands the id to the AgentExecutor through scheduleTask. scheduleTask does
 * one of three things: it schedules a repeating task recorded in idVsTask, submits a one-shot run,
 * or collects inline. suspendTask, activateTask and the probe methods cancel or reschedule work
 * using the same id-keyed maps.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.util.XMLParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;

public class MonitorConfDetails {

/**
 * Monitor properties by composite id. checkConfProp requires an entry here and in idVsConfig
 * before scheduling. Insertion order is kept, so activateProbeDC walks ids in the order they were
 * first added.
 */
private LinkedHashMap<String, Hashtable<String, String>> idVsProperties = new LinkedHashMap<>();
	
	private LinkedHashMap<String, Hashtable<String, Object>> idVsConfig = new LinkedHashMap<>();
	
	/**
	 * Holds the PROCESS sub-map that is removed from a monitor's configuration before that
	 * configuration is cached in idVsConfig.
	 */
	private LinkedHashMap<String, Map<String, String[]>> idVsprocConfig = new LinkedHashMap<>();

/**
 * Only repeating tasks scheduled for ids with the s24x7+ prefix are recorded here; one-shot
 * submissions are not tracked.
 */
private Map<String, ScheduledFuture> idVsTask = new HashMap<>();

/**
 * Maps a host_port key to the mids lacking configuration, joined with the :;: separator, newest
 * first.
 */
private Hashtable<String, String> noConfigList = new Hashtable<>();

private String module = "AGENT";

public LinkedHashMap<String, Hashtable<String, String>> getCacheProperties()
{
	return idVsProperties;
}

public LinkedHashMap<String, Hashtable<String, Object>> getCacheConfiguration()
{
	return idVsConfig;
}

public boolean hasCacheProperty(String mid, String key) {
	if (idVsProperties.containsKey(mid) && idVsProperties.get(mid).containsKey(key)) {
		return true;
	}
	return false;
}

public boolean hasCacheConfig(String mid, String key) {
	if (idVsConfig.containsKey(mid) && idVsConfig.get(mid).containsKey(key)) {
		return true;
	}
	return false;
}


/**
 * Turns the stored value into a String by concatenation; defvalue is returned untouched when the
 * mid or key is absent.
 */
public String getCacheProperty(String mid, String key, String defvalue) {
	if (idVsProperties.containsKey(mid) && idVsProperties.get(mid).containsKey(key)) {
		defvalue = "" + idVsProperties.get(mid).get(key);
	}
	return defvalue;
}


/**
 * Unlike getCacheProperty, returns the stored object itself without conversion and falls back to
 * the String default.
 */
public Object getCacheConfiguration(String mid, String key, String defvalue) {
	if (idVsConfig.containsKey(mid) && idVsConfig.get(mid).containsKey(key)) {
		return idVsConfig.get(mid).get(key);
	}
	return defvalue;
}

/**
 * mid must already have a properties entry, otherwise get returns null and the put throws
 * NullPointerException.
 */
public void updateCacheProperties(String mid, String key, String value) {
	idVsProperties.get(mid).put(key, value);
}

public void updateCacheConfiguration(String mid, String key, String value) {
	(idVsConfig.get(mid)).put(key, value);
}
/**
 * Requires DCCOMPONENTS to be cached for mid as a HashMap whose entry for componentName is a
 * Properties; the change is made in place on that cached object.
 */
public void updateCacheDCComponent(String mid, String componentName, String key, String value) {
	HashMap dcComponent = (HashMap) getCacheConfiguration(mid, "DCCOMPONENTS", "");
	Properties componentProperties = (Properties) dcComponent.get(componentName);
	componentProperties.put(key, value);
}

public void removeCacheProperties(String mid, String key) {
	idVsProperties.get(mid).remove(key);
}

public void removeCacheConfiguration(String mid, String key) {
	idVsConfig.get(mid).remove(key);
}

/**
 * Drops both the properties and the configuration for the id; idVsprocConfig and any task in
 * idVsTask are left as they are.
 */
public void removeCacheEntry(String mid) {
	EUMLog.log(module,
			mid + "No Cache - Going to remove from Cache " );
	try{
		idVsProperties.remove(mid);
		idVsConfig.remove(mid);
	}catch(Exception e ){ 
		EUMLog.log(module,
				mid +" Exception in Removing NOCache Entry : " + Util.getStackTrace(e));
	}
	EUMLog.log(module,
			mid + " - Cache Entry Removed" );
}

/**
 * Start Collection based on ultimate monitor details
 * @param mons
 */
public String checkAndUpdateMonitor(ArrayList<HashMap> mons,String host,String port,String app,ArrayList<String> mids){
	// Starts as SUCCESS and is overwritten by each failing monitor, never reset, so the result is
	// the last failure seen or SUCCESS if there was none.
	String status = "SUCCESS";
	try{
	EUMLog.log(module,"[ MonitorConfDetails ] CACHED DETAILS : "
	+"idVsProperties="+idVsProperties.size()+", idVsConfig="+idVsConfig.size()+", noConfigList="+noConfigList.size());
  	EUMLog.log(module,"[ MonitorConfDetails ][ Parse Result ] Size of Monitors Count :"+mons.size());
	for( int i=0;i<mons.size();i++ )
	{
		HashMap propsAndConfig = mons.get(i);
		if( propsAndConfig.containsKey("properties") ){
		Hashtable props = (Hashtable)propsAndConfig.get("properties");
		String mid = (String) props.get("mid");
		String updatedTime = (String) props.get("ut");
		String locationid = (String) props.get("locid");
		String mt = (String) props.get("mt");
		// A missing or empty monitor type or location falls back to unknown or 0, so the id always
		// has six parts; e.g. app A, no locid, host h, port 80, mt URL, mid 7 gives
		// A_0_h_80_URL_7.
		if(mt == null || (mt != null && mt.equals(""))){
			mt = "unknown";
		}
		if(locationid == null || (locationid != null && locationid.equals(""))){
			locationid = "0";
		}
		String id = app+"_"+locationid+"_"+host+"_"+port+"_"+mt+"_"+mid;
		// A nocache value of 1 gives a separate id with nocache_ before the mid. Such monitors are
		// stored afresh, with an empty configuration if none was sent, and scheduled without
		// comparing update times; then the loop moves on.
		if( props.containsKey("nocache") ){
			String noCache = ""+props.get("nocache");
			if( noCache != null && noCache.equals("1") ){
				id = app+"_"+locationid+"_"+host+"_"+port+"_"+mt+"_"+"nocache_"+mid;
			
				mids.add(id);
				idVsProperties.put(id, props);
				if( propsAndConfig.containsKey("configuration") ){
					idVsConfig.put(id, (Hashtable)propsAndConfig.get("configuration"));
				}else{
					idVsConfig.put(id, new Hashtable() );
				}
				if( checkConfProp(id) ){
					AgentExecutor ae = ObjectHolder.getInstance().getAgentExecutor();
					ae.setID(id);
					scheduleTask(ae,""+props.get("mt"));
				}else{
					status = "CONFIGURATION_NOT_AVAILABLE";			
					addNoConfigList(host+"_"+port, mid);
				}
				continue;
			}
		}
		// Every id reaching here is reported back to the caller through mids, even when its
		// configuration turns out to be missing.
		mids.add(id);
		if( idVsProperties.containsKey(""+id) ){
			// An update time that is missing or not a number parses as 0, so two unparsable values
			// compare equal and count as unchanged.
			long cur_ut = 0, old_ut = 0;
			Hashtable prop_old = idVsProperties.get(""+id);
			String ut_old = (String)prop_old.get("ut");
			try{
				cur_ut = Long.parseLong(updatedTime);
			}
			catch( Exception e ){
			}
			try{
				old_ut = Long.parseLong(ut_old);
			}
			catch( Exception e ){
			}
			EUMLog.log(module,id + " - ut = " + old_ut +" <==> "+ cur_ut );
			// A changed ut requires a fresh configuration; without one the monitor is listed as
			// missing and skipped, leaving the old cache and task untouched.
			if( old_ut != cur_ut ){
				if( !propsAndConfig.containsKey("configuration") ) {
					status = "UPDATED_CONFIGURATION_NOT_AVAILABLE";	
					
					addNoConfigList(host+"_"+port, mid);
					continue;
				}else{
					idVsProperties.put(id, props);
					Hashtable monconfig = (Hashtable)propsAndConfig.get("configuration");
					// PROCESS is taken out of the configuration before caching; the previous
					// process configuration is kept when none is sent.
					HashMap processconfig = (HashMap)monconfig.remove("PROCESS");
					if(processconfig != null){
						idVsprocConfig.put(id, processconfig);
					}
					idVsConfig.put(id, monconfig);
				}	
			}
			// New properties are merged onto the previously cached table, which is stored again;
			// when ut changed this replaces the new table put just above, so keys present only in
			// the older table survive.
			prop_old.putAll(props);
			idVsProperties.put(""+id, prop_old);
			// The monitor is rescheduled on every pass, whether or not ut changed.
			if( checkConfProp(id) ){
				AgentExecutor ae = ObjectHolder.getInstance().getAgentExecutor();
				ae.setID(id);
				scheduleTask(ae,""+props.get("mt"));
			}else{
				status = "CONFIGURATION_NOT_AVAILABLE";			
				addNoConfigList(host+"_"+port, mid);
			}
		}else if( propsAndConfig.containsKey("configuration") ){
			idVsProperties.put(id, props);
			Hashtable monconfig = (Hashtable)propsAndConfig.get("configuration");
			HashMap processconfig = (HashMap)monconfig.remove("PROCESS");
			if(processconfig != null){
				idVsprocConfig.put(id, processconfig);
			}
			idVsConfig.put(id, monconfig);
			if( checkConfProp(id) ){
				AgentExecutor ae = ObjectHolder.getInstance().getAgentExecutor();
				ae.setID(id);
				scheduleTask(ae,""+props.get("mt"));
			}else{
				status = "CONFIGURATION_NOT_AVAILABLE";			
				addNoConfigList(host+"_"+port, mid);
			}
		}else{
			// New id with no configuration: nothing is cached and only the missing list is
			// updated.
			status = "CONFIGURATION_NOT_AVAILABLE";			
			addNoConfigList(host+"_"+port, mid);
		}
		}else{
			// Entries without a properties map add no id and only change the status.
			status = "NO_PARAMETERS_NOT_AVAILABLE";			
			
		}
	}
	}catch(Exception e ){
		// Any exception stops processing of the remaining monitors but still returns the status
		// reached so far.
		e.printStackTrace();
	}
	return status;
}
/**
 * Collection can start only when both a properties entry and a configuration entry exist for the
 * id.
 */
public boolean checkConfProp(String mid){
	try{
		if(ObjectHolder.isSite24x7() ) {
			EUMLog.log(module,"["+mid+"]\n Prop : "+idVsProperties.get(mid)+"\n Config : "+idVsConfig.get(mid));
		}
		if( idVsProperties.get(mid) != null && idVsConfig.get(mid) != null){
			EUMLog.log(module,"["+mid+"]"+" [ Configuration and Properties for "+mid+" Exists ] "
					+ "[ Start DC ] Config Size : "+idVsConfig.size()+" Props Size : "+idVsProperties.size());
			return true;
		}
		EUMLog.log(module,"["+mid+"]"+" [ Configuration and Properties for "+mid+" Not Exists ] "
					+ "[ DC STOPPED ] Config Size : "+idVsConfig.size()+" Props Size : "+idVsProperties.size());
	}catch(Exception e ){
		EUMLog.log(module,"Error in Check Conf and Props : "+Util.getStackTrace(e));
		e.printStackTrace();
	}
	return false;
}
/**
 * Takes an AgentExecutor whose id is already set; that id chooses between a repeating schedule and
 * a one-shot run.
 */
public void scheduleTask(Object ae,String mtype){
	try{
		String mkey = ((AgentExecutor)ae).getID();
		// props is the cached configuration table for the id; for repeating tasks the properties
		// are merged into it in place, so they become part of the cached configuration.
		Hashtable props = idVsConfig.get(""+mkey);
		if( ((AgentExecutor)ae).getID().startsWith("s24x7+") )
		{
			EUMLog.log(module,"[ MonitorConfDetails ] [ Getting Scheduler for : "+mtype+"]");
			Hashtable prop = idVsProperties.get(""+mkey);
			props.putAll(prop);
			// Poll interval is given in minutes and defaults to 300000 ms; e.g. pollinterval 10
			// gives 10*60*1000 = 600000 ms. one_minute_monitoring of 1 overrides it to 60000 ms,
			// but only when pollinterval is present.
			long pollInter = 300000L;
			if( props.containsKey("pollinterval")){
				pollInter = Long.parseLong(""+props.get("pollinterval"))*60*1000;
					
				if(props.containsKey("one_minute_monitoring") && ((String)props.get("one_minute_monitoring")).equals("1") ){
					pollInter = 60*1000;
				}
				
			}
			EUMLog.log(module,"[ MonitorConfDetails ] [ Getting Scheduler for : "+mtype+"] to Schedule - "+((AgentExecutor)ae).getID()+"  ::PollInterval :  "+pollInter);
			// An existing task for the id is cancelled first, so rescheduling does not leave two
			// repeating tasks for one id.
			if( idVsTask.containsKey(mkey) ){
				EUMLog.log(module,"[ MonitorConfDetails ] "
						+ "[ Getting Scheduler for : "+mtype+"] Schelue- Already scheular exu=ist so restart it.");
				suspendTask(mkey);
			}
			// The count property is reset to 0 on each schedule or reschedule.
			ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(mkey, "count", "0");
			// Initial delay 0 and period pollInter; the returned future is kept so suspendTask can
			// cancel it later.
			ScheduledFuture sctask = ObjectHolder.getInstance().getDCScheduleManager().scheduleTask(ae, 0, pollInter);

			idVsTask.put(mkey, sctask);
		}else{
			// Other ids run once. RBM monitors with browserType 3 go to the serial scheduler and
			// the rest to the shared one, both with period -1; without a thread pool, data is
			// collected on the calling thread.
			if(ObjectHolder.getInstance().isThreadPollNeeded()){
				if (mtype !=null && mtype.equalsIgnoreCase("RBM") && "3".equals((String)props.get("browserType"))) {
					EUMLog.log(module,"[ MonitorConfDetails ] [ Getting Serial Scheduler for : "+mtype+"]");
					ObjectHolder.getInstance().getSerialDCScheduleManager().scheduleTask(ae, 0, -1);
				} else {
					EUMLog.log(module, "[ MonitorConfDetails ] [ Getting Scheduler for : " + mtype + "]");
					ObjectHolder.getInstance().getDCScheduleManager().scheduleTask(ae, 0, -1);
				}
			}else{
				((AgentExecutor)ae).collectData();
			}
		}
	}catch(Exception e ){
		e.printStackTrace();
	}
}

/**
 * Prepends the id to any existing entry, e.g. adding 9 to an existing 7 gives 9:;:7; duplicates
 * are not filtered.
 */
public void addNoConfigList(String key,String id ){
	try{
	if( noConfigList.containsKey(key) ){
		id = id + ":;:" + noConfigList.get(key);
	}
	noConfigList.put(key, id);
	}catch(Exception e ){
		e.printStackTrace();
	}
}
public void removeNoConfigList(String key ){
	try{
	if( noConfigList.containsKey(key) ){
		noConfigList.remove(key);
	}
	}catch(Exception e ){
		e.printStackTrace();
	}
}
/**
 * Splits the stored string back into mids; a key with no entry gives an empty list.
 */
public ArrayList getNoConfigList(String key ){
	ArrayList mids = new ArrayList<>();
	try{
		String keys = "";
	if( noConfigList.containsKey(key) ){
		keys = noConfigList.get(key);
	}
	if( keys.length() > 0 ){
		if( keys.indexOf(":;:") > 0 ) {
			String[] mid = keys.split(":;:");
			for( int i=0; i<mid.length; i++ ){
				mids.add(mid[i]);
			}
		}else {
			mids.add(keys);
		}	
	} 
	}catch(Exception e ){
		e.printStackTrace();
	}
	return mids;
}


public static void main(String[] args) {

}

/**
 * Parses the XML into monitor entries first; a parse failure returns ERROR and logs the whole
 * response.
 */
public String checkAndUpdateMonitor(String responseXML, String host, String port, String app, ArrayList mids) {
	try{
		ArrayList<HashMap> mons = XMLParser.parse(responseXML);
		return checkAndUpdateMonitor(mons, host, port, app, mids);
	}
	catch( Exception e )
	{
		e.printStackTrace();
		EUMLog.log("MonitorConfDetails.checkAndUpdateMonitor called for response : \n"+responseXML);
	}
	return "ERROR";
}
/**
 * Logs every cached configuration and property table, then returns the configuration for id, or
 * null if there is none.
 */
public Hashtable<String, Object> getConfig(String id)
{
	EUMLog.log(" ALL CONFIG "+ idVsConfig);
	EUMLog.log(" ALL PROPS "+ idVsProperties);
	return idVsConfig.get(id);
}

public Map<String, String[]> getProcessConfig(String id)
{
	return idVsprocConfig.get(id);
}

/**
 * Merges new process entries into the existing map, overwriting matching keys, or stores the given
 * map itself when none is cached.
 */
public void updateProcessConfig(String key,Map<String, String[]> configuredProc ){
	Map<String, String[]> currentProc = idVsprocConfig.get(key);
	if(currentProc != null){
		currentProc.putAll(configuredProc);
	}else{
		idVsprocConfig.put(key, configuredProc);
	}
}


/**
 * After the manager's threads are shut down, each task still waiting is cast to ScheduledFuture
 * and cancelled with interruption, then the manager is reset; idVsTask is not cleared.
 */
public void shutDownAllDC(){
	try{
		EUMLog.log("Suspend ALL Task.......");
		ObjectHolder.getInstance().getDcScheduleManager().shutDownAllThreads();
		List<Runnable> waitingTask = ObjectHolder.getInstance().getDcScheduleManager().waitingTaskAfterShutdDown();
		for(Iterator<Runnable>iterator = waitingTask.iterator();iterator.hasNext();){
			ScheduledFuture taskToSuspend = (ScheduledFuture)iterator.next();
			taskToSuspend.cancel(true);
			EUMLog.log("Still Task Not susspend...................................");
		}
		EUMLog.log("ALL Task Susspended....");
		ObjectHolder.getInstance().resetDcScheduleManager();
	}catch(Exception e){
		e.printStackTrace();
	}
}

/**suspends the specified task**/
public boolean suspendTask(final String key){
	boolean status = false;
	try{
		
		ScheduledFuture taskToSuspend = idVsTask.get(key);
		if(taskToSuspend!=null) {
			// cancel(false) lets a collection already running finish; the schedule manager's
			// purgeScheduler is called after it. The entry stays in idVsTask.
			status = taskToSuspend.cancel(false);
			ObjectHolder.getInstance().getDcScheduleManager().purgeScheduler();
			EUMLog.log("Suspending task for "+key+". Suspend status is "+status);
		}else {
			EUMLog.log("SuspendTask. Unable to find task for "+key);
		}
	}catch(Exception e){
		e.printStackTrace();
	}
	
	return status;
}

/**activates the specified task**/
public void activateTask(String key){
	// An id with no cached properties triggers WMSMessageProcessor.resetAll instead of scheduling.
	Hashtable props = (Hashtable) idVsProperties.get(key);
	if (props == null) {
		EUMLog.log("[ key not present in idVsProp So resetting the scheduler ]" + key);
		WMSMessageProcessor.resetAll();
	} else {
		AgentExecutor ae = ObjectHolder.getInstance().getAgentExecutor();
		ae.setID(key);
		scheduleTask(ae, "" + props.get("mt"));
	}
	
}

/**suspends all the running tasks**/
public void suspendProbeDC(){
	// Cancels every recorded task with interruption but leaves each one in idVsTask, where
	// scheduleTask later replaces it.
	for(Map.Entry<String, ScheduledFuture> mapentry : idVsTask.entrySet()){
		mapentry.getValue().cancel(true);
	}
}
/**schedules all the tasks**/
public void activateProbeDC(){
	// Reschedules every cached id, including ids without configuration, since checkConfProp is not
	// consulted here.
	for(Map.Entry<String, Hashtable<String,String>> mapentry : idVsProperties.entrySet()){
		String key = mapentry.getKey();
		Hashtable<String,String> props = mapentry.getValue();
		AgentExecutor ae = ObjectHolder.getInstance().getAgentExecutor();
		ae.setID(key);
		scheduleTask(ae, "" + props.get("mt"));
	}
}
}
