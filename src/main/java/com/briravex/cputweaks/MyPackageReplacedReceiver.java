/*
 * Restarts the main service after this app has been updated, but only when the boot receiver's
 * check says the auto-profiles service should run.
 */
package com.briravex.cputweaks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

public class MyPackageReplacedReceiver extends BroadcastReceiver {
	public MyPackageReplacedReceiver() {
		super();
	}

	public void onReceive(Context context, Intent intent) {
		LogUtilities.show(this, "Received event " + intent.getAction());
		if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED))
			if (BootCompletedReceiver.runnableAutoProfilesService(context))
				MainService.startService(context);
	}
}
