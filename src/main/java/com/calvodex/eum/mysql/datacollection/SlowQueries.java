/*
 * Holds the aggregated figures for one normalized slow query: how often it ran, summed and
 * averaged times and row counts, its database and the last time it was seen. SlowQueryLogParser
 * fills the totals while reading the log, then sets the averages and the query text, and then
 * sorts lists of these objects. The natural order and the nested comparators all sort largest
 * value first.
 */
package com.calvodex.eum.mysql.datacollection;

import java.util.Comparator;
import java.util.List;

public class SlowQueries implements Comparable<SlowQueries> {

	/**
	 * Number of log entries folded into this object; it is at least 1 once the parser creates the
	 * object, and it is the divisor for every average.
	 */
	private Integer count;
	/**
	 * queryTime is the sum over all executions and avgQueryTime is that sum divided by count; the
	 * fields below split into a total and an average in the same way.
	 */
	private Double queryTime, avgQueryTime;
	private Double lockTime, avgLockTime;
	private Double rowSent, avgRowSent;
	private Double rowExamined, avgRowExamined;
	private String query;
	private String database;	
	private String lastExecutedTime;
	private List<String> users;
	private List<String> hosts;
	
	public Integer getCount() {
		return count;
	}
	public void setCount(Integer count) {
		this.count = count;
	}
	public Double getQueryTime() {
		return queryTime;
	}
	public void setQueryTime(Double queryTime) {
		this.queryTime = queryTime;
	}
	public Double getAvgQueryTime() {
		return avgQueryTime;
	}
	public void setAvgQueryTime(Double avgQueryTime) {
		this.avgQueryTime = avgQueryTime;
	}
	public Double getLockTime() {
		return lockTime;
	}
	public void setLockTime(Double lockTime) {
		this.lockTime = lockTime;
	}
	public Double getAvgLockTime() {
		return avgLockTime;
	}
	public void setAvgLockTime(Double avgLockTime) {
		this.avgLockTime = avgLockTime;
	}
	public Double getRowSent() {
		return rowSent;
	}
	public void setRowSent(Double rowSent) {
		this.rowSent = rowSent;
	}
	public Double getAvgRowSent() {
		return avgRowSent;
	}
	public void setAvgRowSent(Double avgRowSent) {
		this.avgRowSent = avgRowSent;
	}
	public Double getRowExamined() {
		return rowExamined;
	}
	public void setRowExamined(Double rowExamined) {
		this.rowExamined = rowExamined;
	}
	public Double getAvgRowExamined() {
		return avgRowExamined;
	}
	public void setAvgRowExamined(Double avgRowExamined) {
		this.avgRowExamined = avgRowExamined;
	}
	public String getQuery() {
		return query;
	}
	public void setQuery(String query) {
		this.query = query;
	}
	public String getDatabase() {
		return database;
	}
	public void setDatabase(String database) {
		this.database = database;
	}
	public String getLastExecutedTime() {
		return lastExecutedTime;
	}
	public void setLastExecutedTime(String lastExecutedTime) {
		this.lastExecutedTime = lastExecutedTime;
	}
	public List<String> getUsers() {
		return users;
	}
	public void setUsers(List<String> users) {
		this.users = users;
	}
	public List<String> getHosts() {
		return hosts;
	}
	public void setHosts(List<String> hosts) {
		this.hosts = hosts;
	}
	
	public static class OrderByAvgQueryTime implements Comparator<SlowQueries> {
		@Override
		public int compare(SlowQueries o1, SlowQueries o2) {
			// Returns 1 when o1 has the smaller average, so larger averages sort first; averages
			// 2.5 and 0.4 put the 2.5 entry ahead. Both values are unboxed, so an object whose
			// average was never set throws NullPointerException here.
			return (o1.avgQueryTime < o2.avgQueryTime ? 1 : (o1.avgQueryTime > o2.avgQueryTime ? -1 : 0));
		}
	}
	
	public static class OrderByAvgLockTime implements Comparator<SlowQueries> {
		@Override
		public int compare(SlowQueries o1, SlowQueries o2) {
			return (o1.avgLockTime < o2.avgLockTime ? 1 : (o1.avgLockTime > o2.avgLockTime ? -1 : 0));
		}
	}
	
	public static class OrderByAvgRowSent implements Comparator<SlowQueries> {
		@Override
		public int compare(SlowQueries o1, SlowQueries o2) {
			return (o1.avgRowSent < o2.avgRowSent ? 1 : (o1.avgRowSent > o2.avgRowSent ? -1 : 0));
		}
	}
	
	/**
	 * Unlike the other comparators, this one orders by the total rowExamined, not by
	 * avgRowExamined, still largest first.
	 */
	public static class OrderByRowExamined implements Comparator<SlowQueries> {
		@Override
		public int compare(SlowQueries o1, SlowQueries o2) {
			return (o1.rowExamined < o2.rowExamined ? 1 : (o1.rowExamined > o2.rowExamined ? -1 : 0));
		}
	}

	/**
	 * Natural order is by count, descending: counts 5 and 2 give -1 for the 5, so after
	 * Collections.sort the most frequent query comes first.
	 */
	@Override
	public int compareTo(SlowQueries o) {
		return ( this.count < o.count ? 1 : (this.count > o.count ? -1 : 0) );
	}
	
	/**
	 * Returns the normalized query text, which stays null until the parser calls setQuery.
	 */
	@Override
	public String toString() {
		return query;
	}
}
