package com.briravex.utilities;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtilities {
	/**
	 * True when a service of the given class of this app is running.
	 */
	public static boolean isRunning(Context context, Class<?> service_class) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.service.getClassName().equals(service_class.getName()) && service.service.getPackageName().equals(context.getPackageName())) return true;
		}
		return false;
	}
}
