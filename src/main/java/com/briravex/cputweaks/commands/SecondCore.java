/*
 * Drives the second core control of dual core kernels through the shared root shell. initialize
 * looks up the two file paths once into static fields that all instances use. get reads hotplug
 * first and then second_core_on, and set writes them in that order as one command list. Mode maps
 * these states to the numbers stored in settings.
 */
package com.briravex.cputweaks.commands;

import android.content.Context;
import android.util.SparseArray;

import com.briravex.cputweaks.R;
import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * The second core control of dual core kernels: with hotplug_on at 1 the kernel switches the
 * second core on and off as needed; with 0 the second core stays as second_core_on says (1 on,
 * 0 off).
 */
public class SecondCore extends ShellConsoleCommandExecutor {
	private static final String CAT_COMMAND = "cat";
	private static final String ECHO_COMMAND = "echo";
	private static final String ENABLED = "1";
	private static final String DISABLED = "0";

	/**
	 * Governors that switch cores on and off themselves, and so fight this control.
	 */
	public static final String[] INCOMPATIBLE_GOVERNORS = { "pegasusq", "lulzactiveq", "hotplug" };

	public enum Mode {
		/**
		 * The stored numbers are -1 unknown, 0 hotplug, 1 always on and 2 always off; toInt and
		 * fromInt convert with them.
		 */
		SECOND_CORE_UNKNOWN(-1, R.string.core_mode_unknown),
		SECOND_CORE_HOTPLUG(0, R.string.second_core_mode_hotplug),
		SECOND_CORE_ALWAYS_ON(1, R.string.second_core_mode_always_on),
		SECOND_CORE_ALWAYS_OFF(2, R.string.second_core_mode_always_off);

		private final int iValue;
		private final int iTitle;

		Mode(int value, int title) {
			iValue = value;
			iTitle = title;
		}

		public static int toInt(Mode mode) {
			return mode.iValue;
		}

		/**
		 * An unknown number gives SECOND_CORE_UNKNOWN.
		 */
		public static Mode fromInt(int value) {
			// 2 gives SECOND_CORE_ALWAYS_OFF, and 5 gives SECOND_CORE_UNKNOWN.
			for (Mode mode : values()) if (mode.iValue == value) return mode;
			return SECOND_CORE_UNKNOWN;
		}

		public static String toString(Context context, Mode mode) {
			return context.getString(mode.iTitle);
		}

		/**
		 * The modes that can be set, each under its number.
		 */
		public static SparseArray<String> getAll(Context context) {
			SparseArray<String> result = new SparseArray<String>();
			// Keys 0, 1 and 2, in that order.
			for (Mode mode : values()) if (mode != SECOND_CORE_UNKNOWN) result.put(mode.iValue, context.getString(mode.iTitle));
			return result;
		}
	}

	private static boolean iInitialized = false;
	private static String iSecondCoreContainer = null;
	private static String iHotplugContainer = null;

	public SecondCore(ShellProcessExecutor shell) {
		super(shell);
	}

	/**
	 * Returns null when the file can't be read.
	 */
	private String read(String file_container) {
		if (execute(String.format("%s %s", CAT_COMMAND, file_container)) && getErrorOutput() == null) return getStandardOutput();
		return null;
	}

	public Mode get() {
		if (available()) {
			String hotplug = read(iHotplugContainer);
			// Any other hotplug text, or a failed read, gives unknown.
			if (ENABLED.equals(hotplug)) return Mode.SECOND_CORE_HOTPLUG;
			if (DISABLED.equals(hotplug)) {
				String second_core = read(iSecondCoreContainer);
				// A second core value other than 1 or 0 also gives unknown.
				if (ENABLED.equals(second_core)) return Mode.SECOND_CORE_ALWAYS_ON;
				if (DISABLED.equals(second_core)) return Mode.SECOND_CORE_ALWAYS_OFF;
			}
		}
		return Mode.SECOND_CORE_UNKNOWN;
	}

	/**
	 * Fixed modes first turn the hotplug off, then set the second core. The unknown mode can't be
	 * set.
	 */
	public boolean set(Mode mode) {
		if (!available() || mode == Mode.SECOND_CORE_UNKNOWN) return false;
		List<String> commands = new ArrayList<String>();
		if (mode == Mode.SECOND_CORE_HOTPLUG) commands.add(String.format("%s \"%s\" > %s", ECHO_COMMAND, ENABLED, iHotplugContainer));
		else {
			commands.add(String.format("%s \"%s\" > %s", ECHO_COMMAND, DISABLED, iHotplugContainer));
			// SECOND_CORE_ALWAYS_OFF runs echo "0" > the hotplug file, then echo "0" > the second
			// core file.
			commands.add(String.format("%s \"%s\" > %s", ECHO_COMMAND, (mode == Mode.SECOND_CORE_ALWAYS_ON) ? ENABLED : DISABLED, iSecondCoreContainer));
		}
		// One execute for both commands; any error output fails the whole set.
		return execute(commands) && getErrorOutput() == null;
	}

	/**
	 * Both files are needed.
	 */
	public static boolean available() {
		return iSecondCoreContainer != null && iHotplugContainer != null;
	}

	/**
	 * The lookup runs only once.
	 */
	public static boolean initialize(ShellProcessExecutor shell) {
		if (!iInitialized) {
			iSecondCoreContainer = Constants.getSecondCoreAvailabilityContainer(shell);
			iHotplugContainer = Constants.getSecondCoreDynamicHotplugModeContainer(shell);
			// Marked done even when a file is missing, so available stays false for the life of
			// the process.
			iInitialized = true;
		}
		return available();
	}
}
