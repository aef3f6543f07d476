/*
 * Builds the paths of the beta APK and its changelog inside one folder and removes any other file
 * left there. Every method takes the Context used to locate that folder.
 */
package com.briravex.cputweaks.ui.beta;

import android.content.Context;

import com.briravex.utilities.LogUtilities;

import java.io.File;

/**
 * Where a downloaded beta keeps its files: the APK and its changelog page, both in the "beta"
 * folder of the app's external files directory.
 */
public class BetaFiles {
	private static final String BETA_FOLDER = "beta";
	private static final String CHANGELOG_FILENAME = "changelog.html";
	private static final String APK_FILENAME = "beta.apk";
	
	private static File getFolder(Context context) {
		// The platform creates this folder when it is missing, and returns null when shared
		// storage is not available.
		return context.getExternalFilesDir(BETA_FOLDER);
	}
	
	public static String getChangelogPath(Context context) {
		return new File(getFolder(context), CHANGELOG_FILENAME).getPath();
	}
	
	public static String getApkPath(Context context) {
		return new File(getFolder(context), APK_FILENAME).getPath();
	}
	
	/**
	 * Deletes whatever else the folder holds (older or unfinished downloads), keeping the current
	 * beta's APK and changelog.
	 */
	public static void cleanUp(Context context) {
		File[] files = getFolder(context).listFiles();
		// listFiles gives null when the folder cannot be listed, and then nothing is deleted.
		if (files != null) {
			for (File file : files) {
				if ((! file.getName().equals(CHANGELOG_FILENAME)) && (! file.getName().equals(APK_FILENAME))) {
					// Each deletion is attempted once, and its result is only logged.
					LogUtilities.show(BetaFiles.class, String.format("Deleting beta file %s: %s", file.getPath(), file.delete() ? "done" : "failed"));
				}
			}
		}
	}
}
