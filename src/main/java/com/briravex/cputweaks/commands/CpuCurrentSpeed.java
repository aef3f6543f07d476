/*
 * Reads a core's current frequency by running cat, through the inherited shell, on the
 * scaling_cur_freq path that Constants resolves. A static initialize records once whether core 0
 * has that file.
 */
package com.briravex.cputweaks.commands;

import com.briravex.utilities.NumberUtilities;
import com.briravex.utilities.ShellProcess.ShellProcessExecutor;
import com.briravex.utilities.ThreadUtilities;

import java.util.ArrayList;
import java.util.List;

public class CpuCurrentSpeed extends ShellConsoleCommandExecutor {
	private static final String CAT_COMMAND = "cat";

	private static final long CPU_UN_STRESS_TIME = 100L;

	public CpuCurrentSpeed(ShellProcessExecutor pShell) {
		super(pShell);
	}
	
	/**
	 * Returns, in ascending order, the indexes below CpuProcessors.get() whose time_in_state file
	 * exists.
	 */
	public List<Integer> getAvailables() {
		List<Integer> result = new ArrayList<Integer>();
		for (int i=0;i<CpuProcessors.get();i++) {
			if (Constants.getCpuHistoryFileContainer(iShell, i) != null) result.add(i);
		}
		return result;
	}
	
	/**
	 * Sleeps CPU_UN_STRESS_TIME (100 ms) before each read. Returns 0 when the file is missing, cat
	 * fails, or there is no output.
	 */
	public long get(int pCpuIndex) {
		long current_frequency = 0L;
		String current_speed_file_container = Constants.getCpuCurrentSpeedFileContainer(iShell, pCpuIndex);
		if (current_speed_file_container != null) {
			ThreadUtilities.sleep(CPU_UN_STRESS_TIME);
			if (execute(String.format("%s %s", CAT_COMMAND, current_speed_file_container))) {
				String output = getStandardOutput();
				if (output != null) current_frequency = NumberUtilities.parseLong(output);
			}
		}
		return current_frequency;
	}

	public long get() {
		return get(0);
	}

	private static boolean iInitialized = false;
	private static boolean iAvailable = false;
	
	public static boolean available() {
		return iAvailable;
	}

	/**
	 * Checks only on the first call; later calls return the stored answer without rechecking.
	 */
	public static boolean initialize(ShellProcessExecutor pShell) {
	   	if (iInitialized == false) {
	    	iAvailable = (Constants.getCpuCurrentSpeedFileContainer(pShell, 0) != null);
	    	iInitialized = true;
	    }
	   	return iAvailable;
	}
}
