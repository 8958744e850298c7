/*
 * Runs a script file through the executePhantomjs.sh wrapper under the eum.home directory and
 * returns the wrapper's formatted output. Proxy settings are set by setProperties and read by
 * executeJSScript, so setProperties must be called first for proxy arguments to be passed;
 * otherwise the defaults leave the proxy off.
 */
package com.calvodex.eum.websitedefacement;

import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

public class PhantomJSExecutor {
	private Boolean isProxyRequired = false;
	private String proxyUsername = "";
	private String proxyPassword = "";
	private String proxyHost = "";
	private int proxyPort = 3128;
	
	/**
	 * The host, port and credentials are read only when isProxyRequired parses as true. A
	 * non-numeric proxyPort throws NumberFormatException out of this method.
	 */
	public void setProperties(Properties monitorConfig) {
		this.isProxyRequired = Boolean.parseBoolean(Util.getProperty(monitorConfig, "isProxyRequired", String.valueOf(false)));
        if(isProxyRequired){
        	this.proxyHost = Util.getProperty(monitorConfig, "proxyHost", this.proxyHost);
        	this.proxyPort = Integer.parseInt(Util.getProperty(monitorConfig, "proxyPort",  String.valueOf(this.proxyPort)));
        	this.proxyUsername = Util.getProperty(monitorConfig, "proxyUsername", this.proxyUsername);
        	this.proxyPassword = Util.getProperty(monitorConfig, "proxyPassword", this.proxyPassword);
        }
	}
	
	public String executeJSScript(String filePath, Long linkid, ArrayList<String> params) {
		ArrayList<String> command = new ArrayList<String>();
		String shFile = (System.getProperty("eum.home") + File.separator + "site24x7scripts" + File.separator + "executePhantomjs.sh");
		command.add(shFile);
		// The proxy flags go before the script path, so the wrapper receives them ahead of the
		// script.
		if(isProxyRequired){
			command.add("--proxy=" + proxyHost + ":" + proxyPort);
			command.add("--proxy-auth=" + proxyUsername + ":" + proxyPassword);
			command.add(filePath);
		}else{
			command.add(filePath);
		}
		for(String param : params){
			// An empty parameter is passed as the two-character string of double quotes rather
			// than as an empty argument.
			if(param.isEmpty()) {
				command.add("\"\"");
			} else {
				command.add(param);
			}
		}
		try {
			CmdExecutor cmdExe = new CmdExecutor(command.toArray(new String[0]), true, linkid, 60000l);
			CMDProcess cmdProcess = cmdExe.executeTask();
			String output = cmdProcess.getFormattedOutput();
			return output;
		} catch (Exception ex) {
		    return null;
		}
	}
}
