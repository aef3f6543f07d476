/*
 * Receives notification actions; only the cancel-startup action does anything, stopping the
 * auto-start service, and every other action, NO_ACTION included, is just logged.
 */
package com.briravex.cputweaks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

public class NotificationDispatcher extends BroadcastReceiver {
	/**
	 * Action name built from this class's name, so it is unique to this app.
	 */
	public static final String NO_ACTION = NotificationDispatcher.class.getName() + ".NO_ACTION";

	public NotificationDispatcher() {
		super();
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LogUtilities.show(this, "Received event " + action);
		if (action.equals(AutoStartService.ACTION_CANCEL_SERVICE_STARTUP)) AutoStartService.stopService(context);
	}
}
