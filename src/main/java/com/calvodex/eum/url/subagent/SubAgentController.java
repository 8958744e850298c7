/*
 * Runs an external URL sub-agent shell script, located under the eum.home system property, through
 * CmdExecutor. startServer and isStarted both go through startAgent, and shutDown acts only after
 * a recorded start. The static started flag is shared by every instance, so one controller's start
 * or stop is seen by all.
 */
package com.calvodex.eum.url.subagent;

import com.calvodex.eum.agent.startup.ServerInterface;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.EUMLog;

import java.io.File;

public class SubAgentController implements ServerInterface {
	
	private static boolean agentStarted=false;

	private void startAgent(){
		EUMLog.log("INSIDE SUBAGENT CONTROLLER CLASS");
		try {
			String separator="_SEP_";
			String subAgentParams = System.getProperty("eum.home")+File.separator+"site24x7scripts"+File.separator+"startUrlSubAgent.sh";
	
			// Unless the path itself contains "_SEP_", this yields a one-element array holding
			// only the script path.
			String[] parameters = subAgentParams.split(separator);
			EUMLog.log("URL","URLDataCollector : subAgentParams=====>"+subAgentParams);
			CmdExecutor subAgentExec = new CmdExecutor(parameters,true);
			EUMLog.log("URL","URLDataCollector : Going to execute startUrlSubAgent.sh for URL-DC");
			subAgentExec.executeTask();
			EUMLog.log("URL","URLDataCollector : startUrlSubAgent.sh executed successfully");
			// The flag turns true only after this one-second pause; an interruption or script
			// failure lands in the catch and leaves it false.
			Thread.sleep(1000);
			EUMLog.log("URL","URL SUBAGENT started sucessfully");
			agentStarted=true;
			
			
		} catch (Exception e) {
			EUMLog.log("URL","URLDataCollector : Exception occured while executing SubAgent Script");
			EUMLog.log("URL","URLSubAgent not started");
			agentStarted=false;
			e.printStackTrace();
		}
	}

	@Override
	public void startServer(String[] args) throws Exception {
		
		startAgent();
		
	}

	@Override
	public void shutDown() {
		// Stops the sub-agent this module started, through the same script with "stop".
		if (!agentStarted) {
			return;
		}
		try {
			String subAgentScript = System.getProperty("eum.home")+File.separator+"site24x7scripts"+File.separator+"startUrlSubAgent.sh";
			new CmdExecutor(new String[]{subAgentScript, "stop"},true).executeTask();
			EUMLog.log("URL","URL SUBAGENT stopped");
			agentStarted=false;
		} catch (Exception e) {
			EUMLog.log("URL","URLDataCollector : Exception occured while stopping the SubAgent");
			e.printStackTrace();
		}
	}
	
	/**
	 * Asking for the state can itself launch the script: while the flag is false, each call
	 * retries the start and returns the new result.
	 */
	public boolean isStarted() {
		if (!agentStarted) {
			startAgent();
		}
		return agentStarted;
	}


}
