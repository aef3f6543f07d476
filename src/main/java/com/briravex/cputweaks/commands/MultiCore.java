/*
 * Drives the multi-core control files through the shared root shell. initialize runs once: it
 * first counts the processors, then stores the two file paths in static fields that every instance
 * reads. get reads hotplug and then cores, and set writes them in the same order as one command
 * list. Mode checks compare against CpuProcessors.get(), so they depend on that count.
 */
package com.briravex.cputweaks.commands;

import android.content.Context;
import android.util.SparseArray;

import com.briravex.cputweaks.R;
import com.briravex.utilities.NumberUtilities;
import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * The core control of kernels with more than two cores: with hotplug_on at 1 the kernel switches
 * cores on and off as needed; with 0 the number of cores in cores_on stays on. A mode is an int:
 * Mode.MULTI_CORE_HOTPLUG (-1), a number of cores from 1 to the processor count, or
 * Mode.MULTI_CORE_UNKNOWN (-2).
 */
public class MultiCore extends ShellConsoleCommandExecutor {
	private static final String CAT_COMMAND = "cat";
	private static final String ECHO_COMMAND = "echo";
	private static final String ENABLED = "1";
	private static final String DISABLED = "0";

	/**
	 * Governors that switch cores on and off themselves, and so fight this control.
	 */
	public static final String[] INCOMPATIBLE_GOVERNORS = { "pegasusq", "lulzactiveq", "hotplug" };

	public static class Mode {
		public static final int MULTI_CORE_UNKNOWN = -2;
		public static final int MULTI_CORE_HOTPLUG = -1;

		private static boolean isValid(int mode) {
			// With 4 processors, -1 and 1 to 4 are valid, while 0, 5 and -2 are not; before
			// CpuProcessors is initialized only -1 is.
			return mode == MULTI_CORE_HOTPLUG || (mode >= 1 && mode <= CpuProcessors.get());
		}

		/**
		 * The number stored for a mode; anything that is not a mode gives MULTI_CORE_UNKNOWN.
		 */
		public static int toInt(int mode) {
			return isValid(mode) ? mode : MULTI_CORE_UNKNOWN;
		}

		/**
		 * The mode of a stored number; anything that is not a mode gives MULTI_CORE_UNKNOWN.
		 */
		public static int fromInt(int value) {
			return isValid(value) ? value : MULTI_CORE_UNKNOWN;
		}

		public static String toString(Context context, int mode) {
			if (mode == MULTI_CORE_HOTPLUG) return context.getString(R.string.multi_core_mode_hotplug);
			if (!isValid(mode)) return context.getString(R.string.core_mode_unknown);
			// A single core has its own wording; other counts are inserted into
			// multi_core_mode_cores.
			return (mode == 1) ? context.getString(R.string.multi_core_mode_one) : context.getString(R.string.multi_core_mode_cores, mode);
		}

		/**
		 * The modes that can be set, each under its number.
		 */
		public static SparseArray<String> getAll(Context context) {
			SparseArray<String> result = new SparseArray<String>();
			// SparseArray keeps keys in ascending order, so hotplug at -1 comes before the core
			// counts.
			result.put(MULTI_CORE_HOTPLUG, toString(context, MULTI_CORE_HOTPLUG));
			for (int cores=1 ; cores<=CpuProcessors.get() ; cores++) result.put(cores, toString(context, cores));
			return result;
		}
	}

	private static boolean iInitialized = false;
	private static String iCoresContainer = null;
	private static String iHotplugContainer = null;

	public MultiCore(ShellProcessExecutor shell) {
		super(shell);
	}

	/**
	 * Returns null when the file can't be read.
	 */
	private String read(String file_container) {
		if (execute(String.format("%s %s", CAT_COMMAND, file_container)) && getErrorOutput() == null) return getStandardOutput();
		return null;
	}

	public int get() {
		if (available()) {
			String hotplug = read(iHotplugContainer);
			// Any hotplug text other than 1 or 0, or a failed read, gives unknown.
			if (ENABLED.equals(hotplug)) return Mode.MULTI_CORE_HOTPLUG;
			if (DISABLED.equals(hotplug)) {
				String cores = read(iCoresContainer);
				// Cores "2" on 4 processors gives mode 2, while "7" gives unknown.
				if (cores != null) return Mode.toInt(NumberUtilities.parseInt(cores));
			}
		}
		return Mode.MULTI_CORE_UNKNOWN;
	}

	/**
	 * A fixed number of cores first turns the hotplug off, then sets the count. The unknown mode
	 * can't be set.
	 */
	public boolean set(int mode) {
		// Mode.toInt turns every invalid number into unknown, so this one test rejects them all.
		if (!available() || Mode.toInt(mode) == Mode.MULTI_CORE_UNKNOWN) return false;
		List<String> commands = new ArrayList<String>();
		if (mode == Mode.MULTI_CORE_HOTPLUG) commands.add(String.format("%s \"%s\" > %s", ECHO_COMMAND, ENABLED, iHotplugContainer));
		else {
			commands.add(String.format("%s \"%s\" > %s", ECHO_COMMAND, DISABLED, iHotplugContainer));
			// Mode 3 runs echo "0" > the hotplug file, then echo "3" > the cores file.
			commands.add(String.format("%s \"%d\" > %s", ECHO_COMMAND, mode, iCoresContainer));
		}
		// One execute for both commands; any error output fails the whole set.
		return execute(commands) && getErrorOutput() == null;
	}

	/**
	 * Both files are needed.
	 */
	public static boolean available() {
		return iCoresContainer != null && iHotplugContainer != null;
	}

	/**
	 * The lookup runs only once. The processor count bounds the number of cores.
	 */
	public static boolean initialize(ShellProcessExecutor shell) {
		if (!iInitialized) {
			// Runs before the paths are looked up, so Mode checks have a processor count.
			CpuProcessors.initialize(shell);
			iCoresContainer = Constants.getMultiCoreAvailabilityContainer(shell);
			iHotplugContainer = Constants.getMultiCoreDynamicHotplugModeContainer(shell);
			// Marked done even when a file is missing, so available stays false for the life of
			// the process.
			iInitialized = true;
		}
		return available();
	}
}
