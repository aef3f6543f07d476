/*
 * Runs the boot-time work once per start, in two asynchronous stages joined by broadcasts.
 * onStartCommand reads the delay, optionally shows a cancel notification, and posts
 * iStartupRunnable on the handler. The runnable asks Main to bring up the shared shell. The
 * resulting STATIC_VALUES_LOADED_ACTION broadcast reaches the inner receiver, which calls
 * onStaticValuesLoaded to apply settings, run scripts, maybe start MainService and stop the
 * service. The three flags order these stages so each runs at most once, and onDestroy releases
 * the handler post, the notification and the receiver whichever stage was reached.
 */
package com.briravex.cputweaks;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import com.briravex.cputweaks.ui.FolderSelectionActivity;
import com.briravex.cputweaks.ui.GeneralKernelPreferencesActivity;
import com.briravex.cputweaks.ui.tasks.StaticValuesLoader;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.NotificationUtilities;
import com.briravex.utilities.ServiceUtilities;
import com.briravex.utilities.ShellProcess;

import java.util.Collections;
import java.util.List;

/**
 * Started after boot. It waits the delay chosen by the user ("timeout-after-boot", in seconds),
 * offering a notification that cancels the start, then applies the general kernel settings, runs
 * the init.d scripts folder and starts the profiles service, each as the preferences ask.
 */
public class AutoStartService extends Service {
    public static final String ACTION_CANCEL_SERVICE_STARTUP = AutoStartService.class.getName() + ".CANCEL_SERVICE_STARTUP";
    public static final String ACTION_SERVICE_STOPPED = AutoStartService.class.getName() + ".SERVICE_STOPPED";

    public static final int NOTIFICATION_IDENTIFIER = 3003;

    /**
     * Formats to sh "folder/script": folder /data/init.d and script S01a give sh
     * "/data/init.d/S01a", and the quotes keep a name with spaces as one argument.
     */
    private static final String RUN_SCRIPT_COMMAND = "sh \"%s/%s\"";

    /**
     * iStartupScheduled makes the delay be posted once, iShellRequested is set only once the
     * runnable has asked for the shell, and iStartupDone makes the boot work run once.
     */
    private boolean iStartupScheduled, iShellRequested, iStartupDone;
    private Handler iHandler;
    private AutoStartServiceBroadcastReceiver iBroadcastReceiver;

    private final Runnable iStartupRunnable = new Runnable() {
    	public void run() {
    		// The delay is over, so the offer to cancel no longer applies.
    		removeNotification();
    		// The shared root shell is connected and the device tested; the work goes on when the
    		// result is broadcast.
    		iShellRequested = true;
    		Main.getInstance().initializeShellProcess(AutoStartService.this);
    	}
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with the unregister call in onDestroy.
        Main.getInstance().registerGlobalObjectsReferrer(this);
        iStartupScheduled = iShellRequested = iStartupDone = false;
        // Bound to the looper of the thread running onCreate, so the delayed start runs on that
        // thread.
        iHandler = new Handler();
        iBroadcastReceiver = new AutoStartServiceBroadcastReceiver(this);
        // Listening starts before any delay is posted, so the shell test result can't arrive
        // unheard.
        iBroadcastReceiver.enable();
        LogUtilities.show(this, "Class created");
    }

    @Override
    public void onDestroy() {
    	// Drops a start that is still waiting, which is how stopService cancels it.
    	iHandler.removeCallbacks(iStartupRunnable);
    	removeNotification();
    	iBroadcastReceiver.disable();
        Main.getInstance().unregisterGlobalObjectsReferrer(this);
        super.onDestroy();
    	// Sent last, once the handler, the notification and the receiver are released.
    	sendBroadcast(new Intent(ACTION_SERVICE_STOPPED));
        LogUtilities.show(this, "Class destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
    	// A second start while waiting changes nothing: the first delay goes on.
    	if (! iStartupScheduled) {
    		iStartupScheduled = true;
    		SharedPreferences preferences = ApplicationPreferences.getPreferences(this);
    		// In seconds: 30 gives a 30000 ms delay below.
    		int timeout = preferences.getInt("timeout-after-boot", ApplicationPreferences.AFTER_BOOT_INITIALIZATION_DELAY_DEFAULT);
    		LogUtilities.show(this, String.format("Start-up begins in %d seconds", timeout));
    		// A zero delay starts at once, so there is nothing to cancel and no notification is
    		// shown.
    		if ((timeout > 0) && preferences.getBoolean("cancel_startup", ApplicationPreferences.CANCEL_STARTUP_DEFAULT)) {
    			// With "cancel_startup" on, the user is offered to cancel during the wait: tapping the
    			// notification cancels the start through NotificationDispatcher.
    			NotificationUtilities.createNotification(this, NOTIFICATION_IDENTIFIER, R.string.app_name,
    											getString(R.string.startup_after_boot_notification, timeout),
    											0, R.drawable.stat_notify,
    											PendingIntent.getBroadcast(this, 0, new Intent(this, NotificationDispatcher.class).setAction(ACTION_CANCEL_SERVICE_STARTUP),
    													PendingIntent.FLAG_UPDATE_CURRENT),
    											PendingIntent.getBroadcast(this, 0, new Intent(this, NotificationDispatcher.class).setAction(NotificationDispatcher.NO_ACTION),
    													PendingIntent.FLAG_UPDATE_CURRENT), true);
    		}
    		// The long literal makes the product long, so a large number of seconds can't overflow
    		// int milliseconds.
    		iHandler.postDelayed(iStartupRunnable, timeout * 1000L);
    	}
        // If the system kills the service during the wait, it is not recreated, and the pending
        // start is lost.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    private void removeNotification() {
    	((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_IDENTIFIER);
    }

    /**
     * Runs every file of the folder, in name order, each in its own shell so that an exit in a
     * script does not end the shared shell.
     */
    private void runScripts(ShellProcess.ShellProcessExecutor shell_process_executor, String folder) {
    	// Null means the folder couldn't be listed; an empty list runs nothing.
    	List<String> scripts = FolderSelectionActivity.getChildFiles(shell_process_executor, folder);
    	if (scripts == null) LogUtilities.show(this, "Can't read the init.d scripts folder " + folder);
    	else {
    		// Plain String order compares character codes, so "S10a" comes before "S9b" and upper
    		// case before lower case.
    		Collections.sort(scripts);
    		for (String script : scripts) {
    			// A script that fails is logged, and the loop goes on with the next one.
    			boolean executed = shell_process_executor.execute(String.format(RUN_SCRIPT_COMMAND, folder, script));
    			LogUtilities.show(this, String.format("Script %s/%s %s executed", folder, script, executed ? "has been" : "can't be"));
    			// Logged whether or not execute reported success.
    			if (shell_process_executor.getErrorOutput() != null) LogUtilities.show(this, "Script error output: " + shell_process_executor.getErrorOutput());
    		}
    	}
    }

    /**
     * Results of tests that other components asked for while the delay runs are ignored.
     */
    private void onStaticValuesLoaded(boolean loaded) {
    	if (iShellRequested && (! iStartupDone)) {
    		// Set first, so a later STATIC_VALUES_LOADED_ACTION asked for by another component
    		// finds the work done and is ignored.
    		iStartupDone = true;
    		SharedPreferences preferences = ApplicationPreferences.getPreferences(this);
    		ShellProcess.ShellProcessExecutor shell_process_executor = Main.getInstance().getShellProcessExecutor();
    		// Kernel settings and scripts need a compatible device and a root shell.
    		if (loaded && Main.getInstance().isRoot() && (shell_process_executor != null)) {
    			if (preferences.getBoolean("active-general-preferences-on-boot", false)) {
    				LogUtilities.show(this, "Applying general kernel preferences");
    				GeneralKernelPreferencesActivity.applyPreferences(this, shell_process_executor);
    			}
    			String folder = preferences.getString("initd_scripts_folder", ApplicationPreferences.INITD_SCRIPTS_FOLDER_DEFAULT);
    			// A null or empty folder is skipped even when scripts are enabled.
    			if (preferences.getBoolean("enable_initd_scripts_folder", ApplicationPreferences.ENABLE_INITD_SCRIPTS_DEFAULT) && (folder != null) && (folder.length() > 0)) {
    				LogUtilities.show(this, "Running init.d scripts of " + folder);
    				runScripts(shell_process_executor, folder);
    			}
    		} else LogUtilities.show(this, "Can't apply boot settings in a non compatible device or without root permissions");
    		// The profiles service makes its own compatibility checks.
    		if (BootCompletedReceiver.runnableAutoProfilesService(this)) MainService.startService(this);
    		// Stops even when nothing could be applied; onDestroy then releases everything and
    		// broadcasts ACTION_SERVICE_STOPPED.
    		stopSelf();
    	}
    }

    public static synchronized boolean isRunning(Context context) {
        // Synchronized on the class, like startService and stopService, so these three calls never
        // overlap.
        return ServiceUtilities.isRunning(context, AutoStartService.class);
    }

    public static synchronized boolean startService(Context context) {
    	// startService returns the component name, or null when no service was found to start.
    	return (context.startService(new Intent(context, AutoStartService.class)) != null);
    }

    /**
     * Cancels a start that is still waiting, or ends one in progress. True means the service was
     * running.
     */
    public static synchronized boolean stopService(Context context) {
    	return context.stopService(new Intent(context, AutoStartService.class));
    }

    private class AutoStartServiceBroadcastReceiver extends EnhancedBroadcastReceiver {
    	public AutoStartServiceBroadcastReceiver(Context context) { super(context); }
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
    		LogUtilities.show(this, "Received event " + action);
			// The "loaded" extra defaults to false, so a broadcast without it counts as a failed
			// test.
			if (action.equals(StaticValuesLoader.STATIC_VALUES_LOADED_ACTION)) onStaticValuesLoaded(intent.getBooleanExtra("loaded", false));
        }
		public void enable() {
	    	enable(new String[]{StaticValuesLoader.STATIC_VALUES_LOADED_ACTION});
		}
    }
}
