/*
 * Reads a per-frequency voltage table, writes voltages back and derives a range of allowed
 * voltages. State set once by initialize is static and shared: iDivider scales voltages down in
 * get and back up in set, while iMin, iMax and iStepSize define the range given by getMin,
 * getSteps and getStepSize. Until initialize runs, iDivider is 1 and the range fields are 0. set
 * writes either one line per frequency or the whole table at once, as
 * Constants.useCpuVoltageSetAlternativeInterface decides.
 */
package com.briravex.cputweaks.commands;

import com.briravex.utilities.ListUtilities;
import com.briravex.utilities.NumberUtilities;
import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CpuVoltages extends ShellConsoleCommandExecutor {
	private static final String CAT_COMMAND = "cat";
	private static final String ECHO_COMMAND = "echo";
	
	/**
	 * Margins added above the highest and subtracted below the lowest table voltage when the limit
	 * files cannot be read.
	 */
	public static final int ACCEPTED_INCREMENT = 100;
	public static final int ACCEPTED_DECREMENT = 200;
	
	private static final int STEP_SIZE = 25;
	
	private static int iStepSize;

	private static boolean iInitialized = false;
	private static boolean iAvailable = false;
	
	/**
	 * 1000 when every voltage read by initialize divides by 1000, otherwise 1.
	 */
	private static int iDivider = 1;
	
	private static int iMin = 0;
	private static int iMax = 0;

	public CpuVoltages(ShellProcessExecutor shell) {
		super(shell);
	}
	
	public HashMap<Long,Integer> get() {
		String uv_file_container = Constants.getCpuVoltagesFileContainer(iShell);
		if (uv_file_container != null) {
			if (execute(String.format("%s %s", CAT_COMMAND, uv_file_container))) {
				String output = getStandardOutput();
				if (output != null) {
					HashMap<Long,Integer> voltages = new HashMap<Long,Integer>();
					for (String line : output.split("\n")) {
						// A line like "1200mhz: 1250 mV" gives key 1200000, since "mhz" becomes
						// "000", and voltage 1250 divided by iDivider; lines that do not split in
						// two are skipped, and an empty map is returned as null.
						String [] parsed = line.split(": ");
						if (parsed.length == 2) {
							long freq = NumberUtilities.parseLong(parsed[0].replace("mhz", "000"));
							int volt = NumberUtilities.parseInt(parsed[1].replace(" mV", ""))/iDivider;
							voltages.put(freq,volt);
						}
					}
					if (voltages.isEmpty()) voltages = null;
					return voltages;
				}
			}
		}
		return null;
	}
	
	public boolean set(HashMap<Long,Integer> voltages) {
		String actual_voltages_file_container = Constants.getCpuActualVoltagesFileContainer(iShell);
		if (actual_voltages_file_container != null && CpuFrequencies.available()) {
			List<Long> frequencies = CpuFrequencies.get();
			if (frequencies != null && frequencies.isEmpty() == false) {
				if (Constants.useCpuVoltageSetAlternativeInterface(iShell)) {
					// Frequencies missing from voltages are skipped; the first failed echo or
					// error output returns false, with earlier lines already written.
					for (long frequency : ListUtilities.sort(frequencies,false)) {
						if (voltages.containsKey(frequency)) {
							if (execute(String.format("%s \"%d %d\" > %s",ECHO_COMMAND,frequency,(voltages.get(frequency)*iDivider),actual_voltages_file_container)) == false || getErrorOutput() != null) return false;
						}
					}
					return true;
				} else {
					List<Integer> sorted_voltages = new ArrayList<Integer>();
					for (long frequency : ListUtilities.sort(frequencies,false)) {
						if (voltages.containsKey(frequency)) {
							sorted_voltages.add(voltages.get(frequency)*iDivider);
						}
					}
					// The whole table is written at once, so every frequency needs a voltage
					return frequencies.size() == sorted_voltages.size() && execute(String.format("%s \"%s\" > %s",ECHO_COMMAND,NumberUtilities.join(sorted_voltages," "),actual_voltages_file_container)) && getErrorOutput() == null;
				}
			}
		}
		return false;
	}
	
	public static int getMin() {
		return iMin;
	}
	
	public static int getSteps() {
		// With iMin 750, iMax 1500 and iStepSize 25 this gives 30 steps.
		return (iMax-iMin)/iStepSize;
	}
	
	public static int getStepSize() {
		return iStepSize;
	}
	
	public static boolean available() {
		return iAvailable;
	}
	
	private static int getNumberFromFile(ShellProcessExecutor shell, String file) {
		if (shell.execute(String.format("%s %s",CAT_COMMAND,file))) {
			String output = shell.getStandardOutput();
			if (output != null) return NumberUtilities.parseInt(output);
		}
		return 0;
	}
	
	/**
	 * All three values must read as non-zero, or no field changes and false is returned; each is
	 * divided by 1000, so 950000 becomes 950.
	 */
	private static boolean loadVoltageLimitsFromFiles(ShellProcessExecutor shell) {
		String min_voltage_file_container = Constants.getProcessorMinVoltageFileContainer(shell);
		if (min_voltage_file_container != null) {
			int min_voltage = getNumberFromFile(shell,min_voltage_file_container);
			if (min_voltage != 0) {
				String max_voltage_file_container = Constants.getProcessorMaxVoltageFileContainer(shell);
				if (max_voltage_file_container != null) {
					int max_voltage = getNumberFromFile(shell,max_voltage_file_container);
					if (max_voltage != 0) {
						String voltages_step_size_file_container = Constants.getProcessorVoltageStepSizeFileContainer(shell);
						if (voltages_step_size_file_container != null) {
							int step_size = getNumberFromFile(shell,voltages_step_size_file_container);
							if (step_size != 0) {
								iMin = (int) ((double) min_voltage/1000f);
								iMax = (int) ((double) max_voltage/1000f);
								iStepSize = (int) ((double) step_size/1000f);
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
	
	public static boolean initialize(ShellProcessExecutor shell) {
		if (iInitialized == false) {
			if (Constants.getCpuVoltagesFileContainer(shell) != null) {
				if (Constants.getCpuActualVoltagesFileContainer(shell) != null) {
					// Reset so the probe below sees raw, unscaled values.
					iDivider = 1;
					HashMap<Long,Integer> voltages = new CpuVoltages(shell).get();
					if (voltages != null) {
						iDivider = 1000;
						for(Integer voltage : voltages.values()) {
							// A single voltage such as 1250 that does not divide by 1000 keeps the
							// divider at 1 for the whole table.
							if (voltage % iDivider != 0) {
								iDivider = 1;
								break;
							}
						}
						if (iDivider != 1) {
							for(Long frequency : voltages.keySet()) voltages.put(frequency,voltages.get(frequency)/iDivider);
						}
        				iMin = Integer.MAX_VALUE;
        				iMax = Integer.MIN_VALUE;
        				// Set before loading the limit files because a readable step-size file
        				// replaces it, and the rounding below uses whichever step is in effect.
        				iStepSize = STEP_SIZE;
        				int max_increment = 0, max_decrement = 0;
						if (loadVoltageLimitsFromFiles (shell) == false) {
							max_increment = ACCEPTED_INCREMENT;
							max_decrement = ACCEPTED_DECREMENT;
		    				for(Integer voltage : voltages.values()) {
		    					iMin = Math.min(iMin, voltage);
		    					iMax = Math.max(iMax, voltage);
		    				}
						}
	    				// Rounds down to a step multiple, then applies the margins, which stay 0
	    				// when limits came from files: a table from 950 to 1400 with step 25 gives
	    				// iMin 750 and iMax 1500.
	    				iMin = (iMin/iStepSize)*iStepSize-max_decrement;
	    				iMax = (iMax/iStepSize)*iStepSize+max_increment;
	    				iAvailable = true;
					}
				}
			}
			// Set even when no table was read, so later calls return the stored result without
			// probing again.
			iInitialized = true;
		}
		return available();
	}
}
