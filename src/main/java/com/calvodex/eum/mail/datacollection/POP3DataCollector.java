/*
 * Checks a POP3 mailbox and reports the outcome as a single <DC> XML element under the map key
 * "xmlResponse". setProperties parses the configuration into fields. doDataCollection copies those
 * fields into a HashMap, lets a POP3WorkerThread work on it, and reads the results back into the
 * same fields. getResponseInXml then renders them. The fields carry state between these steps, so
 * they run in that order within one startDatacollection call. Certain error codes are replaced by
 * 2104 when the network check reports no network.
 */
package com.calvodex.eum.mail.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.NetworkSanityChecker;
import com.calvodex.eum.util.Util;

import java.util.HashMap;
import java.util.Hashtable;

public class POP3DataCollector implements DiscoveryInterface{

	private String module = "COMMONDC";	
	
	//Mail related parameters
	private String smtpId = null;
	/**
	 * Filled from the "mid" key and emitted as the mid attribute.
	 */
	private String popId = null;
	/**
	 * Filled from "ct", defaulting to the current time, and emitted as ct.
	 */
	private Long collectionTime = 0L;
	private Long locationId = 0L;
	private String monitorType = "SMTP";
	private String popHost = "";
	private int popPort = 25;
	private int popSslPort = 465;
	private boolean sslEnabled = false;
	private boolean tlsEnabled = false;
	private String userName = "";
	private String password = "";
	private String mailSubject = "Test Mail";
	/**
	 * Filled from the "t" key and handed to the worker.
	 */
	private int timeOut = 30;
	private String resolvedip = "";
	private String errmsg = "";
		
	//Response related parameters	
	private String xmlResponse = null;
	/**
	 * Supplied by the chained SMTP step; it is added to popRespTime for script_responsetime.
	 */
	private Long smtpRespTime = 0L;
	private Long startTime = 0L;
	private Long popRespTime = 0L;
	private Long mailRespTime = 0L;
	private int availability = 0;
	private int errorCode = 1000;
	
	private long collectiontime = 0L;
	
	private boolean isDiscovery = false;
	
	/**
	 * Written only from the worker's results; the size and name appear in the XML only when a file
	 * attachment was received.
	 */
	private boolean fileAttachmentReceived = false;
	private long receivedFileAttachmentSize = 0;
	private String receivedFileAttachmentName = "";
	
	/**
	 * Same as startDatacollection, but the XML gains discovery="true".
	 */
	public HashMap discover(Hashtable properties) {
		isDiscovery = true;
		return startDatacollection(properties);
	}
	
	@Override
	public HashMap startDatacollection(Hashtable popConfig) {
		setProperties(popConfig);
		collectiontime = System.currentTimeMillis();
		doDataCollection();
		// matches needs the whole string to fit, so code 613 is in the list but 6130 is not. An
		// unavailable result with a listed code and no network becomes 2104. A code outside the
		// list, when checkLocalService(popHost) returns false, triggers notifyNetworkUp.
		if(ObjectHolder.isSite24x7()){
			if(availability == 0 && String.valueOf(errorCode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615") 
					&& !NetworkSanityChecker.getInstance().isNetworkAvailable()){
				//Update the error code as 2104 when there is a network issue
				errorCode = 2104;
			}else if((! String.valueOf(errorCode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615")) && !NetworkSanityChecker.getInstance().checkLocalService(popHost)){
				NetworkSanityChecker.getInstance().notifyNetworkUp();
			}
		}
		return getReponseHashMap();
	}
	
	/**
	 * Each key falls back to the field's current value. A parse failure stops at that key, and the
	 * fields after it keep their previous values. The SSL and TLS flags are only ever switched on
	 * here.
	 */
	public void setProperties(Hashtable popConfig){
		try{
			popId 			= Util.getProperty(popConfig, "mid", popId);			
			collectionTime 	= Long.parseLong(Util.getProperty(popConfig, "ct", ""+System.currentTimeMillis()));
			locationId 		= Long.parseLong(Util.getProperty(popConfig, "locid", ""+locationId));			
			monitorType 	= Util.getProperty(popConfig, "mt", ""+monitorType);						
			popHost 		= Util.getProperty(popConfig, "a", ""+popHost);
			popPort			= Integer.parseInt(Util.getProperty(popConfig, "port", ""+popPort));
			popSslPort			= Integer.parseInt(Util.getProperty(popConfig, "sslPort", ""+popSslPort));					
			String tempVal 	= Util.getProperty(popConfig, "sslEnabled", "false");
			if(tempVal.equalsIgnoreCase("true"))
				sslEnabled  	= true;
			tempVal			= Util.getProperty(popConfig, "tlsEnabled", "false");
			if(tempVal.equalsIgnoreCase("true"))
				tlsEnabled  	= true;
			userName 		= Util.getProperty(popConfig, "userName", ""+userName);
			password 		= Util.getProperty(popConfig, "password", ""+password);			
			mailSubject 	= Util.getProperty(popConfig, "mailSubject", ""+mailSubject);
			timeOut 		= Integer.parseInt(Util.getProperty(popConfig, "t", ""+timeOut));
			smtpId			= Util.getProperty(popConfig, "smtpId", ""+smtpId);
			smtpRespTime	= Long.parseLong(Util.getProperty(popConfig, "smtpRespTime", ""+smtpRespTime));
		}catch(Exception e){
			EUMLog.log(module,smtpId +" - "+popId+" : Exception occured in POP3DataCollector/setProperties(String configxml) :"+e);
			EUMLog.log(module,Util.getStackTrace(e));
		}		
	}
	
	public void doDataCollection(){
		// Incremented on entry and decremented in finally, so the count stays balanced even on
		// failure.
		Constants.popDataCollectorCount++;
		try{
			
			// Values handed to the worker thread and read back after it finishes
			
			HashMap worker = new HashMap();

			worker.put("popHost", popHost);
			worker.put("sslEnabled", sslEnabled);
			worker.put("popSslPort", popSslPort);
			worker.put("tlsEnabled", tlsEnabled);
			worker.put("popPort", popPort);
			worker.put("timeOut", timeOut);
			worker.put("userName", userName);
			worker.put("password", password);
			worker.put("startTime", startTime);
			worker.put("mailSubject", mailSubject);
			worker.put("smtpId", smtpId);
			worker.put("popId", popId);
			worker.put("popRespTime", popRespTime);
			worker.put("mailRespTime", mailRespTime);
			worker.put("errorCode", errorCode);
			worker.put("availability", availability);
			
			POP3WorkerThread t = new POP3WorkerThread(worker);

			t.start();
			// Waits at most 180000 ms (3 minutes), then interrupts whether or not the worker has
			// finished; the map is read back either way.
			t.join(180000);
			t.interrupt();
			
			worker = t.getDcValues();
			
			popHost = (String)worker.get("popHost");
			// Unboxing throws if the worker never wrote a key; the catch then sets error code 5101
			// and skips the fields after it.
			sslEnabled = (Boolean)worker.get("sslEnabled");
			popSslPort = (Integer)worker.get("popSslPort");
			tlsEnabled = (Boolean)worker.get("tlsEnabled");
			popPort = (Integer)worker.get("popPort");
			timeOut = (Integer)worker.get("timeOut");
			userName = (String)worker.get("userName");
			password = (String)worker.get("password");
			startTime = (Long)worker.get("startTime");
			mailSubject = (String)worker.get("mailSubject");
			// String concatenation avoids a cast, so a missing value becomes "null".
			smtpId = "" + worker.get("smtpId");
			popId = (String)worker.get("popId");
			popRespTime = (Long)worker.get("popRespTime");
			mailRespTime = (Long)worker.get("mailRespTime");
			errorCode = (Integer)worker.get("errorCode");
			availability = (Integer)worker.get("availability");
			errmsg		 = (String)worker.get("errmsg");
			resolvedip	 = (String)worker.get("resolvedip");
			
			// These unboxings also throw when the worker has not written the keys, which leads to
			// the catch below.
			this.fileAttachmentReceived = (Boolean)worker.get("fileAttachmentReceived");
			this.receivedFileAttachmentSize = (Long)worker.get("receivedFileAttachmentSize");
			this.receivedFileAttachmentName = (String)worker.get("receivedFileAttachmentName");
			
		}catch(Exception e){
			errorCode = 5101;			//Set error code when data collection fails.
			EUMLog.log(module,smtpId +" : Exception occured in POP3DataCollector/doDataCollection()/CatchBlock"+e);
			EUMLog.log(module,Util.getStackTrace(e));
		}finally{
			Constants.popDataCollectorCount--;
		}
	}
	
	/**
	 * Builds a template with placeholders and then substitutes XML-escaped values. popRespTime and
	 * mailRespTime are inserted directly. script_availability is the inverse of availability: 1
	 * gives 0, anything else gives 1. For example, popRespTime 120 with smtpRespTime 300 gives
	 * script_responsetime 420.
	 */
	public String getResponseInXml(){
		try {
			// Framing XML template
			xmlResponse = "<?xml version=\"1.0\" standalone=\"no\"?>" + "\n"
					+ "<DC mid=\"URLID_VALUE\" availability=\"AVAILABILITY\" script_availability=\""+ ((availability==1)?0:1) +"\" "
					+ "smtpRespTime=\"SMTP_RESPTIME\" " + "popRespTime=\""
					+ popRespTime + "\" " + "mailRespTime=\"" + mailRespTime
					+ "\" " + "smtpId=\"SMTP_ID\" " + "script_responsetime=\""
					+ (popRespTime + smtpRespTime) + "\" " + "error_code=\"ERROR_CODE\" "
					+ "locid=\"LOCATION_ID\" "+"script_message=\"ERROR_MSG\" "
					+ "resolvedip=\"RESOLVED_IP\" ";
			
			if(isDiscovery) {
				xmlResponse += " discovery=\"true\" "; 
			}
			
			xmlResponse += " fileAttachmentReceived=\""+fileAttachmentReceived+"\" ";
			if(fileAttachmentReceived) {
				xmlResponse += " receivedFileAttachmentSize=\""+receivedFileAttachmentSize+"\" " ;
				// The name is escaped, while the numeric size is inserted as is.
				xmlResponse += " receivedFileAttachmentName=\""+Util.escapeXML(String.valueOf(receivedFileAttachmentName))+"\" " ;
			}
			
			xmlResponse += "ct=\"" + collectionTime + "\" " + ">" + "\n</DC>";

			// Updating XML with relevant values
			xmlResponse=Util.findReplace(xmlResponse, "URLID_VALUE", Util.escapeXML(String.valueOf(popId)));
			xmlResponse=Util.findReplace(xmlResponse, "AVAILABILITY", Util.escapeXML(String.valueOf(availability)));
			xmlResponse=Util.findReplace(xmlResponse, "SMTP_RESPTIME", Util.escapeXML(String.valueOf(smtpRespTime)));
			xmlResponse=Util.findReplace(xmlResponse, "SMTP_ID", Util.escapeXML(String.valueOf(smtpId)));
			xmlResponse=Util.findReplace(xmlResponse, "ERROR_CODE", Util.escapeXML(String.valueOf(errorCode)));
			xmlResponse=Util.findReplace(xmlResponse, "LOCATION_ID", Util.escapeXML(String.valueOf(locationId)));
			xmlResponse=Util.findReplace(xmlResponse, "RESOLVED_IP", Util.escapeXML(String.valueOf(resolvedip)));
			xmlResponse=Util.findReplace(xmlResponse, "ERROR_MSG", Util.escapeXML(errmsg));
			
			return xmlResponse;
		} catch (Exception e) {
			EUMLog.log(module,smtpId +" - "+popId+" : Exception occured in POP3DataCollector/getReponseInXml() :"+e);
			EUMLog.log(module,Util.getStackTrace(e));
			return null;
		}
	}
	
	/**
	 * The map holds only "xmlResponse", whose value is null if building the XML threw.
	 */
	public HashMap getReponseHashMap() {
		HashMap rep=new HashMap<String,String>();
		rep.put("xmlResponse", getResponseInXml());
		return rep;
	}
	
}
