/*
 * Registers this probe with the server. On success it stores the returned agent key as both
 * AGENTUID and MONAGENTID and schedules a ConfigDataReceiver. A response without an agentKey
 * header, or any exception, logs the reason and ends the JVM with status 0.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.ServerCommunicationUtil;
import com.calvodex.eum.util.Util;

import java.net.URL;

class RegisterAgent extends AbstractDataSender {

	public String module = "AGENT";

	RegisterAgent() {
		this.url = this.url + ServerAgentConstants.ra_url;
	}

	@Override
	protected void transferData(HttpConnection conn) throws Exception {
		try {
			URL urlobj = new URL(this.url);

			params = ServerCommunicationUtil.getInstance().getRegisterAgentParams();

			EUMLog.log(this.module, "[ Registering Probe ] - " + this.params);

			// Registration succeeds exactly when the agentKey header is present. The status code
			// is read only on failure, through ProbeUpdator.printLog.
			Response rsp = conn.Get(urlobj.getFile(), this.params.toString(), headersPair);
			String agentuid = rsp.getHeader("agentKey");
			if (agentuid != null) {
				EUMLog.log(this.module, "[ Registering Probe - Success ] ");
				postRegistrationActions(rsp, agentuid);
			} else {
				EUMLog.log(this.module, "[ Registering Probe - Failed ] ");
				int responsecode = rsp.getStatusCode();
				ProbeUpdator.printLog(responsecode);
				if (rsp.getData() != null) {
					EUMLog.log("AGENT", " Response Obtained -- " + new String(rsp.getData()));
				}
				System.exit(0);
			}
		} catch (Exception e) {
			EUMLog.log(this.module, "[ Registering Probe - Failed In Exception Block ]");
			e.printStackTrace();
			System.exit(0);
		} 
	}

	private void postRegistrationActions(Response rsp, String agentuid) throws Exception {
		EUMLog.log(this.module, "[ ==== Post Registration Actions ==== ]");
		// The server's currenttime and tz headers set the agent's time offset before the key is
		// saved.
		Util.setServerAgentTimeDiff(rsp.getHeader("currenttime"),rsp.getHeader("tz"));
		ServerAgentConstants.getAgentConfig().setProperty("AGENTUID", agentuid);
		ServerAgentConstants.getAgentConfig().setProperty("MONAGENTID", agentuid);
		// The updated config is stored before the ConfigDataReceiver is scheduled, so it is
		// already in place whenever that task runs.
		ServerAgentConstants.setAgentConfig(ServerAgentConstants.getAgentConfig());
		ServerCommunicationService.getCommunicationScheduler().scheduleTask(new ConfigDataReceiver(), 1000L, 0L);
		EUMLog.log(this.module, "[ ==== Post Registration Actions Completed ==== ]");
	}
}
