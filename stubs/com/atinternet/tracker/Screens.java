/*
 * Stand-in for the AT Internet tracker SDK: see Tracker.
 */
package com.atinternet.tracker;

public class Screens {

	private final Tracker tracker;

	Screens(Tracker tracker) {
		this.tracker = tracker;
	}

	public Screen add() {
		return new Screen(tracker);
	}
}
