/*
 * Pairs one HttpRequest with a BasicHttpContext for use with AsyncHttpClient.execute. The
 * no-argument constructor creates the context, publishes it through LocalContextThreadLocal for
 * the current thread and seeds attributes; the caller then picks GET or POST with a construct
 * method. The three-argument constructor builds a POST with a form body and headers but creates no
 * context.
 */
package com.calvodex.eum.async;

import com.calvodex.eum.url.httpclient.LocalContextThreadLocal;
import com.calvodex.eum.url.httpclient.NVPair;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;

public class AsyncRequest {
	    private HttpRequest httpRequest=null;

	    BasicHttpContext httpContext=null;
	    public AsyncRequest(){
	    	
	    	httpContext= new BasicHttpContext();
		LocalContextThreadLocal.set(getContext());
		LocalContextThreadLocal.get().setAttribute("donotproxyfor",
				"192.168");
		String downloadSize = "3002400";
		LocalContextThreadLocal.get().setAttribute("downloadSize", downloadSize);
		// The timestamp suffix makes the name differ between requests created in different
		// milliseconds.
		LocalContextThreadLocal.get().setAttribute("tageturl", "context_name_"+System.currentTimeMillis());
		LocalContextThreadLocal.get().setAttribute("ttfbstatus",
				Boolean.FALSE);
	    }
	    
	    public AsyncRequest(String url,NVPair[] postdata,Header[] headers){
	    	httpRequest=new HttpPost(url);
	    	setPostData(postdata);
	    	setHeaders(headers);
	    }
	    
	public void constructGetRequest(String url){
		httpRequest=new HttpGet(url);
		
	}

	public void constructPostRequest(String url){
		httpRequest=new HttpPost(url);
	
	}
	
	public BasicHttpContext getContext(){
		return httpContext;
	}
	
	public HttpRequest getRequestObj(){
		return httpRequest;
	}
	
	public void setHeaders(Header[] headers) {
		httpRequest.setHeaders(headers);
	}
	
	public void setReqXML(String reqXML){
		
		NVPair[] postdata=new NVPair[1];
		postdata[0]=new NVPair("urlinfo",reqXML);
		setPostData(postdata);
	}
	/**
	 * Casts the request to an entity-enclosing type, so it only works once a POST has been
	 * constructed. Values are form-encoded as UTF-8; for example, NVPair("urlinfo", "<a b>")
	 * becomes "urlinfo=%3Ca+b%3E".
	 */
	public void setPostData(NVPair[] postdata){
		
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		for(NVPair nvp :postdata){
			
			formParams.add(new BasicNameValuePair(nvp.getName(),nvp.getValue()));
		}
		UrlEncodedFormEntity entity=null;
		try {
			
			entity = new UrlEncodedFormEntity(formParams, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		((HttpEntityEnclosingRequestBase)getRequestObj()).setEntity(entity);
	}
	/**
	 * Seconds are converted to milliseconds on the request's own params, which take precedence
	 * over the client-level values.
	 */
	public void setConnectTimeout(int connectTimeOut) {
		getRequestObj().getParams().setIntParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, connectTimeOut * 1000);
	}

	public void setSOTimeout(int soTimeout) {
		getRequestObj().getParams().setIntParameter(
				CoreConnectionPNames.SO_TIMEOUT, soTimeout * 1000);
	}
	public void setDefaultParams() {
		getRequestObj().getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);
		// Turns Expect: 100-continue on for this request, whereas AsyncHttpClient's default turns
		// it off.
		getRequestObj().getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE,Boolean.TRUE);
	}
	
	 public boolean isReqSent(){
		 // Reads the flag HttpClient stores in the context once the request has been written;
		 // before execution the attribute is absent, and unboxing it throws NullPointerException.
		 return (Boolean)getContext().getAttribute("http.request_sent");
	 }
	 
	 /**
	  * Returns the request's connection to the pool so it can be reused.
	  */
	 public void releaseConnection(){
		 ((HttpRequestBase)getRequestObj()).releaseConnection();
	 }
	 
	 
	 public String toString(){
		 return "REQ-OBJ: "+getRequestObj().toString()+" \n, CONTEXT DETS: "+getContext().toString();
	 }
	}
