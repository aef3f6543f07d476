/*
 * Reads and writes a set of named charger values through shell cat and echo. The values come from
 * one file of "name: value" lines or, when that path is absent, from a separate file per name.
 * initialize reads the current values once and keeps their names in static state. It also keeps a
 * min/max range padded around those values, which getMin, getSteps and getStepSize expose in
 * 25-unit steps. set does nothing until initialize has recorded the names.
 */
package com.briravex.cputweaks.commands;

import com.briravex.utilities.ListUtilities;
import com.briravex.utilities.NumberUtilities;
import com.briravex.utilities.ShellProcess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChargerVoltages extends ShellConsoleCommandExecutor {
    private static final String CAT_COMMAND = "cat";
    private static final String ECHO_COMMAND = "echo";

    private static boolean iInitialized = false;
	private static List<String> iChargerVoltageTypes = null;
	private static int iMin = 0;
	private static int iMax = 0;
	
	private final static int STEP_SIZE = 25;
	private final static int ACCEPTED_DECREMENT = 250;
	private final static int ACCEPTED_INCREMENT = 250;
	
	public ChargerVoltages(ShellProcess.ShellProcessExecutor shell) { super(shell); }
	
	/**
	 * The single file is preferred, and the per-name files are read only when its path is null.
	 * Each line is split on ": ", so "ac: 500" becomes key "ac" with 500. An empty result is
	 * returned as null.
	 */
	public HashMap<String, Integer> get() {
		HashMap<String, Integer> result = null;
		String charger_voltages_file_container = Constants.getChargerVoltagesFileContainer(iShell);
		if (charger_voltages_file_container != null) {
			if (execute(String.format("%s %s",CAT_COMMAND,charger_voltages_file_container))) {
				String output = getStandardOutput();
				if (output != null) {
					result = new HashMap<String, Integer>();
					String[] lines = output.split("\n");
					for(String line : lines) {
						String[] parts = line.split(": ");
						result.put(parts[0], NumberUtilities.parseInt(parts[1]));
					}
				}
			}
		} else {
			HashMap<String, String> charger_voltages_alternative_files_container = Constants.getChargerVoltagesAlternativeFilesContainers(iShell);
			if (charger_voltages_alternative_files_container != null) {
				for(String key : charger_voltages_alternative_files_container.keySet()) {
					// A file whose cat fails or gives no output is skipped, so the map may hold
					// only some of the names.
					if (execute(String.format("%s %s",CAT_COMMAND,charger_voltages_alternative_files_container.get(key)))) {
						String output = getStandardOutput();
						if (output != null) {
							if (result == null) result = new HashMap<String, Integer>();
							// The " mA" suffix is removed before parsing, so "500 mA" becomes 500.
							result.put(key, NumberUtilities.parseInt(output.replace(" mA","")));
						}
					}
				}
			}
		}
		if ((result == null) || (result.isEmpty())) result = null;
		return result;
	}

	/**
	 * Returns false unless initialize found values.
	 */
	public boolean set(HashMap<String, Integer> values) {
		boolean result = false;
		if (iChargerVoltageTypes != null) {
			String charger_voltages_file_container = Constants.getChargerVoltagesFileContainer(iShell);
			if (charger_voltages_file_container != null) {
				result = false;
				List<Integer> voltages = new ArrayList<Integer>();
				for(String key : iChargerVoltageTypes)
					if (values.containsKey(key)) voltages.add(values.get(key));
				// The sizes match only if every name recorded at initialize has a value, because
				// the single file takes all values in one write.
				if (iChargerVoltageTypes.size() == voltages.size()) {
					// The values follow the order recorded at initialize and are joined with
					// spaces. For names [ac, usb] with ac=500 and usb=700, this writes echo "500
					// 700" > path.
					if (execute(String.format("%s \"%s\" > %s",ECHO_COMMAND,NumberUtilities.join(voltages, " "),charger_voltages_file_container)))
						result = (getErrorOutput() == null);
				}
			} else {
				HashMap<String, String> charger_voltages_alternative_files_container = Constants.getChargerVoltagesAlternativeFilesContainers(iShell);
				// It starts as true, so no per-name files, or no matching keys, still counts as
				// success. The loop stops at the first failed write, and earlier writes stay
				// applied.
				result = true;
				if (charger_voltages_alternative_files_container != null) {
					for (String key : charger_voltages_alternative_files_container.keySet()) {
						if (values.containsKey(key)) {
							if (! execute(String.format("%s \"%d\" > %s",ECHO_COMMAND,values.get(key),charger_voltages_alternative_files_container.get(key))) || (getErrorOutput() != null)) {
								result = false;
								break;
							}
						}
					}
				}
				
			}
		}
		return result;
	}

	public static List<String> getSupported() { return ListUtilities.clone(iChargerVoltageTypes); }
	
	public static int getMin() { return iMin; }
	
	/**
	 * For example, min 250 and max 1225 give (1225 - 250) / 25 = 39 steps.
	 */
	public static int getSteps() { return (iMax - iMin) / STEP_SIZE; }
	
	public static int getStepSize() { return STEP_SIZE; }
	
	public static boolean available() { return (iChargerVoltageTypes != null); }
	
	/**
	 * Probes only on the first call and returns the cached availability afterwards. The HashMap
	 * iteration order here fixes the name order that set uses for single-file writes.
	 */
	public static boolean initialize(ShellProcess.ShellProcessExecutor shell) {
		if (! iInitialized) {
			ChargerVoltages charger_voltages_calculator = new ChargerVoltages(shell);
			HashMap<String, Integer> voltages = charger_voltages_calculator.get();
			if (voltages != null) {
				// The extreme sentinels make the first value set both bounds.
				iMin = Integer.MAX_VALUE;
				iMax = Integer.MIN_VALUE;
				for(String key : voltages.keySet()) {
					if (iChargerVoltageTypes == null) iChargerVoltageTypes = new ArrayList<String>();
					int voltage = voltages.get(key);
					iMin = Math.min(iMin, voltage);
					iMax = Math.max(iMax, voltage);
					iChargerVoltageTypes.add(key);
				}
				// Round to the step size and widen the range around the current values
				iMin = (iMin/STEP_SIZE) * STEP_SIZE - ACCEPTED_DECREMENT;
				// For readings 510 and 990, integer division gives 500 - 250 = 250 for the minimum
				// and 975 + 250 = 1225 for the maximum.
				iMax = (iMax/STEP_SIZE) * STEP_SIZE + ACCEPTED_INCREMENT;
			}
			iInitialized = true;
		}
		return available();
	}
}
