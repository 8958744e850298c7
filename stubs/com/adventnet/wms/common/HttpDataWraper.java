/*
 * Stand-in for the outside WMS (web messaging service) client library, which no registry serves:
 * turns the JSON text of a WMS reply into plain Java collections.
 */
package com.adventnet.wms.common;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpDataWraper {

	private HttpDataWraper() {
	}

	/**
	 * A JSON object becomes a Hashtable, a JSON array an ArrayList, nested alike; numbers,
	 * strings and booleans stay as the parser reads them (Integer/Long/Double, String,
	 * Boolean). JSON null is left out of a Hashtable and kept as null in an ArrayList. Text that
	 * is not a JSON object or array is returned unchanged.
	 */
	public static Object getObject(String data) {
		if (data == null) {
			return null;
		}
		String text = data.trim();
		try {
			if (text.startsWith("{")) {
				return convert(new JSONObject(text));
			}
			if (text.startsWith("[")) {
				return convert(new JSONArray(text));
			}
		} catch (JSONException e) {
			// not JSON after all: hand the text back
		}
		return data;
	}

	private static Object convert(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject obj = (JSONObject) value;
			Hashtable table = new Hashtable();
			for (Iterator it = obj.keys(); it.hasNext();) {
				String key = String.valueOf(it.next());
				Object v = convert(obj.get(key));
				if (v != null) {
					table.put(key, v);
				}
			}
			return table;
		}
		if (value instanceof JSONArray) {
			JSONArray arr = (JSONArray) value;
			ArrayList list = new ArrayList(arr.length());
			for (int i = 0; i < arr.length(); i++) {
				list.add(convert(arr.get(i)));
			}
			return list;
		}
		if (value == null || value == JSONObject.NULL || JSONObject.NULL.equals(value)) {
			return null;
		}
		return value;
	}
}
