/*
 * Holds incoming reports in a shared in-memory map keyed by report id and drains them per host as
 * XML documents wrapped in an APP root. Callers add reports with updateReport, then read them
 * singly with getReport or in bulk with getReportForHost or getReportForHostinArray; every read
 * path removes what it returns. The bulk paths select keys by the prefix app + "_" + host and keep
 * each report only from its first "<DC", "<RESULTS" or "<Url" tag. saveReportData writes a
 * finished document to a single-entry zip under eum.home/report, pruning that directory first, and
 * the remaining methods inspect that directory for pending zips.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.comparator.NameFileComparator;

public class ReportCollector {

	/**
	 * Eagerly created single instance; all state is static, so the instance carries nothing of its
	 * own.
	 */
	private static ReportCollector rp = new ReportCollector();
	/**
	 * Shared store of report id to report text, read and drained from several threads; the bulk
	 * readers are synchronized against each other but not against updateReport.
	 */
	private static ConcurrentHashMap<String, String> idVsReport = new ConcurrentHashMap<String, String>();
    
	/**
	 * Byte budget per APP chunk in getReportForHostinArray, measured with the platform default
	 * charset.
	 */
	private static final int MAX_REPORT_SIZE = 40000;
	
	/**
	 * MessageFormat pattern whose {0} receives the concatenated report fragments.
	 */
	private static final String REPORT_DATA_XML_PATTERN = "<?xml version=\"1.0\" standalone=\"no\"?><APP>{0}</APP>";
	
	public static ReportCollector getInstance() {

		return rp;
	}

	public static void updateReport(String id, String report) {

		com.calvodex.eum.util.EUMLog.log(
				"AGENT",
				"[ ReportCollector ] [ Report Received for " + id + "]");
		// A repeated id is stored under id + "-" + current millis so the earlier report is kept;
		// the suffixed key still matches host-prefix lookups but not getReport's exact lookup.
		if (idVsReport.containsKey(id)) {
			idVsReport.put(id + "-" + System.currentTimeMillis(), report);
		} else {
			idVsReport.put(id, report);
		}
	}

	public static String getReport(String id) {

		// Removing rather than reading makes each report retrievable once; a second call returns
		// the placeholder text.
		String value = idVsReport.remove(id);
		return value == null ? "REPORT NOT AVAILABLE" : value;
	}

	public static boolean isReportAvailable(String id) {
		return idVsReport.containsKey(id);
	}

	public static synchronized ArrayList<String>  getReportForHostinArray(String app, String hp) {
		// Keys are matched by this prefix, e.g. app "web" and hp "host1" give "web_host1".
		hp = app + "_" + hp;

		ArrayList<String> reportXMLDataList = new ArrayList();
		// Works from a snapshot of the keys, so reports added while this runs wait for a later
		// call.
		List<String> idVsReportKeys = new ArrayList<String>(idVsReport.keySet());
		
		try {
			int reportSize = 0;
			StringBuilder reportXMLData = new StringBuilder();
			// Index 0 is only advanced when a key is consumed or skipped; a key that did not fit
			// is left at the head and is retried against an empty chunk.
			while(idVsReportKeys.size() != 0)
			{
				String id = idVsReportKeys.get(0);
				if (id.startsWith(hp)) {
					String temp = idVsReport.get(id);
					if (temp.indexOf("<DC") > -1) {
						temp = temp.substring(temp.indexOf("<DC"));
					} else if (temp.indexOf("<RESULTS") > -1) {
						temp = temp.substring(temp.indexOf("<RESULTS"));
					} else if (temp.indexOf("<Url") > -1) {
						temp = temp.substring(temp.indexOf("<Url"));
					}
					int tempSize = temp.getBytes().length;
					// Example: reports of 30000 and 20000 bytes; the first is appended, the second
					// would make 50000 > 40000, so chunk one is flushed, the second is retried and
					// goes into chunk two, and the tail flush below emits it.
					if(reportSize+tempSize > MAX_REPORT_SIZE)
					{
						
						// A single report larger than the budget is emitted on its own as an
						// oversized chunk and consumed, so the loop cannot stall on it.
						if(reportSize == 0){
							reportXMLData.append(temp);
							idVsReport.remove(idVsReportKeys.remove(0));	
						}
						reportXMLDataList.add(MessageFormat.format(REPORT_DATA_XML_PATTERN,reportXMLData.toString()));
						EUMLog.log("UPLOAD", "reportXMLData of size: "+((reportSize==0)?tempSize:reportSize)/1000+" KB being added to reportXMLDataList. Current list size: "+reportXMLDataList.size());
						reportXMLData = new StringBuilder();
						reportSize=0;
					}
					else {
						reportXMLData.append(temp);
						reportSize += tempSize;
						idVsReport.remove(idVsReportKeys.remove(0));
					}
				} else {
					// report belongs to another host, skip it
					idVsReportKeys.remove(0);
				}
			}
			// Emits the last partial chunk; with no matching reports the list comes back empty.
			if(reportXMLData.length() != 0)
			{
				reportXMLDataList.add(MessageFormat.format(REPORT_DATA_XML_PATTERN, reportXMLData.toString()));
			}
		}
		catch (Exception e) {
			EUMLog.log("UPLOAD", Util.getStackTrace(e));
		}
		
		EUMLog.log("UPLOAD","final reportXMLDataList size: "+reportXMLDataList.size());
		return reportXMLDataList;
	}
	
	public static synchronized String getReportForHost(String app, String hp) {

		String reportXMLData = "";
		ArrayList<String> listToRemove = new ArrayList();
		boolean reportAvail = false;
		try {
			hp = app + "_" + hp;
			Set<String> st = idVsReport.keySet();
			Iterator<String> itr = st.iterator();
			// Iteration over the live key set is weakly consistent, so reports added meanwhile may
			// or may not be included; they stay in the map if not collected.
			while(itr.hasNext()) {
				try{
					String id = itr.next();
					if (id.startsWith(hp)) {
						reportAvail = true;
						// Appending "" turns a value removed by another thread into the text
						// "null" instead of failing.
						String temp = idVsReport.get(id)+"";
						listToRemove.add(id);
						if (temp.indexOf("<DC") > -1) {
							temp = temp.substring(temp.indexOf("<DC"));
						} else if (temp.indexOf("<RESULTS") > -1) {
							temp = temp.substring(temp.indexOf("<RESULTS"));
						} else if (temp.indexOf("<Url") > -1) {
							temp = temp.substring(temp.indexOf("<Url"));
						}
						reportXMLData = reportXMLData + temp;
					}
				}
				catch(Exception e1){
					EUMLog.log("AGENT", Util.getStackTrace(e1));
				}
			}
			reportXMLData = "<?xml version=\"1.0\" standalone=\"no\"?>" + "<APP>"
					+ reportXMLData + "</APP>";

			EUMLog.log("AGENT", "Report for " + hp + " Available -\n "
					+ reportXMLData + "\n");

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				EUMLog.log("AGENT", "Reports from Mem to Server (remove from cache)=> "+ listToRemove + " Total count : " + listToRemove.size());
				idVsReport.keySet().removeAll(listToRemove);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Returns an empty string, not an empty APP document, when no key matched.
		if (reportAvail) {
			return reportXMLData;
		}

		return "";
	}

	public static String saveReportData(String xmlContent, boolean isSendImmediate) {
		// Builds eum.home/report/[shutdown_]s24_<nanoTime>.zip; the shutdown_ prefix marks files
		// that the zip filter and isReportsAvailable ignore.
		String zip = new StringBuilder(System.getProperty("eum.home")).append(File.separator).append("report").append(File.separator).append(isSendImmediate ? "shutdown_" : "")
				.append("s24_").append(System.nanoTime()).append(".zip").toString();
		EUMLog.log("UPLOAD", "[ ReportCollector ] [ saveReportData ] - immediatesending : "+isSendImmediate +" : zip : "+zip);
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		try{
			File report = new File(zip);
			if(!report.getParentFile().exists()){
				report.getParentFile().mkdir();
			}
			// Pruning runs before the new file is created, so at most one old file is dropped per
			// save.
			checkandDeleteReports(report.getParentFile());
			fos= new FileOutputStream(zip);
			zos = new ZipOutputStream(fos);
			String name = report.getName();
     		// The single entry is named after the zip file minus its ".zip" extension.
     		ZipEntry zipEntry = new ZipEntry(name.substring(0, name.lastIndexOf('.')));
     		zos.putNextEntry(zipEntry);
     		zos.write(xmlContent.getBytes());
     		zos.closeEntry();
		}
		catch(FileNotFoundException e){
			EUMLog.log("UPLOAD", "FileNotFoundException while saveReportData");
			e.printStackTrace();
		}
		catch(IOException io){
			EUMLog.log("UPLOAD", "IOException while saveReportData");
			io.printStackTrace();
		}
		finally{
			try {
				if (zos != null) {
					zos.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				EUMLog.log("UPLOAD", "IOException in saveReportData while closing Output Streams");
				e.printStackTrace();
			}
		}
		// The path is returned whether or not the write succeeded, so callers cannot tell from it
		// alone.
		return zip;
	}
	
	private static void checkandDeleteReports(File file) {
        try {
            // Only acts when the directory holds more than 500 entries, and then deletes just the
            // first entry in name order.
            if(file.list().length >500) {
            NameFileComparator comparator = new NameFileComparator();
            File[] files = file.listFiles();
            files=comparator.sort(files);
            File fileName = files[0];
            EUMLog.log("UPLOAD","File to be deleted ------>"+fileName);
            ProbeUpdator.deleteIfFileExists(fileName.toString());
        }
        }
        catch(Exception e) {
            EUMLog.log("UPLOAD","Exception while deleting report file");
        }

    }
	
	/**
	 * Lists "report" relative to the working directory but returns the first regular, non-shutdown
	 * zip found as a path under eum.home; returns "" when none exists or on error.
	 */
	public static String getReportFileName(){
		String failedFile = "";
		try {
			File file = new File("."+File.separator+"report");
			if(file.exists()){
				File [] listOfFiles = file.listFiles(zipFilter);
				for (int i = 0; i < listOfFiles.length; i++) {
					if (listOfFiles[i].isFile()) {
				    	failedFile = listOfFiles[i].getName();
				    	if(!failedFile.isEmpty()){
				    		return System.getProperty("eum.home")+File.separator+"report"+File.separator+failedFile;
				    	}
				    }
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return failedFile;
	}
	
	/**
	 * True when the working-directory report folder holds any entry, zip or not, whose name does
	 * not start with "shutdown".
	 */
	public static boolean isReportsAvailable(){
		try {
			File file = new File("."+File.separator+"report");
			if(file.exists()){
				for(String fname : file.list()){
					if(!fname.startsWith("shutdown")){
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	
	/**
	 * Accepts names containing ".zip" in any letter case, except those starting with "shutdown".
	 */
	static FilenameFilter zipFilter = new FilenameFilter() {
	    @Override
	    public boolean accept(File dir, String name) {
	        String fileName = name.toLowerCase();
	        if (fileName.contains(".zip") && !fileName.startsWith("shutdown")) {
	            return true;
	        } else {
	            return false;
	        }
	    }
	};
}
