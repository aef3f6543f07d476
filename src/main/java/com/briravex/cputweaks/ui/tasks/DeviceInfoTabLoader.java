/*
 * Collects the processor table and kernel version through the shell, and the battery readings from
 * BatteryInfo, in doInBackground. onPostExecute formats each into lines and writes them through
 * setText, which substitutes the unknown string for anything missing. Device model and Android
 * version come from Build on the UI thread and need no shell.
 */
package com.briravex.cputweaks.ui.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.briravex.cputweaks.Main;
import com.briravex.cputweaks.R;
import com.briravex.cputweaks.commands.BatteryInfo;
import com.briravex.cputweaks.commands.CpuInfo;
import com.briravex.cputweaks.commands.KernelInfo;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.ListUtilities;
import com.briravex.utilities.ShellProcess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Loads the device info tab: the device and Android version, the processor table of
 * /proc/cpuinfo, the kernel version and the battery state, written straight into the tab's text
 * views. The handler receives iEndMessageWhat exactly once, whether the task finishes or is
 * cancelled.
 */
public class DeviceInfoTabLoader extends AsyncTask<Void, Void, Void> {
	private final Activity iActivity;
	private final View iView;
	private final EnhancedHandler iHandler;
	private final int iEndMessageWhat;
	private boolean iEndTaskNotified;
	private ShellProcess.ShellProcessExecutor iShellConsole;
	/**
	 * Processor fields by name. This stays null without a shell, and then no processor lines are
	 * built.
	 */
	private HashMap<String, String> iCpuInfo;
	private String iKernelInfo;
	/**
	 * Battery readings keyed by BatteryInfo's constants; level and temperature may be absent from
	 * the map.
	 */
	private HashMap<String, String> iBatteryInfo;
	
	public DeviceInfoTabLoader(Activity activity, View view, EnhancedHandler handler, int end_message_what) {
		iActivity = activity;
		iView = view;
		iHandler = handler;
		iEndMessageWhat = end_message_what;
		iEndTaskNotified = false;
	}
	
	@Override
	protected void onPreExecute() {
		iShellConsole = Main.getInstance().getShellProcessExecutor();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// The shell readers need a connected shell; the battery comes from the sticky broadcast.
		if (iShellConsole != null) {
			iCpuInfo = new CpuInfo(iShellConsole).get();
			iKernelInfo = new KernelInfo(iShellConsole).get();
		}
		// Read outside the shell check, so battery lines appear even when no shell is available.
		iBatteryInfo = BatteryInfo.get(iActivity);
		return null;
	}
	
	/**
	 * Null or empty text is replaced by the unknown string, so a failed read never leaves a blank
	 * view.
	 */
	private void setText(int id, String text) {
		((TextView) iView.findViewById(id)).setText(((text != null) && (text.length() > 0)) ? text : iActivity.getString(R.string.unknown));
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if (! isCancelled()) {
			// The format arguments are manufacturer, model, release name and SDK level, in that
			// order.
			setText(R.id.device_model, iActivity.getString(R.string.device_info_model, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
			List<String> lines = new ArrayList<String>();
			if (iCpuInfo != null) {
				// Keys in alphabetical order, one "key: value" line each.
				List<String> keys = new ArrayList<String>(iCpuInfo.keySet());
				Collections.sort(keys);
				for (String key : keys) lines.add(String.format("%s: %s", key, iCpuInfo.get(key)));
			}
			setText(R.id.processor_info, ListUtilities.getString(lines));
			setText(R.id.kernel_info, iKernelInfo);
			lines = new ArrayList<String>();
			if (iBatteryInfo != null) {
				// The level and temperature lines are added only when present; the status and plug
				// state lines are always added.
				if (iBatteryInfo.containsKey(BatteryInfo.BATTERY_LEVEL)) lines.add(iActivity.getString(R.string.device_info_battery_level, iBatteryInfo.get(BatteryInfo.BATTERY_LEVEL)));
				if (iBatteryInfo.containsKey(BatteryInfo.BATTERY_TEMPERATURE)) lines.add(iActivity.getString(R.string.device_info_battery_temperature, iBatteryInfo.get(BatteryInfo.BATTERY_TEMPERATURE)));
				lines.add(iActivity.getString(R.string.device_info_battery_status, iBatteryInfo.get(BatteryInfo.BATTERY_STATUS)));
				lines.add(iActivity.getString(R.string.device_info_battery_plug_state, iBatteryInfo.get(BatteryInfo.BATTERY_PLUG_STATE)));
			}
			setText(R.id.battery_info, ListUtilities.getString(lines));
		}
		// Called for both finished and cancelled runs; the flag keeps the message single.
		notifyEndTask();
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		notifyEndTask();
	}
	
	/**
	 * Synchronized and guarded by a flag so that onPostExecute and onCancelled together post the
	 * end message only once.
	 */
	private synchronized void notifyEndTask() {
		if (! iEndTaskNotified) {
			iEndTaskNotified = true;
			iHandler.sendEmptyMessage(iEndMessageWhat);
		}
	}
}
