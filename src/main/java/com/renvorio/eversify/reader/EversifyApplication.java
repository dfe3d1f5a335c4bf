/*
 * Sets up process-wide state when the application starts: a bitmap pool of 6 * 1024 * 1024 =
 * 6,291,456 bytes, then an optional locale override taken from a string resource, applied before
 * the base onCreate runs.
 */
package com.renvorio.eversify.reader;

import android.app.Application;
import android.content.res.Configuration;
import android.util.Log;

import com.glidebitmappool.GlideBitmapPool;

import java.util.Locale;

public class EversifyApplication extends Application {
	
	private static final String TAG = "EversifyApplication"; 
	
	@Override
	public void onCreate() {
		GlideBitmapPool.initialize(6 * 1024 * 1024);
		
		Locale locale = null;
		String localeString = getResources().getString(com.renvorio.eversify.reader.lib.R.string.locale);
		Log.d(TAG, "Locale string resource: " + localeString);
		if (!StringUtils.isBlank(localeString)) {
			// Splits on underscore or hyphen, so "en_US" or "en-US" gives Locale("en", "US").
			// Blank values, or three or more parts, leave the default locale.
			String[] localeParts = localeString.split("[_-]");
			if (localeParts.length == 1) {
				locale = new Locale(localeParts[0]);
			}
			else if (localeParts.length == 2) {
				locale = new Locale(localeParts[0], localeParts[1]);
			}
		}
		if (locale != null) {
			Configuration cfg = new Configuration();
			Log.d(TAG, "Overriding Application default locale with: " + locale.toString());
            cfg.locale = locale;
            this.getResources().updateConfiguration(cfg, null);
        }
		
		super.onCreate();
	}
}
