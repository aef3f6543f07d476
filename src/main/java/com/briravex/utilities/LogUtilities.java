/*
 * Sends app messages to logcat under one tag, filtered by a numeric detail level that both the tag
 * and the level can change at run time. Messages and errors use separate thresholds, each prefixed
 * with the short name of the logging class. The file form appends or rewrites a text file, also
 * sends the message to logcat, and logs its own failures as errors.
 */
package com.briravex.utilities;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;

/**
 * Logging through logcat under one tag. The log mode is the detail level: errors are shown from
 * level 1 on, plain messages from level 2 on (the app uses 99 when logging is enabled, 1 when
 * not). The file form writes the user-visible logs (automation, files initialization) whatever
 * the mode.
 */
public class LogUtilities {
	/**
	 * A mode of 0 or less silences both kinds of output.
	 */
	private static final int ERRORS_LEVEL = 1, MESSAGES_LEVEL = 2;
	
	private static String iTag = LogUtilities.class.getSimpleName();
	/**
	 * Until setLogMode is called, only errors are shown.
	 */
	private static int iLogMode = ERRORS_LEVEL;
	
	public static void setTag(String tag) {
		iTag = tag;
	}
	
	public static void setLogMode(int mode) {
		iLogMode = mode;
	}
	
	/**
	 * The source is the object that logs, or its class. Its class name without the package leads
	 * the line, e.g. "ShellProcess$ShellOutputReaderThread: ...".
	 */
	private static String getSourceName(Object source) {
		if (source == null) return "";
		// A Class is named directly and any other object by its class. For example,
		// "com.x.Foo$Bar" becomes "Foo$Bar" after the last dot.
		String name = ((source instanceof Class) ? (Class<?>) source : source.getClass()).getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}
	
	public static void show(Object source, String message) {
		// The string is formatted only when the level passes, so a silenced message costs one
		// comparison.
		if (iLogMode >= MESSAGES_LEVEL) Log.d(iTag, String.format("%s: %s", getSourceName(source), message));
	}
	
	public static void show(Object source, Throwable e) {
		// The line carries the exception's toString, and the stack trace goes to logcat as well.
		if (iLogMode >= ERRORS_LEVEL) Log.e(iTag, String.format("%s: %s", getSourceName(source), e), e);
	}
	
	/**
	 * Writes the message as one line to the file at the given absolute pathname, creating its
	 * folder when missing. With append false the file is started anew. The message also goes to
	 * logcat under the given class.
	 */
	public static void show(Context context, String pathname, boolean append, Class<?> source, String message) {
		// Filtered by the log mode like any message, while the file write below always happens.
		show(source, message);
		FileWriter writer = null;
		try {
			File file = new File(pathname);
			File folder = file.getParentFile();
			// A bare file name has no parent, so no folder is made for it.
			if ((folder != null) && (! folder.exists())) folder.mkdirs();
			writer = new FileWriter(file, append);
			writer.write(message + "\n");
		} catch (Exception e) {
			// Failures are logged and not thrown, so a logging problem never stops the caller.
			show(source, e);
		} finally {
			// Runs on success and failure alike, so the file handle is always released.
			if (writer != null) try { writer.close(); } catch (Exception e) { show(source, e); }
		}
	}
}
