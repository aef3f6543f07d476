/*
 * Copies a single file between the app's private data directory and an outside path, in either
 * direction, with a FileChannel transfer. Both methods resolve originPath against the parent of
 * getFilesDir and take destPath as given. In restoreBackup originPath is still the file inside the
 * app and destPath the backup, so the copy runs from destPath to originPath. Both return true on
 * success and log any exception instead of throwing it.
 */
package com.briravex.utilities;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class BackupOperations {
	public static File getApplicationDataDirectory(Context context) {
		File file;
		
		file = context.getFilesDir();
		// The parent of the files directory is the app's data root, so originPath is relative to
		// it rather than to files.
		return file.getParentFile();
	}
   
	public static boolean createBackup(Context context, String originPath, String destPath) {
		boolean result = false;
		
		try {
			// Copy the file from the application data directory to the backup path
			File originFile = new File(getApplicationDataDirectory(context), originPath);
			File destFile = new File(destPath);
			File destPathFile = destFile.getParentFile();
			// Creates missing parent directories; a destPath without a parent gives null here,
			// which ends in the catch and a false result.
			destPathFile.mkdirs();
			if (! destPathFile.canWrite()) throw new Exception("Target is not writeable");
			LogUtilities.show(BackupOperations.class, String.format("Creating backup file from '%s' to '%s'", originFile.getAbsoluteFile(), destFile.getAbsolutePath()));
			FileInputStream fis = new FileInputStream(originFile);
			FileOutputStream fos = new FileOutputStream(destFile);
			FileChannel source = fis.getChannel();
			FileChannel destination = fos.getChannel();
			// Copies the whole source in a single transfer starting at position zero.
			destination.transferFrom(source, 0, source.size());
			source.close();
			fis.close();
			destination.close();
			fos.close();
			// Reached only when every previous step succeeded.
			result = true;
		} catch (Exception e) {
			LogUtilities.show(BackupOperations.class, e);
		}
        return result;
    }
    
	public static boolean restoreBackup(Context context, String originPath, String destPath) {
		boolean result = false;
		
		try {
			// Copy the backup file back into the application data directory
			File originFile = new File(getApplicationDataDirectory(context), originPath);
			File destFile = new File(destPath);
			// The backup is checked before the in-app file is opened for writing, since opening a
			// FileOutputStream empties the target; an unreadable backup leaves the data file
			// untouched.
			if (! destFile.canRead()) throw new Exception("Target is not readable");
			LogUtilities.show(BackupOperations.class, String.format("Restoring backup file from '%s' to '%s'", destFile.getAbsoluteFile(), originFile.getAbsolutePath()));
			FileOutputStream fos = new FileOutputStream(originFile);
			FileInputStream fis = new FileInputStream(destFile);
			FileChannel destination = fos.getChannel();
			FileChannel source = fis.getChannel();
			destination.transferFrom(source, 0, source.size());
			destination.close();
			fos.close();
			source.close();
			fis.close();
			// Reached only when every previous step succeeded.
			result = true;
		} catch (Exception e) {
			LogUtilities.show(BackupOperations.class, e);
		}
        return result;
    }
}
