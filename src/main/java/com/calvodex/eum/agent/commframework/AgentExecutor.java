/*
 * Runs one data collection pass for the monitor whose id is set through setID. collectData merges
 * that monitor's cached configuration and properties into the shared config map, normalises the
 * monitor type and timeout, and runs discovery or data collection. It then turns the result map
 * into an XML report for ReportCollector. In probe mode (system property agent.probe = "true"),
 * updatePollerActions decides what to report, re-runs collection when availability drops from 1 to
 * 0, and may schedule an immediate send. The fields mid, config, timeout and recheck are shared by
 * every helper, so setID must come before run.
 */
package com.calvodex.eum.agent.commframework;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.schedulingframework.SchedulerInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The scheduler side uses this executor through getTimeout, getStartTime, getRunningThread and
 * shutDown, while run performs the work on whatever thread executes it.
 */
public class AgentExecutor implements Runnable, SchedulerInterface
{
	/**
	 * Values set here are 0 on construction and in setID, 1 once collection starts, 3 after it
	 * ends or fails, and 4 as the last step of collectData.
	 */
	int status;
	/**
	 * The monitor id that keys every cache lookup and update; it is empty until setID and is
	 * emptied again by clear.
	 */
	String mid = "";
	long startTime;
	long endTime;
	/**
	 * Milliseconds; the default 600000 is replaced by the dctimeout seconds times 1000.
	 */
	long timeout;
	/**
	 * Configuration merged with properties for mid. Helpers read and modify it in place, so
	 * changes made before collection reach the data collector.
	 */
	Hashtable<String,Object> config;
	String mtype;

	Thread t = null;
	private String module = "AGENT";
	private String threadName = "current";
	/**
	 * Mirrors the cached "count" property used to rotate one-minute polling through the poll
	 * interval.
	 */
	int onemin_polling_decider  = 0;
	/**
	 * True only while updatePollerActions re-runs collection, so updateCollectionTime does not
	 * advance the polling counter for those extra runs.
	 */
	public boolean recheck = Boolean.FALSE;

	public AgentExecutor(){
		status = 0;
		startTime = 0;
		endTime = 0;
		timeout = 600000;
		mtype = "";
	}

	public long getStartTime(){
		return startTime;
	}

	public long getEndTime(){
		return endTime;
	}

	public boolean isCompleted(){
		if(status == 2) return true;
		return false;
	}

	/**
	 * Only reports a timeout result and logs; nothing here touches the running thread.
	 */
	public void shutDown(){
		ReportCollector.updateReport(mid,getTimeoutResponse((Hashtable)config));
		EUMLog.log(module, "["+mid+"] - SHUTDOWN DUE TO TIMEOUT");
	}

	public long getTimeout(){
		return timeout;
	}

	public Thread getRunningThread(){
		EUMLog.log(module, "["+mid+"] - GETTING RUNNING THREAD - "+status);
		return t;
	}

	public void clear(){
		mid = "";
	}

	/**
	 * Acts only in probe mode, where it sets startTime and writes the collection time ct (local
	 * now plus the server/agent time difference) to both cache maps; the passed map is returned as
	 * given.
	 */
	public Hashtable<String, Object> updateCollectionTime(Hashtable<String, Object> config){
		String probe = System.getProperty("agent.probe");
		if (probe != null && probe.equals("true")) {
			startTime = System.currentTimeMillis();
			long ct = startTime +ObjectHolder.getInstance().getServerAgentTimeDiff();
			String monitorType = (String)config.get("mt");
			if (ObjectHolder.getInstance().isOneMinutePollingEnabled(monitorType, config) && !recheck) {
					// The counter cycles from 1 up to pollinterval. For example, with pollinterval
					// "5" the stored counts go 0→1, 1→2, … 5→0→1. Only the poll that restarts at 1
					// leaves uptimemonitoring unset. A missing or non-numeric pollinterval throws
					// NumberFormatException to collectData.
					onemin_polling_decider = Integer.valueOf(ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperty(""+mid,"count","0"));
					if (onemin_polling_decider == Integer.valueOf((String)config.get("pollinterval"))){
						onemin_polling_decider=0;
					}
					if (onemin_polling_decider != 0) {
						ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(""+mid, "uptimemonitoring", "1");
					}
					onemin_polling_decider++;
					ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(""+mid, "count", String.valueOf(onemin_polling_decider));
			}

			ObjectHolder.getInstance().getMonitorConfDetails().updateCacheConfiguration(""+mid,"ct",""+ct);
			ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(""+mid,"ct",""+ct);
		}
		return config;
	}

	public void run(){
		collectData();
	}

	public void collectData(){
		String nocache = "0";
		try{
			// Kept so getRunningThread can return the thread doing this collection.
			t = Thread.currentThread();

			threadName = Thread.currentThread().getName();
			// Thread names carry the monitor id for the duration of the run; the finally block
			// restores the saved name.
			Thread.currentThread().setName(mid+" - "+threadName);


			status = 1;


			Hashtable<String,String> prop = ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperties().get(""+mid);
			config = ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().get(""+mid);
			// Property values overwrite configuration values on duplicate keys. A missing cache
			// entry for mid throws here and ends in the error report.
			config.putAll(prop);
			// Must follow the merge, because it reads mt and pollinterval from the combined map.
			config = updateCollectionTime(config);

			// Read before collection so the finally block can still evict the cache entry. The
			// value is the text "null" when the key is absent.
			nocache = ""+config.get("nocache");

			String mt = (String)config.get("mt");


			// Normalised first, since the type selects the discovery or collector implementation.
			mt = updateMonitorType(mt);

			timeout = updateTimeout(config);

			boolean discovery = Util.getBooleanValue(Util.getProperty(config, "discovery", "false"), false);
			boolean pollnow = Util.getBooleanValue(Util.getProperty(config, "pollnow", "false"), false);


			HashMap report = new HashMap();
			// The first call runs with an empty report and only prepares storeHtmlResp before
			// collection.
			updateS247Properties(mt, true, report);


			report  = doDataCollection(discovery, mt);


			// An IDC key marks a result to be dropped: nothing is reported, previous_status is not
			// updated, and status stays 1 until finally.
			if(report != null && report.containsKey("IDC")){
				EUMLog.log(module, mid+" [ AE DC IGNORED ]"+report);
			}else{

				updateS247Properties(mt, false, report);
				endTime = System.currentTimeMillis();
				EUMLog.log(module, mid+" AE DC Completed  DC Time : "+(endTime - startTime)+" ms ]");

				int avail = fetchAvailability(report);

				// With no stored value the monitor is assumed to have been up (1).
				int prev_avail = Util.parseInt(ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperty(""+mid, "previous_status", "1"),1);

				String isProbe = System.getProperty("agent.probe");
				if (isProbe != null && isProbe.equalsIgnoreCase("true")) {
					updatePollerActions(mt, discovery, pollnow, avail, prev_avail, report);
				}else{
					// Outside probe mode there is no recheck or uptime logic: the result is
					// reported once, and discovery flags are cleared.
					if(discovery){
						EUMLog.log(module, mid+" AE-Agentr Actions-Discovery-Avail: "+avail);
						ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(""+mid, "previous_status", "2");
						ObjectHolder.getInstance().getMonitorConfDetails().removeCacheProperties(""+mid,"discovery");
						ObjectHolder.getInstance().getMonitorConfDetails().removeCacheConfiguration(""+mid,"discovery");
					}
					ReportCollector.updateReport(mid,fetchXMLResponseFromDCResult(report));
				}

				status = 3;
				EUMLog.log("SCHEDULER", "["+mid+"] [ "+Thread.currentThread().getName()+"]- COMPLETED - "+status);
			}
		}catch(Exception e){
			EUMLog.log("[ "+mid+" ]  AE DC ERROR "+Util.getStackTrace(e));
			// Any Exception still produces a report with availability 0 and the exception message.
			ReportCollector.updateReport(mid,getErrorResponse((Hashtable)config,e.getMessage()));
			status = 3;
			e.printStackTrace();
		}catch(Throwable throwExp){
			throwExp.printStackTrace();
		}
		finally{
			status = 3;
			EUMLog.log(module, "["+mid+"] [ "+Thread.currentThread().getName()+"]- COMPLETED - "+status);
			Thread.currentThread().setName(threadName);
			// nocache "1" removes the whole cached entry for mid after this single run.
			if(nocache!=null && nocache.equalsIgnoreCase("1"))
				ObjectHolder.getInstance().getMonitorConfDetails().removeCacheEntry(mid);
			status = 4;
		}
	}


	/**
	 * Branches in priority order: discovery, then pollnow, then wmsupdate, then a normal poll. In
	 * every branch previous_status becomes the final avail, and sendReportImd schedules a
	 * MetricDataSender after 1000 ms.
	 */
	private void updatePollerActions(String mt, boolean discovery,
			boolean pollnow, int avail, int prev_avail, HashMap report) {
		try{
			EUMLog.log(module, mid+" AE-Poller Actions Starts");

			boolean sendReportImd = false;

			if(discovery){
				EUMLog.log(module, mid+" AE-Poller Actions-Discovery-Avail: "+avail);
				ReportCollector.updateReport(mid,fetchXMLResponseFromDCResult(report));
				ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(""+mid, "previous_status", "2");
				ObjectHolder.getInstance().getMonitorConfDetails().removeCacheProperties(""+mid,"discovery");
				ObjectHolder.getInstance().getMonitorConfDetails().removeCacheConfiguration(""+mid,"discovery");
				sendReportImd = true;
				// A discovery that finds the monitor down schedules a TaskSuspender for it after
				// 3000 ms.
				if(avail==0){
					EUMLog.log(module, mid+" AE-Poller Actions-Discovery : "+discovery+" Avail: "+avail+"Stop Task");
					//Stop Monitor
					ObjectHolder.getInstance().getTaskSuspendScheduleManager().scheduleTask(new TaskSuspender(""+mid), 3000, 0);
				}
			}else if(pollnow){
				EUMLog.log(module, mid+" AE-Poller Actions-PollNow-Avail: "+avail);
				ReportCollector.updateReport(mid,fetchXMLResponseFromDCResult(report));
				ObjectHolder.getInstance().getMonitorConfDetails().removeCacheProperties(""+mid,"pollnow");
				ObjectHolder.getInstance().getMonitorConfDetails().removeCacheConfiguration(""+mid,"pollnow");
				sendReportImd = true;
			}else if(config.containsKey("wmsupdate")){
				EUMLog.log(module, mid+" AE-Poller Actions-wmsupdate:"+ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration(""+mid,"wmsupdate", "false").equals("true"));
				ReportCollector.updateReport(mid,fetchXMLResponseFromDCResult(report));
				if(Util.getProperty(config, "wmsupdate", "false").equals("true")){
					sendReportImd = true;
				}
				ObjectHolder.getInstance().getMonitorConfDetails().removeCacheConfiguration(""+mid,"wmsupdate");
				ObjectHolder.getInstance().getMonitorConfDetails().removeCacheProperties(""+mid,"wmsupdate");
			}else{
				EUMLog.log(module, mid+" AE-Poller Actions-Avail: "+avail+"-PrevAvail:"+prev_avail);
				// A drop from up to down is checked up to twice more before it is trusted. With
				// recheck1 = 1, only that recheck is reported and avail becomes 1. With recheck1 =
				// 0 and recheck2 = 1, only recheck2 is reported. With all three at 0, all three
				// reports are queued.
				if(avail==0 && prev_avail==1){

					recheck = Boolean.TRUE;
					updateTimeout(config);
					// Refreshes startTime and ct so the recheck carries its own collection time.
					updateCollectionTime(config);
					if(config.containsKey("retry")){
						// Only an existing retry key is overwritten; no key is added.
						config.put("retry", "false");
					}
					EUMLog.log(module, mid+" AE-Poller Actions-First Recheck");
					HashMap report_recheck1 = doDataCollection(false, mt);
					HashMap report_recheck2 = null;
					int recheck1 = fetchAvailability(report_recheck1);
					int recheck2 = -1;
					EUMLog.log(module, mid+" AE-Poller Actions-Recheck-First-Avail: "+recheck1);

					if(recheck1 == 0){
						updateCollectionTime(config);
						report_recheck2 = doDataCollection(false, mt);
						recheck2 = fetchAvailability(report_recheck2);
						EUMLog.log(module, mid+" AE-Poller Actions-Recheck-Second-Avail: "+recheck2);
					}

					EUMLog.log(module, mid+" AE-Poller Actions-Recheck-Avail: "+avail+"-PrevAvail:"+prev_avail+"Recheck 1:"+recheck1+"-Recheck 2:"+recheck2);

					if(recheck1 == 0 && recheck2 == 0 && avail == 0){
						ReportCollector.updateReport(mid,fetchXMLResponseFromDCResult(report));
						ReportCollector.updateReport(mid,fetchXMLResponseFromDCResult(report_recheck1));
						ReportCollector.updateReport(mid,fetchXMLResponseFromDCResult(report_recheck2));
						avail = 0;
					}else if(recheck1 == 1){
						ReportCollector.updateReport(mid,fetchXMLResponseFromDCResult(report_recheck1));
						avail = recheck1;
					}else if(recheck2 == 1){
						ReportCollector.updateReport(mid,fetchXMLResponseFromDCResult(report_recheck2));
						avail = recheck2;
					}
					recheck = Boolean.FALSE;
				}else{
					// Sends only if the Uptime monitoring is false else it waits until previous and current poll result get avalibility change
					boolean upTimeMonitoring = ObjectHolder.getInstance().getMonitorConfDetails().hasCacheProperty(""+mid,"uptimemonitoring") || ObjectHolder.getInstance().getMonitorConfDetails().hasCacheConfig(""+mid,"uptimemonitoring");
					EUMLog.log(module, mid+" AE-Poller Actions-upTimeMonitoring : "+upTimeMonitoring+"-avail :"+avail+"-prev_avail:"+prev_avail);
					if(!upTimeMonitoring || avail!=prev_avail){
						ReportCollector.updateReport(mid,fetchXMLResponseFromDCResult(report));
					}
				}
				// Compared after any recheck. A 1→0 drop that rechecks as 1 therefore sends
				// nothing early.
				if(avail!=prev_avail)
					sendReportImd = true;
			}
			ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(""+mid, "previous_status", ""+avail);

			// Cleared every poll; updateCollectionTime sets it again on the next poll that needs
			// it.
			if(ObjectHolder.getInstance().getMonitorConfDetails().hasCacheProperty(""+mid,"uptimemonitoring")){
					ObjectHolder.getInstance().getMonitorConfDetails().removeCacheProperties(""+mid,"uptimemonitoring");
			}


			if(sendReportImd){
				EUMLog.log(module, mid+" AE-Poller Actions-SEND REPORT IMD : "+"-avail :"+avail+"-prev_avail:"+prev_avail);
				ServerCommunicationService.getCommunicationScheduler().scheduleTask(new MetricDataSender(), 1000, 0);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * dctimeout is taken as seconds, for example "30" becomes 30000. The millisecond value is
	 * written back into config, and a non-numeric value throws NumberFormatException.
	 */
	private long updateTimeout(Hashtable prop){
		if(prop.containsKey("dctimeout")){
			timeout = Long.parseLong(""+prop.get("dctimeout"))*1000;
		}else{
			timeout = 600000;
		}
		config.put("dctimeout",""+timeout);
		return timeout;
	}

	/**
	 * Case-insensitive prefix match; for example "dns_a" becomes "DNS" and is written into config.
	 * Types with other prefixes pass through unchanged.
	 */
	private String updateMonitorType(String mt){
		if(mt.startsWith("DNS") || mt.toLowerCase().startsWith("dns")){
			mt = "DNS";
			config.put("mt","DNS");
		}else if(mt.startsWith("Ping") || mt.toLowerCase().startsWith("ping")){
			mt = "PING";
			config.put("mt","PING");
		}else if(mt.startsWith("LDAP") || mt.toLowerCase().startsWith("ldap")){
			mt = "LDAP";
			config.put("mt","LDAP");
		}else if(mt.startsWith("MAIL") || mt.toLowerCase().startsWith("mail")){
			mt = "MAIL";
			config.put("mt","MAIL");
		}
		return mt;
	}

	/**
	 * Exceptions are swallowed, and the map returned is the empty one created first.
	 * fetchAvailability then reads that map as 0 (down).
	 */
	private HashMap doDataCollection(boolean discovery,String mt){
		HashMap report = new HashMap();

		try{
			if (discovery) {
				EUMLog.log(module, mid + "AE Discovery "+mt + "-config : "+config.keySet()+"");
				DiscoveryInterface dc = ObjectHolder.getDiscoveryInstance(mt);
				report = dc.discover(config);
				EUMLog.log(module, mid + "AE Discovery COMPLETED ");
			} else {

				// Component gating is computed just before collection and timestamps are written
				// just after, so a component is marked collected only when this call returns.
				addDCComponentsToConfig();

				EUMLog.log(module, mid + "AE DC "+mt + " -config : "+config.keySet()+"");
				report = ObjectHolder.getDCInstance(mt).startDatacollection(config);
				EUMLog.log(module, mid + "AE DC COMPLETED");

				upDCComponentStatus();
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return report;
	}

	/**
	 * Turns DCCOMPONENTS (name to Properties) into DCComponents (name to Boolean) for this poll
	 * only. Because the two key names differ in case, they do not collide.
	 */
	private void addDCComponentsToConfig()
	{
		try
		{
			if(config.containsKey("DCCOMPONENTS")) 								//checking if data collection for dc components should be activated for this poll.
			{
				Properties dcComponents = new Properties();
				for(Map.Entry<String, Properties> dcProp: ((Map<String,Properties>)config.get("DCCOMPONENTS")).entrySet()) 		//if data collection for this poll allowed, store status of dc components in config to pick from it directly
				{
					boolean allowDataCollectionForThispoll = CheckIfDataCollectionIsAllowed(dcProp.getValue());
					dcComponents.put(dcProp.getKey() , allowDataCollectionForThispoll);
				}
				config.put("DCComponents", dcComponents);
			}
		}catch(Exception e){
			EUMLog.log(module, mid+"AE addDCComponentsToConfig : "+"Error occurred while adding dc component to config : "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Elapsed whole minutes since LastDCTime are compared with DefaultPollInterval (default 5).
	 * For example, 7 minutes gives 7 >= 5, so collection is allowed, while 4 min 59 s floors to 4
	 * and is refused. A missing LastDCTime (-1) is always allowed, and a parse error yields false.
	 */
	private boolean CheckIfDataCollectionIsAllowed(Properties dcProp)
	{
		boolean pollStatus = false;
		try{
			long currentTime = System.currentTimeMillis();
			long lastCollectedTime = Long.parseLong(dcProp.getProperty("LastDCTime", "-1"));
			long pollingInteval =Long.parseLong(dcProp.getProperty("DefaultPollInterval", "5"));
			long timedifference = (currentTime - lastCollectedTime) /  60000;

			if(timedifference >= pollingInteval)
			{
				pollStatus = true;
			}
		}catch(Exception e){
			EUMLog.log(module, mid+"AE CheckIfDataCollectionIsAllowed : "+"Error occurred while checking dc component status for this poll : "+e.getMessage());
			e.printStackTrace();
		}
		return pollStatus;
	}

	/**
	 * Values are Boolean objects, hence equals(true). The key is removed so the per-poll decision
	 * is not reused on the next poll.
	 */
	private void upDCComponentStatus()
	{
		try
		{
			if(config.containsKey("DCComponents"))
			{
				Properties dcProps = (Properties)config.get("DCComponents");
				Enumeration<?> e = dcProps.propertyNames();
				while (e.hasMoreElements()) {
					String componentName = (String) e.nextElement();
					if(dcProps.get(componentName).equals(true)){
						ObjectHolder.getInstance().getMonitorConfDetails().updateCacheDCComponent(mid, componentName, "LastDCTime", String.valueOf(System.currentTimeMillis()));
					}
				}
				config.remove("DCComponents");
			}
		}catch(Exception e){
			EUMLog.log(module, mid+"AE upDCComponentStatus : "+"Error occurred while updating dc component status : "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Applies only to Site24x7 URL monitors that have at least one of acc, ucc or regex set.
	 * Before collection, storeHtmlResp is "true" unless HTML is already stored. After collection,
	 * isHTMLDFSStored becomes "false" when the monitor is down or all content checks passed.
	 */
	private void updateS247Properties(String monitorType, Boolean beforeDataCollection, HashMap report){
		if(ObjectHolder.isSite24x7() && monitorType != null && monitorType.equals("URL"))
		{
			if(beforeDataCollection)
			{
				String availableMatchString = Util.getProperty(config,"acc", "");
				String UnAvailableMatchString = Util.getProperty(config,"ucc", "");
				String regExString = Util.getProperty(config,"regex", "");
				if(availableMatchString.trim().length()>0 || UnAvailableMatchString.trim().length()>0 || regExString.trim().length()>0){
					if(Util.getProperty(config,"isHTMLDFSStored", "").equals("true"))
						ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(mid, "storeHtmlResp", "false");
					else
						ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(mid, "storeHtmlResp", "true");
				}
			}else if(!beforeDataCollection && report != null){
				String availableMatchString = Util.getProperty(config,"acc", "");
				String UnAvailableMatchString = Util.getProperty(config,"ucc", "");
				String regExString = Util.getProperty(config,"regex", "");
				if(availableMatchString.trim().length()>0 || UnAvailableMatchString.trim().length()>0 || regExString.trim().length()>0){
					int availability = 1;
					if(report.get("availability") != null){
						if(((String)report.get("availability")).equals("0"))
							availability = 0;
					}
					if(availability == 0){
						ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(mid, "isHTMLDFSStored", "false");
					}else{
						Boolean isContentCheckFailed = Boolean.FALSE;

						if(report.get("availableFailedString")!= null && ((String)report.get("availableFailedString")).trim().length()>0){
							isContentCheckFailed = Boolean.TRUE;
						}
						if(report.get("unAvailableFailedString")!= null && ((String)report.get("unAvailableFailedString")).trim().length()>0){
							isContentCheckFailed = Boolean.TRUE;
						}
						// A regExStatus of "true" counts as a failed content check, the same as a
						// non-empty failed string.
						if(report.get("regExStatus")!= null && ((String)report.get("regExStatus")).trim().equals("true")){
							isContentCheckFailed = Boolean.TRUE;
						}

						if(isContentCheckFailed){
							// HTML is recorded as stored only when both dfsfp and dfsbid are
							// non-blank. Otherwise the flag is left as it was.
							if(report.get("dfsfp")!= null && report.get("dfsbid")!= null && ((String)report.get("dfsfp")).trim().length()>0 && ((String)report.get("dfsbid")).trim().length()>0){
								EUMLog.log(module,"["+mid+"] [ "+Thread.currentThread().getName()+"] - HTMLDFSStored setted to True");
								ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(mid, "isHTMLDFSStored", "true");
							}
						}else{
							EUMLog.log(module,"["+mid+"] [ "+Thread.currentThread().getName()+"] - HTMLDFSStored setted to False");
							ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(mid, "isHTMLDFSStored", "false");
						}
					}
				}
			}
		}
	}

	public void setStatus(int s){
		status = s;
	}

	public int getStatus(){
		EUMLog.log(module, "["+mid+"] [ "+Thread.currentThread().getName()+"] Status - "+status);
		return status;
	}

	public void setID(String id){
		// Resets status so the executor can be reused for another id.
		status = 0;
		this.mid = id;
	}

	public String getID(){
		return this.mid;
	}


	/**
	 * Unlike the error response, this carries no ct or message. mid and locid fall back to "1".
	 */
	public String getTimeoutResponse(Hashtable config){
		StringBuilder xmlresponse=new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
		xmlresponse.append("\n<DC mid=\"").append(Util.getProperty(config, "mid", "1")).append("\" ");
		xmlresponse.append("resourceid=\"").append(Util.getProperty(config, "mid", "1")).append("\" ");
		xmlresponse.append("availability=\"0\" ");
		xmlresponse.append("response_time=\"0\" ");
		xmlresponse.append("error_code=\"").append(3002).append("\" ");
		xmlresponse.append("script_availablity=\"1\" ");
		xmlresponse.append("locid=\"").append(Util.getProperty(config, "locid", "1")).append("\" ");
		xmlresponse.append(">");
		xmlresponse.append("\n</DC>");
		return xmlresponse.toString();
	}

	public String getErrorResponse(Hashtable config,String error){
		StringBuilder xmlresponse=new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
		xmlresponse.append("\n<DC mid=\"").append(Util.getProperty(config, "mid", "1")).append("\" ");
		xmlresponse.append("resourceid=\"").append(Util.getProperty(config, "mid", "1")).append("\" ");
		xmlresponse.append("availability=\"0\" ");
		xmlresponse.append("response_time=\"0\" ");
		xmlresponse.append("error_code=\"").append("3002\" ");
		// The message is trimmed and XML-escaped, then repeated as script_message.
		xmlresponse.append("error_msg=\"").append(Util.escapeXML(Util.trim(error))).append("\" ");
		xmlresponse.append("script_message=\"").append(Util.escapeXML(Util.trim(error))).append("\" ");
		xmlresponse.append("script_availablity=\"1\" ");
		xmlresponse.append("locid=\"").append(Util.getProperty(config, "locid", "1")).append("\" ");
		xmlresponse.append("ct=\"").append(Util.getProperty(config, "ct", ""+System.currentTimeMillis()) +"\" ");
		xmlresponse.append(">");
		xmlresponse.append("\n</DC>");
		return xmlresponse.toString();
	}



	/**
	 * Precedence is availability, then script_availability, then attributes of the xmlResponse
	 * root. script_availability is inverted: "1" gives 0 and any other number gives 1. A
	 * non-numeric value in the first two branches throws to the caller. A missing or unparseable
	 * xmlResponse yields 0.
	 */
	public static int fetchAvailability(HashMap xmlresponse){

		int availability = 0;
		XMLDataReader x = null;
		if (xmlresponse.containsKey("availability")){
			availability = Integer.parseInt(""+xmlresponse.get("availability"));
		}else if (xmlresponse.containsKey("script_availability")){
			availability = Integer.parseInt(""+xmlresponse.get("script_availability"))==1?0:1;
		} else{
			try {
				String value = (String) xmlresponse.get("xmlResponse");
				x = new XMLDataReader(new ByteArrayInputStream(value.getBytes()));
				XMLNode node = x.getRootNode();
				Hashtable rootNodeProp = node.getAttributeList();
				if(rootNodeProp.containsKey("availability")){
					availability = Integer.valueOf((String)rootNodeProp.get("availability"));
				}else if (rootNodeProp.containsKey("script_availability")){
					availability = Integer.parseInt(""+rootNodeProp.get("script_availability"))==1?0:1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return availability;
	}


	/**
	 * Attribute order follows HashMap iteration, and childResources is appended raw between the
	 * tags. For example, {availability:"1"} becomes <DC availability="1" ></DC>.
	 */
	private String fetchXMLResponseFromDCResult(HashMap report){
		String reportxml = "";
		try{
			Set set = report.keySet();
			Iterator itr = set.iterator();
			String key = "";

			// Pre-built XML is passed through unchanged. Otherwise every key except childResources
			// becomes an attribute, and values are XML-escaped except pageprop, which is
			// URL-encoded.
			if(report.containsKey("xmlResponse")){
				reportxml+=""+report.get("xmlResponse");
			}else{
				reportxml = "<DC";
				while(itr.hasNext()){
				key = (String)itr.next();
				try {
					if(key.equals("childResources")){
						continue;
					}
					// A non-String value throws ClassCastException, which is caught per key, so
					// only that attribute is skipped.
					String value = (String)report.get(key);
					if(!key.equalsIgnoreCase("pageprop")){
						reportxml+=" "+key+"=\""+Util.escapeXML(value)+"\"";
					}else{
						reportxml+=" "+key+"=\""+URLEncoder.encode(value,"UTF-8")+"\"";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				}
				reportxml += " >";
				if(report.containsKey("childResources")){
					reportxml+=report.get("childResources");
				}
				reportxml += "</DC>";
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return reportxml;
	}
}
