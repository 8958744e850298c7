/*
 * Opens URLs in a browser by running an OS command, and builds the local agent settings URL from
 * ports in conf/eumPorts.conf. launchEumWeb and main share one flow: load the ports into the
 * static eumPortProps, reload when a port or the eum.clientlaunch.http system property is missing,
 * pick http or https, then call displayURL. launchEumBestPractices opens its page until a launch
 * succeeds, recording success with a lock file.
 */
package com.calvodex.eum.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

public class LaunchWebConsole {

	/**
	 * Starts true and is reset by checkwindows; isWindowsPlatform makes its own check without this
	 * field.
	 */
	public static boolean isWindows = true;
	private static final String WIN_ID = "Windows";
	private static final String WIN_PATH = "rundll32";
	private static final String WIN_FLAG = "url.dll,FileProtocolHandler";
	private static final String UNIX_PATH = "netscape";
	private static final String UNIX_FLAG = "-remote openURL";

	/**
	 * Static and shared, and each load adds to or overwrites earlier entries instead of clearing
	 * them.
	 */
	private static Properties eumPortProps = new Properties();


	private LaunchWebConsole(){
	}

	/**
	 * On Windows it returns true as soon as the command starts, without waiting for it. Elsewhere
	 * it tries a remote-open command and then a direct launch, waiting for each, and returns true
	 * on exit code 0. Any exception yields false.
	 */
	public static boolean displayURL(String url){
		boolean windows = isWindowsPlatform();
		String cmd = null;
		try{
			if (windows){
				if(url.startsWith("file")){
					String curl = "file://" + url.substring(6);
					url = curl;
				}
			   cmd =  WIN_PATH + " " + WIN_FLAG + " " + url; //NO I18N
			   Runtime.getRuntime().exec(cmd);
               return true;
			}
			else{
			   // Builds the command as UNIX_PATH, UNIX_FLAG and the URL in parentheses, asking a
			   // running browser to open it.
			   cmd = UNIX_PATH + " " + UNIX_FLAG + "(" + url +")";  //NO I18N
			   Process p = Runtime.getRuntime().exec(cmd);
			   int exitCode = p.waitFor();
			   if(exitCode == 0) return true; // the command executed successfully

			   // Fallback that starts the browser with the URL as a plain argument.
			   cmd = UNIX_PATH + " " +  url ;  //NO I18N
			   p = Runtime.getRuntime().exec(cmd);
			   exitCode = p.waitFor();
			   if(exitCode == 0) return true; // the command executed successfully
			}
			return false; // failure
		}
		catch(Exception x){
			return false; // failure
		}
	}

	public static boolean isWindowsPlatform(){
		String os = System.getProperty("os.name"); // NOI18N
		if ( os != null && os.startsWith(WIN_ID))
         return true;
		else
         return false;
	}
	public static void checkwindows() {  //checks the os.
		String name = System.getProperty("os.name");
		// Accepts either capitalization of the first letter.
		isWindows=name.startsWith("Windows")||name.startsWith("windows"); //NOI18N
	}

	/**
	 * The separator follows isWindows, and any load failure is ignored, leaving eumPortProps as it
	 * was.
	 */
	public static void loadPortProps(String path){
		checkwindows();
		try{
			if (!isWindows)
				eumPortProps.load(new FileInputStream(new File(path+"/conf/eumPorts.conf")));
			else
				eumPortProps.load(new FileInputStream(new File(path+"\\conf\\eumPorts.conf")));
		}catch(Exception e){}
	}

	public static void launchEumWeb(){
		String isProbe = System.getProperty("agent.probe"); // NO I18N
		// A value of "true" in any case opens a fixed external page instead of the local console.
		if(isProbe != null && isProbe.equalsIgnoreCase("true")){
			displayURL("http://www.site24x7.com"); // NO I18N
		}else{
			loadPortProps(".");// NO I18N
	        String webserverport = eumPortProps.getProperty("eum.http.port"); // NO I18N
	        String sslport = eumPortProps.getProperty("eum.https.port"); // NO I18N

	        checkwindows();

	        // Retrieve properties again if a port or the client launch protocol is missing
	        if(webserverport == null || webserverport.equals("0") || sslport == null || System.getProperty("eum.clientlaunch.http") == null){ 
	        	try{
	    			if (isWindows)
	    				eumPortProps.load(new FileInputStream(new File(".\\conf\\eumPorts.conf")));
	    			else
	    				eumPortProps.load(new FileInputStream(new File("./conf/eumPorts.conf")));
	    			webserverport = eumPortProps.getProperty("eum.http.port"); // NO I18N
	    	        sslport = eumPortProps.getProperty("eum.https.port"); // NO I18N
	    			System.setProperty("eum.clientlaunch.http", eumPortProps.getProperty("eum.clientlaunch.http","true"));
	    		}catch(Exception e){e.printStackTrace();}
	        }
	        
			String hostName = "localhost"; // NO I18N
			try{
				hostName  = InetAddress.getLocalHost().getHostName();
			}catch(UnknownHostException exx){exx.printStackTrace();}
			String strProtocol = "http";
			// Use https when the client launch is configured as not http
	        if( (System.getProperty("eum.clientlaunch.http") != null) &&   (System.getProperty("eum.clientlaunch.http").equals("false")))   {
	        	strProtocol = "https";
	        	webserverport = sslport;
	        }
	        if ((webserverport == null) || webserverport.trim().equals("") || webserverport.equals("0")) {
                if (sslport != null && !sslport.equals("0")) {
                	strProtocol = "https";
                					    
                	webserverport = sslport;
                }
            }
	        EUMLog.consolePrintln("Connect to "+ strProtocol + "://" + hostName + ":" + webserverport + "/");
			LaunchWebConsole.displayURL(strProtocol + "://" + hostName + ":" + webserverport + "/monitoragent/agentSettings.jsp");
		}
	}

	/**
	 * Same flow as launchEumWeb, but the install directory comes from args[0], so at least one
	 * argument is required.
	 */
	public static void main(String[] args){
		loadPortProps(args[0]);
        String webserverport = eumPortProps.getProperty("eum.http.port"); // NO I18N
        String sslport = eumPortProps.getProperty("eum.https.port"); // NO I18N
    
        checkwindows();

        // Retrieve properties again if a port or the client launch protocol is missing
        if(webserverport == null || webserverport.equals("0") || sslport == null || System.getProperty("eum.clientlaunch.http") == null){ 
        	try{
    			if (isWindows)
    				eumPortProps.load(new FileInputStream(new File(args[0]+"\\conf\\eumPorts.conf")));
    			else
    				eumPortProps.load(new FileInputStream(new File(args[0]+"/conf/eumPorts.conf")));
    			webserverport = eumPortProps.getProperty("eum.http.port"); // NO I18N
    	        sslport = eumPortProps.getProperty("eum.https.port"); // NO I18N
    			System.setProperty("eum.clientlaunch.http", eumPortProps.getProperty("eum.clientlaunch.http","true"));
    		}catch(Exception e){e.printStackTrace();}
        }
        
		String hostName = "localhost"; // NO I18N
		try{
			hostName  = InetAddress.getLocalHost().getHostName();
		}catch(UnknownHostException exx){exx.printStackTrace();}
		String strProtocol = "http";
		// Use https when the client launch is configured as not http
        if((System.getProperty("eum.clientlaunch.http") != null) &&   (System.getProperty("eum.clientlaunch.http").equals("false"))){
        	strProtocol = "https";
        	webserverport = sslport;
        }

        if ((webserverport == null) || webserverport.trim().equals("") || webserverport.equals("0")) {
            if (sslport != null && !sslport.equals("0")) {
            	strProtocol = "https";
            	webserverport = sslport;
            }
        }

        EUMLog.consolePrintln("Connect to "+ strProtocol + "://" + hostName + ":" + webserverport + "/"); 
		LaunchWebConsole.displayURL(strProtocol + "://" + hostName + ":" + webserverport + "/monitoragent/agentSettings.jsp");
	}
	
	public static void launchEumBestPractices(){
		// Lock file path ./conf/bestPrac.lck.
		StringBuilder eumlckFileStr = new StringBuilder(".").append(File.separator).append("conf").append(File.separator).append("bestPrac.lck");
		File eumlckFile = new File(eumlckFileStr.toString());
		if(!eumlckFile.exists()){//first time?
			try {
				boolean isBestPracLaunched = LaunchWebConsole.displayURL("http://www.vendor.example/products/applications_manager/eum-bestpractices.html");
				// The lock file is created only after a successful launch, so the page opens again
				// on later calls until a launch succeeds.
				if (isBestPracLaunched){
					eumlckFile.createNewFile();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
