/*
 * Wraps a BroadcastReceiver that registers and unregisters itself with one context. enable splits
 * the actions into plain ones and package ones, registering each group under its own filter, and
 * marks the receiver enabled. disable unregisters it only when enabled, and both methods share
 * that flag under the instance lock.
 */
package com.briravex.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * A receiver that registers itself with the Context it was built with. Subclasses give the
 * actions to enable(String[]) and handle them in onReceive.
 */
public abstract class EnhancedBroadcastReceiver extends BroadcastReceiver {
	/**
	 * The system sends the PACKAGE_* actions with a "package:<name>" data URI. A filter without
	 * the "package" scheme never matches them, and a filter with it matches no intent without
	 * data, so those actions get a filter of their own.
	 */
	private static final String PACKAGE_ACTIONS_PREFIX = "android.intent.action.PACKAGE_";
	/**
	 * Added only to the package filter.
	 */
	private static final String PACKAGE_SCHEME = "package";
	
	private final Context iContext;
	/**
	 * Tracks registration, so disable never unregisters a receiver that is not registered.
	 */
	private boolean iEnabled;
	
	public EnhancedBroadcastReceiver(Context context) {
		super();
		iContext = context;
		iEnabled = false;
	}
	
	/**
	 * The same receiver may be registered with two filters; one unregisterReceiver call removes
	 * both.
	 */
	private void register(IntentFilter filter) {
		iContext.registerReceiver(this, filter);
	}
	
	/**
	 * Starts receiving the given actions. Enabling again replaces the former actions.
	 */
	public synchronized void enable(String[] actions) {
		// Unregisters any former filters first, so actions from an earlier enable do not linger.
		disable();
		IntentFilter filter = new IntentFilter(), package_filter = new IntentFilter();
		for (String action : actions) {
			if (action.startsWith(PACKAGE_ACTIONS_PREFIX)) package_filter.addAction(action);
			else filter.addAction(action);
		}
		// An empty filter is not registered, so an action list without plain actions registers
		// only the package filter.
		if (filter.countActions() > 0) register(filter);
		if (package_filter.countActions() > 0) {
			package_filter.addDataScheme(PACKAGE_SCHEME);
			register(package_filter);
		}
		iEnabled = true;
		LogUtilities.show(this, String.format("Receiver enabled for %d actions", actions.length));
	}
	
	/**
	 * Stops receiving. Does nothing when not enabled.
	 */
	public synchronized void disable() {
		if (iEnabled) {
			iContext.unregisterReceiver(this);
			iEnabled = false;
			LogUtilities.show(this, "Receiver disabled");
		}
	}
}
