/*
 * Edits one tuning profile across up to five tabs (CPU, CPU voltages, GPU, charger voltages and
 * advanced), or edits the live device state directly when the profile id in the intent is zero.
 * initialize() builds one map of starting values, either a stored profile with device readings
 * filling the keys it lacks, or the device state alone; each tab controller keeps its own initial
 * and user-selected copies of its settings. Switch flags and advanced parameter strings changed by
 * the user wait in two maps until save. Saving merges everything into the starting map, then
 * stores the profile or applies it at once, and returns RESULT_OK. A static handler, bound only
 * between onResume and onPause, runs one background loader at a time per kind to refresh the CPU,
 * GPU and advanced tabs.
 */
package com.briravex.cputweaks.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.briravex.cputweaks.ApplicationPreferences;
import com.briravex.cputweaks.HardwareProfile;
import com.briravex.cputweaks.InAppPurchaseObserver;
import com.briravex.cputweaks.Main;
import com.briravex.cputweaks.MainService;
import com.briravex.cputweaks.R;
import com.briravex.cputweaks.UserDataPreferences;
import com.briravex.cputweaks.commands.ChargerVoltages;
import com.briravex.cputweaks.commands.CpuFrequencies;
import com.briravex.cputweaks.commands.CpuGovernor;
import com.briravex.cputweaks.commands.CpuMaxSpeed;
import com.briravex.cputweaks.commands.CpuProcessors;
import com.briravex.cputweaks.commands.CpuVoltages;
import com.briravex.cputweaks.commands.GpuControl;
import com.briravex.cputweaks.commands.InputOutputScheduler;
import com.briravex.cputweaks.commands.MultiCore;
import com.briravex.cputweaks.commands.SecondCore;
import com.briravex.cputweaks.ui.tasks.AdvancedProfileTabLoader;
import com.briravex.cputweaks.ui.tasks.CpuProfileTabLoader;
import com.briravex.cputweaks.ui.tasks.GpuProfileTabLoader;
import com.briravex.cputweaks.ui.tasks.ProfilesTabLoader;
import com.briravex.dialogs.FixedIntegerSelectionDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.EnhancedSpinnerAdapter;
import com.briravex.utilities.ListUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.NumberUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jraf.android.backport.switchwidget.Switch;

public class ProfileEditActivity extends SherlockFragmentActivity implements CompoundButton.OnCheckedChangeListener {
	/**
	 * Intent extra key holding the long profile id; the same key carries the id back in the result
	 * intent when a stored profile is saved.
	 */
	public static final String PROFILE = "profile";
	/**
	 * Profile id meaning "edit the current device state" rather than a stored profile; also the
	 * fallback when the extra is read.
	 */
	public static final long ON_THE_FLY_PROFILE_EDITION_ID = 0;
	
	/**
	 * Logical tab indexes, fixed whatever the device supports; a visible tab position can be lower
	 * than its index when earlier optional tabs are hidden, so positions go through
	 * getLogicalTabIndex before being compared with these.
	 */
	private static final int CPU_TAB_INDEX = 0;
    private static final int VOLTAGES_TAB_INDEX = 1;
    private static final int GPU_TAB_INDEX = 2;
    private static final int CHARGER_VOLTAGES_TAB_INDEX = 3;
    private static final int ADVANCED_TAB_INDEX = 4;
    private static final int UNKNOWN_TAB_INDEX = -1;
    /**
     * Sizes the per-tab view and availability arrays and is the tab count before hidden tabs are
     * subtracted.
     */
    private static final int VIEWS_COUNT = 5;
    
	/**
	 * Shared by every instance of this activity; setActivity and unsetActivity decide which
	 * instance it currently serves, and loaders only run while one is bound.
	 */
	private static ProfileEditActivityHandler iHandler = new ProfileEditActivityHandler();
	/**
	 * Static, so each disclaimer appears at most once while the class stays loaded, on top of the
	 * "don't show again" preference checked when it is shown.
	 */
	private static boolean iChargerVoltagesDisclaimerShowed = false;
	private static boolean iGpuMinMaxSpeedsAvailabilityDisclaimerShowed = false;
	
	/**
	 * Null until initialize() succeeds; holds the profile being edited plus device readings, and
	 * _saveProfileData writes the merged result back into this same map before storing or applying
	 * it.
	 */
	private HashMap<String, Object> iInitialProfileValues = null;
	/**
	 * Governor currently picked on the CPU tab; the advanced tab loads, saves and explains
	 * parameters for this governor only.
	 */
	private String iSelectedCpuGovernor;
	/**
	 * Indexed by logical tab index; an entry stays null until that tab's fragment builds its view,
	 * and the handler skips tabs whose view is still null.
	 */
	private View iTabViews[];
	/**
	 * Starts all true; onCreate turns off only the voltages, GPU and charger entries, so the CPU
	 * and advanced tabs are always present.
	 */
	private Boolean iTabViewsAvailability[];
	/**
	 * Pending advanced-tab strings keyed by profile key, such as governor-<name>; compared with
	 * the starting map to detect changes and merged into it on save.
	 */
	private HashMap<String, String> iUpdatedStringParameters;
	/**
	 * Pending switch states stored as "disabled" flags, the inverse of the switch position, keyed
	 * by the profile key they will overwrite.
	 */
	private HashMap<String, Boolean> iUpdatedBooleanParameters;
	private TabsAdapter iTabsAdapter;
	private CpuTabController iCpuTabController;
	private VoltagesTabController iVoltagesTabController;
	private GpuTabController iGpuTabController;
	private ChargerVoltagesTabController iChargerVoltagesTabController;
	private AdvancedTabController iAdvancedTabController;
	private ProfileEditActivityBroadcastReceiver iBroadcastReceiver;
	/**
	 * Set only at the end of a successful initialize(); the options menu, isChanged and binding of
	 * the handler all wait for it.
	 */
	private boolean iInitialized;
	
	@Override
	protected void onCreate(Bundle saved_instance_state) {
		// Passes the tabs container layout; the pager and the ad view looked up later in this
		// method are found in it.
		ApplicationPreferences.ThemePreferences.setTheme(this, R.layout.tabs_container);
		// The tab fragments are inner classes the fragment manager can't build again from a saved
		// state, so the tabs are always made anew.
		super.onCreate(null);
		// Paired with the unregister call in onDestroy.
		Main.getInstance().registerGlobalObjectsReferrer(this);
		iSelectedCpuGovernor = null;
		iTabViews = new View[VIEWS_COUNT];
		iTabViewsAvailability = new Boolean[VIEWS_COUNT];
		// Every tab starts available; the optional ones are switched off below when their hardware
		// check fails.
		for (int i=0;i<VIEWS_COUNT;i++) {
			iTabViews[i] = null;
			iTabViewsAvailability[i] = true;
		}
		iUpdatedStringParameters = new HashMap<String, String>();
		iUpdatedBooleanParameters = new HashMap<String, Boolean>();
		iInitialized = false;
		
		ActionBar action_bar = getSupportActionBar();
		action_bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// From API 23 the two-argument getDrawable is used with no theme; older releases use the
		// one-argument form.
		if (Build.VERSION.SDK_INT < 23) action_bar.setBackgroundDrawable(getResources().getDrawable(ApplicationPreferences.ThemePreferences.getResourceFromTheme(this, R.attr.action_bar_background)));
		else action_bar.setBackgroundDrawable(getResources().getDrawable(ApplicationPreferences.ThemePreferences.getResourceFromTheme(this, R.attr.action_bar_background), null));
		
		// The adapter installs itself on the pager and listens to it, so pages and action bar tabs
		// stay in step from here on.
		iTabsAdapter = new TabsAdapter(this, (ViewPager)findViewById(R.id.pager));
		// Tabs must be added in logical index order, CPU first and advanced last, because
		// getLogicalTabIndex maps positions to indexes by walking the indexes in that order and
		// skipping hidden ones.
		iTabsAdapter.addTab(action_bar.newTab().setText(getString(R.string.cpu_tab_title).toUpperCase()));
		// The voltages tab lists a voltage for each CPU frequency, so it needs both the frequency
		// list and the voltage control.
		if (CpuFrequencies.available() && CpuVoltages.available()) iTabsAdapter.addTab(action_bar.newTab().setText(getString(R.string.voltages_tab_title).toUpperCase()));
		else iTabViewsAvailability[VOLTAGES_TAB_INDEX] = false;
		if (GpuControl.available()) iTabsAdapter.addTab(action_bar.newTab().setText(getString(R.string.gpu_tab_title).toUpperCase()));
		else iTabViewsAvailability[GPU_TAB_INDEX] = false;
		if (ChargerVoltages.available()) iTabsAdapter.addTab(action_bar.newTab().setText(getString(R.string.charger_tab_title).toUpperCase()));
		else iTabViewsAvailability[CHARGER_VOLTAGES_TAB_INDEX] = false;
		iTabsAdapter.addTab(action_bar.newTab().setText(getString(R.string.advanced_tweaks).toUpperCase()));
		// Position 0 is always the CPU tab, since it is never hidden.
		action_bar.setSelectedNavigationItem(CPU_TAB_INDEX);
		action_bar.setDisplayHomeAsUpEnabled(true);
		
		iBroadcastReceiver = new ProfileEditActivityBroadcastReceiver(this);
		
		// Leaving without saving reports a cancel; only _saveProfileData replaces this with
		// RESULT_OK.
		setResult(Activity.RESULT_CANCELED);

		setAdsVisibility();
		
		LogUtilities.show(this, "Class created");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// destroyAds ignores any failure, so teardown continues even if the ad view cannot be
		// destroyed.
		destroyAds();
		Main.getInstance().unregisterGlobalObjectsReferrer(this);
		LogUtilities.show(this, "Class destroyed");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The receiver also refreshes ad visibility when enabled, catching purchase changes made
		// while paused.
		iBroadcastReceiver.enable();
		// Retried on each resume until it succeeds; when it fails an error dialog is already
		// finishing the activity.
		if (! iInitialized) initialize();
		// The handler is bound only once starting values and controllers exist, so its loaders
		// never reach a missing controller.
		if (iInitialized) iHandler.setActivity(this);
	}
	
	@Override
	protected void onPause() {
		// Unbinding cancels running loaders and drops queued update messages, so no tab refresh
		// runs while paused.
		iBroadcastReceiver.disable();
		iHandler.unsetActivity(this);
		super.onPause();
	}
	@Override
	public synchronized void onCheckedChanged(CompoundButton button, boolean is_checked) {
		int active_tab_index = getLogicalActiveTabIndex();
		if (button.isPressed()) {
			switch(active_tab_index) {
				case VOLTAGES_TAB_INDEX:
					iUpdatedBooleanParameters.put("cpu-voltage-activation-disabled", (! is_checked));
					break;
				case GPU_TAB_INDEX:
					iUpdatedBooleanParameters.put("gpu-activation-disabled", (! is_checked));
					break;
				case CHARGER_VOLTAGES_TAB_INDEX:
					iUpdatedBooleanParameters.put("charger-activation-disabled", (! is_checked));
					break;
			}
			// Save and revert visibility depend on the flag just recorded.
			invalidateOptionsMenu();
		} else setSwitchState((Switch)button, active_tab_index);
	}
	
	/**
	 * Called each time the menu is built, because the switch view is created again with the menu,
	 * so the listener is attached here every time. The state is the pending flag if any, else the
	 * profile's flag, else enabled.
	 */
	public void setSwitchState(Switch switch_button, int active_tab_index) {
		switch_button.setOnCheckedChangeListener(this);
		boolean check_enabled = true;
		switch (active_tab_index) {
			case VOLTAGES_TAB_INDEX:
				if (iUpdatedBooleanParameters.containsKey("cpu-voltage-activation-disabled")) check_enabled = ! iUpdatedBooleanParameters.get("cpu-voltage-activation-disabled").booleanValue();
				else if (iInitialProfileValues.containsKey("cpu-voltage-activation-disabled")) check_enabled = ! ((Boolean)iInitialProfileValues.get("cpu-voltage-activation-disabled")).booleanValue();
				break;
			case GPU_TAB_INDEX:
				if (iUpdatedBooleanParameters.containsKey("gpu-activation-disabled")) check_enabled = ! iUpdatedBooleanParameters.get("gpu-activation-disabled").booleanValue();
				else if (iInitialProfileValues.containsKey("gpu-activation-disabled")) check_enabled = ! ((Boolean)iInitialProfileValues.get("gpu-activation-disabled")).booleanValue();
				break;
			case CHARGER_VOLTAGES_TAB_INDEX:
				if (iUpdatedBooleanParameters.containsKey("charger-activation-disabled")) check_enabled = ! iUpdatedBooleanParameters.get("charger-activation-disabled").booleanValue();
				else if (iInitialProfileValues.containsKey("charger-activation-disabled")) check_enabled = ! ((Boolean)iInitialProfileValues.get("charger-activation-disabled")).booleanValue();
				break;
		}
		// Only touches the switch when it differs; setPressed(false) first makes the resulting
		// onCheckedChanged take the non-press path, which calls back here, finds the state already
		// matching and stops.
		if (switch_button.isChecked() != check_enabled) {
			switch_button.setPressed(false);
			switch_button.setChecked(check_enabled);
		}
	}
	
	/**
	 * Tells whether the switch flags or advanced strings differ from the starting values. A flag
	 * missing from the starting map counts as not disabled, so a pending false on a missing key is
	 * no change while a pending true is. A string counts as changed when its key is new or its
	 * value differs; a value edited back to the original is not a change.
	 */
	private boolean areTweakTypesAvailabilityUpdated() {
		for (String key : iUpdatedBooleanParameters.keySet()) {
			boolean original_type_is_disabled = false;
			if (iInitialProfileValues.containsKey(key)) original_type_is_disabled = ((Boolean)iInitialProfileValues.get(key)).booleanValue();
			if (iUpdatedBooleanParameters.get(key).booleanValue() ^ original_type_is_disabled) return true;
		}
		for (String key : iUpdatedStringParameters.keySet()) {
			if (! iInitialProfileValues.containsKey(key)) return true;
			if (! iUpdatedStringParameters.get(key).equals(iInitialProfileValues.get(key))) return true;
		}
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int position = getLogicalActiveTabIndex();
		getSupportMenuInflater().inflate(R.menu.edit_profile_activity, menu);
		// Before initialize() succeeds the items keep the visibility given in the menu layout.
		if (iInitialized) {
			// Only the voltages, GPU and charger tabs have an on/off switch.
			if ((position != CPU_TAB_INDEX) && (position != ADVANCED_TAB_INDEX)) {
				menu.findItem(R.id.switch_button).setVisible(true);
				setSwitchState((Switch)menu.findItem(R.id.switch_button).getActionView(), position);
			} else menu.findItem(R.id.switch_button).setVisible(false);
			
			// Save uses the broad test, which also counts a never-saved stored profile; revert
			// needs a real edit, so a fresh profile shows save but not revert.
			menu.findItem(R.id.save).setVisible(isChanged(false));
			menu.findItem(R.id.revert_to_saved).setVisible(isChanged(true));

			if (position == VOLTAGES_TAB_INDEX) {
	    		menu.findItem(R.id.help).setVisible(false);
				menu.findItem(R.id.set_max_gpu_speed).setVisible(false);
	    		// The raise and lower buttons hide once every row is at its limit.
	    		menu.findItem(R.id.increase_voltages).setVisible(! iVoltagesTabController.isInMaximum());
	    		menu.findItem(R.id.decrease_voltages).setVisible(! iVoltagesTabController.isInMinimum());
			} else if (position == GPU_TAB_INDEX) {
	    		menu.findItem(R.id.help).setVisible(true);
				// Shown only while the GPU frequency table has an entry above the current
				// calculated maximum.
				menu.findItem(R.id.set_max_gpu_speed).setVisible(isMaxGpuSpeedUpdateable());
	    		menu.findItem(R.id.increase_voltages).setVisible(! iGpuTabController.isInMaximum());
	    		menu.findItem(R.id.decrease_voltages).setVisible(! iGpuTabController.isInMinimum());
			} else {
				menu.findItem(R.id.help).setVisible(false);
				menu.findItem(R.id.set_max_gpu_speed).setVisible(false);
	    		menu.findItem(R.id.increase_voltages).setVisible(false);
	    		menu.findItem(R.id.decrease_voltages).setVisible(false);
			}
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		switch (menuitem.getItemId()) {
			case R.id.save:
				saveProfileData();
				break;
			case R.id.revert_to_saved:
				revertToSaved();
				break;
        	case R.id.increase_voltages:
        		// These items are visible only on the voltages and GPU tabs, so anything other
        		// than the voltages tab here is the GPU tab.
        		if (getLogicalActiveTabIndex() == VOLTAGES_TAB_INDEX) iVoltagesTabController.increaseVoltages(CpuVoltages.getStepSize());
        		else iGpuTabController.increaseVoltages(GpuControl.getVoltagesStepSize());
        		break;
        	case R.id.decrease_voltages:
	    		// Lowering reuses increaseVoltages with a negative step.
	    		if (getLogicalActiveTabIndex() == VOLTAGES_TAB_INDEX) iVoltagesTabController.increaseVoltages(-CpuVoltages.getStepSize());
        		else iGpuTabController.increaseVoltages(-GpuControl.getVoltagesStepSize());
        		break;
			case R.id.set_max_gpu_speed:
				setMaxGpuSpeed();
				break;
			case R.id.help:
				showGpuStepsHelp();
				break;
			default:
				// Any other item, including the home/up button, follows the back path so unsaved
				// changes are still confirmed.
				onBackPressed();
				break;				
		}
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// A never-saved stored profile counts as changed here, so leaving it always asks first.
		if (isChanged(false)) {
			boolean is_on_the_fly_assignment = false;
			// The device-state map has no immutable-name key, which is how on-the-fly editing is
			// told apart from a stored profile.
			if (! iInitialProfileValues.containsKey("immutable-name")) is_on_the_fly_assignment = true;
			ShowMessageDialog dialog = new ShowMessageDialog(this, getString(is_on_the_fly_assignment ? R.string.confirm_device_state_change_on_the_fly_message : R.string.profile_changed_warning_message));
			dialog.setTitle(R.string.warning_title);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(is_on_the_fly_assignment ? R.string.accept_button : R.string.save_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					saveProfileData();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(is_on_the_fly_assignment ? R.string.cancel_button : R.string.dont_save_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Declining removes a stored profile that was never saved and then closes the
					// editor.
					deleteProfileDataIfEmpty();
				}
			});
			// Only stored profiles get a third button; it has no listener, so it just closes the
			// dialog and editing goes on.
			if (! is_on_the_fly_assignment) {
				dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel_button), (DialogInterface.OnClickListener)null);
			}
			dialog.show();
		} else finish();
	}

	/**
	 * Reached from the CPU spinner, including selections made while its view is set up; the
	 * advanced tab then reloads its list for the new governor.
	 */
	private void onCpuGovernorChanged(String governor) {
		iSelectedCpuGovernor = governor;
		if ((iTabViewsAvailability[ADVANCED_TAB_INDEX]) && (iAdvancedTabController != null)) iAdvancedTabController.onCpuGovernorChanged();
	}
	
	private void showGpuStepsHelp() {
		// Lists one help line per GPU step field; the timing line appears only when the device
		// supports step times.
		String help_text = getString(R.string.gpu_step_help) + "\n\n";
		help_text += "- " + getString(R.string.gpu_step_speed_help) + "\n";
		help_text += "- " + getString(R.string.gpu_step_voltage_help) + "\n";
		if (GpuControl.isTimesSupported()) help_text += "- " + getString(R.string.gpu_step_times_help) + "\n";
		help_text += "- " + getString(R.string.gpu_step_down_threshold_help) + "\n";
		help_text += "- " + getString(R.string.gpu_step_up_threshold_help) + "\n";
		ShowMessageDialog dialog = new ShowMessageDialog(this, help_text);
		dialog.setTitle(R.string.info_title);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener)null);
		dialog.show();
	}
	
	/**
	 * Stops at the first table frequency above the current calculated maximum; if none is higher,
	 * raising the limit is pointless and the menu item stays hidden.
	 */
	private boolean isMaxGpuSpeedUpdateable() {
		boolean is_updateable = false;
		int max_calculated_gpu_frequency = GpuControl.getMaxCalculatedFrequency();
		for (int i=0;(i<GpuControl.MALI400_AVAILABLE_FREQUENCIES.length) && (! is_updateable);i++) {
			if (GpuControl.MALI400_AVAILABLE_FREQUENCIES[i] > max_calculated_gpu_frequency) is_updateable = true;
		}
		return is_updateable;
	}
	
	private void setMaxGpuSpeed() {
		// Offers the current maximum and every higher table frequency. With a table of 100, 200
		// and 300 and a current maximum of 200, the choices are 200 and 300; with a maximum of 300
		// only one choice remains and no dialog appears.
		List<Integer> frequencies = new ArrayList<Integer>();
		int max_calculated_gpu_frequency = GpuControl.getMaxCalculatedFrequency();
		for (int i=0;i<GpuControl.MALI400_AVAILABLE_FREQUENCIES.length;i++) {
			if (GpuControl.MALI400_AVAILABLE_FREQUENCIES[i] >= max_calculated_gpu_frequency) frequencies.add(Integer.valueOf(GpuControl.MALI400_AVAILABLE_FREQUENCIES[i]));
		}
		if (frequencies.size() > 1) {
			// Preselects the stored user limit, 0 when none was set before.
			FixedIntegerSelectionDialog dialog = new FixedIntegerSelectionDialog(this, getString(R.string.set_max_gpu_speed), getString(R.string.set_max_gpu_frequency_disclaimer), getString(R.string.gpu_speed), frequencies, ApplicationPreferences.getPreferences(this).getInt("max-user-defined-gpu-frequency", 0));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Stores the pick as a preference, then has each GPU step row reload the
					// frequencies it offers.
					ApplicationPreferences.putInteger(getBaseContext(), "max-user-defined-gpu-frequency", ((FixedIntegerSelectionDialog)dialog).getProgress());
					iGpuTabController.reloadFrequencies();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener)null);
			dialog.show();
		}
	}
	
	/**
	 * Closing this dialog in any way finishes the activity, since there is nothing to edit.
	 */
	private void showErrorMessageDialog(String message) {
		ShowMessageDialog dialog = new ShowMessageDialog(this, message);
		dialog.setTitle(R.string.error_title);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener)null);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}
	
	private void showProfileUnexistsMessage() {
		showErrorMessageDialog(getString(R.string.profile_doesnt_exists));
	}
	
	private void showCantGetDeviceStateMessage() {
		showErrorMessageDialog(getString(R.string.cannot_get_device_state));
	}

	private void initialize() {
		// Device readings come from the shell executor and may be null; on-the-fly editing cannot
		// go on without them, while a stored profile can.
		HashMap<String, Object> device_data = HardwareProfile.getDeviceState(this, Main.getInstance().getShellProcessExecutor());
		if (getIntent().hasExtra(PROFILE)) {
			long immutable_name = getIntent().getLongExtra(PROFILE, ON_THE_FLY_PROFILE_EDITION_ID);
			// On-the-fly editing uses the device state itself as the profile; marking it
			// activeable keeps isChanged(false) from treating it as a never-saved profile.
			if (immutable_name == ON_THE_FLY_PROFILE_EDITION_ID) {
				if (device_data != null) {
					iInitialProfileValues = device_data;
					iInitialProfileValues.put("activeable", true);
				} else {
					showCantGetDeviceStateMessage();
					return;
				}
			} else {
				iInitialProfileValues = UserDataPreferences.ProfilePreferences.get(immutable_name);
				// An id with no stored profile ends the activity through the error dialog.
				if (iInitialProfileValues == null) {
					showProfileUnexistsMessage();
					return;
				}
				if (device_data != null) {
					// Device values only fill keys the profile lacks, so stored settings always
					// win over current readings.
					for (String key : device_data.keySet()) {
						if (! iInitialProfileValues.containsKey(key)) iInitialProfileValues.put(key, device_data.get(key));
					}
				}
			}
			getSupportActionBar().setTitle(ProfilesTabLoader.getProfileTitle(this, iInitialProfileValues));
			if (iInitialProfileValues.containsKey("governor")) iSelectedCpuGovernor = (String)iInitialProfileValues.get("governor");
			// The controllers read the starting map in their constructors, so they must be built
			// after it is complete; controllers for hidden tabs stay null and every later use
			// checks availability first.
			iCpuTabController = new CpuTabController();
			if (iTabViewsAvailability[VOLTAGES_TAB_INDEX]) iVoltagesTabController = new VoltagesTabController();
			if (iTabViewsAvailability[GPU_TAB_INDEX]) iGpuTabController = new GpuTabController();
			if (iTabViewsAvailability[CHARGER_VOLTAGES_TAB_INDEX]) iChargerVoltagesTabController = new ChargerVoltagesTabController();
			if (iTabViewsAvailability[ADVANCED_TAB_INDEX]) iAdvancedTabController = new AdvancedTabController();
			iInitialized = true;
			// Rebuilds the menu now that save, revert and the switch can be evaluated.
			invalidateOptionsMenu();
		} else showProfileUnexistsMessage();
	}
	
	private void revertToSaved() {
		// Pending flags and strings are dropped before each controller resets its own values to
		// the starting ones.
		iUpdatedBooleanParameters.clear();
		iUpdatedStringParameters.clear();
		iCpuTabController.revertToSaved();
		if (iTabViewsAvailability[VOLTAGES_TAB_INDEX]) iVoltagesTabController.revertToSaved();
		if (iTabViewsAvailability[GPU_TAB_INDEX]) iGpuTabController.revertToSaved();
		if (iTabViewsAvailability[CHARGER_VOLTAGES_TAB_INDEX]) iChargerVoltagesTabController.revertToSaved();
		if (iTabViewsAvailability[ADVANCED_TAB_INDEX]) iAdvancedTabController.revertToSaved();
		invalidateOptionsMenu();
	}
	
	/**
	 * With really_changed false, a stored profile lacking the activeable key (never saved) also
	 * counts as changed. The test short-circuits, and each optional controller is asked only when
	 * its tab exists, since it is null otherwise.
	 */
	private boolean isChanged(boolean really_changed) {
		return iInitialized &&
				(
					(! really_changed && (! iInitialProfileValues.containsKey("activeable"))) ||
					areTweakTypesAvailabilityUpdated() ||
					iCpuTabController.isChanged() ||
					(iTabViewsAvailability[VOLTAGES_TAB_INDEX] && iVoltagesTabController.isChanged()) ||
					(iTabViewsAvailability[GPU_TAB_INDEX] && iGpuTabController.isChanged()) ||
					(iTabViewsAvailability[CHARGER_VOLTAGES_TAB_INDEX] && iChargerVoltagesTabController.isChanged()) ||
					(iTabViewsAvailability[ADVANCED_TAB_INDEX] && iAdvancedTabController.isChanged())
				);
	}
	
	private void _saveProfileData() {
		// Every save stores enabled as false, whatever it held before.
		iInitialProfileValues.put("enabled", false);
		// Pending flags and strings overwrite the starting values before the controllers add their
		// own keys.
		for (String key : iUpdatedBooleanParameters.keySet()) iInitialProfileValues.put(key, iUpdatedBooleanParameters.get(key));
		for (String key : iUpdatedStringParameters.keySet()) iInitialProfileValues.put(key, iUpdatedStringParameters.get(key));
		if (iInitialProfileValues.containsKey("immutable-name")) {
			// Saving the profile that is currently active clears the active-profile preference.
			if (ApplicationPreferences.getPreferences(this).getLong("active-profile", MainService.NO_ACTIVE_PROFILE) == ((Long)iInitialProfileValues.get("immutable-name")).longValue()) ApplicationPreferences.putLong(this, "active-profile", MainService.NO_ACTIVE_PROFILE);
		}
		iCpuTabController.storeData(iInitialProfileValues);
		// Each support flag is removed and then set again only for tabs present on this device, so
		// the saved profile records which setting groups it carries.
		iInitialProfileValues.remove("cpu-voltage-support");
		if (iTabViewsAvailability[VOLTAGES_TAB_INDEX]) {
			iInitialProfileValues.put("cpu-voltage-support", true);
			iVoltagesTabController.storeData(iInitialProfileValues);
		}
		iInitialProfileValues.remove("gpu-support");
		if (iTabViewsAvailability[GPU_TAB_INDEX]) {
			iInitialProfileValues.put("gpu-support", true);
			iGpuTabController.storeData(iInitialProfileValues);
		}
		iInitialProfileValues.remove("charger-support");
		if (iTabViewsAvailability[CHARGER_VOLTAGES_TAB_INDEX]) {
			iInitialProfileValues.put("charger-support", true);
			iChargerVoltagesTabController.storeData(iInitialProfileValues);
		}
		// Runs after the other controllers and after the pending strings are merged, so only the
		// selected governor's parameter string survives.
		if (iTabViewsAvailability[ADVANCED_TAB_INDEX]) iAdvancedTabController.storeData(iInitialProfileValues);
		// Marks the profile as saved; isChanged(false) and deleteProfileDataIfEmpty test for this
		// key.
		iInitialProfileValues.put("activeable", true);
		// Without an immutable name the values are applied to the device straight away; otherwise
		// the stored profile under the intent's id is replaced.
		if (! iInitialProfileValues.containsKey("immutable-name")) MainService.applyProfileOnTheFly(this, iInitialProfileValues);
		else UserDataPreferences.ProfilePreferences.replace(getIntent().getLongExtra(PROFILE, ON_THE_FLY_PROFILE_EDITION_ID), iInitialProfileValues);
    	ApplicationPreferences.putBoolean(this, "user-as-updated-profiles", true);
		Intent result_intent = new Intent();
		// Only stored profiles return their id; an on-the-fly result carries no extra.
		if (iInitialProfileValues.containsKey("immutable-name")) result_intent.putExtra(ProfileEditActivity.PROFILE, ((Long)iInitialProfileValues.get("immutable-name")).longValue());
		setResult(Activity.RESULT_OK, result_intent);
		finish();
	}
	
	private void saveProfileData() {
		// SecondCore is checked before MultiCore; a selected governor listed as incompatible with
		// the available one leads to a warning first, otherwise saving goes ahead.
		String governor = iCpuTabController.getSelectedCpuGovernorValue();
		if (SecondCore.available() && (StringUtilities.indexOf(SecondCore.INCOMPATIBLE_GOVERNORS, governor) != -1)) showGovernorIncompatibilityDisclaimer(SecondCore.INCOMPATIBLE_GOVERNORS);
		else if (MultiCore.available() && (StringUtilities.indexOf(MultiCore.INCOMPATIBLE_GOVERNORS, governor) != -1)) showGovernorIncompatibilityDisclaimer(MultiCore.INCOMPATIBLE_GOVERNORS);
		else _saveProfileData();
	}
	
	private void showGovernorIncompatibilityDisclaimer(String []governors) {
		// Skipped entirely once the user has opted out, in which case saving proceeds at once.
		if (! ApplicationPreferences.getPreferences(this).getBoolean("hide-governors-disclaimer-dialog", false)) {
			ShowMessageDialog dialog = new ShowMessageDialog(this,
					getString(R.string.governors_disclaimer, StringUtilities.join(governors, String.format("%s ", getString(R.string.strings_middle_separator)), String.format(" %s ", getString(R.string.strings_last_separator)))),
					false);
			dialog.setTitle(R.string.warning_title);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Stores the opt-out only when the box is ticked, then saves; cancelling
					// leaves the user editing with nothing saved.
					if (((ShowMessageDialog)dialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(getBaseContext(), "hide-governors-disclaimer-dialog", true);
					_saveProfileData();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener)null);
			dialog.show();
		} else _saveProfileData();
	}
	
	private void showChargerVoltagesDisclaimer() {
		// The static flag is set only when the dialog is really shown, so an opted-out user never
		// sets it.
		if (! iChargerVoltagesDisclaimerShowed) {
			if (! ApplicationPreferences.getPreferences(this).getBoolean("hide-chargers-voltages-disclaimer-dialog", false)) {
				ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.charger_disclaimer), false);
				dialog.setTitle(R.string.warning_title);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (((ShowMessageDialog)dialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(getBaseContext(), "hide-chargers-voltages-disclaimer-dialog", true);
					}
				});
				dialog.show();
				iChargerVoltagesDisclaimerShowed = true;
			}
		}
	}
	
	private void showGpuMinMaxSpeedsAvailabilityDisclaimer() {
		// Same once-per-class-load and opt-out rules as the charger disclaimer; the tab adapter
		// calls it only when the device supports GPU min/max speeds.
		if (! iGpuMinMaxSpeedsAvailabilityDisclaimerShowed) {
			if (! ApplicationPreferences.getPreferences(this).getBoolean("hide-gpu-min-max-speed-limitations", false)) {
				ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.only_steps_between_min_and_max_frequencies_are_usable), false);
				dialog.setTitle(R.string.warning_title);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (((ShowMessageDialog)dialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(getBaseContext(), "hide-gpu-min-max-speed-limitations", true);
					}
				});
				dialog.show();
				iGpuMinMaxSpeedsAvailabilityDisclaimerShowed = true;
			}
		}
	}
	
	private void deleteProfileDataIfEmpty() {
		// Only a stored profile that was never saved is deleted; on-the-fly edits and previously
		// saved profiles are left as they are, and the activity always finishes.
		if (iInitialProfileValues.containsKey("immutable-name")) {
			if (! iInitialProfileValues.containsKey("activeable")) UserDataPreferences.ProfilePreferences.remove(((Long)iInitialProfileValues.get("immutable-name")).longValue());
		}
		finish();
	}
	
	private SherlockFragment instantiateTab(int position) {
		// Returns the controller for the logical tab, or null when the index is unknown or that
		// controller was not created.
		switch (getLogicalTabIndex(position)) {
			case CPU_TAB_INDEX:
				return iCpuTabController;
			case VOLTAGES_TAB_INDEX:
				return iVoltagesTabController;
			case GPU_TAB_INDEX:
				return iGpuTabController;
			case CHARGER_VOLTAGES_TAB_INDEX:
				return iChargerVoltagesTabController;
			case ADVANCED_TAB_INDEX:
				return iAdvancedTabController;
		}
		return null;
	}
	
	// Maps a visible tab position to its tab index, skipping the tabs that are not available
	private int getLogicalTabIndex(int position) {
		// Example: with the voltages and charger tabs hidden, position 1 passes index 0, is bumped
		// to 2 at hidden index 1, and matches index 2, the GPU tab; position 2 is bumped twice and
		// matches index 4, the advanced tab.
		for (int i=0;i<VIEWS_COUNT;i++) {
			if (iTabViewsAvailability[i]) {
				if (position == i) return i;
			} else position++;
		}
		return UNKNOWN_TAB_INDEX;
	}
	
	/**
	 * Maps the action bar's selected tab position to a logical index.
	 */
	public int getLogicalActiveTabIndex() {
		return getLogicalTabIndex(getSupportActionBar().getSelectedNavigationIndex());
	}
	
	/**
	 * Fragment for the CPU tab. Each setting is a two-slot array holding the starting value and
	 * the user's choice; isChanged compares the slots and revertToSaved copies one into the other.
	 * Spinner tags mark selections made by code so they don't refresh the menu.
	 */
	private class CpuTabController extends SherlockFragment implements SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener {
		private static final int INITIAL_VALUE = 0;
		private static final int USER_SELECTED_VALUE = 1;
		
		/**
		 * Tag values on the spinners: set by code before setSelection, and by onItemSelected after
		 * every callback.
		 */
		private static final int INTERNALLY_CLICKED_STATE = 1;
		private static final int USER_CLICKED_STATE = 2;
		
		private Spinner iMultiCore;
		private boolean iMultiCoreAvailable = false;
		private boolean iSecondCoreAvailable = false;
		private TextView iMultiCoreTitle;
		private Spinner iCpuGovernor;
		private Spinner iInputOutputScheduler;
		private SeekBar iMinCpuFrequency;
        private TextView iMinCpuFrequencyText;
        private SeekBar iMaxCpuFrequency;
        private TextView iMaxCpuFrequencyText;
        private SeekBar iMaxCpuFrequencyWhenScreenOff;
        private TextView iMaxCpuFrequencyWhenScreenOffText;
        private View iMinMaxCpuFrequenciesView;
        private EnhancedSpinnerAdapter iMultiCores;
        private EnhancedSpinnerAdapter iCpuGovernors;
        private EnhancedSpinnerAdapter iInputOutputSchedulers;
        private List<Long> iCpuFrequencies;
        private int []iMultiCoreValues;
        private String []iCpuGovernorValues;
        private String []iInputOutputSchedulerValues;
        private boolean iCpuFrequenciesAvailable;
        private long []iMinCpuFrequencyValues;
        private long []iMaxCpuFrequencyValues;
        private long []iMaxCpuFrequencyValuesWhenScreenOff;
        private boolean iMaxCpuFrequencyWhenScreenOffSupported;
        
        CpuTabController() {
    		// The core control is the first available of second-core mode, multi-core mode or
    		// changeable active processors; with none, the spinner adapter stays null and the row
    		// is hidden.
    		if (SecondCore.available()) {
    			iSecondCoreAvailable = true;
    			iMultiCores = new EnhancedSpinnerAdapter(getBaseContext(), SecondCore.Mode.getAll(getBaseContext()));
    		} else if (MultiCore.available()) {
    			iMultiCoreAvailable = true;
    			iMultiCores = new EnhancedSpinnerAdapter(getBaseContext(), MultiCore.Mode.getAll(getBaseContext()));
    		} else if (CpuProcessors.areProcessorStatesChangeable()) {
    			iMultiCores = new EnhancedSpinnerAdapter(getBaseContext(), CpuProcessors.getAll(getBaseContext()));
    		}
    		iCpuGovernors = new EnhancedSpinnerAdapter(getBaseContext(), CpuGovernor.getAll());
    		iInputOutputSchedulers = new EnhancedSpinnerAdapter(getBaseContext(), InputOutputScheduler.getAll());
    		// The seek bars move through this sorted list by index; the minimum defaults to index
    		// 0 and both maximums to the last index.
    		iCpuFrequencies = ListUtilities.sort(CpuFrequencies.get(), true);
        	iMultiCoreValues = new int[2];
        	if (SecondCore.available()) {
        		// Falls back to the unknown mode, or the default core count, when the profile has
        		// no value for the control in use.
        		iMultiCoreValues[INITIAL_VALUE] = iInitialProfileValues.containsKey("second-core") ? ((Integer)iInitialProfileValues.get("second-core")).intValue() : SecondCore.Mode.toInt(SecondCore.Mode.SECOND_CORE_UNKNOWN);
        	} else if (MultiCore.available()) {
        		iMultiCoreValues[INITIAL_VALUE] = iInitialProfileValues.containsKey("multi-core") ? ((Integer)iInitialProfileValues.get("multi-core")).intValue() : MultiCore.Mode.toInt(MultiCore.Mode.MULTI_CORE_UNKNOWN);
        	} else if (CpuProcessors.areProcessorStatesChangeable()) {
        		iMultiCoreValues[INITIAL_VALUE] = iInitialProfileValues.containsKey("active-cores") ? ((Integer)iInitialProfileValues.get("active-cores")).intValue() : CpuProcessors.getDefault();
        	}
        	iCpuGovernorValues = new String[2];
        	// The stored governor is looked up among the adapter's values with 0 as the fallback
        	// index, so an unknown name becomes the first governor.
        	iCpuGovernorValues[INITIAL_VALUE] = iInitialProfileValues.containsKey("governor") ? (String)iCpuGovernors.getItem(ListUtilities.indexOf(iCpuGovernors.getValues(), iInitialProfileValues.get("governor"), 0)) : (String)iCpuGovernors.getItem(0);
        	iInputOutputSchedulerValues = new String[2];
        	// The stored scheduler name is taken as it is, without checking it against the
        	// adapter.
        	iInputOutputSchedulerValues[INITIAL_VALUE] = iInitialProfileValues.containsKey("io-scheduler") ? (String)iInitialProfileValues.get("io-scheduler") : (String)iInputOutputSchedulers.getItem(0);
        	iCpuFrequenciesAvailable = CpuFrequencies.available();
        	iMinCpuFrequencyValues = new long[2];
        	// Stored frequencies are snapped to entries of the list, with the fallback index used
        	// when the value is not one of them.
        	if (iCpuFrequenciesAvailable) iMinCpuFrequencyValues[INITIAL_VALUE] = iInitialProfileValues.containsKey("min-cpu-frequency") ? iCpuFrequencies.get(ListUtilities.indexOf(iCpuFrequencies, iInitialProfileValues.get("min-cpu-frequency"), 0)) : iCpuFrequencies.get(0);
        	iMaxCpuFrequencyValues = new long[2];
        	if (iCpuFrequenciesAvailable) iMaxCpuFrequencyValues[INITIAL_VALUE] = iInitialProfileValues.containsKey("max-cpu-frequency") ? iCpuFrequencies.get(ListUtilities.indexOf(iCpuFrequencies, iInitialProfileValues.get("max-cpu-frequency"), iCpuFrequencies.size()-1)) : iCpuFrequencies.get(iCpuFrequencies.size()-1);
        	iMaxCpuFrequencyValuesWhenScreenOff = new long[2];
        	if (iCpuFrequenciesAvailable) iMaxCpuFrequencyValuesWhenScreenOff[INITIAL_VALUE] = iInitialProfileValues.containsKey("max-cpu-frequency-screen-off") ? iCpuFrequencies.get(ListUtilities.indexOf(iCpuFrequencies, iInitialProfileValues.get("max-cpu-frequency-screen-off"), iCpuFrequencies.size()-1)) : iCpuFrequencies.get(iCpuFrequencies.size()-1);
        	iMaxCpuFrequencyWhenScreenOffSupported = CpuMaxSpeed.isMaxWhenScreenOffSupported();
        	// No views exist yet, so this only copies the starting values into the user slots.
        	revertToSaved();
        }
        
        /**
         * Runs each time the fragment builds its view and restores every widget from the
         * user-selected values, which survive the view being destroyed by the pager.
         */
        private void initializeViewObjects(View view) {
    		iMultiCore = (Spinner)view.findViewById(R.id.multicore);
    		iMultiCoreTitle = (TextView)view.findViewById(R.id.multicore_title);
    		iCpuGovernor = (Spinner)view.findViewById(R.id.cpu_governor);
    		iInputOutputScheduler = (Spinner)view.findViewById(R.id.io_scheduler);
    		iMinMaxCpuFrequenciesView = view.findViewById(R.id.bottom_layout);
    		iMinCpuFrequency = (SeekBar)view.findViewById(R.id.min_cpu_speed);
            iMinCpuFrequencyText = (TextView)view.findViewById(R.id.min_cpu_speed_value);
            ((TextView)view.findViewById(R.id.max_cpu_speed_when_screen_on_title)).setText(getString(iMaxCpuFrequencyWhenScreenOffSupported ? R.string.max_cpu_speed_when_screen_on_title : R.string.max_cpu_speed_title));
            iMaxCpuFrequency = (SeekBar)view.findViewById(R.id.max_cpu_speed);
            iMaxCpuFrequencyText = (TextView)view.findViewById(R.id.max_cpu_speed_value);
            iMaxCpuFrequencyWhenScreenOff = (SeekBar)view.findViewById(R.id.max_cpu_speed_when_screen_off);
            iMaxCpuFrequencyWhenScreenOffText = (TextView)view.findViewById(R.id.max_cpu_speed_when_screen_off_value);
            view.findViewById(R.id.max_cpu_speed_when_screen_off_layout).setVisibility(iMaxCpuFrequencyWhenScreenOffSupported ? View.VISIBLE : View.GONE);
        	if (iSecondCoreAvailable || iMultiCoreAvailable || CpuProcessors.areProcessorStatesChangeable()) {
        		iMultiCore.setAdapter(iMultiCores);
        		iMultiCore.setOnItemSelectedListener(this);
        		// Clamped to 0 when the value is not in the adapter. A different index is selected
        		// with the internal tag so the later callback leaves the menu alone; an unchanged
        		// index raises no callback, so the values and governor notice are synced by
        		// calling the handler directly.
        		int index = Math.max(0, iMultiCores.getItemIndex(iMultiCoreValues[USER_SELECTED_VALUE]));
        		if (index != iMultiCore.getSelectedItemPosition()) {
        			iMultiCore.setTag(Integer.valueOf(INTERNALLY_CLICKED_STATE));
            		iMultiCore.setSelection(index);
    			} else onItemSelected(iMultiCore, iMultiCore.getSelectedItemPosition(), iMultiCore.getSelectedItemId());
	    		if (iSecondCoreAvailable) iMultiCoreTitle.setText(R.string.second_core_title);
	    		else if (iMultiCoreAvailable) iMultiCoreTitle.setText(R.string.multi_core_title);
	    		else iMultiCoreTitle.setText(R.string.active_cores_title);
        	}
            view.findViewById(R.id.multicore_layout).setVisibility((iSecondCoreAvailable || iMultiCoreAvailable || CpuProcessors.areProcessorStatesChangeable()) ? View.VISIBLE : View.GONE);
        	iCpuGovernor.setAdapter(iCpuGovernors);
        	iCpuGovernor.setOnItemSelectedListener(this);
        	int index = Math.max(0, iCpuGovernors.getItemIndex(iCpuGovernorValues[USER_SELECTED_VALUE]));
        	if (index != iCpuGovernor.getSelectedItemPosition()) {
        		iCpuGovernor.setTag(Integer.valueOf(INTERNALLY_CLICKED_STATE));
        		iCpuGovernor.setSelection(index);
        	} else onItemSelected(iCpuGovernor, iCpuGovernor.getSelectedItemPosition(), iCpuGovernor.getSelectedItemId());
        	iInputOutputScheduler.setAdapter(iInputOutputSchedulers);
        	iInputOutputScheduler.setOnItemSelectedListener(this);
        	index = Math.max(0, iInputOutputSchedulers.getItemIndex(iInputOutputSchedulerValues[USER_SELECTED_VALUE]));
        	if (index != iInputOutputScheduler.getSelectedItemPosition()) {
        		iInputOutputScheduler.setTag(Integer.valueOf(INTERNALLY_CLICKED_STATE));
        		iInputOutputScheduler.setSelection(index);
        	} else onItemSelected(iInputOutputScheduler, iInputOutputScheduler.getSelectedItemPosition(), iInputOutputScheduler.getSelectedItemId());
        	if (iCpuFrequenciesAvailable) {
            	// Each bar's listener is attached after its progress is set and the handler is
            	// called by hand to fill the label. The min bar goes first; if its check raises
            	// the max bar, the max bar's own saved position set just after replaces that.
            	iMinCpuFrequency.setMax(iCpuFrequencies.size()-1);
        		iMinCpuFrequency.setProgress(ListUtilities.indexOf(iCpuFrequencies, Long.valueOf(iMinCpuFrequencyValues[USER_SELECTED_VALUE]), 0));
        		iMinCpuFrequency.setOnSeekBarChangeListener(this);
            	onProgressChanged(iMinCpuFrequency, iMinCpuFrequency.getProgress(), false);
            	iMaxCpuFrequency.setMax(iCpuFrequencies.size()-1);
            	iMaxCpuFrequency.setProgress(ListUtilities.indexOf(iCpuFrequencies, Long.valueOf(iMaxCpuFrequencyValues[USER_SELECTED_VALUE]), iCpuFrequencies.size()-1));
            	iMaxCpuFrequency.setOnSeekBarChangeListener(this);
            	onProgressChanged(iMaxCpuFrequency, iMaxCpuFrequency.getProgress(), false);
            	if (iMaxCpuFrequencyWhenScreenOffSupported) {
                	iMaxCpuFrequencyWhenScreenOff.setMax(iCpuFrequencies.size()-1);
                	iMaxCpuFrequencyWhenScreenOff.setProgress(ListUtilities.indexOf(iCpuFrequencies, Long.valueOf(iMaxCpuFrequencyValuesWhenScreenOff[USER_SELECTED_VALUE]), iCpuFrequencies.size()-1));
                	iMaxCpuFrequencyWhenScreenOff.setOnSeekBarChangeListener(this);
                	onProgressChanged(iMaxCpuFrequencyWhenScreenOff, iMaxCpuFrequencyWhenScreenOff.getProgress(), false);
            	}
        	}
        	iMinMaxCpuFrequenciesView.setVisibility(iCpuFrequenciesAvailable ? View.VISIBLE : View.GONE);
        	// Starts the first CPU speed refresh once the tab has a view.
        	iHandler.sendEmptyMessage(ProfileEditActivityHandler.UPDATE_CPU_SPEED);
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_instance_state) {
    		iTabViews[CPU_TAB_INDEX] = inflater.inflate(R.layout.cpu_profile_tab, container, false);
    		initializeViewObjects(iTabViews[CPU_TAB_INDEX]);
            return iTabViews[CPU_TAB_INDEX];
        }
        
		@Override
		public void onProgressChanged(SeekBar seek_bar, int progress, boolean from_user) {
			// Keeps min ≤ screen-off max ≤ max by list index. Moving one bar past another drags
			// the other along, which fires that bar's own callback. Example: min moved to index 3
			// with max at 2 sets max to 3, whose callback stores the new maximum. Labels show the
			// frequency divided by 1000.
			if (seek_bar == iMinCpuFrequency) {
				iMinCpuFrequencyValues[USER_SELECTED_VALUE] = iCpuFrequencies.get(progress);
				iMinCpuFrequencyText.setText(getString(R.string.cpu_speed, Integer.valueOf((int)(iMinCpuFrequencyValues[USER_SELECTED_VALUE] / 1e3))));
				if (progress > iMaxCpuFrequency.getProgress()) iMaxCpuFrequency.setProgress(progress);
				if (iMaxCpuFrequencyWhenScreenOffSupported) {
					if (progress > iMaxCpuFrequencyWhenScreenOff.getProgress()) iMaxCpuFrequencyWhenScreenOff.setProgress(progress);
				}
			} else if (seek_bar == iMaxCpuFrequency) {
				iMaxCpuFrequencyValues[USER_SELECTED_VALUE] = iCpuFrequencies.get(progress);
				iMaxCpuFrequencyText.setText(getString(R.string.cpu_speed, Integer.valueOf((int)(iMaxCpuFrequencyValues[USER_SELECTED_VALUE] / 1e3))));
				if (progress < iMinCpuFrequency.getProgress()) iMinCpuFrequency.setProgress(progress);
				if (iMaxCpuFrequencyWhenScreenOffSupported) {
					if (progress < iMaxCpuFrequencyWhenScreenOff.getProgress()) iMaxCpuFrequencyWhenScreenOff.setProgress(progress);
				}
			} else if (seek_bar == iMaxCpuFrequencyWhenScreenOff) {
				iMaxCpuFrequencyValuesWhenScreenOff[USER_SELECTED_VALUE] = iCpuFrequencies.get(progress);
				iMaxCpuFrequencyWhenScreenOffText.setText(getString(R.string.cpu_speed, Integer.valueOf((int)(iMaxCpuFrequencyValuesWhenScreenOff[USER_SELECTED_VALUE] / 1e3))));
				if (progress > iMaxCpuFrequency.getProgress()) iMaxCpuFrequency.setProgress(progress);
				if (progress < iMinCpuFrequency.getProgress()) iMinCpuFrequency.setProgress(progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seek_bar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seek_bar) {
			invalidateOptionsMenu();
		}

		/**
		 * Records the pick as the user value without touching tags or the menu; the governor
		 * spinner also tells the activity, which reloads the advanced tab.
		 */
		private void onItemSelected(AdapterView<?> spinner, int position, long id) {
			if (spinner == iMultiCore) {
				iMultiCoreValues[USER_SELECTED_VALUE] = (int)iMultiCores.getItemId(position);
			} else if (spinner == iCpuGovernor) {
				iCpuGovernorValues[USER_SELECTED_VALUE] = (String)iCpuGovernors.getItem(position);
				onCpuGovernorChanged(iCpuGovernorValues[USER_SELECTED_VALUE]);
			} else if (spinner == iInputOutputScheduler) {
				iInputOutputSchedulerValues[USER_SELECTED_VALUE] = (String)iInputOutputSchedulers.getItem(position);
			}
		}
		
		@Override
		public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
			Object state = spinner.getTag();
			onItemSelected(spinner, position, id);
			spinner.setTag(Integer.valueOf(USER_CLICKED_STATE));
			if (state == Integer.valueOf(USER_CLICKED_STATE)) invalidateOptionsMenu();
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> adapter) {}

		public String getSelectedCpuGovernorValue() {
			return iCpuGovernorValues[USER_SELECTED_VALUE];
		}
		
		public void storeData(HashMap<String, Object> profile_data) {
			// Both core mode keys are removed first and at most one core key is written back, for
			// the control this device has.
			profile_data.remove("second-core");
			profile_data.remove("multi-core");
			if (iSecondCoreAvailable) profile_data.put("second-core", Integer.valueOf(iMultiCoreValues[USER_SELECTED_VALUE]));
			else if (iMultiCoreAvailable) profile_data.put("multi-core", Integer.valueOf(iMultiCoreValues[USER_SELECTED_VALUE]));
			else if (CpuProcessors.areProcessorStatesChangeable()) profile_data.put("active-cores", Integer.valueOf(iMultiCoreValues[USER_SELECTED_VALUE]));
			profile_data.put("governor", iCpuGovernorValues[USER_SELECTED_VALUE]);
			profile_data.put("io-scheduler", iInputOutputSchedulerValues[USER_SELECTED_VALUE]);
			// Frequency keys are rewritten only when frequencies are available, and the screen-off
			// key only when it is supported.
			profile_data.remove("min-cpu-frequency");
			profile_data.remove("max-cpu-frequency");
			profile_data.remove("max-cpu-frequency-screen-off");
			if (iCpuFrequenciesAvailable) {
				profile_data.put("min-cpu-frequency", Long.valueOf(iMinCpuFrequencyValues[USER_SELECTED_VALUE]));
				profile_data.put("max-cpu-frequency", Long.valueOf(iMaxCpuFrequencyValues[USER_SELECTED_VALUE]));
				if (iMaxCpuFrequencyWhenScreenOffSupported) profile_data.put("max-cpu-frequency-screen-off", Long.valueOf(iMaxCpuFrequencyValuesWhenScreenOff[USER_SELECTED_VALUE]));
			}
		}
		
		/**
		 * Also called from the constructor, before any view exists, hence the null checks on every
		 * widget.
		 */
		public void revertToSaved() {
    		iMultiCoreValues[USER_SELECTED_VALUE] = iMultiCoreValues[INITIAL_VALUE];
    		iCpuGovernorValues[USER_SELECTED_VALUE] = iCpuGovernorValues[INITIAL_VALUE];
    		iInputOutputSchedulerValues[USER_SELECTED_VALUE] = iInputOutputSchedulerValues[INITIAL_VALUE];
    		iMinCpuFrequencyValues[USER_SELECTED_VALUE] = iMinCpuFrequencyValues[INITIAL_VALUE];
    		iMaxCpuFrequencyValues[USER_SELECTED_VALUE] = iMaxCpuFrequencyValues[INITIAL_VALUE];
    		iMaxCpuFrequencyValuesWhenScreenOff[USER_SELECTED_VALUE] = iMaxCpuFrequencyValuesWhenScreenOff[INITIAL_VALUE];
			if (iSecondCoreAvailable || iMultiCoreAvailable || CpuProcessors.areProcessorStatesChangeable()) {
	        	if (iMultiCore != null) iMultiCore.setSelection(Math.max(0, iMultiCores.getItemIndex(iMultiCoreValues[USER_SELECTED_VALUE])));
			}
        	if (iCpuGovernor != null) iCpuGovernor.setSelection(Math.max(0, iCpuGovernors.getItemIndex(iCpuGovernorValues[USER_SELECTED_VALUE])));
        	if (iInputOutputScheduler != null) iInputOutputScheduler.setSelection(Math.max(0, iInputOutputSchedulers.getItemIndex(iInputOutputSchedulerValues[USER_SELECTED_VALUE])));
			if (iCpuFrequenciesAvailable) {
				if (iMinCpuFrequency != null) iMinCpuFrequency.setProgress(ListUtilities.indexOf(iCpuFrequencies, Long.valueOf(iMinCpuFrequencyValues[USER_SELECTED_VALUE]), 0));
				if (iMaxCpuFrequency != null) iMaxCpuFrequency.setProgress(ListUtilities.indexOf(iCpuFrequencies, Long.valueOf(iMaxCpuFrequencyValues[USER_SELECTED_VALUE]), 0));
				if (iMaxCpuFrequencyWhenScreenOffSupported) {
					if (iMaxCpuFrequencyWhenScreenOff != null) iMaxCpuFrequencyWhenScreenOff.setProgress(ListUtilities.indexOf(iCpuFrequencies, Long.valueOf(iMaxCpuFrequencyValuesWhenScreenOff[USER_SELECTED_VALUE]), 0));
				}
			}
		}
		
		/**
		 * Governor and scheduler count only when a starting value exists; frequencies count only
		 * when the list is available, and screen-off only when supported.
		 */
		public boolean isChanged() {
			return
					((iSecondCoreAvailable || iMultiCoreAvailable || CpuProcessors.areProcessorStatesChangeable()) && (iMultiCoreValues[INITIAL_VALUE] != iMultiCoreValues[USER_SELECTED_VALUE])) ||
					((iCpuGovernorValues[INITIAL_VALUE] != null) && (! iCpuGovernorValues[INITIAL_VALUE].equals(iCpuGovernorValues[USER_SELECTED_VALUE]))) ||
					((iInputOutputSchedulerValues[INITIAL_VALUE] != null) && (! iInputOutputSchedulerValues[INITIAL_VALUE].equals(iInputOutputSchedulerValues[USER_SELECTED_VALUE]))) ||
					(iCpuFrequenciesAvailable &&
							(
									(iMinCpuFrequencyValues[INITIAL_VALUE] != iMinCpuFrequencyValues[USER_SELECTED_VALUE]) ||
									(iMaxCpuFrequencyValues[INITIAL_VALUE] != iMaxCpuFrequencyValues[USER_SELECTED_VALUE]) ||
									(iMaxCpuFrequencyWhenScreenOffSupported && (iMaxCpuFrequencyValuesWhenScreenOff[INITIAL_VALUE] != iMaxCpuFrequencyValuesWhenScreenOff[USER_SELECTED_VALUE]))
									)
							);
		}
		
		/**
		 * The loader refreshes the CPU view and posts the given message code to the handler when
		 * it ends.
		 */
		public CpuProfileTabLoader getUpdateTask(int end_message_what) {
			return new CpuProfileTabLoader(ProfileEditActivity.this, iTabViews[CPU_TAB_INDEX], iHandler, end_message_what);
		}
	}
	
	/**
	 * Fragment for the CPU voltage list: one row per CPU frequency, each row keeping its own
	 * starting and current voltage; changes reach the activity only as menu refreshes.
	 */
	private class VoltagesTabController extends SherlockFragment implements CpuVoltageListItem.OnCpuVoltageValueChangedListener {
		private EnhancedArrayAdapter iVoltagesAdapter;
	    private HashMap<Long, Integer> iVoltages;
	    
        VoltagesTabController() {
		    iVoltagesAdapter = new EnhancedArrayAdapter(getBaseContext());
	    	// Current device voltages, keyed by frequency.
	    	iVoltages = new CpuVoltages(Main.getInstance().getShellProcessExecutor()).get();
        	revertToSaved();
        }

        private void initializeViewObjects(View view) {
        	((ListView)view.findViewById(R.id.list)).setAdapter(iVoltagesAdapter);
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_instance_state) {
    		iTabViews[VOLTAGES_TAB_INDEX] = inflater.inflate(R.layout.list, container, false);
    		initializeViewObjects(iTabViews[VOLTAGES_TAB_INDEX]);
            return iTabViews[VOLTAGES_TAB_INDEX];
        }
        
		@Override
		public void onCpuVoltageValueChanged(CpuVoltageListItem item) {
			invalidateOptionsMenu();
		}
		
	    /**
	     * Uses the exact frequency when present, otherwise the key closest to it. Example: with
	     * keys 100 and 500, frequency 200 takes 100's voltage. On equal distances the first key
	     * met in map order wins, since only a strictly smaller distance replaces it.
	     */
	    private int getVoltage(long frequency) {
	    	if (! iVoltages.containsKey(Long.valueOf(frequency))) {
	    		long distance = Long.MAX_VALUE;
	    		long less_distanced_frequency = frequency;
	    		for (Long key : iVoltages.keySet()) {
	    			long new_distance = NumberUtilities.distance(key, frequency);
	    			if (new_distance < distance) {
	    				distance = new_distance;
	    				less_distanced_frequency = key;
	    			}
	    		}
	    		return iVoltages.get(Long.valueOf(less_distanced_frequency)).intValue();
	    	} else return iVoltages.get(Long.valueOf(frequency)).intValue();
	    }
	    
		public void storeData(HashMap<String, Object> profile_data) {
			// Each row writes its own keys into the profile.
			for (int i=0;i<iVoltagesAdapter.getCount();i++) ((CpuVoltageListItem)iVoltagesAdapter.getItem(i)).storeData(profile_data);
		}

		/**
		 * Rebuilds every row from the profile values and device voltages, throwing away any edits.
		 */
		public void revertToSaved() {
			iVoltagesAdapter.clear();
			for (Long frequency : ListUtilities.sort(CpuFrequencies.get(), false)) iVoltagesAdapter.add(new CpuVoltageListItem(iVoltagesAdapter, this, frequency.longValue(), iInitialProfileValues, getVoltage(frequency.longValue())));
		}
		
		public boolean isChanged() {
			for (int i=0;i<iVoltagesAdapter.getCount();i++) {
				if (((CpuVoltageListItem)iVoltagesAdapter.getItem(i)).isChanged()) return true;
			}
			return false;
		}
    	
		/**
		 * Shifts every row by the step, then redraws the list once and rebuilds the menu.
		 */
		public void increaseVoltages(int increment) {
			for (int i=0;i<iVoltagesAdapter.getCount();i++) ((CpuVoltageListItem)iVoltagesAdapter.getItem(i)).increaseVoltage(increment, false);
			iVoltagesAdapter.notifyDataSetChanged();
			invalidateOptionsMenu();
		}
		
		/**
		 * True only when every row is at its lower limit, which is also the result for an empty
		 * list.
		 */
		public boolean isInMinimum() {
			for (int i=0;i<iVoltagesAdapter.getCount();i++) {
				if (! ((CpuVoltageListItem)iVoltagesAdapter.getItem(i)).isInMinimum()) return false;
			}
			return true;
		}
		
		/**
		 * True only when every row is at its upper limit, which is also the result for an empty
		 * list.
		 */
		public boolean isInMaximum() {
			for (int i=0;i<iVoltagesAdapter.getCount();i++) {
				if (! ((CpuVoltageListItem)iVoltagesAdapter.getItem(i)).isInMaximum()) return false;
			}
			return true;
		}
	}
	
	/**
	 * Fragment for the GPU step list. When min/max speeds are supported, position 0 holds one
	 * min/max row and the step rows follow, so every loop over steps starts at first_index.
	 */
	private class GpuTabController extends SherlockFragment implements GpuVoltageListItem.OnGpuVoltageValueChangedListener, GpuMinMaxSpeedsListItem.OnGpuSpeedChangedListener {
		private EnhancedArrayAdapter iGpuValuesAdapter;
		private boolean iSupportMinMaxSpeeds;
        private List<Integer> iFrequencies;
        private List<Integer> iThresholds;
        private List<Integer> iVoltages;
        private List<Integer> iTimes;
        
        GpuTabController() {
        	// Two row layouts: the min/max row and the step row.
        	iGpuValuesAdapter = new EnhancedArrayAdapter(getBaseContext(),
        			new int[] {
        					R.layout.gpu_min_max_frequencies,
        					R.layout.gpu_values_list_item
        					}
        	);
        	GpuControl gpu_calculator = new GpuControl(Main.getInstance().getShellProcessExecutor());
        	// Frequencies, thresholds, voltages and times are read from the device once and reused
        	// every time the rows are rebuilt.
        	iSupportMinMaxSpeeds = GpuControl.isMinMaxFrequenciesSupported();
            iFrequencies = gpu_calculator.getFrequencies();
            iThresholds = gpu_calculator.getThresholds();
            iVoltages = gpu_calculator.getVoltages();
            iTimes = gpu_calculator.getTimes();
        	revertToSaved();
        }
        
        private void initializeViewObjects(View view) {
        	((ListView)view.findViewById(R.id.list)).setAdapter(iGpuValuesAdapter);
        	// Starts the GPU speed refresh whenever the view is set up.
        	iHandler.sendEmptyMessage(ProfileEditActivityHandler.UPDATE_GPU_SPEED);
        }
        
        @SuppressWarnings("deprecation")
		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_instance_state) {
    		iTabViews[GPU_TAB_INDEX] = inflater.inflate(R.layout.gpu_profile_tab, container, false);
            int subtitles_text_color = ApplicationPreferences.getPreferences(getBaseContext()).getInt("subtitles_text_color", ApplicationPreferences.SUBTITLES_TEXT_COLOR_DEFAULT);
            // The default background depends on the theme preference: "0" takes the light default,
            // any other value the dark one.
            int background_color = ApplicationPreferences.getPreferences(getBaseContext()).getInt("subtitles_background_color", ApplicationPreferences.getPreferences(getBaseContext()).getString("theme", ApplicationPreferences.APPLICATION_THEME_DEFAULT).equals("0") ? ApplicationPreferences.SUBTITLES_BACKGROUND_LIGHT_COLOR_DEFAULT : ApplicationPreferences.SUBTITLES_BACKGROUND_DARK_COLOR_DEFAULT);
        	((TextView)iTabViews[GPU_TAB_INDEX].findViewById(R.id.current_gpu_speed_title)).setTextColor(subtitles_text_color);
        	((TextView)iTabViews[GPU_TAB_INDEX].findViewById(R.id.current_gpu_speed_title)).setBackgroundColor(background_color);
        	((TextView)iTabViews[GPU_TAB_INDEX].findViewById(R.id.gpu_steps_title)).setTextColor(subtitles_text_color);
        	((TextView)iTabViews[GPU_TAB_INDEX].findViewById(R.id.gpu_steps_title)).setBackgroundColor(background_color);
        	((TextView)iTabViews[GPU_TAB_INDEX].findViewById(R.id.gpu_steps_title)).setVisibility(iSupportMinMaxSpeeds ? View.GONE : View.VISIBLE);
    		initializeViewObjects(iTabViews[GPU_TAB_INDEX]);
            return iTabViews[GPU_TAB_INDEX];
        }

		@Override
		public void onGpuFrequencyValueChanged(GpuVoltageListItem item) {
			invalidateOptionsMenu();
		}
		
		@Override
		public void onGpuVoltageValueChanged(GpuVoltageListItem item) {
			invalidateOptionsMenu();
		}
		
		@Override
		public void onGpuTimeValueChanged(GpuVoltageListItem item) {
			invalidateOptionsMenu();
		}
		
		@Override
		public void onGpuDownThresholdValueChanged(GpuVoltageListItem item) {
			invalidateOptionsMenu();
		}
		
		@Override
		public void onGpuUpThresholdValueChanged(GpuVoltageListItem item) {
			invalidateOptionsMenu();
		}
		
		@Override
		public void onMinGpuFrequencyValueChanged(GpuMinMaxSpeedsListItem item) {
			invalidateOptionsMenu();
		}

		@Override
		public void onMaxGpuFrequencyValueChanged(GpuMinMaxSpeedsListItem item) {
			invalidateOptionsMenu();
		}

		public void storeData(HashMap<String, Object> profile_data) {
			// The min/max row stores first, then each step row.
			int first_index = 0;
			if (iSupportMinMaxSpeeds) {
				first_index = 1;
				((GpuMinMaxSpeedsListItem)iGpuValuesAdapter.getItem(0)).storeData(profile_data);
			}
			for (int i=first_index;i<iGpuValuesAdapter.getCount();i++) ((GpuVoltageListItem)iGpuValuesAdapter.getItem(i)).storeData(profile_data);
		}

		public void revertToSaved() {
			iGpuValuesAdapter.clear();
			if (iSupportMinMaxSpeeds) iGpuValuesAdapter.add(new GpuMinMaxSpeedsListItem(iGpuValuesAdapter, this, iInitialProfileValues));
			// One row per GPU step; steps get time 0 when the device gives no times, and each
			// step's thresholds come from the shared threshold list.
			for (int i=0,l=GpuControl.getSteps();i<l;i++) iGpuValuesAdapter.add(
					new GpuVoltageListItem(iGpuValuesAdapter, this, i, iInitialProfileValues,
							iFrequencies.get(i).intValue(),
							(iVoltages.get(i)).intValue(),
							(iTimes == null ? 0 : (iTimes.get(i)).intValue()),
							GpuControl.getDownThreshold(iThresholds, i),
							GpuControl.getUpThreshold(iThresholds, i)
					)
			);
		}
		
		/**
		 * Called after the user raises the GPU frequency limit; the min/max row is skipped.
		 */
		public void reloadFrequencies() {
			int first_index = 0;
			if (iSupportMinMaxSpeeds) first_index = 1;
			for (int i=first_index;i<iGpuValuesAdapter.getCount();i++) ((GpuVoltageListItem)iGpuValuesAdapter.getItem(i)).reloadFrequencies();
		}
		
		public boolean isChanged() {
			int first_index = 0;
			if (iSupportMinMaxSpeeds) {
				first_index = 1;
				if (((GpuMinMaxSpeedsListItem)iGpuValuesAdapter.getItem(0)).isChanged()) return true;
			}
			for (int i=first_index;i<iGpuValuesAdapter.getCount();i++) {
				if (((GpuVoltageListItem)iGpuValuesAdapter.getItem(i)).isChanged()) return true;
			}
			return false;
		}
    	
		public void increaseVoltages(int increment) {
			int first_index = 0;
			if (iSupportMinMaxSpeeds) first_index = 1;
			for (int i=first_index;i<iGpuValuesAdapter.getCount();i++) ((GpuVoltageListItem)iGpuValuesAdapter.getItem(i)).increaseVoltage(increment, false);
			iGpuValuesAdapter.notifyDataSetChanged();
			invalidateOptionsMenu();
		}
		
		public boolean isInMinimum() {
			int first_index = 0;
			if (iSupportMinMaxSpeeds) first_index = 1;
			for (int i=first_index;i<iGpuValuesAdapter.getCount();i++) {
				if (! ((GpuVoltageListItem)iGpuValuesAdapter.getItem(i)).isInMinimum()) return false;
			}
			return true;
		}
		
		public boolean isInMaximum() {
			int first_index = 0;
			if (iSupportMinMaxSpeeds) first_index = 1;
			for (int i=first_index;i<iGpuValuesAdapter.getCount();i++) {
				if (! ((GpuVoltageListItem)iGpuValuesAdapter.getItem(i)).isInMaximum()) return false;
			}
			return true;
		}
		
		public GpuProfileTabLoader getUpdateTask(int end_message_what) {
			return new GpuProfileTabLoader(ProfileEditActivity.this, iTabViews[GPU_TAB_INDEX], iHandler, end_message_what);
		}
	}
	
	/**
	 * Fragment listing one voltage row per charger key read from the device; row order follows the
	 * map's iteration order.
	 */
	private class ChargerVoltagesTabController extends SherlockFragment implements ChargerVoltageListItem.OnChargerVoltageValueChangedListener {
	    private EnhancedArrayAdapter iChargerVoltagesValuesAdapter;
	    private HashMap<String, Integer> iChargerVoltages;
        
        ChargerVoltagesTabController() {
        	iChargerVoltagesValuesAdapter = new EnhancedArrayAdapter(getBaseContext());
        	iChargerVoltages = new ChargerVoltages(Main.getInstance().getShellProcessExecutor()).get();
        	revertToSaved();
        }
        
        private void initializeViewObjects(View view) {
        	((ListView)view.findViewById(R.id.list)).setAdapter(iChargerVoltagesValuesAdapter);
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_instance_state) {
    		iTabViews[CHARGER_VOLTAGES_TAB_INDEX] = inflater.inflate(R.layout.list, container, false);
    		initializeViewObjects(iTabViews[CHARGER_VOLTAGES_TAB_INDEX]);
            return iTabViews[CHARGER_VOLTAGES_TAB_INDEX];
        }

		@Override
		public void onChargerVoltageValueChanged(ChargerVoltageListItem item) {
			invalidateOptionsMenu();
		}
		
		public void storeData(HashMap<String, Object> profile_data) {
			for (int i=0;i<iChargerVoltagesValuesAdapter.getCount();i++) ((ChargerVoltageListItem)iChargerVoltagesValuesAdapter.getItem(i)).storeData(profile_data);
		}

		public void revertToSaved() {
			iChargerVoltagesValuesAdapter.clear();
			for (String key : iChargerVoltages.keySet()) iChargerVoltagesValuesAdapter.add(new ChargerVoltageListItem(iChargerVoltagesValuesAdapter, this, key, iInitialProfileValues, iChargerVoltages.get(key).intValue()));
		}
		
		public boolean isChanged() {
			for (int i=0;i<iChargerVoltagesValuesAdapter.getCount();i++) {
				if (((ChargerVoltageListItem)iChargerVoltagesValuesAdapter.getItem(i)).isChanged()) return true;
			}
			return false;
		}
	}
	
	/**
	 * Fragment for the advanced list, filled by a background loader. Its edits are not held here:
	 * switch flags go to the pending boolean map and values to the pending string map, which is
	 * why isChanged here always returns false.
	 */
	@SuppressWarnings("unchecked")
	private class AdvancedTabController extends SherlockFragment implements AdvancedConfigurableParameter.OnAdvancedConfigurableParameterChanged, AdvancedConfigurableParametersTitle.OnAdvancedConfigurableParametersAvailabilityChanged, AbsListView.OnScrollListener {
		private EnhancedArrayAdapter iAdvancedValuesAdapter;
		private CpuGovernor iCpuGovernorCalculator;
	    
		AdvancedTabController() {
    		// Row layouts: block title with switch, parameter row, and the row shown when the
    		// governor has no configurable parameters.
    		iAdvancedValuesAdapter = new EnhancedArrayAdapter(getBaseContext(),
            		new int[] {
    						R.layout.advanced_configurable_parameters_title,
    						R.layout.advanced_configurable_parameter_list_item,
    						R.layout.no_configurable_governor
            				}
            );
    		iCpuGovernorCalculator = new CpuGovernor(Main.getInstance().getShellProcessExecutor());
    	}
    	
		private void initializeViewObjects(View view) {
        	((ListView)view.findViewById(R.id.list)).setAdapter(iAdvancedValuesAdapter);
        	((ListView)view.findViewById(R.id.list)).setOnScrollListener(this);
        	// Each setup starts a loader that fills the adapter for the currently selected
        	// governor.
        	iHandler.sendEmptyMessage(ProfileEditActivityHandler.UPDATE_ADVANCED_TAB);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_instance_state) {
    		iTabViews[ADVANCED_TAB_INDEX] = inflater.inflate(R.layout.list, container, false);
    		initializeViewObjects(iTabViews[ADVANCED_TAB_INDEX]);
            return iTabViews[ADVANCED_TAB_INDEX];
        }

		@Override
		public void onScroll(AbsListView view, int first_visible_item, int visible_item_count, int total_item_count) {}

		@Override
		public void onScrollStateChanged(AbsListView view, int scroll_state) {
			// When scrolling starts, focus leaves the list and the soft keyboard closes, so an
			// edit field doesn't stay open on a recycled row.
			if (scroll_state != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (view.hasFocus()) {
					View focused_child = getWindow().getCurrentFocus();
					view.clearFocus();
					if (focused_child != null) {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(focused_child.getWindowToken(), 0);
					}
				}
			}
		}

		public void onCpuGovernorChanged() {
			// Re-running setup reloads the list for the new governor; before the view exists
			// nothing is done, and the list loads when it is created.
			if (iTabViews[ADVANCED_TAB_INDEX] != null) initializeViewObjects(iTabViews[ADVANCED_TAB_INDEX]);
		}

		public void revertToSaved() {
			for (int i=0;i<iAdvancedValuesAdapter.getCount();i++) {
				EnhancedListItem item = iAdvancedValuesAdapter.getItem(i);
				// Rows are reset according to their layout type; the placeholder row has nothing
				// to reset.
				if (item.getLayout() == R.layout.advanced_configurable_parameter_list_item) ((AdvancedConfigurableParameter)item).revertToSaved();
				if (item.getLayout() == R.layout.advanced_configurable_parameters_title) ((AdvancedConfigurableParametersTitle)item).revertToSaved();
			}
		}
		
		public boolean isChanged() {
			return false;
		}
		
		@Override
		public void onAdvancedConfigurableParametersAvailabilityChanged(AdvancedConfigurableParametersTitle parameter) {
			// A block switch is stored as its disabled flag, the inverse of the switch value.
			iUpdatedBooleanParameters.put(parameter.getKey(), (! parameter.getValue()));
			invalidateOptionsMenu();
		}

		@Override
		public void onAdvancedConfigurableParameterChanged(AdvancedConfigurableParameter parameter) {
			// Rows outside the governor block are stored directly under their own key. Governor
			// rows are combined: every changed row of that block is gathered and serialized by the
			// selected governor's formatter, with an unknown governor using the generic one, under
			// governor-<name>. Example: with conservative selected, the result goes under
			// governor-conservative. Nothing is stored when no governor is selected or the
			// formatter gives null.
			String key = parameter.getKey();
			String value = parameter.getValue();
			if (parameter.getBlock().getKey().equals("governor-parameters-activation-disabled")) {
				key = null;
				if (iSelectedCpuGovernor != null) {
					List<EnhancedListItem> items = iAdvancedValuesAdapter.getItems(R.layout.advanced_configurable_parameter_list_item);
					if (items != null) {
						HashMap<String, String> values = new HashMap<String, String>();
						for (int i=0;i<items.size();i++) {
							AdvancedConfigurableParameter item = (AdvancedConfigurableParameter)items.get(i);
							if (item.getBlock().getKey().equals("governor-parameters-activation-disabled")) if (item.isChanged()) values.put(item.getKey(), item.getValue());
						}
						if (iSelectedCpuGovernor.equals(iCpuGovernorCalculator.ondemand.getName())) value = iCpuGovernorCalculator.ondemand.toString(values);
						else if (iSelectedCpuGovernor.equals(iCpuGovernorCalculator.lulzactive.getName())) value = iCpuGovernorCalculator.lulzactive.toString(values);
						else if (iSelectedCpuGovernor.equals(iCpuGovernorCalculator.lulzactiveq.getName())) value = iCpuGovernorCalculator.lulzactiveq.toString(values);
						else if (iSelectedCpuGovernor.equals(iCpuGovernorCalculator.smartassv2.getName())) value = iCpuGovernorCalculator.smartassv2.toString(values);
						else if (iSelectedCpuGovernor.equals(iCpuGovernorCalculator.conservative.getName())) value = iCpuGovernorCalculator.conservative.toString(values);
						else if (iSelectedCpuGovernor.equals(iCpuGovernorCalculator.interactive.getName())) value = iCpuGovernorCalculator.interactive.toString(values);
						else if (iSelectedCpuGovernor.equals(iCpuGovernorCalculator.pegasusq.getName())) value = iCpuGovernorCalculator.pegasusq.toString(values);
						else value = iCpuGovernorCalculator.other.toString(values);
						if (value != null) key = String.format("governor-%s", iSelectedCpuGovernor);
					}
				}
			}
			if ((key != null) && (value != null)) iUpdatedStringParameters.put(key, value);
			invalidateOptionsMenu();
		}

		@Override
		public void onAdvancedConfigurableParameterInfoNeeded(AdvancedConfigurableParameter parameter) {
			// Finds resource ids for the title and description, local and English. Governor rows
			// look up the selected governor's tables; other rows have info only for
			// mali_dvfs_utilization. With no match the title stays 0 and no dialog is shown.
			int title = 0;
			int description = 0;
			int english_title = 0;
			int english_description = 0;
			String key = parameter.getKey();
			if (parameter.getBlock().getKey().equals("governor-parameters-activation-disabled")) {
				if (iSelectedCpuGovernor != null) {
					HashMap<String, Integer> titles = null;
					HashMap<String, Integer> descriptions = null;
					HashMap<String, Integer> english_titles = null;
					HashMap<String, Integer> english_descriptions = null;
					if (iSelectedCpuGovernor.equals(iCpuGovernorCalculator.ondemand.getName())) {
						titles = iCpuGovernorCalculator.ondemand.getTitles();
						descriptions = iCpuGovernorCalculator.ondemand.getDescriptions();
						english_titles = iCpuGovernorCalculator.ondemand.getEnglishTitles();
						english_descriptions = iCpuGovernorCalculator.ondemand.getEnglishDescriptions();
					} else if (iSelectedCpuGovernor.equals(iCpuGovernorCalculator.lulzactive.getName())) {
						titles = iCpuGovernorCalculator.lulzactive.getTitles();
						descriptions = iCpuGovernorCalculator.lulzactive.getDescriptions();
						english_titles = iCpuGovernorCalculator.lulzactive.getEnglishTitles();
						english_descriptions = iCpuGovernorCalculator.lulzactive.getEnglishDescriptions();
					} else if (iSelectedCpuGovernor.equals(iCpuGovernorCalculator.lulzactiveq.getName())) {
						titles = iCpuGovernorCalculator.lulzactiveq.getTitles();
						descriptions = iCpuGovernorCalculator.lulzactiveq.getDescriptions();
						english_titles = iCpuGovernorCalculator.lulzactiveq.getEnglishTitles();
						english_descriptions = iCpuGovernorCalculator.lulzactiveq.getEnglishDescriptions();
					} else if (iSelectedCpuGovernor.equals(iCpuGovernorCalculator.smartassv2.getName())) {
						titles = iCpuGovernorCalculator.smartassv2.getTitles();
						descriptions = iCpuGovernorCalculator.smartassv2.getDescriptions();
						english_titles = iCpuGovernorCalculator.smartassv2.getEnglishTitles();
						english_descriptions = iCpuGovernorCalculator.smartassv2.getEnglishDescriptions();
					} else if (iSelectedCpuGovernor.equals(iCpuGovernorCalculator.conservative.getName())) {
						titles = iCpuGovernorCalculator.conservative.getTitles();
						descriptions = iCpuGovernorCalculator.conservative.getDescriptions();
						english_titles = iCpuGovernorCalculator.conservative.getEnglishTitles();
						english_descriptions = iCpuGovernorCalculator.conservative.getEnglishDescriptions();
					} else if (iSelectedCpuGovernor.equals(iCpuGovernorCalculator.interactive.getName())) {
						titles = iCpuGovernorCalculator.interactive.getTitles();
						descriptions = iCpuGovernorCalculator.interactive.getDescriptions();
						english_titles = iCpuGovernorCalculator.interactive.getEnglishTitles();
						english_descriptions = iCpuGovernorCalculator.interactive.getEnglishDescriptions();
					} else if (iSelectedCpuGovernor.equals(iCpuGovernorCalculator.pegasusq.getName())) {
						titles = iCpuGovernorCalculator.pegasusq.getTitles();
						descriptions = iCpuGovernorCalculator.pegasusq.getDescriptions();
						english_titles = iCpuGovernorCalculator.pegasusq.getEnglishTitles();
						english_descriptions = iCpuGovernorCalculator.pegasusq.getEnglishDescriptions();
					}
					// A governor without tables, such as one served by the generic formatter,
					// leaves titles null and shows nothing.
					if (titles != null) {
						title = titles.get(key).intValue();
						description = descriptions.get(key).intValue();
						english_title = english_titles.get(key).intValue();
						english_description = english_descriptions.get(key).intValue();
					}
				}
			} else if (key.equals("mali_dvfs_utilization")) {
				title = R.string.mali_dvfs_utilization_title;
				description = R.string.mali_dvfs_utilization_info;
				english_title = R.string.mali_dvfs_utilization_title_english;
				english_description = R.string.mali_dvfs_utilization_info_english;
			}
			if (title != 0) {
				new AdvancedParameterShowInfoDialog(ProfileEditActivity.this,
						getString(title), getString(description),
						getString(english_title), getString(english_description)).show();
			}
		}

		/**
		 * Drops every key starting with governor- except the selected governor's and the
		 * governor-parameters-activation-disabled switch, so the profile keeps the parameters of
		 * one governor only. Example: with conservative selected,
		 * governor-ondemand is removed and governor-conservative is kept.
		 */
		public void storeData(HashMap<String, Object> profile_data) {
			// Built from the selected governor name, the same way the key is built when a governor
			// parameter changes.
			String active_governor_parameters_key = String.format("governor-%s", iSelectedCpuGovernor);
			List<String> removeable_keys = new ArrayList<String>();
			for (String key : profile_data.keySet()) {
				if (key.startsWith("governor-")) if (! key.equals(active_governor_parameters_key)) if (! key.equals("governor-parameters-activation-disabled"))
					removeable_keys.add(key);
			}
			for (String key : removeable_keys) profile_data.remove(key);
		}
		
		public AdvancedProfileTabLoader getUpdateTask(int end_message_what) {
			// Each value prefers the pending edit over the starting one, so the list is rebuilt
			// with unsaved changes kept; missing values become an empty string or false.
			String referred_governor_stored_values = "";
			String governor_parameters_key = String.format("governor-%s", iSelectedCpuGovernor);
			if (iInitialProfileValues.containsKey(governor_parameters_key)) referred_governor_stored_values = (String)iInitialProfileValues.get(governor_parameters_key);
			if (iUpdatedStringParameters.containsKey(governor_parameters_key)) referred_governor_stored_values = iUpdatedStringParameters.get(governor_parameters_key);
			boolean governor_parameters_are_disabled = false;
			if (iInitialProfileValues.containsKey("governor-parameters-activation-disabled")) governor_parameters_are_disabled = ((Boolean)iInitialProfileValues.get("governor-parameters-activation-disabled")).booleanValue();
			if (iUpdatedBooleanParameters.containsKey("governor-parameters-activation-disabled")) governor_parameters_are_disabled = iUpdatedBooleanParameters.get("governor-parameters-activation-disabled").booleanValue();
			boolean mali_parameters_are_disabled = false;
			if (iInitialProfileValues.containsKey("mali-parameters-activation-is-disabled")) mali_parameters_are_disabled = ((Boolean)iInitialProfileValues.get("mali-parameters-activation-is-disabled")).booleanValue();
			if (iUpdatedBooleanParameters.containsKey("mali-parameters-activation-is-disabled")) mali_parameters_are_disabled = iUpdatedBooleanParameters.get("mali-parameters-activation-is-disabled").booleanValue();
			String mali_dvfs_utilization_timeout = "";
			if (iInitialProfileValues.containsKey("mali_dvfs_utilization")) mali_dvfs_utilization_timeout = (String)iInitialProfileValues.get("mali_dvfs_utilization");
			if (iUpdatedStringParameters.containsKey("mali_dvfs_utilization")) mali_dvfs_utilization_timeout = iUpdatedStringParameters.get("mali_dvfs_utilization");
			return new AdvancedProfileTabLoader(ProfileEditActivity.this, iAdvancedValuesAdapter, this, this,
					governor_parameters_are_disabled, iSelectedCpuGovernor,
					referred_governor_stored_values, mali_parameters_are_disabled,
					mali_dvfs_utilization_timeout, iHandler, end_message_what);
		}
	}
	
    /**
     * Keeps the pager and action bar tabs in step: a swipe selects the matching tab, and selecting
     * a tab moves the pager, prompts the handler to refresh that tab, rebuilds the menu and may
     * show a disclaimer.
     */
    public static class TabsAdapter extends FragmentPagerAdapter
			implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
    	private final ProfileEditActivity iActivity;
        private final ActionBar iActionBar;
        private final ViewPager iViewPager;
    	
    	public TabsAdapter(ProfileEditActivity activity, ViewPager view_pager) {
    		super(activity.getSupportFragmentManager());
    		iActivity = activity;
    		iActionBar = activity.getSupportActionBar();
    		iViewPager = view_pager;
    		iViewPager.setAdapter(this);
    		iViewPager.setOnPageChangeListener(this);
    	}
    	
    	public void addTab(ActionBar.Tab tab) {
    		tab.setTabListener(this);
    		iActionBar.addTab(tab);
    		// Tells the pager the page count may have changed after each tab is added.
    		notifyDataSetChanged();
    	}
    	
        @Override
        public int getCount() {
        	// Only the three optional tabs are subtracted; the CPU and advanced tabs are never
        	// marked unavailable.
        	int count = VIEWS_COUNT;
        	if (! iActivity.iTabViewsAvailability[VOLTAGES_TAB_INDEX]) count--;
        	if (! iActivity.iTabViewsAvailability[GPU_TAB_INDEX]) count--;
        	if (! iActivity.iTabViewsAvailability[CHARGER_VOLTAGES_TAB_INDEX]) count--;
            return count;
        }

        @Override
        public Fragment getItem(int position) {
            // Without a controller (initialize failed and its error dialog is closing the
            // editor) the pager gets an empty page, as it cannot take a null fragment.
            Fragment fragment = iActivity.instantiateTab(position);
            return (fragment != null) ? fragment : new SherlockFragment();
        }

        @Override
        public void onPageScrolled(int position, float position_offset, int position_offset_pixels) {}

        @Override
        public void onPageSelected(int position) {
            // Pages and tabs share positions, so the page position selects the tab directly.
            iActionBar.setSelectedNavigationItem(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragment_transition) {
            int position = tab.getPosition();
            iViewPager.setCurrentItem(position);
            // Starts a refresh for the newly shown CPU or GPU tab if one isn't already queued.
            iHandler.activeTabUpdated();
            iActivity.invalidateOptionsMenu();
            // The GPU disclaimer is shown only when the device supports min/max GPU speeds.
            if (iActivity != null) if (iActivity.getLogicalTabIndex(position) == GPU_TAB_INDEX) if (GpuControl.isMinMaxFrequenciesSupported()) iActivity.showGpuMinMaxSpeedsAvailabilityDisclaimer();
            if (iActivity != null) if (iActivity.getLogicalTabIndex(position) == CHARGER_VOLTAGES_TAB_INDEX) iActivity.showChargerVoltagesDisclaimer();
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragment_transition) {}

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragment_transition) {}
    }
    
    /**
     * Runs the background loaders. Each kind has a request code and an end code, and at most one
     * loader of each kind runs at a time. CPU and GPU refreshes repeat while their tab stays
     * active, since each end requests the next; an advanced request made during a load is
     * remembered and run once the current load ends.
     */
    public static class ProfileEditActivityHandler extends EnhancedHandler {
    	public static final int UPDATE_CPU_SPEED = 1001;
    	public static final int UPDATE_CPU_SPEED_ENDED = 1002;
    	public static final int UPDATE_GPU_SPEED = 2001;
    	public static final int UPDATE_GPU_SPEED_ENDED = 2002;
    	public static final int UPDATE_ADVANCED_TAB = 3001;
    	public static final int UPDATE_ADVANCED_TAB_ENDED = 3002;
    	
    	private ProfileEditActivity iActivity = null;
		private CpuProfileTabLoader iCpuProfileTabLoader = null;
		private GpuProfileTabLoader iGpuProfileTabLoader = null;
		private AdvancedProfileTabLoader iAdvancedProfileTabLoader = null;
		private boolean iAdvancedTabUpdatePending = false;
		
		ProfileEditActivityHandler() {}
		
		private void requestCpuSpeedUpdate() {
			if (iCpuProfileTabLoader == null && iActivity != null) {
				LogUtilities.show(this, "Starting CPU speed update task");
				// Reached only while an activity is bound, which happens after initialize() has
				// built the controllers.
				iCpuProfileTabLoader = iActivity.iCpuTabController.getUpdateTask(UPDATE_CPU_SPEED_ENDED);
				iCpuProfileTabLoader.execute();
			} else if (iCpuProfileTabLoader != null) LogUtilities.show(this, "CPU speed update requested but another update is active");
			else LogUtilities.show(this, "CPU speed update requested without activity");
		}
		
		private void cpuSpeedUpdateEnded() {
			LogUtilities.show(this, "CPU speed update task has ended");
			iCpuProfileTabLoader = null;
			// Requests the next CPU refresh only while the CPU tab is still active, so switching
			// away stops the cycle.
			if (iActivity != null) if (iActivity.getLogicalActiveTabIndex() == CPU_TAB_INDEX) sendEmptyMessage(UPDATE_CPU_SPEED);
		}
		
		private void requestGpuSpeedUpdate() {
			if (iGpuProfileTabLoader == null && iActivity != null) {
				LogUtilities.show(this, "Starting GPU speed update task");
				// GPU updates come from the GPU tab's view or from it being active, so the GPU
				// controller exists whenever this runs.
				iGpuProfileTabLoader = iActivity.iGpuTabController.getUpdateTask(UPDATE_GPU_SPEED_ENDED);
				iGpuProfileTabLoader.execute();
			} else if (iGpuProfileTabLoader != null) LogUtilities.show(this, "GPU speed update requested but another update is active");
			else LogUtilities.show(this, "GPU speed update requested without activity");
		}
		
		private void gpuSpeedUpdateEnded() {
			LogUtilities.show(this, "GPU speed update task has ended");
			iGpuProfileTabLoader = null;
			// Requests the next GPU refresh only while the GPU tab is still active.
			if (iActivity != null) if (iActivity.getLogicalActiveTabIndex() == GPU_TAB_INDEX) sendEmptyMessage(UPDATE_GPU_SPEED);
		}
		
		private void requestAdvancedTabUpdate() {
			if (iAdvancedProfileTabLoader == null && iActivity != null) {
				LogUtilities.show(this, "Starting advanced tab update task");
				iAdvancedProfileTabLoader = iActivity.iAdvancedTabController.getUpdateTask(UPDATE_ADVANCED_TAB_ENDED);
				iAdvancedProfileTabLoader.execute();
			} else if (iAdvancedProfileTabLoader != null) {
				// The request runs once the active update ends, so a new governor's parameters are loaded.
				iAdvancedTabUpdatePending = true;
				LogUtilities.show(this, "Advanced tab update requested but another update is active");
			} else LogUtilities.show(this, "Advanced tab update requested without activity");
		}
		
		private void advancedTabUpdateEnded() {
			LogUtilities.show(this, "Advanced tab update task has ended");
			iAdvancedProfileTabLoader = null;
			// Runs a request that came in during the load that just ended, so the list reflects
			// the latest governor.
			if (iAdvancedTabUpdatePending) {
				iAdvancedTabUpdatePending = false;
				sendEmptyMessage(UPDATE_ADVANCED_TAB);
			}
		}
		
		@Override
		public synchronized void handleMessage(Message message) {
			switch(message.what) {
				case UPDATE_CPU_SPEED:
					requestCpuSpeedUpdate();
					break;
				case UPDATE_CPU_SPEED_ENDED:
					cpuSpeedUpdateEnded();
					break;
				case UPDATE_GPU_SPEED:
					requestGpuSpeedUpdate();
					break;
				case UPDATE_GPU_SPEED_ENDED:
					gpuSpeedUpdateEnded();
					break;
				case UPDATE_ADVANCED_TAB:
					requestAdvancedTabUpdate();
					break;
				case UPDATE_ADVANCED_TAB_ENDED:
					advancedTabUpdateEnded();
					break;
			}
		}
		
		public synchronized void setActivity(ProfileEditActivity activity) {
			// Binding also starts the refresh for whichever tab is showing.
			iActivity = activity;
			activeTabUpdated();
		}
		
		public synchronized void unsetActivity(ProfileEditActivity activity) {
			// Only the instance currently bound can unbind, so a pause from an earlier instance
			// after a newer one resumed leaves the newer one attached.
			if (iActivity == activity) {
				iActivity = null;
				if (iCpuProfileTabLoader != null) {
					// Loaders are cancelled without interrupting them, and every queued request
					// and end message is dropped so no refresh reaches a paused activity.
					iCpuProfileTabLoader.cancel(false);
					iCpuProfileTabLoader = null;
				}
				if (iGpuProfileTabLoader != null) {
					iGpuProfileTabLoader.cancel(false);
					iGpuProfileTabLoader = null;
				}
				if (iAdvancedProfileTabLoader != null) {
					iAdvancedProfileTabLoader.cancel(false);
					iAdvancedProfileTabLoader = null;
				}
				removeMessages(new int[] {UPDATE_CPU_SPEED, UPDATE_CPU_SPEED_ENDED, UPDATE_GPU_SPEED, UPDATE_GPU_SPEED_ENDED, UPDATE_ADVANCED_TAB, UPDATE_ADVANCED_TAB_ENDED});
			}
		}

		/**
		 * Only the CPU and GPU tabs have periodic refreshes, and only once their view exists;
		 * hasMessages avoids queueing the same request twice.
		 */
		public void activeTabUpdated() {
			if (iActivity != null) {
				int active_tab_index = iActivity.getLogicalActiveTabIndex();
				if ((active_tab_index != UNKNOWN_TAB_INDEX) && (iActivity.iTabViews[active_tab_index] != null)) {
					int message = 0;
					switch(active_tab_index) {
						case CPU_TAB_INDEX:
							message = UPDATE_CPU_SPEED;
							break;
						case GPU_TAB_INDEX:
							message = UPDATE_GPU_SPEED;
							break;
					}
					if ((message != 0) && (! hasMessages(message))) sendEmptyMessage(message);
				}
			}
		}
    }
    
	/**
	 * Listens for the pro-version state broadcast and shows or hides ads when it changes.
	 */
	public class ProfileEditActivityBroadcastReceiver extends EnhancedBroadcastReceiver {
		public ProfileEditActivityBroadcastReceiver(Context context) {
			super(context);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, "Received event " + action);
			if (action.equals(InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED)) setAdsVisibility();
		}
		
		public void enable() {
			// Ad visibility is refreshed at once as well, because the purchase state may have
			// changed while the receiver was off.
			enable(new String[] {InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED});
			setAdsVisibility();
		}
	}
	
    private void destroyAds() {
		// Any exception from looking up or destroying the ad view is ignored.
		try {
			((AdView)findViewById(R.id.ads)).destroy();
		} catch(Exception e) {}
    }
    
    private void setAdsVisibility() {
		AdView view = (AdView)findViewById(R.id.ads);
		// The view is hidden for paying users, yet an ad request is still built and loaded either
		// way.
		view.setVisibility(Main.getInstance().hasPayedFor() ? View.GONE : View.VISIBLE);
		AdRequest.Builder ad_request_builder = new AdRequest.Builder();
		// The emulator is registered as a test device for ad requests.
		ad_request_builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
		view.loadAd(ad_request_builder.build());
    }
}
