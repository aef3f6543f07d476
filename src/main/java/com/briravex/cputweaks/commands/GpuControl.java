/*
 * Reads and writes GPU tuning values (step frequencies, voltages, times, up/down thresholds and
 * min/max frequency) by running cat and echo shell commands against control files. Static
 * initialize must run first. It resolves the file paths, builds the offered frequency list from a
 * fixed table adjusted to the device and capped, derives voltage bounds that persist in
 * preferences, and sets iSteps. The instance readers and writers and the static accessors then
 * share that static state. Writes count as successful only when the command runs and leaves no
 * error output.
 */
package com.briravex.cputweaks.commands;

import android.content.Context;

import com.briravex.cputweaks.ApplicationPreferences;
import com.briravex.utilities.ListUtilities;
import com.briravex.utilities.NumberUtilities;
import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

import java.util.ArrayList;
import java.util.List;

public class GpuControl extends ShellConsoleCommandExecutor {
    private static final String CAT_COMMAND = "cat";
    private static final String ECHO_COMMAND = "echo";
    
    /**
     * The table must stay ascending, because the loops that build frequency lists stop at the
     * first entry above their limit. Initialization may replace entries with device frequencies
     * that the table does not contain.
     */
    public static int[] MALI400_AVAILABLE_FREQUENCIES = new int[] { 54, 108, 160, 200, 266, 275, 300, 350, 400, 440, 500, 533, 600, 640, 666, 700, 733, 750, 800 };
	/**
	 * Fallback kernel limit when kernel info lacks the signature. Initialization uses it as a
	 * floor for the calculated maximum through Math.max.
	 */
	private static final int FORZED_MALI400_MIN_MAX_FREQUENCY = 400;
	private static final String BOEFFLA_KERNEL_SIGNATURE = "Boeffla-Kernel";
	private static final int BOEFFLA_KERNEL_MAX_GPU_FREQUENCY = 800;
	/**
	 * The voltage margins and step are in raw file units. Initialization divides them by
	 * iGpuVoltagesDivider, so a divider of 1000 turns 300000/300000/50000 into 300/300/50.
	 */
	private static final int VOLTAGE_ACCEPTED_DECREMENT = 300000;
	private static final int VOLTAGE_ACCEPTED_INCREMENT = 300000;
	private static final int VOLTAGE_STEP_SIZE = 50000;
	
    /**
     * Guards initialize so the probing and preference writes happen only once per process.
     */
    private static boolean iInitialized = false;
    private static List<Integer> iCalculatedAvailableFrequencies = null;
    /**
     * Holds the last table entry added to the calculated list, which is its largest entry.
     */
    private static int iMaxCalculatedAvailableFrequency = 0;
    private static List<Integer> iUserAvailableFrequencies = null;
    /**
     * Acts as the cache key for iUserAvailableFrequencies, which is rebuilt only when the user
     * preference value changes.
     */
    private static int iMaxUserAvailableFrequency = 0;
    private static int iMinVoltage = 0;
    private static int iMaxVoltage = 0;
    private static int iMinTime = 0;
    private static int iMaxTime = 5;
    /**
     * Counts the entries parsed from the frequency control file. Thresholds are validated against
     * 2*(iSteps-1) values and times against iSteps values, and zero means unavailable.
     */
    private static int iSteps = 0;
    private static String iGpuFrequenciesControlFileContainer = null;
    private static String iGpuVoltagesControlFileContainer = null;
    private static String iGpuTimesControlFileContainer = null;
    private static String iGpuActualFrequencyFileContainer = null;
    private static boolean iThresholdsSupported = false;
    private static boolean iMinMaxFrequenciesSupported = false;
    private static String iGpuMinFrequencyFileContainer = null;
    private static String iGpuMaxFrequencyFileContainer = null;
    /**
     * Stays 1 until getVoltages sees values ending in "mV", which sets it to 1000. That changes
     * getVoltagesStepSize and the margins computed in initialization.
     */
    private static int iGpuVoltagesDivider = 1;
    
	public GpuControl(ShellProcessExecutor shell) {
		super(shell);
	}

	/**
	 * Returns 0 when the path is unknown, the command fails or there is no output.
	 */
	public long getCurrentFrequency() {
  		if (iGpuActualFrequencyFileContainer != null && execute(String.format("%s %s", CAT_COMMAND, iGpuActualFrequencyFileContainer))) {
			String s = getStandardOutput();
			if (s != null) return NumberUtilities.parseLong(s);
		}
  		return 0;
	}
	
	public static boolean isCurrentFrequencyAvailable() { return iGpuActualFrequencyFileContainer != null; }
	
	/**
	 * Accepts two line formats. "Step...: value" lines take the part after ": ", for example
	 * "Step1: 160" gives 160. Lines without ": " are parsed whole. Other lines with ": " are
	 * skipped, and null comes back when nothing matches.
	 */
	public List<Integer> getFrequencies() {
		if (iGpuFrequenciesControlFileContainer != null && execute(String.format("%s %s", CAT_COMMAND, iGpuFrequenciesControlFileContainer))) {
			String s = getStandardOutput();
			if (s != null) {
				List<Integer> result = null;
				String[] lines = s.split("\n");
				for (int i=0; i<lines.length; i++) {
					String[] s1 = lines[i].split(": ");
					if (s1[0].startsWith("Step")) {
						if (result == null) result = new ArrayList<Integer>();
						result.add(NumberUtilities.parseInt(s1[1]));
					}else if (s1.length == 1) {
						if (result == null) result = new ArrayList<Integer>();
						result.add(NumberUtilities.parseInt(s1[0]));
					}
				}
				return result;
			}
		}
		return null;
	}
    
	public boolean setFrequencies(List<Integer> frequencies) {
		// Joins the values with spaces, so [160, 266] becomes echo "160 266" > file.
		return (iGpuFrequenciesControlFileContainer != null && execute(String.format("%s \"%s\" > %s", ECHO_COMMAND, NumberUtilities.join(frequencies, " "), iGpuFrequenciesControlFileContainer)) && getErrorOutput() == null);
	}
	
	/**
	 * Reads the same file as getFrequencies. Each "Threshold...: 90% 60%" line adds two numbers
	 * with '%' removed. The list is accepted only when its size is 2*(iSteps-1), for example 4
	 * values for 3 steps.
	 */
	public List<Integer> getThresholds() {
		if (iGpuFrequenciesControlFileContainer != null && execute(String.format("%s %s", CAT_COMMAND, iGpuFrequenciesControlFileContainer))) {
			String s = getStandardOutput();
			if (s != null) {
				List<Integer> result = null;
				String[] lines = s.split("\n");
				for (int i=0; i<lines.length; i++) {
					String[] s1 = lines[i].split(": ");
					if (s1[0].startsWith("Threshold")) {
						if (result == null) result = new ArrayList<Integer>();
						String[] s2 = s1[1].split(" ");
						// Lines whose value does not split into exactly two parts add nothing,
						// although the list has already been created.
						if (s2.length == 2) {
							for (int k=0; k<s2.length; k++) result.add(NumberUtilities.parseInt(s2[k].replace("%", "")));
						}
					}
				}
				if (result != null && result.size() == ((iSteps-1)*2)) return result;
			}
		}
		return null;
	}
	
	public boolean setThresholds(List<Integer> thresholds) {
		if (iGpuFrequenciesControlFileContainer != null) {
			String s = "", separator = "";
			for (int i=0; i<thresholds.size(); i++) {
				// Appends a '%' to each value, so [90, 60] is written as "90% 60%".
				s += String.format("%s%d%%", separator, thresholds.get(i)); separator = " ";
			}
			return (execute(String.format("%s \"%s\" > %s", ECHO_COMMAND, s, iGpuFrequenciesControlFileContainer)) && getErrorOutput() == null);
		}
		return false;
	}
	
	/**
	 * Layout with 3 steps is [up0, down1, up1, down2]: step i keeps its up value at 2i. The last
	 * step has no up value and yields 0.
	 */
	public static int getUpThreshold(List<Integer> thresholds, int index) {
		return ((thresholds != null && index < (iSteps-1))?thresholds.get(index*2):0);
	}
	
	/**
	 * Step i keeps its down value at 2i-1, so step 1 reads index 1. Step 0 has no down value and
	 * yields 0.
	 */
	public static int getDownThreshold(List<Integer> thresholds, int index) {
		return ((thresholds != null && index > 0)?thresholds.get((index*2)-1):0);
	}
	
	public static void setThresholdValues(List<Integer> thresholds, int index, int upValue, int downValue) {
		while (thresholds.size() != ((iSteps-1)*2)) thresholds.add(0);
		if (index < (iSteps-1)) thresholds.set(index*2, upValue);
		if (index > 0) thresholds.set((index*2)-1, downValue);
	}
	
	public static boolean isThresholdsSupported() { return iThresholdsSupported; }
    
	public List<Integer> getVoltages() {
		if (iGpuVoltagesControlFileContainer != null && execute(String.format("%s %s", CAT_COMMAND, iGpuVoltagesControlFileContainer))) {
			String s = getStandardOutput();
			if (s != null) {
				List<Integer> result = null;
				String[] lines = s.split("\n");
				for (int i=0; i<lines.length; i++) {
					if (lines[i].contains(":")) {
						String[] s1 = lines[i].split(": ");
						// Format "Step...: value".
						if (s1[0].startsWith("Step")) {
							if (result == null) result = new ArrayList<Integer>();
							result.add(NumberUtilities.parseInt(s1[1]));
						}
					}else {
						// Format "<freq>MHz <value>". For example, "160MHz 950mV" gives 950 after
						// the "mV" suffix is stripped, and the divider becomes 1000 as a side
						// effect.
						String[] s1 = lines[i].split("MHz ");
						if (s1.length == 2) {
							if (result == null) result = new ArrayList<Integer>();
							if (s1[1].endsWith("mV")) {
								s1[1] = s1[1].substring(0, s1[1].length()-2);
								iGpuVoltagesDivider = 1000;
							}
							result.add(NumberUtilities.parseInt(s1[1]));
						}
					}
				}
				return result;
			}
		}
		return null;
	}
	
	public boolean setVoltages(List<Integer> voltages) {
		return (iGpuVoltagesControlFileContainer != null && execute(String.format("%s \"%s\" > %s", ECHO_COMMAND, NumberUtilities.join(voltages, " "), iGpuVoltagesControlFileContainer)) && getErrorOutput() == null);
	}
    
	public List<Integer> getTimes() {
		if (iGpuTimesControlFileContainer != null && execute(String.format("%s %s", CAT_COMMAND, iGpuTimesControlFileContainer))) {
			String s = getStandardOutput();
			if (s != null) {
				List<Integer> result = null;
				String[] lines = s.split("\n");
				for (int i=0; i<lines.length; i++) {
					String[] s1 = lines[i].split(": ");
					if (s1[0].startsWith("Step")) {
						if (result == null) result = new ArrayList<Integer>();
						result.add(NumberUtilities.parseInt(s1[1]));
					}
				}
				// Fall back to a single line of space separated values
				if (result == null && lines.length == 1) {
					String[] s1 = lines[0].split(" ");
					for (int i=0; i<s1.length; i++) {
						// Any non-numeric token discards the whole fallback result.
						if (!NumberUtilities.isNumeric(s1[i])) {
							result = null;
							break;
						}
						if (result == null) result = new ArrayList<Integer>();
						result.add(NumberUtilities.parseInt(s1[i]));
					}
				}
				// A count that differs from iSteps is rejected, so 5 values with 3 steps gives
				// null.
				if (result != null && result.size() != iSteps) result = null;
				return result;
			}
		}
		return null;
	}
    
	public boolean setTimes(List<Integer> times) {
		return (iGpuTimesControlFileContainer != null && execute(String.format("%s \"%s\" > %s", ECHO_COMMAND, NumberUtilities.join(times, " "), iGpuTimesControlFileContainer)) && getErrorOutput() == null);
	}
    
    public static boolean isTimesSupported() { return iGpuTimesControlFileContainer != null; }
    
	/**
	 * A nonzero user preference limits the list to table entries up to that value. For example,
	 * 500 on the unmodified table gives 54 through 500, which is 11 entries. The calculated list
	 * is used when the preference is 0 or no entry fits. Callers receive clones.
	 */
	public static List<Integer> getAvailableFrequencies(Context context) {
		int userMaxFrequency = ApplicationPreferences.getPreferences(context).getInt("max-user-defined-gpu-frequency", 0);
		if (userMaxFrequency != 0) {
			if (userMaxFrequency != iMaxUserAvailableFrequency) {
				iMaxUserAvailableFrequency = userMaxFrequency;
				if (iUserAvailableFrequencies != null) iUserAvailableFrequencies.clear();
				for (Integer frequency : MALI400_AVAILABLE_FREQUENCIES) {
					if (frequency > iMaxUserAvailableFrequency) break;
					if (iUserAvailableFrequencies == null) iUserAvailableFrequencies = new ArrayList<Integer>();
					iUserAvailableFrequencies.add(frequency);
				}
			}
			if (iUserAvailableFrequencies != null && !iUserAvailableFrequencies.isEmpty()) return ListUtilities.clone(iUserAvailableFrequencies);
		}
		return ListUtilities.clone(iCalculatedAvailableFrequencies);
	}
	
	public static int getMaxFrequency(Context context) {
		// The user preference overrides the calculated maximum whenever it is nonzero.
		int maxFrequency = ApplicationPreferences.getPreferences(context).getInt("max-user-defined-gpu-frequency", 0);
		if (maxFrequency == 0) maxFrequency = iMaxCalculatedAvailableFrequency;
		return maxFrequency;
	}
	
	public static int getMaxCalculatedFrequency() { return iMaxCalculatedAvailableFrequency; }
	
	public static int getSteps() { return iSteps; }
	
	public static int getMinVoltage() { return iMinVoltage; }
	
	public static int getVoltageSteps() {
		// For example, bounds of 650000 and 1400000 with divider 1 give 750000/50000 = 15 steps.
		return ((iMaxVoltage - iMinVoltage)/getVoltagesStepSize());
	}

	public static int getVoltagesStepSize() {
		return (VOLTAGE_STEP_SIZE / iGpuVoltagesDivider);
	}
	
	public static int getMinTime() { return iMinTime; }
	
	public static int getMaxTime() { return iMaxTime; }
	
	/**
	 * True only after initialization parsed the device frequencies.
	 */
	public static boolean available() {return iSteps != 0; }
	
	/**
	 * Returns 0 when the path is unknown or nothing is read.
	 */
	public int getMinFrequency() {
		if (iGpuMinFrequencyFileContainer != null && execute(String.format("%s %s", CAT_COMMAND, iGpuMinFrequencyFileContainer))) {
			String s = getStandardOutput();
			if (s != null) return NumberUtilities.parseInt(s);
		}
		return 0;
	}
	
	public boolean setMinFrequency(int frequency) {
		return (iGpuMinFrequencyFileContainer != null && execute(String.format("%s \"%s\" > %s", ECHO_COMMAND, frequency, iGpuMinFrequencyFileContainer)) && getErrorOutput() == null);
	}
	
	public int getMaxFrequency() {
		if (iGpuMaxFrequencyFileContainer != null && execute(String.format("%s %s", CAT_COMMAND, iGpuMaxFrequencyFileContainer))) {
			String s = getStandardOutput();
			if (s != null) return NumberUtilities.parseInt(s);
		}
		return 0;
	}
	
	public boolean setMaxFrequency(int frequency) {
		return (iGpuMaxFrequencyFileContainer != null && execute(String.format("%s \"%s\" > %s", ECHO_COMMAND, frequency, iGpuMaxFrequencyFileContainer)) && getErrorOutput() == null);
	}

	public static boolean isMinMaxFrequenciesSupported() { return iMinMaxFrequenciesSupported; }
	
	public static int getVoltagesMultiplier() { return iGpuVoltagesDivider; }
	
	/**
	 * Returns the larger limit only when the kernel info output contains the signature. Errors, a
	 * missing file or no output all give the fallback.
	 */
	private static int getMaxKernelSupportedFrequency(ShellProcessExecutor shell) {
		String filename = Constants.getKernelInfoFileContainer(shell);
		if (filename != null && shell.execute(String.format("%s %s", CAT_COMMAND, filename)) && shell.getErrorOutput() == null) {
			String s = shell.getStandardOutput();
			if (s != null && s.contains(BOEFFLA_KERNEL_SIGNATURE)) return BOEFFLA_KERNEL_MAX_GPU_FREQUENCY;
		}
		return FORZED_MALI400_MIN_MAX_FREQUENCY;
	}
    
	/**
	 * Does nothing unless both the frequency path and the voltage path resolve, which leaves
	 * iSteps at 0. Frequencies are parsed before voltages, and thresholds are checked last,
	 * because getThresholds depends on iSteps.
	 */
	private static void initializeGpuUpdateControl(ShellProcessExecutor shell, Context context) {
		String deviceGpuFrequenciesControlFileContainer = Constants.getGpuClockControlFileContainer(shell);
		String deviceGpuVoltagesControlFileContainer = Constants.getGpuVoltageControlFileContainer(shell);
		if (deviceGpuFrequenciesControlFileContainer != null && deviceGpuVoltagesControlFileContainer != null) {
			iGpuTimesControlFileContainer = Constants.getGpuTimeControlFileContainer(shell);
			iGpuFrequenciesControlFileContainer = deviceGpuFrequenciesControlFileContainer;
			iGpuVoltagesControlFileContainer = deviceGpuVoltagesControlFileContainer;
			
			GpuControl gpuValuesCalculator = new GpuControl(shell);
			List<Integer> deviceFrequencies = gpuValuesCalculator.getFrequencies();
			if (deviceFrequencies != null) {
				// Device frequencies missing from the table replace their nearest known value
				for (Integer deviceFrequency : deviceFrequencies) {
					if (NumberUtilities.indexOf(MALI400_AVAILABLE_FREQUENCIES, deviceFrequency) == -1) {
						MALI400_AVAILABLE_FREQUENCIES = NumberUtilities.replace(MALI400_AVAILABLE_FREQUENCIES, MALI400_AVAILABLE_FREQUENCIES[NumberUtilities.indexOfNearby(MALI400_AVAILABLE_FREQUENCIES, deviceFrequency)], deviceFrequency);
					}
				}
				int deviceMaxFrequency = NumberUtilities.max(deviceFrequencies, 0);
				// A stored preference takes precedence over the device maximum, and the result is
				// then raised to at least the kernel limit. For example, device maximum 533 with
				// no preference and no signature gives max(400, 533) = 533, and 533 is stored for
				// later runs.
				int maxFrequency = ApplicationPreferences.getPreferences(context).getInt("max-calculated-gpu-frequency", deviceMaxFrequency);
				maxFrequency = Math.max(getMaxKernelSupportedFrequency(shell), maxFrequency);
				for (Integer frequency : MALI400_AVAILABLE_FREQUENCIES) {
					if (frequency > maxFrequency) break;
					if (iCalculatedAvailableFrequencies == null) iCalculatedAvailableFrequencies = new ArrayList<Integer>();
					// The assignment inside add tracks the largest entry kept. The list is never
					// cleared, which relies on the initialize guard.
					iCalculatedAvailableFrequencies.add(iMaxCalculatedAvailableFrequency = frequency);
				}
				ApplicationPreferences.putInteger(context, "max-calculated-gpu-frequency", iMaxCalculatedAvailableFrequency);
				// Sets the step count, which makes available() true and is used by the threshold
				// and time checks.
				iSteps = deviceFrequencies.size();
			}
			List<Integer> deviceVoltages = gpuValuesCalculator.getVoltages();
			if (deviceVoltages != null) {
				int decrement = VOLTAGE_ACCEPTED_DECREMENT;
				int increment = VOLTAGE_ACCEPTED_INCREMENT;
				int step = VOLTAGE_STEP_SIZE;
				// Runs after getVoltages, so a "mV" file scales the margins and step here.
				if (iGpuVoltagesDivider != 1) {
					decrement /= iGpuVoltagesDivider; increment /= iGpuVoltagesDivider; step /= iGpuVoltagesDivider;
				}
				// Bounds are computed only once and reused from preferences afterwards. Rounding
				// is integer division: a minimum of 975000 gives (975000/50000)*50000 = 950000,
				// minus 300000 = 650000.
				if (!ApplicationPreferences.getPreferences(context).contains("min-calculated-gpu-voltage")) {
					int min = deviceVoltages.get(0);
					int max = deviceVoltages.get(0);
					for (int i=1; i<deviceVoltages.size(); i++) {
						min = Math.min(min, deviceVoltages.get(i));
						max = Math.max(max, deviceVoltages.get(i));
					}
					ApplicationPreferences.putInteger(context, "min-calculated-gpu-voltage", ((min/step)*step) - decrement);
					ApplicationPreferences.putInteger(context, "max-calculated-gpu-voltage", ((max/step)*step) + increment);
				}
				iMinVoltage = ApplicationPreferences.getPreferences(context).getInt("min-calculated-gpu-voltage", 0);
				iMaxVoltage = ApplicationPreferences.getPreferences(context).getInt("max-calculated-gpu-voltage", 0);
			}
			// Support means the file yielded exactly 2*(iSteps-1) threshold values.
			iThresholdsSupported = gpuValuesCalculator.getThresholds() != null;
		}
	}
	
	/**
	 * Resolves the current, min and max frequency paths, then the update controls, all only once.
	 * Min/max support needs both paths. Returns whether any device frequencies were found.
	 */
	public static boolean initialize(ShellProcessExecutor shell, Context context) {
		if (!iInitialized) {
			iGpuActualFrequencyFileContainer = Constants.getGpuActualFrequencyFileContainer(shell);
			iGpuMinFrequencyFileContainer = Constants.getGpuMinFrequencyFileContainer(shell);
			iGpuMaxFrequencyFileContainer = Constants.getGpuMaxFrequencyFileContainer(shell);
			iMinMaxFrequenciesSupported = iGpuMinFrequencyFileContainer != null && iGpuMaxFrequencyFileContainer != null;
			initializeGpuUpdateControl(shell, context);
			iInitialized = true;
		}
		return available();
	}

}
