/*
 * Reports battery state from the sticky ACTION_BATTERY_CHANGED broadcast, and reads or writes two
 * optional kernel control files through shell commands. Reads run "cat path" and writes run echo
 * with a shell redirect into the file. initialize resolves both file paths once through Constants
 * and stores them in static fields that every instance shares. Until it has run, or when a path
 * was not found, the support checks return false and the getters and setters return 0 or false.
 */
package com.briravex.cputweaks.commands;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.briravex.utilities.NumberUtilities;
import com.briravex.utilities.ShellProcess;

import java.util.HashMap;

public class BatteryInfo extends ShellConsoleCommandExecutor {
	private static final String CAT_COMMAND = "cat";
	private static final String ECHO_COMMAND = "echo";
	
	public static final String BATTERY_STATUS_CHARGING = "Charging";
	public static final String BATTERY_STATUS_DISCHARGING = "Discharging";
	public static final String BATTERY_STATUS_FULL = "Full";
	public static final String BATTERY_STATUS_NOT_CHARGING = "Not charging";
	public static final String BATTERY_STATUS_UNKNOWN = "-";

	public static final String BATTERY_PLUGGED_AC = "AC";
	public static final String BATTERY_PLUGGED_USB = "USB";
	public static final String BATTERY_PLUGGED_UNKNOWN = "-";
	
	public static final String BATTERY_LEVEL = "Charge level";
	public static final String BATTERY_TEMPERATURE = "Battery temperature";
	public static final String BATTERY_STATUS = "Status";
	public static final String BATTERY_PLUG_STATE = "Plug state";

	private static boolean iInitialized = false;
	private static String iBatteryLifeExtenderChargeLimitContainer = null;
	private static String iBatteryForceFastChargeContainer = null;
	
	public BatteryInfo(ShellProcess.ShellProcessExecutor shell) { super(shell); }
	
	/**
	 * Reflects only the path resolved by initialize, so this is false before initialize has run.
	 */
	public static boolean isBatteryLifeExtenderChargeLimitSupported() { return (iBatteryLifeExtenderChargeLimitContainer != null); }

	/**
	 * Returns 0 when the file is unsupported, the cat command fails, or any error output appears.
	 * Otherwise the standard output is parsed with NumberUtilities.parseInt.
	 */
	public int getBatteryLifeExtenderChargeLimit() {
		int limit = 0;
		if ((iBatteryLifeExtenderChargeLimitContainer != null) && (execute(String.format("%s %s",CAT_COMMAND,iBatteryLifeExtenderChargeLimitContainer))) && (getErrorOutput() == null))
			limit = NumberUtilities.parseInt(getStandardOutput());
		return limit;
	}

	/**
	 * The limit is written as a decimal, so 80 becomes echo "80" > path. Success needs the command
	 * to run with no error output.
	 */
	public boolean setBatteryLifeExtenderChargeLimit(int value) { return ((iBatteryLifeExtenderChargeLimitContainer != null) && (execute(String.format("%s \"%d\" > %s",ECHO_COMMAND,value,iBatteryLifeExtenderChargeLimitContainer))) && (getErrorOutput() == null)); }
	
	public static boolean isBatteryForceFastChargeSupported() { return (iBatteryForceFastChargeContainer != null); }
	
	/**
	 * Any nonzero number read from the file counts as enabled, so "2" gives true and "0" gives
	 * false.
	 */
	public boolean getBatteryForceFastCharge() {
		boolean result = false;
		if ((iBatteryForceFastChargeContainer != null) && (execute(String.format("%s %s",CAT_COMMAND,iBatteryForceFastChargeContainer))) && (getErrorOutput() == null))
			result = (NumberUtilities.parseInt(getStandardOutput()) != 0);
		return result;
	}

	/**
	 * The boolean is written as a number: true becomes echo "1" > path and false becomes echo "0"
	 * > path.
	 */
	public boolean setBatteryForceFastCharge(boolean value) { return ((iBatteryForceFastChargeContainer != null) && (execute(String.format("%s \"%d\" > %s",ECHO_COMMAND,(value?1:0),iBatteryForceFastChargeContainer))) && (getErrorOutput() == null)); }
	
	/**
	 * Registering a null receiver returns the last sticky battery intent without keeping any
	 * registration, and gives null if there is none. Level and temperature appear only when their
	 * extras exist. Plug state and status are always present and fall back to "-".
	 */
	public static HashMap<String, String> get(Context context) {
		HashMap<String, String> result = null;
        Intent intent = context.registerReceiver(null,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent != null) {
        	result = new HashMap<String, String>();
    		// The raw EXTRA_LEVEL value is stored as it is, without scaling by EXTRA_SCALE.
    		if (intent.hasExtra(BatteryManager.EXTRA_LEVEL)) result.put(BATTERY_LEVEL,Integer.toString(intent.getIntExtra(BatteryManager.EXTRA_LEVEL,0)));
        	if (intent.hasExtra(BatteryManager.EXTRA_TEMPERATURE)) {
        		// A reading of 312 becomes 31, truncated.
        		int value = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,0);
        		// The extra is in tenths of a degree
        		value /= 10;
        		result.put(BATTERY_TEMPERATURE,Integer.toString(value));
        	}
        	// The default is stored first, so any plug value other than AC or USB keeps "-". This
        	// includes 0, or an absent extra.
        	result.put(BATTERY_PLUG_STATE,BATTERY_PLUGGED_UNKNOWN);
        	if (intent.hasExtra(BatteryManager.EXTRA_PLUGGED)) {
        		int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,0);
        		if (plugged == BatteryManager.BATTERY_PLUGGED_AC) result.put(BATTERY_PLUG_STATE,BATTERY_PLUGGED_AC);
        		else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) result.put(BATTERY_PLUG_STATE,BATTERY_PLUGGED_USB);
        	}
        	// The default is stored first, so any status other than the four mapped ones, such as
        	// BATTERY_STATUS_UNKNOWN, keeps "-".
        	result.put(BATTERY_STATUS,BATTERY_STATUS_UNKNOWN);
        	if (intent.hasExtra(BatteryManager.EXTRA_STATUS)) {
        		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,0);
        		if (status == BatteryManager.BATTERY_STATUS_CHARGING) result.put(BATTERY_STATUS,BATTERY_STATUS_CHARGING);
        		else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) result.put(BATTERY_STATUS,BATTERY_STATUS_DISCHARGING);
        		else if (status == BatteryManager.BATTERY_STATUS_FULL) result.put(BATTERY_STATUS,BATTERY_STATUS_FULL);
        		else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) result.put(BATTERY_STATUS,BATTERY_STATUS_NOT_CHARGING);
        	}
		}
        return result;
	}
	
	/**
	 * Only the first call probes for the files, and later calls change nothing even with a
	 * different shell. It returns true even when neither file was found.
	 */
	public static boolean initialize(ShellProcess.ShellProcessExecutor shell) {
		if (! iInitialized) {
			iBatteryLifeExtenderChargeLimitContainer = Constants.getBatteryLifeExtenderChargeLimitContainer(shell);
			iBatteryForceFastChargeContainer = Constants.getBatteryForceFastChargeContainer(shell);
			iInitialized = true;
		}
		return true;
	}
}
