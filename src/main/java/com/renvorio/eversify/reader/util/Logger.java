/*
 * Wraps android.util.Log with a fixed tag and a minimum level. Each logging method first checks
 * the level it would log at against that minimum and drops the message when the level ranks lower,
 * and the is*Enabled methods expose the same check so callers can skip building costly messages.
 */
package com.renvorio.eversify.reader.util;

import android.util.Log;

public final class Logger {

	private String tag;

	private Level level;

	public Logger(String tag, Level level) {
		this.tag = tag;
		this.level = level;
	}

	private boolean isLevelEnabled(Level level) {
		// Compares positions in the Level enum, so with a minimum of WARNING (3) a DEBUG (1) call
		// is dropped while ERROR (4) passes.
		return (level.ordinal() >= this.level.ordinal());
	}

	public final boolean isVerboseEnabled() {
		return isLevelEnabled(Level.VERBOSE);
	}

	public final void v(String msg) {
		if (isLevelEnabled(Level.VERBOSE)) Log.v(tag, msg);
	}

	public final boolean isDebugEnabled() {
		return isLevelEnabled(Level.DEBUG);
	}

	public final void d(String msg) {
		if (isLevelEnabled(Level.DEBUG)) Log.d(tag, msg);
	}

	public final void d(String msg, Throwable tr) {
		if (isLevelEnabled(Level.DEBUG)) Log.d(tag, msg, tr);
	}

	public final void i(String msg) {
		if (isLevelEnabled(Level.INFO)) Log.i(tag, msg);
	}

	public final boolean isWarningEnabled() {
		return isLevelEnabled(Level.WARNING);
	}

	public final void w(String msg) {
		if (isLevelEnabled(Level.WARNING)) Log.w(tag, msg);
	}

	public final void w(String msg, Throwable tr) {
		if (isLevelEnabled(Level.WARNING)) Log.w(tag, msg, tr);
	}

	public final void e(String msg) {
		if (isLevelEnabled(Level.ERROR)) Log.e(tag, msg);
	}

	public final void e(String msg, Throwable tr) {
		if (isLevelEnabled(Level.ERROR)) Log.e(tag, msg, tr);
	}

	/**
	 * Declaration order is the ranking used by isLevelEnabled, so reordering constants changes
	 * which messages pass.
	 */
	public static enum Level {

		VERBOSE,
		DEBUG,
		INFO,
		WARNING,
		ERROR;

	}

}
