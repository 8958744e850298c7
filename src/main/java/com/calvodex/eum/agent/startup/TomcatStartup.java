/*
 * Starts an embedded Tomcat through reflection, loading Bootstrap from the context class loader
 * and calling init and then start. Before that, server.xml is restored from conf/backup and its
 * port placeholders are filled from system properties. The constructor registers a JVM shutdown
 * hook that calls shutDown to stop the same Bootstrap instance. startServer blocks forever by
 * joining its own thread.
 */
package com.calvodex.eum.agent.startup;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLClassLoader;

public class TomcatStartup implements ServerInterface {

	public final String tomcatClass = "org.apache.catalina.startup.Bootstrap";
	String module = "default";
	Object tomcat = null;
	public boolean isStarted = false;

	public static void main(String[] args) {

	}
	public TomcatStartup(){
 		 // Every new instance adds another hook to the JVM.
 		 addShutdownHook();
 		 EUMLog.log(module, "[ TomcatStartup ] TomcatStartUp new Instance");
	}
	public void startServer(String arg[])throws Exception {
		EUMLog.log(module, "[ TomcatStartup ] Tomcat Server starting");
		updateTomcatPorts();
		// The cast throws ClassCastException unless the context loader is a URLClassLoader.
		URLClassLoader cl = (URLClassLoader) Thread.currentThread().getContextClassLoader();
		tomcat = cl.loadClass(tomcatClass).newInstance();
		// init must run before start on the same instance, which is kept in the tomcat field for
		// shutDown.
		Method init = tomcat.getClass().getMethod("init");
		init.invoke(tomcat);
		Method start = tomcat.getClass().getMethod("start");
		start.invoke(tomcat);
		isStarted = true;
		EUMLog.log(module, "[ TomcatStartup ] Tomcat Server Started");
		EUMLog.consolePrintln("[ START ][   TOMCAT SERVER   ] [ Started ]");
		Thread.currentThread().join();
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}

	public void addShutdownHook() {
        Runtime runtime = Runtime.getRuntime();
        runtime.addShutdownHook(new Thread() {

            public void run() {
                try
                {
                	EUMLog.log(module, "[ Starter ] Tomcat Shutdown Hook Started");
                    shutDown();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

	public void shutDown() {
		try {
			EUMLog.log(module, "[ TomcatStartup ] Sending Tomcat shutdown notification");
			// If startServer never reached the class-loading step, tomcat is null; the
			// NullPointerException is caught and logged.
			Method stop = tomcat.getClass().getMethod("stop");
			stop.invoke(tomcat);
		} catch (Exception e) {
			EUMLog.log(Util.getStackTrace(e));
		}
	}
	
	public void updateTomcatPorts() throws Exception{
		try {
			// Copying the backup over conf/server.xml brings back the placeholders on each start,
			// so replacement works again.
			String src = System.getProperty("eum.home")+File.separator+"conf"+File.separator+"backup" +File.separator+"server.xml";
			String dest = System.getProperty("eum.home")+File.separator+"conf"+File.separator+"server.xml";
			Util.doFileCopy(src, dest);
			
			String httpPort = System.getProperty("eum.http.port");
			// An unset or empty property falls back to port 9090 for HTTP and 9443 for HTTPS.
			if(httpPort == null || httpPort.equals("")){
				httpPort = "9090";
			}

			String httpsPort = System.getProperty("eum.https.port");
			if(httpsPort == null || httpsPort.equals("")){
				httpsPort = "9443";
			}
			String[][] valueChangeArr = {
					{"WEBSERVER_HTTPS_PORT",httpsPort},
					{"WEBSERVER_HTTP_PORT",httpPort},};
			Util.replaceParamsInFile(dest, valueChangeArr);
			
		} catch (Exception ex) {
			// Errors are only printed, so startup goes on with whatever server.xml is already in
			// place.
			ex.printStackTrace();
		}

	}

}
