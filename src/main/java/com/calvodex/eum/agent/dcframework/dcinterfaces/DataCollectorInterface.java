package com.calvodex.eum.agent.dcframework.dcinterfaces;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * A data collector for one monitor type. startDatacollection gets the monitor's merged
 * configuration and returns its result map (availability, xmlResponse, ...).
 */
public interface DataCollectorInterface {

	/**
	 * ObjectHolder.getDCInstance builds a new instance on every call through the class's
	 * no-argument constructor.
	 */
	public HashMap startDatacollection(Hashtable config);
}
