/*
 * Keeps static figures shared by all callers. initialize runs a one-off Memory instance over the
 * shell to read MemTotal into iMemorySize. getFreeMemorySize asks ActivityManager on each call and
 * needs no shell.
 */
package com.briravex.cputweaks.commands;

import android.app.ActivityManager;
import android.content.Context;

import com.briravex.utilities.NumberUtilities;
import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

/**
 * Memory sizes in kB. The total comes from the MemTotal line of the kernel's memory information
 * ("MemTotal:   852420 kB"), read once by initialize. The free size is what Android reports as
 * available now.
 */
public class Memory extends ShellConsoleCommandExecutor {
	private static final String CAT_COMMAND = "cat";
	private static final String MEMORY_TOTAL_KEY = "MemTotal";
	private static final long BYTE_TO_KBYTE_DIVIDER = 1024L;

	private static boolean iInitialized = false;
	private static long iMemorySize = 0;

	/**
	 * Private, as only initialize needs an instance to run the read.
	 */
	private Memory(ShellProcessExecutor shell) {
		super(shell);
	}

	/**
	 * Returns 0 when the file is missing, can't be read or has no MemTotal line.
	 */
	private long readMemorySize() {
		String memory_info_file_container = Constants.getMemoryInfoFileContainer(iShell);
		if (memory_info_file_container != null && execute(String.format("%s %s", CAT_COMMAND, memory_info_file_container))) {
			String output = getStandardOutput();
			if (output != null) {
				for (String line : output.split("\n")) {
					String[] parsed = line.split(":", 2);
					// "MemTotal:   852420 kB" splits into "MemTotal" and "   852420 kB", which
					// becomes 852420.
					if (parsed.length == 2 && parsed[0].trim().equals(MEMORY_TOTAL_KEY)) return NumberUtilities.parseLong(parsed[1].replace("kB", "").trim());
				}
			}
		}
		return 0;
	}

	public static long getMemorySize() {
		return iMemorySize;
	}

	public static long getFreeMemorySize(Context context) {
		ActivityManager.MemoryInfo memory_info = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory_info);
		// availMem is in bytes: 536870912 bytes give 524288 kB.
		return memory_info.availMem / BYTE_TO_KBYTE_DIVIDER;
	}

	/**
	 * A failed read is retried on the next call.
	 */
	public static boolean initialize(ShellProcessExecutor shell) {
		if (iInitialized == false) {
			iMemorySize = new Memory(shell).readMemorySize();
			iInitialized = (iMemorySize != 0);
		}
		return iInitialized;
	}
}
