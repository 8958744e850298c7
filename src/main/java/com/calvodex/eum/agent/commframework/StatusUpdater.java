/*
 * Reports agent status to the server with one HTTP GET and falls back once to the configured
 * secondary host. The no-argument constructor appends the status path to the inherited base url;
 * the boolean constructor builds the url from the secondary host and port and marks the instance
 * as the retry. transferData returns on a 200 response; any other status or an exception starts a
 * secondary updater, unless this instance already is one.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.ServerCommunicationUtil;

import java.net.URL;

public class StatusUpdater extends AbstractDataSender {

	String module = "STATUS";
	/**
	 * Set only by the secondary constructor; it stops the fallback from chaining beyond one extra
	 * attempt.
	 */
	boolean retry = Boolean.FALSE;

	StatusUpdater() {
		url = url + ServerAgentConstants.su_url;
	}

	/**
	 * For Secondary Server
	 * 
	 * @param secondary whether this updater is the retry against the secondary host
	 */
	StatusUpdater(boolean secondary) {
		retry = secondary;
		url = ServerAgentConstants.pROTOCOL + "://"
				+ ServerAgentConstants.sECONDARY_HOST + ":"
				+ ServerAgentConstants.sECONDARY_PORT;
		url = url + ServerAgentConstants.su_url;
	}

	@Override
	protected void transferData(HttpConnection connection) throws Exception {
		Response statusUpdateResponse = null;
		int sc = 0;
		// Connection timeout in milliseconds, i.e. 45 seconds.
		long timeout = 45000;
		try {
			URL statusUpdater = new URL(url);
			connection.setTimeout(timeout);
			params = ServerCommunicationUtil.getInstance().getStatusUpdaterParams();
			statusUpdateResponse = connection.Get(statusUpdater.getFile(), params.toString(), headersPair);
			sc = statusUpdateResponse.getStatusCode();
			EUMLog.log(module, "Update Status -RespCode -- " + sc + " -- Host -- " + statusUpdater.getHost());
			if (sc == 200) {
				return;
			}
		} catch (Exception e) {
			EUMLog.log(module, "Exception occured while contacting Server  --  " + statusUpdateResponse + " -- URL --" + url + " -- params -- " + params.toString());
			e.printStackTrace();
		}
		try {
			// Reached on a non-200 status or an exception; the primary instance hands over to the
			// secondary host.
			if (!retry) {
				new StatusUpdater(true).remoteConnection();
			}
		} catch (Exception e) {
			e.printStackTrace();
			EUMLog.log(module, "Exception occured while contacting secondary host --  " + statusUpdateResponse + "-- URL --" + url + " -- params -- " + params.toString());
		}
	}
}
