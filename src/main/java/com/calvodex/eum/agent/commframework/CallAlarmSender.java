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
				// split on the first "_" and on the "_" before the URL's scheme, so the key and the URL
				// may themselves contain "_".
				if(temp.equals("NAGIOS") || temp.equals("SW")){
					//get app instead of api key
					String app=temp;
					ServerCommunicationService.getAlertScheduler().scheduleTask(new AlarmSender(id,app), 0L, 0L);

				}else{
   					//for other apps
					String []keyValues=temp.split("_",2);
					String app=keyValues[0];
					keyValues=keyValues[1].split("_(?=[A-Za-z]+://)",2);
					String api=keyValues[0];
					String urlstr=keyValues[1];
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
