package com.briravex.utilities;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ProcessUtilities {
	/**
	 * Returns the package of the application in the foreground, or null when none is known. Newer
	 * Android releases list only this app's own processes.
	 */
	public static String getActiveApplicationPackageName(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if ((process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) && (process.pkgList != null) && (process.pkgList.length > 0)) return process.pkgList[0];
			}
		}
		return null;
	}
}
