/*
 * Stand-in for Smart AdServer's SDK banner (com.smartadserver.android.library.SASBannerView), which no
 * registry here serves: see ui/SASAdView.
 */
package com.smartadserver.android.library;

import android.content.Context;

import com.smartadserver.android.library.ui.SASAdView;

public class SASBannerView extends SASAdView {

	public SASBannerView(Context context) {
		super(context);
	}
}
