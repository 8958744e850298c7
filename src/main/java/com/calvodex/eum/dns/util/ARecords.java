/*
 * Holds one A record result as strings: a TTL, an IP address and a status, each null until its
 * setter is called.
 */
package com.calvodex.eum.dns.util;

public class ARecords {
    String ttl = null;
    String ip = null;
    String resultStatus = null;
    
    public void setTtl(String s) {
    	ttl = s;
    }
    
    public void setIp(String s) {
    	ip = s;
    }
    
    public void setStatus(String s) {
    	resultStatus = s;
    }
    
    public String getTtl() {
    	return ttl;
    }
    
    public String getIp() {
    	return ip;
    }
     
    public String getStatus() {
    	return resultStatus;
    }
}
