/*
 * Handles alarm commands chosen by requestCmd: ADDAPP, REMOVEAPP and MODAPP edit
 * AlarmCollector.appVsApiKey, and MOD_TIMEZONE sets the agent time zone. Values are read from
 * keyvaluemsg into static fields (id, tz, app, config) that all instances share, and the edit
 * methods then use those fields. The response status is SUCCESS for any command, including unknown
 * ones, because every helper catches its own exceptions; ACTION_FAILED is set only if an exception
 * escapes them.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.alarmcentral.datacollector.AlarmCollector;
import com.calvodex.eum.util.EUMLog;

import java.util.Hashtable;
import java.util.Properties;

public class AlarmMessageProcessor extends MessageProcessor{

	protected AlarmMessageProcessor(Hashtable message)
	{
		super(message);

	}


	@Override
	protected Properties handleMessage() {
		Properties response = new Properties();
		try{
			if ("ADDAPP".equals(requestCmd)) 
				addApp();
			if ("REMOVEAPP".equals(requestCmd)) 
				removeApp();
			if ("MODAPP".equals(requestCmd)) 
				modifyApp();
			if ("MOD_TIMEZONE".equals(requestCmd)) 
				modtimeZone();
				
			response.setProperty("status", "SUCCESS");
		}catch(Exception e){
			response.setProperty("status", "ACTION_FAILED");
		}
		return response;
	}
	
	/**
	 * These are static and never reset, so a key that is missing from a message leaves the value
	 * from the previous message in place.
	 */
	public static String id=null;
	public static String tz=null;
	public static String app = null;
	public static String config = null;

	

	private Properties modtimeZone(){
		try{
			getTimeZone();
			ServerAgentConstants.setAgentTimeZone(tz,true);
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	private Properties modifyApp(){
		try{
			getValue();
			AlarmCollector.appVsApiKey.replace(id, config);
			EUMLog.log("APP with ID:"+id+"modified successfully");
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	private Properties removeApp(){
		try{
			getId();
			if(AlarmCollector.appVsApiKey.containsKey(id)){
				AlarmCollector.appVsApiKey.remove(id);
				EUMLog.log("APP with ID:"+id+"removed successfully");
			}else{
				EUMLog.log("APP with ID:"+id+"doesn't exist");
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	private Properties addApp(){
		try{

			getValue();
			// deleteAlarms runs before the new app is added to the map.
			AlarmCollector.deleteAlarms();
			AlarmCollector.appVsApiKey.put(id, config);
			EUMLog.log("APP:"+app+"with ID:"+id+"added successfully");
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	private void getValue(){
		try{
			getId();

			if(keyvaluemsg.has("CONFIG")){
				config = keyvaluemsg.getString("CONFIG");
				// The long name for this app, in any letter case, is stored as "SW", which is the
				// name that CallAlarmSender and AlarmSender check for.
				if(config.equalsIgnoreCase("SOLARWINDS")){
					config = "SW";
				}
			}
			if(keyvaluemsg.has("APPLICATION"))
				app = keyvaluemsg.getString("APPLICATION");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void getId(){
		try{
			id = keyvaluemsg.getString("URLID");

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void getTimeZone(){
		try{

			tz = keyvaluemsg.getString("AGENTTIMEZONE");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
