/*
 * Runnable that suspends the monitor task with the given key through ObjectHolder's monitor
 * configuration, logging the key and printing any exception.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;

class TaskSuspender implements Runnable {

	String key = "";

	public TaskSuspender(String key) {
		this.key = key;
	}

	@Override
	public void run() {
		try {
			EUMLog.log("TaskSuspender : Suspend Task : " + key);
			ObjectHolder.getInstance().getMonitorConfDetails().suspendTask(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}		
}
