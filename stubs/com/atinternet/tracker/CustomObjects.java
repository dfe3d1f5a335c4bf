/*
 * Stand-in for the AT Internet tracker SDK: see Tracker. Custom objects go out with the next hit.
 */
package com.atinternet.tracker;

import org.json.JSONArray;

public class CustomObjects {

	private JSONArray pending = new JSONArray();

	public CustomObjects add(String customObject) {
		pending.put(customObject);
		return this;
	}

	String takeAll() {
		if (pending.length() == 0) {
			return null;
		}
		String all = pending.toString();
		pending = new JSONArray();
		return all;
	}
}
