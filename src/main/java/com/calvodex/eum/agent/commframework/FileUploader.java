/*
 * Packs agent or plugin log files into a zip and posts it as a multipart form to the server's dah
 * URL, or reports the requested path when it cannot be served. The constructors differ only in
 * whether a DFS_KEY and a specific file name are kept. transferData resolves that name under the
 * eum.home directory, chooses how to package it and sends six form fields. Requests that resolve
 * outside eum.home are treated as not found.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.MultipartNVPair;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.util.EUMLog;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Uploads the requested agent log files to the server
 */
class FileUploader extends AbstractDataSender {

	public String module = "AGENT";
	private String dfskey = null;
    /**
     * Requested path relative to eum.home; empty means the default log bundle from getFileName.
     * transferData rewrites it in place.
     */
    private String nameOfTheFile = "";

	FileUploader() {
		this.url = this.url + ServerAgentConstants.dah_url;
		// This query string is only logged by transferData; the upload itself sends its fields as
		// form pairs.
		params = new StringBuilder("");
		params
				.append("custID=").append(ServerAgentConstants.getCustomerID()).append("&");
		params.append("action=").append("VIEW_LOGS").append("&");
		params.append("agentUniqueID=").append(ServerAgentConstants.getAgentUniqueID()).append("&");

	}

	FileUploader(String token) {
		this.dfskey = token;
		this.url = this.url + ServerAgentConstants.dah_url;
		params = new StringBuilder("");
		params
				.append("custID=").append(ServerAgentConstants.getCustomerID()).append("&");
		params.append("action=").append("VIEW_LOGS").append("&");
		params.append("agentUniqueID=").append(ServerAgentConstants.getAgentUniqueID()).append("&");
		params.append("DFS_KEY=").append(this.dfskey).append("&");
	}
	
	FileUploader(String token,String file) {
		this.dfskey = token;
		this.nameOfTheFile = file;
		this.url = this.url + ServerAgentConstants.dah_url;
		params = new StringBuilder("");
		params
				.append("custID=").append(ServerAgentConstants.getCustomerID()).append("&");
		params.append("action=").append("VIEW_LOGS").append("&");
		params.append("agentUniqueID=").append(ServerAgentConstants.getAgentUniqueID()).append("&");
		params.append("DFS_KEY=").append(this.dfskey).append("&");
	}

	protected void transferData(HttpConnection conn) throws Exception {
		URL urlobj = new URL(this.url);

		EUMLog.log(module, "[ Logging ] : " + "\nParams : "
				+ this.params);

		boolean fileNotFound = Boolean.FALSE;
		File newFile = null;
		 MultipartNVPair[] multiPartEntity = null;
		try {

			String filename = "";
			if(!nameOfTheFile.equals("")) {
			    	// opmlogs is mapped to the logs folder under the OPM home directory taken from
			    	// the plugin module properties.
			    	if(nameOfTheFile.equalsIgnoreCase("opmlogs")){
			    	   	nameOfTheFile = ObjectHolder.getpluginModules().getProperty("OPM.homeDir")+ File.separator + "logs" ;
			    	}
			    	// Each split token becomes a path separator, e.g. logsplitagent.txt becomes
			    	// logs/agent.txt where the separator is a slash.
			    	if(nameOfTheFile.contains("split")) {
			    		nameOfTheFile =  nameOfTheFile.replace("split", File.separator);
			    	}
				 newFile = new File(System.getProperty("eum.home") + File.separator + nameOfTheFile);
				File homeDir = new File(System.getProperty("eum.home") + File.separator);
				// The containment check runs first, so a name whose .. segments escape eum.home is
				// reported as not found and is never read.
				if(!isWithinDirectory(homeDir, newFile)) {
					fileNotFound = Boolean.TRUE ;
				}else if(newFile.getParent().contains((ObjectHolder.getpluginModules().getProperty("OPM.homeDir")))) {
			        	filename = getFileName(filename,true);
			        }else if(newFile.isDirectory()){
			        	filename = ProbeUpdator.doDirectoryAction(newFile);
			         }else if(newFile.exists()){
			              filename = ProbeUpdator.zipMyFile(newFile,"logs.zip");
			        }else {
					fileNotFound = Boolean.TRUE ;
				}
				
				
			}else{
				filename =  getFileName(filename,false);
			}

			NVPair[] formPair = new NVPair[6];
			formPair[0] = new NVPair("custID", ServerAgentConstants.getCustomerID());
			formPair[1] = new NVPair("action", "VIEW_LOGS");
			formPair[2] = new NVPair("category", ServerAgentConstants.getCategory()+"");
			formPair[3] = new NVPair("agentUniqueID", ServerAgentConstants.getAgentUniqueID()+"");
			formPair[4] = new NVPair("DFS_KEY", this.dfskey+"");
			// When the file is not found, no attachment is sent and FILE_REQUESTED carries the
			// resolved path instead; otherwise the zip is attached as ZIP_FILE.
			if(fileNotFound){
				formPair[5] = new NVPair("FILE_REQUESTED", newFile.toString());
			}else{
				multiPartEntity = new MultipartNVPair[] { new MultipartNVPair("ZIP_FILE", new File(filename)) };
				formPair[5] = new NVPair("FILE_REQUESTED", "test");
			}
			headersPair = new NVPair[1];
			headersPair[0] = new NVPair("Pragma", "no-cache");
			// The connection passed in is replaced by a new one with its own timeouts and the
			// default context.
			conn = new HttpConnection(this.url);
			conn.setSOTimeOut(120);
			conn.setContext("default");
			conn.setTimeout(30000L);
			conn.PostMultipart(urlobj.getFile(), formPair, multiPartEntity, headersPair);
			EUMLog.log(module, "[ Logging Completed ] ");
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	
	
	/**
	 * Compares canonical paths, which resolve .. segments and symbolic links. The separator is
	 * appended to the base so a sibling such as /opt/eum2 is not taken as inside /opt/eum; the
	 * base itself counts as inside.
	 */
	private static boolean isWithinDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if(filePath.equals(basePath)) {
			return true;
		}
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * Calls ProbeUpdator.viewlogs with false to get a size. Above 10, it calls it again with true
	 * and returns the custom-logs.zip path; otherwise it returns data.zip. The incoming filename
	 * is ignored, and for network logs the OPM home directory is appended to eum.home.
	 */
	private String getFileName(String filename,boolean isNetworkLogs){
		String filePath = System.getProperty("eum.home");
		if(isNetworkLogs){
			filePath = filePath + File.separator + ObjectHolder.getpluginModules().getProperty("OPM.homeDir");
		}
		double sizeOfZipFile = ProbeUpdator.viewlogs(false,filePath);
		if(sizeOfZipFile > 10) {
			ProbeUpdator.viewlogs(true,filePath);
			filename = filePath + File.separator + "custom-logs.zip";
		}else {
			filename =  filePath + File.separator + "data.zip";
		}
		return filename;
	
	}

}
