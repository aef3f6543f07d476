/*
 * Tests the main screen's options menu on a device reached through the app's shared root shell,
 * with the screen started already accepted by the user. Each test resets the shared state first,
 * and close() shuts the screen and clears pro ownership afterwards. Helpers click a menu item,
 * find the dialog showing a given text, press its buttons, and run shell commands, idling after
 * each action so posted work completes. The tests cover preserving and restoring the CPU state,
 * refusal of paid items while unpaid, the paid backup, restore and log export, opening the
 * settings screens, and reopening the last tab.
 */
package com.briravex.cputweaks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

import com.android.vending.billing.BillingService;
import com.briravex.cputweaks.ApplicationPreferences;
import com.briravex.cputweaks.Main;
import com.briravex.cputweaks.R;
import com.briravex.cputweaks.UserDataPreferences;
import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The options menu of the main screen, on the stand-in phone, started as a user accepts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityMenuTest {
	/**
	 * Governor file of the first CPU; tests change and read it through the shell.
	 */
	private static final String GOVERNOR = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor";
	/**
	 * Minimum frequency file of the first CPU, removed by one test to make the device state
	 * unreadable.
	 */
	private static final String MIN_SPEED = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq";

	private ActivityController<MainActivity> iController;
	private MainActivity iActivity;

	@Before
	public void reset() throws Exception {
		MainScreenTesting.reset();
	}

	@After
	public void close() {
		MainScreenTesting.close(iController);
		// Clears the pro ownership that paidBackupRestoreAndLogExport sets, so the next test
		// starts unpaid again.
		BillingService.setOwnedForTest(Main.getInstance().getPackageName() + ".pro", false);
	}

	private void start() throws Exception {
		iController = MainScreenTesting.startAccepted();
		iActivity = iController.get();
		// Forgets the screens the start opened (the permissions request).
		while (shadowOf(iActivity).getNextStartedActivity() != null);
	}

	private void click(int item) {
		shadowOf(iActivity).clickMenuItem(item);
		MainScreenTesting.idle();
	}

	private AlertDialog dialog(int text) {
		// Dialogs are found by the text they show; the assertion message is that text, so a
		// failure names the missing dialog.
		AlertDialog dialog = (AlertDialog) MainScreenTesting.dialogShowing(iActivity.getString(text));
		assertNotNull(iActivity.getString(text), dialog);
		return dialog;
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		MainScreenTesting.idle();
	}

	private static String shell(String command) {
		ShellProcessExecutor shell = Main.getInstance().getShellProcessExecutor();
		// A failed command fails the test, so callers only ever see output from a successful run.
		assertTrue(shell.execute(command));
		return shell.getStandardOutput();
	}

	@Test
	public void preservedDeviceStateIsRestored() throws Exception {
		start();
		MainScreenTesting.showTab(iActivity, 2);
		click(R.id.preserve_device_state);
		press(dialog(R.string.preserve_device_state_disclaimer), DialogInterface.BUTTON_POSITIVE);
		assertEquals(iActivity.getString(R.string.device_state_preserved), ShadowToast.getTextOfLatestToast());
		// The stored state keeps the governor the device had when preserved, ondemand.
		assertEquals("ondemand", UserDataPreferences.OtherPreferences.getPreservedDeviceState().get("governor"));

		// Both files are changed so that restoring has something to undo; afterwards the minimum
		// speed must return to its preserved value 200000.
		shell("echo performance > " + GOVERNOR + "; echo 500000 > " + MIN_SPEED);
		click(R.id.restore_preserved_device_state);
		press(dialog(R.string.restore_preserved_device_state_disclaimer), DialogInterface.BUTTON_POSITIVE);
		assertEquals(iActivity.getString(R.string.device_state_updated_by_user_request), ShadowToast.getTextOfLatestToast());
		assertEquals("ondemand", shell("cat " + GOVERNOR));
		assertEquals("200000", shell("cat " + MIN_SPEED));
	}

	@Test
	public void anUnreadableDeviceStateIsNotPreserved() throws Exception {
		start();
		MainScreenTesting.showTab(iActivity, 2);
		// With the minimum frequency file gone the state cannot be read fully, and nothing may be
		// stored.
		shell("rm " + MIN_SPEED);
		click(R.id.preserve_device_state);
		press(dialog(R.string.preserve_device_state_disclaimer), DialogInterface.BUTTON_POSITIVE);
		assertEquals(iActivity.getString(R.string.cannot_get_device_state), ShadowToast.getTextOfLatestToast());
		assertFalse(UserDataPreferences.OtherPreferences.preservedDeviceStateExists());
	}

	@Test
	public void deviceStateOnTheFlyOpensTheEditorOnProfileZero() throws Exception {
		start();
		click(R.id.set_device_state_on_the_fly);
		AlertDialog disclaimer = dialog(R.string.set_device_state_on_the_fly_disclaimer);
		((CheckBox) disclaimer.findViewById(R.id.checkbox)).setChecked(true);
		press(disclaimer, DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult editor = shadowOf(iActivity).getNextStartedActivityForResult();
		assertEquals(ProfileEditActivity.class.getName(), editor.intent.getComponent().getClassName());
		// The default -1 tells a missing extra apart from profile 0.
		assertEquals(0L, editor.intent.getLongExtra("profile", -1));

		// "Don't show again": the next time the editor opens at once.
		click(R.id.set_device_state_on_the_fly);
		assertNull(MainScreenTesting.dialogShowing(iActivity.getString(R.string.set_device_state_on_the_fly_disclaimer)));
		assertEquals(0L, shadowOf(iActivity).getNextStartedActivityForResult().intent.getLongExtra("profile", -1));
	}

	@Test
	public void paidItemsAreRefusedAndBuyingStartsTheUnpaidPurchase() throws Exception {
		// A stored default profile, made from duplicate(null), exists before the screen starts.
		HashMap<String, Object> profile = UserDataPreferences.ProfilePreferences.duplicate(null);
		profile.put("type", "default");
		UserDataPreferences.ProfilePreferences.add(profile);
		start();
		MainScreenTesting.showTab(iActivity, 2);
		// Each paid item must show the refusal; dismissing and idling clears it before the next
		// item is clicked.
		for (int item : new int[] { R.id.create_backup, R.id.restore_backup, R.id.export_logcat_to_sdcard }) {
			click(item);
			AlertDialog refused = dialog(R.string.not_allowed_in_freeware_version);
			refused.dismiss();
			MainScreenTesting.idle();
		}
		// None of the refused items may open another screen.
		assertNull(shadowOf(iActivity).getNextStartedActivity());

		click(R.id.buy_pro_version);
		press(dialog(R.string.try_before_buy), DialogInterface.BUTTON_POSITIVE);
		Intent purchase = shadowOf(iActivity).getNextStartedActivity();
		assertEquals(BillingService.ACTION_PURCHASE, purchase.getAction());
		// Starting the purchase does not by itself count as paid.
		assertFalse(Main.getInstance().hasPayedFor());
	}

	/** Paid by this test's own call: the profiles are backed up and restored, and the log is exported. */
	@Test
	public void paidBackupRestoreAndLogExport() throws Exception {
		// Marks the pro item owned for this test only; close() clears it.
		BillingService.setOwnedForTest(Main.getInstance().getPackageName() + ".pro", true);
		HashMap<String, Object> profile = UserDataPreferences.ProfilePreferences.duplicate(null);
		profile.put("type", "default");
		UserDataPreferences.ProfilePreferences.add(profile);
		start();
		MainScreenTesting.showTab(iActivity, 2);
		// The backups folder is read first because both toasts name it.
		String folder = ApplicationPreferences.getBackupsFolder(iActivity);
		click(R.id.create_backup);
		assertEquals(iActivity.getString(R.string.profiles_backup_ended, folder), ShadowToast.getTextOfLatestToast());
		// All profiles are removed, so the restore must bring the stored one back.
		UserDataPreferences.ProfilePreferences.remove();
		click(R.id.restore_backup);
		press(dialog(R.string.previous_settings_will_be_deleted_if_restore_a_backup), DialogInterface.BUTTON_POSITIVE);
		assertEquals(iActivity.getString(R.string.profiles_restore_ended, folder), ShadowToast.getTextOfLatestToast());
		assertEquals("default", UserDataPreferences.ProfilePreferences.get().get(0).get("type"));

		click(R.id.export_logcat_to_sdcard);
		press(dialog(R.string.export_logcat_to_sdcard_question), DialogInterface.BUTTON_POSITIVE);
		// The export finishes later, so the test polls for its toast; the rest of that text is the
		// log file's path.
		MainScreenTesting.waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Log written to "));
		File log = new File(ShadowToast.getTextOfLatestToast().substring("Log written to ".length()));
		// A line the app logged through android.util.Log in this run.
		assertTrue(Files.readAllLines(log.toPath()).contains("D/CPUTweaks: Main: Initialization ended"));
	}

	@Test
	public void preferencesAndKernelSettingsScreensOpen() throws Exception {
		start();
		click(R.id.application_preferences);
		assertEquals(PreferencesActivity.class.getName(), shadowOf(iActivity).getNextStartedActivity().getComponent().getClassName());
		click(R.id.kernel_general_preferences);
		assertEquals(GeneralKernelPreferencesActivity.class.getName(), shadowOf(iActivity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theLastActiveTabReopens() throws Exception {
		// With default_tab set to "-1", the screen must reopen on the tab shown last.
		ApplicationPreferences.putString(Main.getInstance(), "default_tab", "-1");
		start();
		MainScreenTesting.showTab(iActivity, 3);
		MainScreenTesting.close(iController);
		// A fresh screen is launched after the old one is closed, so the tab comes from stored
		// state.
		iController = MainScreenTesting.launch();
		iActivity = iController.get();
		assertEquals(3, iActivity.getActiveTabIndex());
	}
}
