/*
 * Reads the kernel info file with cat and caches the output in a static field shared by all
 * instances.
 */
package com.briravex.cputweaks.commands;

import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

public class KernelInfo extends ShellConsoleCommandExecutor {
    private static final String CAT_COMMAND = "cat";
    
    private static String iInfo = null;

	public KernelInfo(ShellProcessExecutor shell) {
		super(shell);
	}

	/**
	 * While the cache is still null, each call tries the read again.
	 */
	public String get() {
  		if (iInfo == null) {
  			String filename = Constants.getKernelInfoFileContainer(iShell);
  			if (filename != null && execute(String.format("%s %s", CAT_COMMAND, filename))) iInfo = getStandardOutput();
  		}
  		return iInfo;
	}

	/**
	 * Always returns true without probing anything.
	 */
	public static boolean initialize(ShellProcessExecutor shell) { return true; }

}
