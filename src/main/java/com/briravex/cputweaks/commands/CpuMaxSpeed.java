/*
 * Reads and writes the CPU maximum speed through the shared root shell, by cat and echo on kernel
 * files found by Constants. initialize runs once and fills static state shared by every instance:
 * whether the file exists, the screen-off file, and the highest table frequency; instances only
 * read and write. set checks with ls -l that the file is writable and tries chmod 0666 once when
 * it is not. It then writes core 0, each online core and the Tegra cap.
 */
package com.briravex.cputweaks.commands;

import com.briravex.utilities.NumberUtilities;
import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

import java.util.Collections;
import java.util.List;

/**
 * The counterpart of CpuMinSpeed for the maximum speed, plus the maximum used while the screen is
 * off where the kernel offers it. On Tegra kernels the user cap also limits the speed, so it gets
 * the same value as the maximum.
 */
public class CpuMaxSpeed extends ShellConsoleCommandExecutor {
	private static final String CAT_COMMAND = "cat";
	private static final String ECHO_COMMAND = "echo";
	private static final String LS_COMMAND = "ls -l";
	private static final String CHMOD_COMMAND = "chmod";

	private static boolean iInitialized = false;
	private static boolean iAvailable = false;
	private static String iScreenOffMaxSpeedFileContainer = null;

	/**
	 * Set only by initialize; stays 0 when the frequency table is empty or can't be loaded.
	 */
	private static long iMax = 0;

	public CpuMaxSpeed(ShellProcessExecutor shell) {
		super(shell);
	}

	/**
	 * Returns 0 when the file is unknown, the read fails, or anything appears on standard error.
	 */
	private long read(String file_container) {
		long value = 0;
		if (file_container != null) {
			if (execute(String.format("%s %s",CAT_COMMAND,file_container))) {
				if (getErrorOutput() == null) {
					String output = getStandardOutput();
					// Parsed only when nothing came on standard error; the whole output goes to
					// parseLong, as with "1512000".
					if (output != null) value = NumberUtilities.parseLong(output);
				}
			}
		}
		return value;
	}

	public long get() {
		return read(Constants.getCpuMaxSpeedFileContainer(iShell));
	}

	private boolean set(long speed, boolean tryToChangePermissions) {
		String scaling_max_freq_file_container = Constants.getCpuMaxSpeedFileContainer(iShell);
		if (scaling_max_freq_file_container != null) {
			if (execute(String.format("%s %s",LS_COMMAND,scaling_max_freq_file_container))) {
				if (getErrorOutput() == null) {
					// As in CpuMinSpeed: core 0 first, then each other core that is online; those
					// writes and the Tegra cap don't change the result.
					String output = getStandardOutput();
					// "-rw" means the owner can read and write; speed 1512000 then runs echo
					// "1512000" > the file.
					if (output != null && output.startsWith("-rw") && execute(String.format("%s \"%d\" > %s",ECHO_COMMAND,speed,scaling_max_freq_file_container)) && getErrorOutput() == null) {
						// Uses the count from CpuProcessors; while that is 0 or 1 the loop runs no
						// times.
						for (int cpuId=1 ; cpuId<CpuProcessors.get() ; cpuId++) {
							if (execute(String.format("%s %s",CAT_COMMAND,Constants.getCpuProcessorOnlineFileContainer(iShell,cpuId)))) {
								output = getStandardOutput();
								if (output != null && output.equals("1")) {
									// The path of core N is the core 0 path with cpu0 replaced by
									// cpuN, as cpu2 for core 2.
									execute(String.format("%s \"%d\" > %s",ECHO_COMMAND,speed,scaling_max_freq_file_container.replace("cpu0", "cpu" + cpuId)));
								}
							}
						}
						String tegra_cap_file_container = Constants.getTegraCompatilityMaxSpeedFileContainer(iShell);
						if (tegra_cap_file_container != null) execute(String.format("%s \"%d\" > %s",ECHO_COMMAND,speed,tegra_cap_file_container));
						return true;
					}
					if (tryToChangePermissions) {
						if (execute(String.format("%s 0666 %s",CHMOD_COMMAND,scaling_max_freq_file_container))) {
							if (getErrorOutput() == null) {
								// Called with false, so after a chmod the write is tried once more
								// and never loops.
								return set(speed,false);
							}
						}
					}
				}
			}
		}
		return false;
	}

	public boolean set(long speed) {
		return set(speed,true);
	}

	public static boolean isMaxWhenScreenOffSupported() {
		return iScreenOffMaxSpeedFileContainer != null;
	}

	public long getMaxWhenScreenOff() {
		return read(iScreenOffMaxSpeedFileContainer);
	}

	public boolean setMaxWhenScreenOff(long speed) {
		// The file is looked up once by initialize, so this fails at once when the kernel has
		// none.
		return ((iScreenOffMaxSpeedFileContainer != null) && execute(String.format("%s \"%d\" > %s",ECHO_COMMAND,speed,iScreenOffMaxSpeedFileContainer)) && (getErrorOutput() == null));
	}

	/**
	 * The highest speed of the frequency table, or 0 when there is none.
	 */
	public static long getMax() {
		return iMax;
	}

	public static boolean initialize(ShellProcessExecutor shell) {
		if (iInitialized == false) {
			if (Constants.getCpuMaxSpeedFileContainer(shell) != null) {
				if (CpuFrequencies.initialize(shell)) {
					List<Long> frequencies = CpuFrequencies.get();
					// A table of 384000, 1026000 and 1512000 gives 1512000.
					if (frequencies != null && frequencies.isEmpty() == false) iMax = Collections.max(frequencies);
				}
				// Available as soon as the file exists, even when the frequency table fails.
				iAvailable = true;
			}
			// Looked up whether or not the maximum speed file exists.
			iScreenOffMaxSpeedFileContainer = Constants.getProcessorScreenOffMaxSpeedFileContainer(shell);
			iInitialized = true;
		}
		return iAvailable;
	}
}
