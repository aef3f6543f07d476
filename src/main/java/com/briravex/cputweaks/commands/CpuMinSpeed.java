/*
 * Reads and writes a minimum-speed value with shell commands on a file whose path comes from
 * Constants. set writes processor 0's file, then copies the value to the other processors that
 * report online, with one chmod-and-retry if the write fails. initialize stores once whether the
 * file exists and, when CpuFrequencies is usable, the smallest listed frequency for getMin.
 */
package com.briravex.cputweaks.commands;

import com.briravex.utilities.NumberUtilities;
import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

import java.util.List;

public class CpuMinSpeed extends ShellConsoleCommandExecutor {
	private static final String CAT_COMMAND = "cat";
	private static final String ECHO_COMMAND = "echo";
	private static final String LS_COMMAND = "ls -l";
	private static final String CHMOD_COMMAND = "chmod";

	private static boolean iInitialized = false;
	private static boolean iAvailable = false;
	
	private static long iMin = 0;

	public CpuMinSpeed(ShellProcessExecutor shell) {
		super(shell);
	}
	
	/**
	 * Returns 0 when the path is missing, cat fails, error output appears or there is no output.
	 */
	public long get() {
		String scaling_min_freq_file_container = Constants.getCpuMinSpeedFileContainer(iShell);
		long value = 0;
		if (scaling_min_freq_file_container != null) {
			if (execute(String.format("%s %s",CAT_COMMAND,scaling_min_freq_file_container))) {
				if (getErrorOutput() == null) {
					String output = getStandardOutput();
					if (output != null) value = NumberUtilities.parseLong(output);
				}
			}
		}
		return value;
	}
	
	private boolean set(long speed, boolean tryToChangePermissions) {
		String scaling_min_freq_file_container = Constants.getCpuMinSpeedFileContainer(iShell);
		if (scaling_min_freq_file_container != null) {
			if (execute(String.format("%s %s",LS_COMMAND,scaling_min_freq_file_container))) {
				if (getErrorOutput() == null) {
					// The ls -l listing must start with "-rw", a regular file the owner can read
					// and write, and the echo must succeed with no error output before other
					// processors are touched.
					if (getStandardOutput().startsWith("-rw") && execute(String.format("%s \"%d\" > %s",ECHO_COMMAND,speed,scaling_min_freq_file_container)) && getErrorOutput() == null) {
						int processors = CpuProcessors.get();
						if (processors > 1) {
							for (int cpuId=1 ; cpuId<processors ; cpuId++) {
								String cpu_online_file_container = Constants.getCpuProcessorOnlineFileContainer(iShell,cpuId);
								if (cpu_online_file_container != null) {
									if (iShell.execute(String.format("%s %s",CAT_COMMAND,cpu_online_file_container))) {
										String output = getStandardOutput();
										if (output != null && output.equals("1")) {
											// The path is built by replacing every "0" in
											// processor 0's path with the processor id; only
											// processors whose online file reads exactly "1" are
											// written.
											execute(String.format("%s \"%d\" > %s",ECHO_COMMAND,speed,scaling_min_freq_file_container.replaceAll("0", String.valueOf(cpuId))));
										}
									}
								}
							}
						}
						// The result depends only on processor 0's write; the per-processor writes
						// are not checked.
						return true;
					}
					// After chmod 0666, set retries with the flag false, so chmod is tried at most
					// once.
					if (tryToChangePermissions) {
						if (execute(String.format("%s 0666 %s",CHMOD_COMMAND,scaling_min_freq_file_container))) {
							if (getErrorOutput() == null) {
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
	
	public static long getMin() {
		return iMin;
	}
	
	public static boolean initialize(ShellProcessExecutor shell) {
		if (iInitialized == false) {
			if (Constants.getCpuMinSpeedFileContainer(shell) != null) {
				if (CpuFrequencies.initialize(shell)) {
					List<Long> frequencies = CpuFrequencies.get();
					if (frequencies != null && frequencies.isEmpty() == false) {
						iMin = NumberUtilities.min(frequencies,0l);
					}
				}
				// Availability depends only on the file path; iMin stays 0 if no frequencies load.
				iAvailable = true;
			}
			iInitialized = true;
		}
		return iAvailable;
	}
}
