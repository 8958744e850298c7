package com.calvodex.eum.dns.util;

/**
 * Holds one record line a name server returned for the domain (host, TTL, class, type and
 * target) as strings; every field stays null until its setter is called.
 */
public class Records {
	/**
	 * Values pass through the setters and getters unchanged. A getter returns null for a field
	 * never set. classType and recordType are free text, not checked against DNS types.
	 */
	String hostname = null;
	String ttlValue = null;
	String classType = null;
	String recordType = null;
	String target = null;

	public void setHostname(String s) {
		hostname = s;
	}

	public void setTtlValue(String s) {
		ttlValue = s;
	}

	public void setClassType(String s) {
		classType = s;
	}

	public void setRecordType(String s) {
		recordType = s;
	}

	public void setTarget(String s) {
		target = s;
	}

	public String getHostname() {
		return hostname;
	}

	public String getTtlValue() {
		return ttlValue;
	}

	public String getClassType() {
		return classType;
	}

	public String getRecordType() {
		return recordType;
	}

	public String getTarget() {
		return target;
	}
}
