package com.renvorio.mupdf.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import com.artifex.mupdfdemo.R;

/**
 * Loads three typefaces once from asset paths kept in string resources and caches them in static
 * fields for the getters. init must run first, because getTypeface reads the stored context, and
 * the getters return null until it does.
 */
public class Settings {
	private static final String TAG = "EDC Settings";

	private static Context context;
	private static Typeface plainTypeface;
	private static Typeface plainTypefaceBold;
	private static Typeface iconFontTypeface;

	/**
	 * An empty path or a failed asset load falls back to defaultTypeface, so the icon font, whose
	 * default is null, can stay null.
	 */
	private static Typeface getTypeface(int fontPathResId, Typeface defaultTypeface) {
		Typeface tf = null;
		String fontPath = context.getResources().getString(fontPathResId);
		if (fontPath != null && fontPath.length() > 0) {
			try {
				tf = Typeface.createFromAsset(context.getAssets(), fontPath);
			} catch (Exception e) {
				Log.w(TAG, "Could not create native typeface from asset " + fontPath );
			}
		}
		if (tf == null) tf = defaultTypeface;
		return tf;
	}

    public static void init(Context ctx) {
    	context = ctx;

		plainTypeface = getTypeface(R.string.plainFont, Typeface.DEFAULT);
		plainTypefaceBold = getTypeface(R.string.boldFont, Typeface.DEFAULT_BOLD);
		iconFontTypeface = getTypeface(R.string.iconFont, null);
    }

	public static Typeface getPlainTypeface() {
		return plainTypeface;
	}

	public static Typeface getPlainTypefaceBold() {
		return plainTypefaceBold;
	}

	public static Typeface getIconFontTypeface() {
		return iconFontTypeface;
	}
}
