/*
 * Reads a MySQL slow query log line by line and normalizes each query line by replacing numbers
 * and quoted literals with placeholders. Entries that normalize to the same text are folded into
 * one SlowQueries object. Header lines starting with # supply the time and the query, lock and row
 * figures for the query lines after them, and use statements set the database. parse must run
 * first, because it fills slowLogList; the getTopN methods then sort that shared list in place and
 * copy out its first entries.
 */
package com.calvodex.eum.mysql.datacollection;

import com.calvodex.eum.util.EUMLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SlowQueryLogParser {

	private String logFilePath;
	/**
	 * Filled by parse with one entry per distinct normalized query; each getTopN call reorders it,
	 * so its order is whatever the last sort left.
	 */
	private List<SlowQueries> slowLogList = new ArrayList<SlowQueries>();
	
	public SlowQueryLogParser(String logFile) {
		this.logFilePath = logFile;
	}
	
	/**
	 * Parses the Slow Query Log file and stores all information in a hash map
	 * IMP : To be called before performing any of the other methods
	 * @return	true if parsed successfully or else false
	 */
	public boolean parse()
	{
		try
		{
			File logFile = new File(this.logFilePath);
			
			// A missing file returns false without logging; other failures reach the catch below.
			if (!logFile.exists()) return false;
			
			String line;
	        String[] ar;
	        long startTime = 0L, endTime = 0L;
	        
	        // Common fields
	        String query = null;
	        // These values persist across lines. Each query line takes its database from the
	        // latest use line and its figures from the latest # Time and # Query_time headers, or
	        // null and 0.0 if no such line came before it.
	        String database = null;
	        String lastExecutedTime = null;
	        
	        Double queryTime=0.0, lockTime=0.0, rowSent=0.0, rowExamined=0.0;
	        
	        startTime = System.currentTimeMillis();
	        
	        BufferedReader br = new BufferedReader(new FileReader(logFile));
	        
	        // Normalized query -> aggregated statistics
	        HashMap <String, SlowQueries> log = new HashMap<String, SlowQueries>();
		    
	        SlowQueries queries = new SlowQueries();
	        boolean add = false;
		    while ( ( line = br.readLine() ) != null )
		    {
		    	add = false;
		    	
		    	// Blank lines, server start banners, the column heading, commit, drop database and
		    	// SET timestamp lines carry no query and are skipped.
		    	if (
		    		line.trim().equals("") ||
		    		line.matches(".*Version.*started with.*|(?i:TCP.*Port:.*)|Time.*Id.*Command.*Argument.*|commit.*|drop database.*|SET.*timestamp.*") 
		    	   ) { }	
		    	else if ( line.matches("use.*") ) { database = line.replace("use ", "").replace(";", "").trim();	}
		    	else if ( line.matches("# Time:.*") )
	            {
		    		// Example: "# Time: 120101  10:00:00" becomes "120101,10:00:00" and then
		    		// "120101 10:00:00"; "# Time: 2012-01-01T10:00:00.123456Z" gives the same.
		    		ar = line.replaceAll("# Time: ([0-9.]+)\\s+([0-9.:]+).*", "$1,$2").replaceAll("# Time: [0-9]{2}([0-9]{2})-([0-9]{2})-([0-9]{2})T([0-9:]+).*", "$1$2$3,$4").split(",");
		    		// If the header matched neither pattern, split returns one element and ar[1]
		    		// throws; the outer catch then makes the whole parse return false.
		    		lastExecutedTime = ar[0] + " " + ar[1];
	            }
	            else if ( line.matches("# Query_time:.*") )
	            {	    
	            	// Gives Query_time, Lock_time, Rows_sent and Rows_examined in that order. For
	            	// example, "# Query_time: 2.5  Lock_time: 0.1 Rows_sent: 10  Rows_examined:
	            	// 500" gives 2.5, 0.1, 10.0 and 500.0. A header that does not fit leaves text
	            	// that parseDouble rejects, which ends the parse with false.
	            	ar = line.replaceAll("# Query_time: ([0-9.]+)\\s+Lock_time: ([0-9.]+)\\s+Rows_sent: ([0-9.]+)\\s+Rows_examined: ([0-9.]+).*", "$1,$2,$3,$4").split(",");
	            	queryTime	= Double.parseDouble(ar[0]);
	            	lockTime	= Double.parseDouble(ar[1]);
	            	rowSent		= Double.parseDouble(ar[2]);
	            	rowExamined	= Double.parseDouble(ar[3]);
	            }
	            else if ( line.matches("# User@Host:.*") )
	            {
	            	line.replaceAll("#? User\\@Host:\\s+(\\S+)\\s+\\@\\s+(\\S+).*", "$1,$2").split(",");
	            }
	            else if ( line.startsWith("#") )
	            {
	            	// Other header lines, such as MariaDB's "# Thread_id:" and "# Rows_affected:",
	            	// are not queries.
	            }
	            else
	            {
	            	// Normalize the query to get an idea of how often the same query has been executed
	            	line = line
	            			.replaceAll("\\b\\d+\\b", "N") // Replace all integers
	            			.replaceAll("\\b0x[0-9A-Fa-f]+\\b", "N") // Replace all hex values
	            			;
	            	
	            	// Example: WHERE id = 42 AND name = 'bob' becomes WHERE id = N AND name = 'S',
	            	// so executions that differ only in literals share one key. Every line that
	            	// reaches here is a query on its own, so each line of a multi-line query is
	            	// counted under its own key with the same header figures.
	            	line = line
	            			.replaceAll("''", "'S'")			// If multiple "'"s are found together
	            			.replaceAll("\"\"", "\"S\"")		// If multiple '"'s are found together
	            			.replaceAll("'([^']+)'", "'S'")		// Replace the values inside the '' with S
	            			.replaceAll("\"([^\"]+)\"", "\"S\"")	// Replace the values inside the "" with S
	            			;
	            	
	            					
	            	query = line;
	                add = true;
	            }
		    	
		    	if(add)
		    	{
		    		// The key is trimmed, so lines that differ only in leading or trailing spaces
		    		// merge into one entry.
		    		if (log.containsKey(query.trim()))
		    		{
		    			queries = log.get(query.trim());
		    			
		    			// Each repeat adds this entry's figures to the totals. The database keeps
		    			// its value from the first occurrence, while the time moves to the latest
		    			// one.
		    			queries.setCount(queries.getCount()+1);
		    			queries.setQueryTime(queries.getQueryTime() + queryTime);
		    			queries.setLockTime(queries.getLockTime() + lockTime);
		    			queries.setRowSent(queries.getRowSent() + rowSent);
		    			queries.setRowExamined(queries.getRowExamined() + rowExamined);
		    			queries.setLastExecutedTime(lastExecutedTime);
		    		}
		    		else
		    		{
		    			queries = new SlowQueries();
		    			
		    			queries.setCount(1);
		    			queries.setQueryTime(queryTime);
		    			queries.setLockTime(lockTime);
		    			queries.setRowSent(rowSent);
		    			queries.setRowExamined(rowExamined);
		    			queries.setDatabase(database);
		    			queries.setLastExecutedTime(lastExecutedTime);
		    			
		    			log.put(query.trim(), queries);
		    		}
		    	}
		    }		    
		    br.close();
		    
		    // Rough size estimate of 32 bytes per entry plus 64, in whole kilobytes: 100 entries
		    // give (3200+64)/1024 = 3.
		    EUMLog.log("SlowQueryLogParser", "Parse :  HashMap Size = " + (((32 * log.size()) + 64)/1024) + " kb");
		    
		    SlowQueries sQ = null;
		    for (Map.Entry<String,SlowQueries> entry : log.entrySet())
	    	{
		    	sQ = entry.getValue();
		    	
		    	// count is at least 1 for every entry, so these divisions are defined; 3 runs
		    	// totalling 4.5 s give an average of 1.5.
		    	sQ.setAvgQueryTime(sQ.getQueryTime() / sQ.getCount());
		    	sQ.setAvgLockTime(sQ.getLockTime() / sQ.getCount());
		    	sQ.setAvgRowSent(sQ.getRowSent() / sQ.getCount());
		    	sQ.setAvgRowExamined(sQ.getRowExamined() / sQ.getCount());
		    	sQ.setQuery(entry.getKey());
		    	
		    	// slowLogList is never cleared, so calling parse again appends a second set of
		    	// objects.
		    	slowLogList.add(sQ);
	    	}
		    
		    endTime = System.currentTimeMillis();
		    
		    EUMLog.log("SlowQueryLogParser", "Parse : Time taken to parse the log file : " + (endTime-startTime) + " ms");
		    
		    return true;
		}
		catch(Exception e)
		{
			// Any exception, such as a malformed header, is logged without its details and makes
			// parse return false.
			EUMLog.log("SlowQueryLogParser", "Parse : Some Error Occurred while parsing error file");
		}
		
		return false;
	}
	
	/**
	 * Sorts the shared list by count, largest first, and returns up to limit of the same objects.
	 * A limit of 0 or less, or a call before parse, gives an empty list.
	 */
	public List<SlowQueries> getTopNQueryByCount(int limit)
	{
		List<SlowQueries> result = new ArrayList<SlowQueries>();
		
		Collections.sort(slowLogList);
		
		for (int i=0; i<limit && i<slowLogList.size(); i++) result.add(slowLogList.get(i));
    	
    	return result;
	}
	
	public List<SlowQueries> getTopNQueryByAvgQueryTime(int limit)
	{
		List<SlowQueries> result = new ArrayList<SlowQueries>();
		
		// Sorting in place also changes the order that later calls start from.
		Collections.sort(slowLogList, new SlowQueries.OrderByAvgQueryTime());
		
		for (int i=0; i<limit && i<slowLogList.size(); i++) result.add(slowLogList.get(i));
    	
    	return result;
	}
	
	/**
	 * Ranks by average lock time, not by the total.
	 */
	public List<SlowQueries> getTopNQueryByLockTime(int limit)
	{
		List<SlowQueries> result = new ArrayList<SlowQueries>();
		
		Collections.sort(slowLogList, new SlowQueries.OrderByAvgLockTime());
		
		for (int i=0; i<limit && i<slowLogList.size(); i++) result.add(slowLogList.get(i));
    	
    	return result;
	}
	
	/**
	 * Ranks by average rows sent. Collections.sort is stable, so entries with equal averages keep
	 * their order from the previous sort.
	 */
	public List<SlowQueries> getTopNQueryByRowSent(int limit)
	{
		List<SlowQueries> result = new ArrayList<SlowQueries>();
		
		Collections.sort(slowLogList, new SlowQueries.OrderByAvgRowSent());
		
		for (int i=0; i<limit && i<slowLogList.size(); i++) result.add(slowLogList.get(i));
    	
    	return result;
	}
		
}
