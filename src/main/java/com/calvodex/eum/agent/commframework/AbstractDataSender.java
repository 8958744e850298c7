package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.NVPair;

import java.lang.management.ManagementFactory;

public abstract class AbstractDataSender implements Runnable {
	
	/**
	 * Query string built by subclasses as name=value pairs, each followed by "&"; it stays null in
	 * this base class.
	 */
	protected StringBuilder params = null;

	private String host = null;
	private int port;// Port

	private String protocol = null;

	protected int requestTimeout = 100000;
	protected HttpConnection conn = null;
	protected String url = "";
    protected NVPair[] headersPair=null;
 	   /**
     * The context of the request. It is set on the http connection instance
     * and used when the connection is shut down.
     */
    protected String context = "probe";

    public AbstractDataSender() {

        protocol=ServerAgentConstants.pROTOCOL;
        host = ServerAgentConstants.getServerHost();
        port = ServerAgentConstants.getServerPort();
        url = protocol + "://" + host + ":" + port;

        headersPair = new NVPair[4];
        headersPair[0] = new NVPair("Pragma", "no-cache");
		headersPair[1] = new NVPair("Accept",
				"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		headersPair[2] = new NVPair("Connection", "Keep-Alive");
		headersPair[3] = new NVPair("Accept-Language", "en-us");
    }

    protected void remoteConnection( ) {
        HttpConnection conn = null;
    	try {
			ManagementFactory.getMemoryMXBean();
			conn = new HttpConnection(url);
			conn.setContext(context);
            if(ServerAgentConstants.isProxyNeeded()){
                try{
                    String host = ServerAgentConstants.getProxyHost();
                    // A non-numeric proxy port throws NumberFormatException here, and the inner
                    // catch swallows it, so the request still goes out without proxy details.
                    int port = Integer.parseInt(ServerAgentConstants.getProxyPort());
                    String proxyUser = ServerAgentConstants.getProxyUser();
                    String proxyPwd = ServerAgentConstants.getProxyPwd();
                    conn.setProxyDetails(host,port,proxyUser,proxyPwd);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
			transferData(conn);
        } catch (ShutDownMessage sde){
        	sde.printStackTrace();
        	return;
        } catch (RestartMessage rm){
        	rm.printStackTrace();
        	return;
        }catch (Throwable exc) {
        	exc.printStackTrace();
            return;
        }finally {
        	// conn stays null when the HttpConnection constructor throws, so shutdown is only
        	// called for a connection that was actually created.
        	if (conn != null) {
        		conn.shutdown(context);
        	} 
        }
    }
    public void run() {
    	remoteConnection();
    }

    protected abstract void transferData(HttpConnection conn) throws Exception;

}
