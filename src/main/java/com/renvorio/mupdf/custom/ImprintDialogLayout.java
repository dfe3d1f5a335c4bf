package com.renvorio.mupdf.custom;

import android.app.Dialog;

/**
 * The imprint dialog that the activity keeps across a rotation.
 */
public class ImprintDialogLayout {
	public Dialog dialog;
}
