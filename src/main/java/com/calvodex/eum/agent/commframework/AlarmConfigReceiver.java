/*
 * Fetches this agent's alarm configuration from the alarm central server and starts alarm sending
 * from it. The constructor points url at AlarmConfigServlet and builds params from agent identity
 * values, and transferData sends them as a GET with identity headers. On HTTP 200 it takes the
 * agent time zone from the agenttz header if none is set yet, stores the agentStatus header in the
 * static agentStatus, and passes the body to AlarmCollector.updateAPIKeyMap. Unless agentStatus is
 * 5, it schedules CallAlarmSender to run at once and then every 60000 ms, keeping its future in
 * acschedule, plus a one-off failed-alert resend after 10000 ms.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.alarmcentral.datacollector.AlarmCollector;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;

import java.net.URL;
import java.util.concurrent.ScheduledFuture;

class AlarmConfigReceiver extends AbstractDataSender {
	public String module="ALARMAGENT";
	/**
	 * Last status read from the server's agentStatus header; the value 5 stops alarm scheduling in
	 * transferData.
	 */
	public static int agentStatus=0;
	/**
	 * Future of the repeating CallAlarmSender task, set on each successful fetch that schedules
	 * it.
	 */
	public static ScheduledFuture acschedule = null;
	AlarmConfigReceiver()
	{
		
		url=null;
		url = ServerAgentConstants.getAcUrl();
		url = url + "/alarmcentral/servlets/AlarmConfigServlet";
		params = new StringBuilder("");
		params.append("custID=").append(ServerAgentConstants.getCustomerID())
		.append("&");
		params.append("agentUniqueID=").append(
				ServerAgentConstants.getMonAgentID()).append("&");
		params.append("category=").append(ServerAgentConstants.getCategory())
		.append("&");
		
		params.append("agentVersion=").append(ServerAgentConstants.getAgentVersion()).append("&");
		params.append("monagentDNS=").append(ServerAgentConstants.getHostName())
		.append("&");
		params.append("IpAddress=").append(ServerAgentConstants.getLocalIpAddr())
		.append("&");
	  params.append("agentdetails=").append(ServerAgentConstants.getAgentOSDetails())
		.append("&");
	  // Each pair ends with "&", so the query string carries a trailing "&".
	  params.append("jreversion=").append(System.getProperty("java.version"))
      .append("&");	

	}
	
	protected void transferData(HttpConnection conn) throws Exception {
		Response rsp = null;
		
		try {
			URL urlobj = new URL(url);
			EUMLog.log(module,"[ Alarm Config Receiver ] "+params);
			// Replaces the four base headers with ten: the same four plus identity values that are
			// also sent in params.
			headersPair = new NVPair[10];
			headersPair[0] = new NVPair("Pragma", "no-cache");
			headersPair[1] = new NVPair("Accept",
					"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			headersPair[2] = new NVPair("Connection", "Keep-Alive");
			headersPair[3] = new NVPair("Accept-Language", "en-us");
			headersPair[4] = new NVPair("custID", ServerAgentConstants.getCustomerID());
			headersPair[5] = new NVPair("agentUniqueID", ServerAgentConstants.getMonAgentID());
			headersPair[6] = new NVPair("category", ""+ServerAgentConstants.getCategory());
			headersPair[7] = new NVPair("monagentDNS", ServerAgentConstants.getHostName());
			headersPair[8] = new NVPair("IpAddress", ServerAgentConstants.getLocalIpAddr());
		    headersPair[9] = new NVPair("agentdetails", "" +ServerAgentConstants.getAgentOSDetails());
			rsp = conn.Get(urlobj.getFile(), params.toString(),headersPair);

			if (rsp != null && rsp.getStatusCode() == 200) {
				String existingTz = ServerAgentConstants.getAgentTimeZone();
				if(existingTz == null){
					String tz = rsp.getHeader("agenttz");
					ServerAgentConstants.setAgentTimeZone(tz,false);
				}
				// A missing or non-numeric agentStatus header throws here, before the body is
				// parsed, so nothing is scheduled and the outer catch only prints the error.
				agentStatus=Integer.parseInt(rsp.getHeader("agentStatus"));

				byte[] rspData = rsp.getData();
				// The bytes are decoded with the platform default charset.
				String rspDataString=new String(rspData);
			    EUMLog.log(module,"[ Alarm Config Receiver ] "+"[Success ] "+"[ Alarm Config Data From Server : "+rspDataString+"]");

				// parse AlarmConfig String and get the data
			    AlarmCollector alms=AlarmCollector.getInstance();
			    String status=alms.updateAPIKeyMap(rspDataString);
				EUMLog.log(module,"[ Alarm Config Receiver ] "+"[Success ] "+"[ Alarm Config Data Length From Server : "+rspDataString.length()+"]  -- [ Status of parse : "+status+" ]");

                //schedule AlarmCollector Here
                if(agentStatus!=5) {
					try {

						//send alarms/alerts for all apps now and every minute afterwards, then resend failed ones
						acschedule = ServerCommunicationService.getAlertScheduler().scheduleTask(new CallAlarmSender(), 0L, 60000L);
						ServerCommunicationService.getAlertScheduler().scheduleTask(new AlarmSender(true), 10000L, 0L);

					} catch (Exception ce) {
						ce.printStackTrace();
					}
                }else{
					EUMLog.log(module,"[ Alarm Config Receiver ] [Alarm Agent Suspended]");
                }
				
			}
			

		} 
		
		catch (Exception e) {
			e.printStackTrace();
		} 
		
	}

	

}
