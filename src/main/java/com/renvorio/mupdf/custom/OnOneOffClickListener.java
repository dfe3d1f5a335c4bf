package com.renvorio.mupdf.custom;

import android.view.View;

/**
 * A click listener that takes one click and ignores the next ones until reset, so that a control
 * cannot start its action again while the action runs.
 */
public abstract class OnOneOffClickListener implements View.OnClickListener {

	private boolean clicked = false;

	public abstract void onOneClick(View v);

	@Override
	public final void onClick(View v) {
		if (clicked)
			return;
		clicked = true;
		onOneClick(v);
	}

	/** Takes the next click again. */
	public void reset() {
		clicked = false;
	}
}
