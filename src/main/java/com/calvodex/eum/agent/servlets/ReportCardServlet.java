/*
 * Runs commands.sh under eum.home and returns its output as JSONP. Each output line goes into a
 * JSON array followed by a "\t" entry, so the array holds twice "length" elements. Exceptions are
 * printed and leave the response empty.
 */
package com.calvodex.eum.agent.servlets;

import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.EUMLog;

import java.io.File;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class ReportCardServlet extends HttpServlet {

	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		try {
			EUMLog.log("Report Card servlet method");
			
			String scriptPath1 = System.getProperty("eum.home") + File.separator + "site24x7scripts"
					+ File.separator + "commands.sh";
			
			String[] parameters1 = { scriptPath1};
			CmdExecutor cmdExe1 = new CmdExecutor(parameters1, true, 1L);


			CMDProcess cmdProcess1 = cmdExe1.executeTask();
				
			String output1 = cmdProcess1.getFormattedOutput();
			
			// split drops trailing empty strings, while empty output still yields one empty
			// element, so length is at least 1.
			String values1[] = output1.split("\n");
			
			int length = values1.length;
			JSONObject json = new JSONObject();
			JSONArray array = new JSONArray();
			json.put("length", length);
			for(int i=0;i<length;i++){
				array.add(values1[i]);
				array.add("\t");
			}
			json.put("array", array);
			// With no callback parameter the response starts with the text "null".
			String callback = request.getParameter("callback");
			// keep only characters valid in a JavaScript callback name
			if (callback != null) {
				callback = callback.replaceAll("[^\\w.$]", "");
			}
			response.getWriter().print(callback + "(" + json.toString() + ")" );	
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

}
