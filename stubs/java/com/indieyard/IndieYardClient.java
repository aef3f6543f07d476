/*
 * Stand-in for com.indieyard.IndieYardClient, the client of the IndieYard coupon service (a
 * licence server), which is not served here. Written from this project's calls (initialize,
 * getInstance, isFeatureUnlocked). The server refuses every feature: nothing is ever unlocked.
 */
package com.indieyard;

import android.content.Context;

public class IndieYardClient {
	private static IndieYardClient iInstance = null;

	private IndieYardClient() {
	}

	public static synchronized void initialize(Context context, String application_id, String application_secret) {
		iInstance = new IndieYardClient();
	}

	/**
	 * The instance made by initialize, or null before it.
	 */
	public static synchronized IndieYardClient getInstance() {
		return iInstance;
	}

	/**
	 * The licence server refuses every request: no coupon of this application unlocks a feature.
	 */
	public boolean isFeatureUnlocked(String feature_id) {
		return false;
	}
}
