/*
 * Holds the records that DNSUtil.parseRecords parsed from one name server's domain-analysis block,
 * together with that server's name.
 */
package com.calvodex.eum.dns.util;

import java.util.ArrayList;

public class NSRecordsList {
	String nameservername = null;
	ArrayList<Records> recordTypes = null;
	public String getNameservername() {
		return nameservername;
	}
	public void setNameservername(String nameservername) {
		this.nameservername = nameservername;
	}
	public ArrayList<Records> getRecordTypes() {
		return recordTypes;
	}
	public void setRecordTypes(ArrayList<Records> recordTypes) {
		this.recordTypes = recordTypes;
	}
	
}
