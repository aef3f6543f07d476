/*
 * Reads and writes the vibrator intensity with shell commands on a file path that is found once
 * for the whole process. initialize must run before get or set, because until then the shared
 * static path is null and both fail. Every instance uses that same path through its own shell.
 */
package com.briravex.cputweaks.commands;

import com.briravex.utilities.NumberUtilities;
import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

/**
 * The vibrator intensity (0 to 100) of kernels that offer it. Without a known file the getter
 * returns 0 and the setter false.
 */
public class VibratorInfo extends ShellConsoleCommandExecutor {
	private static final String CAT_COMMAND = "cat";
	private static final String ECHO_COMMAND = "echo";

	private static boolean iInitialized = false;
	private static String iVibratorIntensityContainer = null;

	public VibratorInfo(ShellProcessExecutor shell) {
		super(shell);
	}

	public static boolean available() {
		return iVibratorIntensityContainer != null;
	}

	public int get() {
		int value = 0;
		// A read counts only when the command ran and wrote nothing to standard error; otherwise 0
		// is returned, as for a missing file.
		if ((iVibratorIntensityContainer != null) && execute(String.format("%s %s", CAT_COMMAND, iVibratorIntensityContainer)) && (getErrorOutput() == null)) {
			String output = getStandardOutput();
			if (output != null) value = NumberUtilities.parseInt(output);
		}
		return value;
	}

	public boolean set(int value) {
		return ((iVibratorIntensityContainer != null) && execute(String.format("%s \"%d\" > %s", ECHO_COMMAND, value, iVibratorIntensityContainer)) && (getErrorOutput() == null));
	}

	/**
	 * The lookup runs only once; the result is kept even if null.
	 */
	public static boolean initialize(ShellProcessExecutor shell) {
		if (!iInitialized) {
			iVibratorIntensityContainer = Constants.getVibratorIntensityContainer(shell);
			iInitialized = true;
		}
		return available();
	}
}
