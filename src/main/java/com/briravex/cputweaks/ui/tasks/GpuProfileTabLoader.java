/*
 * Each run sleeps, then reads the GPU clock through the shell captured in onPreExecute and writes
 * it into the current_gpu_speed view. onPostExecute and onCancelled both end through
 * notifyEndTask, so the handler can start the next run.
 */
package com.briravex.cputweaks.ui.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.briravex.cputweaks.Main;
import com.briravex.cputweaks.R;
import com.briravex.cputweaks.commands.GpuControl;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.ShellProcess;
import com.briravex.utilities.ThreadUtilities;

/**
 * One step of the profile editor's current GPU speed refresh: after a pause it reads the GPU
 * clock and shows it in the GPU tab. The handler starts the next step on the end message, which
 * it receives exactly once, whether the task finishes or is cancelled.
 */
public class GpuProfileTabLoader extends AsyncTask<Void, Void, Void> {
	/**
	 * The handler restarts the task as soon as it ends, so this pause sets the refresh rate.
	 */
	private static final long UPDATE_DELAY_TIME = 500;
	
	private final Activity iActivity;
	private final View iView;
	private final EnhancedHandler iHandler;
	private final int iEndMessageWhat;
	private boolean iEndTaskNotified;
	private ShellProcess.ShellProcessExecutor iShellConsole;
	/**
	 * Clock in MHz. 0 means it was not read, either because there was no shell, the task was
	 * cancelled, or the read itself gave 0.
	 */
	private long iCurrentGpuSpeed;
	
	public GpuProfileTabLoader(Activity activity, View view, EnhancedHandler handler, int end_message_what) {
		iActivity = activity;
		iView = view;
		iHandler = handler;
		iEndMessageWhat = end_message_what;
		iEndTaskNotified = false;
		iCurrentGpuSpeed = 0;
	}
	
	@Override
	protected void onPreExecute() {
		iShellConsole = Main.getInstance().getShellProcessExecutor();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// The pause comes before the read, and cancellation is checked after it, so a task
		// cancelled while sleeping does not touch the shell.
		ThreadUtilities.sleep(UPDATE_DELAY_TIME);
		if ((iShellConsole != null) && (! isCancelled())) iCurrentGpuSpeed = new GpuControl(iShellConsole).getCurrentFrequency();
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// A cancelled task leaves the view's previous text in place.
		if (! isCancelled()) {
			// The clock is already in MHz; a failed read shows as unknown.
			((TextView) iView.findViewById(R.id.current_gpu_speed)).setText((iCurrentGpuSpeed != 0) ? iActivity.getString(R.string.gpu_speed, iCurrentGpuSpeed) : iActivity.getString(R.string.unknown));
		}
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
