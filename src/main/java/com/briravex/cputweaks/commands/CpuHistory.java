/*
 * Reads a two-column table for one processor with cat and returns it as a map. initialize stores
 * once, in static fields shared by all instances, whether processor 0's file exists and
 * CpuProcessors initializes; available returns that stored result.
 */
package com.briravex.cputweaks.commands;

import com.briravex.utilities.NumberUtilities;
import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

import java.util.HashMap;

public class CpuHistory extends ShellConsoleCommandExecutor {
	private static final String CAT_COMMAND = "cat";

	private static final int TIME_IN_STATES_MULTIPLIER = 10;
	
	private static boolean iAvailable;
	private static boolean iInitialized = false;
	
	public CpuHistory(ShellProcessExecutor shell) {
		super(shell);
	}
	
	public HashMap<Long, Long> get(int processorNumber) {
		String time_in_states_file_container = Constants.getCpuHistoryFileContainer(iShell,processorNumber);
		if (time_in_states_file_container != null) {
			if (execute(String.format("%s %s", CAT_COMMAND, time_in_states_file_container))) {
				String output = getStandardOutput();
				if (output != null) {
					HashMap<Long, Long> history = new HashMap<Long, Long>();
					// Each line needs two space-separated tokens: the first is the key and the
					// second is scaled by TIME_IN_STATES_MULTIPLIER, so "384000 250" stores 384000
					// -> 2500.
					for (String l : output.split("\n")) {
						String [] parsed = l.split(" ");
						history.put(NumberUtilities.parseLong(parsed[0]),NumberUtilities.parseLong(parsed[1])*TIME_IN_STATES_MULTIPLIER);
					}
					return history;
				}
			}
		}
		// Null when no file path is known, cat fails or there is no output.
		return null;
	}
	
	public HashMap<Long, Long> get() {
		return get(0);
	}
	
	public static boolean available() {
		return iAvailable;
	}
	
	public static boolean initialize(ShellProcessExecutor shell) {
		if (iInitialized == false) {
			// CpuProcessors.initialize runs only when the path exists, because && short-circuits.
			iAvailable = Constants.getCpuHistoryFileContainer(shell,0) != null && CpuProcessors.initialize(shell);
			iInitialized = true;
		}
		return iAvailable;
	}
}
