/*
 * Wraps a pooled Apache HttpClient 4.x DefaultHttpClient for reuse across requests. The
 * constructor registers http on port 80 and https on port 443, creates the pooling manager,
 * applies pool, timeout and redirect defaults, optionally configures a proxy from configDetails,
 * and then starts IdleConnectionMonitorThread on the manager. execute delegates requests built by
 * AsyncRequest with their own context. shutdown stops the monitor thread first and then the
 * connection manager.
 */
package com.calvodex.eum.async;

import com.calvodex.eum.url.httpclient.ntlm.NTLMSchemeFactory;
import com.calvodex.eum.util.Util;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.params.CookieSpecPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class AsyncHttpClient {

	/**
	 * Cap on connections across all routes; with 10 per route, at most five hosts can each use
	 * their full share at once.
	 */
	private int maxTotalConnections = 50;
	private int maxConnectionsPerRoute = 10;
	private DefaultHttpClient httpclient=null;
	private PoolingClientConnectionManager connMgr=null;

	private static Logger logger =Logger.getLogger("ASYNC");

	/**
	 * Created and started at the end of the constructor and stopped in shutdown; it is handed the
	 * same manager the client uses.
	 */
	private IdleConnectionMonitorThread idleConnectionMonitorThread=null;
	public AsyncHttpClient(HashMap configDetails) {

		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory
				.getSocketFactory()));
		SSLSocketFactory sf = null;
		try {
			// If obtaining the factory throws, sf stays null and https is still registered with
			// it.
			sf = SSLSocketFactory.getSocketFactory();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		schemeRegistry.register(new Scheme("https", 443,sf));

		connMgr = new PoolingClientConnectionManager(schemeRegistry);
		httpclient = new DefaultHttpClient(connMgr,params);
		// These setters go through getAsyncHttpClient and getConnMgr, so they must run after both
		// fields are assigned.
		setConnPoolParams();
		setCoreConnectionParams();
		setDefaultParams();

		/** Below code helps to set Proxy Details **/
	
		try{
	
			Boolean proxyNeeded=Boolean.FALSE;
			String proxyHost="";
			int proxyPort=3128;
			String proxyUserName="";
			String proxyPassword="";
			
			if(configDetails!=null && configDetails.get("proxyNeeded")!=null){

				// Boolean.valueOf is true only for "true" in any case; any other value leaves the
				// proxy off.
				proxyNeeded=Boolean.valueOf(Util.trim((String)configDetails.get("proxyNeeded"),String.valueOf(Boolean.FALSE)));
			}
			
			if(proxyNeeded){
				
				proxyHost=Util.trim((String)configDetails.get("proxyHost"),"");
				proxyUserName=Util.trim((String)configDetails.get("proxyUserName"),"");
				proxyPassword=Util.trim((String)configDetails.get("proxyPassword"),"");
				proxyPort=Util.parseInt(Util.trim((String)configDetails.get("proxyPort"),"3128"),3128);
				// The proxy is applied only when host, user and password are all non-empty and the
				// port is positive; otherwise requests go direct.
				if(proxyHost.length()>0 && proxyUserName.length()>0
					&& proxyPassword.length()>0 && proxyPort>0){
					setProxyDetails(proxyHost, proxyPort, proxyUserName, proxyPassword);
				}
			}
			
		}catch(Exception e){
			// Any failure here is only logged, and construction continues without a proxy.
			logger.log(Level.INFO, "Exception while Set Proxy Details : "+Util.getStackTrace(e));
		}

		/** Below code helps to close and Release Existing Connection **/
		idleConnectionMonitorThread=
			new IdleConnectionMonitorThread(connMgr);
		idleConnectionMonitorThread.start();
			/** Above code helps to close and Release Existing Connection **/
	}

public PoolingClientConnectionManager getConnMgr(){
	return connMgr;
}

public DefaultHttpClient getAsyncHttpClient() {

	return httpclient;

}

/** This method sets the Credentials if Proxy present **/

public void setProxyDetails(String host, int port, String proxyUser,String proxyPassWord) {
	HttpHost proxy = null;
	proxy = new HttpHost(host, port);
	UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
			proxyUser, proxyPassWord);
	
	getAsyncHttpClient().getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
	getAsyncHttpClient().getCredentialsProvider().setCredentials(new AuthScope(host, port), creds);

	getAsyncHttpClient().getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
	String domain = System.getProperty("proxy.ntlm.domain");
	if (domain == null)
		domain = "";
	String wkStat= System.getProperty("proxy.ntlm.workstation");
	if (wkStat == null)
		wkStat = "";
	NTCredentials ntcreds = new NTCredentials(proxyUser, proxyPassWord, wkStat,domain);
	getAsyncHttpClient().getCredentialsProvider().setCredentials(new AuthScope(host, port), ntcreds);
}	
/*Method to set Max total Conn and Max Connection Per Route*/
public void setConnPoolParams(){
	// Waits up to 30000 ms for a free pooled connection before a request fails.
	getAsyncHttpClient().getParams().setParameter (ClientPNames.CONN_MANAGER_TIMEOUT,(long)30000);
	getConnMgr().setMaxTotal(maxTotalConnections);
	getConnMgr().setDefaultMaxPerRoute(maxConnectionsPerRoute);
}

/**
 * Takes seconds and stores milliseconds; for example, 20 becomes 20000.
 */
public void setConnectTimeout(int connectTimeOut) {
	getAsyncHttpClient().getParams().setIntParameter(
			CoreConnectionPNames.CONNECTION_TIMEOUT, connectTimeOut * 1000);
}

public void setSOTimeout(int soTimeout) {
	getAsyncHttpClient().getParams().setIntParameter(
			CoreConnectionPNames.SO_TIMEOUT, soTimeout * 1000);
}

/**
 * Defaults are a 15 s connect timeout and a 250 s socket read timeout.
 */
public void setCoreConnectionParams() {
	getAsyncHttpClient().getParams().setIntParameter(
			CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
	getAsyncHttpClient().getParams().setIntParameter(
			CoreConnectionPNames.SO_TIMEOUT, 250000);
}

/**
 * Redirects are followed, up to 10, even when circular. Expect: 100-continue is off, cookies are
 * sent in a single header, and transfer-encoding checks are lenient.
 */
public void setDefaultParams() {
	getAsyncHttpClient().getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS,
			Boolean.TRUE);
	getAsyncHttpClient().getParams().setIntParameter(ClientPNames.MAX_REDIRECTS, 10);
	getAsyncHttpClient().getParams().setBooleanParameter(
			ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
	getAsyncHttpClient().getParams().setParameter(
			CookieSpecPNames.SINGLE_COOKIE_HEADER, true);
	getAsyncHttpClient().getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
			HttpVersion.HTTP_1_1);
	getAsyncHttpClient().getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE,
			false);
	getAsyncHttpClient().getParams().setParameter(
			CoreProtocolPNames.STRICT_TRANSFER_ENCODING, false);
}

public void setUserAgent(String userAgent) {

	getAsyncHttpClient().getParams().setParameter(CoreProtocolPNames.USER_AGENT,
			"Site24x7-Custom");

}

public void setDefaultHeaders(List<Header> headers) {

	getAsyncHttpClient().getParams().setParameter(ClientPNames.DEFAULT_HEADERS,
			headers);

}

public void getPoolStatus(){
	logger.log(Level.INFO, "Pool Status::::" + getConnMgr().getTotalStats());
}

/**
 * The AsyncRequest must already hold a request (GET or POST); its context carries the per-request
 * attributes set in AsyncRequest.
 */
public final HttpResponse execute(final AsyncRequest arc) throws ClientProtocolException, IOException {	
	return getAsyncHttpClient().execute((HttpUriRequest) arc.getRequestObj(), arc.getContext());
}

public final HttpResponse execute(final HttpUriRequest request,final HttpContext context) throws ClientProtocolException, IOException {
	return getAsyncHttpClient().execute(request, context);
}

/**
 * Each step catches and logs its own exception, so the connection manager is still shut down when
 * stopping the monitor fails.
 */
public void shutdown() {

	try {
		idleConnectionMonitorThread.shutdown();
        } catch (Exception e) {
		logger.log(Level.INFO,
				"Exception in shutdownidleConnectionMonitorThread="
						+ e);
	}
	try {
		logger.log(Level.INFO, "shutdown calleddd");
		getAsyncHttpClient().getConnectionManager().shutdown();
	} catch (Exception e) {
		logger.log(Level.INFO, "Exception in shutdown="+ e);
	}
}
}
