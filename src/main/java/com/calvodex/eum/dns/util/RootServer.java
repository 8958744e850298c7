/*
 * Holds one root server's name, IP and response time, a list of name servers under it, and an
 * integer traversal status. The string fields start empty rather than null, so getters return ""
 * before any setter runs.
 */
package com.calvodex.eum.dns.util;

import java.util.ArrayList;

/**
 * pojo class to store list of rootservers its corresponing parent nameservers and its ips
 *
 */
public class RootServer {
	String rootServersName = null;
	ArrayList namespaceServers = null;
	String responseTime = null;
	String rootServerIp = null;
	int traversalStatus = 0;

	public RootServer() {
		rootServersName = new String();
		namespaceServers = new ArrayList();
		responseTime = new String();
		rootServerIp = new String();
	}

	public void setRootServerName(String rootServer) {
		this.rootServersName = rootServer;
	}

	/**
	 * Each call appends one entry rather than replacing the list, so calls with "a" then "b" leave
	 * both.
	 */
	public void setNameSpaceServers(String namespaceServers) {
		this.namespaceServers.add(namespaceServers);
	}

	public void setResponseTime(String responseTime) {
		this.responseTime = responseTime;
	}

	public void setRootServerIp(String rootServerIp) {
		this.rootServerIp = rootServerIp;
	}

	/**
	 * Returns the single value last given to setRootServerIp.
	 */
	public String getRootServerIps() {
		return rootServerIp;
	}

	public String getRootServersName() {
		return rootServersName;
	}

	public ArrayList getNameSpaceServers() {
		return namespaceServers;
	}

	public String getResponseTime() {
		return responseTime;
	}

	public int getTraversalStatus() {
		return traversalStatus;
	}

	public void setTraversalStatus(int traversalStatus) {
		this.traversalStatus = traversalStatus;
	}
}
