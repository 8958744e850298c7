/*
 * Runs a traceroute to a configured host through a shell script under eum.home and reports the
 * result as a single-element XML document. startDatacollection fills the per-run fields from the
 * config and runs the script. It then masks private IPv4 addresses in the output, turns newlines
 * into <BR> and builds the XML from those fields. The fields persist on the instance, so each run
 * overwrites the values left by the previous one.
 */
package com.calvodex.eum.traceroute.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;

public class TraceRouteDataCollector implements DataCollectorInterface{

	String module="COMMONDC";
	
	private String domainName="";
	private Long traceRouteId=0L;
	private Long locationId=0L;
	private String traceRouteOutput="";
	private int errorcode=0;
	/**
	 * Neither availability nor errorcode is changed in this class, so every report carries
	 * availability 1 and error code 0.
	 */
	private int availability=1;
	private String xmlResponse=null;
	/**
	 * These are kept as strings because they go straight into the script's argument list.
	 * setConfDetails replaces these defaults even when the config lacks the key, which then passes
	 * the text null.
	 */
	private String probes = "3";
	private String packetSize="40";
	private long collectionTime=0;
	private boolean useIPv6 = false;
	
	@Override
	public HashMap startDatacollection(Hashtable config) {
		collectionTime=System.currentTimeMillis();
		setConfDetails(config);
		String scriptPath = System.getProperty("eum.home") + File.separator + "site24x7scripts" + File.separator + "executeTraceroute.sh";
		// The arguments are, in order, the script, probe count, target host and packet size;
		// use_ipv6 is appended as a fifth only when requested.
		String[] parameters = new String[]{scriptPath,String.valueOf(probes),domainName,String.valueOf(packetSize)};
		if (useIPv6) {
			parameters = (String[]) ArrayUtils.add(parameters, "use_ipv6");
		}
		// A null result from getCmdExecutorOutput becomes an empty string, so the XML still gets a
		// value.
		traceRouteOutput = getCmdExecutorOutput(parameters);
		if(traceRouteOutput!=null)
			traceRouteOutput=traceRouteOutput.replaceAll("\n", "<BR>");
		else
			traceRouteOutput="";
		
		return getReponseInMap();
	}

	/**
	 * This method make call to cmdExecutor class to execute command and return output
	 * with private hop addresses masked.
	 * @return Output of the command being executed.
	 * @see #startDatacollection(Hashtable)
	 * @see CmdExecutor#executeTask()
	 */
	private String getCmdExecutorOutput(String[] params) {
		// Runs the script and masks private hops in its output, returning null when the process
		// gives no formatted output.
		CmdExecutor cmdExe = new CmdExecutor(params,true,traceRouteId);
		CMDProcess cmdProcess = cmdExe.executeTask();
		String output="";
		output=cmdProcess.getFormattedOutput();
		EUMLog.log(module,"TraceRouteId - "+traceRouteId+". XML Response from Loc("+locationId+") : "+xmlResponse);
		if(output!=null){
			output=excludeInternalHops(output);
			return output;
		}
		return null;
	}

	private void setConfDetails(Hashtable config) {
		// mid must be a decimal string, or Long.parseLong throws and the run stops before the
		// script starts.
		traceRouteId=Long.parseLong((String)config.get("mid"));
		domainName=(String)config.get("a");
		probes=(String)config.get("probes");
		packetSize=(String)config.get("packetSize");
		// Boolean.valueOf is true only for the text true in any case, so a missing or different
		// value leaves IPv6 off.
		useIPv6 = Boolean.valueOf(Util.getProperty(config, "use_ipv6", String.valueOf(Boolean.FALSE)));
	}

	private HashMap getReponseInMap() {
		HashMap dcResults=new HashMap();
		dcResults.put("xmlResponse", getResponseInXml());
		return dcResults;
	}
	
	private String excludeInternalHops(String op){
		if(op==null){
			return null;
		}
		String Private_regex[]={
				"\\b192\\.168\\.([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\\.([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\\b",
				"\\b172\\.(1[6-9]|2[0-9]|3[0-1])\\.([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\\.([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\\b",
				"\\b10\\.([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\\.([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\\.([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\\b"
				};
		
		for(int i=0;i<Private_regex.length;i++){
			op=replacePattern(Private_regex[i], op,"Internal");
		}
		return op;
	}
	
	private String replacePattern(String p,String target,String patternReplacement){
		// The pattern is compiled on every call; if replaceAll throws IllegalStateException,
		// target is returned unchanged.
		Pattern pattern = Pattern.compile(p);
		
		Matcher m = pattern.matcher(target);
		try {
		target = m.replaceAll(patternReplacement);
		}catch(IllegalStateException e) {
			e.printStackTrace();
		}
		return target;
	}

	public String getResponseInXml() {
		// The template holds placeholder words that are swapped below for XML-escaped field
		// values; ct is inserted directly because it is a number.
		xmlResponse="<?xml version=\"1.0\" standalone=\"no\"?>\n<DC mid=\"URLID_VALUE\" "+
					"availability=\"AVAILABILITY\" "+
					"tracerouteoutput=\"TRACEROUTE_OUTPUT\" "+
					"error_code=\"ERROR_CODE\" location_Id=\"LOCATION_ID\""+
					" ct=\""+collectionTime+"\" "+
					">"+
					"\n</DC>";
		
		xmlResponse=Util.findReplace(xmlResponse,"URLID_VALUE",Util.escapeXML(String.valueOf(traceRouteId)));
		xmlResponse=Util.findReplace(xmlResponse,"AVAILABILITY",Util.escapeXML(String.valueOf(availability)));
		// The traceroute text, including its <BR> markers, ends up inside an attribute value, so
		// it is escaped like the other values.
		xmlResponse=Util.findReplace(xmlResponse,"TRACEROUTE_OUTPUT",Util.escapeXML(String.valueOf(traceRouteOutput)));
		xmlResponse=Util.findReplace(xmlResponse,"ERROR_CODE",Util.escapeXML(String.valueOf(errorcode)));
		xmlResponse=Util.findReplace(xmlResponse,"LOCATION_ID",Util.escapeXML(String.valueOf(locationId)));
		EUMLog.log(module,"TraceRouteId - "+traceRouteId+". XML Response from Loc("+locationId+") : "+xmlResponse);
		return xmlResponse;
	}

}
