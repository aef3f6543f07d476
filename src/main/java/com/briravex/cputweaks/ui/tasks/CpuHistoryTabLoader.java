/*
 * Reads one CPU's frequency counters through the shared shell in doInBackground, then subtracts
 * that CPU's stored baseline and the deep sleep baseline. onPostExecute fills the CPU spinner and
 * the list adapter on the UI thread. Baselines live in the application preferences as one string
 * per CPU; clearHistory writes them and showRealHistory removes them. isHistoryCleared checks only
 * the deep sleep key, because both of those methods always write or remove it together with the
 * per-CPU entries. The static CPU index is set by the screen and read at each load.
 */
package com.briravex.cputweaks.ui.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.briravex.cputweaks.ApplicationPreferences;
import com.briravex.cputweaks.Main;
import com.briravex.cputweaks.R;
import com.briravex.cputweaks.commands.CpuHistory;
import com.briravex.cputweaks.commands.CpuProcessors;
import com.briravex.cputweaks.commands.Times;
import com.briravex.cputweaks.ui.TwoLinesListItem;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.EnhancedSpinnerAdapter;
import com.briravex.utilities.ListUtilities;
import com.briravex.utilities.NumberUtilities;
import com.briravex.utilities.ShellProcess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads the CPU history tab: the time the selected CPU spent at each frequency (its kernel
 * time_in_state) plus the time in deep sleep, each with its share of the total. Frequencies never
 * used are listed apart. "Clear history" stores the current counters as a baseline that later
 * loads subtract; "show real history" drops it. The handler receives iEndMessageWhat exactly once,
 * whether the task finishes or is cancelled.
 */
public class CpuHistoryTabLoader extends AsyncTask<Void, Void, Void> {
	/**
	 * A baseline string looks like "1512000=300,384000=1200": entries are split on the comma, then
	 * each is split into frequency and time on the equals sign.
	 */
	private static final String BASELINE_ENTRIES_SEPARATOR = ",";
	private static final String BASELINE_VALUES_SEPARATOR = "=";
	
	/**
	 * The selected CPU, shared by every task and kept while the process lives.
	 */
	private static int iCpuIndex = 0;
	
	private final Activity iActivity;
	private final View iView;
	private final EnhancedArrayAdapter iAdapter;
	private final EnhancedHandler iHandler;
	private final int iEndMessageWhat;
	/**
	 * Set once the end message has been posted; read and written only inside notifyEndTask.
	 */
	private boolean iEndTaskNotified;
	private ShellProcess.ShellProcessExecutor iShellConsole;
	private int iProcessorsCount;
	/**
	 * Time per frequency after the baseline is subtracted. It stays null when there is no shell,
	 * no history file or no data for the CPU, and then no rows are listed.
	 */
	private HashMap<Long, Long> iHistory;
	private long iSleepTime;
	
	public CpuHistoryTabLoader(Activity activity, View view, EnhancedArrayAdapter adapter, EnhancedHandler handler, int end_message_what) {
		iActivity = activity;
		iView = view;
		iAdapter = adapter;
		iHandler = handler;
		iEndMessageWhat = end_message_what;
		iEndTaskNotified = false;
		iHistory = null;
	}
	
	public static int getCpuIndex() {
		return iCpuIndex;
	}
	
	public static void setCpuIndex(int cpu_index) {
		iCpuIndex = cpu_index;
	}
	
	public static boolean isHistoryCleared(Context context) {
		// clearHistory always writes this key and showRealHistory always removes it, so its
		// presence alone tells whether a baseline is active.
		return ApplicationPreferences.hasKey(context, ApplicationPreferences.SLEEP_TIME_BEFORE_CLEAR_KEY);
	}
	
	/**
	 * Stores every CPU's current counters and the deep sleep time as the new baseline. Nothing is
	 * stored without a shell.
	 */
	public static void clearHistory(Context context) {
		ShellProcess.ShellProcessExecutor shell = Main.getInstance().getShellProcessExecutor();
		if (shell != null) {
			SharedPreferences.Editor editor = ApplicationPreferences.getPreferences(context).edit();
			CpuHistory history_reader = new CpuHistory(shell);
			for (int i = 0; i < CpuProcessors.get(); i++) {
				HashMap<Long, Long> history = history_reader.get(i);
				if (history != null) {
					List<String> entries = new ArrayList<String>();
					// Each entry is written as frequency=time. The HashMap's order does not
					// matter, because loads look the values up by frequency.
					for (Long frequency : history.keySet()) entries.add(frequency + BASELINE_VALUES_SEPARATOR + history.get(frequency));
					editor.putString(ApplicationPreferences.FREQUENCIES_BEFORE_CLEAR_KEY + i, ListUtilities.getString(entries, BASELINE_ENTRIES_SEPARATOR));
				} else {
					// A CPU with no readable counters loses any older baseline, so a stale one is
					// never subtracted later.
					editor.remove(ApplicationPreferences.FREQUENCIES_BEFORE_CLEAR_KEY + i);
				}
			}
			// Stored in the same commit as the per-CPU entries, so the cleared flag and the
			// baselines are saved together.
			editor.putLong(ApplicationPreferences.SLEEP_TIME_BEFORE_CLEAR_KEY, Times.getSleepTime());
			editor.commit();
		}
	}
	
	public static void showRealHistory(Context context) {
		SharedPreferences.Editor editor = ApplicationPreferences.getPreferences(context).edit();
		// Removes the keys of CPU indices from 0 up to the current processor count.
		for (int i = 0; i < CpuProcessors.get(); i++) editor.remove(ApplicationPreferences.FREQUENCIES_BEFORE_CLEAR_KEY + i);
		editor.remove(ApplicationPreferences.SLEEP_TIME_BEFORE_CLEAR_KEY);
		editor.commit();
	}
	
	/**
	 * Counters restart at boot, so a value below its baseline is counted from zero.
	 */
	private static long sinceBaseline(long value, Long baseline) {
		// For example, value 500 against baseline 300 gives 200, but value 100 against 300 gives
		// 100. With no baseline the value is returned whole.
		return ((baseline != null) && (value >= baseline)) ? value - baseline : value;
	}
	
	@Override
	protected void onPreExecute() {
		// Taken on the UI thread before the background work starts; a null shell makes
		// doInBackground skip the read.
		iShellConsole = Main.getInstance().getShellProcessExecutor();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// Counted on every load, so the spinner can be rebuilt when the processor count differs.
		iProcessorsCount = CpuProcessors.get();
		// Without a shell or a history file the list is left empty.
		if ((iShellConsole != null) && CpuHistory.available()) {
			// Read once, so the history and its baseline belong to the same CPU even if the index
			// changes during the load.
			int cpu_index = iCpuIndex;
			HashMap<Long, Long> history = new CpuHistory(iShellConsole).get(cpu_index);
			if (history != null) {
				SharedPreferences preferences = ApplicationPreferences.getPreferences(iActivity);
				HashMap<Long, Long> baseline = new HashMap<Long, Long>();
				String stored = preferences.getString(ApplicationPreferences.FREQUENCIES_BEFORE_CLEAR_KEY + cpu_index, "");
				if (stored.length() > 0) {
					for (String entry : stored.split(BASELINE_ENTRIES_SEPARATOR)) {
						String[] values = entry.split(BASELINE_VALUES_SEPARATOR);
						// A frequency missing from the stored string gets no baseline, and its
						// time is shown in full.
						baseline.put(NumberUtilities.parseLong(values[0]), NumberUtilities.parseLong(values[1]));
					}
				}
				iHistory = new HashMap<Long, Long>();
				for (Long frequency : history.keySet()) iHistory.put(frequency, sinceBaseline(history.get(frequency), baseline.get(frequency)));
				// Null rather than 0 when the key is absent, so sinceBaseline returns the sleep
				// time unchanged.
				Long sleep_baseline = preferences.contains(ApplicationPreferences.SLEEP_TIME_BEFORE_CLEAR_KEY) ? preferences.getLong(ApplicationPreferences.SLEEP_TIME_BEFORE_CLEAR_KEY, 0) : null;
				iSleepTime = sinceBaseline(Times.getSleepTime(), sleep_baseline);
			}
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if (! isCancelled()) {
			Spinner cpu_selector = (Spinner) iView.findViewById(R.id.cpu_selector);
			// The spinner position is the CPU index, so it lists every CPU in order. It is built
			// once; later loads only keep the selection in step.
			if ((cpu_selector.getAdapter() == null) || (cpu_selector.getAdapter().getCount() != iProcessorsCount)) {
				List<String> cpus = new ArrayList<String>();
				for (int i = 0; i < iProcessorsCount; i++) cpus.add(iActivity.getString(R.string.cpu_index_title, i));
				cpu_selector.setAdapter(new EnhancedSpinnerAdapter(iActivity, cpus));
			}
			// An index at or past the current count, for example 4 when only 2 CPUs are listed,
			// leaves the spinner's selection as it is.
			if (iCpuIndex < iProcessorsCount) cpu_selector.setSelection(iCpuIndex);
			// A device with a single CPU hides the selector.
			cpu_selector.setVisibility((iProcessorsCount > 1) ? View.VISIBLE : View.GONE);
			iAdapter.clear();
			List<String> unused_frequencies = new ArrayList<String>();
			if (iHistory != null) {
				// The total includes deep sleep, so the shares of all rows add up to 100. For
				// instance, times 250 and 750 with no sleep give 25% and 75%.
				long total = iSleepTime;
				for (Long time : iHistory.values()) total += time;
				// Fastest first, then deep sleep. The share is 0 while nothing was counted.
				for (Long frequency : ListUtilities.sort(new ArrayList<Long>(iHistory.keySet()), false)) {
					// Frequencies are in kHz and shown as whole MHz, so 1512000 gives 1512.
					String speed = iActivity.getString(R.string.cpu_speed, (int) (frequency / 1000));
					long time = iHistory.get(frequency);
					if (time > 0) iAdapter.add(new TwoLinesListItem(iAdapter, speed, Main.getTimeString(iActivity, time, (total > 0) ? (time * 100f) / total : 0f), false));
					else unused_frequencies.add(speed);
				}
				// The deep sleep row is always added when history exists, even with zero time.
				iAdapter.add(new TwoLinesListItem(iAdapter, iActivity.getString(R.string.deep_sleep_title), Main.getTimeString(iActivity, iSleepTime, (total > 0) ? (iSleepTime * 100f) / total : 0f), false));
			}
			((TextView) iView.findViewById(R.id.unused_frequencies)).setText(ListUtilities.getString(unused_frequencies, ", "));
			// The unused list and its title are hidden together when every frequency has time.
			iView.findViewById(R.id.unused_frequencies).setVisibility(unused_frequencies.isEmpty() ? View.GONE : View.VISIBLE);
			iView.findViewById(R.id.unused_frequencies_title).setVisibility(unused_frequencies.isEmpty() ? View.GONE : View.VISIBLE);
		}
		// Posted even after a cancelled run; the flag keeps a later onCancelled from posting
		// again.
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
