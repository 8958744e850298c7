/*
 * Collects up to ten page URLs of a site, uploads captured files and reads files back as text.
 * getWebsitePages calls executeJS, which builds proxy settings from ServerAgentConstants, runs
 * LinksGenerator.js through PhantomJSExecutor and parses its line output. storeResponseInDFS
 * either posts the file as multipart to a collector URL and turns the XML reply into a Hashtable
 * through setDFSDetails, or stores it locally through Util.storeFileInDFS. Failures are logged at
 * INFO and returned as null, empty values or an "error" key rather than thrown.
 */
package com.calvodex.eum.websitedefacement;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.MultipartNVPair;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class WebsiteDefacementUtil {
	/**
	 * Resolved once at class load; if eum.home is unset, the path begins with the text "null".
	 */
	public static final String DEFACEMENT_DIRECTORY = System.getProperty("eum.home") + File.separator + "WebsiteDefacement" + File.separator;
	private static Logger logger = Logger.getLogger("URL");
	
	/**
	 * Returns either "error" mapped to "load_error" or "webpageList" mapped to an ArrayList whose
	 * first entry is always the given url; if an exception escapes, an empty Properties is
	 * returned.
	 */
	public static Properties getWebsitePages(String url){
		Properties responseObj = new Properties();
		try{
			ArrayList<String> pageList = new ArrayList<>();
			String jsResponse = executeJS(url);
			if(jsResponse!=null){
				// A null, blank or exact "Error loading page." output is a load error, while "No
				// match found!" gives a list holding only the input url.
				if(StringUtils.isBlank(jsResponse) || jsResponse.trim().equals("Error loading page.")){
					responseObj.put("error","load_error");
				} else if(jsResponse.trim().equals("No match found!")) {
					pageList.add(url);
				} else {
					pageList.add(url);
					String[] pages = jsResponse.split("\n");
					for(String page:pages){
						// The cap of ten counts the input url, so at most nine links are taken
						// from the output.
						if(pageList.size()>=10) {
							break;
						}
						page = StringUtils.trim(page);
						if(page.startsWith("LINKS_") && page.indexOf("http")!=-1){
							// Keeps text from the first "http" on, so https links are kept too.
							page = page.substring(page.indexOf("http"));
							pageList.add(page);
						}
					}
				}
				responseObj.put("webpageList",pageList);
			}
			else{
				responseObj.put("error","load_error");
			}
		}catch(Exception ex){
			logger.log(Level.INFO,url+" Exception while getting the webpages in the domain "+Util.getStackTrace(ex));
		}
		return responseObj;
	}
	
	
	/**
	 * @param url - page to scan for links
	 * @return - output of the links script, or null on failure
	 */
	private static String executeJS(String url){
		try{
			ArrayList<String> params = new ArrayList<String>();
			params.add(url);
			PhantomJSExecutor phantomExec = new PhantomJSExecutor();
			// The page goes through the agent's own proxy when one is configured.
			Properties proxyProps = new Properties();
			// Values travel as strings and are parsed again by setProperties; a non-numeric port
			// throws there and ends in the catch below, returning null.
			proxyProps.setProperty("isProxyRequired", String.valueOf(ServerAgentConstants.isProxyNeeded()));
			proxyProps.setProperty("proxyHost", ServerAgentConstants.getProxyHost());
			proxyProps.setProperty("proxyPort", ServerAgentConstants.getProxyPort());
			proxyProps.setProperty("proxyUsername", ServerAgentConstants.getProxyUser());
			proxyProps.setProperty("proxyPassword", ServerAgentConstants.getProxyPwd());
			phantomExec.setProperties(proxyProps);
			// No link id is passed to the executor.
			String output = phantomExec.executeJSScript(DEFACEMENT_DIRECTORY+"LinksGenerator.js", null, params);
			return output;
		}
		catch(Exception ex){
			logger.log(Level.INFO,url+" Exception while executing LinksGenerator JS "+Util.getStackTrace(ex));
			return null;
		}
	}
	
	/**
	 * Remote agents and probes upload over HTTP, while other installs store the file directly;
	 * either path returns a Hashtable of storage details or null.
	 */
	public static Hashtable storeResponseInDFS(File file,String userid,String monitorid,String locationId,Long collectionTime,String idcLocURL,Boolean isRemoteAgent) {
		HttpClientInterface con = null;
		if(isRemoteAgent||ObjectHolder.isProbe()){
			NVPair[] formelements = new NVPair[6];
			formelements[0] = new NVPair("USERID", userid + "");
			formelements[1] = new NVPair("MONITORID", monitorid + "");
			formelements[2] = new NVPair("LOCATIONID", locationId + "");
			formelements[3] = new NVPair("COLL_TIME", collectionTime + "");
			formelements[4] = new NVPair("APIKEY", "");
			formelements[5] = new NVPair("mType", "WEBSITEDEFACEMENT");
			String fileType = "";
			// Any name not ending in ".html" is sent as a zip file.
			if(file.getName().endsWith(".html")){
				fileType = "HTML_RESP_FILE";
			}else{
				fileType = "ZIP_FILE";
			}
			MultipartNVPair[] multipart = new MultipartNVPair[1];
			multipart[0] = new MultipartNVPair(fileType, file);
			String xmlResp = null;
			try {
				con = new HttpConnection(idcLocURL);
				con.setSOTimeOut(120);
				con.setContext("default");
				con.setTimeout(30000);
				NVPair nocacheNVpair = new NVPair("Pragma", "no-cache");
				NVPair[] headers = { nocacheNVpair };
				Response rsp = null;
			
				rsp = con.PostMultipart(idcLocURL, formelements, multipart, headers);

				// A missing response or missing body gives null without logging.
				if (rsp == null) {
					return null;
				}

				byte[] wbresponse = rsp.getData();

				if (wbresponse == null) {
					return null;
				}

				// The reply bytes are decoded with the platform default charset.
				xmlResp = new String(wbresponse);

				return setDFSDetails(xmlResp);

			} catch (Exception e) {
				// After logging, control falls through to the final return null.
				logger.log(Level.INFO, monitorid + " Exception while storeHtmlResponseInDFS " + Util.getStackTrace(e));
			}
		}else{
			try{
				Hashtable dfsresp = Util.storeFileInDFS(userid, file);
				return dfsresp;
			}catch(Exception e){
				logger.log(Level.INFO, monitorid + " Exception while storing files into DFS from ReceiveMultiPartServlet "+e);
			}
		}
		return null;
	}
	
	/**
	 * Returns an empty Hashtable for null input, and null for a reply not starting with "<?xml", a
	 * root carrying a "failed" attribute, or a parse error. Otherwise "filePath" comes from dfsfp
	 * and "blockID" from dfsbid, each only when present.
	 */
	private static Hashtable setDFSDetails(String xmlResp) {
		Hashtable dfsResp = new Hashtable();

		try {

			if (xmlResp == null) {
				return dfsResp;
			}
			if (!xmlResp.startsWith("<?xml")) {
				logger.log(Level.INFO, "<?xml tag is not present in reponse=" + xmlResp + "\n. So Returned Back in getDFSDetails");
				return null;
			}

			XMLDataReader xmlReader = new XMLDataReader(new ByteArrayInputStream(xmlResp.getBytes()));
			XMLNode rootnode = xmlReader.getRootNode();
			String monitorid = rootnode.getAttribute("mid") + "";

			// Any value of the "failed" attribute, even an empty one, marks the store as failed.
			if (rootnode.getAttribute("failed") == null) {
				if (rootnode.getAttribute("dfsfp") != null) {
					String dfsFilePath = rootnode.getAttribute("dfsfp").toString();
					dfsResp.put("filePath", dfsFilePath);
				}
				if (rootnode.getAttribute("dfsbid") != null) {
					String dfsBlockId = rootnode.getAttribute("dfsbid").toString();
					dfsResp.put("blockID", dfsBlockId);
				}

				logger.log(Level.INFO, "DFS Details ---> " + dfsResp);
			} else {
				String reason = rootnode.getAttribute("failed_reason").toString();
				if (reason != null) {
					logger.log(Level.INFO, monitorid + " :File saving Failed. Reason=" + reason);
				}
				return null;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while parsing dfs details " + Util.getStackTrace(e));
			return null;
		}
		return dfsResp;
	}
	
	/**
	 * Reads the file in 1024-byte chunks, decoding each buffer with the platform default charset,
	 * and trims the joined text; if any read fails, the empty string is returned.
	 */
	public static String getFileContent(File file){
		String htmlResp = "";
		FileInputStream fis = null;
		StringBuilder response = new StringBuilder();
		try{
			fis = new FileInputStream(file);
			byte[] b = new byte[1024];
			while (fis.read(b) != -1) {
				response.append(new String(b));
				b = new byte[1024];
			}
			htmlResp = response.toString().trim();
		}catch(Exception e){
			logger.log(Level.INFO, "Exception occured while reading file "+Util.getStackTrace(e));
		}finally{
			try{
				// The stream is closed in finally whether or not reading succeeded; a failed close
				// is only logged.
				if(fis != null) fis.close();
			}catch (IOException e) {
				logger.log(Level.INFO, "Exception occured while closing the stream"+Util.getStackTrace(e));
			}
		}
		return htmlResp;
	}
}
