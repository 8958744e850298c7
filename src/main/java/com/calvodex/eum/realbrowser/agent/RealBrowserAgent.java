/*
 * Runs a standalone agent that reads or creates geckoprops.conf under the eum.home directory,
 * picks a port, and accepts socket connections, handing each one to a PlayController on a
 * fixed-size thread pool. main sets the static port and poolSize fields from the configuration
 * before the first getInstance call, because the single instance sizes its pool from poolSize when
 * it is built. The accept loop in start runs until shutDown closes the server socket. A shutdown
 * hook logs the monitors still in progress at exit.
 */
package com.calvodex.eum.realbrowser.agent;

import com.calvodex.eum.realbrowser.play.PlayController;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RealBrowserAgent {

	private static final Logger LOG = Constants.REALBROWSER_LOGS;
	/**
	 * Fixed-size pool that runs one PlayController per accepted connection; connections beyond its
	 * size wait in the executor's queue until a thread is free.
	 */
	private ThreadPoolExecutor rbmWorker = null;
	/**
	 * Default thread count, replaced by the poolsize entry from the configuration file or by
	 * setThreadPoolSize; it is only read when the instance is created.
	 */
	private static int poolSize = 20;
	
	private static RealBrowserAgent realBrowserAgent = null;
	ServerSocket serverSocket = null;
	/**
	 * Default listening port; main may replace it with realBrowserPort from the configuration or
	 * with the next free port found by getAvailableFreePort.
	 */
	private static int port = 9595;

	/**
	 * Creates the instance lazily with the current poolSize, so changing poolSize after the first
	 * call has no effect on the pool.
	 */
	public static RealBrowserAgent getInstance() {
		if (realBrowserAgent == null) {
			realBrowserAgent = new RealBrowserAgent(poolSize);
		}
		return realBrowserAgent;
	}

	protected RealBrowserAgent(int size) {
		registerForShutDown();
		LOG.log(Level.SEVERE,"RealBrowser Agent : New RBM Thread Pool created. Pool size - " + size);	
		EUMLog.consolePrintln("RealBrowser Agent : New RBM Thread Pool created. Pool size - " + size);
		rbmWorker = (ThreadPoolExecutor) Executors.newFixedThreadPool(size);
	}

	public static void main(String[] args) {
		// The agent cannot start without eum.home because both the script path and the
		// configuration file are resolved under it.
		String serverDir = System.getProperty("eum.home");
		if (serverDir == null) {
			LOG.log(Level.SEVERE,"RealBrowser Agent : Server directory not Specified in System Properties. RealBrowser Agent not started");
			EUMLog.consolePrintln("RealBrowser Agent : Server directory not Specified in System Properties. RealBrowser Agent not started");
			return;
		}
		LOG.log(Level.SEVERE,"RealBrowser Agent : Server directory=" + serverDir);
		EUMLog.consolePrintln("RealBrowser Agent : Server directory=" + serverDir);
		// Points Jython's module search path at the RealBrowser scripts directory under eum.home.
		System.setProperty("python.path", serverDir + File.separator
				+ "RealBrowser" + File.separator + "scripts");
		
		Properties rbmProps = new Properties();
		FileInputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			File file = new File(serverDir + File.separator + "conf"
					+ File.separator + "geckoprops.conf");
			// An empty file is treated like a missing one and is overwritten with defaults.
			if(file.exists() && file.length()>0) {
				fileInputStream = new FileInputStream(file);			
				rbmProps.load(fileInputStream);
				String rbmPort = rbmProps.getProperty("realBrowserPort");
				// A missing realBrowserPort makes parseInt throw; the catch below logs it, and the
				// agent then starts on the default or previously set port without the free-port
				// check.
				port = Integer.parseInt(rbmPort);
				// poolsize is optional and falls back to the current poolSize, 20 unless changed.
				poolSize = Integer.parseInt(Util.getProperty(rbmProps, "poolsize", poolSize+""));
				LOG.log(Level.SEVERE,"RealBrowser Agent : RBM Configuration File Exists. Properties = " + rbmProps);	
				EUMLog.consolePrintln("RealBrowser Agent : RBM Configuration File Exists. Properties = " + rbmProps);
			}else{
				// Defaults written when the file is absent; of these keys only poolsize and
				// realBrowserPort are read by this class.
				rbmProps.put("xulagentport", "9494");
				rbmProps.put("poolsize", poolSize+"");
				rbmProps.put("threshold", "50");				
				rbmProps.put("realBrowserPort", port+"");
				rbmProps.put("xulscriptdelay", "6000");			
				LOG.log(Level.SEVERE,"RealBrowser Agent : RBM Configuration File does not exists. Writing new Configuration File with props - " + rbmProps);	
				EUMLog.consolePrintln("RealBrowser Agent : RBM Configuration File does not exists. Writing new Configuration File with props - " + rbmProps);
				fileOutputStream = new FileOutputStream(file);
				rbmProps.store(fileOutputStream, null);
			}
			// If the chosen port is not usable, the next free one replaces it and is written back
			// as realBrowserPort in the same file.
			boolean portCheck = Util.checkPort(port);
			if(!portCheck){
				port = getAvailableFreePort(port);
				LOG.log(Level.SEVERE,"RealBrowser Agent : Available Free Port for RealBrowser Agent - " + port);	
				EUMLog.consolePrintln("RealBrowser Agent : Available Free Port for RealBrowser Agent - " + port);
				rbmProps.put("realBrowserPort", port+"");
				fileOutputStream = new FileOutputStream(file);
				rbmProps.store(fileOutputStream, null);
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE,"RealBrowser Agent : Exception occured while reading RBM Configuration file - "+e);	
			EUMLog.consolePrintln("RealBrowser Agent : Exception occured while reading RBM Configuration file - "+e);
			LOG.log(Level.SEVERE,Util.getStackTrace(e));
			EUMLog.consolePrintln(Util.getStackTrace(e));
		} finally {
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (IOException e) {
				LOG.log(Level.SEVERE,Util.getStackTrace(e));	
				EUMLog.consolePrintln(Util.getStackTrace(e));
			}
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException e) {
				LOG.log(Level.SEVERE,Util.getStackTrace(e));	
				EUMLog.consolePrintln(Util.getStackTrace(e));
			}
		}
		
		try {
			// Runs after the configuration block so poolSize already holds its final value when
			// the instance builds its pool.
			RealBrowserAgent agent = RealBrowserAgent.getInstance();
			agent.start(port);
		} catch (Exception e) {
			LOG.log(Level.SEVERE,"RealBrowser Agent : Exception occured while starting RealBrowser Agent - "+e);
			EUMLog.consolePrintln("RealBrowser Agent : Exception occured while starting RealBrowser Agent - "+e);
			LOG.log(Level.SEVERE,Util.getStackTrace(e));	
			EUMLog.consolePrintln(Util.getStackTrace(e));
		}
	}

	/**
	 * Recursively tries port, port+1, port+2 and so on until Util.checkPort accepts one; for
	 * example, with 9595 and 9596 rejected and 9597 accepted, it returns 9597.
	 */
	public static int getAvailableFreePort(int port) {
		boolean  portCheck = Util.checkPort(port);
		
		if(portCheck){
			return port;
		}else{
			port++;
			port = getAvailableFreePort(port);
		}
		return port;
	}

	public static int getPort() {
		return port;
	}

	public static void setThreadPoolSize(int size) {
		poolSize = size;
	}

	/**
	 * Closing the server socket makes the blocked accept in start throw and, seeing the socket
	 * closed, return; the pool then stops taking new tasks, and System.exit ends the process and
	 * runs the registered shutdown hook.
	 */
	public void shutDown() {
		LOG.log(Level.SEVERE,"RealBrowser Agent : ShutDown called");
		EUMLog.consolePrintln("RealBrowser Agent : ShutDown called");
		try{
			serverSocket.close();
			LOG.log(Level.SEVERE,"RealBrowser Agent : Server Socket Successfully closed.");
			EUMLog.consolePrintln("RealBrowser Agent : Server Socket Successfully closed.");
		}catch(Exception x){
			LOG.log(Level.SEVERE,"RealBrowser Agent : Exception while closing server socket " + Util.getStackTrace(x));
			EUMLog.consolePrintln("RealBrowser Agent : Exception while closing server socket " + Util.getStackTrace(x));
		}
		rbmWorker.shutdown();
		LOG.log(Level.SEVERE,"RealBrowser Agent : Socket closed & WorkerPool Shutdown called successfully");
		EUMLog.consolePrintln("RealBrowser Agent : Socket closed & WorkerPool Shutdown called successfully");
		System.exit(0);
	}

	public void registerForShutDown() {
		LOG.log(Level.SEVERE,"RealBrowser Agent : Shutdown hook Registered for RealBrowser Agent");
		EUMLog.consolePrintln("RealBrowser Agent : Shutdown hook Registered for RealBrowser Agent");
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				// inProgressMonitors holds the monitor ids whose requests have been read but not
				// yet answered.
				LOG.log(Level.SEVERE,"RealBrowser Agent : Active Monitors in progress - "+PlayController.inProgressMonitors);
				EUMLog.consolePrintln("RealBrowser Agent : Active Monitors in progress - "+PlayController.inProgressMonitors);
				LOG.log(Level.SEVERE,"RealBrowser Agent : ShutDown Hook called");
				EUMLog.consolePrintln("RealBrowser Agent : ShutDown Hook called");
			}
		});
	}

	private void start(int port) throws Exception {
		String hostName = "localhost";
		try{
			hostName = InetAddress.getLocalHost().getHostName();
		}catch(UnknownHostException exx){
			exx.printStackTrace();
		}
		Thread.sleep(2000);
		// A bind failure, such as the port being taken, throws out of start to the catch in main.
		serverSocket = new ServerSocket(port);
		LOG.log(Level.SEVERE,"RealBrowser Agent : RealBrowser Agent started on port "+ port);
		Date date = new Date();
		EUMLog.consolePrintln("RealBrowser Agent : RealBrowser Agent started on port "+ port + "\n RealBrowser Agent : RealBrowser Agent started at time "+ date);

		
		while (true) {
			Socket s = null;
			try {
				s = serverSocket.accept();
			} catch (Exception e) {
				LOG.log(Level.SEVERE,"RealBrowser Agent : Exception occured in RealBrowser Agent serversocket - "+e);
				EUMLog.consolePrintln("RealBrowser Agent : Exception occured in RealBrowser Agent serversocket - "+e);
				LOG.log(Level.SEVERE,Util.getStackTrace(e));
				EUMLog.consolePrintln(Util.getStackTrace(e));
				// A closed socket means shutDown ran, so the loop ends; any other accept failure
				// is logged and the loop keeps accepting.
				if (serverSocket.isClosed()) {
					return;
				}
				continue;
			}
			Thread.sleep(10);				
			
			// Each connection gets its own controller holding this agent, so a request carrying a
			// shutdown key can call shutDown.
			PlayController playController = new PlayController(this);
			playController.setSocket(s);
			rbmWorker.execute(playController);
		}
	}
	
}
