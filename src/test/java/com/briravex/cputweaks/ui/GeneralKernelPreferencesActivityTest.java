/*
 * Tests the kernel general settings screen against device files read through the app's shared root
 * shell. Before each test it registers a receiver for the static values loaded broadcast,
 * registers itself with Main as a referrer of its global objects, starts the shell, and polls
 * until that broadcast arrives; only then does it open the activity and fetch its preference
 * fragment. Helpers tap a preference, move a dialog's seek bar and confirm, and read a file with
 * cat through the shell. One test edits three settings, applies them, and checks both the files
 * and the saved map; the other checks that the init.d folder is taken from the folder chooser's
 * result.
 */
package com.briravex.cputweaks.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.widget.SeekBar;

import com.briravex.cputweaks.ApplicationPreferences;
import com.briravex.cputweaks.Main;
import com.briravex.cputweaks.R;
import com.briravex.cputweaks.UserDataPreferences;
import com.briravex.cputweaks.ui.tasks.StaticValuesLoader;
import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

/**
 * The kernel general settings screen on the phone stand-in. As on the main screen, the shared root
 * shell is connected and the command classes find their files (the compatibility test) before
 * the screen opens from the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneralKernelPreferencesActivityTest {
	/**
	 * Charge limit file; the apply menu must write the chosen percentage here.
	 */
	private static final String CHARGE_LIMIT = "/sys/devices/virtual/misc/batterylifeextender/charging_limit";
	/**
	 * Fast charge switch file; a checked box must be written as 1.
	 */
	private static final String FAST_CHARGE = "/sys/kernel/fast_charge/force_fast_charge";
	/**
	 * Vibrator file; the chosen intensity out of 100 is written here.
	 */
	private static final String VIBRATOR = "/sys/vibrator/pwmvalue";

	/**
	 * A one-element array, because the anonymous receiver cannot assign a local boolean but can
	 * set an array element.
	 */
	private final boolean[] iLoaded = new boolean[1];
	private ActivityController<GeneralKernelPreferencesActivity> iController;
	private PreferenceFragment iFragment;

	@Before
	public void connectTheSharedShellAndOpen() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		context.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) { iLoaded[0] = true; }
		}, new IntentFilter(StaticValuesLoader.STATIC_VALUES_LOADED_ACTION));
		// The referrer is registered before the shell starts and removed in close(), in the
		// reverse order.
		Main.getInstance().registerGlobalObjectsReferrer(this);
		Main.getInstance().initializeShellProcess(context);
		// Polls at most 600 times with 50 ms sleeps, about 30 seconds. Each idle lets the main
		// looper deliver the broadcast to the receiver; without it the flag would never be set.
		for (int i = 0; (i < 600) && !iLoaded[0]; i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(iLoaded[0]);
		// The screen opens only once the loaded values exist, since its summaries are read from
		// them.
		iController = Robolectric.buildActivity(GeneralKernelPreferencesActivity.class).setup();
		shadowOf(getMainLooper()).idle();
		// The settings fragment fills android.R.id.content, so it is looked up by that container
		// id.
		iFragment = (PreferenceFragment) iController.get().getFragmentManager().findFragmentById(android.R.id.content);
	}

	@After
	public void close() {
		iController.pause().stop().destroy();
		Main.getInstance().unregisterGlobalObjectsReferrer(this);
	}

	private AlertDialog tap(String key) {
		// The click is performed against the fragment's screen, and the idle lets the dialog show
		// before it is fetched.
		iFragment.findPreference(key).performClick(iFragment.getPreferenceScreen());
		shadowOf(getMainLooper()).idle();
		// For a check box, as with force_fast_charge below, the click toggles it and the returned
		// dialog is ignored.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void choose(AlertDialog dialog, int step) {
		((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(step);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	private static String read(String pathname) {
		ShellProcessExecutor shell = Main.getInstance().getShellProcessExecutor();
		// A failed command fails the test here, so the caller gets output only from a successful
		// read.
		assertTrue(shell.execute("cat " + pathname));
		return shell.getStandardOutput();
	}

	@Test
	public void editsApplyToTheDeviceAndAreKeptOnClose() {
		// Starting summaries, formed from the values read from the device before any edit.
		assertEquals("Charging stops at 100%", iFragment.findPreference("battery_life_extender").getSummary());
		assertEquals("100 of 100", iFragment.findPreference("vibrator_intensity").getSummary());
		assertFalse(((CheckBoxPreference) iFragment.findPreference("force_fast_charge")).isChecked());

		AlertDialog dialog = tap("battery_life_extender");
		// The dialog's maximum is 50 steps, not 100; step 30 is then asserted to mean 80%.
		assertEquals(50, ((SeekBar) dialog.findViewById(R.id.seekbar)).getMax());
		choose(dialog, 30);
		assertEquals("Charging stops at 80%", iFragment.findPreference("battery_life_extender").getSummary());
		dialog = tap("vibrator_intensity");
		// The dialog takes its title from the preference.
		assertEquals(iFragment.findPreference("vibrator_intensity").getTitle(), shadowOf(dialog).getTitle());
		assertEquals(20, ((SeekBar) dialog.findViewById(R.id.seekbar)).getMax());
		choose(dialog, 9);
		assertEquals("45 of 100", iFragment.findPreference("vibrator_intensity").getSummary());
		tap("force_fast_charge");

		// The apply menu writes the edited values to the device; the three reads confirm each
		// file.
		shadowOf(iController.get()).clickMenuItem(R.id.apply_preferences_now);
		assertEquals("80", read(CHARGE_LIMIT));
		assertEquals("1", read(FAST_CHARGE));
		assertEquals("45", read(VIBRATOR));

		// Finishing the screen stores its values, as Integer and Boolean rather than text.
		iController.get().finish();
		HashMap<String, Object> saved = UserDataPreferences.OtherPreferences.getGeneralKernelPreferences();
		assertEquals(Integer.valueOf(80), saved.get("battery_life_extender"));
		assertEquals(Boolean.TRUE, saved.get("force_fast_charge"));
		assertEquals(Integer.valueOf(45), saved.get("vibrator_intensity"));
	}

	@Test
	public void initdFolderComesFromTheFolderChooser() {
		tap("enable_initd_scripts_folder");
		tap("initd_scripts_folder");
		Intent intent = shadowOf(iController.get()).getNextStartedActivity();
		assertEquals(FolderSelectionActivity.class.getName(), intent.getComponent().getClassName());
		// The folder preference has no value yet, so the chooser is given an empty start path.
		assertEquals("", intent.getStringExtra(FolderSelectionActivity.START_PATH));
		// receiveResult hands the result straight to the screen's result callback, which stores
		// the path and updates the summary.
		shadowOf(iController.get()).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra(FolderSelectionActivity.SELECTED_PATH, "/system/etc/init.d"));
		assertEquals("/system/etc/init.d", ApplicationPreferences.getPreferences(iController.get()).getString("initd_scripts_folder", null));
		assertEquals("/system/etc/init.d", iFragment.findPreference("initd_scripts_folder").getSummary());
	}
}
