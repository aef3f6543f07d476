/*
 * Reads and writes a single DVFS utilization timeout value with cat and echo. The file path is
 * resolved once by initialize, and a null path means the feature is unsupported.
 */
package com.briravex.cputweaks.commands;

import com.briravex.utilities.NumberUtilities;
import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

public class MaliControl extends ShellConsoleCommandExecutor {
    private static final String CAT_COMMAND = "cat";
    private static final String ECHO_COMMAND = "echo";

    private static boolean iInitialized = false;
    private static String iDvfsUtilizationTimeoutFileContainer = null;

	public MaliControl(ShellProcessExecutor shell) {
		super(shell);
	}

	public static boolean isDvfsUtilizationSupported() { return iDvfsUtilizationTimeoutFileContainer != null; }

	/**
	 * Returns 0 when unsupported or when there is no output.
	 */
	public int getDvfsUtilizationTimeout() {
  		if (iDvfsUtilizationTimeoutFileContainer != null && execute(String.format("%s %s", CAT_COMMAND, iDvfsUtilizationTimeoutFileContainer))) {
  			String s = getStandardOutput();
  			if (s != null) return NumberUtilities.parseInt(s);
  		}
  		return 0;
	}
	
	/**
	 * Success requires the command to run with no error output.
	 */
	public boolean setDvfsUtilizationTimeout(int timeout) {
		return ((iDvfsUtilizationTimeoutFileContainer != null && execute(String.format("%s \"%s\" > %s", ECHO_COMMAND, timeout, iDvfsUtilizationTimeoutFileContainer)) && getErrorOutput() == null));
	}
	
	/**
	 * Always true, so callers must check isDvfsUtilizationSupported for the timeout file.
	 */
	public static boolean available() {
		return true;
	}
	
	/**
	 * Returns true whether or not the path was found.
	 */
	public static boolean initialize(ShellProcessExecutor shell) {
		if (!iInitialized) {
			iDvfsUtilizationTimeoutFileContainer = Constants.getMaliDvfsUtilizationTimeoutFileContainer(shell);
			iInitialized = true;
		}
		return true;
	}

}
