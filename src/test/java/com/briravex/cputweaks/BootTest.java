package com.briravex.cputweaks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.briravex.cputweaks.ui.tasks.StaticValuesLoader;
import com.briravex.utilities.AlarmsReceiver;
import com.briravex.utilities.ShellProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

/** Boot, update and alarm broadcasts as Android sends them, and the delayed start-up they lead to. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
	private Main iApp;

	@Before
	public void setUp() throws Exception {
		iApp = Main.getInstance();
		// The observer list is static: the applications of earlier tests would still answer profile changes.
		Field observers = UserDataPreferences.Observers.class.getDeclaredField("iObservers");
		observers.setAccessible(true);
		((List<?>) observers.get(null)).clear();
		UserDataPreferences.Observers.addObserver(iApp, UserDataPreferences.Observers.PROFILES_CHANGED);
	}

	static void idle() throws InterruptedException {
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void waitForCompatibilityTest() throws InterruptedException {
		for (int i = 0; i < 400 && ! sent(StaticValuesLoader.STATIC_VALUES_LOADED_ACTION); i++) idle();
		assertTrue(sent(StaticValuesLoader.STATIC_VALUES_LOADED_ACTION));
		shadowOf(iApp).clearBroadcastIntents();
	}

	boolean sent(String action) {
		for (Intent intent : shadowOf(iApp).getBroadcastIntents()) if (action.equals(intent.getAction())) return true;
		return false;
	}

	void storeProfile() {
		HashMap<String, Object> profile = new HashMap<String, Object>();
		profile.put("immutable-name", 1L);
		profile.put("type", "default");
		profile.put("activeable", true);
		UserDataPreferences.ProfilePreferences.add(profile);
	}

	String startedService() {
		Intent intent = shadowOf(iApp).getNextStartedService();
		return (intent == null) ? null : intent.getComponent().getClassName();
	}

	String read(ShellProcess.ShellProcessExecutor shell, String file) {
		assertTrue(shell.execute("cat " + file));
		return shell.getStandardOutput();
	}

	@Test
	public void bootStartsTheDelayedStartUpWhichItsNotificationCancels() throws Exception {
		ApplicationPreferences.putBoolean(iApp, "active-general-preferences-on-boot", true);
		ApplicationPreferences.putBoolean(iApp, "cancel_startup", true);
		iApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		long boot = System.currentTimeMillis() - SystemClock.elapsedRealtime();
		assertEquals(boot, ApplicationPreferences.getPreferences(iApp).getLong("boot-up-time", 0), 1000);
		Intent start = shadowOf(iApp).getNextStartedService();
		assertEquals(AutoStartService.class.getName(), start.getComponent().getClassName());
		ServiceController<AutoStartService> service = Robolectric.buildService(AutoStartService.class, start).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) iApp.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(notifications).getNotification(AutoStartService.NOTIFICATION_IDENTIFIER).contentIntent.send();
		idle();
		assertEquals(AutoStartService.class.getName(), shadowOf(iApp).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertNull(shadowOf(notifications).getNotification(AutoStartService.NOTIFICATION_IDENTIFIER));
		assertTrue(sent(AutoStartService.ACTION_SERVICE_STOPPED));
	}

	/** After the delay: general kernel settings, the init.d scripts, then the profiles service. */
	@Test
	public void startUpAppliesKernelSettingsRunsScriptsAndStartsTheService() throws Exception {
		iApp.registerGlobalObjectsReferrer(this);
		iApp.initializeShellProcess(iApp);
		waitForCompatibilityTest();
		ShellProcess.ShellProcessExecutor shell = iApp.getShellProcessExecutor();
		assertTrue(shell.execute("mkdir -p /system/etc/init.d && echo 'echo 1 > /sys/kernel/fast_charge/force_fast_charge' > /system/etc/init.d/90fastcharge"));
		HashMap<String, Object> kernel = new HashMap<String, Object>();
		kernel.put("battery_life_extender", 80);
		UserDataPreferences.OtherPreferences.setGeneralKernelPreferences(kernel);
		storeProfile();
		ApplicationPreferences.putInteger(iApp, "timeout-after-boot", 5);
		ApplicationPreferences.putBoolean(iApp, "active-general-preferences-on-boot", true);
		ApplicationPreferences.putBoolean(iApp, "enable_initd_scripts_folder", true);
		ApplicationPreferences.putString(iApp, "initd_scripts_folder", "/system/etc/init.d");
		ApplicationPreferences.putBoolean(iApp, "service-enabled", true);
		assertTrue(AutoStartService.startService(iApp));
		ServiceController<AutoStartService> service = Robolectric.buildService(AutoStartService.class, shadowOf(iApp).getNextStartedService()).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals("100", read(shell, "/sys/devices/virtual/misc/batterylifeextender/charging_limit"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitForCompatibilityTest();
		assertEquals("80", read(shell, "/sys/devices/virtual/misc/batterylifeextender/charging_limit"));
		assertEquals("1", read(shell, "/sys/kernel/fast_charge/force_fast_charge"));
		assertEquals(MainService.class.getName(), startedService());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		iApp.unregisterGlobalObjectsReferrer(this);
	}

	@Test
	public void packageUpdateRestartsTheServiceOnlyWhenItIsEnabled() throws Exception {
		storeProfile();
		iApp.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		idle();
		assertNull(startedService());
		ApplicationPreferences.putBoolean(iApp, "service-enabled", true);
		iApp.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		idle();
		assertEquals(MainService.class.getName(), startedService());
	}

	@Test
	public void alarmsReachTheirObserverOnceAndATimeChangeRestartsTheService() throws Exception {
		final int[] calls = {0};
		AlarmsReceiver.AlarmReceiverObserver observer = new AlarmsReceiver.AlarmReceiverObserver() {
			public void onAlarm() { calls[0]++; }
		};
		AlarmManager alarms = (AlarmManager) iApp.getSystemService(Context.ALARM_SERVICE);
		AlarmsReceiver.schedule(iApp, observer, "test", 60000);
		assertTrue(AlarmsReceiver.hasPendingAlarms("test"));
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		idle();
		assertEquals(1, calls[0]);
		assertFalse(AlarmsReceiver.hasPendingAlarms("test"));
		// The service's alarm outlives a clock change only as a fresh service start.
		AlarmsReceiver.schedule(iApp, observer, MainService.class.getName(), 60000);
		iApp.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		idle();
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		assertEquals(MainService.class.getName(), startedService());
		assertEquals(1, calls[0]);
	}
}
