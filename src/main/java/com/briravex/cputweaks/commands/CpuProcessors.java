/*
 * Reads and switches processor cores through the shared root shell. initialize runs once and
 * stores two things in static fields: the processor count and whether cores can be switched. get,
 * getDefault, getAll, and the loops of CpuMaxSpeed and MultiCore all use that count, so it stays 0
 * until initialize has read the list. Instances read and write each core's online file with cat
 * and echo.
 */
package com.briravex.cputweaks.commands;

import android.content.Context;
import android.util.SparseArray;

import com.briravex.cputweaks.R;
import com.briravex.utilities.NumberUtilities;
import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

/**
 * The processor count comes from the kernel's list of possible processors (e.g. "0-3" gives 4).
 * A core counts as active when its online file reads exactly "1", the rule CpuGovernor and
 * CpuMinSpeed use. Core 0 has no switch and is always counted as active.
 */
public class CpuProcessors extends ShellConsoleCommandExecutor {
	private static final String CAT_COMMAND = "cat";
	private static final String ECHO_COMMAND = "echo";
	private static final String LS_COMMAND = "ls -l";
	private static final String CPU_ONLINE = "1";
	private static final String CPU_OFFLINE = "0";

	private static boolean iInitialized = false;
	private static int iCount = 0;
	private static boolean iStatesChangeable = false;

	public CpuProcessors(ShellProcessExecutor shell) {
		super(shell);
	}

	private boolean isOnline(int cpuId) {
		if (execute(String.format("%s %s", CAT_COMMAND, Constants.getCpuProcessorOnlineFileContainer(iShell, cpuId)))) {
			String output = getStandardOutput();
			return (output != null && output.equals(CPU_ONLINE));
		}
		return false;
	}

	public int getActives() {
		// Starts at 1 for core 0, whose file is never read.
		int actives = 1;
		// A core whose file can't be read counts as offline.
		for (int cpuId=1 ; cpuId<iCount ; cpuId++) if (isOnline(cpuId)) actives++;
		return actives;
	}

	/**
	 * Keeps the first "actives" cores online and takes the others offline. Every core is written
	 * even after a failure; the result is true only if all writes left no error output.
	 */
	public boolean setActives(int actives) {
		boolean result = true;
		for (int cpuId=1 ; cpuId<iCount ; cpuId++) {
			String cpu_online_file_container = Constants.getCpuProcessorOnlineFileContainer(iShell, cpuId);
			// Core ids below actives go online: actives 2 with 4 cores writes 1 to core 1 and 0 to
			// cores 2 and 3, leaving two cores on together with core 0.
			if (!(execute(String.format("%s \"%s\" > %s", ECHO_COMMAND, (cpuId < actives) ? CPU_ONLINE : CPU_OFFLINE, cpu_online_file_container)) && getErrorOutput() == null)) result = false;
		}
		return result;
	}

	public static int get() {
		return iCount;
	}

	/**
	 * All cores online.
	 */
	public static int getDefault() {
		return iCount;
	}

	public static boolean areProcessorStatesChangeable() {
		return iStatesChangeable;
	}

	/**
	 * One entry per possible number of active cores; each id is that number, the value stored in
	 * a profile.
	 */
	public static SparseArray<String> getAll(Context context) {
		SparseArray<String> result = new SparseArray<String>();
		// 4 processors give ids 1 to 4.
		for (int actives=1 ; actives<=iCount ; actives++) result.put(actives, (actives == 1) ? context.getString(R.string.active_cores_one) : context.getString(R.string.active_cores_multi, actives));
		return result;
	}

	/**
	 * Counts the processors in a list such as "0-3" or "0,2-3".
	 */
	private static int count(String list) {
		int count = 0;
		// Trimmed first, so a trailing newline from the file doesn't spoil the last range.
		for (String range : list.trim().split(",")) {
			String[] limits = range.split("-");
			// A range adds its size and a single id adds one, so "0,2-3" gives 1 + (3 - 2 + 1) =
			// 3.
			count += (limits.length == 2) ? NumberUtilities.parseInt(limits[1]) - NumberUtilities.parseInt(limits[0]) + 1 : 1;
		}
		return count;
	}

	/**
	 * Runs once, even when it fails. Core states are changeable when there is more than one core
	 * and the online file of core 1 is writable.
	 */
	public static boolean initialize(ShellProcessExecutor shell) {
		if (iInitialized == false) {
			String possible_file_container = Constants.getCpuProcessorsEnumerationFileContainer(shell);
			if (possible_file_container != null && shell.execute(String.format("%s %s", CAT_COMMAND, possible_file_container))) {
				String output = shell.getStandardOutput();
				// Output that can't be read leaves the count at 0, and initialize returns false.
				if (output != null) iCount = count(output);
			}
			// With a single core there is no core 1 file to test, so states stay unchangeable.
			if (iCount > 1 && shell.execute(String.format("%s %s", LS_COMMAND, Constants.getCpuProcessorOnlineFileContainer(shell, 1))) && shell.getErrorOutput() == null) {
				String output = shell.getStandardOutput();
				iStatesChangeable = (output != null && output.startsWith("-rw"));
			}
			iInitialized = true;
		}
		return iCount > 0;
	}
}
