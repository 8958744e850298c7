package com.calvodex.eum.dns.util;

/**
 * Holds one NS record result (name server name and its address) as strings; every field stays
 * null until its setter is called. DNSUtil only fills it, nothing reads it back.
 */
public class NSRecords {
	/**
	 * Values are stored exactly as passed, with no parsing or checks; null is accepted for every
	 * field.
	 */
	String ttl = null;
	String resultStatus = null;
	String nameServerName = null;
	String nameServerIp = null;

	public void setTtl(String s) {
		ttl = s;
	}

	public void setStatus(String s) {
		resultStatus = s;
	}

	public void setNameServerName(String s) {
		nameServerName = s;
	}

	public void setNameServerIp(String s) {
		nameServerIp = s;
	}
}
