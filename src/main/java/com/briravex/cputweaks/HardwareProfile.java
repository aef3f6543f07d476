/*
 * Reads the device's current CPU, I/O scheduler, governor, GPU, Mali, charger and core settings
 * into a string-keyed map, and writes such a map back through a root shell. getDeviceState runs
 * private getters in a fixed chain; each getter adds its keys and reports success, and the first
 * failure makes the whole snapshot null. setDeviceState runs the matching setters in a nested
 * chain that stops at the first failure. The key strings and value types are the contract between
 * both directions: a value read back is cast to the type its getter stored. Optional hardware
 * blocks are guarded by the command classes' static available() checks, so their keys are neither
 * written nor required when that hardware is absent.
 */
package com.briravex.cputweaks;

import android.content.Context;

import com.briravex.cputweaks.commands.ChargerVoltages;
import com.briravex.cputweaks.commands.CpuFrequencies;
import com.briravex.cputweaks.commands.CpuGovernor;
import com.briravex.cputweaks.commands.CpuMaxSpeed;
import com.briravex.cputweaks.commands.CpuMinSpeed;
import com.briravex.cputweaks.commands.CpuProcessors;
import com.briravex.cputweaks.commands.CpuVoltages;
import com.briravex.cputweaks.commands.GpuControl;
import com.briravex.cputweaks.commands.InputOutputScheduler;
import com.briravex.cputweaks.commands.MaliControl;
import com.briravex.cputweaks.commands.MultiCore;
import com.briravex.cputweaks.commands.SecondCore;
import com.briravex.utilities.NumberUtilities;
import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds only static methods and no fields; every helper builds fresh command objects from the
 * shell it is given, so nothing carries over between calls.
 */
public class HardwareProfile {
	/**
	 * Stores the active governor name under "governor" and its tunables, as one string, under
	 * "governor-<name>". A name that matches none of the seven known governors is handled by the
	 * generic `other` object after instantiate(name).
	 */
	private static boolean getCpuGovernor(ShellProcessExecutor shell, HashMap<String,Object> device_data) {
		boolean result = false;
		CpuGovernor cpu_governor_calculator = new CpuGovernor(shell);
		String cpu_governor = cpu_governor_calculator.get();
		if (cpu_governor != null) {
			device_data.put("governor", cpu_governor);
			String parameters;
	    	// Each branch initializes the tunable object for the matched governor before reading
	    	// it; setCpuGovernor uses the same order before writing.
	    	if (cpu_governor.equals(cpu_governor_calculator.ondemand.getName())) {
				cpu_governor_calculator.ondemand.initialize();
				parameters = cpu_governor_calculator.ondemand.toString(cpu_governor_calculator.ondemand.get());
			} else if (cpu_governor.equals(cpu_governor_calculator.lulzactive.getName())) {
				cpu_governor_calculator.lulzactive.initialize();
				parameters = cpu_governor_calculator.lulzactive.toString(cpu_governor_calculator.lulzactive.get());
			} else if (cpu_governor.equals(cpu_governor_calculator.lulzactiveq.getName())) {
				cpu_governor_calculator.lulzactiveq.initialize();
				parameters = cpu_governor_calculator.lulzactiveq.toString(cpu_governor_calculator.lulzactiveq.get());
			} else if (cpu_governor.equals(cpu_governor_calculator.smartassv2.getName())) {
				cpu_governor_calculator.smartassv2.initialize();
				parameters = cpu_governor_calculator.smartassv2.toString(cpu_governor_calculator.smartassv2.get());
			} else if (cpu_governor.equals(cpu_governor_calculator.conservative.getName())) {
				cpu_governor_calculator.conservative.initialize();
				parameters = cpu_governor_calculator.conservative.toString(cpu_governor_calculator.conservative.get());
			} else if (cpu_governor.equals(cpu_governor_calculator.interactive.getName())) {
				cpu_governor_calculator.interactive.initialize();
				parameters = cpu_governor_calculator.interactive.toString(cpu_governor_calculator.interactive.get());
			} else if (cpu_governor.equals(cpu_governor_calculator.pegasusq.getName())) {
				cpu_governor_calculator.pegasusq.initialize();
				parameters = cpu_governor_calculator.pegasusq.toString(cpu_governor_calculator.pegasusq.get());
			} else {
				cpu_governor_calculator.other.instantiate(cpu_governor);
				parameters = cpu_governor_calculator.other.toString(cpu_governor_calculator.other.get());
			}
			// A null parameter string leaves no "governor-<name>" key, and setCpuGovernor treats a
			// missing key as nothing to apply.
			if (parameters != null) {
				device_data.put(String.format("governor-%s", cpu_governor), parameters);
			}
			// Success depends only on the governor name being readable, not on its parameters.
			result = true;
		}
		return result;
	}
	
	/**
	 * Fails only when no scheduler name can be read; this empties the whole snapshot.
	 */
	private static boolean getInputOutputSheduler(ShellProcessExecutor shell, HashMap<String,Object> device_data) {
		String input_output_scheduler = new InputOutputScheduler(shell).get();
		boolean result;
		if (input_output_scheduler == null) result = false;
		else {
			device_data.put("io-scheduler", input_output_scheduler);
			result = true;
		}
		return result;
	}
	
	private static boolean getMinCpuSpeed(ShellProcessExecutor shell, HashMap<String,Object> device_data) {
		long cpu_min_speed =  new CpuMinSpeed(shell).get();
		boolean result;
		// A reading of 0 counts as unreadable, so getDeviceState returns null instead of storing a
		// zero minimum.
		if (cpu_min_speed == 0) result = false;
		else {
			device_data.put("min-cpu-frequency", cpu_min_speed);
			result = true;
		}
		return result;
	}
	
	private static boolean getMaxCpuSpeed(ShellProcessExecutor shell, HashMap<String,Object> device_data) {
		CpuMaxSpeed cpu_max_speed_calculator = new CpuMaxSpeed(shell);		
		long cpu_max_speed =  cpu_max_speed_calculator.get();
		boolean result;
		if (cpu_max_speed == 0) result = false;
		else {
			device_data.put("max-cpu-frequency", cpu_max_speed);
			// The screen-off maximum falls back to the normal maximum when it reads as 0; for
			// example, a max of 1200000 with a screen-off reading of 0 stores 1200000 under both
			// keys.
			if (CpuMaxSpeed.isMaxWhenScreenOffSupported()) {
				long cpu_max_speed_when_screen_off = cpu_max_speed_calculator.getMaxWhenScreenOff();
				if (cpu_max_speed_when_screen_off == 0) cpu_max_speed_when_screen_off = cpu_max_speed;
				device_data.put("max-cpu-frequency-screen-off", cpu_max_speed_when_screen_off);
			}
			result = true;
		}
		return result;
	}
	
	private static boolean getCpuVoltages(ShellProcessExecutor shell, HashMap<String,Object> device_data) {
		boolean result = false;
		HashMap<Long,Integer> cpu_voltages = new CpuVoltages(shell).get();
		if (cpu_voltages != null) {
			// Writes one key per frequency, so frequency 1000000 becomes "cpu-voltage-1000000".
			// setCpuVoltages rebuilds these keys from CpuFrequencies.get(), so only voltages for
			// frequencies in that list are restored.
			for (Long frequency : cpu_voltages.keySet()) device_data.put(String.format("cpu-voltage-%d", frequency), cpu_voltages.get(frequency));
			// Marker key that setCpuVoltages requires before it writes any voltages.
			device_data.put("cpu-voltage-support", true);
			result = true;
		}
		return result;
	}
	
	private static boolean getGpuValues(ShellProcessExecutor shell, HashMap<String,Object> device_data) {
		// Never changes from true; failure is reported through the early return below.
		boolean result = true;
		GpuControl gpu_values_calculator  = new GpuControl(shell);
		List<Integer> gpu_frequencies = gpu_values_calculator.getFrequencies();
		List<Integer> gpu_voltages = gpu_values_calculator.getVoltages();
		List<Integer> gpu_times = gpu_values_calculator.getTimes();
		List<Integer> gpu_thresholds = gpu_values_calculator.getThresholds();
		// Frequencies and voltages are mandatory and must pair one to one. Times and thresholds
		// are optional and are stored per step only when their lists are non-null.
		if ((gpu_frequencies == null) || (gpu_voltages == null) || (gpu_frequencies.size() != gpu_voltages.size())) return false;
		for (int i = 0; i < gpu_frequencies.size(); i++) {
			device_data.put(String.format("gpu-frequency-%d", i), gpu_frequencies.get(i));
			device_data.put(String.format("gpu-voltage-%d", i), gpu_voltages.get(i));
			if (gpu_times != null) device_data.put(String.format("gpu-time-%d", i), gpu_times.get(i));
			if (gpu_thresholds != null) {
				// The raw threshold list is split per step into down and up values through
				// GpuControl helpers; setGpuValues packs them back with setThresholdValues.
				device_data.put(String.format("gpu-down-threshold-%d", i), GpuControl.getDownThreshold(gpu_thresholds, i));
				device_data.put(String.format("gpu-up-threshold-%d", i), GpuControl.getUpThreshold(gpu_thresholds, i));
			}
		}
		device_data.put("gpu-support", true);
		// Min and max keys are only written on hardware that supports them, and setGpuValues
		// checks the same flag before reading them.
		if (GpuControl.isMinMaxFrequenciesSupported()) {
			device_data.put("gpu-min-frequency", gpu_values_calculator.getMinFrequency());
			device_data.put("gpu-max-frequency", gpu_values_calculator.getMaxFrequency());
		}
		return result;
	}
	
	private static boolean getMaliValues(ShellProcessExecutor shell, HashMap<String,Object> device_data) {
		if (MaliControl.isDvfsUtilizationSupported()) {
			int mali_utilization = new MaliControl(shell).getDvfsUtilizationTimeout();
			// A timeout of 0 is not stored. The value is kept as a String, and setMaliValues
			// parses it back with NumberUtilities.parseInt. This step always reports success.
			if (mali_utilization != 0) device_data.put("mali_dvfs_utilization", Integer.toString(mali_utilization));
		}
		return true;
	}
	
	private static boolean getChargerVoltagesValues(ShellProcessExecutor shell, HashMap<String,Object> device_data) {
		boolean result = true;
		HashMap<String,Integer> charger_voltages = new ChargerVoltages(shell).get();
		// Each supported charger setting is stored as "charger-<key>", plus a "charger-support"
		// marker that setChargerVoltagesValues requires.
		if (charger_voltages != null) {
			for (String key: charger_voltages.keySet())
				device_data.put(String.format("charger-%s", key), charger_voltages.get(key));
			device_data.put("charger-support", true);
			result = true;
		} else result = false;
		return result;
	}
	
	/**
	 * Uses exactly one core-control mechanism, preferring SecondCore, then MultiCore, then the
	 * active-core count. Only an unknown SecondCore or MultiCore mode fails; the active-core
	 * branch always reports success.
	 */
	private static boolean getMultiCoreValues(ShellProcessExecutor shell, HashMap<String,Object> device_data) {
		boolean result = true;
		if (SecondCore.available()) {
			SecondCore.Mode mode = new SecondCore(shell).get();
			if (mode != SecondCore.Mode.SECOND_CORE_UNKNOWN) device_data.put("second-core", SecondCore.Mode.toInt(mode));
			else result = false;
		} else if (MultiCore.available()) {
			int mode = new MultiCore(shell).get();
			if (mode != MultiCore.Mode.MULTI_CORE_UNKNOWN) device_data.put("multi-core", MultiCore.Mode.toInt(mode));
			else result = false;
		} else device_data.put("active-cores", new CpuProcessors(shell).getActives());
		return result;
	}
	
	/**
	 * Returns null for a null shell or when any step fails, throwing away the partly filled map
	 * and skipping later steps. The order is minimum speed, maximum speed, scheduler, governor,
	 * then the optional voltage, GPU, Mali and charger blocks, each run only when available(), and
	 * finally the core settings.
	 */
	public static HashMap<String,Object> getDeviceState(Context context, ShellProcessExecutor shell) {
		HashMap<String,Object> device_data;
		if (shell == null) device_data = null;
		else {
			device_data = new HashMap<String,Object>();
			if (!getMinCpuSpeed(shell, device_data)) device_data = null;
			else if (!getMaxCpuSpeed(shell, device_data)) device_data = null;
			else if (!getInputOutputSheduler(shell, device_data)) device_data = null;
			else if (!getCpuGovernor(shell, device_data)) device_data = null;
			else if ((CpuVoltages.available()) && (!getCpuVoltages(shell, device_data))) device_data = null;
			else if ((GpuControl.available()) && (!getGpuValues(shell, device_data))) device_data = null;
			else if ((MaliControl.available()) && (!getMaliValues(shell, device_data))) device_data = null;
			else if ((ChargerVoltages.available()) && (!getChargerVoltagesValues(shell, device_data))) device_data = null;
			else if (!getMultiCoreValues(shell, device_data)) device_data = null;
		}
		return device_data;
	}

	@SuppressWarnings("unchecked")
	private static boolean setCpuGovernor(ShellProcessExecutor shell, HashMap<String,Object> profile_data) {
		boolean result;
		CpuGovernor cpu_governor_setter = new CpuGovernor(shell);
		String cpu_governor = (String)profile_data.get("governor");
		if (cpu_governor_setter.set(cpu_governor)) {
			boolean cpu_governor_parameters_disabled = false;
			// An absent flag means parameters are applied; a present flag must hold a Boolean.
			if (profile_data.containsKey("governor-parameters-activation-disabled"))
					cpu_governor_parameters_disabled = ((Boolean)profile_data.get("governor-parameters-activation-disabled")).booleanValue();
			if (cpu_governor_parameters_disabled) result = true;
			else {
				// A profile without saved parameters for this governor counts as success once the
				// governor itself is set.
				if (!profile_data.containsKey(String.format("governor-%s", cpu_governor))) result = true;
				else {
					String parameters = (String)profile_data.get(String.format("governor-%s", cpu_governor));
			    	// Parses the saved string with the tunable object matching the governor name,
			    	// mirroring the branches in getCpuGovernor, and the result of that write
			    	// becomes the method's result.
			    	if (cpu_governor.equals(cpu_governor_setter.ondemand.getName())) {
						cpu_governor_setter.ondemand.initialize();
						result = cpu_governor_setter.ondemand.set(cpu_governor_setter.ondemand.fromString(parameters, false));
					} else if (cpu_governor.equals(cpu_governor_setter.lulzactive.getName())) {
						cpu_governor_setter.lulzactive.initialize();
						result = cpu_governor_setter.lulzactive.set(cpu_governor_setter.lulzactive.fromString(parameters, false));
					} else if (cpu_governor.equals(cpu_governor_setter.lulzactiveq.getName())) {
						cpu_governor_setter.lulzactiveq.initialize();
						result = cpu_governor_setter.lulzactiveq.set(cpu_governor_setter.lulzactiveq.fromString(parameters, false));
					} else if (cpu_governor.equals(cpu_governor_setter.smartassv2.getName())) {
						cpu_governor_setter.smartassv2.initialize();
						result = cpu_governor_setter.smartassv2.set(cpu_governor_setter.smartassv2.fromString(parameters, false));
					} else if (cpu_governor.equals(cpu_governor_setter.conservative.getName())) {
						cpu_governor_setter.conservative.initialize();
						result = cpu_governor_setter.conservative.set(cpu_governor_setter.conservative.fromString(parameters, false));
					} else if (cpu_governor.equals(cpu_governor_setter.interactive.getName())) {
						cpu_governor_setter.interactive.initialize();
						result = cpu_governor_setter.interactive.set(cpu_governor_setter.interactive.fromString(parameters, false));
					} else if (cpu_governor.equals(cpu_governor_setter.pegasusq.getName())) {
						cpu_governor_setter.pegasusq.initialize();
						result = cpu_governor_setter.pegasusq.set(cpu_governor_setter.pegasusq.fromString(parameters, false));
					} else {
						cpu_governor_setter.other.instantiate(cpu_governor);
						result = cpu_governor_setter.other.set(cpu_governor_setter.other.fromString(parameters, false));
					}
				}
			}
		} else result = false;
		return result;
	}

	private static boolean setIOScheduler(ShellProcessExecutor shell, HashMap<String,Object> profile_data) {
		// Passes whatever "io-scheduler" holds straight to the setter, so its outcome alone
		// decides this step.
		return new InputOutputScheduler(shell).set((String)profile_data.get("io-scheduler"));
	}

	private static boolean setCpuMinSpeed(ShellProcessExecutor shell, HashMap<String,Object> profile_data) {
		boolean result;
		// A missing key counts as success. A present value must be a Long, as getMinCpuSpeed
		// stores it; an Integer there would throw ClassCastException.
		if (!profile_data.containsKey("min-cpu-frequency")) result = true;
		else result = new CpuMinSpeed(shell).set(((Long)profile_data.get("min-cpu-frequency")).longValue());
		return result;
	}

	private static boolean setCpuMaxSpeed(ShellProcessExecutor shell, HashMap<String,Object> profile_data) {
		boolean result = true;
		CpuMaxSpeed cpu_max_speed_calculator = new CpuMaxSpeed(shell);
		// result is still true here, so this block always runs; the screen-off step runs only if
		// the maximum was set successfully.
		if (result) {
			if (profile_data.containsKey("max-cpu-frequency"))
					result &= cpu_max_speed_calculator.set(((Long)profile_data.get("max-cpu-frequency")).longValue());
		}
		if (result) {
			if (profile_data.containsKey("max-cpu-frequency-screen-off")) {
				// A screen-off value on hardware without support is ignored rather than treated as
				// failure.
				if (CpuMaxSpeed.isMaxWhenScreenOffSupported())
						result &= cpu_max_speed_calculator.setMaxWhenScreenOff(((Long)profile_data.get("max-cpu-frequency-screen-off")).longValue());
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static boolean setCpuVoltages(ShellProcessExecutor shell, HashMap<String,Object> profile_data) {
		boolean result = true;
		if (profile_data.containsKey("cpu-voltage-support")) {
			boolean cpu_voltages_disabled = false;
			if (profile_data.containsKey("cpu-voltage-activation-disabled"))
					cpu_voltages_disabled = ((Boolean)profile_data.get("cpu-voltage-activation-disabled")).booleanValue();
			if (!cpu_voltages_disabled) {
				HashMap<Long,Integer> cpu_voltages = new HashMap<Long,Integer>();
				for(Long frequency : CpuFrequencies.get()) {
					if (!profile_data.containsKey(String.format("cpu-voltage-%d", frequency))) continue;
					cpu_voltages.put(frequency, (Integer)profile_data.get(String.format("cpu-voltage-%d", frequency)));
				}
				result &= new CpuVoltages(shell).set(cpu_voltages);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static boolean setGpuValues(ShellProcessExecutor shell, HashMap<String,Object> profile_data, boolean apply_voltages_before_frequencies) {
		boolean result = true;
		if (profile_data.containsKey("gpu-support")) {
			boolean gpu_values_disabled = false;
			if (profile_data.containsKey("gpu-activation-disabled"))
					gpu_values_disabled = ((Boolean)profile_data.get("gpu-activation-disabled")).booleanValue();
			if (!gpu_values_disabled) {
				List<Integer> gpu_frequencies = new ArrayList<Integer>();
				List<Integer> gpu_voltages = new ArrayList<Integer>();
				List<Integer> gpu_times = new ArrayList<Integer>();
				List<Integer> gpu_thresholds = new ArrayList<Integer>();
				boolean apply_gpu_times = GpuControl.isTimesSupported();
				boolean apply_gpu_thresholds = GpuControl.isThresholdsSupported();
				for (int i = 0; i < GpuControl.getSteps(); i++) {
					int down_threshold;
					int up_threshold;
					if (!profile_data.containsKey(String.format("gpu-frequency-%d", i))) return false;
					gpu_frequencies.add((Integer)profile_data.get(String.format("gpu-frequency-%d", i)));
					if (!profile_data.containsKey(String.format("gpu-voltage-%d", i))) return false;
					gpu_voltages.add((Integer)profile_data.get(String.format("gpu-voltage-%d", i)));
					if (!profile_data.containsKey(String.format("gpu-time-%d", i))) apply_gpu_times = false;
					else gpu_times.add((Integer)profile_data.get(String.format("gpu-time-%d", i)));
					// The zero defaults only give the variables a value; once any threshold key is
					// missing, apply_gpu_thresholds stays false and the list is never written.
					down_threshold = 0;
					up_threshold = 0; 
					if (profile_data.containsKey(String.format("gpu-down-threshold-%d", i)))
							down_threshold = ((Integer)profile_data.get(String.format("gpu-down-threshold-%d", i))).intValue();
					else apply_gpu_thresholds = false;
					if (profile_data.containsKey(String.format("gpu-up-threshold-%d", i)))
							up_threshold = ((Integer)profile_data.get(String.format("gpu-up-threshold-%d", i))).intValue();
					else apply_gpu_thresholds = false;
					if (apply_gpu_thresholds) GpuControl.setThresholdValues(gpu_thresholds, i, up_threshold, down_threshold);
				}
				GpuControl gpu_values_setter = new GpuControl(shell);
				// The same preference that orders CPU voltages and speeds in setDeviceState
				// decides whether voltages or frequencies are written first; either failing stops
				// all later GPU writes.
				if (apply_voltages_before_frequencies) {
					if (!gpu_values_setter.setVoltages(gpu_voltages)) return false;
					if (!gpu_values_setter.setFrequencies(gpu_frequencies)) return false;
				} else {
					if (!gpu_values_setter.setFrequencies(gpu_frequencies)) return false;
					if (!gpu_values_setter.setVoltages(gpu_voltages)) return false;
				}
				// Times and thresholds follow the frequency and voltage writes, and min and max
				// frequencies come last, each only when present and supported.
				if ((apply_gpu_times) && (!gpu_values_setter.setTimes(gpu_times))) return false;
				if ((apply_gpu_thresholds) && (!gpu_values_setter.setThresholds(gpu_thresholds))) return false;
				if (GpuControl.isMinMaxFrequenciesSupported()) {
					if ((profile_data.containsKey("gpu-min-frequency")) && (!gpu_values_setter.setMinFrequency(((Integer)profile_data.get("gpu-min-frequency")).intValue()))) return false;
					if ((profile_data.containsKey("gpu-max-frequency")) && (!gpu_values_setter.setMaxFrequency(((Integer)profile_data.get("gpu-max-frequency")).intValue()))) return false;
				}
			}
		}
		return result;
	}
	
	private static boolean setMaliValues(ShellProcessExecutor shell, HashMap<String,Object> profile_data) {
		boolean result = true;
		boolean mali_values_disabled = false;
		// This flag's key is "mali-parameters-activation-is-disabled", which differs from the
		// "-activation-disabled" pattern used by the other blocks.
		if (profile_data.containsKey("mali-parameters-activation-is-disabled"))
				mali_values_disabled = ((Boolean)profile_data.get("mali-parameters-activation-is-disabled")).booleanValue();
		if (!mali_values_disabled) {
			MaliControl mali_values_setter = new MaliControl(shell);
			// Fails only when the utilization key is present and the setter reports failure; a
			// missing key or unsupported hardware leaves result true.
			if (MaliControl.isDvfsUtilizationSupported())
					if ((profile_data.containsKey("mali_dvfs_utilization")) &&
						(!mali_values_setter.setDvfsUtilizationTimeout(NumberUtilities.parseInt((String)profile_data.get("mali_dvfs_utilization")))))
								result = false;
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private static boolean setChargerVoltagesValues(ShellProcessExecutor shell, HashMap<String,Object> profile_data) {
		boolean result = true;
		if (profile_data.containsKey("charger-support")) {
			boolean charger_values_disabled = false;
			if (profile_data.containsKey("charger-activation-disabled"))
					charger_values_disabled = ((Boolean)profile_data.get("charger-activation-disabled")).booleanValue();
			if (!charger_values_disabled) {
				HashMap<String,Integer> charger_voltages_values = new HashMap<String,Integer>();
				for (String key : ChargerVoltages.getSupported())
					if (profile_data.containsKey(String.format("charger-%s", key)))
						charger_voltages_values.put(key, (Integer)profile_data.get(String.format("charger-%s", key)));
				result &= new ChargerVoltages(shell).set(charger_voltages_values);
			}
		}
		return result;
	}
	
	/**
	 * Picks the mechanism with the same priority as getMultiCoreValues. A missing key or a stored
	 * unknown mode counts as success without writing anything.
	 */
	private static boolean setMultiCoreValues(ShellProcessExecutor shell, HashMap<String,Object> profile_data) {
		boolean result = true;
		if (SecondCore.available()) {
			if (profile_data.containsKey("second-core")) {
				int mode = ((Integer)profile_data.get("second-core")).intValue();
				if (mode != SecondCore.Mode.toInt(SecondCore.Mode.SECOND_CORE_UNKNOWN))
						result = new SecondCore(shell).set(SecondCore.Mode.fromInt(mode));
			}
		} else if (MultiCore.available()) {
			if (profile_data.containsKey("multi-core")) {
				int mode = ((Integer)profile_data.get("multi-core")).intValue();
				if (mode != MultiCore.Mode.toInt(MultiCore.Mode.MULTI_CORE_UNKNOWN))
						result = new MultiCore(shell).set(MultiCore.Mode.fromInt(mode));
			}
		} else {
			if (profile_data.containsKey("active-cores"))
					result = new CpuProcessors(shell).setActives(((Integer)profile_data.get("active-cores")).intValue());
		}
		return result;
	}

	/**
	 * Returns false for a null profile or shell. The "voltages-application-mode" preference orders
	 * the first phase: voltages then minimum and maximum speed, or speeds then voltages. The
	 * second phase writes scheduler, governor, the optional GPU, Mali and charger blocks, and
	 * cores. Steps already written are not undone when a later one fails.
	 */
	public static boolean setDeviceState(Context context, ShellProcessExecutor shell, HashMap<String,Object> profile_data) {
		boolean result = false;
		if ((profile_data != null) && (shell != null)) {
			boolean apply_voltages_before_frequencies = ApplicationPreferences.getPreferences(context).getBoolean("voltages-application-mode", ApplicationPreferences.APPLY_VOLTAGES_BEFORE_FREQUENCIES_DEFAULT);
			if (apply_voltages_before_frequencies) {
				if ((!CpuVoltages.available()) || (setCpuVoltages(shell, profile_data))) {
					if (setCpuMinSpeed(shell, profile_data)) {
						if (setCpuMaxSpeed(shell, profile_data)) {
							result = true;
						}
					}
				}
			} else {
				if (setCpuMinSpeed(shell, profile_data)) {
					if (setCpuMaxSpeed(shell, profile_data)) {
						if ((!CpuVoltages.available()) || (setCpuVoltages(shell, profile_data))) {
							result = true;
						}
					}
				}
			}
			// Reset so that result ends true only if every second-phase step also succeeds.
			if (result) {
				result = false;
				if (setIOScheduler(shell, profile_data)) {
					if (setCpuGovernor(shell, profile_data)) {
						// An unavailable block is skipped and counts as success, matching how
						// getDeviceState skips it.
						if ((!GpuControl.available()) || (setGpuValues(shell, profile_data, apply_voltages_before_frequencies))) {
							if ((!MaliControl.available()) || (setMaliValues(shell, profile_data))) {
								if ((!ChargerVoltages.available()) || (setChargerVoltagesValues(shell, profile_data))) {
									if (setMultiCoreValues(shell, profile_data)) {
										result = true;
									}
								}
							}
						}
					}
				}
			}
		}
		return result;
	}
}
