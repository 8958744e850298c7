/*
 * Stand-in for the outside CLI library (com.adventnet.cli), which no registry serves: the byte
 * channel under a CLISession. CLISession loads the implementation by class name
 * (setTransportProviderClassName); telnet is the default.
 */
package com.adventnet.cli.transport;

import java.io.InputStream;
import java.io.OutputStream;

public interface CLITransportProvider {

	/** Width and height of the "dumb" terminal asked for; wide, so ps and long command lines are not cut. */
	int COLUMNS = 1024;
	int ROWS = 24;

	/**
	 * Connects to the host of the protocol options (an ssh transport also authenticates and opens
	 * an interactive shell) within timeout milliseconds.
	 */
	void open(Object protocolOptions, int timeout) throws ConnectException, LoginException;

	InputStream getInputStream();

	OutputStream getOutputStream();

	void close();
}
