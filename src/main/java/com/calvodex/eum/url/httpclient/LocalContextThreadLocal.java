package com.calvodex.eum.url.httpclient;

import org.apache.http.protocol.BasicHttpContext;

/**
 * Holds the HTTP context of the request the current thread is working on, so code deeper in the
 * call can put attributes on it.
 */
public class LocalContextThreadLocal {
	/**
	 * Each thread keeps its value until set is called again. A reused thread still sees the
	 * context of its previous request.
	 */
	private static final ThreadLocal<BasicHttpContext> CONTEXT = new ThreadLocal<BasicHttpContext>();

	public static void set(BasicHttpContext context) {
		CONTEXT.set(context);
	}

	/**
	 * Returns null on a thread that has never called set.
	 */
	public static BasicHttpContext get() {
		return CONTEXT.get();
	}
}
