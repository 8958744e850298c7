/*
 * Sends a GET to a location's update URL on its own thread and records the result in three shared
 * cache lists named by string keys. A 200 response moves the location's base URL, the part before
 * "monitoragent", out of the unupdated list into the updated list, and a repeated failure moves it
 * into the failed list instead. The lists are reached through a cache utility loaded by
 * reflection. Each edit reads a list, removes its cache entry, then stores the changed list.
 * addToList and removeFromList are static synchronized, so these edits from concurrent threads run
 * one at a time on the class.
 */
package com.calvodex.eum.agent.servlets;

import com.calvodex.eum.async.AsyncHttpClient;
import com.calvodex.eum.async.AsyncRequest;
import com.calvodex.eum.url.httpclient.LocalContextThreadLocal;

import java.lang.reflect.Method;
import java.util.Vector;

import org.apache.http.HttpResponse;

public class AsyncLocationUpdator extends Thread {

	private final AsyncHttpClient asyncHttpClient;
	/**
	 * The constructor replaces this default; execute looks for "monitoragent" in the value to cut
	 * out the base URL.
	 */
	private String locationurl = "monitoragent/updateagent?filename=";
 	public static Class memCacheUtil = null;
	private static boolean retry = true;
	/**
	 * Holds the text of the latest response and is overwritten on each attempt.
	 */
	private String stringresp = "";

	public AsyncLocationUpdator(AsyncHttpClient asyncHttpClient,
			String locationurl) {
		this.asyncHttpClient = asyncHttpClient;
		this.locationurl = locationurl;
	}

	public void run() {
		try {
			// Passes the static flag, which starts true, so each run gets at most one retry.
			execute(retry);
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	// Sends the update request; a non-200 response is retried once before the location is marked as failed.
	public void execute(boolean retry) {

		HttpResponse response = null;
		try {
			AsyncRequest asyncRequest = new AsyncRequest();
			asyncRequest.constructGetRequest(locationurl);
			// Binds the request's context to the current thread before the attributes below are
			// set on it and before the request is sent.
			LocalContextThreadLocal.set(asyncRequest.getContext());
			LocalContextThreadLocal.get()
					.setAttribute("donotproxyfor", "192.168");

			String downloadSize = "3002400";
			LocalContextThreadLocal.get().setAttribute("downloadSize",
					downloadSize);
			LocalContextThreadLocal.get().setAttribute("tageturl",
					"context_name_" + System.currentTimeMillis());
			LocalContextThreadLocal.get().setAttribute("ttfbstatus",
					Boolean.FALSE);

			response = asyncHttpClient.execute(asyncRequest);
			if (response != null) {
				stringresp = response.toString();
				int length_of_url = locationurl.indexOf("monitoragent", 0);

				// Success is judged by the status text appearing in the response's string form.
				if (stringresp.contains("200 OK")) {
					onComplete(response,
							locationurl.substring(0, length_of_url));

				} else if (retry) {
					// The recursive call gets false, so a second non-200 reply reaches
					// updateFailed rather than retrying again.
					retry = false;
					execute(retry);
				} else {
					updateFailed(locationurl.substring(0, length_of_url));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void updateFailed(String url) {
		try {
			removeFromList("UNUPDATEDLOCATIONS_LIST", url);
			addToList("FAILEDLOCATIONS_LIST", url);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onComplete(HttpResponse response, String url) {
		try {
			removeFromList("UNUPDATEDLOCATIONS_LIST", url);
			addToList("UPDATEDLOCATIONS_LIST", url);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// The memcache utility is loaded reflectively and cached after the first lookup.
	public static Class getMemCacheUtil() {
		try {
			// If loading fails the field stays null, so the next call tries to load the class
			// again.
			if (memCacheUtil == null) {
				memCacheUtil = Class
						.forName("com.adventnet.webmon.util.MemCacheUtil");
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
		return memCacheUtil;

	}

	public static void updateMemCacheList(String fieldName,
			Vector<String> value) {
		try {
			Class[] paramTypes = { String.class, Object.class };
			Method meth = getMemCacheUtil().getDeclaredMethod(
					"setJavaObjectMemCache", paramTypes);
			Object[] params = { fieldName, value };
			meth.invoke(getMemCacheUtil(), params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized void addToList(String fieldName, String url) {
		try {
			Vector<String> LocationsList = new Vector<String>();
			LocationsList = getList(fieldName);

			// The entry is removed even when the url is already present, and then the list is
			// stored again.
			removeMemValue(fieldName);
			if (LocationsList == null) {
				LocationsList = new Vector<String>();
				LocationsList.add(url);
				updateMemCacheList(fieldName, LocationsList);
			} else {
				// This duplicate check is case-sensitive, while removeFromList matches ignoring
				// case.
				if (!LocationsList.contains(url)) {
					LocationsList.add(url);
				}
				updateMemCacheList(fieldName, LocationsList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized void removeFromList(String fieldName, String url) {
		try {
			Vector<String> unupdatedLocationsList = new Vector<String>();
			unupdatedLocationsList = getList(fieldName);

			// A missing or empty list leaves the cache entry untouched.
			if ((unupdatedLocationsList != null)
					&& (unupdatedLocationsList.size() > 0)) {
				for (int i = 0; i < unupdatedLocationsList.size(); i++) {
					if (unupdatedLocationsList.get(i).equalsIgnoreCase(url)) {
						unupdatedLocationsList.remove(i);
					}

				}
				removeMemValue(fieldName);
				updateMemCacheList(fieldName, unupdatedLocationsList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void removeMemValue(String fieldName) {
		Long customerId = Long.valueOf(-1);
		try {
			Class[] paramTypes = { String.class };
			Method meth = getMemCacheUtil().getDeclaredMethod(
					"removeJavaObjectMemCache", paramTypes);
			Object[] params = { fieldName };
			meth.invoke(getMemCacheUtil(), params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Vector getList(String fieldName) {
		Vector<String> unupdatedList = new Vector<String>();
		try {
			Class[] paramTypes = { String.class };
			Method meth = getMemCacheUtil().getDeclaredMethod(
					"getJavaObjectMemCache", paramTypes);
			Object[] params = { fieldName };
			Object value = meth.invoke(getMemCacheUtil(), params);
			// If the reflective call throws, the empty vector created above is returned in place
			// of a cache value.
			unupdatedList = (Vector) value;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return unupdatedList;
	}

}
