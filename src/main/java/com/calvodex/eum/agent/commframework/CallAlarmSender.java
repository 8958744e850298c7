package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.alarmcentral.datacollector.AlarmCollector;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs every minute and queues one immediate AlarmSender per configured app id.
 */
class CallAlarmSender implements Runnable {
	public String module="AGENT";
 
  	public void callSender()
 	{ 		
 		try{
 			
  		ConcurrentHashMap apiKeyMap=AlarmCollector.getAPIKeyMap();
 		
 		if(apiKeyMap!=null && !apiKeyMap.isEmpty()){
 			Set set = apiKeyMap.keySet();
 			
 			//for all appIDs
 			Iterator<String> itr = set.iterator();
 			while (itr.hasNext()) { 
 				String id = itr.next();//urlid
				String temp=(String)apiKeyMap.get(id);
				
				// NAGIOS and SW entries hold only the app name; other entries are "app_apikey_url"
				// split on "_", so a key or URL containing "_" is cut short.
				if(temp.equals("NAGIOS") || temp.equals("SW")){
					//get app instead of api key
					String app=temp;
					ServerCommunicationService.getAlertScheduler().scheduleTask(new AlarmSender(id,app), 0L, 0L);

				}else{
   					//for other apps
					String []keyValues=temp.split("_");
					String app=keyValues[0];
					String api=keyValues[1];
					String urlstr=keyValues[2];
					//send alarms/alerts for all configured apps and schedule for each task
					ServerCommunicationService.getAlertScheduler().scheduleTask(new AlarmSender(id,app,api,urlstr), 0L, 0L);

				}
			}	
		}
 	}catch(Exception e){e.printStackTrace();}
 	}
	public  void run(){
		callSender();
	}
}
