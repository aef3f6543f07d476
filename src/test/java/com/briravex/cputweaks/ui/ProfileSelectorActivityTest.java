/*
 * Tests, under Robolectric, the status-bar shortcut that MainActivity posts and the profile picker
 * of ProfileSelectorActivity. The shortcut test changes the test-only ownership in BillingService,
 * the shortcut preference and the stored profiles, then starts MainActivity again to see whether a
 * notification appears. The picker test starts the root shell through Main and stores two profiles
 * built from the device state read through it. It then clicks a row first without the shell and
 * then with it. Ownership set by a test is static, so the @After method clears it before the next
 * test.
 */
package com.briravex.cputweaks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.android.vending.billing.BillingService;
import com.briravex.cputweaks.ApplicationPreferences;
import com.briravex.cputweaks.HardwareProfile;
import com.briravex.cputweaks.Main;
import com.briravex.cputweaks.R;
import com.briravex.cputweaks.UserDataPreferences;
import com.briravex.cputweaks.ui.tasks.StaticValuesLoader;
import com.briravex.utilities.ShellProcess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ProfileSelectorActivityTest {
	/**
	 * Starts the shell through Main, then waits up to 400 rounds of 50 ms (20 s in all) for the
	 * first broadcast, which must be the static-values-loaded action.
	 */
	private void connectShell(Main app) throws InterruptedException {
		// Older broadcasts are dropped so that get(0) below is the one this start sends.
		shadowOf(app).clearBroadcastIntents();
		app.registerGlobalObjectsReferrer(this);
		app.initializeShellProcess(app);
		for (int i = 0; i < 400 && shadowOf(app).getBroadcastIntents().isEmpty(); i++) {
			Thread.sleep(50);
			// Idling the main looper runs posted work, so the loader's broadcast can be recorded;
			// sleeping alone would leave it queued.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(StaticValuesLoader.STATIC_VALUES_LOADED_ACTION, shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	/**
	 * Reads the current device state through the shell, so connectShell must have run first; the
	 * id goes under immutable-name, and a null subtype is left out of the map.
	 */
	private void storeProfile(Main app, long id, String type, Object subtype, String governor) {
		HashMap<String, Object> data = HardwareProfile.getDeviceState(app, app.getShellProcessExecutor());
		data.put("immutable-name", id);
		data.put("type", type);
		if (subtype != null) data.put("subtype", subtype);
		data.put("governor", governor);
		data.put("activeable", true);
		UserDataPreferences.ProfilePreferences.add(data);
	}

	@After
	public void unpaid() {
		// The billing stub keeps owned products in a static set, so without this a paid state
		// would carry over into the next test.
		BillingService.setOwnedForTest(Main.getInstance().getPackageName() + ".pro", false);
	}

	/** Each start of the main screen posts the shortcut while ticked, with profiles, and still paid. */
	@Test
	public void statusBarShortcutFollowsThePreferenceTheProfilesAndThePurchase() {
		Main app = Main.getInstance();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Paid and ticked, but no profile is stored yet, so this first start must post nothing.
		BillingService.setOwnedForTest(app.getPackageName() + ".pro", true);
		ApplicationPreferences.putBoolean(app, "add-status-bar-shortcut", true);
		Robolectric.buildActivity(MainActivity.class).create();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		HashMap<String, Object> profile = new HashMap<String, Object>();
		profile.put("immutable-name", 1L);
		profile.put("type", "default");
		profile.put("activeable", true);
		UserDataPreferences.ProfilePreferences.add(profile);
		// With one profile stored, the next start posts a notification whose content intent opens
		// ProfileSelectorActivity.
		Robolectric.buildActivity(MainActivity.class).create();
		Notification shortcut = shadowOf(notifications).getAllNotifications().get(0);
		Intent opened = shadowOf(shortcut.contentIntent).getSavedIntent();
		assertEquals(ProfileSelectorActivity.class.getName(), opened.getComponent().getClassName());
		// No longer paid, and the paid answer kept from before has expired.
		unpaid();
		// Sets the last check to 172 800 000 ms (two days) before now.
		ApplicationPreferences.putLong(app, "last-license-verification-time", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
		Robolectric.buildActivity(MainActivity.class).create();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void listsTheProfilesAndActivatesThePickedOne() throws Exception {
		Main app = Main.getInstance();
		connectShell(app);
		storeProfile(app, 1, "default", null, "conservative");
		storeProfile(app, 2, "screen", "off", "powersave");
		// The referrer is unregistered before the activity opens, so the first click below runs
		// without the shell; connectShell registers it again later.
		app.unregisterGlobalObjectsReferrer(this);
		ProfileSelectorActivity activity = Robolectric.buildActivity(ProfileSelectorActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list);
		assertEquals(2, list.getCount());
		assertEquals(activity.getString(R.string.profile_selector_title), activity.getTitle().toString());
		// Without the root shell the pick fails and the list stays open.
		shadowOf(list).performItemClick(1);
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.cannot_activate_profile), ShadowToast.getTextOfLatestToast());
		connectShell(app);
		shadowOf(list).performItemClick(1);
		assertTrue(activity.isFinishing());
		// The active profile is saved by its immutable-name, 2, and reading the governor file back
		// through the shell shows that powersave was written.
		assertEquals(2, ApplicationPreferences.getPreferences(app).getLong("active-profile", 0));
		ShellProcess.ShellProcessExecutor shell = app.getShellProcessExecutor();
		assertTrue(shell.execute("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor"));
		assertEquals("powersave", shell.getStandardOutput());
		assertEquals(activity.getString(R.string.profile_activated_due_to_user_request), ShadowToast.getTextOfLatestToast());
		app.unregisterGlobalObjectsReferrer(this);
	}
}
