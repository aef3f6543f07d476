/*
 * Resolves the sysfs, procfs and system file paths that the command classes read and write,
 * confirming each one exists by running "ls -l" through the caller's ShellProcessExecutor before
 * handing it out. Single paths go through getFilename, which caches confirmed paths in a
 * class-wide map; arrays of candidate paths go through getFilenames, which returns the first
 * candidate that exists. Per-core paths are derived from a cpu0 template by substituting the core
 * index. The CPU voltage limit files are built from the directory named in the regulator path
 * file, and the I/O scheduler files are found by shell glob expansion. Lookups and failures are
 * written to a log file under external storage.
 */
package com.briravex.cputweaks.commands;

import android.os.Environment;

import com.briravex.cputweaks.Main;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * All members are static, so the path cache and the lazily computed names are shared by every
 * caller in the process.
 */
public class Constants {
	private static final String CAT_COMMAND = "cat";
	private static final String LS_COMMAND = "ls -l";

	/**
	 * Built on first need by calculateMinMaxCpuVoltageFilenames from the regulator directory; it
	 * stays null until that read succeeds, so a failed read is attempted again on the next call.
	 */
	private static String ProcessorMinVoltageFilename = null;
	private static String ProcessorMaxVoltageFilename = null;

	/**
	 * Parent of the per-governor folders; getCpuGovernorBaseFolder appends a governor name to it
	 * without checking that the folder exists.
	 */
	private static final String CpuGovernorBaseFolderName = "/sys/devices/system/cpu/cpufreq";
	private static final String RomInfoFilename = "/system/build.prop";
	private static final String ProcessorInfoFilename = "/proc/cpuinfo";
	private static final String KernelInfoFilename = "/proc/version";
    private static final String MemoryInfoFilename = "/proc/meminfo";
    private static final String ProcessorAvailableFrequenciesFilename = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies";
	private static final String ProcessorAvailableGovernorsFilename = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors";
	/**
	 * The scaling_cur_freq and time_in_state cpu0 paths also serve as templates for other cores,
	 * whose getters replace the "0" with the core index.
	 */
	private static final String ProcessorCurrentSpeedFilename = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";
	private static final String ProcessorCurrentGovernorFilename = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor";
	private static final String ProcessorTimeInStatesFilename = "/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state";
	private static final String ProcessorMaxSpeedFilenames = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq";
	private static final String ProcessorScreenOffMaxSpeedFilename = "/sys/devices/system/cpu/cpu0/cpufreq/screen_off_max_freq";
	private static final String ProcessorMinSpeedFilenames = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq";
    private static final String TegraCompatilityMaxSpeedFilename = "/sys/module/cpu_tegra/parameters/cpu_user_cap";
	/**
	 * Plain file names, not paths: they are appended to the regulator directory read from
	 * ProcessorRegulatorFilename.
	 */
	private static final String ProcessorMinVoltageLocalFilename = "min_microvolts";
	private static final String ProcessorMaxVoltageLocalFilename = "max_microvolts";
	private static final String ProcessorRegulatorFilename = "/sys/kernel/uv_config/regulator_path";
	private static final String ProcessorVoltageStepSizeFilename = "/sys/kernel/uv_config/uv_step";

	/**
	 * Candidates in order of preference; getFilenames returns the first that exists, so an earlier
	 * entry wins when several are present.
	 */
	private static final String[] ProcessorAvailableVoltagesFilename = {
        "/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table",
        "/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels",
        "/sys/devices/system/cpu/cpufreq/vdd_table/vdd_levels",
    };

    /**
     * Same entries in the same order as ProcessorAvailableVoltagesFilename, so
     * getCpuActualVoltagesFileContainer resolves to the same file as getCpuVoltagesFileContainer.
     */
    private static final String[] ProcessorActualVoltagesFilename = {
        "/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table",
        "/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels",
        "/sys/devices/system/cpu/cpufreq/vdd_table/vdd_levels",
    };

    /**
     * Voltage files for which useCpuVoltageSetAlternativeInterface returns true; UV_mV_table is
     * not listed, so choosing it gives false.
     */
    private static final String[] ProcessorActualVoltagesAlternativeInterface = {
            "/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels",
            "/sys/devices/system/cpu/cpufreq/vdd_table/vdd_levels",
    };

	/**
	 * Four space-separated glob patterns passed unquoted to ls inside a shell loop, so the shell
	 * expands them to every matching block device's scheduler file.
	 */
	private static final String IOSchedulerFilenamesRegExp = "/sys/block/stl*/queue/scheduler /sys/block/bml*/queue/scheduler /sys/block/mmcblk*/queue/scheduler /sys/block/mtdblock*/queue/scheduler";
	
	private static final String ProcessorsEnumerationFilename = "/sys/devices/system/cpu/possible";
	/**
	 * Template for getCpuProcessorOnlineFileContainer, which substitutes the processor id for the
	 * "0".
	 */
	private static final String ProcessorsOnlineFilename = "/sys/devices/system/cpu/cpu0/online";
	
	private static final String GpuMinFrequencyFilename = "/sys/devices/system/gpu/min_freq";
	private static final String GpuMaxFrequencyFilename = "/sys/devices/system/gpu/max_freq";

    /**
     * Each GPU and Mali array below is an ordered candidate list that resolves to its first
     * existing entry.
     */
    private static final String[] GpuClockControlFilenames = {
        "/sys/devices/virtual/misc/gpu_clock_control/gpu_control",
        "/sys/devices/virtual/misc/mali_control/clock_control",
        "/sys/devices/system/gpu/freq_table",
    };

    private static final String[] GpuVoltageControlFilenames = {
        "/sys/devices/virtual/misc/gpu_voltage_control/gpu_control",
        "/sys/devices/virtual/misc/mali_control/voltage_control",
        "/sys/devices/system/gpu/volt_table",
    };

	private static final String[] GpuTimeControlFilenames = {
        "/sys/devices/virtual/misc/gpu_clock_control/gpu_staycount",
        "/sys/devices/virtual/misc/mali_control/staycount_control",
    };

    private static final String[] MaliDvfsUtilizationTimeoutFilenames = {
            "/sys/devices/system/gpu/utilization_timeout",
            "/sys/module/mali/parameters/mali_utilization_timeout",
    };

	private static final String[] GpuActualFrequencyControlFilenames = {
        "/sys/module/mali/parameters/mali_gpu_clk",
        "/sys/devices/system/gpu/current_freq",
    };

	private static final String ChargerVoltagesFilename = "/sys/devices/virtual/misc/charge_current/charge_current";

	private static final String ChargerVoltagesAlternativeAcFilename = "/sys/kernel/charge_levels/charge_level_ac";
	private static final String ChargerVoltagesAlternativeUsbFilename = "/sys/kernel/charge_levels/charge_level_usb";

	private static final String MultiCoreTegrakAvailabilityFilename = "/sys/devices/virtual/misc/multi_core/cores_on";
	private static final String MultiCoreTegrakDynamicHotplugModeFilename = "/sys/devices/virtual/misc/multi_core/hotplug_on";
    private static final String SecondCoreTegrakAvailabilityFilename = "/sys/devices/virtual/misc/second_core/second_core_on";
    private static final String SecondCoreTegrakDynamicHotplugModeFilename = "/sys/devices/virtual/misc/second_core/hotplug_on";
    private static final String BatteryLifeExtenderChargeLimitFilename = "/sys/devices/virtual/misc/batterylifeextender/charging_limit";
    private static final String BatteryForceFastChargeFilename = "/sys/kernel/fast_charge/force_fast_charge";

    private static final String[] VibratorIntensityFilename = {
        "/sys/vibrator/pwmvalue",
        "/sys/class/timed_output/vibrator/amp"
    };

	/**
	 * Cache of paths confirmed to exist, each mapped to itself; only successes are stored, so a
	 * missing path is probed with the shell again on every request.
	 */
	private static HashMap<String, String> iMaps = new HashMap<String, String>();
	/**
	 * Null until the first scheduler lookup; afterwards it holds the list built by that lookup for
	 * the rest of the process.
	 */
	private static List<String> iAllInputOutputSchedulerFilenames = null;
	
	private static final String LOG_PATHNAME = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CpuProfiles/files-initialization.log";
	/**
	 * log passes this value before setting it, so LogUtilities.show receives false for the first
	 * entry this class writes in the process and true for every later one.
	 */
	private static boolean iLogFileRecreated = false;
	
	private static void log(String pReason) {
		LogUtilities.show(Main.getInstance(), LOG_PATHNAME, iLogFileRecreated, Constants.class, pReason);
		iLogFileRecreated = true;
	}
	
	/**
	 * Returns pFilename when "ls -l" runs and leaves no error output, caching it in iMaps; returns
	 * null when the command cannot run or writes error output, logging the reason in each case.
	 * Example: the first call for /proc/version runs one ls, and later calls answer from the map
	 * without the shell. This method and getAllInputOutputSchedulerFileContainers share the class
	 * lock.
	 */
	private static synchronized String getFilename(ShellProcessExecutor pShell, String pFilename) {
		if (iMaps.containsKey(pFilename) == false) {
			if (pShell.execute(String.format("%s %s", LS_COMMAND, pFilename))) {
				String error_log = pShell.getErrorOutput();
				// Any error output counts as missing even when the command ran; only a null error
				// output marks the file as existing.
				if (error_log == null) {
					log(String.format("Requested file %s exists", pFilename));
					iMaps.put(pFilename, pFilename);
				} else log(String.format("%s %s: %s", LS_COMMAND, pFilename, error_log));
			} else log(String.format("Can't execute: %s %s", LS_COMMAND, pFilename));
		}
		return iMaps.get(pFilename);
	}

    /**
     * Walks pFilenames in order and collects those that exist, stopping at the first hit when
     * pAllFiles is false. Returns null rather than an empty list when none exist, which is why
     * callers test both null and isEmpty. Every caller in this class passes false, so the list
     * holds at most one path.
     */
    private static List<String> getFilenames(ShellProcessExecutor pShell, String[] pFilenames, boolean pAllFiles) {
        List<String> files = null;
        for (String filename : pFilenames) {
            String pathname = getFilename(pShell, filename);
            if (pathname != null) {
                if (files == null) files = new ArrayList<String>();
                files.add(pathname);
                if (pAllFiles == false) break;
            }
        }
        return files;
    }

	public static String getRomInfoFileContainer(ShellProcessExecutor pShell) {
		return getFilename(pShell, RomInfoFilename);
	}
	
	public static String getCpuInfoFileContainer(ShellProcessExecutor pShell) {
		return getFilename(pShell, ProcessorInfoFilename);		
	}
	
	public static String getKernelInfoFileContainer(ShellProcessExecutor pShell) {
		return getFilename(pShell, KernelInfoFilename);		
	}
    
    public static String getMemoryInfoFileContainer(ShellProcessExecutor pShell) {
        return getFilename(pShell, MemoryInfoFilename);        
    }
	
	public static String getCpuAvailableFrequenciesFileContainer(ShellProcessExecutor pShell) {
		return getFilename(pShell, ProcessorAvailableFrequenciesFilename);
	}

	public static String getCpuAvailableGovernorsFileContainer(ShellProcessExecutor pShell) {
		return getFilename(pShell, ProcessorAvailableGovernorsFilename);
	}
	
	/**
	 * Uses neither the shell nor an existence check: "ondemand" yields
	 * /sys/devices/system/cpu/cpufreq/ondemand.
	 */
	public static String getCpuGovernorBaseFolder(ShellProcessExecutor pShell, String pProcessorGovernor) {
		return String.format("%s/%s", CpuGovernorBaseFolderName, pProcessorGovernor);
	}

	/**
	 * Index 0 uses the template as is. Any other index replaces every "0" in the path, which here
	 * is only the one in cpu0, so index 2 checks
	 * /sys/devices/system/cpu/cpu2/cpufreq/scaling_cur_freq. Each core's path is cached
	 * separately.
	 */
	public static String getCpuCurrentSpeedFileContainer(ShellProcessExecutor pShell, int pCpuIndex) {
		if (pCpuIndex == 0) return getFilename(pShell, ProcessorCurrentSpeedFilename);
		else return getFilename(pShell, ProcessorCurrentSpeedFilename.replace("0", Integer.toString(pCpuIndex)));
	}

	public static String getCpuGovernorFileContainer(ShellProcessExecutor pShell) {
		return getFilename(pShell, ProcessorCurrentGovernorFilename);
	}

	/**
	 * Same substitution as the current-speed path: index 1 checks
	 * /sys/devices/system/cpu/cpu1/cpufreq/stats/time_in_state.
	 */
	public static String getCpuHistoryFileContainer(ShellProcessExecutor pShell, int pCpuIndex) {
		if (pCpuIndex == 0) return getFilename(pShell, ProcessorTimeInStatesFilename);
		else return getFilename(pShell, ProcessorTimeInStatesFilename.replace("0", Integer.toString(pCpuIndex)));
	}

	public static String getCpuMaxSpeedFileContainer(ShellProcessExecutor pShell) {
		return getFilename(pShell, ProcessorMaxSpeedFilenames);
	}

    public static String getProcessorScreenOffMaxSpeedFileContainer(ShellProcessExecutor pShell) {
        return getFilename(pShell, ProcessorScreenOffMaxSpeedFilename);
    }

	public static String getCpuMinSpeedFileContainer(ShellProcessExecutor pShell) {
		return getFilename(pShell, ProcessorMinSpeedFilenames);
	}

    public static String getTegraCompatilityMaxSpeedFileContainer(ShellProcessExecutor pShell) {
        return getFilename(pShell, TegraCompatilityMaxSpeedFilename);
    }

	public static String getCpuProcessorsEnumerationFileContainer(ShellProcessExecutor pShell) {
		return getFilename(pShell, ProcessorsEnumerationFilename);
	}

	/**
	 * Builds the path only, without the shell or an existence check; processor 3 gives
	 * /sys/devices/system/cpu/cpu3/online.
	 */
	public static String getCpuProcessorOnlineFileContainer(ShellProcessExecutor pShell, int pProcessorId) {
		return ProcessorsOnlineFilename.replace("0", String.valueOf(pProcessorId));
	}

	/**
	 * Reads the regulator directory from the uv_config regulator_path file and stores both voltage
	 * file names under it; if that file holds directory R, they become R/min_microvolts and
	 * R/max_microvolts. Returns false and leaves both names unchanged when the regulator file is
	 * missing, cat fails, or there is no standard output.
	 */
	private static boolean calculateMinMaxCpuVoltageFilenames(ShellProcessExecutor pShell) {
		boolean result = true;
		String regulator_path_file_container = getFilename(pShell, ProcessorRegulatorFilename);
		if (regulator_path_file_container != null) {
			if (pShell.execute(String.format("%s %s", CAT_COMMAND, regulator_path_file_container))) {
				String output = pShell.getStandardOutput();
				if (output != null) {
					ProcessorMinVoltageFilename = String.format("%s/%s", output, ProcessorMinVoltageLocalFilename);
					ProcessorMaxVoltageFilename = String.format("%s/%s", output, ProcessorMaxVoltageLocalFilename);
				} else result = false;
			} else result = false;
		} else result = false;
		return result;
	}
	
	/**
	 * Computes both voltage file names on first need, then still confirms through getFilename that
	 * the min file exists. Returns null when the names cannot be computed, and the computation is
	 * tried again on the next call.
	 */
	public static String getProcessorMinVoltageFileContainer(ShellProcessExecutor pShell) {
		if ((ProcessorMinVoltageFilename != null) || (calculateMinMaxCpuVoltageFilenames(pShell) == true)) return getFilename(pShell, ProcessorMinVoltageFilename);
		else return null;
	}
	
	/**
	 * One successful computation serves both getters, since it sets the min and the max names
	 * together.
	 */
	public static String getProcessorMaxVoltageFileContainer(ShellProcessExecutor pShell) {
		if ((ProcessorMaxVoltageFilename != null) || (calculateMinMaxCpuVoltageFilenames(pShell) == true)) return getFilename(pShell, ProcessorMaxVoltageFilename);
		else return null;
	}

	public static String getProcessorVoltageStepSizeFileContainer(ShellProcessExecutor pShell) {
		return getFilename(pShell, ProcessorVoltageStepSizeFilename);
	}
	
	/**
	 * First existing entry of the preference list, or null when none exists.
	 */
	public static String getCpuVoltagesFileContainer(ShellProcessExecutor pShell) {
		List<String> files = getFilenames(pShell, ProcessorAvailableVoltagesFilename, false);
        return (((files != null) && (files.isEmpty() == false)) ? files.get(0) : null);
	}
	
    /**
     * True only when the chosen voltage file is one of the vdd_levels paths. It is false for
     * UV_mV_table and when no voltage file exists, since equals with a null argument is false.
     */
    public static boolean useCpuVoltageSetAlternativeInterface(ShellProcessExecutor pShell) {
        String pathname = getCpuVoltagesFileContainer(pShell);
        for (String file : ProcessorActualVoltagesAlternativeInterface)
        if (file.equals(pathname)) return true;
        return false;
    }

	public static String getCpuActualVoltagesFileContainer(ShellProcessExecutor pShell) {
        List<String> files = getFilenames(pShell, ProcessorActualVoltagesFilename, false);
        return (((files != null) && (files.isEmpty() == false)) ? files.get(0) : null);
	}

	/**
	 * First entry of the cached scheduler list, or null when the listing produced no names.
	 */
	public static String getInputOutputSchedulerFileContainer(ShellProcessExecutor pShell) {
		List<String> files = getAllInputOutputSchedulerFileContainers(pShell);
        return (((files != null) && (files.isEmpty() == false)) ? files.get(0) : null);
	}
	
	/**
	 * The list is created before the shell runs, so it is cached even when empty or when the
	 * command failed, and it is never recomputed. Callers receive the shared cached list itself,
	 * filled: a second caller waits until the first has filled it.
	 * The names come straight from "ls" output and are not checked with getFilename.
	 */
	public static synchronized List<String> getAllInputOutputSchedulerFileContainers(ShellProcessExecutor pShell) {
		if (iAllInputOutputSchedulerFilenames == null) {
			iAllInputOutputSchedulerFilenames = new ArrayList<String>();
		    // The shell expands the glob patterns and the loop echoes each resulting name on its
		    // own line, which the split below turns into one list entry per line.
		    if (pShell.execute(String.format("for i in `ls %s`; do echo $i; done", IOSchedulerFilenamesRegExp))) {
		    	String output = pShell.getStandardOutput();
		    	if (output != null) {
		    		for(String filename : output.split("\n")) iAllInputOutputSchedulerFilenames.add(filename);
		    	}
		    }
		}
		return iAllInputOutputSchedulerFilenames;
	}
	
	public static String getGpuMinFrequencyFileContainer(ShellProcessExecutor pShell) {
        return getFilename(pShell, GpuMinFrequencyFilename);
	}
	
	public static String getGpuMaxFrequencyFileContainer(ShellProcessExecutor pShell) {
        return getFilename(pShell, GpuMaxFrequencyFilename);
	}

    public static String getGpuClockControlFileContainer(ShellProcessExecutor pShell) {
        List<String> files = getFilenames(pShell, GpuClockControlFilenames, false);
        return (((files != null) && (files.isEmpty() == false)) ? files.get(0) : null);
    }

    public static String getGpuVoltageControlFileContainer(ShellProcessExecutor pShell) {
        List<String> files = getFilenames(pShell, GpuVoltageControlFilenames, false);
        return (((files != null) && (files.isEmpty() == false)) ? files.get(0) : null);
    }

	public static String getGpuTimeControlFileContainer(ShellProcessExecutor pShell) {
        List<String> files = getFilenames(pShell, GpuTimeControlFilenames, false);
        return (((files != null) && (files.isEmpty() == false)) ? files.get(0) : null);
	}

    public static String getGpuActualFrequencyFileContainer(ShellProcessExecutor pShell) {
        List<String> files = getFilenames(pShell, GpuActualFrequencyControlFilenames, false);
        return (((files != null) && (files.isEmpty() == false)) ? files.get(0) : null);
    }

    /**
     * Prefers the gpu utilization_timeout path over the mali module parameter.
     */
    public static String getMaliDvfsUtilizationTimeoutFileContainer(ShellProcessExecutor pShell) {
        List<String> files = getFilenames(pShell, MaliDvfsUtilizationTimeoutFilenames, false);
        return (((files != null) && (files.isEmpty() == false)) ? files.get(0) : null);
    }

	public static String getChargerVoltagesFileContainer(ShellProcessExecutor pShell) {
        return getFilename(pShell, ChargerVoltagesFilename);
	}
	
	/**
	 * Probes the AC and USB charge-level files independently and adds an "AC" or "USB" entry for
	 * each one that exists. The map is null, not empty, when neither exists.
	 */
	public static HashMap<String, String> getChargerVoltagesAlternativeFilesContainers(ShellProcessExecutor pShell) {
		HashMap<String, String> filenames = null;
		String value = getFilename(pShell, ChargerVoltagesAlternativeAcFilename);
		if (value != null) {
			if (filenames == null) filenames = new HashMap<String, String>();
			filenames.put("AC", value);
		}
		value = getFilename(pShell, ChargerVoltagesAlternativeUsbFilename);
		if (value != null) {
			if (filenames == null) filenames = new HashMap<String, String>();
			filenames.put("USB", value);
		}
		return filenames;
	}
	
	public static String getSecondCoreDynamicHotplugModeContainer(ShellProcessExecutor pShell) {
        return getFilename(pShell, SecondCoreTegrakDynamicHotplugModeFilename);
	}

	public static String getSecondCoreAvailabilityContainer(ShellProcessExecutor pShell) {
        return getFilename(pShell, SecondCoreTegrakAvailabilityFilename);
	}

	public static String getMultiCoreDynamicHotplugModeContainer(ShellProcessExecutor pShell) {
        return getFilename(pShell, MultiCoreTegrakDynamicHotplugModeFilename);
	}

	public static String getMultiCoreAvailabilityContainer(ShellProcessExecutor pShell) {
        return getFilename(pShell, MultiCoreTegrakAvailabilityFilename);
	}
	
	public static String getBatteryLifeExtenderChargeLimitContainer(ShellProcessExecutor pShell) {
        return getFilename(pShell, BatteryLifeExtenderChargeLimitFilename);
	}
	
	public static String getBatteryForceFastChargeContainer(ShellProcessExecutor pShell) {
        return getFilename(pShell, BatteryForceFastChargeFilename);
	}

    /**
     * Checks /sys/vibrator/pwmvalue first and falls back to the timed_output amp file; returns
     * null when neither exists.
     */
    public static String getVibratorIntensityContainer(ShellProcessExecutor pShell) {
        List<String> files = getFilenames(pShell, VibratorIntensityFilename, false);
        return (((files != null) && (files.isEmpty() == false)) ? files.get(0) : null);
    }
}
