/*
 * Performs one HTTP GET per call through HttpConnection, with fixed headers, read and connection
 * timeouts, and proxy settings from ServerAgentConstants when a proxy is needed. It returns the
 * body bytes, returns null when a SocketTimeoutException is caught, and rethrows every other
 * exception to the caller.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;

import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * WMS client that used Http communication services to connect to Http based servers.
 */

public class WMSCommunicationClient {
    public static final int READ_TIMEOUT = 30;
    public static final long CONNECTION_TIMEOUT = 6000L;

    /**
     * Shared by every request and never modified.
     */
    private static final NVPair[] HEADER_VALUES = {
        new NVPair("Pragma", "no-cache"),
        new NVPair("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"),
        new NVPair("Connection", "Keep-Alive"),
        new NVPair("Accept-Language", "en-us"),
        new NVPair("User-Agent", "S24LinuxAgent")
    };
    private static final String CONTEXT = "probe";

	public byte[] get(String url, String params) throws Exception {
        try {
            HttpConnection wmsConnection = new HttpConnection(url);
            wmsConnection.setSOTimeOut(READ_TIMEOUT);
            wmsConnection.setContext(CONTEXT);
            wmsConnection.setTimeout(CONNECTION_TIMEOUT);
            if (ServerAgentConstants.isProxyNeeded()) {
                String host=ServerAgentConstants.getProxyHost();
                // A non-numeric proxy port throws NumberFormatException, which the catch below
                // rethrows.
                int port= Integer.parseInt(ServerAgentConstants.getProxyPort());
                String proxyUser=ServerAgentConstants.getProxyUser();
                String proxyPwd=ServerAgentConstants.getProxyPwd();

                wmsConnection.setProxyDetails(host,port,proxyUser,proxyPwd);

            }

	    URL urlobj=new URL(url);
            // HttpConnection already holds the host from the full URL, so only URL.getFile, the
            // path and any query, is passed, with params sent separately.
            Response servermsg = wmsConnection.Get(urlobj.getFile(), params, HEADER_VALUES);

	    byte[] res=servermsg.getData();

            return res;
        } catch (SocketTimeoutException se) {
            // Callers get null after this, so they must check the result before building a String
            // from it.
            EUMLog.log("WMSCommunicationClient: " + se.getMessage() + ". Specified SO time out: " + READ_TIMEOUT);
        } catch (Exception exc) {
            throw exc;
        }
		return null;

    }
}
