/*
 * Stand-in for com.google.android.gms.ads.AdView of Google Mobile Ads, which is not served here.
 * A plain empty view that loads nothing. Written from this project's calls (layout inflation,
 * loadAd, destroy).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * No ad network is reached.
	 */
	public void loadAd(AdRequest request) {
	}

	/**
	 * Does nothing in this stub, unlike Google Mobile Ads, where destroy releases the ad view;
	 * loadAd likewise fetches nothing here.
	 */
	public void destroy() {
	}
}
