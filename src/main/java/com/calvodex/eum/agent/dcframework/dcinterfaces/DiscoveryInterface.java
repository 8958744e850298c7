package com.calvodex.eum.agent.dcframework.dcinterfaces;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * A data collector that can also discover a monitor before it is added. It is a data collector
 * as well, so it is used for the normal polls too.
 */
public interface DiscoveryInterface extends DataCollectorInterface {

	/**
	 * ObjectHolder.getDiscoveryInstance returns null when the mapped class does not implement this
	 * interface.
	 */
	public HashMap discover(Hashtable config);
}
