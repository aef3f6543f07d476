package com.briravex.utilities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionUtilities {
	/**
	 * Asks for the permissions when at least one of them is not granted yet (runtime permissions
	 * exist from Android 6). All of them are asked, so the answer lists each one.
	 * 
	 * @return true when a request was issued; its answer arrives in onRequestPermissionsResult.
	 */
	public static boolean requestPermissions(Activity activity, String[] permissions, int request_code) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String permission : permissions) {
				if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					activity.requestPermissions(permissions, request_code);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * True when every mandatory permission is among the requested ones and was granted. With no
	 * mandatory permissions any answer passes.
	 */
	public static boolean permissionsGranted(String[] requested_permissions, String[] mandatory_permissions, int[] grant_results) {
		for (String mandatory : mandatory_permissions) {
			int index = StringUtilities.indexOf(requested_permissions, mandatory);
			if ((index == -1) || (index >= grant_results.length) || (grant_results[index] != PackageManager.PERMISSION_GRANTED)) return false;
		}
		return true;
	}
}
