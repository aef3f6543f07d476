/*
 * Stand-in for com.google.android.gms.ads.AdView of Google Mobile Ads, which is not served here.
 * A plain empty view that loads nothing: it only keeps the last request it was given until it is
 * destroyed. Written from this project's calls (layout inflation, loadAd, destroy).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdRequest iAdRequest;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * No ad network is reached; the request is only kept.
	 */
	public void loadAd(AdRequest request) {
		iAdRequest = request;
	}

	public void destroy() {
		iAdRequest = null;
	}
}
