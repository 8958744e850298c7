/*
 * Fetches the agent's monitor configuration from the server with a GET and applies it to the
 * shared monitor configuration held by ObjectHolder. transferData retries processConfigData every
 * 30 seconds for up to two hours. processConfigData treats an agentKey response header as success.
 * It then either applies a child-only update, or replaces the whole configuration and schedules
 * the probe collector and metric senders. On a first load (updateConfig false) it also starts the
 * WMS connection, the status updater and the plugin downloads; a reload first shuts down all data
 * collectors.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.ServerCommunicationUtil;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.util.XMLParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * This class will process the configuration data sent by the server
 *
 */
class ConfigDataReceiver extends AbstractDataSender{
	
	public String module = "AGENT";
        /**
         * When true, the fetch is a reload: existing data collectors are shut down first and the
         * one-time startup of WMS, the status updater and plugin downloads is skipped. The
         * no-argument constructor leaves it false.
         */
        public boolean updateConfig = false;
	
	ConfigDataReceiver(){
		this.url = this.url+ServerAgentConstants.pcr_url;
	}
		
	ConfigDataReceiver(boolean action){
		this.url = this.url+ServerAgentConstants.pcr_url;
		updateConfig = action;
	}
	
	/**
	 * Runs processConfigData until it returns without an exception. After each failure it sleeps
	 * 30 seconds, then stops once more than 7,200,000 ms have passed since the first attempt,
	 * returning normally without rethrowing. A server failing for the whole window therefore gets
	 * at most about 240 attempts. A 401 or 422 response ends the process inside processConfigData
	 * instead of being retried.
	 */
	protected void transferData(HttpConnection conn) throws Exception{
		long startTime = System.currentTimeMillis();
		while (true) {
			try {
				processConfigData(conn);
			} catch (Exception e) {
				EUMLog.log(module, "ConfigDataReceiver processConfigData failed. Exception: " + e.getMessage() + ". Retrying after 30 sec.");
				Thread.sleep(30 * 1000);
				if(System.currentTimeMillis() - startTime > 2 * 60 * 60 * 1000) { // process and retry for 2 hours
					break;
				}
				continue;
			}
			break;
		}
	}
	
	
	/**
	 * This method is uses to fetch the configuration data for the agent from the server 
	 * @throws Exception 
	 */
	private void processConfigData(HttpConnection conn) throws Exception{
		URL urlobj = new URL(this.url);
		this.params = ServerCommunicationUtil.getInstance().getConfigDataParams();
		this.headersPair = ServerCommunicationUtil.getInstance().getHeadersForRegisterAgent();
		Response rsp = conn.Get(urlobj.getFile(), this.params.toString(), this.headersPair);
		// Only the presence of the agentKey header is checked; its value is not used further. Any
		// response without it goes to the else branch, which either exits or throws so that
		// transferData retries.
		String agentuid = rsp.getHeader("agentKey");
		if(agentuid != null){
			byte[] rspData = rsp.getData();
			String rspDataString = new String(rspData);
			
			EUMLog.log(module, "[ ConfigDataReceiver ] From updateConfig : "+updateConfig + "]");
			String childConfig = rsp.getHeader("UPDATECHILDIDS");
			// A child-only update edits just the listed monitors and skips the clock sync, cache
			// clearing and rescheduling done for a full load.
			if(childConfig != null && childConfig.equals("true") ){
				EUMLog.log(module, "[ ConfigDataReceiver ] UPDATECHILDIDS : "+childConfig + "]");
				updateChildConfig(rspDataString);
			}else{
				if(updateConfig){
					ObjectHolder.getInstance().getMonitorConfDetails().shutDownAllDC();
				}
				
				Util.setServerAgentTimeDiff(rsp.getHeader("currenttime"),rsp.getHeader("tz"));
				// Both caches are emptied before parsing so monitors the server no longer sends do
				// not survive. callMetricDataSender runs afterwards because it adds its own probe
				// entry to these same caches.
				ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperties().clear();
				ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().clear();
				String status = ObjectHolder.getInstance().getMonitorConfDetails().checkAndUpdateMonitor(rspDataString, "", "", "s24x7+",new ArrayList()); // No I18N
				EUMLog.log(module, "[ ConfigDataReceiver ]["+" Configuration Data Length From Server : "+ rspDataString.length()+ "]"+"  -- [ Status of parse : "+ status + " ]");
				callMetricDataSender(); 
				
				if(!updateConfig){ // No I18N 
					EUMLog.log("SYSOUT", "[ ConfigDataReceiver ][ Starting WMS Connection ]"); // No I18N
					WMSAdapter.setWMSWorker(null);
					WMSAdapter.initialize();
					initiateStatusUpdater();
					ServerCommunicationService.initiatePluginsUpdater();
					ServerCommunicationService.downLoadRBMPlugin();
					ServerCommunicationService.downloadPlugin("OPM");
				}
			}
		}else{
			int responseCode = rsp.getStatusCode();
			EUMLog.log("AGENT", "[ ConfigDataReceiver ][ StatusCode : "+responseCode+" ]");
			EUMLog.log("AGENT", "[ ConfigDataReceiver ][ Response Message Obtained -  ]"+rsp.getHttpMessage());
			// Shut down the agent on a 401 or 422 response
			if(responseCode == 401 || responseCode == 422) {
				EUMLog.log("AGENT","ConfigDataReceiver processConfigData received responseCode: " + responseCode + ". Going to shutdown the agent");
				System.exit(0);
			}
			throw new Exception("Agentuid is null.");
		}
	}
	
	
	/**
	 * This method is used to schedule the task which will send the data to server
	 * after some specified time <br>
	 * Also it will schedule the failed report sender
	 */
	public void callMetricDataSender(){
		// Registers the probe collector under an id built from the agent unique id, e.g. "A1"
		// gives "s24x7+_A1_PROBE". Its configuration is empty and its properties hold only
		// mt=PROBE; it is then scheduled through the monitor details.
		String mtype = "PROBE";
		String locationid =  ServerAgentConstants.getAgentUniqueID();
		String id = "s24x7+"+"_"+locationid+"_"+mtype; 
		Hashtable<String,String> prop = new Hashtable<String,String>();
		Hashtable<String,Object> config = new Hashtable<String,Object>();
		prop.put("mt",mtype);
		ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().put(id, config);
		ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperties().put(id, prop);
		AgentExecutor ae =  ObjectHolder.getInstance().getAgentExecutor();
		ae.setID(id);
		EUMLog.log("AGENT", "[ Poller  Data Collector ] - "+id+"  [ Starting ]"); // No I18N
		ObjectHolder.getInstance().getMonitorConfDetails().scheduleTask(ae,mtype);
		// MetricDataSender is scheduled with a 30000 delay and the probe poll interval as period.
		// A second instance built with true goes to the failed-report manager with delay 40000 and
		// period 0, after the initiated flag is set. Scheduling errors are only printed, so
		// processConfigData carries on.
		try{
			ServerCommunicationService.getCommunicationScheduler().scheduleTask(new MetricDataSender(), 30000, ServerAgentConstants.getProbeServerPollTime());
				
			ObjectHolder.getInstance().setFailedReportSenderTaskInitiated(Boolean.TRUE);
			ObjectHolder.getInstance().getFailedReportSenderScheduleManager().scheduleTask(new MetricDataSender(true), 40000, 0);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * This method is used to schedule the status updater task <br>
	 * It is scheduled to repeat every PROBE_STATUS_UPDATE_TIME
	 */
	public void initiateStatusUpdater(){
		try{
			ObjectHolder.getInstance().getStatusUpdateScheduleManager().scheduleTask(new StatusUpdater(), 0, ServerAgentConstants.PROBE_STATUS_UPDATE_TIME);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the cached entries of each monitor listed in the response, then re-applies the
	 * parsed list, so those monitors are rebuilt from the new data while others are left alone.
	 * Any exception is logged and swallowed, so a failure here never triggers the retry in
	 * transferData.
	 */
	public void updateChildConfig(String rspDataString){
		try{
			ArrayList<HashMap> mons = XMLParser.parse(rspDataString);		
	  
			for (int i = 0; i < mons.size(); i++) {
				HashMap propsAndConfig = mons.get(i);
				if(propsAndConfig.containsKey("properties")){
					Hashtable props = (Hashtable) propsAndConfig.get("properties");
					String mid = (String) props.get("mid");
					String locationid = (String) props.get("locid");
					String mt = (String) props.get("mt"); // No I18N
					// A missing or empty mt is replaced by unknown before the id is built.
					if(mt == null || (mt != null && mt.equals(""))){
						mt =  "unknown";
					}
					// Example: locid L1, mt URL and mid 5 give "s24x7+_L1___URL_5"; the two empty
					// parts produce the triple underscore.
					String id = "s24x7+"+"_"+locationid+"_"+""+"_"+""+"_"+mt+"_"+mid;   //No I18N
					// Only ids already in the configuration cache are removed, and then from both
					// caches.
					if(ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().containsKey(id)){
						ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperties().remove(id);
						ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().remove(id);
						EUMLog.log(module, "[ ConfigDataReceiver]"+"[ UpdateChildConfig ] Remove id from idVsConfig : "+id+"]");
					}
				}
			}
			
			// The parsed list is passed here instead of the response string.
			String status = ObjectHolder.getInstance().getMonitorConfDetails().checkAndUpdateMonitor(mons, "", "", "s24x7+",new ArrayList<String>());
			EUMLog.log(module, "[ ConfigDataReceiver]"+"[ UpdateChildConfig ]"+" -- [ Status of parse : "+ status + " ]");
			
		}catch(Exception e){
			EUMLog.log(module, "[ Configuration Data Receiver -  FAILED ]  [ Problem in updateChildConfig ]" ); // No I18N
			e.printStackTrace();
		}
	}

}
