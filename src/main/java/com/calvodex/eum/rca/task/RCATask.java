/*
 * Runs one root-cause data collection on a timer thread, passing the configuration given at
 * construction to a new collector and logging the map it returns.
 */
package com.calvodex.eum.rca.task;

import com.calvodex.eum.rca.datacollection.RCADataCollector;
import com.calvodex.eum.util.Util;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RCATask extends TimerTask{
	Hashtable config = new Hashtable();
	private Logger logger = Logger.getLogger("URL");
	public RCATask(Hashtable config){
		this.config = config;
	}
	
	@Override
	public void run() {
		try{
			logger.log(Level.INFO, "RCATASK running=====>"+config);
			RCADataCollector rcadc = new RCADataCollector();
			HashMap rcaMap = rcadc.startDatacollection(config);
			logger.log(Level.INFO, "Done RCA====>"+rcaMap);
		}catch(Exception e){
			// Failures are logged and printed rather than thrown, so they don't end the timer
			// thread this task runs on.
			logger.log(Level.INFO, Util.getStackTrace(e));
			e.printStackTrace();
		}
	}
}
