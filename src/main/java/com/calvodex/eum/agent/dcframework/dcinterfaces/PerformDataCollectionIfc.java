package com.calvodex.eum.agent.dcframework.dcinterfaces;

import java.util.Hashtable;
import java.util.Properties;

/**
 * Runs a set of commands against one host. initialize gets the connection settings, and
 * doAndGetResult runs the listed commands and returns their results.
 */
public interface PerformDataCollectionIfc {

	public void initialize(Properties props);

	/**
	 * As a Hashtable, the result can hold no null keys or values.
	 */
	public Hashtable doAndGetResult(Properties objProps, Hashtable listOfCmds);
}
