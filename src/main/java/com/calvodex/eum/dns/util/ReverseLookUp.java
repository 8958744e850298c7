/*
 * Holds one reverse-lookup result as four strings, all null until their setters run; nothing here
 * checks or converts them, so the TTL stays text.
 */
package com.calvodex.eum.dns.util;

public class ReverseLookUp {
	
	/**
	 * Package-private, so classes in this package can set these without the setters.
	 */
	String ipAddress = null;
	String reverseLookUpAddress = null;
	String resolvedLookUpName = null;
	String ttl =null;
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public String getReverseLookUpAddress() {
		return reverseLookUpAddress;
	}
	public void setReverseLookUpAddress(String reverseLookUpAddress) {
		this.reverseLookUpAddress = reverseLookUpAddress;
	}
	public String getResolvedLookUpName() {
		return resolvedLookUpName;
	}
	public void setResolvedLookUpName(String resolvedLookUpName) {
		this.resolvedLookUpName = resolvedLookUpName;
	}
	public String getTtl() {
		return ttl;
	}
	public void setTtl(String ttl) {
		this.ttl = ttl;
	}
}
