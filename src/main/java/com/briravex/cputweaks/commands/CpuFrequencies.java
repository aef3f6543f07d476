/*
 * Builds the process-wide list of CPU frequencies once, from the first source that yields one:
 * scaling_available_frequencies split on spaces, then the frequency keys of CpuHistory, then those
 * of CpuVoltages. get and available only read the stored list, so initialize must run first.
 */
package com.briravex.cputweaks.commands;

import com.briravex.utilities.ListUtilities;
import com.briravex.utilities.NumberUtilities;
import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CpuFrequencies extends ShellConsoleCommandExecutor {
	private static final String CAT_COMMAND = "cat";

	public CpuFrequencies(ShellProcessExecutor pShell) {
		super(pShell);
	}
	
	private static boolean iInitialized = false;
	/**
	 * Null before initialize, when no source yields a list, or when the list built is empty.
	 */
	private static List<Long> iFrequencies = null;
	
	public static List<Long> get() {
		return ListUtilities.clone(iFrequencies);
	}

	public static boolean available() {
		return (iFrequencies != null);
	}

	public static boolean initialize(ShellProcessExecutor pShell) {
	   	if (iInitialized == false) {
	   		String cpu_available_frequencies_file_container = Constants.getCpuAvailableFrequenciesFileContainer(pShell);
	   		if (cpu_available_frequencies_file_container != null) {
	   			if (pShell.execute(String.format("%s %s", CAT_COMMAND, cpu_available_frequencies_file_container))) {
	   				String output = pShell.getStandardOutput();
	   				if (output != null) {
	   					iFrequencies = new ArrayList<Long>();
    					for (String frequency : output.split(" ")) iFrequencies.add(NumberUtilities.parseLong(frequency));
	   				}
	   			}
	   		}
	   		// The fallback sources take HashMap keys, so their order is HashMap iteration order,
	   		// not sorted.
	   		if ((iFrequencies == null) && (CpuHistory.initialize(pShell))) {
	   			HashMap<Long, Long> frequencies_map = new CpuHistory(pShell).get();
	   			if (frequencies_map != null) {
	   				iFrequencies = new ArrayList<Long>();
	   				for (Long frequency : frequencies_map.keySet()) iFrequencies.add(frequency);
	   			}
	   		}
	   		if ((iFrequencies == null) && (CpuVoltages.initialize(pShell))) {
	   			HashMap<Long, Integer> voltages_map = new CpuVoltages(pShell).get();
	   			if (voltages_map != null) {
	   				iFrequencies = new ArrayList<Long>();
	   				for (Long frequency : voltages_map.keySet()) iFrequencies.add(frequency);
	   			}
	   		}
	    	// An empty result counts as unavailable. iInitialized is set even on failure, so a
	    	// failed initialize is not retried.
	    	if ((iFrequencies != null) && (iFrequencies.isEmpty() == true)) iFrequencies = null;
	   		iInitialized = true;
	   	}
	   	return available();
	}
}
