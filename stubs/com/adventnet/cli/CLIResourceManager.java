/*
 * Stand-in for the outside CLI library (com.adventnet.cli), which no registry serves: keeps the
 * open sessions of this JVM, limits their number (0 = no limit) and closes the pooled ones on
 * request. Sessions opened without pooling belong to their caller and are left alone.
 */
package com.adventnet.cli;

import java.util.ArrayList;
import java.util.List;

import com.adventnet.cli.transport.ConnectException;

public class CLIResourceManager {

	private static final CLIResourceManager instance = new CLIResourceManager();

	private final List<CLISession> openSessions = new ArrayList<CLISession>();
	private int systemWideMaxConnections = 0;
	private int maxConnections = 0;

	public static CLIResourceManager getInstance() {
		return instance;
	}

	/** Most sessions open at once in this JVM; 0 = no limit. */
	public synchronized void setSystemWideMaxConnections(int max) {
		systemWideMaxConnections = max;
	}

	/** Most sessions open at once to one host; 0 = no limit. */
	public synchronized void setMaxConnections(int max) {
		maxConnections = max;
	}

	/** Closes every open pooled session. */
	public void closeAllConnections() {
		List<CLISession> pooled = new ArrayList<CLISession>();
		synchronized (this) {
			for (CLISession s : openSessions) {
				if (s.isPooling()) {
					pooled.add(s);
				}
			}
		}
		for (CLISession s : pooled) {
			s.close();
		}
	}

	synchronized void register(CLISession session, String host) throws ConnectException {
		if (systemWideMaxConnections > 0 && openSessions.size() >= systemWideMaxConnections) {
			throw new ConnectException("Limit of " + systemWideMaxConnections + " open CLI sessions reached");
		}
		int toHost = 0;
		for (CLISession s : openSessions) {
			if (host != null && host.equals(s.getRemoteHost())) {
				toHost++;
			}
		}
		if (maxConnections > 0 && toHost >= maxConnections) {
			throw new ConnectException("Limit of " + maxConnections + " open CLI sessions to " + host + " reached");
		}
		openSessions.add(session);
	}

	synchronized void unregister(CLISession session) {
		openSessions.remove(session);
	}
}
