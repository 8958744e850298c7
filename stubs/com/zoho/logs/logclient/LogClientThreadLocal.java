/*
 * Stand-in for the outside log collection client library, which no registry serves: holds the
 * id of the request the current thread is working on, for log lines to carry.
 */
package com.zoho.logs.logclient;

public class LogClientThreadLocal {

	private static final ThreadLocal<String> REQUEST_ID = new ThreadLocal<String>();

	private LogClientThreadLocal() {
	}

	/** Sets the current thread's request id; null or "" clears it. */
	public static void setRequestID(String requestId) {
		if (requestId == null || requestId.length() == 0) {
			REQUEST_ID.remove();
		} else {
			REQUEST_ID.set(requestId);
		}
	}

	/** The current thread's request id, null when none is set. */
	public static String getRequestID() {
		return REQUEST_ID.get();
	}
}
