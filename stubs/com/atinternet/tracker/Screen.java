/*
 * Stand-in for the AT Internet tracker SDK: see Tracker. A screen view hit.
 */
package com.atinternet.tracker;

import java.util.Map;

public class Screen {

	private final Tracker tracker;

	Screen(Tracker tracker) {
		this.tracker = tracker;
	}

	public void sendView() {
		Map<String, String> params = Tracker.params();
		params.put("type", "screen");
		params.put("action", "view");
		tracker.send(params);
	}
}
