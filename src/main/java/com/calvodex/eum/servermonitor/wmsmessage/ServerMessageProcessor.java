/*
 * Handles process-monitoring requests for a server agent, dispatching on the inherited requestCmd
 * and reading its inputs from the inherited keyvaluemsg JSON. Discovery runs a ps listing through
 * CommandExecutor against the monitor's stored configuration and returns the serialized result as
 * Properties for the reply. Configuring stores the chosen name and command pairs in the shared
 * monitor configuration holder. Killing looks up one of those stored entries and sends a kill for
 * its recorded pid, so a pair must be configured before it can be killed.
 */
package com.calvodex.eum.servermonitor.wmsmessage;

import com.calvodex.eum.agent.commframework.MessageProcessor;
import com.calvodex.eum.agent.util.DataConversionUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.servermonitor.datacollection.CommandExecutor;
import com.calvodex.eum.servermonitor.datacollection.HostResourceCommandSet;
import com.calvodex.eum.util.EUMLog;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class ServerMessageProcessor extends MessageProcessor{

	private Document serverml=null;
	public ServerMessageProcessor(Hashtable message) {
		super(message);
		Document serverxml=null;
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder=null;
		try {
			docBuilder = docFactory.newDocumentBuilder();
			serverxml = docBuilder.newDocument();
			serverxml.createElement("DC");
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only discovery yields a reply; configuring, killing and any unknown command all fall through
	 * to null.
	 */
	protected Properties handleMessage() {
		if("DISCOVER_PROCESSES_AND_SERVICES".equals(requestCmd)){
			return discoveryProcess();
		}else if("UPDATE_SERVICE_AND_PROCESS_DETAILS".equals(requestCmd)){
			return updateSelectedProcess();
		}else if("KILL_PROCESS".equals(requestCmd)){
			killProcess();
		}
		
		return null;
		
	
	}

	private Properties discoveryProcess() {
		HostResourceCommandSet hrset=HostResourceCommandSet.getInstance();
		hrset.getCategoryIdVsCmdForOs("Linux");
		// The ps columns are pid, short name, CPU percent, memory percent, thread count and full
		// command line; the command is filed under the ProcessDiscovery category key.
		String cmd="/bin/ps -eo pid,fname,pcpu,pmem,thcount,command";
		try {
			String monuid=keyvaluemsg.getString("agentuid");
			String key=getMonitorConfigKey();
			Hashtable<String, Object> monitorconfig=ObjectHolder.getInstance().getMonitorConfDetails().getConfig(key);
			EUMLog.log("MONITOR CONFIG "+monitorconfig+" KEYY "+key);
			
			// The stored monitor config is copied entry by entry into a fresh Properties, so the
			// executor receives its own table.
			Properties cloneconfig=new Properties();
			cloneconfig.putAll(monitorconfig);
			
			Properties catIdVsCmd1=new Properties();
			catIdVsCmd1.setProperty("ProcessDiscovery", cmd);
			
			CommandExecutor.remoteExecute(serverxml, cloneconfig, catIdVsCmd1);
			
			String processdata=DataConversionUtil.xmlToString(serverxml);
			EUMLog.log("PROCESS DATA "+processdata);
			Properties dataprops=new Properties();
			dataprops.setProperty("data", processdata);
			// The reply echoes the request id, agent key and monitor uid from the incoming message
			// so the receiver can match it; a missing key throws JSONException and the method
			// returns null.
			dataprops.setProperty("action", "LINUX_DISCOVER_PROCESS");
			dataprops.setProperty("AGENT_REQUEST_ID", keyvaluemsg.getString("AGENT_REQUEST_ID"));
			dataprops.setProperty("agentKey",keyvaluemsg.getString("AGENT_KEY"));
			dataprops.setProperty("mid",monuid);
			
			return dataprops;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	private Properties updateSelectedProcess() {
		Map<String, String[]> configuredProc=new HashMap<String, String[]>();
		String key;
		try {
			// QUERY_STRING must hold an array of objects with Name and Cmd. Entries are keyed as
			// name_cmd, e.g. Name java and Cmd java -jar app.jar give the key java_java -jar
			// app.jar, and a repeated pair overwrites the earlier one.
			JSONArray processArray=(JSONArray)keyvaluemsg.get("QUERY_STRING");
			for(int i=0;i<processArray.length();i++){
				JSONObject singleprocjson=processArray.getJSONObject(i);
				String pname=singleprocjson.getString("Name");
				String pcmd=singleprocjson.getString("Cmd");
				// The third slot is read as the pid by killProcess and starts at -1, which fails
				// its above-zero check.
				configuredProc.put(pname+"_"+pcmd, new String[]{pname,pcmd,"-1"});
			}
			key=getMonitorConfigKey();
			ObjectHolder.getInstance().getMonitorConfDetails().updateProcessConfig(key,configuredProc);
			EUMLog.log("Process Configured for monitor "+key+" is "+configuredProc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
		
	}
	
	private void killProcess(){
		try {
			String key=getMonitorConfigKey();
			JSONArray processArray=(JSONArray)keyvaluemsg.get("QUERY_STRING");
			// Only the first element of QUERY_STRING is acted on.
			JSONObject singleprocjson=processArray.getJSONObject(0);
			String pname=singleprocjson.getString("Name");
			String pcmd=singleprocjson.getString("Cmd");
			
			String pnamepcmd=pname+"_"+pcmd;
			Map<String, String[]> allprocessinfo=ObjectHolder.getInstance().getMonitorConfDetails().getProcessConfig(key);
			// An unconfigured pair yields null here and a non-numeric pid fails parsing; both
			// exceptions are caught below, so nothing is killed.
			String[] processinfo=allprocessinfo.get(pnamepcmd);
			String pid=processinfo[2];
			if(Integer.parseInt(pid) > 0){
				Hashtable<String, Object> monitorconfig=ObjectHolder.getInstance().getMonitorConfDetails().getConfig(key);
				Properties cloneconfig=new Properties();
				cloneconfig.putAll(monitorconfig);
				
				Properties catIdVsCmd=new Properties();
				// kill -9 sends SIGKILL, which the process cannot catch; no document is passed
				// because no output is collected.
				String cmd="kill -9 "+pid;
				catIdVsCmd.setProperty("ProcessDiscovery", cmd);
				CommandExecutor.remoteExecute(cloneconfig, catIdVsCmd);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} 
	}

}
