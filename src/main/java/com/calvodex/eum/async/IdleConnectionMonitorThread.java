package com.calvodex.eum.async;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * Background thread of one AsyncHttpClient: every 5 seconds it closes the pooled connections
 * that have expired or stayed idle for more than 30 seconds, until shutdown is called.
 */
public class IdleConnectionMonitorThread extends Thread {

	private static Logger logger = Logger.getLogger("ASYNC");
	private static final long CHECK_INTERVAL = 5000;
	private static final long MAX_IDLE_SECONDS = 30;

	private final PoolingClientConnectionManager connMgr;
	private volatile boolean shutdown = false;

	public IdleConnectionMonitorThread(PoolingClientConnectionManager connMgr) {
		super("IdleConnectionMonitor");
		this.connMgr = connMgr;
		// Daemon, so a monitor whose shutdown is never called does not keep the JVM running.
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			while (!shutdown) {
				synchronized (this) {
					// wait releases this monitor, so the notifyAll in shutdown wakes the thread
					// before the 5 s are up.
					wait(CHECK_INTERVAL);
					// Checked again after waking, so a shutdown does not get one more sweep.
					if (shutdown) {
						break;
					}
					connMgr.closeExpiredConnections();
					connMgr.closeIdleConnections(MAX_IDLE_SECONDS, TimeUnit.SECONDS);
				}
			}
		} catch (InterruptedException e) {
			logger.log(Level.INFO, "IdleConnectionMonitorThread interrupted : " + e);
		}
	}

	/**
	 * Ends the thread; the pool itself is left to its owner.
	 */
	public void shutdown() {
		shutdown = true;
		synchronized (this) {
			// notifyAll needs this monitor held, or it throws IllegalMonitorStateException.
			notifyAll();
		}
	}
}
