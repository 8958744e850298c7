/*
 * Answers a JSONP request with host and traffic figures for this agent. It runs NOCMetrics.sh
 * under eum.home to get disk and RAM sizes, and counts the lines of today's dated file under
 * user.home/scripts after deleting the other .txt files there. It also reads hourly counters held
 * in static fields of DataCollectionServlet. The result is written as callback(json); GET is
 * handled the same way as POST. Any exception outside the file-counting block is printed and
 * leaves the response empty.
 */
package com.calvodex.eum.agent.servlets;

import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.EUMLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class GetNOCMetrics extends HttpServlet {

	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		try {	
			String server_Home = System.getProperty("eum.home");
			// Finds the second '/' of eum.home: for "/opt/eum/agent" the substring "opt/eum/agent"
			// gives 3, so the script gets "/opt"; with no second '/' the index is -1 and the
			// argument is "".
			int index_Of_File_Seperator = (server_Home.substring(1,server_Home.length())).indexOf('/');
			String scriptPath =  System.getProperty("eum.home") + File.separator + "site24x7scripts"
				+ File.separator + "NOCMetrics.sh";
			String[] parameters = {scriptPath,server_Home.substring(0,index_Of_File_Seperator+1)};
			CmdExecutor cmdExe = new CmdExecutor(parameters, true, 1L);
			CMDProcess cmdProcess = cmdExe.executeTask();
			String output = cmdProcess.getFormattedOutput();
			// Turns every whitespace character into a space so split(" ") yields the script's
			// fields; values[0], [1], [3] and [4] are read below and index 2 is not.
			output = output.replaceAll("\\s"," ");
			String values[] = output.split(" ");
			
			
			int JVM_Restart_count = 0;
			
			// Has its own catch so a missing or unreadable scripts folder leaves the restart count
			// at 0 instead of dropping the whole response.
			try {
				Date date = new Date();
				DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
				try {
					File folder = new File(System.getProperty("user.home") + File.separator + "scripts" + File.separator);
					File[] listOfFiles = folder.listFiles();
					// listFiles returns null when the folder does not exist; the resulting
					// NullPointerException is caught just below.
					for(int i=0 ; i< listOfFiles.length ; i++){
						if(listOfFiles[i].isFile()){
							String files = listOfFiles[i].getName();
							// Keeps only the file named after today's date in dd-MM-yyyy form with
							// ".txt".
							if(files.endsWith(".txt") && !files.equals(dateFormat.format(date) + ".txt")){
								listOfFiles[i].delete();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				File f = new File(System.getProperty("user.home") + File.separator 
					+ "scripts" + File.separator + dateFormat.format(date) + ".txt");
				if (f.exists()) {
					FileReader fr = new FileReader(f);
					BufferedReader br = new BufferedReader(fr);
					// The restart count is the number of lines in today's file.
					for(String line = br.readLine();line != null; line = br.readLine()){
						JVM_Restart_count++;
					}
					br.close();

				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			
			
			long total_Disk_Space = Long.parseLong(values[0]);
			long used_Disk_Space = Long.parseLong(values[1]);
			// Integer percentage, e.g. total 200 and used 50 give 5000 / 200 = 25; a total of 0
			// throws ArithmeticException and no response is written.
			long used_Disk_Percent = (used_Disk_Space * 100) / total_Disk_Space;
			
			long total_RAM_Space = Long.parseLong(values[3]);
			long used_RAM_Space = Long.parseLong(values[4]);
			long used_RAM_Percent = (used_RAM_Space * 100) / total_RAM_Space;
			
			// Slot 11 is reported as the current hourly figure and slot 10 as the previous hour's
			// browser monitor count.
			int requests_Per_Hour = DataCollectionServlet.req_Count_Per_Hr[11];
			
            int activethreads_Per_Sec = DataCollectionServlet.activeThreads;
			
			int browser_Monitor_Count = DataCollectionServlet.browser_Monitor_Count[11];
			int prevHourBrowserMonitorCount = DataCollectionServlet.browser_Monitor_Count[10];
			int down_Count = DataCollectionServlet.failed_Count_Per_Hr[11];
			int last_Minute_Up_Count = DataCollectionServlet.last_Minute_Up_Count;
			int last_Minute_Down_Count = DataCollectionServlet.last_Minute_Down_Count;
			Vector<Long> average_Response_Time_Vector = DataCollectionServlet.average_Response_Time_Vector;
			int Summation_Of_Response_Times = 0;
			int average_Response_Time = 0;
			// Min and max start from slot 0 with hour index 0, so if no later slot beats it, both
			// report hour 0.
			int temp_Max = DataCollectionServlet.req_Count_Per_Hr[0];
			int temp_Min = DataCollectionServlet.req_Count_Per_Hr[0];
			int max_Req_Count_Day = temp_Max;
			int max_Req_Hr = 0;
			int min_Req_Count_Day = temp_Min;
			int min_Req_Hr = 0;
			int average_Size_Of_Xml_Data = 0;
			Date d1 = new Date();
			if(DataCollectionServlet.response_Xml_Data_Returned_Counter > 0){
				// Bytes are turned into whole KB before averaging; the counter check above avoids
				// division by zero.
				average_Size_Of_Xml_Data = ((DataCollectionServlet.response_Xml_Data_Size / 1024)
						/ DataCollectionServlet.response_Xml_Data_Returned_Counter);
			}
			// Splits the slot-11 request count into twelve five-minute parts, e.g. 600 / 12 = 50.
			int throughput_For_Five_Mins_Threshold = DataCollectionServlet.req_Count_Per_Hr[11] / 12;
			// Scans slots 0 to 10 only; the strict comparison keeps the earliest hour on ties.
			for (int i = 0; i < 11; i++) {
				if (temp_Max < DataCollectionServlet.req_Count_Per_Hr[i]) {
					temp_Max = DataCollectionServlet.req_Count_Per_Hr[i];
					max_Req_Count_Day = temp_Max;
					max_Req_Hr = i;
				}	
			}
			for (int i = 0; i < 11; i++){
				if (temp_Min > DataCollectionServlet.req_Count_Per_Hr[i]) {
					temp_Min = DataCollectionServlet.req_Count_Per_Hr[i];
					min_Req_Count_Day = temp_Min;
					min_Req_Hr = i;
				}
			}
			if(average_Response_Time_Vector.size() > 0){
				for(int i=0; i < average_Response_Time_Vector.size(); i++){
					Summation_Of_Response_Times += average_Response_Time_Vector.get(i);
				}
				// Integer mean, e.g. 100, 200 and 250 give 550 / 3 = 183.
				average_Response_Time = Summation_Of_Response_Times / average_Response_Time_Vector.size();
			}
			JSONObject json = new JSONObject();
			json.put("used_Disk_Percent", used_Disk_Percent);
			json.put("used_RAM_Percent", used_RAM_Percent);
			json.put("active_Threads_Per_Sec", activethreads_Per_Sec);
			json.put("requests_Per_Hour", requests_Per_Hour);
			json.put("max_Req_Count_Day", max_Req_Count_Day);
			json.put("min_Req_Count_Day", min_Req_Count_Day);
			json.put("min_Req_Hr", min_Req_Hr);
			json.put("max_Req_Hr", max_Req_Hr);
			json.put("browser_Monitor_Count", browser_Monitor_Count);
			json.put("prevHourBrowserMonitorCount", prevHourBrowserMonitorCount);
			json.put("Date", d1);
			json.put("down_Count", down_Count);
			json.put("last_Minute_Down_Count", last_Minute_Down_Count);
			json.put("last_Minute_Up_Count", last_Minute_Up_Count);
			json.put("average_Size_Of_Xml_Data", average_Size_Of_Xml_Data);
			json.put("throughput_For_Five_Mins_Threshold", throughput_For_Five_Mins_Threshold);
			json.put("average_Response_Time", average_Response_Time);
			json.put("JVM_Restart_Count", JVM_Restart_count);
			// A missing callback parameter stays null and is printed as the text "null" before the
			// parenthesis.
			String callback = request.getParameter("callback");
			// keep only characters valid in a JavaScript callback name
			if (callback != null) {
				callback = callback.replaceAll("[^\\w.$]", "");
			}
			String location_Id = request.getParameter("location_id");
			json.put("location_id", location_Id);
			EUMLog.log("json date================>" + json.get("Date"));
			response.getWriter().print(callback + "(" + json.toString() + ")" );	
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
}
