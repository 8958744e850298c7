/*
 * Posts alarm reports to AlarmCollectorServlet on the alarm central server, one report or batch
 * per task, and keeps failed reports for a later resend. A task built with an id and app fetches
 * reports from AlarmCollector: getAlarms for NAGIOS and SW, getReport with the API key and URL for
 * other apps. A task built with a queued alert posts that text, and a task built with true resends
 * one failed report saved by AlarmCollector. Failed normal sends are stored with
 * saveFailedAlertData, and the static resendActive flag is true while a resend task is pending or
 * running.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.alarmcentral.datacollector.AlarmCollector;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

class AlarmSender extends AbstractDataSender {
	/**
	 * Shared by all instances; compareAndSet on failure lets only the first failing sender
	 * schedule a resend while the flag is clear.
	 */
	private static final AtomicBoolean resendActive = new AtomicBoolean(false);
	/**
	 * True only for resend tasks; it selects the failed-data branch and skips saving on failure,
	 * because the report is already stored.
	 */
	private boolean sendfailedAlert=false;
	private ArrayList<String> reportlist=new ArrayList<String>();
	private  String queueAlert="";
	private String appln="";
	private String urlid="";
	private String urlstr = "";
	private String restApiKey = "";

	/**
	 * For one queued report, which is posted as is, with the given app and id in the headers.
	 */
	AlarmSender(String qAlert,String app,String uid)
	{
		queueAlert=qAlert;
		appln=app;
		urlid=uid;
		url=null;
		url = ServerAgentConstants.getAcUrl();
		url = url + "/alarmcentral/alert/AlarmCollectorServlet";
		params = new StringBuilder();
		params.append("custID=").append(ServerAgentConstants.getCustomerID())
		.append("&");
		params.append("agentUniqueID=").append(
				ServerAgentConstants.getMonAgentID()).append("&");
		params.append("category=").append(ServerAgentConstants.getCategory())
		.append("&");
		
	}
	AlarmSender(String id, String app)
	{
		appln=app;
		urlid=id;
		url=null;
		url = ServerAgentConstants.getAcUrl();
		url = url + "/alarmcentral/alert/AlarmCollectorServlet";
		params = new StringBuilder();
		params.append("custID=").append(ServerAgentConstants.getCustomerID())
		.append("&");
		params.append("agentUniqueID=").append(
				ServerAgentConstants.getMonAgentID()).append("&");
		params.append("category=").append(ServerAgentConstants.getCategory())
		.append("&");

	}
    	/**
    	 * For apps other than NAGIOS and SW; api and urlstring are passed to
    	 * AlarmCollector.getReport.
    	 */
    	AlarmSender(String id, String app,String api,String urlstring) {
		appln = app;
		urlid = id;
		urlstr = urlstring;
		restApiKey = api;		 
		url = null;
		url = ServerAgentConstants.getAcUrl();
		url = url + "/alarmcentral/alert/AlarmCollectorServlet";
		params = new StringBuilder();
		params.append("custID=").append(ServerAgentConstants.getCustomerID())
				.append("&");
		params.append("agentUniqueID=")
				.append(ServerAgentConstants.getMonAgentID()).append("&");
		params.append("category=").append(ServerAgentConstants.getCategory())
				.append("&");
	}

	AlarmSender(boolean failedReports){
		EUMLog.log("AGENT", "[ Alarm Sender ] "+"[ Failed Send Cases - resending ] ");
		sendfailedAlert=true;
		// also the first resend that AlarmConfigReceiver schedules counts as the pending one
		resendActive.set(true);
		url=null;
		url = ServerAgentConstants.getAcUrl();
		url = url + "/alarmcentral/alert/AlarmCollectorServlet";
		params = new StringBuilder();
		params.append("custID=").append(ServerAgentConstants.getCustomerID())
		.append("&");
		params.append("agentUniqueID=").append(
				ServerAgentConstants.getMonAgentID()).append("&");
		params.append("category=").append(ServerAgentConstants.getCategory())
		.append("&");
	}
	protected void transferData(HttpConnection conn) throws Exception {
		Response rsp = null;
		String report="";
		HashMap rep=null;//this map consists of filename and report
		try {
			AlarmCollector.getAPIKeyMap();
			URL urlobj = new URL(url);
			// Ten headers: the four base ones, the identity values and TIMEZONE, then appln and
			// urlid at 8 and 9, which each branch below sets.
			headersPair = new NVPair[10];
			headersPair[0] = new NVPair("Pragma", "no-cache");
			headersPair[1] = new NVPair("Accept",
					"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			headersPair[2] = new NVPair("Connection", "Keep-Alive");
			headersPair[3] = new NVPair("Accept-Language", "en-us");
			headersPair[4] = new NVPair("custID", ServerAgentConstants.getCustomerID());
			headersPair[5] = new NVPair("agentUniqueID", ServerAgentConstants.getMonAgentID());
			headersPair[6] = new NVPair("category", ""+ServerAgentConstants.getCategory());
			headersPair[7] = new NVPair("TIMEZONE", ""+ServerAgentConstants.getAgentTimeZone());

			if(sendfailedAlert){
				//check failed reports in file
				boolean bool=AlarmCollector.isFailedAlertAvailable();
				if(!bool){
					// Clearing the flag when nothing is left lets the next failed normal send
					// start a new resend chain.
					resendActive.set(false);
					return;
				}else{
					rep=AlarmCollector.getFailedAlertData();
					if(!rep.containsKey("filename")){
						resendActive.set(false);
						return;
					}else{
						//to get app,urlid for headers
						String str=(String)rep.get("filename");

						// The saved file name is split on "_": part 0 is the url id and part 1 is
						// the app, so "12_SW" gives urlid "12" and appln "SW". A name without "_"
						// throws here, and the outer catch schedules another resend in 60000 ms.
						String[] keys = str.split("_");

						urlid=keys[0];
						appln=keys[1];
						if(appln.equals("SW")){
							headersPair[8] = new NVPair("appln", "SOLARWINDS");
						}else{
							headersPair[8] = new NVPair("appln", ""+appln);
						}
						headersPair[9] = new NVPair("urlid", ""+urlid); 
						// The map holds the file name under "filename" and the report under that
						// file name as its key.
						report=""+rep.get(""+rep.get("filename"));
						
					}
				}
			}else if(!queueAlert.equals("")){
				report=queueAlert;
				if(appln.equals("SW")){
					headersPair[8] = new NVPair("appln", "SOLARWINDS");
				}else{
					headersPair[8] = new NVPair("appln", ""+appln);
				}
				headersPair[9] = new NVPair("urlid", ""+urlid);


			}else{
				//normal case-fetch the reports for this app
				ArrayList reportlist=null;
				if(appln.equals("NAGIOS") || appln.equals("SW")){
					
					reportlist=AlarmCollector.getInstance().getAlarms(appln);
				}else{
					
					reportlist=AlarmCollector.getInstance().getReport(appln,restApiKey,urlstr);

				}
				EUMLog.log("AGENT","[ Alarm Sender]  Report for applns "+reportlist.toString());
				
				// An empty list ends the task without posting and without scheduling a resend.
				if(reportlist.size()<=0){
					return;//no reports to be sent!
				}
				if(appln.equals("SW")){
					headersPair[8] = new NVPair("appln", "SOLARWINDS");
				}else{
					headersPair[8] = new NVPair("appln", ""+appln);
				}
				headersPair[9] = new NVPair("urlid", ""+urlid); 

				//SW and NAGIOS send all reports at once, other apps send the first report here
				if(appln.equals("SW") || appln.equals("NAGIOS")){
					// The whole list is sent as one string through List.toString, for example "[a,
					// b]".
					report=reportlist.toString();
				}else{					 
					// For example, with three reports the first is posted here and two AlarmSender
					// tasks are scheduled for reports 1 and 2, each with no delay.
					report=(String)reportlist.get(0);

					//separate sending tasks for the remaining reports
					for(int i=1;i<reportlist.size();i++){
						ServerCommunicationService.getAlertScheduler().scheduleTask(new AlarmSender(reportlist.get(i).toString(),appln,urlid), 0L, 0L);
					}
				}
			}
			rsp=conn.PostXml(urlobj.getFile(), report.toString(), headersPair);
			int sCode=rsp.getStatusCode();
			// Any status other than 200 is handled as a failed send in the else branch.
			if (rsp != null && sCode == 200) 
			{
				if(sendfailedAlert){
					//removing from queue & File
					AlarmCollector.getInstance();
					// Only the resent file is removed; its name comes from rep, which was read
					// before posting.
					boolean result=AlarmCollector.removeFailedAlertData(""+rep.get("filename"));
					if(result){
						//Check the failed collection for other failed Reports
						boolean bool=AlarmCollector.isFailedAlertAvailable();
						if(bool){
							try{
								//check is available Start new Task to Send failed reports
								EUMLog.log("AGENT", "[ Alarm Sender] "+"Failed Reports available in File - Start to Send Failed Reports");
								// resendActive stays true here because the next resend in the
								// chain is now pending.
								ServerCommunicationService.getAlertScheduler().scheduleTask(new AlarmSender(true), 10000L, 0L);
							}catch(Exception e){resendActive.set(false);e.printStackTrace();}
						}else{
							resendActive.set(false);
							EUMLog.log("AGENT", "[ Alarm Sender]  All Failed Reports Sending completed. So quit the sending Task");
						}
					}else{
						resendActive.set(false);
						EUMLog.log("AGENT", "[ Alarm Sender]  Failed Reports Sending . Deleting the sent report failed File Name - "+""+rep.get("filename")+".So quit the sending Task");
					}
				}

			} 

			else{
				// if not sent successfully, save the report to queue & File to send later
				if(!sendfailedAlert){
					AlarmCollector.saveFailedAlertData(report,appln,urlid);
				}
				// A failure schedules a resend 60000 ms later unless one is already pending, and each
				// resend that succeeds chains the next one after 10000 ms.
				if(sendfailedAlert || resendActive.compareAndSet(false, true)){
					ServerCommunicationService.getAlertScheduler().scheduleTask(new AlarmSender(true), 60000L, 0L);//retry after 1 min
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			EUMLog.log("AGENT", "[ Alarm Sender] "+"Problem in Sending report. So Saving the  reports.... ");
			if(!sendfailedAlert){
				AlarmCollector.saveFailedAlertData(report,appln,urlid);
				EUMLog.log("AGENT", "[ Metric Sender] "+"Failed report Sending Task Scheduled ");
			}
			// Same retry rule as a non-200 response: a resend task always schedules the next
			// attempt, and a normal task does so only when no resend is pending.
			if(sendfailedAlert || resendActive.compareAndSet(false, true)){
				ServerCommunicationService.getAlertScheduler().scheduleTask(new AlarmSender(true), 60000L, 0L);//retry after 1 min
			}
		} 
		
	}
	
}
