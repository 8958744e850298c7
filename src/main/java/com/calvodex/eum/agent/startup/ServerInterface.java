/*
 * Lifecycle contract for an embedded server: start it, ask whether it has started, and shut it
 * down.
 */
package com.calvodex.eum.agent.startup;

public interface ServerInterface {

	public void startServer(String arg[])throws Exception;
	public boolean  isStarted();
	public void shutDown();
}
