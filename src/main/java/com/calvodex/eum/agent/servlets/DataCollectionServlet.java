/*
 * Serves the agent's data-collection endpoint: a POST carries an XML monitor configuration, and
 * the servlet returns the XML report produced for each monitor it names. doPost first checks the
 * caller's address against an allow list when the agent-mode property is set. It then parses the
 * config and hands it to the shared monitor configuration holder. It waits for each resulting
 * report in ReportCollector and returns the joined reports, after optional root-cause analysis by
 * RCAUtil. Static counters are shared by every request thread and record hourly, per-minute,
 * per-type timing and failure figures; GET is always refused with a fixed error document.
 */
package com.calvodex.eum.agent.servlets;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.agent.commframework.ReportCollector;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.rca.util.RCAUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataCollectionServlet	extends HttpServlet{

	private static final long serialVersionUID = 1L;
	/**
	 * Built once, on the first allow-list check, as a pipe-separated list that serves both as a
	 * regular-expression alternation and as tokens for prefix matching; later requests reuse it.
	 */
	private static String iplist=null;
	
	//variables for site24x7 agent state
	public static long starttime=System.currentTimeMillis();	
	/**
	 * Raised on entry to doPost and lowered on both exits, the early IP-block return and the
	 * finally block, so it counts requests in progress.
	 */
	public static int activeThreads=0;
	public long currentym=System.currentTimeMillis();
	public static long previous_hour=0;
	/**
	 * Hour-slot arrays of 24 entries; this servlet reads and writes only slot 11.
	 */
	public static int[] browser_Monitor_Count = new int[24];
	public static int[] req_Count_Per_Hr= new int[24];
	public static int[] failed_Count_Per_Hr = new int[24];
	public static int last_Minute_Down_Count =0 ;
	public static int last_Minute_Up_Count =0 ;
	public static int current_Minute_Down_Count=0;
	public static int current_Minute_Up_Count=0;
	/**
	 * doPost only ever stores 12 here, so the roll-over branches that copy current counts into
	 * last counts run only when this field holds another value.
	 */
	public static int current_Minute=12;
	/**
	 * Size in bytes and count of XML responses written, added to per response and set back to 0 in
	 * the finally block of each doPost.
	 */
	public static int response_Xml_Data_Size=0;
	public static int response_Xml_Data_Returned_Counter=0;
	/**
	 * One elapsed-time entry per doPost that reaches its end; the early IP-block return adds
	 * nothing.
	 */
	public static Vector<Long> average_Response_Time_Vector=new Vector<>();
	public static long avg_Response_Start_Time=0;
	public static long avg_Response_End_Time=0;
	public static long response_Time=0;
	
	//Variables for DC plugin
	public static long allDCCount = 0;
	/**
	 * Running totals for the plugin figures; each average is the cumulative time divided by its
	 * count, recomputed in doPost's finally block.
	 */
	public static long allCummulativeTime = 0;
	public static float allAvgDCTime = 0;
	public static long allFailureCount = 0;
	public static long homepageDCCount = 0;
	public static long homepageCummulativeTime = 0;
	public static float avgHomepageTime = 0;
	public static long homepageFailureCount = 0;
	public static long realBrowserDCCount = 0;
	public static long realBrowserCummulativeTime = 0;
	public static float avgRealBrowserTime = 0;
	public static long realBrowserFailureCount = 0;
	public static long allDCQException = 0;
	public static long homepageDCQException = 0;
	public static long realBrowserDCQException = 0;
	/**
	 * Set to the finish time of the most recent doPost that reached its finally block.
	 */
	public static long lastDCTime = System.currentTimeMillis();

	static{
		// Clears the three hour-slot arrays once, when the class loads.
		for(int i=0;i<24;i++){
			req_Count_Per_Hr[i]=0;
			failed_Count_Per_Hr[i]=0;
			browser_Monitor_Count[i]=0;
		}
		
	}
	/**
	 * Answers every GET with the method-not-supported XML document; a write failure is only
	 * logged.
	 */
	public void doGet(HttpServletRequest request,HttpServletResponse response){
		EUMLog.log("AGENT","Get Request is Not Allowed in DC. So Returned Back");
		try {
			response.getWriter().print(InvalidRequestErrorXmlResponse());
		} catch (Exception e) {
			EUMLog.log("AGENT","Exception while write the Get Request is Not Allowed in DC msg : "+Util.getStackTrace(e));
		}
		
	}

	
	
	/**
	 * Runs one collection round: check the allow list, parse the config XML, register it, wait for
	 * and gather the reports, count availability, optionally run RCA, then record timing
	 * statistics. The finally block restores the thread name and updates counters on both success
	 * and exception, but not on the IP-blocked return, which does that cleanup itself.
	 */
	public void doPost(HttpServletRequest request,HttpServletResponse response){
		
		// Holds the start time at first and is turned into the elapsed time in the finally block.
		long totalDCTime = System.currentTimeMillis();
		long errorCode = 0;
		// Stays HOMEPAGE until the mt attribute is read, so a failure before that point is counted
		// under the homepage figures.
		String typeOf = "HOMEPAGE";
		
		//ZOHO LOGS
		/*Reset the logs client thread-local request id*/
		try {
	            // Clears the log client's per-thread request id, so lines logged before the
	            // monitor id is known do not carry the id of an earlier request on this pooled
	            // thread.
	            String zohoLogsEnabled = System.getProperty("useZohoLogs");
	            if (zohoLogsEnabled != null && zohoLogsEnabled.equals("true")) {
	        	LogClientThreadLocal.setRequestID("");
	            }
	        } catch (Exception e) {
	            EUMLog.log("AGENT", "[ DataCollectorServlet ]  " + "Exception while settings empty logsclient threadlocal =" + e);
	        }
		// Start of the span whose length is appended to average_Response_Time_Vector after the
		// finally block.
		avg_Response_Start_Time = System.currentTimeMillis();
		// previous_hour is set to 11 only at the end of a request, so until one request finishes,
		// every new request clears slot 11 before counting.
		if(previous_hour!=11){			
				req_Count_Per_Hr[11]=0;
				failed_Count_Per_Hr[11]=0;
		}
		response.setCharacterEncoding("UTF-8");
		String requestip=request.getRemoteAddr();
		java.util.logging.Logger.getLogger("default").info("[ DataCollectorServlet ] [ Request from Remost Host : "+requestip+"]");
		activeThreads++;
		String currentthread=Thread.currentThread().getName();
		Long start=System.currentTimeMillis();
		String threadname="DCServlet - "+new java.util.Date(start);
		// The thread is renamed with the start time for the duration of the request; the original
		// name is saved and put back on both exit paths.
		Thread.currentThread().setName(threadname);
	    EUMLog.log("AGENT","DC Started in DC Servlet. CurrentThreadName : "+currentthread+" - Assign new ThreadName="+threadname);
        req_Count_Per_Hr[11]++;
		//ALLOWED IPLIST - BLOCK REQUESTS FROM UNALLOWED IP FOR DC
	    String site24x7=System.getProperty("site24x7");
	    // The allow-list check applies only when the agent-mode system property is exactly "true".
	    if(site24x7!=null && site24x7.equals("true")){
		    if(iplist==null){
		    	iplist="203.0.113.1|203.0.113.2|203.0.113.3|203.0.113.4|203.0.113.5|203.0.113.6|203.0.113.7|203.0.113.8|203.0.113.9|203.0.113.10|203.0.113.11|203.0.113.12"
		    			+ "|203.0.113.13|203.0.113.14|203.0.113.15|203.0.113.16|203.0.113.17|203.0.113.18|203.0.113.19|203.0.113.20|203.0.113.21|172.31.255.2|203.0.113.22|203.0.113.23|127.0.0.1|172.20.7.45||203.0.113.24|203.0.113.25|203.0.113.26|203.0.113.27";
		    	// Extra addresses come from agent.allowedips separated by colons; the colons
		    	// become pipes so they join the same list.
		    	if(System.getProperty("agent.allowedips") !=null){
		    		String newips=System.getProperty("agent.allowedips");
		    		newips=newips.replace(":", "|");
		    		iplist=iplist+"|"+newips;
		    	}
		    	EUMLog.log("AGENT","ALLOWED IP LIST : "+iplist);
		    }
			// A full regular-expression match against the whole list accepts the caller at once;
			// otherwise each token is tried as an address prefix below.
			if(!requestip.matches(iplist)){
				boolean blockaccess=true;
				StringTokenizer tokens=new StringTokenizer(iplist,"|");
				while(tokens.hasMoreTokens()){
					String token=tokens.nextToken();
					if(requestip.startsWith(token) && (token.endsWith(".") || requestip.length()==token.length() || requestip.charAt(token.length())=='.')){
						blockaccess = false;
					}
				}
				// A blocked caller gets the IP-error document, and its size is added to the
				// response counters before the method returns.
				if(blockaccess){
					EUMLog.log("AGENT",requestip+": Ip is not in the Allowed List. So Returned Back");
					try {
						response.getWriter().print(getIpErrorXmlResponse());
						String response_size_computation=getIpErrorXmlResponse();
						byte[] response_size_computation_bytes=response_size_computation.getBytes();
						response_Xml_Data_Size+=response_size_computation_bytes.length;
						response_Xml_Data_Returned_Counter++;
					} catch (Exception e) {
						EUMLog.log("AGENT","Exception while write the Ip Not Present msg : "+e);
					}
					// This return comes before the try/finally, so the thread name and
					// activeThreads must be restored here.
					Thread.currentThread().setName(currentthread);
					activeThreads--;
					return;
				}else{
					EUMLog.log("AGENT",requestip+": Ip is not in the Allowed List. But it is Starts With the Allowed IP List. So Proceed for DC");
				}
			}	
	    }
		
		// The config arrives in the urlinfo form parameter and may have text before the XML
		// declaration; anything before the first "<?xml" is cut off.
		String configxml=request.getParameter("urlinfo");
		EUMLog.log("AGENT",requestip+":DCS:Site24x7-Custom(COLL_TIME): "+request.getHeader("Site24x7-Custom"));
			if(!configxml.startsWith("<?xml")){
				int index = configxml.indexOf("<?xml");
				if(index != -1){
					configxml = configxml.substring(index);
				}
			}
		
		  EUMLog.log("AGENT", "[ DataCollectorServlet ]  " + "Incoming Config Details are " + configxml);
 	try {
		 // The XML is read from the platform-default byte encoding of the string.
		 XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(configxml.getBytes()));
		 XMLNode node = x.getRootNode();
		 String monitorType = (String) node.getAttribute("mt");
		 // Boolean.valueOf gives false when use_ipv6 is absent.
		 boolean useIPv6 = Boolean.valueOf((String)node.getAttribute("use_ipv6"));
		 int rcaScheduledLocCount = 0;
		 String rcaFunctions = "";
		 boolean doRCA = false;
		 typeOf = monitorType;
		    if ((monitorType.equals("HOMEPAGE"))
				    || (monitorType.equals("REALBROWSER"))) {
		        browser_Monitor_Count[11]++;
		    }
		    // The presence of an rca attribute switches RCA on; its number is the scheduled
		    // location count checked later, where RCA runs only when it is below 2.
		    if (node.getAttribute("rca") != null) {
			rcaScheduledLocCount = Integer.parseInt((String) node.getAttribute("rca"));
			rcaFunctions = String.valueOf(node.getAttribute("rcaFN"));
			doRCA = true;
		    }
		    // Optional root attributes fall back to defaults: status 0, empty API key, collection
		    // time "0" and a default post host.
		    int currentstatus = node.getAttribute("currentstatus") != null
				    ? Integer.parseInt((String) node.getAttribute("currentstatus")) : 0;
		    String apikey = node.getAttribute("api") != null ? (String) node.getAttribute("api") : "";
		    String collectionTime = node.getAttribute("ct") != null ? (String) node.getAttribute("ct") : "0";
		    String postUrl = node.getAttribute("postUrl") != null ? (String) node.getAttribute("postUrl")
				    : "site24x7.com";
			// mid is required; if it is missing or not numeric, parsing fails and the exception
			// handler at the end takes over, so no report is written.
			long monitorId = Long.parseLong((String) node.getAttribute("mid"));
            		boolean isConnErrEnabled = false;
		    // The urlMap maps each monitor id to its target. It is filled from child nodes when
		    // the request has them, otherwise from the cached configuration for this monitor.
		    Vector subnodes = node.getChildNodes();
                    HashMap<Long, String> urlMap = new HashMap();
		    if (subnodes != null && !subnodes.isEmpty()) {
			for(int i = 0 ; i < subnodes.size() ; i++) {
		        	XMLNode subnode  = (XMLNode) subnodes.get(i);
		        	long monid =  Long.parseLong((String)subnode.getAttribute("mid")); 
		        	// Reassigned for every child, so after the loop it holds the conErr flag of
		        	// the last child only.
		        	isConnErrEnabled = subnode.getAttribute("conErr") != null ? 
		        			Boolean.parseBoolean(subnode.getAttribute("conErr")+"") : false;
		        	// POP and IMAP children are keyed by their smtpId instead of mid.
		        	if( monitorType != null && ( monitorType.equals("POP") || monitorType.equals("IMAP") ) ){
		        	    monid = Long.parseLong((String)subnode.getAttribute("smtpId"));
		        	}
		        	String url = "";
		        	// DNS monitors use the server attribute as the target; others use a, falling
		        	// back to hn.
		        	if( monitorType != null && monitorType.equals("DNS") ){
		        		url = (subnode.getAttribute("server") != null ? (String) subnode.getAttribute("server"): "");
		        	}else{
		        		url = (subnode.getAttribute("a") != null ? (String) subnode.getAttribute("a") 
				    			: (String) subnode.getAttribute("hn"));
		        	}
		        	urlMap.put(monid, url); 
		     	}
			}else{
			    // With no child nodes, the targets come from the cached configuration entry,
			    // looked up by a key built from the location id, this server's name and port, the
			    // monitor type and the monitor id.
			    LinkedHashMap<String, Hashtable<String, Object>> configMap = ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration();
			    String id="SITE24x7_"+ (String)node.getAttribute("locid") +"_"+request.getServerName()+"_"+request.getServerPort()+"_"+ monitorType+ "_" + monitorId;
			   if(configMap!=null && configMap.get(id)!=null) {
			       Hashtable configTbl = configMap.get(id);
				if(configTbl!=null && !configTbl.isEmpty()) {
					// A cached API key is used only when the request gave none, while the cached
					// postUrl always replaces the request's value.
					if(apikey.equals("")) {
					    apikey = (String) (configTbl.get("api")!=null ? configTbl.get("api"): "");
					}
					postUrl = (String) (configTbl.get("postUrl")!=null ? configTbl.get("postUrl") : "site24x7.com");
					// For URL-SEQ, every non-empty step in the cached sequence list adds its own
					// mid and a value to the map.
					if( monitorType.equals("URL-SEQ") && configTbl.get("sequence") != null) {
					    ArrayList seqList = (ArrayList) configTbl.get("sequence");
					    EUMLog.log("AGENT", "RCA_PRE : " + monitorId + "_" + collectionTime + "URL-SEQ List :- " + seqList);
					    for(int i =0 ; i < seqList.size() ; i++) {
						    Hashtable seqMap = (Hashtable) seqList.get(i);
						    if( seqMap != null && !seqMap.isEmpty() ) {
							String url = (String) seqMap.get("a");
							long mid = Long.parseLong(((String) seqMap.get("mid")));
							urlMap.put(mid, url );
						    }    		 
					    }
								    								    
					}else {
						// Other types take one target from the cached table, with the same
						// POP/IMAP and DNS rules as the child-node path.
						long monid = Long.parseLong((String)configTbl.get("mid"));
						String url = "";
						if( monitorType != null && ( monitorType.equals("POP") || monitorType.equals("IMAP") ) ){
							monid = Long.parseLong((String)configTbl.get("smtpId"));
		    			    	}
						if( monitorType != null && monitorType.equals("DNS") ){
			        			url = (String) (configTbl.get("server") != null ? configTbl.get("server") : "");
						}else{
							url = (String) (configTbl.get("a") != null ? configTbl.get("a")
					    			: configTbl.get("hn"));
		        			}
			        		urlMap.put(monid, url); 
					}
			        		EUMLog.log("AGENT", "RCA_PRE : " +  monitorId + "_" + collectionTime + "urlMap:- " + urlMap);
					}
			   }
			    }
	            EUMLog.log("AGENT","RCA_PRE : " + monitorId + "_" + collectionTime +" RCA scheduled location count===>" + rcaScheduledLocCount
				+ "currentstatus====>" + currentstatus + "apikey=====>" + apikey + "postUrl========>" + postUrl
				+ "collectionTime======>" + collectionTime);
		    // From here on, the log client tags lines for this thread with
		    // monitorId_collectionTime when logging through it is switched on.
		    try {
		        String zohoLogsEnabled = System.getProperty("useZohoLogs");
		        if (zohoLogsEnabled != null && zohoLogsEnabled.equals("true")) {
				LogClientThreadLocal.setRequestID(monitorId+"_"+collectionTime);
		        }
		    } catch (Exception e) {
		        EUMLog.log("AGENT", "[ DataCollectorServlet ]  " + "Exception while settings logsclient threadlocal =" + e);
		    }
		    
		    // For SCREENSHOT, URL and URL-SEQ, the REQUEST_HOST_NAME and REQUEST_HOST_IP
		    // placeholders in the config are replaced with the caller's XML-escaped host name and
		    // address before registration. A failure here is logged and the unchanged config is
		    // used.
		    if( (monitorType != null && (monitorType.equals("SCREENSHOT") || monitorType.equals("URL") || monitorType.equals("URL-SEQ")) )) {
		    	try {		    
			    	configxml = Util.findReplace(configxml, "REQUEST_HOST_NAME", Util.escapeXML(request.getRemoteHost()));
			    	configxml = Util.findReplace(configxml, "REQUEST_HOST_IP", Util.escapeXML(requestip));
			    	EUMLog.log(
				"AGENT", "[ DataCollectorServlet ]  " + "Incoming Config Details are (after change)" + configxml);
	    	    }catch(Exception e){
	    		EUMLog.log("AGENT", "[ DataCollectorServlet ]  " + "Exception=" + e);
	    	    }
		}			
			EUMLog.log("AGENT","Going to do DC for MonitorType "+monitorType+"");
			
			//RECEIVING DATA THROUGH SERVLET AND PARSING MID URL AND THEN UPDATING THEM TO MONITOR MID URLS.
			ArrayList<String> mids = new ArrayList<String>();
			// Registers or updates the monitor from the config and fills mids with the ids whose
			// reports to collect; the returned status decides the branch below.
			String status = ObjectHolder.getInstance().getMonitorConfDetails().checkAndUpdateMonitor(configxml,""+ request.getServerName(),""+ request.getServerPort(), "SITE24x7", mids);
			EUMLog.log("AGENT", "[ DataCollectorServlet ]  " + "[ Status Of Parsing ::: ] "+ status); 
			if(status.equalsIgnoreCase("SUCCESS")){
			String key="";
				for(int i=0;i<mids.size();i++){
					key=""+ mids.get(i);
					EUMLog.log("AGENT","MIDS == "+key);
					// Polls every two seconds until a report exists for this id, keeping the
					// request thread busy for as long as that takes.
					while((!ReportCollector.isReportAvailable(key))){
						try {
							EUMLog.log("AGENT", "[ DataCollectorServlet ]  " + "waiting . No report avaliable for : " + key);
							Thread.sleep(2000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
				
			// These three statuses get the config-not-in-sync document and no reports. Any other
			// status, SUCCESS included, goes on to join the reports for mids.
			if(status.equalsIgnoreCase("UPDATED_CONFIGURATION_NOT_AVAILABLE")||status.equalsIgnoreCase("CONFIGURATION_NOT_AVAILABLE")||status.equalsIgnoreCase("NO_PARAMETERS_NOT_AVAILABLE")){
				mids = new ArrayList<String>();
				response.getWriter().print(Util.getConfigNotInSyncErrorResponse());
				String response_size_computation=Util.getConfigNotInSyncErrorResponse();
				byte[] response_size_computation_bytes=response_size_computation.getBytes();
				response_Xml_Data_Size+=response_size_computation_bytes.length;
				response_Xml_Data_Returned_Counter++;
			}else{
			String key="";
			String rep="";
			// Reports are joined in the order of mids with no separator between them.
			for(int i=0;i<mids.size();i++){
				key=""+ mids.get(i);
				rep=rep+ReportCollector.getReport(key);
			}
			
			EUMLog.log("AGENT","[ DataCollectorServlet ]  "+"Report Sent : "+rep);
			try{
				if(!rep.equals("")){ 
				    // Only the part from the first XML declaration is parsed, and only the root
				    // node and its direct children are read for the counters.
				    int index = rep.indexOf("<?xml");
				    if(index != -1){
					rep = rep.substring(index);	
				    XMLDataReader xmlData = new XMLDataReader(new ByteArrayInputStream(rep.getBytes()));
			            XMLNode rootNode = xmlData.getRootNode();
			            Vector<XMLNode> childNodes = rootNode.getChildNodes();
			            // Missing or non-numeric mid and error_code both parse to 0; a positive
			            // error code is what the finally block counts as a failure.
			            long monitorid = Util.parseLong(rootNode.getAttribute("mid")+"", 0);
			            errorCode = Util.parseLong(rootNode.getAttribute("error_code")+"", 0);
			            String rootNodeName = rootNode.getNodeName();
			            
			            if(childNodes != null && childNodes.size() >0){
				            	for(int i =0 ; i < childNodes.size() ; i++) {
				        		XMLNode subNode = childNodes.get(i);
				        		// Url children are scanned in order. Each available one adds an up
				        		// count, and the first unavailable one adds a down count and ends
				        		// the scan. For availabilities 1,1,0,1 that gives two up counts,
				        		// one down count and one hourly failure.
				        		if( subNode.getNodeName().equals("Url") && subNode.getAttribute("availability") != null   ){
											int availability = Util.parseInt(subNode.getAttribute("availability")+"", 0);
											// An availability that is missing or not numeric
											// parses to 0 and so counts as down.
											if(availability == 0){
												DataCollectionServlet.failed_Count_Per_Hr[11]++;
												// While current_Minute is still 12 the down count
												// just grows; otherwise it moves to
												// last_Minute_Down_Count and restarts at 1.
												if(12 == DataCollectionServlet.current_Minute){
													DataCollectionServlet.current_Minute_Down_Count++;
												}
												else{
													DataCollectionServlet.last_Minute_Down_Count=DataCollectionServlet.current_Minute_Down_Count;
													DataCollectionServlet.current_Minute_Down_Count=1;
													DataCollectionServlet.current_Minute=12;
												}
												break;
											}else{
												if(12 == DataCollectionServlet.current_Minute){
													DataCollectionServlet.current_Minute_Up_Count++;
												}
												else{
													DataCollectionServlet.last_Minute_Up_Count=DataCollectionServlet.current_Minute_Up_Count;
													DataCollectionServlet.current_Minute_Up_Count=1;
													DataCollectionServlet.current_Minute=12;
												}
											}
				            	}
				            }
			            //No Url child nodes, so the availability of the DC node is used
			            }else if(rootNode.getAttribute("availability")!=null){
			            	// With no children, the root's own availability is counted with the
			            	// same up/down and roll-over rules as a Url child.
			            	int availability = Util.parseInt(rootNode.getAttribute("availability")+"", 0);
							if(availability == 0){
								DataCollectionServlet.failed_Count_Per_Hr[11]++;
								if(12 == DataCollectionServlet.current_Minute){
									DataCollectionServlet.current_Minute_Down_Count++;
								}
								else{
									DataCollectionServlet.last_Minute_Down_Count=DataCollectionServlet.current_Minute_Down_Count;
									DataCollectionServlet.current_Minute_Down_Count=1;
									DataCollectionServlet.current_Minute=12;
								}
							}else{
									if(12 == DataCollectionServlet.current_Minute){
										DataCollectionServlet.current_Minute_Up_Count++;
									}
									else{
										DataCollectionServlet.last_Minute_Up_Count=DataCollectionServlet.current_Minute_Up_Count;
										DataCollectionServlet.current_Minute_Up_Count=1;
										DataCollectionServlet.current_Minute=12;
									}
							}
			            }
				        // RCA runs only when the request asked for it and fewer than two locations
				        // are scheduled.
				        if(rcaScheduledLocCount < 2 && doRCA) {
	                        		if( monitorType.equals("REALBROWSER") ) {
	                        		    // For REALBROWSER, the report root's fURL is added under
	                        		    // the report's mid, which parses to 0 when mid is absent.
	                        		    urlMap.put(monitorid, rootNode.getAttribute("fURL").toString()); 
	                        		}
			                    EUMLog.log("AGENT", "RCA_PRE : " + monitorId + "_" + collectionTime + " inside calling RCA util check============>" + apikey + "urlMap===>" + urlMap + "postUrl====>" + postUrl + " currentstatus===>" + currentstatus  + "  MonitorType===> " +monitorType);
		            	// The RCA result replaces the joined report text, so the response carries
		            	// its output instead of the raw reports.
		            	RCAUtil rcaUtil = new RCAUtil( monitorType , currentstatus , urlMap , apikey , collectionTime , rcaScheduledLocCount , rep , rcaFunctions , true , postUrl , isConnErrEnabled);
		            	rcaUtil.setUseIPv6(useIPv6);
		            	rep = rcaUtil.getResponsewithRCAScheduledCount();
			    }
				    }
				}
			}catch(Exception e){
				EUMLog.log("AGENT","Exception occured while counting down monitors - "+e);
				EUMLog.log("AGENT",Util.getStackTrace(e));
			}
			
			
			// A failure while counting or running RCA is caught above, so the report text still
			// gets written.
			response.getWriter().print(rep);
			String response_size_computation=rep;
			byte[] response_size_computation_bytes=response_size_computation.getBytes();
			response_Xml_Data_Size+=response_size_computation_bytes.length;
			response_Xml_Data_Returned_Counter++;
			}
		}catch(Exception e){
			EUMLog.log("AGENT", "[ DataCollectorServlet ]  " + "Exception while get the DC Response : " + Util.getStackTrace(e));
                    	e.printStackTrace();
		}finally{
		    // Turns the start stamp into the elapsed milliseconds of the whole request, including
		    // any waiting for reports.
		    totalDCTime = System.currentTimeMillis() - totalDCTime;
		    EUMLog.log(
			    "AGENT",
			    "[ DataCollectorServlet ]  " + "totalDCTime is " + totalDCTime + ", typeOf:" + typeOf
				    + ", errorCode is " + errorCode);
		    // HOMEPAGE and REALBROWSER each keep their own figures; every request, of any type,
		    // also updates the overall figures below.
		    if (typeOf.equals("HOMEPAGE")) {
			EUMLog.log("AGENT", "[ DataCollectorServlet ]  " + "type is HOMEPAGE");
			homepageDCCount++;
			homepageCummulativeTime += totalDCTime;
			// The division is done on longs and then stored as a float, so 1001 ms over 2 runs is
			// recorded as 500.0.
			avgHomepageTime = homepageCummulativeTime / homepageDCCount;
			if (errorCode > 0) {
			    homepageFailureCount++;
			    if (errorCode == 5603L) {
				homepageDCQException++;
			    }
			}
		    }
		    if (typeOf.equals("REALBROWSER")) {
			EUMLog.log("AGENT", "[ DataCollectorServlet ]  " + "type is REALBROWSER");
			realBrowserDCCount++;
			realBrowserCummulativeTime += totalDCTime;
			avgRealBrowserTime = realBrowserCummulativeTime / realBrowserDCCount;
			if (errorCode > 0) {
			    realBrowserFailureCount++;
			    if (errorCode == 5603L) {
				realBrowserDCQException++;
			    }
			}
		    }
		    allDCCount++;
		    allCummulativeTime += totalDCTime;
		    allAvgDCTime = allCummulativeTime / allDCCount;
		    // Each request whose reported error code is positive counts as a failure; code 5603
		    // also raises the matching exception counter.
		    if (errorCode > 0) {
			allFailureCount++;
			if (errorCode == 5603L) {
			    allDCQException++;
			}
		    }
		    lastDCTime = System.currentTimeMillis();
		    EUMLog.log("AGENT", "[ DataCollectorServlet ]  " + "PLUGIN DATA ===> " + "totalDCCount is "+ allDCCount + ", totalHomepageDCCount is "+ homepageDCCount + ", totalRealBrowserDCCount is "+ realBrowserDCCount + ", avgTotalTime is "+ allAvgDCTime + ", avgHomepageTime is "+ avgHomepageTime + ", avgRealBrowserTime is "+ avgRealBrowserTime + ", totalFailureCount is "+ allFailureCount + ", totalHomepageFailureCount is "+ homepageFailureCount + ", totalRealBrowserFailureCount is "+ realBrowserFailureCount + ", allDCQException is "+ allDCQException + ", homepageDCQException is "+ homepageDCQException + ", realBrowserDCQException is "+ realBrowserDCQException +", lastDCTime is "+ lastDCTime);

			EUMLog.log("AGENT","DataCollection Finished in DC Servlet. ThreadName="+threadname);
			Thread.currentThread().setName(currentthread);
			activeThreads--;
		   	// Marks slot 11 as already cleared, so later requests stop resetting it on entry.
		   	if(previous_hour<11)
		   		previous_hour = 11;
		   	// These counters are set back to 0 after every request, so between requests they hold
		   	// no running total.
		   	DataCollectionServlet.response_Xml_Data_Size=0;
			DataCollectionServlet.response_Xml_Data_Returned_Counter=0;
		}
		// Reached after normal completion or a caught exception, but not after the IP-block
		// return.
		avg_Response_End_Time=System.currentTimeMillis();
		response_Time=avg_Response_End_Time-avg_Response_Start_Time;
		average_Response_Time_Vector.add(response_Time);
	}
	/**
	 * Builds a fixed DC error document with code 5105, availability 0 and the reason "Request IP
	 * Blocked".
	 */
	private String getIpErrorXmlResponse() {
        	StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        	sb.append("\n<DC error_code=\"").append(String.valueOf(5105))
		.append("\"");
        	sb.append(" availability=\"").append(String.valueOf(0)).append("\"");
        	sb.append(" error_reason=\"").append("Request IP Blocked").append("\"");
        	sb.append(">");
        	sb.append("\n</DC>");
        	return sb.toString();
    }
	
	/**
	 * Builds the fixed DC error document with code 5107 and availability 0 that doGet returns.
	 */
	private String InvalidRequestErrorXmlResponse() {
        	StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        	sb.append("\n<DC error_code=\"").append(String.valueOf(5107))
		.append("\"");
        	sb.append(" availability=\"").append(String.valueOf(0)).append("\"");
        	sb.append(" error_reason=\"").append("Method Not Supported").append("\"");
        	sb.append(">");
        	sb.append("\n</DC>");
        	return sb.toString();
    }
}
