/*
 * Robolectric tests that launch MainActivity and walk it through its start sequence (cookie
 * consent, runtime permissions, disclaimer, compatibility check), then check what the general, CPU
 * history and device info tabs show. Each test builds its activity through MainScreenTesting and
 * keeps it in iController, so the @After close tears it down. Tests change cpufreq files between
 * reads by running commands through the app's own shell with device(). The static probe caches of
 * the command classes and MainActivity's static flags are cleared before and after every test, so
 * no test depends on what another one left behind.
 */
package com.briravex.cputweaks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Process;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidplot.xy.XYSeries;
import com.briravex.cputweaks.ApplicationPreferences;
import com.briravex.cputweaks.Main;
import com.briravex.cputweaks.R;
import com.briravex.cputweaks.commands.Constants;
import com.briravex.cputweaks.commands.CpuCurrentSpeed;
import com.briravex.cputweaks.commands.CpuFrequencies;
import com.briravex.cputweaks.commands.CpuGovernor;
import com.briravex.cputweaks.commands.CpuHistory;
import com.briravex.cputweaks.commands.CpuMaxSpeed;
import com.briravex.cputweaks.commands.CpuMinSpeed;
import com.briravex.cputweaks.commands.CpuVoltages;
import com.briravex.cputweaks.ui.tasks.StaticValuesLoader;
import com.briravex.utilities.FileUtilities;
import com.briravex.utilities.MultiTouchPlot;
import com.briravex.utilities.ShellProcess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;

/**
 * The main screen from its start on the stand-in phone (stubs/device): the start gates in the
 * code's order, the general tab, the CPU history tab and the device info tab.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
	/**
	 * Per-core cpufreq directory: String.format(CPUFREQ, 0) gives
	 * "/sys/devices/system/cpu/cpu0/cpufreq/", and file names such as scaling_governor or
	 * stats/time_in_state are appended to it.
	 */
	private static final String CPUFREQ = "/sys/devices/system/cpu/cpu%d/cpufreq/";

	/**
	 * Tests that store their controller here get it destroyed in close(); MainScreenTesting.close
	 * skips a null one.
	 */
	private ActivityController<MainActivity> iController;

	@Before
	public void reset() throws Exception {
		MainScreenTesting.reset();
		// Runs after the static flags are reset, so this test's first read of the device files
		// probes them afresh instead of using values cached by an earlier test.
		forgetCpuFrequencyProbes();
	}

	@After
	public void close() throws Exception {
		MainScreenTesting.close(iController);
		// Clears the probes after close, so results probed against this test's changed device
		// files do not reach the next test.
		forgetCpuFrequencyProbes();
	}

	/**
	 * The command classes probe the device once per process; a test that removes device files
	 * makes them probe again, before and after, so no other test sees its device.
	 */
	@SuppressWarnings("unchecked")
	private static void forgetCpuFrequencyProbes() throws Exception {
		// Setting each command class's static iInitialized flag to false makes its next use probe
		// the device again.
		for (Class<?> type : new Class<?>[] { CpuFrequencies.class, CpuGovernor.class, CpuHistory.class, CpuVoltages.class, CpuMaxSpeed.class, CpuMinSpeed.class, CpuCurrentSpeed.class }) {
			MainScreenTesting.set(type, null, "iInitialized", false);
		}
		// The cached frequency and governor lists are dropped as well, so the next probe rebuilds
		// them from the files.
		MainScreenTesting.set(CpuFrequencies.class, null, "iFrequencies", null);
		MainScreenTesting.set(CpuGovernor.class, null, "iGovernors", null);
		((HashMap<String, String>) MainScreenTesting.get(Constants.class, null, "iMaps")).clear();
	}

	private static void device(String command) {
		// Runs through Main's shell executor, the same shell the app reads through, so the app
		// sees the change. The command is the assertion message, so a failing command names
		// itself.
		assertTrue(command, Main.getInstance().getShellProcessExecutor().execute(command));
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	private static void sendBatteryBroadcast() {
		// Sent as sticky so a receiver registered later still gets it. The temperature is in
		// tenths of a degree, so level 76, 315 and charging appear as "76%, 31 °C, charging".
		context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 76)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 315).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
	}

	private View tab(int index) throws Exception {
		return MainScreenTesting.tabView(iController.get(), index);
	}

	private View row(int list, int position) throws Exception {
		// Only two lists are looked up this way: cpu_info lives on tab 0, and any other list id is
		// searched on tab 1.
		ListView rows = (ListView) tab(list == R.id.cpu_info ? 0 : 1).findViewById(list);
		// Asks the adapter for a new row view instead of reading a laid-out child, so rows that
		// are off screen can be checked too.
		return rows.getAdapter().getView(position, null, rows);
	}

	private String line(int list, int position, int line) throws Exception {
		return ((TextView) row(list, position).findViewById(line)).getText().toString();
	}

	private String text(int tab, int id) throws Exception {
		return ((TextView) tab(tab).findViewById(id)).getText().toString();
	}

	private static void clickDialogButton(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		// Runs what the click posted before the test looks at the result.
		MainScreenTesting.idle();
	}

	private void waitForText(final int tab, final int id, final String expected) throws Exception {
		MainScreenTesting.waitUntil(() -> expected.equals(text(tab, id)));
	}

	private void waitForLine(final int list, final int position, final int line, final String expected) throws Exception {
		try {
			// waitUntil keeps running the looper while background loaders post, until the line
			// reads the expected text.
			MainScreenTesting.waitUntil(() -> expected.equals(line(list, position, line)));
		} catch (AssertionError e) {
			// On timeout the check is repeated as assertEquals, so the failure shows the expected
			// and actual text instead of "waited too long".
			assertEquals(expected, line(list, position, line));
		}
	}

	private XYSeries speedGraph() throws Exception {
		// The plot's first series; its Y values are positions in the ascending speed list, not
		// MHz.
		return ((MultiTouchPlot) tab(0).findViewById(R.id.cpu_speed_history)).getSeriesSet().iterator().next();
	}

	// Start gates

	@Test
	public void cancellingTheCookiesConsentLeaves() throws Exception {
		// A fresh install records the preferences version, so a later release runs its upgrade.
		assertEquals(4.1f, ApplicationPreferences.getPreferences(context()).getFloat("version", 0), 0);
		ActivityController<MainActivity> first = MainScreenTesting.launch();
		// Cancel starts no new MainActivity, so answerCookies returns null.
		assertNull(MainScreenTesting.answerCookies(first, R.id.cancel_button));
		assertTrue(first.get().isFinishing());
		// The default true proves that false was actually written when consent was refused.
		assertFalse(ApplicationPreferences.getPreferences(context()).getBoolean("cookies-consent-obtained", true));
	}

	@Test
	public void refusedPermissionsAreNotMandatorySoTheStartGoesOn() throws Exception {
		iController = MainScreenTesting.acceptCookies(MainScreenTesting.launch());
		MainScreenTesting.answerPermissions(iController, false);
		// Refusal neither kills the process nor stops the start: the disclaimer still follows.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		assertNotNull(MainScreenTesting.dialogShowing(iController.get().getString(R.string.responsability_discharge)));
	}

	@Test
	public void disclaimerNotShownAgainOnceTheUserSaysSo() throws Exception {
		iController = MainScreenTesting.acceptCookies(MainScreenTesting.launch());
		MainScreenTesting.grantPermissions(iController);
		Dialog disclaimer = MainScreenTesting.dialogShowing(iController.get().getString(R.string.responsability_discharge));
		((CheckBox) disclaimer.findViewById(R.id.checkbox)).setChecked(true);
		// The "don't show again" box is checked before accepting, so the choice is stored.
		MainScreenTesting.acceptDisclaimer(iController.get());
		MainScreenTesting.waitForTab(iController.get());
		MainScreenTesting.close(iController);
		// A new process: the consent and the permissions are kept, the disclaimer is not asked.
		MainScreenTesting.reset();
		// No acceptCookies or grantPermissions this time, because both answers persist.
		iController = MainScreenTesting.launch();
		assertNull(MainScreenTesting.dialogShowing(iController.get().getString(R.string.responsability_discharge)));
		// With the disclaimer skipped, the start reaches the tab on its own.
		MainScreenTesting.waitForTab(iController.get());
	}

	@Test
	public void exitingTheDisclaimerEndsTheApp() throws Exception {
		iController = MainScreenTesting.acceptCookies(MainScreenTesting.launch());
		MainScreenTesting.grantPermissions(iController);
		clickDialogButton(MainScreenTesting.dialogShowing(iController.get().getString(R.string.responsability_discharge)), DialogInterface.BUTTON_NEGATIVE);
		// The negative button is the exit path: it kills the process rather than only finishing
		// the activity.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void withoutCpuFrequencyFilesTheNotCompatibleDialogEndsTheApp() throws Exception {
		iController = MainScreenTesting.acceptCookies(MainScreenTesting.launch());
		MainScreenTesting.grantPermissions(iController);
		ShellProcess shell = MainScreenTesting.sharedShell();
		// The compatibility test would connect the shell itself, but it has to be connected now so
		// the files can be removed before the disclaimer starts that test.
		assertTrue(shell.connect());
		// Without cpu0's cpufreq directory the compatibility probe fails.
		device("rm -r " + String.format(CPUFREQ, 0));
		MainScreenTesting.acceptDisclaimer(iController.get());
		final String message = iController.get().getString(R.string.app_not_compatible_with_this_device);
		MainScreenTesting.waitUntil(() -> MainScreenTesting.dialogShowing(message) != null);
		assertFalse(StaticValuesLoader.isCompatible());
		// Nothing was loaded into the general list for an incompatible device.
		assertTrue(((ListView) tab(0).findViewById(R.id.cpu_info)).getAdapter().isEmpty());
		// The notice's OK button ends the app.
		clickDialogButton(MainScreenTesting.dialogShowing(message), DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void aShellWithoutRootShowsTheNoRootNotice() throws Exception {
		iController = MainScreenTesting.acceptCookies(MainScreenTesting.launch());
		MainScreenTesting.grantPermissions(iController);
		// Main's shell as the phone's plain sh (ROOT_NOT_NEEDED: the app never counts it as root).
		ShellProcess plain = new ShellProcess(context(), ShellProcess.RootMode.ROOT_NOT_NEEDED);
		Object references = MainScreenTesting.get(Main.class, Main.getInstance(), "iGlobalObjectReference");
		// Swapped by reflection before the disclaimer is accepted, so both the compatibility test
		// and the root check run on the plain shell.
		MainScreenTesting.set(references.getClass(), references, "shellProcess", plain);
		MainScreenTesting.acceptDisclaimer(iController.get());
		MainScreenTesting.waitForTab(iController.get());
		assertFalse(Main.getInstance().isRoot());
		assertNotNull(MainScreenTesting.dialogShowing(iController.get().getString(R.string.no_root_message)));
		// With no root, only the no-root notice shows; the kernel-updated notice stays away.
		assertNull(MainScreenTesting.dialogShowing(iController.get().getString(R.string.kernel_updated_advertisement)));
	}

	private Dialog kernelUpdatedNotice() {
		return MainScreenTesting.dialogShowing(iController.get().getString(R.string.kernel_updated_advertisement));
	}

	/** A new process started again past the kept consent and permissions. */
	private void restart() throws Exception {
		// The disclaimer is accepted again on each restart because its "don't show again" box was
		// never checked here.
		MainScreenTesting.close(iController);
		MainScreenTesting.reset();
		iController = MainScreenTesting.launch();
		MainScreenTesting.acceptDisclaimer(iController.get());
		MainScreenTesting.waitForTab(iController.get());
	}

	@Test
	public void aKernelChangedAcrossABootShowsTheKernelUpdatedNoticeOnce() throws Exception {
		// A first start has no stored kernel to compare with: no notice.
		iController = MainScreenTesting.startAccepted();
		assertTrue(Main.getInstance().isRoot());
		assertNull(kernelUpdatedNotice());
		// The phone boots another kernel than the stored one.
		ApplicationPreferences.getPreferences(context()).edit().putString("kernel-signature", "Linux version 3.0.15 (older)").commit();
		// Sent as the phone would after a boot; the stored signature is compared on the next
		// start.
		context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		restart();
		// The start replaces the stored signature with that of the running kernel, so the same
		// kernel does not trigger the notice again.
		assertTrue(ApplicationPreferences.getPreferences(context()).getString("kernel-signature", "").startsWith("Linux version 3.0.101-stub"));
		clickDialogButton(kernelUpdatedNotice(), DialogInterface.BUTTON_POSITIVE);
		// After the notice is dismissed, a later start with the same kernel shows nothing.
		restart();
		assertNull(kernelUpdatedNotice());
	}

	private Dialog handbookNotice() {
		// The notice text is formatted with the backups folder path, so the lookup must build the
		// same string to match.
		return MainScreenTesting.dialogShowing(iController.get().getString(R.string.app_manual_location_text, ApplicationPreferences.getBackupsFolder(context())));
	}

	@Test
	public void theHandbookIsCopiedToTheBackupsFolderOncePerVersion() throws Exception {
		iController = MainScreenTesting.startAccepted();
		String handbook = new String(context().getAssets().open("handbook.html").readAllBytes(), StandardCharsets.UTF_8);
		// The copy in the backups folder equals the bundled asset exactly.
		assertEquals(handbook, FileUtilities.readFromTextFile(ApplicationPreferences.getBackupsFolder(context()) + "/handbook.html"));
		clickDialogButton(handbookNotice(), DialogInterface.BUTTON_POSITIVE);
		restart();
		assertNull(handbookNotice());
		// An older handbook copy is replaced, and the notice shows again.
		ApplicationPreferences.putFloat(context(), ApplicationPreferences.HANDBOOK_VERSION_COPIED_TO_SDCARD_KEY, 0.5f);
		restart();
		assertNotNull(handbookNotice());
	}

	// General tab

	@Test
	public void generalTabRowsShowTheDeviceValues() throws Exception {
		// Advances elapsed time by one hour without advancing uptime, so row 8 (deep sleep) reads
		// "0d 01:00:00 (100%)" and row 7 starts at "0d 01:00:0", leaving room for a few seconds of
		// run time.
		ShadowSystemClock.simulateDeepSleep(Duration.ofHours(1));
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 426210 KiB in bytes: 426210 / 1024 is 416.2 MB, half of the 832.4 MB total in row 11, so
		// row 12 reads "416.2 MB (50%)".
		memory.availMem = 426210L * 1024;
		shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		sendBatteryBroadcast();
		iController = MainScreenTesting.startAccepted();
		assertTrue(StaticValuesLoader.isCompatible());
		// Fourteen rows in all; only the ones checked below are fixed here.
		assertEquals(14, ((ListView) tab(0).findViewById(R.id.cpu_info)).getAdapter().getCount());
		String[] expected = { "2 processors", "On when needed", "200 MHz", "1200 MHz (highest possible 1400 MHz)", "ondemand", "cfq", "160 MHz" };
		// Rows 0 to 6, in order, read the core count, hotplug mode, three speeds, the governor and
		// the I/O scheduler, plus one more speed.
		for (int i = 0; i < expected.length; i++) assertEquals(expected[i], line(R.id.cpu_info, i, R.id.line2));
		assertTrue(line(R.id.cpu_info, 7, R.id.line2).startsWith("0d 01:00:0"));
		assertEquals("0d 01:00:00 (100%)", line(R.id.cpu_info, 8, R.id.line2));
		assertEquals("832.4 MB", line(R.id.cpu_info, 11, R.id.line2));
		assertEquals("416.2 MB (50%)", line(R.id.cpu_info, 12, R.id.line2));
		assertEquals("76%, 31 °C, charging", line(R.id.cpu_info, 13, R.id.line2));
	}

	@Test
	public void speedGraphShowsTheCurrentSpeedAndATapShowsItAsText() throws Exception {
		iController = MainScreenTesting.startAccepted();
		// Before any tap, the graph is what shows the speed.
		assertEquals(View.VISIBLE, tab(0).findViewById(R.id.cpu_speed_history).getVisibility());
		XYSeries graph = speedGraph();
		// Rows of the graph are the speeds in ascending order: 800 MHz is the third.
		assertEquals(2, graph.getY(graph.size() - 1).intValue());
		// A tap swaps the graph for a text line: the text shows the speed, and the graph is
		// hidden.
		tab(0).findViewById(R.id.cpu_speed_history).performClick();
		waitForText(0, R.id.current_cpu_speed, "800 MHz");
		MainScreenTesting.waitUntil(() -> tab(0).findViewById(R.id.cpu_speed_history).getVisibility() != View.VISIBLE);
		assertEquals(View.VISIBLE, tab(0).findViewById(R.id.current_cpu_speed).getVisibility());
	}

	@Test
	public void cpuPickerShowsTheSpeedOfTheChosenCore() throws Exception {
		iController = MainScreenTesting.startAccepted();
		// Opens the core picker dialog. It is found by its "CPU 0" and "CPU 1" entries, since
		// dialogShowing matches any text view in the dialog.
		tab(0).findViewById(R.id.cpu_selector).performClick();
		MainScreenTesting.idle();
		Dialog picker = MainScreenTesting.dialogShowing("CPU 1");
		assertNotNull(MainScreenTesting.dialogShowing("CPU 0"));
		ListView cores = ((AlertDialog) picker).getListView();
		// Clicks position 1, which is core 1.
		cores.performItemClick(cores.getChildAt(1), 1, cores.getItemIdAtPosition(1));
		waitForText(0, R.id.current_cpu_speed_title, "Current speed of CPU 1");
		// Core 1 runs at 500 MHz, the second speed; the graph restarted for it.
		MainScreenTesting.waitUntil(() -> speedGraph().size() > 0);
		// Speeds ascend 200, 500, 800 MHz…, so 500 MHz is position 1.
		assertEquals(1, speedGraph().getY(speedGraph().size() - 1).intValue());
	}

	@Test
	public void refreshRereadsTheDeviceValues() throws Exception {
		iController = MainScreenTesting.startAccepted();
		// Changes cpu0's governor behind the app's back; the list keeps its old value until
		// refresh.
		device("echo performance > " + String.format(CPUFREQ, 0) + "scaling_governor");
		MainScreenTesting.clickMenuItem(iController.get(), R.id.refresh);
		// Row 4 is the governor row, which first read "ondemand".
		waitForLine(R.id.cpu_info, 4, R.id.line2, "performance");
	}

	@Test
	public void rowTapsOpenTheBatteryAndRunningServicesScreens() throws Exception {
		iController = MainScreenTesting.startAccepted();
		// Row 13 is the battery row and row 11 the memory row; each tap starts a system screen,
		// checked by action and by component class.
		row(R.id.cpu_info, 13).performClick();
		assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(iController.get()).getNextStartedActivity().getAction());
		row(R.id.cpu_info, 11).performClick();
		assertEquals("com.android.settings.RunningServices", shadowOf(iController.get()).getNextStartedActivity().getComponent().getClassName());
	}

	// CPU history tab

	@Test
	public void historyTabShowsTimeInStatePerCore() throws Exception {
		iController = MainScreenTesting.startAccepted();
		MainScreenTesting.showTab(iController.get(), 1);
		// Fastest used speed first; time_in_state counts tens of milliseconds.
		assertEquals("1200 MHz", line(R.id.cpu_history, 0, R.id.line1));
		// 5:12 is 312 seconds, which is 31200 counts of 10 ms.
		assertEquals("0d 00:05:12 (4%)", line(R.id.cpu_history, 0, R.id.line2));
		// Row 5 follows the speeds and holds deep sleep.
		assertEquals(iController.get().getString(R.string.deep_sleep_title), line(R.id.cpu_history, 5, R.id.line1));
		// 1400 MHz has no time in state, so it is listed as unused.
		assertEquals("1400 MHz", text(1, R.id.unused_frequencies));
		((Spinner) tab(1).findViewById(R.id.cpu_selector)).setSelection(1);
		// Selecting core 1 reloads the list from that core's time_in_state.
		waitForLine(R.id.cpu_history, 0, R.id.line2, "0d 00:05:22 (5%)");
	}

	@Test
	public void clearedHistoryCountsFromTheClearUntilRealHistoryIsShown() throws Exception {
		iController = MainScreenTesting.startAccepted();
		MainScreenTesting.showTab(iController.get(), 1);
		// Clearing stores the current counters as a baseline, so every speed is unused since then.
		MainScreenTesting.clickMenuItem(iController.get(), R.id.clear_history);
		MainScreenTesting.waitForTab(iController.get());
		assertEquals("1400 MHz, 1200 MHz, 1000 MHz, 800 MHz, 500 MHz, 200 MHz", text(1, R.id.unused_frequencies));
		String time_in_state = String.format(CPUFREQ, 0) + "stats/time_in_state";
		// Adds 200 counts to the 200 MHz line: 200 × 10 ms = 2 s, the only time since the clear,
		// hence "0d 00:00:02 (100%)".
		device("sed -i 's/^200000 512876$/200000 513076/' " + time_in_state);
		MainScreenTesting.clickMenuItem(iController.get(), R.id.refresh);
		waitForLine(R.id.cpu_history, 0, R.id.line2, "0d 00:00:02 (100%)");
		// Shows the raw counters again, ignoring the baseline, back to the earlier 5:12 (4%).
		MainScreenTesting.clickMenuItem(iController.get(), R.id.show_real_history);
		waitForLine(R.id.cpu_history, 0, R.id.line2, "0d 00:05:12 (4%)");
		// Once real history is shown, the menu item that asks for it is hidden.
		assertFalse(MainScreenTesting.optionsMenu(iController.get()).findItem(R.id.show_real_history).isVisible());
	}

	// Device info tab

	@Test
	public void deviceInfoTabShowsTheDevice() throws Exception {
		// Sent before the start so the sticky value is there when the battery text is built.
		sendBatteryBroadcast();
		iController = MainScreenTesting.startAccepted();
		MainScreenTesting.showTab(iController.get(), 3);
		assertTrue(text(3, R.id.processor_info).contains("Hardware: SMDK4210"));
		assertTrue(text(3, R.id.kernel_info).startsWith("Linux version 3.0.101-stub"));
		assertTrue(text(3, R.id.battery_info).contains("Charge level: 76%"));
		assertTrue(text(3, R.id.device_model).contains("SDK 35"));
	}

	// Rules the tabs rest on

	@Test
	public void countersBelowTheClearBaselineCountFromZeroAndAnOfflineCoreFallsBackToCpu0() throws Exception {
		iController = MainScreenTesting.startAccepted();
		// An offline core has no speed file: the general tab goes back to CPU 0 and says so.
		device("rm " + String.format(CPUFREQ, 1) + "scaling_cur_freq");
		iController.get().onContextItemSelected(new RoboMenuItem(-2));
		// The app reports the fallback with a toast before switching to CPU 0.
		MainScreenTesting.waitUntil(() -> ShadowToast.showedToast(iController.get().getString(R.string.selected_core_unavailable_now)));
		waitForText(0, R.id.current_cpu_speed_title, "Current speed of CPU 0");
		// After a reboot the counters restart below the stored baseline: they count from zero.
		MainScreenTesting.showTab(iController.get(), 1);
		// Sets cpu0's baseline, with 31200 counts stored for 1200 MHz.
		MainScreenTesting.clickMenuItem(iController.get(), R.id.clear_history);
		MainScreenTesting.waitForTab(iController.get());
		// Rewrites the counters with 1200 MHz at 100, below the 31200 baseline.
		device("printf '1400000 0\\n1200000 100\\n1000000 0\\n800000 0\\n500000 0\\n200000 0\\n' > " + String.format(CPUFREQ, 0) + "stats/time_in_state");
		MainScreenTesting.clickMenuItem(iController.get(), R.id.refresh);
		// A counter below its baseline counts from zero: 100 counts × 10 ms = 1 s, all of the time
		// since the clear.
		waitForLine(R.id.cpu_history, 0, R.id.line2, "0d 00:00:01 (100%)");
	}
}
