/*
 * Gathers the results of a DNS check into one report, with a list per record or server kind plus
 * an overall glue status. The constructor creates every list empty, so each add method can append
 * at once. Each getter returns the live list rather than a copy, so changes made through it show
 * in the report. The lists keep insertion order and accept duplicates.
 */
package com.calvodex.eum.dns.util;

import java.util.ArrayList;

public class DNSReport {
	
	public ArrayList<RootServer> rootServerRecords = null;
	public ArrayList<ARecords> aRecords = null;
	/**
	 * Untyped list with no accessor in this class, so callers use the public field directly.
	 */
	public ArrayList notMatchingServers = null;
	public ArrayList<NSRecords> nSRecord = null;
	public ArrayList<MXRecords> mXRecord = null;
	public ArrayList<SOARecords> sOARecord = null;
	public ArrayList<NameServer> nameserver = null;
	public ArrayList<ReverseLookUp> reverseLookUp = null;
	public ArrayList<NSRecordsList> domainAnalysis = null;
	/**
	 * Starts as OK; setOverallGlueStatus may replace it with any string, null included.
	 */
	public String overallGlueStatus = "OK";

	/**
	 * @return the overallGlueStatus
	 */
	public String getOverallGlueStatus() {
		return overallGlueStatus;
	}

	/**
	 * @param overallGlueStatus the overallGlueStatus to set
	 */
	public void setOverallGlueStatus(String overallGlueStatus) {
		this.overallGlueStatus = overallGlueStatus;
	}

	/**
	 * The fields start null, so without this step every add method would throw
	 * NullPointerException.
	 */
	public DNSReport() {
		rootServerRecords = new ArrayList<RootServer>();
		notMatchingServers = new ArrayList();
		aRecords = new ArrayList<ARecords>();
		nSRecord = new ArrayList<NSRecords>();
		mXRecord = new ArrayList<MXRecords>();
		sOARecord = new ArrayList<SOARecords>();
		nameserver = new ArrayList<NameServer>();
		reverseLookUp = new ArrayList<ReverseLookUp>();
		domainAnalysis = new ArrayList<NSRecordsList>();
	}
	
	public ArrayList<NSRecordsList> getDomainAnalysis() {
		return domainAnalysis;
	}
	
	public void addDomainAnalysis(NSRecordsList  domain) {
		domainAnalysis.add(domain);
	}
	
	public ArrayList<ReverseLookUp> getReverseLookUp() {
		return reverseLookUp;
	}

	/**
	 * this. is needed here because the parameter shadows the field of the same name; the other add
	 * methods do the same.
	 */
	public void addReverseLookUp(ReverseLookUp reverseLookUp) {
		this.reverseLookUp.add(reverseLookUp);
	}
	
	/**
	 * Appends to the same list that getNameServer returns.
	 */
	public void addNameServer(NameServer nsPerformance) {
		nameserver.add(nsPerformance);
	}
	
	public ArrayList<NameServer> getNameServer() {
		return nameserver;
	}
	
	public ArrayList<NSRecords> getNSRecord() {
		return nSRecord;
	}
	
	public void addNSRecord(NSRecords nSRecord) {
		this.nSRecord.add(nSRecord);
	}
	
	public ArrayList<MXRecords> getMXRecord() {
		return mXRecord;
	}
	
	public void addMXRecord(MXRecords mXRecord) {
		this.mXRecord.add(mXRecord);
	}
	
	public ArrayList<SOARecords> getSOARecord() {
		return sOARecord;
	}
	
	public void addSOARecord(SOARecords sOARecord) {
		this.sOARecord.add(sOARecord);
	}
	
	public void addARecords(ARecords aRecords) {
		this.aRecords.add(aRecords);
	}
	
	public ArrayList<ARecords> getARecords() {
		return aRecords;
	}
	
	public void addRootServerRecords(RootServer rootServerRecord) {
		rootServerRecords.add(rootServerRecord);
	}
	
	
	public ArrayList<RootServer> getRootServerRecords() {
		return rootServerRecords;
	}

}
