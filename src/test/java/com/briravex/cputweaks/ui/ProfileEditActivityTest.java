/*
 * Runs the profile editor activity against a shell session that the application opens, checking
 * each tab, the options menu and what gets saved or applied. connectShell waits for the static
 * values loader's broadcast and asserts compatibility. It then clears the stored profiles and
 * resets two static disclaimer flags, so every test sees the disclaimers again. disconnectShell
 * destroys any editor still alive and unregisters the test. open() starts the editor for an id,
 * tab() selects an action bar tab and reads its page from the editor's iTabViews array, and menu()
 * and select() build and fire the options menu by hand. Several helpers read private fields by
 * reflection, so renaming those fields breaks these tests.
 */
package com.briravex.cputweaks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import org.jraf.android.backport.switchwidget.Switch;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.briravex.cputweaks.Main;
import com.briravex.cputweaks.R;
import com.briravex.cputweaks.UserDataPreferences;
import com.briravex.cputweaks.ApplicationPreferences;
import com.briravex.cputweaks.ui.tasks.StaticValuesLoader;
import com.briravex.dialogs.FixedIntegerSelectionDialog;
import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

/**
 * The profile editor as MainActivity opens it (extra "profile": a stored id, or 0 for the device
 * state), over the stand-in phone, behind the shared root shell the compatibility test connects.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditActivityTest {
	/**
	 * The first core's cpufreq directory in sysfs, read back through the shell to see what a save
	 * applied.
	 */
	private static final String CPU = "/sys/devices/system/cpu/cpu0/cpufreq/";
	private ActivityController<ProfileEditActivity> iController;

	@Before
	public void connectShell() throws Exception {
		// A one-element array, so that the anonymous receiver can set it.
		final boolean[] loaded = { false };
		Main.getInstance().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) { loaded[0] = true; }
		}, new IntentFilter(StaticValuesLoader.STATIC_VALUES_LOADED_ACTION));
		// Registered before the shell starts; disconnectShell unregisters it after each test.
		Main.getInstance().registerGlobalObjectsReferrer(this);
		Main.getInstance().initializeShellProcess(Main.getInstance());
		// Waits up to 400 idles of at least 20 ms each, about 8 s, for the broadcast; the
		// assertion below fails if compatibility was never reached.
		for (int i = 0; (i < 400) && (! loaded[0]); i++) idle();
		assertTrue(StaticValuesLoader.isCompatible());
		UserDataPreferences.ProfilePreferences.remove();
		// These flags are static, so once one test sets them they would hide the disclaimers for
		// every later test; because they are static, setBoolean is passed null instead of an
		// instance.
		for (String flag : new String[] { "iChargerVoltagesDisclaimerShowed", "iGpuMinMaxSpeedsAvailabilityDisclaimerShowed" }) {
			Field field = ProfileEditActivity.class.getDeclaredField(flag);
			field.setAccessible(true);
			field.setBoolean(null, false);
		}
	}

	@After
	public void disconnectShell() {
		// A test may already have destroyed the editor itself, so the editor is checked before
		// being destroyed again.
		if ((iController != null) && (! iController.get().isDestroyed())) iController.pause().stop().destroy();
		Main.getInstance().unregisterGlobalObjectsReferrer(this);
	}

	/**
	 * The sleep gives background threads time to post their results; the idle then runs whatever
	 * is queued on the main looper. Callers repeat this when work spans several round trips.
	 */
	static void idle() throws InterruptedException {
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object object, String name) throws Exception {
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(object);
			} catch (NoSuchFieldException e) {}
		}
		throw new NoSuchFieldException(name);
	}

	private ProfileEditActivity open(long id) throws Exception {
		// The id is put as a Long extra.
		iController = Robolectric.buildActivity(ProfileEditActivity.class,
				new Intent(Main.getInstance(), ProfileEditActivity.class).putExtra("profile", Long.valueOf(id))).setup();
		// Ten idles give the editor's loaders time to fill the first page.
		for (int i = 0; i < 10; i++) idle();
		return iController.get();
	}

	private View tab(ProfileEditActivity activity, int position, int index) throws Exception {
		// position selects the action bar tab and index selects the slot in iTabViews; every test
		// passes the same number for both.
		activity.getSupportActionBar().setSelectedNavigationItem(position);
		for (int i = 0; i < 10; i++) idle();
		return ((View[]) field(activity, "iTabViews"))[index];
	}

	private MenuBuilder menu(ProfileEditActivity activity) {
		// Each call rebuilds the menu through onCreateOptionsMenu, so item visibility reflects the
		// editor's state at that moment.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	private void select(ProfileEditActivity activity, int id) throws Exception {
		// Only the item id is set; the group, order and title are left empty.
		activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, id, 0, 0, ""));
		idle();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String message() {
		// Reads the description text of the latest dialog, whatever class that dialog is.
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.description);
	}

	/** A tap on the action bar's tweak switch of the active tab. */
	private Switch press(ProfileEditActivity activity) {
		Switch tweak = (Switch) menu(activity).findItem(R.id.switch_button).getActionView();
		// The switch is marked pressed before its state flips, as a real tap would leave it.
		tweak.setPressed(true);
		tweak.setChecked(! tweak.isChecked());
		return tweak;
	}

	private static String device(String command) {
		// Runs a single command on the application's shell executor and returns its standard
		// output, such as the contents of a sysfs file.
		ShellProcessExecutor shell = Main.getInstance().getShellProcessExecutor();
		shell.execute(command);
		return shell.getStandardOutput();
	}

	private static long store(Object... pairs) {
		HashMap<String, Object> profile = UserDataPreferences.ProfilePreferences.duplicate(null);
		profile.put("type", "default");
		// Pairs alternate key and value, and an odd count throws ArrayIndexOutOfBoundsException.
		// Because type is set to default first, a pair can override it.
		for (int i = 0; i < pairs.length; i += 2) profile.put((String) pairs[i], pairs[i + 1]);
		UserDataPreferences.ProfilePreferences.add(profile);
		// add() sets immutable-name, which is returned as the id that open() expects.
		return (Long) profile.get("immutable-name");
	}

	private static ListAdapter list(View tab) {
		return ((ListView) tab.findViewById(R.id.list)).getAdapter();
	}

	private static View row(View tab, int position) {
		ListView list = (ListView) tab.findViewById(R.id.list);
		// Builds a fresh row view for the position without a convert view, so it reflects the
		// adapter's current data.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void cpuTabShowsTheDeviceChoicesAndWarnsOfIncompatibleGovernors() throws Exception {
		open(0);
		// A rotation builds the editor again from its saved state.
		iController.recreate();
		// Ten idles let the recreated editor restore its state before the first tab is read.
		for (int i = 0; i < 10; i++) idle();
		ProfileEditActivity activity = iController.get();
		View view = tab(activity, 0, 0);
		assertEquals("ondemand", ((Spinner) view.findViewById(R.id.cpu_governor)).getSelectedItem());
		assertNotNull(((Spinner) view.findViewById(R.id.io_scheduler)).getSelectedItem());
		assertEquals(activity.getString(R.string.second_core_title), text(view, R.id.multicore_title));
		SeekBar max = (SeekBar) view.findViewById(R.id.max_cpu_speed);
		// A maximum progress of 5 means six selectable speeds, positions 0 to 5.
		assertEquals(5, max.getMax());
		assertEquals(View.VISIBLE, view.findViewById(R.id.max_cpu_speed_when_screen_off_layout).getVisibility());
		// The minimum pushes both maximums up with it.
		((SeekBar) view.findViewById(R.id.min_cpu_speed)).setProgress(5);
		// Setting the minimum to 5 drags the maximum, and the screen-off maximum below, up to 5
		// with it.
		assertEquals(5, max.getProgress());
		assertEquals(5, ((SeekBar) view.findViewById(R.id.max_cpu_speed_when_screen_off)).getProgress());
		Spinner governors = (Spinner) view.findViewById(R.id.cpu_governor);
		for (int i = 0; i < governors.getCount(); i++) if ("pegasusq".equals(governors.getItemAtPosition(i))) governors.setSelection(i);
		idle();
		// With pegasusq selected, save shows a warning dialog instead.
		select(activity, R.id.save);
		String message = message();
		assertTrue(message, message.contains("pegasusq") && message.contains("lulzactiveq"));
	}

	@Test
	public void savingTheDeviceStateAppliesItToTheDevice() throws Exception {
		ProfileEditActivity activity = open(0);
		View view = tab(activity, 0, 0);
		((SeekBar) view.findViewById(R.id.max_cpu_speed)).setProgress(3);
		assertTrue(menu(activity).findItem(R.id.save).isVisible());
		select(activity, R.id.save);
		// A save on the device state returns RESULT_OK and closes the editor.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		assertEquals("1000000", device("cat " + CPU + "scaling_max_freq"));
	}

	@Test
	public void voltagesTabRaisesAndLowersAllVoltagesUpToTheLimits() throws Exception {
		ProfileEditActivity activity = open(0);
		View view = tab(activity, 1, 1);
		// One voltage row per CPU speed, six in all, from 1400 at row 0 downwards.
		assertEquals(6, list(view).getCount());
		assertEquals(activity.getString(R.string.cpu_speed, 1400), text(row(view, 0), R.id.title));
		// The regulator's limits are 800..1500 mV.
		for (int i = 0; (i < 50) && menu(activity).findItem(R.id.increase_voltages).isVisible(); i++) select(activity, R.id.increase_voltages);
		// Every row stops at the 1500 limit, and the increase item hides once no voltage can rise;
		// the cap of 50 ends the loop if it never hides.
		assertEquals(activity.getString(R.string.cpu_voltage, 1500), text(row(view, 0), R.id.voltage_text));
		assertEquals(activity.getString(R.string.cpu_voltage, 1500), text(row(view, 5), R.id.voltage_text));
		assertTrue(menu(activity).findItem(R.id.decrease_voltages).isVisible());
		// Lowering works the same way down to the 800 limit.
		for (int i = 0; (i < 50) && menu(activity).findItem(R.id.decrease_voltages).isVisible(); i++) select(activity, R.id.decrease_voltages);
		assertEquals(activity.getString(R.string.cpu_voltage, 800), text(row(view, 0), R.id.voltage_text));
		assertTrue(menu(activity).findItem(R.id.increase_voltages).isVisible());
	}

	@Test
	public void gpuTabShowsStepsSetsMaxSpeedAndHelps() throws Exception {
		ProfileEditActivity activity = open(0);
		View view = tab(activity, 2, 2);
		// Opening the GPU tab first shows a notice that only the steps between the minimum and
		// maximum speeds can be used.
		assertEquals(activity.getString(R.string.only_steps_between_min_and_max_frequencies_are_usable), message());
		// The min/max speeds row, then one row per step (160, 267, 350 MHz).
		assertEquals(4, list(view).getCount());
		// Raising the minimum GPU speed to the top raises the maximum with it.
		View limits = row(view, 0);
		SeekBar min = (SeekBar) limits.findViewById(R.id.min_frequency);
		min.setProgress(min.getMax());
		// Moving the minimum speed to the top pushes the maximum speed up to the same position.
		assertEquals(min.getMax(), ((SeekBar) limits.findViewById(R.id.max_frequency)).getProgress());
		// Row 3 is the top step, 350 MHz.
		View step = row(view, 3);
		assertEquals(activity.getString(R.string.gpu_speed, 350), text(step, R.id.frequency_text));
		assertEquals(activity.getString(R.string.gpu_voltage, 1100), text(step, R.id.voltage_text));
		assertEquals(View.VISIBLE, step.findViewById(R.id.time_layout).getVisibility());
		assertEquals(View.VISIBLE, step.findViewById(R.id.down_threshold_layout).getVisibility());
		// The top step has a time and a down threshold but no up threshold, because there is no
		// step above it.
		assertEquals(View.GONE, step.findViewById(R.id.up_threshold_layout).getVisibility());

		assertTrue(menu(activity).findItem(R.id.set_max_gpu_speed).isVisible());
		// The item opens a FixedIntegerSelectionDialog whose choice is saved as
		// max-user-defined-gpu-frequency in the application preferences; its top position stores
		// 800.
		select(activity, R.id.set_max_gpu_speed);
		FixedIntegerSelectionDialog dialog = (FixedIntegerSelectionDialog) ShadowDialog.getLatestDialog();
		SeekBar seekbar = (SeekBar) dialog.findViewById(R.id.seekbar);
		seekbar.setProgress(seekbar.getMax());
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(800, ApplicationPreferences.getPreferences(activity).getInt("max-user-defined-gpu-frequency", 0));

		select(activity, R.id.help);
		String help = message();
		// The help text includes the step time and up-threshold explanations.
		assertTrue(help, help.contains(activity.getString(R.string.gpu_step_times_help)) && help.contains(activity.getString(R.string.gpu_step_up_threshold_help)));
	}

	@Test
	public void chargerTabListsTheCurrentsAfterItsDisclaimer() throws Exception {
		ProfileEditActivity activity = open(0);
		View view = tab(activity, 3, 3);
		// The charger tab shows its disclaimer on first open.
		assertEquals(activity.getString(R.string.charger_disclaimer), message());
		assertEquals(3, list(view).getCount());
		List<String> rows = new ArrayList<String>();
		// Each row is joined as title and value, so the check does not depend on row order.
		for (int i = 0; i < 3; i++) rows.add(text(row(view, i), R.id.title) + " " + text(row(view, i), R.id.value_text));
		assertTrue(rows.toString(), rows.contains("AC " + activity.getString(R.string.charger_current, 650)));
	}

	@Test
	public void advancedTabEditsGovernorAndMaliParametersAndTheirSwitches() throws Exception {
		// A stored profile with the ondemand governor, so that governor's parameters are listed.
		long id = store("governor", "ondemand");
		ProfileEditActivity activity = open(id);
		View view = tab(activity, 4, 4);
		// The loader may run more than once (the governor spinner reports its selection late).
		Object handler = field(activity, "iHandler");
		// Waits, up to 200 idles, until the list has items and the handler holds no pending
		// advanced-tab loader.
		for (int i = 0; (i < 200) && ((list(view).getCount() == 0) || (field(handler, "iAdvancedProfileTabLoader") != null)); i++) idle();
		int governor_title = -1, parameter = -1, mali = -1;
		// Positions are found by item key rather than fixed, since the list mixes section titles
		// with parameters.
		for (int i = 0; i < list(view).getCount(); i++) {
			Object item = list(view).getItem(i);
			if ((item instanceof AdvancedConfigurableParametersTitle) && ((AdvancedConfigurableParametersTitle) item).getKey().equals("governor-parameters-activation-disabled")) governor_title = i;
			if ((item instanceof AdvancedConfigurableParameter) && ((AdvancedConfigurableParameter) item).getKey().equals("up_threshold")) parameter = i;
			if ((item instanceof AdvancedConfigurableParameter) && ((AdvancedConfigurableParameter) item).getKey().equals("mali_dvfs_utilization")) mali = i;
		}
		assertTrue(governor_title >= 0 && parameter >= 0 && mali >= 0);
		View up_threshold = row(view, parameter);
		up_threshold.findViewById(R.id.info).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AdvancedParameterShowInfoDialog);
		((EditText) up_threshold.findViewById(R.id.value)).setText("77");
		((EditText) row(view, mali).findViewById(R.id.value)).setText("30");
		((CompoundButton) row(view, governor_title).findViewById(R.id.value)).setChecked(false);
		// The unchecked title switch is saved as its key being true, and the edited values as
		// text.
		select(activity, R.id.save);

		HashMap<String, Object> profile = UserDataPreferences.ProfilePreferences.get(id);
		assertEquals(Boolean.TRUE, profile.get("governor-parameters-activation-disabled"));
		assertEquals("30", profile.get("mali_dvfs_utilization"));
		// Governor parameters are kept as name=value text under the governor's own key.
		assertTrue((String) profile.get("governor-ondemand"), ((String) profile.get("governor-ondemand")).contains("up_threshold=77"));
	}

	@Test
	public void tweakSwitchRevertAndSaveOfAStoredProfile() throws Exception {
		// The stored maximum of 1200000 should survive, because the CPU edits below are reverted.
		long id = store("governor", "ondemand", "max-cpu-frequency", Long.valueOf(1200000));
		ProfileEditActivity activity = open(id);
		// CPU edits, reverted on the GPU tab, stay reverted when the CPU page is rebuilt.
		View cpu = tab(activity, 0, 0);
		((SeekBar) cpu.findViewById(R.id.max_cpu_speed)).setProgress(5);
		Spinner governors = (Spinner) cpu.findViewById(R.id.cpu_governor);
		for (int i = 0; i < governors.getCount(); i++) if ("interactive".equals(governors.getItemAtPosition(i))) governors.setSelection(i);
		// Switching to the GPU tab, where the switch and revert items are tested.
		tab(activity, 2, 2);
		// Nothing draws here, so the pager's scroll is ended by hand; that drops the CPU page.
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pager.computeScroll();
		pager.computeScroll();
		// The GPU switch starts on, and pressing it turns the GPU off, which makes revert
		// available.
		assertTrue(menu(activity).findItem(R.id.switch_button).isVisible());
		assertFalse(press(activity).isChecked());
		assertTrue(menu(activity).findItem(R.id.revert_to_saved).isVisible());
		// Revert restores the stored state, switching the GPU back on, and hides itself. The next
		// press turns it off again, which is why gpu-activation-disabled is saved as true.
		select(activity, R.id.revert_to_saved);
		assertFalse(menu(activity).findItem(R.id.revert_to_saved).isVisible());
		assertFalse(press(activity).isChecked());
		// Back on the CPU page, which was rebuilt after the pager dropped it, before saving.
		tab(activity, 0, 0);
		select(activity, R.id.save);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result intent carries the saved profile's id.
		assertEquals(id, shadowOf(activity).getResultIntent().getLongExtra("profile", 0));
		HashMap<String, Object> profile = UserDataPreferences.ProfilePreferences.get(id);
		assertEquals(Boolean.TRUE, profile.get("gpu-activation-disabled"));
		assertEquals(Boolean.TRUE, profile.get("activeable"));
		assertEquals("ondemand", profile.get("governor"));
		// The stored governor and maximum show that the CPU edits were reverted rather than saved.
		assertEquals(Long.valueOf(1200000), profile.get("max-cpu-frequency"));
	}

	/** Save drops other governors' parameters but keeps the selected one's and both switches. */
	@Test
	public void saveKeepsTheSelectedGovernorParametersAndTheSwitchesAndResetsTheActiveProfile() throws Exception {
		// Parameters are stored for two governors while only ondemand is selected, with both
		// parameter switches off.
		long id = store("governor", "ondemand", "governor-conservative", "freq_step=5", "governor-ondemand", "up_threshold=70",
				"governor-parameters-activation-disabled", Boolean.TRUE, "mali-parameters-activation-is-disabled", Boolean.TRUE);
		// This profile is marked as the active one, to check that a save resets it.
		ApplicationPreferences.putLong(Main.getInstance(), "active-profile", id);
		ProfileEditActivity activity = open(id);
		// Never saved yet: save is offered at once, revert only after an edit.
		assertTrue(menu(activity).findItem(R.id.save).isVisible());
		assertFalse(menu(activity).findItem(R.id.revert_to_saved).isVisible());
		select(activity, R.id.save);

		HashMap<String, Object> profile = UserDataPreferences.ProfilePreferences.get(id);
		// The unselected governor's parameters are dropped on save.
		assertFalse(profile.containsKey("governor-conservative"));
		assertEquals("up_threshold=70", profile.get("governor-ondemand"));
		assertEquals(Boolean.TRUE, profile.get("governor-parameters-activation-disabled"));
		assertEquals(Boolean.TRUE, profile.get("mali-parameters-activation-is-disabled"));
		// The saved profile is not enabled, all four support flags are true, and the active
		// profile is reset to 0.
		assertEquals(Boolean.FALSE, profile.get("enabled"));
		for (String key : new String[] { "cpu-voltage-support", "gpu-support", "charger-support", "activeable" }) assertEquals(key, Boolean.TRUE, profile.get(key));
		assertEquals(0, ApplicationPreferences.getPreferences(activity).getLong("active-profile", -1));
	}

	/** Stored voltages outside the limits or off the step grid are snapped into them. */
	@Test
	public void storedVoltagesSnapToTheStepsWithinTheLimits() throws Exception {
		// 2000 lies above the upper limit, 1262 falls between steps and 100 lies below the lower
		// limit.
		ProfileEditActivity activity = open(store("cpu-voltage-support", Boolean.TRUE, "cpu-voltage-1400000", Integer.valueOf(2000),
				"cpu-voltage-1200000", Integer.valueOf(1262), "cpu-voltage-200000", Integer.valueOf(100)));
		View view = tab(activity, 1, 1);
		// 2000 is clamped to 1500, 1262 moves onto 1250 and 100 is raised to 800.
		assertEquals(activity.getString(R.string.cpu_voltage, 1500), text(row(view, 0), R.id.voltage_text));
		assertEquals(activity.getString(R.string.cpu_voltage, 1250), text(row(view, 1), R.id.voltage_text));
		assertEquals(activity.getString(R.string.cpu_voltage, 800), text(row(view, 5), R.id.voltage_text));
		// Rows without a stored value take the device's.
		assertEquals(activity.getString(R.string.cpu_voltage, 1175), text(row(view, 2), R.id.voltage_text));
	}

	/** With the min/max speeds row at position 0, thresholds still move the neighbouring steps. */
	@Test
	public void gpuThresholdsMoveTheNeighbourStepsBehindTheMinMaxRow() throws Exception {
		ProfileEditActivity activity = open(0);
		View view = tab(activity, 2, 2);
		View low = row(view, 1), middle = row(view, 2), high = row(view, 3);
		((SeekBar) middle.findViewById(R.id.down_threshold)).setProgress(95);
		assertEquals(95, ((SeekBar) low.findViewById(R.id.up_threshold)).getProgress());
		((SeekBar) middle.findViewById(R.id.up_threshold)).setProgress(50);
		assertEquals(50, ((SeekBar) high.findViewById(R.id.down_threshold)).getProgress());
		assertEquals(activity.getString(R.string.integer_percent, 50), text(high, R.id.down_threshold_text));
	}

	/** No profile, or no device state to edit: an error that closes the editor. */
	@Test
	public void editorClosesWithAnErrorWhenTheProfileOrTheDeviceCannotBeRead() throws Exception {
		// setUp removed every profile, so no profile with this id exists.
		ProfileEditActivity activity = open(12345);
		assertEquals(activity.getString(R.string.profile_doesnt_exists), message());
		// Dismissing the error finishes the editor.
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		assertTrue(activity.isFinishing());
		// Done here as disconnectShell would, so that the second open starts clean;
		// disconnectShell then skips this controller's destroyed editor.
		iController.pause().stop().destroy();
		Main.getInstance().unregisterGlobalObjectsReferrer(this);
		activity = open(0);
		// Reading the device state fails here, the editor reports the error, and the result stays
		// RESULT_CANCELED.
		assertEquals(activity.getString(R.string.cannot_get_device_state), message());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
