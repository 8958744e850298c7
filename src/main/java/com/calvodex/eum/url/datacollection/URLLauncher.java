/*
 * Thread that sends one request with the connection, URL, query and headers prepared by its
 * creator, using the named HEAD, GET or POST method, and logs any response.
 */
package com.calvodex.eum.url.datacollection;

import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;

import java.net.ConnectException;
import java.net.URL;

class URLLauncher extends Thread{
	HttpConnection con = null;
	URL u = null;
	String query = "";
	NVPair[] headersPair;
	String method = "Head";
	public URLLauncher(HttpConnection con,URL u,String query,NVPair[] headersPair,String method){
		this.con = con;
		this.u = u;
		this.query = query;
		this.headersPair = headersPair;
		this.method = method;
	}
	
	@Override
	public void run(){
		Response rsp = null;
		try {
			// Matching is exact and upper-case; any other method sends nothing and logs nothing.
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
