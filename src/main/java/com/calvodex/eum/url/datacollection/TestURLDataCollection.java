/*
 * Command-line check that sends HTTP requests through HttpConnection. args[0] is either an
 * existing properties file whose urls key lists comma-separated URLs, each requested on its own
 * URLLauncher thread, or otherwise the URL itself, requested on the main thread. args[1]
 * optionally names the settings file, conf/test.prop by default. It supplies user agent, proxy,
 * credentials, method, query, timeout and extra headers, and one header array is shared by all
 * requests.
 */
package com.calvodex.eum.url.datacollection;

import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;

import java.io.File;
import java.io.FileInputStream;
import java.net.ConnectException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

public class TestURLDataCollection{
	public static void main(String[] args) throws Exception {
		String url = "";
		if(args.length < 1){
			return ;
		}
		String path = args[0];
		File file = new File(path);
		Properties execProp = null;
		// A path that is not an existing file is used as the URL itself.
		if (!file.exists()) {
			url = path;
		} else {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				execProp = new Properties();
				execProp.load(fis);
			} catch (Exception ex) {
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (Exception e) {
				}
			}
		}
		String method = "HEAD";
		String query = "";
		Properties prop = new Properties();
		FileInputStream fis = null;
		String fileName = "conf/test.prop";
		if(args.length > 1){
			fileName = args[1];
		}
		try {
			fis = new FileInputStream(new File(
					fileName));
			prop.load(fis);
		} catch (Exception ex) {
			EUMLog.log("DEBUG", "Default properties taken for datacollection...");
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		NVPair useragentNVPair = new NVPair("User-Agent", "Site 24 x 7 Agent");
		ArrayList headersList = new ArrayList();
		String useproxy = "false";
		String un = "";
		String pw = "";
		String proxy = "";
		long timeout = 0;
		EUMLog.log("DEBUG", "Properties for url check is "+prop);
		
		if(prop!=null){
			if(prop.containsKey("user-agent")){
				useragentNVPair = new NVPair("User-Agent", prop.getProperty("user-agent", "Site 24 x 7 Agent"));
			}
			
			if(prop.containsKey("useproxy")){
				useproxy = prop.getProperty("useproxy", "false");
			}
			if(prop.containsKey("proxy")){
				proxy = prop.getProperty("proxy");
			}
			
			// Credentials are taken only when both keys exist, and auth is set later only for a
			// non-empty username.
			if(prop.containsKey("username") && prop.containsKey("password")){
				un = prop.getProperty("username");
				pw = prop.getProperty("password");
			}
			
			if(prop.containsKey("method")){
				method = prop.getProperty("method", "HEAD");
			}
			
			if(prop.containsKey("params")){
				query = prop.getProperty("params");
			}
			
			// timeout stays 0 unless the key is set; a non-numeric value throws out of main.
			if(prop.containsKey("timeout")){
				timeout = Long.parseLong(prop.getProperty("timeout", "30000"));
			}
			
			if(prop.containsKey("headers")){
				String headers = prop.getProperty("headers");
				// Headers are read only when the value contains a comma; each item needs a colon,
				// with the name before the first colon and the rest as value, e.g. "X-A:1,X-B:2"
				// gives X-A=1 and X-B=2.
				if(headers.indexOf(",")!=-1){
					String headersArr[] = headers.split(",");
					for(int i=0;i<headersArr.length;i++){
						String headerStr = headersArr[i];
						if(headerStr.indexOf(":")!=-1){
							String headerName = headerStr.substring(0, headerStr.indexOf(":"));
							String headerVal = headerStr.substring(headerStr.indexOf(":")+1, headerStr.length());
							NVPair nvpair = new NVPair(headerName, headerVal);
							headersList.add(nvpair);
						}
					}
				}
			}
		}
		
		// Five fixed headers come first, then the custom ones in file order; two custom headers
		// give an array of 7 with them at indices 5 and 6.
		int headercount = 5+headersList.size();
		
		NVPair[] headersPair = new NVPair[headercount];
		headersPair[0] = new NVPair("Pragma", "no-cache");
		headersPair[1] = new NVPair("Accept",
		"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		headersPair[2] = new NVPair("Connection", "Keep-Alive");
		headersPair[3] = new NVPair("Accept-Language", "en-us");
		headersPair[4] = useragentNVPair;
		for(int i=0;i<headersList.size();i++){
			headersPair[i+5] = (NVPair)headersList.get(i);
		}
		
		URL u = null;

		HttpConnection con = null;
		ArrayList launcher = new ArrayList();
		if(execProp!=null){
				String urls = execProp.getProperty("urls");
				// The file must contain urls; each entry gets its own connection with context
				// default-0, default-1 and so on.
				String urlArr[] = urls.split(",");
				for(int i=0;i<urlArr.length;i++){
					con = new HttpConnection(urlArr[i]);
					con.setContext("default-"+i);
					if (useproxy.equals("true")) {
						con.setProxyDetails(proxy, 80, "proxyuser", "<PROXY_PASSWORD>");
					}
					con.setTimeout(timeout);
					u = new URL(urlArr[i]);
					if(!un.equals("")){
						// URL.getPort returns -1 when the URL names no port.
						con.setTargetAuthDetails(u.getHost(), u.getPort(), un, pw);
					}
					URLLauncher urllaunch = new URLLauncher(con, u, query, headersPair, method);
					launcher.add(urllaunch);
				}
				// All threads are built before any starts; main then returns, and the JVM keeps
				// running until these non-daemon threads finish.
				for(int i=0;i<launcher.size();i++){
					((Thread)launcher.get(i)).start();
				}
				
		} else{
			con = new HttpConnection(url);
			con.setContext("default");

			u = new URL(url);
			if (useproxy.equals("true")) {
				con.setProxyDetails(proxy, 80, "proxyuser", "<PROXY_PASSWORD>");
			}
			con.setTimeout(timeout);
			if(!un.equals("")){
				con.setTargetAuthDetails(u.getHost(), u.getPort(), un, pw);
			}
			Response rsp = null;
			try {
				// Method names match case-sensitively; any other value sends nothing, rsp stays
				// null and nothing is logged.
				if(method.equals("HEAD")){
					rsp = con.Head(u.getFile(), query, headersPair);
				}else if(method.equals("GET")){
					rsp = con.Get(u.getFile(), query, headersPair);
				}else if(method.equals("POST")){
					rsp = con.Post(u.getFile(), query, headersPair);
				} 
			} catch (ConnectException ce) {
				ce.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (rsp != null) {
				EUMLog.log("DEBUG","Response is \n" + rsp.toString());
			}
		}
		
	}

	
	
}
