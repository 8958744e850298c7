package com.calvodex.eum.dns.util;

/**
 * Holds one SOA record result as strings; every field stays null until its setter is called.
 * The minimum TTL and status are stored but nothing reads them back.
 */
public class SOARecords {
	/**
	 * The refresh, retry, expire and TTL values are kept as the text received, with no unit
	 * conversion, so a caller that compares them must parse them first.
	 */
	String nameserver = null;
	String masterid = null;
	String serial = null;
	String refresh = null;
	String retry = null;
	String expire = null;
	/**
	 * minttl and ttl are separate fields. getTtl returns only the value given to setTtl.
	 */
	String minttl = null;
	String ttl = null;
	String resultStatus = null;

	public void setNameserver(String s) {
		nameserver = s;
	}

	public void setMasterid(String s) {
		masterid = s;
	}

	public void setSerial(String s) {
		serial = s;
	}

	public void setRefresh(String s) {
		refresh = s;
	}

	public void setRetry(String s) {
		retry = s;
	}

	public void setExpire(String s) {
		expire = s;
	}

	public void setMinttl(String s) {
		minttl = s;
	}

	public void setTtl(String s) {
		ttl = s;
	}

	public void setStatus(String s) {
		resultStatus = s;
	}

	public String getNameserver() {
		return nameserver;
	}

	public String getMasterid() {
		return masterid;
	}

	public String getSerial() {
		return serial;
	}

	public String getRefresh() {
		return refresh;
	}

	public String getRetry() {
		return retry;
	}

	public String getExpire() {
		return expire;
	}

	public String getTtl() {
		return ttl;
	}
}
