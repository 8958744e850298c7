/*
 * Reads the agent's HTTP port from conf/eumPorts.conf under the working directory, sends a
 * timestamped request to the local monitoragent shutdown servlet through URLConnector with its
 * shutdown flag set, and turns the reply into a process exit code.
 */
package com.calvodex.eum.agent.util;

import com.calvodex.eum.agent.commframework.URLConnector;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;

public class EUMShutdown{


	/**
	 * Asks the local agent's shutdown servlet to stop the agent.
	 * 
	 * @return 0 when the servlet answered without error, 1 otherwise
	 */
	public static int shutDown(){
		try{
			HashMap prop=new HashMap();
			prop.put("host","localhost");
			String port="";
			Properties portProp=Util.getFileAsProperties("."+File.separator+"conf"+File.separator+"eumPorts.conf");
			if (portProp.containsKey("eum.http.port")){
				port=portProp.getProperty("eum.http.port");
				prop.put("port", port);
			}
			String url="http://localhost:"+port+"/monitoragent/"+"shutdown";
			URLConnector conn=new URLConnector(prop,
					"AGENT","EUMShutdownThread");
			conn.shutdown = true;
			String response=conn.send(url,"time="+System.currentTimeMillis());
			System.out.println("RESPONSE FROM SHUTDOWN SERVLET : "+response.length());
			if(response == null)
				return  1;
			else if(response.indexOf("ERROR") > -1)
				return 1;
			else if(response.trim().equals(""))
				return 1;
			else
				return 0;
		}catch(Exception e){
			e.printStackTrace();
			return 1;
		}
	}
	public static void main(String[] args){
		int exit =shutDown() ;
		System.out.print("eeeeeeeeee"+exit);
		// The process exit status is the value from shutDown, so a calling script can test it.
		System.exit(exit);	
	
	}
	
}
