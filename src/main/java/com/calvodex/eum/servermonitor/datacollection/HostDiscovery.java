/*
 * Discovers a Linux host from an incoming message and registers it as a server monitor.
 * discoverHost reads the message fields into hostProps, opens a Telnet or SSH session and runs
 * "uname -s"; a clean run yields a response with responsecode 1, otherwise an empty Properties.
 * handleResponse later reads the same hostProps, so the monitor configuration it builds depends on
 * discoverHost having run first.
 */
package com.calvodex.eum.servermonitor.datacollection;

import com.adventnet.cli.CLISession;
import com.adventnet.cli.transport.ConnectException;
import com.adventnet.cli.transport.LoginException;
import com.calvodex.eum.agent.commframework.MessageProcessor;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONException;

/**
 * <code>HostDiscovery</code> discovers hosts and create 
 * it in eum.
 *
 */
public class HostDiscovery extends MessageProcessor {

	/**
	 * Filled by discoverHost and read by handleResponse as the monitor configuration; it also
	 * holds the password or SSH key.
	 */
	private Properties hostProps = new Properties();

	/**
	 * Constructs HostDiscovery with the input message
	 * 
	 * @param message
	 */
	public HostDiscovery(Hashtable message){
		super(message);
	}
	
	@Override
	protected Properties handleMessage() {
		Properties response=discoverHost();
		return response;
	}

	@Override
	protected void handleResponse(Response resp) {
		EUMLog.log("Handle Response!!! "+resp);
		// Only status 200 registers the monitor; the agentKey header becomes its mid, and the
		// current time in milliseconds becomes ut.
		if(resp.getStatusCode()==200){
			String monuid=resp.getHeader("agentKey");
			EUMLog.log("SERVER MONUID "+monuid);
			String probeid=ServerAgentConstants.getAgentUniqueID();
			String mtype="SERVER";
			Hashtable config=new Hashtable();
			config.put("mid", monuid);
			config.put("mt", mtype);
			config.put("locid", probeid);
			config.put("ut", String.valueOf(System.currentTimeMillis()));
			HashMap metadata=new HashMap();
			metadata.put("properties", config);
			metadata.put("configuration", hostProps);
			ArrayList configlist=new ArrayList();
			configlist.add(metadata);
			String targetaddress=hostProps.getProperty("targetAddress");
			String port=hostProps.getProperty("port");
			ObjectHolder.getInstance().getMonitorConfDetails().checkAndUpdateMonitor(configlist,"", "", "s24x7+", new ArrayList());

		}
		
	}

	private void manage(){
		
	}

	private void unmanage(){
		
	}
	
	
	/**
	 * Builds the host properties from the message and checks that
	 * a session to the host can run a command.
	 * 
	 * @return properties of type Properties
	 */
	private Properties discoverHost(){
		CLISession session=null;
		Properties response=new Properties();
		try{
			String os="Linux";
			String hostname = keyvaluemsg.getString("HOSTNAME");
			int monmode=Integer.parseInt(keyvaluemsg.getString("MODE"));	
			// MODE "0" means Telnet and any other value SSH; a non-numeric MODE makes parseInt
			// throw, leaving hostProps partly filled.
			String mode="0".equals(keyvaluemsg.getString("MODE"))?"TELNET":"SSH";
			String uname = keyvaluemsg.getString("UNAME");
			String pwd = null;
			String sshkey = null;
			// Mode 2 marks key-based SSH, and the key is stored under "password" in place of a
			// password.
			if(monmode!=2) {
				pwd = keyvaluemsg.getString("PWD");
				hostProps.setProperty("password", pwd);
			} else {
				hostProps.setProperty("sshPKAuthChecked", "keyBasedAuth");
				sshkey = keyvaluemsg.getString("SSHKEY");
				hostProps.setProperty("password", sshkey);
			}
			String cprompt = keyvaluemsg.getString("CMD");
			String lprompt = ":";
			String port = keyvaluemsg.getString("PORT");

			hostProps.setProperty("resourceType", os);
			hostProps.setProperty("errorMsg", "Data collection yet to start");
			hostProps.setProperty("userName", uname);
			hostProps.setProperty("targetAddress", hostname);
			hostProps.setProperty("maxSessions", "10");
			hostProps.setProperty("MODE", String.valueOf(monmode));
			hostProps.setProperty("port", port);
			hostProps.setProperty("loginPrompt", lprompt);
			hostProps.setProperty("passwordPrompt", lprompt);
			hostProps.setProperty("prompt", cprompt);

			HostResourceCommandSet hostCmds = HostResourceCommandSet.getInstance();
			String initCmd = hostCmds.getInitialCommand();
			// Defaults to "uname -s" and is replaced only when the command set supplies a non-null
			// initial command.
			hostProps.setProperty("initialCommand", "uname -s");
			if (initCmd != null) 
				hostProps.setProperty("initialCommand", initCmd);

		}catch(JSONException e){
			e.printStackTrace();
		}catch(Exception exc){
			exc.printStackTrace();
		}

		try{
			session = CLITelnetHandler.getInstance().getSession(hostProps);
			Hashtable h=new Hashtable();
			h.put("uname -s", new Vector());
			Hashtable output=CLITelnetHandler.getInstance().getCommandOutput(session, h);
			String error=(String) output.get("ErrorMsg");
			// A missing ErrorMsg entry counts as success; any failure leaves the response without
			// a responsecode.
			if(error==null) {
				response.setProperty("responsecode", "1");
				response.setProperty("message", "Host Discovery Successful. Data Collection Scheduled");
				// keep the password or SSH key out of the log
				Properties logProps=(Properties) hostProps.clone();
				logProps.remove("password");
				EUMLog.log("HOST DISCOVERY SUCCESSFULL "+logProps);
			}
		}catch(ConnectException ce){
			ce.printStackTrace();
		}catch(LoginException le){
			le.printStackTrace();
		}catch(Exception exc){
			exc.printStackTrace();
		}catch(Throwable th){
			th.printStackTrace();
		}finally {
			// Closes the session and then every connection of its resource manager, whether
			// discovery succeeded or threw.
			if(session != null){
				try{
					session.close();
					session.getResourceManager().closeAllConnections();
				}catch(Exception exc){
					exc.printStackTrace();
				}
			}
		}
		return response;
	}
	
}
