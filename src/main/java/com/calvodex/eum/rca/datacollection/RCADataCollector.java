/*
 * Collects root-cause data for one monitor check and stores or forwards it. A pipe-separated
 * action list picks traceroute, ping, DNS traversal or the saved browser script error, and each
 * result is merged into one JSON object. A count check runs first and stops the run when more than
 * two RCA runs are already counted for the monitor and collection time. The collected JSON is then
 * saved to DFS and registered through a reflectively loaded view class, or, on a remote agent,
 * posted as multipart data to the collector URL. The sub-collectors leave their XML output in the
 * shared response field, which parseXmlResponse reads.
 */
package com.calvodex.eum.rca.datacollection;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.dns.util.ARecords;
import com.calvodex.eum.dns.util.DNSUtil;
import com.calvodex.eum.dns.util.NSRecordsList;
import com.calvodex.eum.dns.util.NameServer;
import com.calvodex.eum.dns.util.Records;
import com.calvodex.eum.dns.util.ReverseLookUp;
import com.calvodex.eum.dns.util.SOARecords;
import com.calvodex.eum.ping.datacollection.PingDataCollector;
import com.calvodex.eum.realbrowser.datacollection.RealBrowserDataCollector;
import com.calvodex.eum.traceroute.datacollection.TraceRouteDataCollector;
import com.calvodex.eum.traceroute.util.TracerouteAnalyzer;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.DFSUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Instances keep per-run state in fields, so one call's monitor id, collection time, XML response
 * and DFS ids stay on the instance after the call ends.
 */
public class RCADataCollector implements DataCollectorInterface{
	/**
	 * Tag passed to EUMLog for every log line written by this collector.
	 */
	private final String moduleName= "RCADC";
	private String osname = System.getProperty("os.name");
	/**
	 * Raw XML from the most recent traceroute or ping collector; parseXmlResponse reads it and may
	 * trim it in place.
	 */
	private String response = null;
	String traceRouteOutput = null;
	String pingOutput = null;
	long monitorId = 0;
	long locid=0;
	/**
	 * Set from the DFS store reply and passed to updateRCA; local-agent path only.
	 */
	String dfsBlockId = null;
	String dfsFilePath = null;
	String apiKey = null;
	HttpConnection con = null;
	/**
	 * Body returned by the multipart post on the remote-agent path; getReponseInMap hands this
	 * value back.
	 */
	String xmlResp = null;
	String collectionTime = null;
	/**
	 * Replaced by the postUrl config value on each run before any request uses it.
	 */
	String postUrl = "site24x7.com";
	String userid="";

	/**
	 * Returns a map whose xmlResponse holds xmlResp once data was gathered, or null when the count
	 * check stops the run, nothing was collected, DFS returned no reply, or an early step threw.
	 */
	@Override
	public HashMap startDatacollection(Hashtable config) {
		try{
		    	// Actions are single codes joined by pipes, for example "T|P|D", which the
		    	// tokenizer below yields as T, P and D in that order.
		    	String actions = (String)config.get("actions");
		    	JSONObject obj = new JSONObject();
		    	String domainName = (String)config.get("a");
		    	String url = (String)config.get("url");
				// A missing or non-numeric mid throws here, and the outer catch turns that into a
				// null return.
				monitorId = Long.parseLong((String)config.get("mid"));
				// the api key is kept out of the logged configuration
				Hashtable logConfig = new Hashtable(config);
				logConfig.remove("apikey");
				EUMLog.log(moduleName, "RCA_DC : " + monitorId + "_" + collectionTime + " : ConfigProps : " + logConfig);
		    	locid = Long.parseLong((String)config.get("locid"));
		    	apiKey = (String) config.get("apikey");
				// Read before getRCAScheduledCount runs, because the count lookup sends both the
				// monitor id and this collection time.
				collectionTime = (String)config.get("collectionTime");
				postUrl = (String)config.get("postUrl");
		    	StringTokenizer actionTokeniser = new StringTokenizer(actions, "|");
		    	EUMLog.log(moduleName, "RCA_DC : "+monitorId + "_" + collectionTime +" Actions===>"+actions+"=====osname======>"+osname);

				boolean remoteAgent = Boolean.parseBoolean((String)config.get("isRemoteAgent"));
				// Remote agents ask the server for the count over HTTP; local agents call the
				// in-process cache lookup.
				int rcaCount = getRCAScheduledCount(remoteAgent);

				// A count of 3 or more ends the run with no collection; a count of 0, 1 or 2 goes
				// on.
				if (rcaCount > 2) {
					EUMLog.log(moduleName, "RCA_DC : " + monitorId + "_" + collectionTime +
							" Returning from RCA DC AS rcaScheduledCount-" + rcaCount + " is more than " +
							"Constants.RCA_LOCATION_CHECK");
					return null;
				}

		    	// Tokens are matched independently, so a repeated code runs that collector again
		    	// and overwrites its keys in obj.
		    	while(actionTokeniser.hasMoreElements()){
		    		String token = (String) actionTokeniser.nextElement();
		    		boolean isASNNeeded = false;
		    		// Traceroute is skipped on any OS whose name starts with Windows; TA differs
		    		// from T only by the ASN flag passed to the analyzer.
		    		if((token.equals("T") || token.equals("TA")) && !osname.startsWith("Windows")){// TA also attaches ASN details
		    			if(token.equals("TA"))
		    				isASNNeeded = true;
		    			try{
		    				DataCollectorInterface dc = new TraceRouteDataCollector();
		    				// The traceroute collector's XML goes into the shared response field
		    				// so parseXmlResponse can read its attributes.
		    				response = (String)dc.startDatacollection(config).get("xmlResponse") ;
		    				// This local shadows the traceRouteOutput field, so the field is not
		    				// changed by this step.
		    				String traceRouteOutput = parseXmlResponse("tracerouteoutput");
		    				if(traceRouteOutput != null && traceRouteOutput.length() > 0){
		    					TracerouteAnalyzer analyzer = new TracerouteAnalyzer();
		    					// The collector separates lines with <BR>, so they become newlines
		    					// before analysis, and the analyzed text replaces the raw output.
		    					traceRouteOutput = analyzer.analyzeTraceroute(monitorId,traceRouteOutput.replace("<BR>", "\n"),isASNNeeded);
		    					obj.put("traceroute",traceRouteOutput);
		    					obj.put("isASNNeeded",isASNNeeded);
		    				}

		    				EUMLog.log(moduleName, "RCA_DC : "+monitorId + "_" + collectionTime +" traceRouteOutput===>"+traceRouteOutput);
		    			}catch(Exception e){
		    				EUMLog.log(moduleName, "RCA_DC : "+monitorId + "_" + collectionTime +" Exception in RCA-Traceroute===>"+Util.getStackTrace(e));
		    			}
		    		}
		    		if(token.equals("P")){
		    			try{
		    				PingDataCollector pc = new PingDataCollector();
		    				HashMap pingResponseMap =pc.startDatacollection(config);
		    				// Overwrites the shared response, so later parseXmlResponse calls read
		    				// ping attributes instead of traceroute ones.
		    				response = (String)pingResponseMap.get("xmlResponse");
		    				EUMLog.log(moduleName, "RCA_DC : "+monitorId + "_" + collectionTime +" ping response=====>"+response);
		    				pingOutput = parseXmlResponse("output");
		    				String availability = parseXmlResponse("availability");
		    				
			    			String status = "Failure";
			    			String errorReason = "Server Unreachable";
			    			// Only an availability of exactly 1 counts as reachable; a null or
			    			// non-numeric value throws here and the catch below drops the whole
			    			// ping result.
			    			if(Integer.parseInt(availability) == 1) {
			    				status = "Success";
			    				errorReason = "Server Reachable";
			    			}
		    				// Status and reason are put into obj only when the ping produced
		    				// output text; the reachability result alone adds nothing.
		    				if(pingOutput != null && pingOutput.length() > 0 ){
		    					EUMLog.log(moduleName, "RCA_DC : "+monitorId + "_" + collectionTime +" Response in RCADAtaCollector===========>"+pingOutput);
		    					// The original-case output is stored before it is lowercased for
		    					// the phrase matching below.
		    					obj.put("ping",pingOutput);
		    					pingOutput = pingOutput.toLowerCase();
		    					
		    					// Checks run in order and the first match wins; for example,
		    					// output containing "Request timed out" gives "Request Timed Out",
		    					// while text matching none of the phrases keeps "Server
		    					// Unreachable".
		    					if (status.equalsIgnoreCase("Failure")) {
		    						if (pingOutput.contains("ttl expired in transit")) {
		    							errorReason = "TTL Expired in Transit";
		    						} else if (pingOutput.contains("destination host unreachable") || pingOutput.contains("destination net unreachable")) {
		    							errorReason = "Destination Host Unreachable";
		    						} else if (pingOutput.contains("request timed out")) {
		    							errorReason = "Request Timed Out";
		    						} else if (pingOutput.contains("unknown host")) {
		    							errorReason = "Unknown Host";
		    						}
		    						EUMLog.log(moduleName, monitorId + "[ RCADataCollector Ping error reason ]" + errorReason);
		    					}
		    					obj.put("pingStatus", status);
		    					obj.put("errorReason", errorReason);
		    				}
		    			}catch(Exception e){
		    				EUMLog.log(moduleName, "RCA_DC : "+monitorId + "_" + collectionTime +" Exception in RCA-Ping===>"+Util.getStackTrace(e));
		    			}
		    		}
		    		// DNS traversal, like traceroute, runs only when the OS name does not start
		    		// with Windows.
		    		if(token.equals("D") && !osname.startsWith("Windows")){
		    			EUMLog.log(moduleName, monitorId + "("+locid+") : DNS-RCA : Domain="+domainName);
		    			try{
		    				DNSUtil dns =new DNSUtil(domainName,monitorId,locid);
		    				// Must run before the report lists are read, as they come from
		    				// dns.dnsReport.
		    				dns.doDNSTraversal();
		    				EUMLog.log(moduleName, monitorId + "("+locid+") : DNS-RCA : OutPut : "+dns.toString());
		    				ArrayList<NameServer>   nameServerList   = null;
		    				ArrayList<SOARecords>   soaList          = null; 
		    				ArrayList<ARecords>     aRecordsList     = null;
		    				ArrayList<ReverseLookUp> reverseLookupList= null;
		    				ArrayList<NSRecordsList> nsRecordList = null;

		    				nameServerList = dns.dnsReport.getNameServer();
		    				soaList = dns.dnsReport.getSOARecord();	    			
		    				aRecordsList = dns.dnsReport.getARecords();
		    				reverseLookupList = dns.dnsReport.getReverseLookUp();
		    				nsRecordList = dns.dnsReport.getDomainAnalysis();
		    				boolean dnsFileExists = dns.isExists();
		    				JSONObject dnsObj = new JSONObject();
		    				// Only when isExists is true are the record lists turned into JSON;
		    				// otherwise dnsObj carries just the isDNSFileExists flag.
		    				if(dnsFileExists){
		    					JSONArray aRecArr = null; 
		    					// Each section is added only when its list is non-null and
		    					// non-empty, so absent record types leave their key out.
		    					if(aRecordsList != null && !aRecordsList.isEmpty()){
		    						aRecArr = new JSONArray();
		    						for(int j=0;j<aRecordsList.size();j++){
		    							ARecords aRecords = aRecordsList.get(j);
		    							String ip = aRecords.getIp();
		    							aRecArr.add(ip);
		    						}
		    						if(!aRecArr.isEmpty()){
		    							dnsObj.put("ARecList", aRecArr);
		    						}
		    					}
		    					JSONArray soaArr = null;
		    					if(soaList != null && !soaList.isEmpty()){
		    						soaArr = new JSONArray();
		    						for(int j=0;j<soaList.size();j++){
		    							SOARecords soaRecords = soaList.get(j);
		    							JSONObject soaObj = new JSONObject();
		    							soaObj.put("Primary Server", soaRecords.getNameserver());
		    							soaObj.put("HostMaster", soaRecords.getMasterid());
		    							// Each SOA entry becomes one object whose keys are the
		    							// display labels shown here.
		    							soaObj.put("Serial",  soaRecords.getSerial());
		    							soaObj.put("Refresh", soaRecords.getRefresh());
		    							soaObj.put("TTL", soaRecords.getTtl());
		    							soaObj.put("Retry", soaRecords.getRetry());
		    							soaObj.put("Minimum TTL", soaRecords.getTtl());
		    							soaObj.put("Expire", soaRecords.getExpire());
		    							soaArr.add(soaObj);
		    						}
		    						if(!soaArr.isEmpty()){
		    							dnsObj.put("SOAList", soaArr);
		    						}
		    					}

		    					JSONArray nsArr = null;
		    					if(nameServerList != null && !nameServerList.isEmpty()){
		    						nsArr = new JSONArray();
		    						for(int j=0;j<nameServerList.size();j++){
		    							NameServer NSRecords = nameServerList.get(j);
		    							String nsName = NSRecords.getNameServerName();
		    							String nsIP = NSRecords.getNameserverIp();
		    							ArrayList ips = NSRecords.getResolvedIps();
		    							ArrayList ttlValues = NSRecords.getTtlValues();
		    							String status = NSRecords.getNameServerStatus();
		    							JSONObject nsObj = new JSONObject();
		    							nsObj.put("NameServer", nsName);
		    							nsObj.put("IP", nsIP);
		    							// Resolved IPs and TTL values are stored as whole lists,
		    							// one pair of lists per name server.
		    							nsObj.put("ResolvedIP", ips);
		    							nsObj.put("TTL", ttlValues);
		    							nsObj.put("Status", status);
		    							nsArr.add(nsObj);
		    						}
		    						if(!nsArr.isEmpty()){
		    							dnsObj.put("NameServerList", nsArr);
		    						}
		    					}

		    					JSONArray revArr = null;
		    					if(reverseLookupList != null && !reverseLookupList.isEmpty()){
		    						revArr = new JSONArray();
		    						for(int j=0;j<reverseLookupList.size();j++){
		    							ReverseLookUp reverseLookup = reverseLookupList.get(j);
		    							String revIP = reverseLookup.getIpAddress();
		    							String revLookupName = reverseLookup.getResolvedLookUpName();
		    							String revIPAddr = reverseLookup.getReverseLookUpAddress();
		    							JSONObject revObj = new JSONObject();
		    							revObj.put("IP", revIP);
		    							revObj.put("LookupName", revLookupName);
		    							revObj.put("RevIP", revIPAddr);
		    							revArr.add(revObj);
		    						}
		    						if(!revArr.isEmpty()){
		    							dnsObj.put("ReverseLookupList", revArr);
		    						}
		    					}
		    					JSONArray nsRecArr = null;
		    					if(nsRecordList != null && !nsRecordList.isEmpty()){
		    						nsRecArr = new JSONArray();
		    						for(int j=0;j<nsRecordList.size();j++){
		    							NSRecordsList nsRecords = nsRecordList.get(j);
		    							String nameServer = nsRecords.getNameservername();
		    							JSONObject nsObj = new JSONObject();
		    							nsObj.put("nameServer", nameServer);
		    							ArrayList<Records>   RecordsList = nsRecords.getRecordTypes();
		    							// A name server with no records still gets an entry
		    							// holding only its nameServer key.
		    							if(RecordsList !=null && !RecordsList.isEmpty()){
		    								JSONArray recArr = new JSONArray();
		    								for(int k=0;k<RecordsList.size();k++){
		    									Records records = RecordsList.get(k);
		    									String hostName = records.getHostname();
		    									String classType = records.getClassType();
		    									String recordType = records.getRecordType();
		    									String target = records.getTarget();
		    									String ttlValue = records.getTtlValue();
		    									JSONObject recordObj = new JSONObject();
		    									recordObj.put("hostName", hostName);
		    									recordObj.put("classType", classType);
		    									recordObj.put("recordType", recordType);
		    									recordObj.put("target", target);
		    									recordObj.put("ttlValue", ttlValue);
		    									recArr.add(recordObj);
		    								}
		    								if(!recArr.isEmpty()){
		    									nsObj.put("recordList", recArr);
		    								}
		    							}

		    							nsRecArr.add(nsObj);
		    						}
		    						if(!nsRecArr.isEmpty()){
		    							// The key is spelled doaminAnalysisList, and that exact
		    							// spelling is what ends up in the JSON.
		    							dnsObj.put("doaminAnalysisList", nsRecArr);
		    						}
		    					}
		    				}
		    				// Because this flag is always put, dnsObj is never empty here, so DNS
		    				// is added whenever this branch reaches this line.
		    				dnsObj.put("isDNSFileExists",dnsFileExists);
		    				if(dnsObj != null && !dnsObj.isEmpty()){
		    					obj.put("DNS", dnsObj);
		    				}
		    			}catch(Exception e){
		    				EUMLog.log(moduleName, "RCA_DC : "+monitorId + "_" + collectionTime +" Exception in RCA-DNS===>"+Util.getStackTrace(e));
		    			}
		    		} 
		    		if(token.equals("J")){
		    			//to get the jsError collected by the real browser monitor
		    			String getJSError="";

						// Reads the script error that the real browser collector stored under the
						// monitor id as a string; no entry leaves jsError out of obj.
						getJSError = RealBrowserDataCollector.jsError.get(String.valueOf(monitorId));

		    			EUMLog.log(moduleName, "RCA_DC : getting the jsError from the hasmap "+getJSError + "   for monitor id ===> "+monitorId);

		    			if(getJSError!=null) {
		    				EUMLog.log(moduleName, "RCA_DC : "+monitorId + "_" + collectionTime + " inside the if getJsError ");

		    				obj.put("jsError", getJSError);

		    			}
		    		}
		    	}
		    	// When no action produced data, storage is skipped and the method falls through to
		    	// return null.
		    	if(!obj.isEmpty()){
		    		// domainName comes from the "a" config key and is added even when it is null;
		    		// URL is added only when present.
		    		obj.put("domainName", domainName);
		    		if(url != null){
		    			obj.put("URL", url);
		    		}
		    		if(!remoteAgent) { // Since we are saving RCA detais to DFS Server here, no need to pass RCA details when Executer Agent is in remote
						try {
							EUMLog.log(moduleName, "RCA_DC : " + monitorId + "_" + collectionTime +
									" :Going to save RCAResponse to DFS, monitorid=" + monitorId);
							// The view helper class is loaded by name, so these calls work only
							// where it is on the classpath; any failure is caught below and
							// logged.
							Class cls = Class.forName("com.adventnet.webmon.view.Util");
							Class[] partypes = new Class[1];
							partypes[0] = String.class;
							Method meth = cls.getMethod("getUserInfoFromAPIKey", partypes);
							Object[] paramlist = new Object[1];
							paramlist[0] = new String(apiKey);
							// The API key is resolved to the account's properties, where userId is
							// read as a Long and userName as a String.
							Properties props = (Properties) meth.invoke(cls.newInstance(), paramlist);
							EUMLog.log(moduleName, "RCA_DC : " + monitorId + "_" + collectionTime +
									" RCA DataCollector ApiKey props=====>" + props);

							// If props is null, userId stays empty, so the DFS path below has no
							// user part and new Long(userId) later throws into the catch.
							String userId = "";
							String userName = "";
							if (props != null) {
								userId = ((Long) props.get("userId")).toString().trim();
								userName = (String) props.get("userName");
							}
							// Names look like RCA_12_5_<millis>.json and are stored under the
							// relative path 12/rca/ using the platform separator.
							String fileName = "RCA_" + monitorId + "_" + locid + "_" + System.currentTimeMillis() + ".json";
							Hashtable dfsresp = DFSUtil.storeFileInDFS(userId, monitorId +
									File.separator + "rca" + File.separator + fileName, obj.toString());
							Object dfsobj = null;
							// A null DFS reply ends the run with null, so updateRCA is never
							// called without a block id and file path.
							if (dfsresp != null) {
								dfsobj = dfsresp.get("blockID");
								if (obj != null) {
									dfsBlockId = dfsobj.toString();
								}

								dfsobj = dfsresp.get("filePath");
								if (obj != null) {
									dfsFilePath = dfsobj.toString();
								}
							}
							else {
								EUMLog.log(moduleName, "RCA_DC : " + monitorId + "_" + collectionTime +
										" DFS Response is null so no RCA update for the file :- " + fileName);
								return null;
							}
							// The parameter types must match updateRCA's signature exactly, with a
							// boxed Long first and primitive longs next, or getMethod throws.
							Class[] paramtypes = new Class[6];
							paramtypes[0] = Long.class;
							paramtypes[1] = long.class;
							paramtypes[2] = long.class;
							paramtypes[3] = long.class;
							paramtypes[4] = String.class;
							paramtypes[5] = String.class;
							meth = cls.getMethod("updateRCA", paramtypes);

							Object[] arglist = new Object[6];
							arglist[0] = new Long(userId);
							arglist[1] = new Long(monitorId);
							arglist[2] = new Long(locid);
							// collectionTime must be numeric text here; otherwise new Long throws
							// and the RCA record is not updated.
							arglist[3] = new Long(collectionTime);
							arglist[4] = new String(dfsFilePath);
							arglist[5] = new String(dfsBlockId);

							EUMLog.log(moduleName, "RCA_DC : " + monitorId + "_" + collectionTime +
									" userid:-" + userId + "locid:-" + locid + "dfsfilepath:-" + dfsFilePath + "dfsblockid:-"
									+ dfsBlockId);
							// Registers the stored file's path and block id against the user,
							// monitor, location and collection time.
							meth.invoke(cls.newInstance(), arglist);

						} catch (Exception e) {
							EUMLog.log(moduleName, "RCA_DC : " + monitorId + "_" + collectionTime +
									" Exception while storing RCA files into DFS " + Util.getStackTrace(e));
						}

					}else {
		    				EUMLog.log(moduleName,monitorId  + " :Going to save new RCAResponse to DFS, monitorid="+monitorId);
		    			    		try{
									NVPair[] formelements = new NVPair[6];
									formelements[0] = new NVPair("APIKEY", apiKey);
									formelements[1] = new NVPair("MONITORID", monitorId + "");
									formelements[2] = new NVPair("COLL_TIME", collectionTime + "");
									formelements[3] = new NVPair("LOCATIONID", locid + "");
									// ISRCA marks this post as RCA content, apart from other
									// multipart uploads to the same endpoint.
									formelements[4] = new NVPair("ISRCA", "true");
									formelements[5] = new NVPair("CONTENT", obj.toString());
									String idcLocUrl = "https://" + postUrl + "/receivemultipartdata";
									EUMLog.log(moduleName, "RCA_DC : " + monitorId + "_" + collectionTime +
											" =========before posting to receive multipart for RCA===========");
									con = new HttpConnection(idcLocUrl);
									con.setSOTimeOut(120*1);
									// The "default" context set here is the one the finally block
									// shuts down.
									con.setContext("default");
									con.setTimeout(30000);

									NVPair nocacheNVpair = new NVPair("Pragma", "no-cache");
									NVPair[] headers = new NVPair[1];
									headers[0] = nocacheNVpair;
									EUMLog.log(moduleName, "RCA_DC : " + monitorId + "_" + collectionTime + " : just before posting -->" + "LocUrl=" + idcLocUrl + ", formelements=" + formelements + ",headers=" + headers);
									Response rsp = null;
									rsp = con.PostMultipart(idcLocUrl, formelements, null, headers);
									if (rsp != null) {
										byte[] wbresponse = rsp.getData();
										if (wbresponse != null) {
											// The reply body is kept in xmlResp, which becomes the
											// xmlResponse value of the returned map.
											xmlResp = new String(wbresponse);
											EUMLog.log(moduleName, "RCA_DC : " + monitorId + "_" + collectionTime +
													" : STRNG RESP from ReceiveMultiPartServlet for RCA =" + xmlResp);
										}


									    				}
									}catch(Exception e){
						    					  EUMLog.log(moduleName,"RCA_DC : "+monitorId + "_" + collectionTime +" :Exception while storeRCAResponseInDFS="+Util.getStackTrace(e));
						    		}

						
					}
					// Reached on both paths; on the local path xmlResp is not set by this call, so
					// it holds whatever value the field already had.
					return getReponseInMap();
		    	}
			
		}catch(Exception e){
			EUMLog.log(moduleName,"RCA_DC : "+monitorId + "_" + collectionTime +" :Exception while storeRCAResponseInDFS := "+Util.getStackTrace(e));
		}finally{
			EUMLog.log(moduleName,"RCA_DC : "+monitorId + "_" + collectionTime +" : Finally Block" );
			try{
				if(con != null){
				con.shutdown("default");
				}
			}catch(Exception e){
				EUMLog.log(moduleName,"RCA_DC : "+monitorId + "_" + collectionTime +" :Exception while Closing Connection. Exp="+Util.getStackTrace(e));
			}
		}
		EUMLog.log(moduleName,"RCA_DC : "+monitorId + "_" + collectionTime +" : FINISHED" );
    	return null;
	}

	/**
	 * Returns how many RCA runs are counted for the current monitorId and collectionTime fields,
	 * so both must be set before calling; any failure leaves the count at 0, which lets the run
	 * continue.
	 */
	public int getRCAScheduledCount(Boolean remoteAgent)  {
		int rcaCount = 0;
		if (!remoteAgent) {
			try {
				Class cls = Class.forName("com.adventnet.webmon.view.Util");
				Class[] paramtypes = new Class[3];
				paramtypes[0] = Boolean.class;
				paramtypes[1] = String.class;
				paramtypes[2] = String.class;
				Method meth = cls.getMethod("getOrUpdateRCACountInMemCache", paramtypes);
				Object[] arglist = new Object[3];
				// FALSE is passed as the first argument of the cache lookup, together with the
				// monitor id and collection time as strings.
				arglist[0] = Boolean.FALSE;
				arglist[1] = new String(monitorId + "");
				arglist[2] = new String(collectionTime + "");
				rcaCount = (Integer) meth.invoke(cls.newInstance(), arglist);
				EUMLog.log(moduleName, "RCADC-RCA_DC-checkIfRCARequired rcaCount=" + rcaCount);
			} catch (Exception e) {
				EUMLog.log(moduleName, "Exception in RCADC-RCA_DC-checkIfRCARequired : " + monitorId + "_" +
						collectionTime + " is=" + Util.getStackTrace(e));
				e.printStackTrace();
			}
		} else {
			try {
				NVPair[] formelements = new NVPair[3];
				formelements[0] = new NVPair("MONITORID", monitorId + "");
				formelements[1] = new NVPair("COLL_TIME", collectionTime + "");
				// IS_RCA_COUNT_CHECK asks the endpoint for the count instead of submitting data;
				// no API key is sent with it.
				formelements[2] = new NVPair("IS_RCA_COUNT_CHECK", "true");
				String idcLocUrl = "https://" + postUrl + "/receivemultipartdata";
				EUMLog.log(moduleName, "RCA_DC : " + monitorId + "_" + collectionTime +
						" =========before posting to receive multipart for IS_RCA_COUNT_CHECK===========");
				// This local connection is separate from the con field, so the finally block in
				// startDatacollection does not shut it down.
				HttpConnection con = new HttpConnection(idcLocUrl);
				con.setSOTimeOut(120*1);
				con.setContext("default");
				con.setTimeout(30000);

				NVPair nocacheNVpair = new NVPair("Pragma", "no-cache");
				NVPair[] headers = new NVPair[1];
				headers[0] = nocacheNVpair;
				EUMLog.log(moduleName, "RCA_DC : " + monitorId + "_" + collectionTime + " : just before posting -->" + "LocUrl=" + idcLocUrl + ", formelements=" + formelements + ",headers=" + headers);
				Response rsp = null;
				rsp = con.PostMultipart(idcLocUrl, formelements, null, headers);
				if (rsp != null) {
					byte[] wbresponse = rsp.getData();
					if (wbresponse != null) {
						String resp = new String(wbresponse);
						EUMLog.log(moduleName, "RCA_DC : " + monitorId + "_" + collectionTime +
								" : STRNG RESP from ReceiveMultiPartServlet for IS_RCA_COUNT_CHECK =" + resp);
						// Everything after the marker is parsed, so a reply ending "RCA_COUNT=3"
						// gives "3", handed to Util.parseInt with 0 as its second argument.
						int beginIndex = resp.indexOf("RCA_COUNT=") + "RCA_COUNT=".length();
						String rcaCountStr = resp.substring(beginIndex);
						rcaCount = Util.parseInt(rcaCountStr, 0);
					}
				}
			} catch (Exception e) {
				EUMLog.log(moduleName, "RCA_DC IS_RCA_COUNT_CHECK : " + monitorId + "_" + collectionTime +
						" :Exception while IS_RCA_COUNT_CHECK=" + Util.getStackTrace(e));
			}
		}
		return rcaCount;
	}
	
	/**
	 * Returns the named root attribute from the shared response XML, "" when no XML declaration is
	 * present, or null when response is null or parsing fails.
	 */
	public String parseXmlResponse(String attribute){
		try{
			if(response == null){
				return null;
			}
			// Output when we run the report, sometimes we are getting some text like HTTP header
			if(!response.startsWith("<?xml")){
				int index = response.indexOf("<?xml");
				if(index != -1){
					response = response.substring(index);
				}
			}
			// Still no declaration means the text holds no XML at all, which callers see as an
			// empty string.
			if(!response.startsWith("<?xml")){
				return "";
			}
			// The bytes come from the platform default charset, as no encoding is given.
			XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(response.getBytes()));
			XMLNode node = x.getRootNode();

            try{
               return (String)node.getAttribute(attribute);
            }catch(Exception e){
            	EUMLog.log(moduleName,"RCA_DC : "+monitorId + "_" + collectionTime +" :Exception while parsing RCA response. Exp="+Util.getStackTrace(e));
            	return null;
            }
		}catch(Exception ex){
			EUMLog.log(moduleName,"RCA_DC : "+monitorId + "_" + collectionTime +" :Exception while parsing RCA response. Exp="+Util.getStackTrace(ex));
		}
		return null;
	}
	
	/**
	 * Wraps xmlResp under the xmlResponse key, the same key the sub-collectors' results are read
	 * with above.
	 */
	private HashMap getReponseInMap() {
		HashMap dcResults = new HashMap(); 
		dcResults.put("xmlResponse",xmlResp);
		return dcResults;
	}
	
	/**
	 * Runs the given command through CmdExecutor, tagged with the monitor id, and returns its
	 * formatted output, or null when there is none.
	 */
	private String getCmdExecutorOutput(String[] params) {
		CmdExecutor cmdExe = new CmdExecutor(params, true, Long.valueOf(monitorId));
		CMDProcess cmdProcess = cmdExe.executeTask();
		String sb   = cmdProcess.getFormattedOutput();
		if(sb != null) {
			return sb.toString();
		}
		return null;
	}
}
