/*
 * Tests the main screen's profiles tab on a device reached through the app's shared root shell,
 * with the screen started already accepted by the user. Profiles are put straight into
 * ProfilePreferences before or after start, the list is read by building row views from its
 * adapter, and context menu items are picked the way a long press would offer them. Tests check
 * row titles and marks, adding a profile from the device state, the unpaid limit of three,
 * enabling and editing basics, activation with its refusals, confirmed deletion, and the service
 * switch. Each test resets the shared state first and closes the screen after.
 */
package com.briravex.cputweaks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.briravex.cputweaks.ApplicationPreferences;
import com.briravex.cputweaks.HardwareProfile;
import com.briravex.cputweaks.Main;
import com.briravex.cputweaks.MainService;
import com.briravex.cputweaks.R;
import com.briravex.cputweaks.UserDataPreferences.ProfilePreferences;
import com.briravex.cputweaks.ui.tasks.ProfilesTabLoader;
import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.jraf.android.backport.switchwidget.Switch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The profiles tab of the main screen, on the stand-in phone, started as a user accepts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityProfilesTest {
	private static final String GOVERNOR = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor";

	/**
	 * Static, so ids keep rising across the tests of one run; the pre-increment in the helpers
	 * makes the first id 1001.
	 */
	private static long iLastId = 1000;

	private ActivityController<MainActivity> iController;
	private MainActivity iActivity;

	@Before
	public void reset() throws Exception {
		MainScreenTesting.reset();
	}

	@After
	public void close() {
		MainScreenTesting.close(iController);
	}

	private void start(boolean show_profiles) throws Exception {
		iController = MainScreenTesting.startAccepted();
		iActivity = iController.get();
		if (show_profiles) MainScreenTesting.showTab(iActivity, 2);
	}

	/**
	 * Stores a minimal profile with a new id. The subtype is added only when given, and
	 * "activeable" only when edited is true, which decides whether activation is offered.
	 */
	private static long store(String type, Object subtype, boolean edited) {
		HashMap<String, Object> profile = new HashMap<String, Object>();
		profile.put("immutable-name", ++iLastId);
		profile.put("type", type);
		if (subtype != null) profile.put("subtype", subtype);
		if (edited) profile.put("activeable", true);
		ProfilePreferences.add(profile);
		return iLastId;
	}

	/** A default profile made of the device's state with the "performance" governor. */
	private long storeDeviceStateWithPerformance() {
		// Reads the live state through the shell and needs iActivity, so callers run start()
		// before this.
		HashMap<String, Object> profile = HardwareProfile.getDeviceState(iActivity, Main.getInstance().getShellProcessExecutor());
		profile.put("immutable-name", ++iLastId);
		profile.put("type", "default");
		profile.put("activeable", true);
		profile.put("governor", "performance");
		ProfilePreferences.add(profile);
		return iLastId;
	}

	private ListView list() throws Exception {
		return (ListView) MainScreenTesting.tabView(iActivity, 2).findViewById(R.id.profiles);
	}

	private View row(int position) throws Exception {
		// A null convertView makes the adapter build a fresh row from the current data rather than
		// reuse a shown one.
		return list().getAdapter().getView(position, null, list());
	}

	private static String line1(View row) {
		return ((TextView) row.findViewById(R.id.line1)).getText().toString();
	}

	/** Long-presses a row and picks an item of the context menu it opens; false when the item is disabled. */
	private boolean contextItem(int position, int item) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(iActivity);
		// The row's createContextMenu asks its chain of listeners to fill the menu, as a long
		// press does, so the activity decides which items are enabled.
		row(position).createContextMenu(menu);
		if (! menu.findItem(item).isEnabled()) return false;
		// The pick goes to the activity's own handler, as a real menu selection would.
		iActivity.onContextItemSelected(menu.findItem(item));
		MainScreenTesting.idle();
		return true;
	}

	private void confirmDeletion(int button) {
		((AlertDialog) MainScreenTesting.dialogShowing(iActivity.getString(R.string.confirm_profile_deletion))).getButton(button).performClick();
		MainScreenTesting.idle();
	}

	private static String governor() {
		ShellProcessExecutor shell = Main.getInstance().getShellProcessExecutor();
		assertTrue(shell.execute("cat " + GOVERNOR));
		return shell.getStandardOutput();
	}

	@Test
	public void listShowsTitlesTheActiveMarkAndTheEnabledBox() throws Exception {
		// An edited screen profile; it is marked active below.
		long screen = store("screen", "on", true);
		long battery = store("battery-less-than", 20, true);
		HashMap<String, Object> disabled = ProfilePreferences.get(battery);
		disabled.put("enabled", false);
		// The battery profile is stored again with "enabled" false, so its check box must start
		// unticked.
		ProfilePreferences.replace(battery, disabled);
		// Marks the screen profile active by id; that row must carry the mark and the active text.
		ApplicationPreferences.putLong(Main.getInstance(), "active-profile", screen);
		start(true);

		assertEquals(2, list().getCount());
		// The active profile is expected in row 0, ahead of the other.
		View active = row(0), other = row(1);
		assertEquals(ProfilesTabLoader.getProfileTitle(iActivity, ProfilePreferences.get(screen)), line1(active));
		// A battery-less-than profile's title includes its subtype, here 20.
		assertEquals("Battery level below 20%", line1(other));
		assertEquals(View.VISIBLE, active.findViewById(R.id.mark).getVisibility());
		assertTrue(((TextView) active.findViewById(R.id.line2)).getText().toString().endsWith(iActivity.getString(R.string.active_profile)));
		// INVISIBLE rather than GONE, so rows keep the same layout whether or not they are active.
		assertEquals(View.INVISIBLE, other.findViewById(R.id.mark).getVisibility());
		assertTrue(((CheckBox) active.findViewById(R.id.checkbox)).isChecked());
		assertFalse(((CheckBox) other.findViewById(R.id.checkbox)).isChecked());

		other.performClick();
		// Clicking a row opens the editor for that profile's id.
		assertEquals(battery, shadowOf(iActivity).getNextStartedActivityForResult().intent.getLongExtra("profile", 0));
	}

	@Test
	public void addProfileMergesTheDeviceStateAndOpensTheEditor() throws Exception {
		start(true);
		shadowOf(iActivity).clickMenuItem(R.id.add);
		ProfileBasicDataEditDialog dialog = (ProfileBasicDataEditDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Confirming the dialog unchanged creates a default profile.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainScreenTesting.idle();

		List<HashMap<String, Object>> profiles = ProfilePreferences.get();
		assertEquals(1, profiles.size());
		HashMap<String, Object> profile = profiles.get(0);
		assertEquals("default", profile.get("type"));
		// The new profile takes the device's current state: governor ondemand, frequencies 200000
		// and 1200000, stored as Long.
		assertEquals("ondemand", profile.get("governor"));
		assertEquals(200000L, profile.get("min-cpu-frequency"));
		assertEquals(1200000L, profile.get("max-cpu-frequency"));
		ShadowActivity.IntentForResult editor = shadowOf(iActivity).getNextStartedActivityForResult();
		assertEquals(ProfileEditActivity.class.getName(), editor.intent.getComponent().getClassName());
		assertEquals(profile.get("immutable-name"), editor.intent.getLongExtra("profile", 0));

		// The editor saves: the main screen offers to start the service.
		shadowOf(iActivity).receiveResult(editor.intent, Activity.RESULT_OK, new Intent().putExtra("profile", (Long) profile.get("immutable-name")));
		MainScreenTesting.idle();
		((AlertDialog) MainScreenTesting.dialogShowing(iActivity.getString(R.string.profiles_automation_reminder))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainScreenTesting.idle();
		// Accepting the reminder starts MainService.
		assertEquals(MainService.class.getName(), shadowOf(iActivity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aFourthProfileIsRefusedWhileUnpaid() throws Exception {
		store("default", null, true);
		store("screen", "on", true);
		// Three profiles reach the unpaid limit checked below.
		store("screen", "off", true);
		start(true);
		// The editor opens from the list and is left: the screen pauses, gets the result, resumes.
		row(0).performClick();
		// Pausing, giving a canceled result and resuming follows the order in which a screen
		// returns from the editor; waitForTab lets the reload finish.
		iController.pause();
		shadowOf(iActivity).receiveResult(shadowOf(iActivity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		iController.resume();
		MainScreenTesting.waitForTab(iActivity);
		assertEquals(3, list().getCount());
		shadowOf(iActivity).clickMenuItem(R.id.add);

		assertFalse(Main.getInstance().hasPayedFor());
		// The refusal text is formatted with the limit 3.
		assertNotNull(MainScreenTesting.dialogShowing(iActivity.getString(R.string.no_more_than_x_profiles_in_freeware_version, 3)));
		// The add dialog must not open, so no fourth profile can be made.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProfileBasicDataEditDialog);
		assertEquals(3, ProfilePreferences.get().size());
	}

	@Test
	public void enableAndEditBasicsAreStored() throws Exception {
		long id = store("screen", "on", true);
		start(true);

		CheckBox enabled = (CheckBox) row(0).findViewById(R.id.checkbox);
		// The box is marked pressed before the click, as during a real touch.
		enabled.setPressed(true);
		enabled.performClick();
		// The change is stored at once, without any save action.
		assertEquals(false, ProfilePreferences.get(id).get("enabled"));

		assertTrue(contextItem(0, R.id.edit_profile_basics));
		ProfileBasicDataEditDialog dialog = (ProfileBasicDataEditDialog) ShadowDialog.getLatestDialog();
		Spinner types = (Spinner) dialog.findViewById(R.id.profile_type);
		// Selects the battery type by the label the spinner shows.
		for (int i = 0; i < types.getCount(); i++) if (types.getItemAtPosition(i).equals(iActivity.getString(R.string.battery_less_profile_type))) types.setSelection(i);
		MainScreenTesting.idle();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainScreenTesting.waitForTab(iActivity);

		// Editing the basics changes the type but keeps "enabled" false.
		assertEquals("battery-less-than", ProfilePreferences.get(id).get("type"));
		assertEquals(false, ProfilePreferences.get(id).get("enabled"));
		// With no subtype given, the title shows 100%.
		assertEquals("Battery level below 100%", line1(row(0)));
	}

	@Test
	public void activateWritesTheProfileToTheDevice() throws Exception {
		start(false);
		// The shell is connected by start(false), so the device state can be read; the tab is
		// shown after storing so its list includes the profile.
		long id = storeDeviceStateWithPerformance();
		MainScreenTesting.showTab(iActivity, 2);

		assertTrue(contextItem(0, R.id.activate_profile));
		// Activation writes the governor to the device file.
		assertEquals("performance", governor());
		assertTrue(MainService.isActive(iActivity, id));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.mark).getVisibility());
	}

	@Test
	public void activationIsRefusedForUneditedOrUnwritableProfiles() throws Exception {
		// Not edited, so its activation item must be disabled.
		store("screen", "on", false);
		start(false);
		long id = storeDeviceStateWithPerformance();
		// The kernel refuses the governor file: a directory stands where the file was.
		assertTrue(Main.getInstance().getShellProcessExecutor().execute("rm " + GOVERNOR + " && mkdir " + GOVERNOR));
		MainScreenTesting.showTab(iActivity, 2);

		assertFalse(contextItem(0, R.id.activate_profile));
		// Row 1 is edited, so the item is enabled, but the write fails and the error dialog shows
		// instead.
		assertTrue(contextItem(1, R.id.activate_profile));
		assertNotNull(MainScreenTesting.dialogShowing(iActivity.getString(R.string.cannot_activate_profile)));
		assertFalse(MainService.isActive(iActivity, id));
	}

	@Test
	public void deleteOnlyAfterConfirming() throws Exception {
		store("screen", "on", true);
		long kept = store("screen", "off", true);
		start(true);

		assertTrue(contextItem(0, R.id.delete_profile));
		// Declining leaves both profiles.
		confirmDeletion(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, ProfilePreferences.get().size());

		assertTrue(contextItem(0, R.id.delete_profile));
		confirmDeletion(DialogInterface.BUTTON_POSITIVE);
		// The list reloads after deleting, so its count is read only after the wait.
		MainScreenTesting.waitForTab(iActivity);
		assertEquals(1, ProfilePreferences.get().size());
		assertNotNull(ProfilePreferences.get(kept));
		assertEquals(1, list().getCount());
	}

	@Test
	public void serviceSwitchStartsAndStopsTheService() throws Exception {
		start(true);
		// Searches the whole window, as the switch is not looked up by id.
		Switch button = findSwitch(iActivity.getWindow().getDecorView());
		assertNotNull(button);

		button.setPressed(true);
		// The first click turns the service on, stores the flag and starts MainService.
		button.performClick();
		assertTrue(ApplicationPreferences.getPreferences(iActivity).getBoolean("service-enabled", false));
		Intent started = shadowOf(iActivity).getNextStartedService();
		assertEquals(new ComponentName(iActivity, MainService.class), started.getComponent());

		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = started.getComponent();
		// Reports the service as running, so the second click stops it with a broadcast.
		shadowOf((ActivityManager) iActivity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		button.setPressed(true);
		button.performClick();
		assertFalse(ApplicationPreferences.getPreferences(iActivity).getBoolean("service-enabled", true));
		List<Intent> broadcasts = shadowOf(iActivity.getApplication()).getBroadcastIntents();
		// The stop request is the last broadcast sent.
		assertEquals(MainService.class.getName() + ".STOP_SERVICE", broadcasts.get(broadcasts.size() - 1).getAction());
	}

	/**
	 * Depth first; returns the first Switch found in child order, or null when the tree has none.
	 */
	private static Switch findSwitch(View view) {
		if (view instanceof Switch) return (Switch) view;
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				Switch found = findSwitch(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}
}
