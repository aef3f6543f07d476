/*
 * Checks whether the device can run the app's CPU profiles, off the UI thread. doInBackground
 * first copies a newer handbook to the backups folder when needed. It then connects the shared
 * shell and lets every command class and tab loader read its device files through that shell.
 * onPostExecute runs afterwards on the main thread. It stores the result in a static flag that
 * isCompatible() reads, then broadcasts it. The frequency table and governor list decide the
 * result, and the other probes only prepare their own readers.
 */
package com.briravex.cputweaks.ui.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.briravex.cputweaks.ApplicationPreferences;
import com.briravex.cputweaks.commands.BatteryInfo;
import com.briravex.cputweaks.commands.ChargerVoltages;
import com.briravex.cputweaks.commands.CpuFrequencies;
import com.briravex.cputweaks.commands.CpuGovernor;
import com.briravex.cputweaks.commands.CpuHistory;
import com.briravex.cputweaks.commands.CpuInfo;
import com.briravex.cputweaks.commands.CpuVoltages;
import com.briravex.cputweaks.commands.KernelInfo;
import com.briravex.cputweaks.commands.MaliControl;
import com.briravex.cputweaks.commands.VibratorInfo;
import com.briravex.utilities.FileUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ShellProcess;

import java.io.File;

/**
 * The compatibility test. In the background it connects the shared shell (root preferred), lets
 * every command class and tab loader find its device files, and then broadcasts
 * STATIC_VALUES_LOADED_ACTION with the boolean extra "loaded". The device counts as compatible
 * when the shell started and the kernel offers the CPU frequency table and the governor list,
 * which every profile relies on.
 */
public class StaticValuesLoader extends AsyncTask<Void, Void, Boolean> {
	/**
	 * Prefixed with this class's full name, so the action cannot clash with another app's or
	 * another class's action.
	 */
	public static final String STATIC_VALUES_LOADED_ACTION = StaticValuesLoader.class.getName() + ".STATIC_VALUES_LOADED";
	
	/**
	 * Kept from the last finished test; false until one has ended.
	 */
	private static boolean iCompatible = false;
	
	private final Context iContext;
	/**
	 * The caller's shell; this task connects it and hands its executor to every command class.
	 */
	private final ShellProcess iShellProcess;
	
	private StaticValuesLoader(Context context, ShellProcess shell_process) {
		// The application context outlives the activity or service that asked for the test.
		iContext = context.getApplicationContext();
		iShellProcess = shell_process;
	}
	
	/**
	 * Runs the test off the UI thread. Tasks share AsyncTask's serial executor, so two requests
	 * (the main screen and the service) run one after the other; the command classes probe only
	 * once, so a second test is quick and reports the same result.
	 */
	public static void runTests(Context context, ShellProcess shell_process) {
		// Each call builds a new task, because an AsyncTask instance can be executed only once.
		new StaticValuesLoader(context, shell_process).execute();
	}
	
	public static boolean isCompatible() {
		// Stays false while the first test is still running, so callers should wait for the
		// broadcast rather than poll this at startup.
		return iCompatible;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		// Stays false when the shell cannot be connected, so a failed connection reports the
		// device as incompatible.
		boolean compatible = false;
		// A newer handbook is copied to the backups folder; the main screen tells where once the
		// test has ended.
		if (ApplicationPreferences.getPreferences(iContext).getFloat(ApplicationPreferences.HANDBOOK_VERSION_COPIED_TO_SDCARD_KEY, 0) < ApplicationPreferences.HANDBOOK_LAST_VERSION) {
			// When nothing is stored yet, the stored version reads as the default 0, so a first
			// run copies whenever the last version is above 0.
			String backups_folder = ApplicationPreferences.getBackupsFolder(iContext);
			// The result of mkdirs is not checked, because a failure shows up as a failed copy
			// just below.
			new File(backups_folder).mkdirs();
			// The version is stored only after a successful copy, so a failed copy is tried again
			// on the next test.
			if (FileUtilities.copyAsset(iContext, "handbook.html", backups_folder + "/handbook.html")) {
				ApplicationPreferences.putFloat(iContext, ApplicationPreferences.HANDBOOK_VERSION_COPIED_TO_SDCARD_KEY, ApplicationPreferences.HANDBOOK_LAST_VERSION);
				// This per-run flag is what lets the main screen tell the user where the copy
				// went, once per copy.
				ApplicationPreferences.putBoolean(iContext, ApplicationPreferences.HANDBOOK_VERSION_COPIED_IN_THIS_EXECUTION_KEY, true);
			}
		}
		if (iShellProcess.connect()) {
			// One executor serves every probe below, so the probes run one after another on the
			// same shell.
			ShellProcess.ShellProcessExecutor shell = iShellProcess.getShellProcessExecutor();
			LogUtilities.show(this, String.format("Shell connected (root %s)", iShellProcess.isRoot() ? "granted" : "not granted"));
			// The general tab loader initializes the readers it uses; the rest have no other
			// caller.
			CpuGeneralTabLoader.available(shell, iContext);
			AdvancedProfileTabLoader.available(shell);
			CpuHistory.initialize(shell);
			CpuInfo.initialize(shell);
			KernelInfo.initialize(shell);
			CpuVoltages.initialize(shell);
			ChargerVoltages.initialize(shell);
			MaliControl.initialize(shell);
			BatteryInfo.initialize(shell);
			VibratorInfo.initialize(shell);
			// && short-circuits, so CpuGovernor.initialize is skipped when the frequency table
			// cannot be read, and the result is false either way.
			compatible = CpuFrequencies.initialize(shell) && CpuGovernor.initialize(shell);
		} else {
			LogUtilities.show(this, "Shell can't be started");
		}
		return compatible;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// Written on the main thread, and only after the whole background step has ended.
		iCompatible = result.booleanValue();
		LogUtilities.show(this, String.format("Compatibility test ended: device %s compatible", iCompatible ? "is" : "isn't"));
		// The extra equals the stored flag, so receivers and isCompatible() always agree.
		iContext.sendBroadcast(new Intent(STATIC_VALUES_LOADED_ACTION).putExtra("loaded", iCompatible));
	}
}
