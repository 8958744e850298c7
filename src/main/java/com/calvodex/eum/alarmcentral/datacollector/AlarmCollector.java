/*
 * Collects alarm data from two kinds of source: alert files under conf/Nagios and conf/SolarWinds,
 * and HTTP reports fetched from URLs that ACParser builds. getAlarms moves an alert file aside,
 * splits each line on "&@" and maps the fields by position onto column names loaded from
 * conf/AppColumn.conf, giving one JSON object per line. getReport downloads each URL and keeps
 * only the reports that checkReport judges to contain alarms; after an IOException it fetches
 * every URL again with proxy system properties set. Reports given to saveFailedAlertData go into
 * an alerts directory, one file each, and are read back and removed one file at a time. The column
 * names and the API key map are static, so every instance and caller shares them.
 */
package com.calvodex.eum.alarmcentral.datacollector;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.alarmcentral.utilities.ACParser;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmCollector {

	public static ConcurrentHashMap<String, String> appVsApiKey = new ConcurrentHashMap<String,String>();
	/**
	 * Filled once, when the class is initialized; if conf/AppColumn.conf cannot be read this stays
	 * null, so setColumnNames throws and getAlarms returns an empty list.
	 */
	public static ConcurrentHashMap appVsColumn = loadAppColumnProperty();
	/**
	 * Set by setColumnNames from the NAGIOS and SW entries of appVsColumn; while either is null,
	 * getAlarms loads them again.
	 */
	public static String[] nagios_ColName;
	public static String[] solarwinds_ColName;
	public static AlarmCollector ac  =null;
	public static ConcurrentHashMap<String,ArrayList<String>> appVsUrlList = new ConcurrentHashMap<String,ArrayList<String>>();

	/**
	 * Creates the instance on the first call and returns that same instance on later calls.
	 */
	public static AlarmCollector getInstance() {
		if(ac==null){
			ac = new AlarmCollector();
		}
		return ac;
	}
	
	private static ConcurrentHashMap loadAppColumnProperty() {
		FileInputStream fis = null;
		try {
			ConcurrentHashMap chm = new ConcurrentHashMap();
			fis = new FileInputStream("." + File.separator + "conf" + File.separator  + "AppColumn.conf");
			Properties keyConf = new Properties();
			keyConf.load(fis);
			chm.putAll(keyConf);
			return chm;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
		return null;
	}
	

	public static ConcurrentHashMap getAPIKeyMap() {
		return appVsApiKey;
	}
	
	public void removeApp(String apikey) {
		if(appVsApiKey.containsKey(apikey)) {
			appVsApiKey.remove(apikey);
		}
	}
	
	/**
	 * Each top-level key of the JSON text becomes an entry, replacing any earlier value. A value
	 * that is not a string fails the cast, and the method returns FAILURE with the entries stored
	 * before it kept.
	 */
	public static String updateAPIKeyMap(String apimap) {
		String status = "SUCCESS";
		try {
			JSONObject apiJson = new JSONObject(apimap);
			Iterator itr = apiJson.keys();
			while(itr.hasNext()) {
				String id = (String) itr.next();
				String conf = (String) apiJson.get(id);
				appVsApiKey.put(id, conf);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = "FAILURE";
		}
		return status;
	}
	
	/**
	 * Removes only the pending alerts.txt of each source; the alerts1.txt copies that getAlarms
	 * reads are left alone.
	 */
	public static void deleteAlarms() {
		File nfile = new File("." + File.separator + "conf" +File.separator+ "Nagios"+ File.separator +"alerts.txt");
		File sfile = new File("." + File.separator + "conf" +File.separator+ "SolarWinds"+ File.separator +"alerts.txt");
		try {
			if(nfile.exists()) {
			nfile.delete();
			}
			if(sfile.exists()) {
				sfile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * app must be exactly "NAGIOS" or "SW". For any other value no reader is opened, the readLine
	 * call throws, the exception is caught, and an empty list is returned.
	 */
	public ArrayList getAlarms(String app) {
		ArrayList<JSONObject> ResultSet = new ArrayList<JSONObject>();
		FileReader fis = null;
		BufferedReader br = null;
		String aline = null;
		JSONObject jsonAlert=null;
		File file = null;
		File newFile = null;
		Boolean renamed = false;
		Boolean app_nagios = false;
		Boolean app_sw = false;
		if(app.equals("NAGIOS"))
		{app_nagios = true;}
		if(app.equals("SW"))
		{
			app_sw = true;
		}
		try {
			if(nagios_ColName==null || solarwinds_ColName==null)
			{		setColumnNames();	
			}
            			
			if(app_nagios)
			{
			file = new File("."+File.separator+"conf"+File.separator+"Nagios"+File.separator+"alerts.txt");
			newFile = new File("."+File.separator+"conf"+File.separator+"Nagios"+File.separator+"alerts1.txt");
			if(file.exists())
			 {
			// move the alert file aside for reading; if that fails, nothing is read this time
			renamed = file.renameTo(newFile);
			if(!renamed)
			{
				return ResultSet;
			}
                // Reads the renamed alerts1.txt, not alerts.txt, so the finally block can delete
                // exactly what was read.
                fis = new FileReader("."+File.separator+"conf"+File.separator+"Nagios"+File.separator+"alerts1.txt");
			    br = new BufferedReader(fis);
			 }
			else
			{
				return ResultSet;
			}
			}
			else if(app_sw)
			{
				file = new File("."+File.separator+"conf"+File.separator+"SolarWinds"+File.separator+"alerts.txt");
				newFile = new File("."+File.separator+"conf"+File.separator+"SolarWinds"+File.separator+"alerts1.txt");
				if(file.exists())
				 {
				// move the alert file aside for reading; if that fails, nothing is read this time
				renamed = file.renameTo(newFile);
				if(!renamed)
				{
					return ResultSet;
				}
                    fis = new FileReader("."+File.separator+"conf"+File.separator+"SolarWinds"+File.separator+"alerts1.txt");
				    br = new BufferedReader(fis);
				 }
				else
				{
					return ResultSet;
				}
			}
			while((aline = br.readLine())!=null)
			{
				// Skips empty lines and lines made only of whitespace.
				if(!aline.isEmpty() && !aline.trim().equals("") && !aline.trim().equals("\n"))
				{
				// fields of an alert line are separated by "&@"
				String[] alerts = aline.split("&@");
				for(int j=0;j<alerts.length;j++)
				 {
					 // Double quotes are turned into spaces, so the field "DOWN" becomes " DOWN "
					 // with the spaces kept.
					 if(alerts[j].contains("\""))
					 {
						 alerts[j] = alerts[j].replace('"', ' ');
					 }
				 }
				Properties prop = new Properties();
               if(app_nagios){
			   for(int i=0;i<alerts.length;i++)
				{
					// Column names are matched to fields by position. Fields beyond the configured
					// column names are ignored.
					if(i<nagios_ColName.length)
						prop.put(nagios_ColName[i], alerts[i]);
				}
				// The Properties map becomes the JSON object's keys and values. Columns with no
				// field are left out: the line web1&@DOWN with columns host&@state&@output gives
				// {"host":"web1","state":"DOWN"}.
				jsonAlert = new JSONObject(prop);}
				else if(app_sw){
				for(int i=0;i<alerts.length;i++)
				{
					if(i<solarwinds_ColName.length)
						prop.put(solarwinds_ColName[i], alerts[i]);
				}
				jsonAlert = new JSONObject(prop);}
				// One object is added for each non-blank line, in file order.
				ResultSet.add(jsonAlert);
                }
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				
				if (br != null) {
					br.close();
				}
				if (fis != null) {
					fis.close();
				}
				// The renamed copy is deleted even if parsing stopped partway, so alerts that were
				// never parsed are lost. It is deleted only when this call renamed it, so for an app
				// other than NAGIOS or SW nothing is deleted here.
				if(renamed)
					newFile.delete();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
		return ResultSet;
	}
	
	/**
	 * Keys other than NAGIOS and SW are ignored. If a key is missing, its array stays null, so
	 * getAlarms calls this method again on its next run.
	 */
	public static void setColumnNames() {
		String app;
		Iterator itr = appVsColumn.keySet().iterator();
		while (itr.hasNext()) {
			app = itr.next().toString();
			String temp = (String) appVsColumn.get(app);
			 if(app.equals("NAGIOS"))
			{
				nagios_ColName = temp.split("&@");
			}
			else if(app.equals("SW"))
			{
				solarwinds_ColName = temp.split("&@");
			}
		}
	}
	
	
	/**
	 * ACParser turns app, apikey and urlstr into the list of URLs to fetch. Each response is read
	 * line by line and joined with no separators, and strbuf is reset before each URL.
	 */
	public ArrayList<String> getReport(String app,String apikey,String urlstr) {
		URL url = null;
		BufferedReader br = null;
		StringBuffer strbuf = new StringBuffer();
		ArrayList<String> urllist = new ArrayList<String>();
		ArrayList<String> reportList = new ArrayList<String>();
		try {	
			  urllist = ACParser.getInstance().getURL(app,apikey,urlstr);	
			  for(Iterator itr= urllist.iterator();itr.hasNext();)
			  {
				 urlstr = itr.next().toString();
				url = new URL(urlstr);
				URLConnection conn = url.openConnection();
				String inputLine;			
				br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				strbuf.setLength(0);
				while ((inputLine = br.readLine()) != null) {
					strbuf.append(inputLine);
				}
				String report = strbuf.toString();
				// A report is kept only when checkReport returns TRUE. A null result, from a parse
				// error or an unmatched branch, is treated as no alarms.
				if(Boolean.TRUE.equals(checkReport(app,report)))
					reportList.add(report);				
			  }			
		} 
		 catch(IOException ie){
			 // retry all URLs, going through the proxy when one is configured
			 reportList.clear();
			 try{
			 // reportList was cleared above, so reports kept before the IOException are not added
			 // twice when every URL is fetched again.
			 for(Iterator itr= urllist.iterator();itr.hasNext();)
			  {
				 urlstr = itr.next().toString();
					url = new URL(urlstr);
					if (ServerAgentConstants.isProxyNeeded()) {
			            // These are JVM-wide system properties, so once set they also affect later
			            // HTTP connections elsewhere in the process.
			            System.getProperties().put("http.proxyHost", ServerAgentConstants.getProxyHost());
			            System.getProperties().put("http.proxyPort", ServerAgentConstants.getProxyPort());
			            System.getProperties().put("http.proxyUser", ServerAgentConstants.getProxyUser());
			            System.getProperties().put("http.proxyPassword", ServerAgentConstants.getProxyPwd());
			        }
					URLConnection conn = url.openConnection();
					String inputLine;			
					br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					strbuf.setLength(0);
					while ((inputLine = br.readLine()) != null) {
						strbuf.append(inputLine);
					}
					String report = strbuf.toString();
					if(Boolean.TRUE.equals(checkReport(app,report)))
						reportList.add(report);				
					
			  }
			 }
			 catch(Exception ce)
			 {
				 ce.printStackTrace();
			 }
		}
		 catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		return reportList;
	}
	
	/**
	 * Returns TRUE when the report holds alarms, FALSE when it reports an error or no alarms, and
	 * null when parsing fails or no branch returns. App names match case-insensitively here,
	 * unlike in getAlarms.
	 */
	public static Boolean checkReport(String app,String report) {
		JSONArray jsonmsg = null;
		JSONObject json = null;
		JSONObject jsonObj = null;
	    JSONArray arr = null;
		String msg = null;
		try
		{
      		if (app.equalsIgnoreCase("OPM"))
	      	{
	      		// A lone object is wrapped in brackets, so {"message":"No alarms found."} becomes
	      		// a one-element array and yields false. A "[" anywhere in the text, even inside a
	      		// string, stops the wrapping.
	      		if (!report.contains("["))
	      			report = ("[" + report + "]");
	         	jsonmsg = new JSONArray(report);
	         	// An array with two or more elements counts as alarms without looking at its
	         	// contents. A single object with none of error, message or MESSAGE falls through
	         	// to null.
	         	if (jsonmsg.length() > 1)
                	return true;
	         	jsonObj = jsonmsg.getJSONObject(0);
                if (jsonObj.has("error") )
	         		{
                		EUMLog.log("AGENT","[Error in fetching alarms for ]"+app  +"[with eroor code:]"+jsonObj.get("error"));
                		return false;
	         		}
                else if (jsonObj.has("message"))
                {msg = jsonObj.getString("message");
                	if (msg.equalsIgnoreCase("No alarms found."))
                		{EUMLog.log("AGENT","[No Alarms found for ]"+app);
                		return false;}
                	else 
                		return true;}
                else if (jsonObj.has("MESSAGE"))
                {msg = jsonObj.getString("MESSAGE");
                if (msg.equalsIgnoreCase("No alarms found."))
                	{EUMLog.log("AGENT","[No Alarms found for ]"+app);
                	return false;}
                else
                	return true;}
	         }
	         else if (app.equalsIgnoreCase("APM"))
	         {
	        	 json = new JSONObject(report);
	        	 // Only response-code 4000 is inspected further, through response.result[0].
	        	 // "Message" means no alarms, "MESSAGE" means alarms, and an object with neither
	        	 // key falls through to null.
	        	 if (json.getInt("response-code")== 4000)
	        	 {	
	        		 json=	json.getJSONObject("response");
	        		 arr = json.getJSONArray("result"); 
	        		 json = arr.getJSONObject(0);
	        		 if (json.has("Message"))
	        		 { 
	        			 EUMLog.log("AGENT","[No Alarms available for ]"+app);
	        			return false;
	        		 }
	        		 else if(json.has("MESSAGE"))
	        		 	return true;
	        	 }
	        	 else
	        	 {
	        		 EUMLog.log("AGENT","[Error in fetching alarms for ]"+app+"[with error code:]"+json.getString("response-code"));
                  	return false;
	        	 }
	        	 	
	         }
	         else
	         {
	        	 return false;
	         }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * filename is relative to the alerts directory. Returns TRUE only when the file existed and
	 * was deleted.
	 */
	public static Boolean removeFailedAlertData(String filename){
		try
		{
			File file = new File("."+File.separator+"alerts"+File.separator+filename);
			if(file.exists())
			{
				return file.delete();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
		
	}
	
	/**
	 * Any entry counts, subdirectories included, even though getFailedAlertData reads only regular
	 * files.
	 */
	public static Boolean isFailedAlertAvailable()
	{
		try
		{
			File file = new File("."+File.separator+"alerts");
			if(file.exists())
			{
				File[] listOfFiles = file.listFiles();
				if(listOfFiles.length>0)
				{return true;}
				else
				{return false;}
			}
			else
			{
				return false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns at most one file, with two entries: the file name mapped to its content, and
	 * "filename" mapped to that name. map.get(map.get("filename")) therefore gives the content,
	 * and the name can later go to removeFailedAlertData. Empty files are skipped, the listFiles
	 * order decides which file is returned, and the map is empty when no file has content.
	 */
	public static HashMap<String,String> getFailedAlertData()
	{
		HashMap<String,String> fileMap = new HashMap<String,String>();
		try
		{
			File file = new File("."+File.separator+"alerts");
			if(file.exists())
			{
				File[] listOfFiles = file.listFiles();
				for (int i = 0; i < listOfFiles.length; i++) 
				{
			        if (listOfFiles[i].isFile()) 
			        {
			            String report = Util.readFile(listOfFiles[i].getAbsolutePath());
			            
			            if(report.length()>0)
			            {	
			            	fileMap.put(""+listOfFiles[i].getName(), report);
			                fileMap.put("filename", ""+listOfFiles[i].getName());
			                return fileMap;
			            }
			            
	           }
	   }
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return fileMap;
		
	}
	
	public static void saveFailedAlertData(String report,String app,String urlid)
	{
		  FileWriter fw = null;
	      BufferedWriter bw = null;
		try
		{
			// The name is urlid, app and the current time in milliseconds joined by underscores,
			// so two saves for the same URL and app get different files unless they fall in the
			// same millisecond. mkdir creates only the alerts directory itself.
			File file = new File("."+File.separator+"alerts"+File.separator+urlid+"_"+app+"_"+System.currentTimeMillis());
			if(!file.getParentFile().exists())
			{
				file.getParentFile().mkdir();
			}
			fw = new FileWriter(file);
			bw = new BufferedWriter(fw);
			bw.write(report);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(bw!=null)
					bw.close();
				
				if(fw!=null)
					fw.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
	}

}
