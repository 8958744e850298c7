package com.calvodex.eum.util;

import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.NVPair;

import java.util.Properties;

public class HTTPUtil {

	public static final NVPair NOCCACHENVPAIR  = new NVPair("Pragma", "no-cache");
	public static final NVPair ACCEPTNVPAIR = new NVPair("Accept","*/*");
	public static final NVPair KEEPALIVENVPAIR = new NVPair("Connection",  "Keep-Alive");

	public static final NVPair[] HEADERS = new NVPair[]{
		NOCCACHENVPAIR, ACCEPTNVPAIR, KEEPALIVENVPAIR
	};

	public static final String HTTP="http://";

	public static HttpConnection  getHTTPConnection(Properties props){

		StringBuffer sb=new StringBuffer(HTTP);

		String hostName = (String)props.get("HostName");
		// Only the URL uses the converted address; setTargetAuthDetails receives the raw HostName.
		hostName = Util.getLiteralAddress(hostName);
		sb.append(hostName)
		.append(":")
		.append(props.get("Port"));

		HttpConnection con =new HttpConnection(sb.toString());
		con.setContext("default");
		// Port must parse as an int or NumberFormatException is thrown; missing entries become the
		// text "null" through concatenation.
		con.setTargetAuthDetails(props.get("HostName")+"", Integer.parseInt(props.get("Port")+""),
				props.get("UserName")+"", props.get("Password")+"");
		return con;
	}
}
