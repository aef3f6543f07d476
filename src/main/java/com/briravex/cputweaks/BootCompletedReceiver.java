/*
 * Handles the boot broadcast. It records the boot time and clears the kernel-updated mark. It
 * starts AutoStartService only when at least one boot task is enabled. runnableAutoProfilesService
 * is also what AutoStartService asks before starting MainService, so both places apply the same
 * rule.
 */
package com.briravex.cputweaks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.briravex.utilities.LogUtilities;

public class BootCompletedReceiver extends BroadcastReceiver {
	public BootCompletedReceiver() {
		super();
	}

	/**
	 * The profiles service is worth running only when the user left it enabled and at least one
	 * profile exists.
	 */
	public static boolean runnableAutoProfilesService(Context context) {
		return (ApplicationPreferences.getPreferences(context).getBoolean("service-enabled", false) && (UserDataPreferences.ProfilePreferences.isEmpty() == false));
	}

	public void onReceive(Context context, Intent intent) {
		LogUtilities.show(this, "Received event " + intent.getAction());
		// Any other action is only logged.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			SharedPreferences preferences = ApplicationPreferences.getPreferences(context);
			// The wall clock time at which the device booted, which after-boot profiles count from.
			ApplicationPreferences.putLong(context, "boot-up-time", System.currentTimeMillis() - SystemClock.elapsedRealtime());
			// A kernel changes only across a reboot: the first start after it compares kernels again.
			ApplicationPreferences.removeKey(context, ApplicationPreferences.KERNEL_UPDATED_KEY);
			// Something has to be done at boot: kernel settings, init.d scripts or the profiles
			// service. AutoStartService waits the configured delay and does it.
			if (preferences.getBoolean("active-general-preferences-on-boot", false) ||
					preferences.getBoolean("enable_initd_scripts_folder", ApplicationPreferences.ENABLE_INITD_SCRIPTS_DEFAULT) ||
					runnableAutoProfilesService(context))
				AutoStartService.startService(context);
		}
	}
}
