/*
 * Starts the RBM server in the calling thread. It first sets system properties derived from
 * eum.home and eum.http.port, then hands control to MainServer.main. startServer never returns,
 * because the thread ends by joining itself, so callers must run it on a dedicated thread.
 * shutDown only forwards a shutdown notification and logs any failure.
 */
package com.calvodex.eum.agent.startup;

import com.adventnet.qengine.serverfwk.jsp.core.MainServer;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.Properties;

public class RBMStartup implements ServerInterface {

	String module = "RBM";
	Object tomcat = null;
	/**
	 * Becomes true only after MainServer.main has returned.
	 */
	public boolean isStarted = false;

	@Override
	public  void startServer(String arg[])throws Exception {
		EUMLog.log(module, "[ RBMStartup ] RBM Server starting");
        Properties prop = new Properties();
        System.setProperty("test.dir",System.getProperty("eum.home"));  
        System.setProperty("python.path",".\\lib\\jars");  
        // System.setProperty throws NullPointerException when eum.http.port is unset, which aborts
        // the start.
        System.setProperty("webserver.port",System.getProperty("eum.http.port"));  
        System.setProperty("mainserver.port","5001");
        String runTimeProp = System.getProperty("test.dir")+File.separator+"conf"+File.separator+"qeruntime.properties";
        if(new File(runTimeProp).exists()){
        	prop = ObjectHolder.readProperties(runTimeProp);
        }
        // Guards against readProperties returning null.
        if(prop == null){
        	prop = new Properties();
        }
        String qe_port = (String)prop.get("qeport");
        // The port falls back to 5001 when the file is missing or has no qeport key.
        if(qe_port == null){
        	qe_port = "5001";
        }
        prop.put("RBMAGENT", "true");
        prop.put("qeport", qe_port);
        System.setProperty("RBMAGENT", "true");
        String[] arg1 = { "RBM", "true", "RBMAGENT", "true" };
		MainServer.main(arg1);
		isStarted = true;
		EUMLog.log(module, "[ TomcatStartup ] RBM Server Started");
		EUMLog.consolePrintln("[ START ][     RBM SERVER    ] [ Started ]");
		// A thread joining itself waits forever, keeping this thread alive while the server runs.
		Thread.currentThread().join();
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}

	public void shutDown() {
		try {
			EUMLog.log(module, "Sending RBM Servet shutdown notification");
			MainServer.notifyShutDown();
		} catch (Exception e) {
			EUMLog.log(module, Util.getStackTrace(e));
		}
	}

}
