package com.briravex.cputweaks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.briravex.cputweaks.ui.tasks.StaticValuesLoader;
import com.briravex.utilities.ShellProcess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;

/**
 * MainService as Android runs it: started by intent, fed by the system broadcasts, applying
 * profiles to the phone stand-in through the app's root shell.
 */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
	private static final String GOVERNOR = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor";

	private Main iApp;
	private ServiceController<MainService> iService;

	@Before
	public void connectShell() throws Exception {
		iApp = Main.getInstance();
		iApp.registerGlobalObjectsReferrer(this);
		iApp.initializeShellProcess(iApp);
		waitForCompatibilityTest();
		shadowOf(iApp).clearBroadcastIntents();
	}

	@After
	public void stop() {
		if (iService != null) iService.destroy();
		iApp.unregisterGlobalObjectsReferrer(this);
	}

	static void idle() throws InterruptedException {
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void waitForCompatibilityTest() throws InterruptedException {
		for (int i = 0; i < 400 && ! sent(StaticValuesLoader.STATIC_VALUES_LOADED_ACTION); i++) idle();
		assertTrue(sent(StaticValuesLoader.STATIC_VALUES_LOADED_ACTION));
	}

	boolean sent(String action) {
		for (Intent intent : shadowOf(iApp).getBroadcastIntents()) if (action.equals(intent.getAction())) return true;
		return false;
	}

	/** A profile as the app stores it: the dialog's condition over the current device state, saved once. */
	HashMap<String, Object> profile(long id, String type, Object subtype, Integer priority, String governor) {
		HashMap<String, Object> data = HardwareProfile.getDeviceState(iApp, iApp.getShellProcessExecutor());
		data.put("immutable-name", id);
		data.put("type", type);
		if (subtype != null) data.put("subtype", subtype);
		if (priority != null) data.put("priority", priority);
		data.put("governor", governor);
		data.put("activeable", true);
		UserDataPreferences.ProfilePreferences.add(data);
		return data;
	}

	void start() throws Exception {
		assertTrue(MainService.startService(iApp));
		iService = Robolectric.buildService(MainService.class, shadowOf(iApp).getNextStartedService()).create().startCommand(0, 1);
		shadowOf(iApp).clearBroadcastIntents();
		waitForCompatibilityTest();
		idle();
	}

	void send(Intent intent) throws InterruptedException {
		iApp.sendBroadcast(intent);
		idle();
	}

	static Intent battery(int level, int temperature, int plugged) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
	}

	long active() {
		return ApplicationPreferences.getPreferences(iApp).getLong("active-profile", -1);
	}

	String governor() {
		ShellProcess.ShellProcessExecutor shell = iApp.getShellProcessExecutor();
		assertTrue(shell.execute("cat " + GOVERNOR));
		return shell.getStandardOutput();
	}

	@Test
	public void switchesProfilesByConditionAndRestoresTheDeviceState() throws Exception {
		ApplicationPreferences.putString(iApp, "notifications", "1");
		profile(1, "screen", "off", 5, "powersave");
		profile(2, "battery-less-than", 15, 3, "performance");
		iApp.sendStickyBroadcast(battery(10, 300, 0));
		shadowOf((PowerManager) iApp.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		start();
		// Screen off (priority 5) beats battery below 15 (priority 3).
		assertEquals(1, active());
		assertEquals("powersave", governor());
		assertNotNull(shadowOf((NotificationManager) iApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(MainService.NOTIFICATION_IDENTIFIER));
		assertTrue(sent(MainService.ACTION_ACTIVE_PROFILE_CHANGED));
		Field log = MainService.class.getDeclaredField("LOG_PATHNAME");
		log.setAccessible(true);
		assertTrue(new String(Files.readAllBytes(new File((String) log.get(null)).toPath())).contains("Profile 1 has been activated"));
		send(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(2, active());
		assertEquals("performance", governor());
		// No profile holds: the state saved before the first switch comes back.
		send(battery(80, 300, 0));
		assertEquals(0, active());
		assertEquals("ondemand", governor());
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(iApp, MainService.class);
		shadowOf((ActivityManager) iApp.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		assertTrue(MainService.stopService(iApp));
		idle();
		assertTrue(shadowOf(iService.get()).isStoppedBySelf());
	}

	/** Each condition just past and just short of its boundary, priorities, and the profiles that never hold here. */
	@Test
	public void conditionBoundariesAndPriorities() throws Exception {
		ApplicationPreferences.putString(iApp, "notifications", "2");
		profile(1, "battery-less-than", 20, 1, "powersave");
		profile(2, "temperature-higher-than", 40, 2, "conservative");
		profile(3, "connected-to", "wall-charger", 3, "performance");
		profile(4, "connected-to", "usb", 4, "interactive");
		profile(5, "voice-call", "in-progress", 6, "pegasusq");
		HashMap<String, Object> application = profile(6, "application", null, 9, "userspace");
		application.put("active-applications", iApp.getPackageName());
		UserDataPreferences.ProfilePreferences.replace(6L, application);
		profile(7, "default", null, null, "lulzactive");
		iApp.sendStickyBroadcast(battery(20, 400, 0));
		start();
		assertEquals(7, active());
		assertEquals("lulzactive", governor());
		send(battery(19, 400, 0));
		assertEquals(1, active());
		send(battery(19, 410, 0));
		assertEquals(2, active());
		// A cold battery, 9.5 degrees in tenths.
		send(battery(19, 95, 0));
		assertEquals(1, active());
		send(battery(19, 410, BatteryManager.BATTERY_PLUGGED_WIRELESS));
		assertEquals(2, active());
		send(battery(19, 410, BatteryManager.BATTERY_PLUGGED_AC));
		assertEquals(3, active());
		send(battery(19, 410, BatteryManager.BATTERY_PLUGGED_USB));
		assertEquals(4, active());
		send(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		assertEquals(5, active());
		assertEquals("pegasusq", governor());
		send(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		assertEquals(4, active());
		// Notifications set to none: neither a toast nor a status bar notification.
		assertNull(ShadowToast.getLatestToast());
		assertNull(shadowOf((NotificationManager) iApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(MainService.NOTIFICATION_IDENTIFIER));
	}

	/** Equal priorities: the first stored wins; after-boot lasts its minutes; a profile the kernel refuses is reported and changes nothing. */
	@Test
	public void tiesTimeAfterBootAndAProfileThatCannotBeApplied() throws Exception {
		profile(1, "screen", "on", 4, "conservative");
		profile(2, "battery-less-than", 50, 4, "performance");
		profile(3, "after-boot", 1, 5, "powersave");
		iApp.sendStickyBroadcast(battery(10, 300, 0));
		ApplicationPreferences.putLong(iApp, "boot-up-time", System.currentTimeMillis() - 50000);
		start();
		assertEquals(3, active());
		// A minute on, the after-boot alarm falls due and the next pass picks the screen profile.
		ApplicationPreferences.putLong(iApp, "boot-up-time", System.currentTimeMillis() - 60000);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) iApp.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		idle();
		assertEquals(1, active());
		assertEquals("conservative", governor());
		// The kernel refuses governor writes: the battery profile (now first among equals) can't be applied.
		UserDataPreferences.ProfilePreferences.remove(1L);
		assertTrue(iApp.getShellProcessExecutor().execute("rm " + GOVERNOR + " && mkdir " + GOVERNOR));
		idle();
		assertEquals(1, active());
		assertEquals(iApp.getString(R.string.cannot_automatically_activate_profile), ShadowToast.getTextOfLatestToast());
	}
}
