/*
 * Holds what is gathered about one name server as plain strings, plus two growable lists of
 * resolved IPs and TTL values and a map of glue status. Fields are package-private, so code in the
 * same package can also read or set them without the accessors.
 */
package com.calvodex.eum.dns.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * pojo to store Namesever data
 *
 */
public class NameServer {

	String nameServerName = null;// handler server
	//NS servers are parent server 
	String nameserverIp = null;
	String nameServerStatus = null;
	String responseTime = null;
	ArrayList resolvedIps = null;
	ArrayList ttlValues = null;
	String glueIp = null;
	HashMap<String, String> glueStatus = null;
	
	/**
	 * Only the two lists are created here, so the add methods work at once; glueStatus and every
	 * string field stay null until set.
	 */
	public NameServer() {
		resolvedIps = new ArrayList();
		ttlValues = new ArrayList();
	}

	/**
	 * Returns the stored list itself, so changes a caller makes to it show up in this object.
	 */
	public ArrayList getResolvedIps() {
		return this.resolvedIps;
	}

	public void addResolvedIps(String ips) {
		this.resolvedIps.add(ips);
	}

	public ArrayList getTtlValues() {
		return ttlValues;
	}

	/**
	 * Values are appended separately from resolvedIps, so nothing in this class keeps the two
	 * lists the same length.
	 */
	public void addTtlValues(String ttlValue) {
		this.ttlValues.add(ttlValue);
	}

	public String getNameServerName() {
		return nameServerName;
	}

	public void setNameServerName(String nameServerName) {
		this.nameServerName = nameServerName;
	}

	public String getNameserverIp() {
		return nameserverIp;
	}

	public void setNameserverIp(String nameserverIp) {
		this.nameserverIp = nameserverIp;
	}

	public String getNameServerStatus() {
		return nameServerStatus;
	}

	public void setNameServerStatus(String nameServerStatus) {
		this.nameServerStatus = nameServerStatus;
	}

	public String getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(String responseTime) {
		this.responseTime = responseTime;
	}

	public String getGlueIp() {
		return glueIp;
	}

	public void setGlueIp(String glueIp) {
		this.glueIp = glueIp;
	}

	public HashMap<String, String> getGlueStatus() {
		return glueStatus;
	}

	public void setGlueStatus(HashMap<String, String> glueStatus) {
		this.glueStatus = glueStatus;
	}
}
