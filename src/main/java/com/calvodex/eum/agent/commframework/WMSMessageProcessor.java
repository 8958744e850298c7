/*
 * Runs one WMS request by matching the inherited requestCmd against a fixed set of commands and
 * reading arguments from the inherited keyvaluemsg JSON object. Handlers add or discover monitors,
 * force an immediate poll, restart or disable the agent, change thread pool size or failed-data
 * limit, reset configuration, or delete report files. Settings changes rewrite
 * EUMServer.properties under eum.home/conf and then update ObjectHolder. Each handler catches and
 * prints its own exceptions, and every path returns null.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Processor that used to perform respective actions based up on the request received from WMS server.
 */

public class WMSMessageProcessor extends MessageProcessor{
   
	public WMSMessageProcessor(Hashtable message) {
        super(message);
    }

    public WMSMessageProcessor(JSONObject message) {
        super(message);
    }

    
    @Override
    protected Properties handleMessage() {
        // RESTART and DISABLE_AGENT_SERVICE, like unknown commands, fall through to the final
        // return null.
        if ("DISCOVER".equals(requestCmd)) {
            return addMonitor(true);
        } else if("ADDMONITOR".equals(requestCmd)){
            return addMonitor(false);
        }else if ("RESET".equals(requestCmd)) {
            return resetAll();
        }else if("POLL_NOW".equals(requestCmd))
        	return scheduleNow();
        else if("RESTART".equals(requestCmd))
        	ProbeUpdator.restartAgent();
        else if ("MODIFY_THREADPOOL".equals(requestCmd)) {
        	try {
                // modifyThreadPoolSize casts the value to Integer; a string value throws
                // ClassCastException, which its own catch prints.
                return modifyThreadPoolSize(keyvaluemsg.get("THREAD_SIZE"));
            }catch (Exception e){
        		e.printStackTrace();
        	}
        }else if ("DISABLE_AGENT_SERVICE".equals(requestCmd))
        	ProbeUpdator.shutDownAgent();
        else if ("MODIFY_FAILED_DATA_LIMIT".equals(requestCmd)){
        	try {
                return modifyAgentFailedDataProp(keyvaluemsg.get("DATA_LIMIT"));
            }catch (Exception e){
        		e.printStackTrace();
        	}
        }else if ("CLEAR_FAILED_DATA_LIMIT".equals(requestCmd)){
        	try {
                return clearAgentFailedDataProp();
            }catch (Exception e){
        		e.printStackTrace();
        	}
        }else if(requestCmd.equals("1800")){
			try {
			removeReportFiles((String) keyvaluemsg.get("FILE_LIST"),"report");
			}catch (Exception e){
                e.printStackTrace();
        	}
		}else if(requestCmd.equals("1900")){
			try {
				removeReportFiles((String) keyvaluemsg.get("FILE_LIST"),"network_report");
			}catch (Exception e){
                e.printStackTrace();
        	}
		}
        return null;
    }
    
    public static Properties modifyThreadPoolSize(Object object) {
        try{
        	EUMLog.log("Received Command to Increase Thread Pool Size");
        	
            // Read, changed and written back, so other keys in the file are kept.
            Properties props=Util.getFileAsProperties(System.getProperty("eum.home")+ File.separator+"conf" + File.separator+"EUMServer.properties");
            if(props != null) {
            	props.setProperty("agent.threadpoolsize", String.valueOf(((Integer)object)));   
            }
            Util.updatePropertyFile(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "EUMServer.properties",props);
            
            // Order: new size stored, all data collection stopped, this thread sleeps 30 seconds,
            // then a ConfigDataReceiver is queued on the communication scheduler.
            ObjectHolder.setThreadPoolSize((Integer)object);
            ObjectHolder.getInstance().getMonitorConfDetails().shutDownAllDC();
            Thread.sleep(30000);
            EUMLog.log("Thread Pool Size modified and set to " + ObjectHolder.getThreadPoolSize());
            
            ServerCommunicationService.getCommunicationScheduler().scheduleTask(new ConfigDataReceiver(), 30000, 0L);
            
        }catch (Exception e){
            e.printStackTrace();
        }
        
        return null;
    }
    
    private Properties scheduleNow(){
    	
    	try {
			String mid=(String)keyvaluemsg.get("mid");
			String mt=(String)keyvaluemsg.get("mt");
			// Trace: no mt and mid "42" gives an id ending in "___unknown_42"; a missing mid
			// appears as "null".
			if(mt==null||(mt!=null&&mt.equals("")))
				mt="unknown";
			String id="s24x7+_"+ServerAgentConstants.getAgentUniqueID()+"___"+mt+"_"+mid;

			AgentExecutor ae=ObjectHolder.getInstance().getAgentExecutor();
			ae.setID(id);
			// The pollnow flag is set in both cached configuration and properties for this id
			// before the shared AgentExecutor is scheduled with zero timing arguments.
			ObjectHolder.getInstance().getMonitorConfDetails().updateCacheConfiguration(id+"","pollnow", "true");
			ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(id+"","pollnow", "true");
			ObjectHolder.getInstance().getDCScheduleManager().scheduleTask(ae, 0, 0);	
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return null;
    }
    
    private Properties addMonitor(boolean discover){
    	
    	try {
    		
    		HashMap<String,String> map = new HashMap<String,String>();
    		Iterator iter = keyvaluemsg.keys();

    		while( iter.hasNext() ){
    		    String key = (String)iter.next();
    		    String value = (String)keyvaluemsg.getString(key);
    		    
    		    map.put(key, value);
    		}
			
    		// Both objects are required; getJSONObject throws when either is missing, and the
    		// catch below skips the add.
    		JSONObject jsprops=keyvaluemsg.getJSONObject("properties");
    		JSONObject jsconf=keyvaluemsg.getJSONObject("configuration");
    		
    		Hashtable props=getUtilMap(jsprops);
    		// Only DISCOVER requests tag the properties with discovery=true.
    		if(discover)
    			props.put("discovery", "true");
    		
    		Hashtable conf=getUtilMap(jsconf);
    		conf.put("wmsupdate", "true");
    		
    		HashMap details=new HashMap();
    		details.put("properties",props);
    		details.put("configuration",conf);
    		
    		// Computed before the update, so a message lacking both mtype and mt, or both monid
    		// and mid, throws here and no monitor is added.
    		String key=getMonitorConfigKey();
    		
    		ArrayList<HashMap> config = new ArrayList<HashMap>();
    		config.add(details);
    		
    		ObjectHolder.getInstance().getMonitorConfDetails().checkAndUpdateMonitor(config,"","","s24x7+",new ArrayList<String>());
    		EUMLog.log("New monitor addition from WMS Discovery "+key);
    		
    		
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return null;
    }
    
    public static Properties resetAll() {
    	
    	try {
    		EUMLog.log("AGENT","[  Shutting down Data Collection - Reset All Request Received ]");
    		// Stops collection immediately, then queues a ConfigDataReceiver with a 30000 timing
    		// argument.
    		ObjectHolder.getInstance().getMonitorConfDetails().shutDownAllDC();
    		
    		EUMLog.log("AGENT","[ Configuration Receiver Action Starts ]");
    		ServerCommunicationService.getCommunicationScheduler().scheduleTask(new ConfigDataReceiver(), 30000, 0L);
    		
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return null;
    }
    
    public static Properties updateConfig() {
    	
    	try {
    		EUMLog.log("AGENT","[  Shutting down Data Collection - Update Config Request Received ]");
    		
    		EUMLog.log("AGENT","[ Configuration Receiver Action Starts ]");
    		// Unlike resetAll, nothing is shut down here; the receiver is built with true and
    		// scheduled with 60000.
    		ServerCommunicationService.getCommunicationScheduler().scheduleTask(new ConfigDataReceiver(true), 60000, 0L);
    		
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return null;
    }
 
    protected static Hashtable getUtilMap(JSONObject jsconf){
    	 Iterator piter=jsconf.keys();
         String key;
         String value;
         Hashtable map=new Hashtable();
         
         while(piter.hasNext()) {
        	 try {
        		 key=(String)piter.next();
        		
        		 // Each value is URL-decoded with the default charset, so "a%20b" and "a+b" both
        		 // become "a b"; a malformed % escape throws IllegalArgumentException, which this
        		 // catch does not handle.
        		 value=URLDecoder.decode(jsconf.getString(key));
        		 
        		 map.put(key, value);
        		 if(key.equalsIgnoreCase("CHILD_IDS")){
        			
        			JSONObject json = new JSONObject(value);
        			// CHILD_IDS replaces its decoded string with a parsed JSONObject; if parsing
        			// fails the string stays and other keys continue.
        			map.put(key,json);
        		 }	 
        	 }
        	 catch (JSONException e) {
        		 e.printStackTrace();
 			}
         }
         
         return map;
    }
    
    @Override
    protected String getMonitorConfigKey() throws JSONException{
    	
    	String probekey=ServerAgentConstants.getMonAgentID();
    	String mt="";

    	// mtype wins over mt and monid over mid; trace: mtype "URL", monid "9", agent "A1" gives a
    	// key ending "_A1___URL_9".
    	if(keyvaluemsg.has("mtype"))
    		mt=keyvaluemsg.getString("mtype");
    	else
    	mt=keyvaluemsg.getString("mt");
    	String monuid="";
    	if(keyvaluemsg.has("monid"))
    		monuid=keyvaluemsg.getString("monid");
    	else
    		monuid=keyvaluemsg.getString("mid");
    	String key="s24x7+_"+probekey+"___"+mt+"_"+monuid;
    	return key;
    }
    
    /**
     * Update failed data limit in properties file
     * @param object
     * @return
     */
    public static Properties modifyAgentFailedDataProp(Object object) {
        try{
        	EUMLog.log("Received Command to Update Agent Failed Data Limit to store");
        	
            Properties props=Util.getFileAsProperties(System.getProperty("eum.home")+ File.separator+"conf" + File.separator+"EUMServer.properties");
            if(props != null) {
            	// Same file update as the thread pool change, but no shutdown, sleep or
            	// rescheduling follows.
            	props.setProperty("agent.savefaileddata", String.valueOf(((Integer)object)));   
            }
            Util.updatePropertyFile(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "EUMServer.properties",props);
            
            ObjectHolder.setFailedDataLimit((Integer)object);
            EUMLog.log("Failed Data Limit modified and set to " + ObjectHolder.getFailedDataLimit());
            
        }catch (Exception e){
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Remove the failed data limit setting from the properties file
     * @return
     */
    public static Properties clearAgentFailedDataProp() {
        try{
        	EUMLog.log("Received Command to clear Agent Failed Data Limit to store");
        	
            Properties props=Util.getFileAsProperties(System.getProperty("eum.home")+ File.separator+"conf" + File.separator+"EUMServer.properties");
            if(props != null && props.containsKey("agent.savefaileddata")) {
            	props.remove("agent.savefaileddata");  
            }
            Util.updatePropertyFile(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "EUMServer.properties",props);
            
            // -1 is the in-memory value once the file setting is removed.
            ObjectHolder.setFailedDataLimit(-1);
            EUMLog.log("Failed Data Limit modified and set to " + ObjectHolder.getFailedDataLimit());
            
        }catch (Exception e){
            e.printStackTrace();
        }
        
        return null;
    }
    private void removeReportFiles(String fileStr,String directory) {
    	try {
    		EUMLog.log("SYSOUT","---- Going to remove Report Files from " + directory + " directory ----");
    		String reportDirectory = new StringBuilder(System.getProperty("eum.home"))
            .append(File.separator).append(directory).toString();
    		File reportsDir = new File(reportDirectory);
    		// File.list returns null for a missing directory, so this line throws and the catch
    		// below logs the failure.
    		EUMLog.log("SYSOUT","---- Report Files to delete : " + fileStr + " : Length : " + reportsDir.list().length + "----");
    		if(fileStr.equals("*")) {
    			// "*" empties the whole directory, subdirectories included.
    			FileUtils.cleanDirectory(reportsDir);
    		} else {
    			// Whitespace around commas is dropped, so "a.txt , b.txt" yields a.txt and b.txt;
    			// only regular files directly in the directory with an exact name match are
    			// deleted.
    			ArrayList<String> files =  new ArrayList<String>(Arrays.asList(fileStr.split("\\s*,\\s*")));
    			File[] reports = reportsDir.listFiles();

    		    for (File report : reports) {
    		    	if (report.isFile() && report.exists() && files.contains(report.getName())) {
    		    		report.delete();
    		    	}
    		    }
    		}
    		EUMLog.log("SYSOUT","---- Report Files Successfully deleted ----");
        }catch (Exception e){
        	e.printStackTrace();
        	EUMLog.log("SYSOUT","---- Exception occured while deleting report files ----");
        }
    }

	public static void main(String[] args) {
	}
}
