package com.calvodex.eum.dns.util;

/**
 * Holds one MX record result (mail server, its address and priority) as strings; every field
 * stays null until its setter is called. DNSUtil only fills it, nothing reads it back.
 */
public class MXRecords {
	/**
	 * Values are stored exactly as passed, with no parsing or checks, so a TTL or priority that is
	 * not numeric is kept as is.
	 */
	String ttl = null;
	String resultStatus = null;
	String mxServerName = null;
	String mxServerIp = null;
	String priority = null;

	public void setTtl(String s) {
		ttl = s;
	}

	public void setStatus(String s) {
		resultStatus = s;
	}

	public void setMxServerName(String s) {
		mxServerName = s;
	}

	public void setMxServerIp(String s) {
		mxServerIp = s;
	}

	public void setPriority(String s) {
		priority = s;
	}
}
