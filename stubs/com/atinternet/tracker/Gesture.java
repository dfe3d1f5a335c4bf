/*
 * Stand-in for the AT Internet tracker SDK: see Tracker. A touch hit, named by its chapters and name.
 */
package com.atinternet.tracker;

import java.util.Map;

public class Gesture {

	private final Tracker tracker;
	private final String fullName;
	private int level2 = -1;

	Gesture(Tracker tracker, String name, String chapter1, String chapter2, String chapter3) {
		this.tracker = tracker;
		this.fullName = chapter1 + "::" + chapter2 + "::" + chapter3 + "::" + name;
	}

	public Gesture setLevel2(int level2) {
		this.level2 = level2;
		return this;
	}

	public void sendTouch() {
		Map<String, String> params = Tracker.params();
		params.put("type", "click");
		params.put("click", "A");
		params.put("p", fullName);
		if (level2 >= 0) {
			params.put("s2", String.valueOf(level2));
		}
		tracker.send(params);
	}
}
