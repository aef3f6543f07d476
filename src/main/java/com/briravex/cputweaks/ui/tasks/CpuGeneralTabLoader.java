/*
 * Fills the general CPU tab with device values by running shell-backed commands on a background
 * thread and writing the results into a list adapter and a few views. onPreExecute builds the list
 * rows with "unknown" placeholders when the adapter is empty and prepares the speed history graph;
 * doInBackground reads current CPU and GPU speed and the battery state on every run, and the
 * slower values only while iStaticValuesLoaded is false; onPostExecute copies the results into the
 * rows, then sets that flag. Most results live in static fields, so they and the graph carry over
 * from one task instance to the next until clear() or destroyView() resets them. The handler
 * receives iEndMessageWhat once per task, whether it finishes or is cancelled.
 */
package com.briravex.cputweaks.ui.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.briravex.cputweaks.ApplicationPreferences;
import com.briravex.cputweaks.Main;
import com.briravex.cputweaks.R;
import com.briravex.cputweaks.commands.CpuCurrentSpeed;
import com.briravex.cputweaks.commands.CpuFrequencies;
import com.briravex.cputweaks.commands.CpuGovernor;
import com.briravex.cputweaks.commands.CpuMaxSpeed;
import com.briravex.cputweaks.commands.CpuMinSpeed;
import com.briravex.cputweaks.commands.CpuProcessors;
import com.briravex.cputweaks.commands.GpuControl;
import com.briravex.cputweaks.commands.InputOutputScheduler;
import com.briravex.cputweaks.commands.Memory;
import com.briravex.cputweaks.commands.MultiCore;
import com.briravex.cputweaks.commands.SecondCore;
import com.briravex.cputweaks.commands.Times;
import com.briravex.cputweaks.ui.CpuInfoListItem;
import com.briravex.cputweaks.ui.HistoryGraph;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.ListUtilities;
import com.briravex.utilities.MultiTouchPlot;
import com.briravex.utilities.NumberUtilities;
import com.briravex.utilities.ShellProcess;
import com.briravex.utilities.ThreadUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes no parameters and returns nothing; every result is passed from doInBackground to
 * onPostExecute through fields.
 */
public class CpuGeneralTabLoader extends AsyncTask<Void, Void, Void>
{
	/**
	 * Logical row positions, in the order onPreExecute adds the rows; the multicore and GPU rows
	 * may be missing, so adapter positions must go through getItemIndex.
	 */
	public static final int CPU_PROCESSORS_INDEX = 0;
	public static final int MULTICORE_INFO_INDEX = 1;
	public static final int CPU_MIN_SPEED_INDEX = 2;
	public static final int CPU_MAX_SPEED_INDEX = 3;
	public static final int CPU_GOVERNOR_INDEX = 4;
	public static final int INPUT_OUTPUT_SCHEDULER_INDEX = 5;
	public static final int GPU_CURRENT_SPEED_INDEX = 6;
	public static final int CPU_UP_TIME_INDEX = 7;
	public static final int CPU_SLEEP_TIME_INDEX = 8;
	public static final int BATTERY_UP_TIME_INDEX = 9;
	public static final int SCREEN_ON_TIME_INDEX = 10;
	public static final int TOTAL_MEMORY_INDEX = 11;
	public static final int FREE_MEMORY_INDEX = 12;
	public static final int BATTERY_LEVEL_INDEX = 13;
	
	/**
	 * Wraps an optional HistoryGraph, which is null when CpuFrequencies is not available;
	 * iAvailable is true only when the graph exists and the "show-graphs" preference is on.
	 */
	private static class CpuSpeedHistoryGraph
	{
		private static final int MAX_SIZE = 60;
		
		private MultiTouchPlot iCpuSpeedHistoryPlot;
		private HistoryGraph iCpuSpeedHistoryGraph;
		private boolean iAvailable;
		
		CpuSpeedHistoryGraph(Activity activity, MultiTouchPlot cpu_history_plot, String title)
		{
			iCpuSpeedHistoryPlot = cpu_history_plot;
    		// The graph's values are the kernel's frequency list sorted by ListUtilities.sort, and
    		// its single color is taken from the subtitles color preference.
    		iCpuSpeedHistoryGraph = (CpuFrequencies.available() ? new HistoryGraph(activity, iCpuSpeedHistoryPlot, title, ListUtilities.sort(CpuFrequencies.get(), true), MAX_SIZE, false, false, new int[] {
    			(ApplicationPreferences.getPreferences(activity).getInt("subtitles_text_color", ApplicationPreferences.SUBTITLES_TEXT_COLOR_DEFAULT))
    		}) : null);
    		// Must run after the graph is built, because availability first checks that the graph
    		// is non-null.
    		updateAvailability(activity);
		}
		
		public void updateAvailability(Context context)
		{
			// The assignment inside the condition first stores whether a graph exists; only then
			// is the preference read. The preference is read again on each call, so a changed
			// setting takes effect at the next onPreExecute.
			if ((iAvailable = (iCpuSpeedHistoryGraph != null)) == true)
				iAvailable = ApplicationPreferences.getPreferences(context).getBoolean("show-graphs", ApplicationPreferences.SHOW_SPEED_GRAPHS_DEFAULT);
		}

		public boolean available()
		{
			return iAvailable;
		}

		public void hide()
		{
			if (iCpuSpeedHistoryPlot != null) iCpuSpeedHistoryPlot.setVisibility(View.INVISIBLE);
		}

		public void clear()
		{
			if (iCpuSpeedHistoryGraph != null) iCpuSpeedHistoryGraph.clear(iAvailable);
		}
		
		public void add(long speed)
		{
			// The sample goes into the graph even while it is hidden, with iAvailable passed
			// along; the plot is made visible only when the graph is available.
			if (iCpuSpeedHistoryGraph != null) iCpuSpeedHistoryGraph.add(speed, iAvailable);
			if (iAvailable) iCpuSpeedHistoryPlot.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Memory values are divided by this to turn kilobytes into megabytes, e.g. 2097152 becomes
	 * 2048.0.
	 */
	private static final long KBYTE_TO_MBYTE_DIVIDER = 1024;
	/**
	 * Milliseconds doInBackground waits before reading, unless the task was created with
	 * update_quickly.
	 */
	private static final long TAB_CONTENTS_DELAY_TIME = 500;
	
	private final Activity iActivity;
	private final View iView;
	private final EnhancedArrayAdapter iAdapter;
	private final EnhancedHandler iHandler;
	/**
	 * Message code sent to iHandler when the task ends; iEndTaskNotified makes sure it is sent
	 * only once.
	 */
	private final int iEndMessageWhat;
	private boolean iEndTaskNotified;
	private final boolean iUpdateQuickly;
	private final boolean iClearCpuHistoryRequested;
	private final CpuInfoListItem.OnCpuInfoListItemClick iListener;
	
	// Items that are not shown in the list shift the position of the following ones
	private int getItemIndex(int index)
	{
		// Rows 0 and 1 never move. With no SecondCore or MultiCore, every later row moves up one;
		// with no GPU row, rows after it move up one more. For example, BATTERY_LEVEL_INDEX 13
		// maps to position 11 when both rows are missing. These conditions must stay the same as
		// the ones onPreExecute uses to add the rows.
		if (index > MULTICORE_INFO_INDEX)
		{
			int substract = 0;
			if (!(SecondCore.available() || MultiCore.available())) substract++;
			if ((index > GPU_CURRENT_SPEED_INDEX) && (!GpuControl.isCurrentFrequencyAvailable())) substract++;
			index -= substract;
		}
		return index;
	}
	
	private ShellProcess.ShellProcessExecutor iShellConsole;
	@Override
    protected void onPreExecute()
    {	
		// Fetched on the UI thread; if it is null, doInBackground reads nothing and every field
		// keeps its previous value.
		iShellConsole = Main.getInstance().getShellProcessExecutor();
		// The static graph is reused across tasks unless destroyView marked it destroyed; in that
		// case a new one is bound to the plot in the current view.
		if ((iCpuSpeedHistoryGraph != null) && (!iCpuSpeedHistoryDestroyed))
		{
			iCpuSpeedHistoryGraph.updateAvailability(iActivity);
			if (iClearCpuHistoryRequested) iCpuSpeedHistoryGraph.clear();
		}
		else
		{
			iCpuSpeedHistoryDestroyed = false;
			iCpuSpeedHistoryGraph = new CpuSpeedHistoryGraph(iActivity, (MultiTouchPlot) iView.findViewById(R.id.cpu_speed_history), null);
		}
		// Rows are built only when the adapter is empty. Resetting iStaticValuesLoaded makes this
		// run read and fill the static values into the new rows.
		if (iAdapter.isEmpty())
		{
			List<CpuInfoListItem> list = new ArrayList<CpuInfoListItem>();
			String unknown = iActivity.getString(R.string.unknown);
			list.add(new CpuInfoListItem(iAdapter, CPU_PROCESSORS_INDEX, iActivity.getString(R.string.cpu_processors_title), unknown, iListener));
			// At most one multicore row is added, and SecondCore takes precedence over MultiCore,
			// as it does in getMultiCoreInfo.
			if (SecondCore.available()) list.add(new CpuInfoListItem(iAdapter, MULTICORE_INFO_INDEX, iActivity.getString(R.string.second_core_title), unknown, iListener));
			else if (MultiCore.available()) list.add(new CpuInfoListItem(iAdapter, MULTICORE_INFO_INDEX, iActivity.getString(R.string.multi_core_title), unknown, iListener));
			list.add(new CpuInfoListItem(iAdapter, CPU_MIN_SPEED_INDEX, iActivity.getString(R.string.min_cpu_speed_title), unknown, iListener));
			list.add(new CpuInfoListItem(iAdapter, CPU_MAX_SPEED_INDEX, iActivity.getString(R.string.max_cpu_speed_title), unknown, iListener));
			list.add(new CpuInfoListItem(iAdapter, CPU_GOVERNOR_INDEX, iActivity.getString(R.string.cpu_governor_title), unknown, iListener));
			list.add(new CpuInfoListItem(iAdapter, INPUT_OUTPUT_SCHEDULER_INDEX, iActivity.getString(R.string.io_scheduler_title), unknown, iListener));
			if (GpuControl.isCurrentFrequencyAvailable()) list.add(new CpuInfoListItem(iAdapter, GPU_CURRENT_SPEED_INDEX, iActivity.getString(R.string.gpu_current_speed_title), unknown, iListener));
			list.add(new CpuInfoListItem(iAdapter, CPU_UP_TIME_INDEX, iActivity.getString(R.string.cpu_uptime_title), unknown, iListener));
			list.add(new CpuInfoListItem(iAdapter, CPU_SLEEP_TIME_INDEX, iActivity.getString(R.string.cpu_sleeptime_title), unknown, iListener));
			list.add(new CpuInfoListItem(iAdapter, BATTERY_UP_TIME_INDEX, iActivity.getString(R.string.battery_uptime_title), unknown, iListener));
			list.add(new CpuInfoListItem(iAdapter, SCREEN_ON_TIME_INDEX, iActivity.getString(R.string.screen_on_time_title), unknown, iListener));
			list.add(new CpuInfoListItem(iAdapter, TOTAL_MEMORY_INDEX, iActivity.getString(R.string.device_memory), unknown, iListener));
			list.add(new CpuInfoListItem(iAdapter, FREE_MEMORY_INDEX, iActivity.getString(R.string.device_free_memory), unknown, iListener));
			list.add(new CpuInfoListItem(iAdapter, BATTERY_LEVEL_INDEX, iActivity.getString(R.string.battery_level_title), unknown, iListener));
    		iAdapter.reload(list);
    		iStaticValuesLoaded = false;
		}
    }
	
	private void getMultiCoreInfo()
	{
		// A null result means there is no multicore row, so onPostExecute leaves that row alone.
		if (SecondCore.available()) iMultiCoreInfo = SecondCore.Mode.toString(iActivity, new SecondCore(iShellConsole).get());
		else if (MultiCore.available()) iMultiCoreInfo =  MultiCore.Mode.toString(iActivity, new MultiCore(iShellConsole).get());
		else iMultiCoreInfo = null;
	}
	
	private void getCpuProcessorsCount()
	{
		iCpuProcessorsCount = CpuProcessors.get();
	}
	
	private void getMinCpuSpeed()
	{
		iMinCpuSpeed = new CpuMinSpeed(iShellConsole).get();
		// A kernel minimum of 0 is replaced by the current setting, so onPostExecute shows the
		// plain single-speed format; getMaxCpuSpeed does the same for the maximum.
		if ((iMinKernelCpuSpeed = CpuMinSpeed.getMin()) == 0) iMinKernelCpuSpeed = iMinCpuSpeed;
	}
	
	private void getMaxCpuSpeed()
	{
		iMaxCpuSpeed = new CpuMaxSpeed(iShellConsole).get();
		if ((iMaxKernelCpuSpeed = CpuMaxSpeed.getMax()) == 0) iMaxKernelCpuSpeed = iMaxCpuSpeed;
	}
	
	private void getCurrentCpuSpeed()
	{
		CpuCurrentSpeed cpu_current_speed_calculator = new CpuCurrentSpeed(iShellConsole);
		// If the selected core reads 0, the code falls back to core 0 and changes iCpuIndex.
		// onPostExecute then sees that it differs from iOriginalCpuIndex and shows a toast.
		iCurrentCpuSpeed = cpu_current_speed_calculator.get(iCpuIndex);
		if ((iCurrentCpuSpeed == 0) && (iCpuIndex != 0))
		{
			iCpuIndex = 0;
			iCurrentCpuSpeed = cpu_current_speed_calculator.get(iCpuIndex);
		}
	}
	
	private void getCurrentGpuSpeed()
	{
		iCurrentGpuSpeed = new GpuControl(iShellConsole).getCurrentFrequency();
	}
	
	private void getCpuGovernor()
	{
		iCpuGovernor = new CpuGovernor(iShellConsole).get();
	}
	
	private void getInputOutputScheduler()
	{
		iInputOutputScheduler = new InputOutputScheduler(iShellConsole).get();
	}
	
	private void getTimes()
	{
		iUpTime = Times.getUpTime();
		iSleepTime = Times.getSleepTime();
		// Battery uptime and screen-on time are read only when battery stats are available;
		// otherwise they keep their previous values, which start at 0, so their rows stay
		// "unknown".
		if (Times.batteryStatsAvailable())
		{
			iBatteryUpTime = Times.getBatteryUpTime(iActivity);
			iScreenOnTime = Times.getScreenOnTime(iActivity);
		}
	}
	
	private void getMemory()
	{
		iDeviceMemory = Memory.getMemorySize();
		iDeviceFreeMemory = Memory.getFreeMemorySize(iActivity);
	}
	
	private void getBatteryLevel()
	{
		if (!iBatteryInitialized)
		{
			// Registering with a null receiver just returns the current sticky battery intent.
			// This is done only until the first battery data arrives; after that, values come only
			// through setBatteryStats.
			Intent intent = iActivity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (intent != null) CpuGeneralTabLoader.setBatteryStats(intent);
		}
	}
	
	@Override
	protected Void doInBackground(Void... params)
	{
		if (iShellConsole != null)
		{
			// Skipped when update_quickly is set, so a fast refresh reads at once.
			if (!iUpdateQuickly) ThreadUtilities.sleep(TAB_CONTENTS_DELAY_TIME);
			getCurrentCpuSpeed();
			getCurrentGpuSpeed();
			getBatteryLevel();
			// Static values are read only on the first run after the list was built or clear() was
			// called.
			if (!iStaticValuesLoaded)
			{
				getMultiCoreInfo();
				getCpuProcessorsCount();
				getMinCpuSpeed();
				getMaxCpuSpeed();
				getCpuGovernor();
				getInputOutputScheduler();
				getTimes();
				getMemory();
			}
		}
		return null;
	}
	
	@Override
    protected void onPostExecute(Void result)
	{
		// A cancelled task skips all UI work but still sends the end message below.
		if (!isCancelled())
		{
			TextView text;
			// A speed of 0 means no reading. In that case the text, the graph and the whole
			// current-speed layout are hidden.
			if (iCurrentCpuSpeed != 0)
			{
				text = (TextView) iView.findViewById(R.id.current_cpu_speed);
				iCpuSpeedHistoryGraph.add(iCurrentCpuSpeed);
				if (!iCpuSpeedHistoryGraph.available())
				{
					// Shown as text only when the graph is not available; the value is divided by
					// 1000 and truncated, so 1200000 becomes 1200.
					text.setText(iActivity.getString(R.string.cpu_speed, (int)(((double)iCurrentCpuSpeed)/1000)));
					iCpuSpeedHistoryGraph.hide();
				}
				text.setVisibility(iCpuSpeedHistoryGraph.available() ? View.INVISIBLE : View.VISIBLE);
			}
			else
			{
				iView.findViewById(R.id.current_cpu_speed).setVisibility(View.GONE);
				iCpuSpeedHistoryGraph.hide();
			}
			iView.findViewById(R.id.current_cpu_speed_layout).setVisibility((iCurrentCpuSpeed == 0) ? View.GONE : View.VISIBLE);
			if (iCurrentGpuSpeed != 0) ((CpuInfoListItem) iAdapter.getItem(getItemIndex(GPU_CURRENT_SPEED_INDEX))).setValue(iActivity.getString(R.string.gpu_speed, iCurrentGpuSpeed));
			// The battery row is refreshed on a full load or when setBatteryStats has flagged new
			// data; the flag is cleared so unchanged data is not written again.
			if (!iStaticValuesLoaded || iBatteryUpdated)
			{
				iBatteryUpdated = false;
				((CpuInfoListItem) iAdapter.getItem(getItemIndex(BATTERY_LEVEL_INDEX))).setValue(iActivity.getString(iIsCharging ? R.string.battery_level_value_charging : R.string.battery_level_value_not_charging, iBatteryLevel, iBatteryTemperature));
			}
			
			if (!iStaticValuesLoaded)
			{
				if (iMultiCoreInfo != null) ((CpuInfoListItem) iAdapter.getItem(getItemIndex(MULTICORE_INFO_INDEX))).setValue(iMultiCoreInfo);
				if (iCpuProcessorsCount != 0) ((CpuInfoListItem) iAdapter.getItem(getItemIndex(CPU_PROCESSORS_INDEX))).setValue(iActivity.getString((iCpuProcessorsCount == 1) ? R.string.cpu_processors_one : R.string.cpu_processors_multi, iCpuProcessorsCount));
				// If the current minimum equals the kernel minimum, one speed is shown; otherwise
				// both go into min_cpu_speed. For example, 384000 and 192000 give 384 and 192.
				if (iMinCpuSpeed != 0) ((CpuInfoListItem) iAdapter.getItem(getItemIndex(CPU_MIN_SPEED_INDEX))).setValue(iActivity.getString((iMinCpuSpeed == iMinKernelCpuSpeed) ? R.string.cpu_speed : R.string.min_cpu_speed, (int)(((double)iMinCpuSpeed)/1000), (int)(((double)iMinKernelCpuSpeed)/1000)));
				if (iMaxCpuSpeed != 0) ((CpuInfoListItem) iAdapter.getItem(getItemIndex(CPU_MAX_SPEED_INDEX))).setValue(iActivity.getString((iMaxCpuSpeed == iMaxKernelCpuSpeed) ? R.string.cpu_speed : R.string.max_cpu_speed, (int)(((double)iMaxCpuSpeed)/1000), (int)(((double)iMaxKernelCpuSpeed)/1000)));
				if (iCpuGovernor != null) ((CpuInfoListItem) iAdapter.getItem(getItemIndex(CPU_GOVERNOR_INDEX))).setValue(iCpuGovernor);
				if (iInputOutputScheduler != null) ((CpuInfoListItem) iAdapter.getItem(getItemIndex(INPUT_OUTPUT_SCHEDULER_INDEX))).setValue(iInputOutputScheduler);
				if (iUpTime != 0) ((CpuInfoListItem) iAdapter.getItem(getItemIndex(CPU_UP_TIME_INDEX))).setValue(Main.getTimeString(iActivity, iUpTime));
				// Sleep time is also shown as a percentage of uptime, clamped to 0–100; 3600 of
				// 7200 gives 50.
				if (iSleepTime != 0) ((CpuInfoListItem) iAdapter.getItem(getItemIndex(CPU_SLEEP_TIME_INDEX))).setValue(Main.getTimeString(iActivity, iSleepTime, NumberUtilities.ranged((iSleepTime * 100f) / (float) iUpTime, 0f, 100f)));
				if (iBatteryUpTime != 0) ((CpuInfoListItem) iAdapter.getItem(getItemIndex(BATTERY_UP_TIME_INDEX))).setValue(Main.getTimeString(iActivity, iBatteryUpTime));
				// A percentage is added only when battery uptime is known, so the division never
				// has a zero divisor.
				if (iScreenOnTime != 0) ((CpuInfoListItem) iAdapter.getItem(getItemIndex(SCREEN_ON_TIME_INDEX))).setValue((iBatteryUpTime != 0) ? Main.getTimeString(iActivity, iScreenOnTime, NumberUtilities.ranged((iScreenOnTime * 100f) / (float) iBatteryUpTime, 0f, 100f)) : Main.getTimeString(iActivity, iScreenOnTime));
				if (iDeviceMemory != 0) ((CpuInfoListItem) iAdapter.getItem(getItemIndex(TOTAL_MEMORY_INDEX))).setValue(iActivity.getString(R.string.memory, (iDeviceMemory / ((float) KBYTE_TO_MBYTE_DIVIDER))));
				// The free-memory percentage is computed against total memory and clamped to
				// 0–100.
				if (iDeviceFreeMemory != 0) ((CpuInfoListItem) iAdapter.getItem(getItemIndex(FREE_MEMORY_INDEX))).setValue(iActivity.getString(R.string.memory_percent, (iDeviceFreeMemory / ((float) KBYTE_TO_MBYTE_DIVIDER)), NumberUtilities.ranged((iDeviceFreeMemory * 100f) / (float) iDeviceMemory, 0f, 100f)));
				// The core selector appears only when there is more than one processor.
				iView.findViewById(R.id.cpu_selector).setVisibility((iCpuProcessorsCount > 1) ? View.VISIBLE : View.GONE);
				iView.findViewById(R.id.cpu_info_layout).setVisibility(View.VISIBLE);
				iStaticValuesLoaded = true;
			}
			((TextView) iView.findViewById(R.id.current_cpu_speed_title)).setText(iActivity.getString((iCpuProcessorsCount > 1) ? R.string.current_cpu_speed_title : R.string.current_cpu_speed_single_title, iCpuIndex));
			// Set after the fallback toast so it is shown once per fallback, not on every refresh.
			if (iCpuIndex != iOriginalCpuIndex)
			{
				iOriginalCpuIndex = iCpuIndex;
		    	Toast.makeText(iActivity, R.string.selected_core_unavailable_now, Toast.LENGTH_LONG).show();
			}
		}
        notifyEndTask();
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        notifyEndTask();
    }
	
	/**
	 * Synchronized and guarded by iEndTaskNotified, so the handler gets the message at most once
	 * even if both onPostExecute and onCancelled reach here.
	 */
	private synchronized void notifyEndTask()
	{
		if (!iEndTaskNotified)
		{
			iEndTaskNotified = true;
			iHandler.sendEmptyMessage(iEndMessageWhat);
		}
	}
	
	/**
	 * Static, so these values are shared by all loader instances and survive between runs.
	 * iCurrentCpuSpeed is per-instance and is read fresh on every run.
	 */
	private static String iMultiCoreInfo;
	private static int iCpuProcessorsCount;
	private static long iMinKernelCpuSpeed, iMinCpuSpeed;
	private static long iMaxKernelCpuSpeed, iMaxCpuSpeed;
	private long iCurrentCpuSpeed;
	private static String iCpuGovernor, iInputOutputScheduler;
	private static long iUpTime, iSleepTime, iBatteryUpTime, iScreenOnTime;
	private static long iCurrentGpuSpeed;
	private static long iDeviceMemory, iDeviceFreeMemory;  
	/**
	 * The selected core, shared across tasks; getCurrentCpuSpeed may reset it to 0.
	 */
	private static int iCpuIndex = 0;
	private static int iOriginalCpuIndex;
	private static boolean iBatteryInitialized = false;
	private static boolean iBatteryUpdated = false;
	private static int iBatteryLevel, iBatteryTemperature;
	private static boolean iIsCharging;
	private static boolean iStaticValuesLoaded = false;
	private static boolean iCpuSpeedHistoryDestroyed = false;
	private static CpuSpeedHistoryGraph iCpuSpeedHistoryGraph = null;
	
	/**
	 * Hands the shell executor to each command class; GpuControl also gets the context.
	 */
	private static void initializeObjects(ShellProcess.ShellProcessExecutor shell_executor, Context context)
	{
		CpuCurrentSpeed.initialize(shell_executor);
		CpuProcessors.initialize(shell_executor);
		CpuMinSpeed.initialize(shell_executor);
		CpuMaxSpeed.initialize(shell_executor);
		CpuGovernor.initialize(shell_executor);
		GpuControl.initialize(shell_executor, context);
		InputOutputScheduler.initialize(shell_executor);
		Memory.initialize(shell_executor);
		MultiCore.initialize(shell_executor);
		SecondCore.initialize(shell_executor);
	}
	
	/**
	 * Initializes the command classes, then always returns true.
	 */
	public static boolean available(ShellProcess.ShellProcessExecutor shell_executor, Context context)
	{
		initializeObjects(shell_executor, context);
		return true;
	}
	
	/**
	 * Makes the next task read and redisplay all the static values.
	 */
	public static void clear()
	{
		iStaticValuesLoaded = false;
	}
	
	/**
	 * Also marks the graph as destroyed, so the next onPreExecute builds a new one bound to the
	 * new view's plot.
	 */
	public static void destroyView()
	{
		iCpuSpeedHistoryDestroyed = true;
		clear();
	}
	
    public static void setBatteryStats(Intent intent)
    {
    	iBatteryUpdated = true;
		iBatteryInitialized = true;
		// Level is -1 when the intent has no level extra. Setting both flags makes the next
		// onPostExecute redraw the battery row and stops getBatteryLevel from querying again.
		iBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    	iBatteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
    	// EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 315 becomes 31.
    	iBatteryTemperature = iBatteryTemperature / 10;
    	// Any status other than charging, including a missing extra, counts as not charging.
    	iIsCharging = (intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING);
    }
	
	public static void setCpuIndex(int cpu_index)
	{
		// Both values are set together, so a user's choice never triggers the fallback toast.
		iOriginalCpuIndex = iCpuIndex = cpu_index;
	}
	
	public static int getCpuIndex()
	{
		return iCpuIndex;
	}
	
	public CpuGeneralTabLoader(Activity activity, View view, EnhancedArrayAdapter adapter, EnhancedHandler handler, int end_message_what, boolean update_quickly, boolean clear_cpu_history, CpuInfoListItem.OnCpuInfoListItemClick listener)
	{
		iActivity = activity;
		iView = view;
		iAdapter = adapter;
		iHandler = handler;
		iEndMessageWhat = end_message_what;
		// Starts false, so this instance can send its end message once.
		iEndTaskNotified = false;
		iUpdateQuickly = update_quickly;
		iClearCpuHistoryRequested = clear_cpu_history;
		iListener = listener;
	}
}
