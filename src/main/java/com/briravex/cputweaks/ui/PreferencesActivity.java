/*
 * Shows the app's settings screen and reacts to value changes and taps on its entries. On
 * Honeycomb and later, a PreferenceFragment loads the preference XML into the content area. On
 * older systems, an inner helper loads the same XML straight into the activity. Both register the
 * activity as change and click listener, so onPreferenceChange and onPreferenceClick hold the
 * behaviour, and later summary refreshes go through iPreferencesFragment, cast with the same SDK
 * check used in onCreate. A broadcast receiver, live between onResume and onPause, reruns
 * setAdsVisibility when the paid state changes, which also enables or disables the shortcut entry.
 */
package com.briravex.cputweaks.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.briravex.cputweaks.ApplicationPreferences;
import com.briravex.cputweaks.InAppPurchaseObserver;
import com.briravex.cputweaks.Main;
import com.briravex.cputweaks.R;
import com.briravex.cputweaks.ui.tasks.ExportLogcat;
import com.briravex.dialogs.HtmlViewerDialog;
import com.briravex.dialogs.RangedIntegerSelectionDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.NumberUtilities;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

public class PreferencesActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	private static final String APP_VERSION_KEY = "app_version";
	private static final String CHANGELOG_KEY = "changelog";
	private static final String RATE_IT_KEY = "rate_title";
	private static final String FREE_SOFTWARE_LICENSES_KEY = "free_software_licenses";
	private static final String MORE_APPS_BUTTON_KEY = "more_apps_button";
	private static final String TRANSLATOR_KEY = "translator";
	private static final String TRANSLATOR_PREFERENCE_GROUP_NAME = "others";
	/**
	 * Lower bound, in seconds, for the after-boot delay dialog; the upper bound of 90 is passed
	 * inline where that dialog is built.
	 */
	public static final int MINIMUM_TIMEOUT = 0;
	private static final String TIMEOUT_AFTER_BOOT_KEY = "timeout-after-boot";
	private static final String SEND_LOG_TO_DEVELOPERS_KEY = "send_log_to_developers";
	private static final String TEMP_LOGCAT_LOCAL_PATHNAME = "logcat.txt";
	/**
	 * Number of taps on the version entry that opens the registration dialog; the counter is reset
	 * to zero when this count is reached.
	 */
	private static final int REQUIRED_VERSION_PREFERENCE_CLICKS = 5;
	private static final String USER_DATA_POLICY_KEY = "user_data_policy";
	/**
	 * Range, in minutes, offered by the active-app test dialog; the chosen value is stored in
	 * milliseconds.
	 */
	private static final int MINIMUM_MINUTES = 1;
	private static final int MAXIMUM_MINUTES = 10;
	
	/**
	 * Inner receiver, so its callbacks can call the activity's setAdsVisibility directly.
	 */
	public class PreferencesActivityBroadcastReceiver extends EnhancedBroadcastReceiver {
		public PreferencesActivityBroadcastReceiver(Context context) { super(context); }
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, "Received event " + action);
			// Only the pro-state action causes a refresh; any other action is just logged.
			if (action.equals(InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED)) setAdsVisibility();
		};
		
		/**
		 * Registers for the pro-state action and refreshes at once, so a change broadcast while
		 * the receiver was disabled during pause still shows after resume.
		 */
		public void enable() {
			enable(new String[] { InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED });
			setAdsVisibility();
		}
	}
	
	private PreferencesActivityBroadcastReceiver iBroadcastReceiver;
	/**
	 * Typed as Object because it holds a PrefsFragment or a PrefsFragmentLegacy depending on the
	 * SDK level; every cast of it must use the same HONEYCOMB check as onCreate.
	 */
	private Object iPreferencesFragment;
	/**
	 * Kept per activity instance, so a recreated activity starts counting from zero again.
	 */
	private int iVersionPreferenceClicks = 0;
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle saved_instance_state) {
		// The theme is applied before super.onCreate so that the views created afterwards pick it
		// up.
		ApplicationPreferences.ThemePreferences.setTheme(this, R.layout.preferences);
		super.onCreate(saved_instance_state);
		// Paired with the unregister call in onDestroy.
		Main.getInstance().registerGlobalObjectsReferrer(this);
		iBroadcastReceiver = new PreferencesActivityBroadcastReceiver(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			iPreferencesFragment = new PrefsFragment();
			// The fragment replaces whatever is in the content container; commit is asynchronous,
			// so the fragment's onCreate runs later.
			getFragmentManager().beginTransaction().replace(android.R.id.content, (PrefsFragment) iPreferencesFragment).commit();
		}else iPreferencesFragment = new PrefsFragmentLegacy(this);
		// Sets the activity's own layout, from which findViewById later looks up the ad view.
		setContentView(R.layout.preferences);
		ActionBar action_bar = getSupportActionBar();
		action_bar.setDisplayHomeAsUpEnabled(true);
		// Before Marshmallow the one-argument getDrawable is used; from Marshmallow on, the
		// overload taking a theme is called with null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) action_bar.setBackgroundDrawable(getResources().getDrawable(ApplicationPreferences.ThemePreferences.getResourceFromTheme(this, R.attr.action_bar_background)));
		else action_bar.setBackgroundDrawable(getResources().getDrawable(ApplicationPreferences.ThemePreferences.getResourceFromTheme(this, R.attr.action_bar_background), null));
		setResult(Activity.RESULT_OK);
		// Applies the current paid state to the ads and the shortcut entry right away, without
		// waiting for a broadcast.
		setAdsVisibility();
		LogUtilities.show(this, "Class created");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyAds();
		Main.getInstance().unregisterGlobalObjectsReferrer(this);
		LogUtilities.show(this, "Class destroyed");
	}
	
	@Override
	protected void onResume() { super.onResume(); iBroadcastReceiver.enable(); }
	
	@Override
	protected void onPause() { iBroadcastReceiver.disable(); super.onPause(); }
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object new_value) {
		if (preference.getKey().equals("default_tab")) {
			String[] descriptions = getResources().getStringArray(R.array.tabs_descriptions);
			String[] values = getResources().getStringArray(R.array.tabs_values);
			for (int i=0; i<values.length; i++) {
				if (values[i].equals(new_value.toString())) {
					preference.setSummary(descriptions[i]);
					break;
				}
			}
		}else if (preference.getKey().equals("theme")) {
			// The theme value is used directly as an index: "1" parses to 1 and shows
			// themes_descriptions[1].
			preference.setSummary(getResources().getStringArray(R.array.themes_descriptions)[NumberUtilities.parseInt(new_value.toString())]);
		}else if (preference.getKey().equals("notifications")) {
			String[] descriptions = getResources().getStringArray(R.array.notifications_descriptions);
			String[] values = getResources().getStringArray(R.array.notifications_values);
			for (int i=0; i<values.length; i++) {
				if (values[i].equals(new_value.toString())) {
					preference.setSummary(descriptions[i]);
					break;
				}
			}
		}
		return true;
	}
	
	@Override
	public boolean onPreferenceClick(final Preference preference) {
		boolean retval = false;
		if (preference.getKey().equals("active-app-test-timeout")) {
			RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(this, getString(R.string.select_time), getString(R.string.time_in_minutes),
					MINIMUM_MINUTES, (int) (ApplicationPreferences.getPreferences(this).getLong("active-app-test-timeout", ApplicationPreferences.ACTIVE_APP_TEST_TIMEOUT_DEFAULT) / 60000L), MAXIMUM_MINUTES);
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int time = ((RangedIntegerSelectionDialog) dialog).getProgress();
					// Converts back to milliseconds, e.g. 3 minutes becomes 180000; the cast to
					// long comes before the multiply.
					ApplicationPreferences.putLong(getBaseContext(), "active-app-test-timeout", ((long) time) * 60000L);
					preference.setSummary(getString(R.string.selected_minutes, time));
				}
			});
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
			retval = true;
		}else if (preference.getKey().equals(TIMEOUT_AFTER_BOOT_KEY)) {
			// The after-boot delay is an int in seconds, offered from MINIMUM_TIMEOUT up to 90.
			RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(this, getString(R.string.timeout_after_boot_title), getString(R.string.delay_in_seconds_title),
					MINIMUM_TIMEOUT, ApplicationPreferences.getPreferences(this).getInt("timeout-after-boot", ApplicationPreferences.AFTER_BOOT_INITIALIZATION_DELAY_DEFAULT),
					90);
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ApplicationPreferences.putInteger(getBaseContext(), "timeout-after-boot", ((RangedIntegerSelectionDialog) dialog).getProgress());
					// The stored value changed outside the preference framework, so the summary is
					// rebuilt by hand through the helper.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ((PrefsFragment) iPreferencesFragment).setTimeoutAfterBootText();
					else ((PrefsFragmentLegacy) iPreferencesFragment).setTimeoutAfterBootText();
				}
			});
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		}else if (preference.getKey().equals(SEND_LOG_TO_DEVELOPERS_KEY)) {
			// When logging is off, nothing is exported; an error dialog offers to enable logging
			// instead.
			if (! ApplicationPreferences.getPreferences(this).getBoolean("enable_log", ApplicationPreferences.ENABLE_LOG_DEFAULT)) {
				ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.log_creation_is_disabled), getString(R.string.enable_log_generation), false);
				dialog.setTitle(R.string.error_title);
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The enable_log checkbox is ticked only if the dialog's own checkbox was
						// checked on accept; otherwise nothing changes.
						if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ((PrefsFragment) iPreferencesFragment).setEnableLogsValue(true);
							else ((PrefsFragmentLegacy) iPreferencesFragment).setEnableLogsValue(true);
						}
					}
				});
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			}else{
				// Once the user has chosen to hide the confirmation, the log is exported at once
				// to logcat.txt under the app's external "cache" files directory.
				if (ApplicationPreferences.getPreferences(this).getBoolean("hide-send-to-developer-confirmation-dialog", false))
					(new ExportLogcat(this, String.format("%s/%s", getBaseContext().getExternalFilesDir("cache"), TEMP_LOGCAT_LOCAL_PATHNAME), false, true)).execute();
				else{
					ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.confirm_send_log_to_developers), false);
					dialog.setTitle(R.string.info_title);
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The hide flag is saved before exporting, so later taps take the
							// direct path above.
							if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(getBaseContext(), "hide-send-to-developer-confirmation-dialog", true);
							(new ExportLogcat(PreferencesActivity.this, String.format("%s/%s", getBaseContext().getExternalFilesDir("cache"), TEMP_LOGCAT_LOCAL_PATHNAME), false, true)).execute();
						}
					});
					dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
					dialog.show();
				}
			}
		}else if (preference.getKey().equals(CHANGELOG_KEY)) {
			HtmlViewerDialog dialog = new HtmlViewerDialog(this, "file:///android_asset/changelog.html");
			dialog.setTitle(R.string.changelog);
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		}else if (preference.getKey().equals(FREE_SOFTWARE_LICENSES_KEY)) {
			HtmlViewerDialog dialog = new HtmlViewerDialog(this, "file:///android_asset/licenses/licenses.html");
			dialog.setTitle(R.string.free_software_licenses);
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		}else if (preference.getKey().equals(MORE_APPS_BUTTON_KEY)) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=RYO+Software"));
			// NEW_TASK is set because the activity is started from the application context, not
			// from this activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(intent);
		}else if (USER_DATA_POLICY_KEY.equals(preference.getKey())) {
			HtmlViewerDialog dialog = new HtmlViewerDialog(this, "http://apps.example/android-apps-privacy.html#user-data-policy");
			dialog.setTitle(preference.getTitle());
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		}else if (preference.getKey().equals(RATE_IT_KEY)) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.briravex.cputweaks"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(intent);
		}else if (preference.getKey().equals(APP_VERSION_KEY)) {
			// Tapping the version entry enough times opens the registration dialog
			iVersionPreferenceClicks++;
			LogUtilities.show(this, "Number of version preference clicks are " + iVersionPreferenceClicks);
			// Compared for equality and then reset, so every fifth tap opens the dialog again.
			if (iVersionPreferenceClicks == REQUIRED_VERSION_PREFERENCE_CLICKS) {
				iVersionPreferenceClicks = 0;
				RegistrationDialog dialog = new RegistrationDialog(this);
				dialog.setTitle(R.string.registration);
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
			            // Both values are written before the validity check runs, and they stay
			            // stored even when the check fails.
			            ApplicationPreferences.putString(getBaseContext(), "pro-account", ((RegistrationDialog) dialog).getAccount());
			            ApplicationPreferences.putString(getBaseContext(), "pro-key", ((RegistrationDialog) dialog).getKey());
		    			// On success, ads and the version summary are refreshed;
		    			// setAppVersionPreferenceText also removes the version entry's click
		    			// listener, so further taps are no longer counted.
		    			if (Main.getInstance().isRegistrationKeyValid()) {
		    				Toast.makeText(getBaseContext(), R.string.registration_key_is_valid, Toast.LENGTH_LONG).show();
		    				setAdsVisibility();
		    				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ((PrefsFragment) iPreferencesFragment).setAppVersionPreferenceText();
		    				else ((PrefsFragmentLegacy) iPreferencesFragment).setAppVersionPreferenceText();
		    				dialog.dismiss();
		    			}else Toast.makeText(getBaseContext(), R.string.registration_key_isnt_valid, Toast.LENGTH_LONG).show();
                    }
				});
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			}
			retval = true;
		}
		// Only the active-app timeout and version branches report the
		// click as handled; every other branch returns false.
		return retval;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) { finish(); return true; }
	
	/**
	 * Any exception from the lookup or the destroy call is ignored.
	 */
	private void destroyAds() { try { ((AdView) findViewById(R.id.ads)).destroy(); }catch (Exception e) {} }
	
	/**
	 * Hides the ad view when paid and shows it otherwise; an ad request is built and loaded in
	 * both cases, with the emulator registered as a test device. It then passes the same paid flag
	 * to the shortcut entry, and returns it.
	 */
	private boolean setAdsVisibility() {
		boolean has_payed_for = Main.getInstance().hasPayedFor();
		AdView view = (AdView) findViewById(R.id.ads);
		view.setVisibility(has_payed_for ? View.GONE : View.VISIBLE);
		AdRequest.Builder ad_request_builder = new AdRequest.Builder();
		ad_request_builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
		view.loadAd(ad_request_builder.build());
		// The same cast rule as elsewhere: the helper type must match the SDK branch taken in
		// onCreate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ((PrefsFragment) iPreferencesFragment).setShortcutsBarAvailability(has_payed_for);
		else ((PrefsFragmentLegacy) iPreferencesFragment).setShortcutsBarAvailability(has_payed_for);
		return has_payed_for;
	}
	
	/**
	 * Looks up the ANDROID_ID setting name through the content resolver; not called from this
	 * file.
	 */
	public static String getDeviceIdentifier(Context context) { return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); }
	
	@SuppressLint("NewApi")
	public static class PrefsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle saved_instance_state) {
			super.onCreate(saved_instance_state);
			addPreferencesFromResource(R.xml.preferences);
			initialize();
		}
		
		private void initialize() {
			// Read before anything else, so the theme-based default colour below is applied only
			// when no colour has been stored yet.
			boolean background_color_persisted = ApplicationPreferences.getPreferences(getActivity()).contains("subtitles_background_color");
			findPreference("default_tab").setOnPreferenceChangeListener((PreferencesActivity) getActivity());
			findPreference("active-app-test-timeout").setOnPreferenceClickListener((PreferencesActivity) getActivity());
			findPreference("active-app-test-timeout").setSummary(getString(R.string.selected_minutes, ApplicationPreferences.getPreferences(getActivity()).getLong("active-app-test-timeout", ApplicationPreferences.ACTIVE_APP_TEST_TIMEOUT_DEFAULT) / 60000L));
			setTimeoutAfterBootText();
			findPreference("theme").setOnPreferenceChangeListener((PreferencesActivity) getActivity());
			findPreference("notifications").setOnPreferenceChangeListener((PreferencesActivity) getActivity());
			if (! background_color_persisted) {
				ColorPickerPreference background_color_preference = (ColorPickerPreference) findPreference("subtitles_background_color");
				// Theme "0" picks the light default background; any other theme value picks the
				// dark one.
				background_color_preference.setColor(ApplicationPreferences.getPreferences(getActivity()).getString("theme", ApplicationPreferences.APPLICATION_THEME_DEFAULT).equals("0") ?
						ApplicationPreferences.SUBTITLES_BACKGROUND_LIGHT_COLOR_DEFAULT : ApplicationPreferences.SUBTITLES_BACKGROUND_DARK_COLOR_DEFAULT);
			}
			findPreference(SEND_LOG_TO_DEVELOPERS_KEY).setOnPreferenceClickListener((PreferencesActivity) getActivity());
			findPreference(CHANGELOG_KEY).setOnPreferenceClickListener((PreferencesActivity) getActivity());
			findPreference(FREE_SOFTWARE_LICENSES_KEY).setOnPreferenceClickListener((PreferencesActivity) getActivity());
			findPreference(MORE_APPS_BUTTON_KEY).setOnPreferenceClickListener((PreferencesActivity) getActivity());
			findPreference(USER_DATA_POLICY_KEY).setOnPreferenceClickListener((PreferencesActivity) getActivity());
			// The translator entry is removed from its group when the translator name is empty or
			// equals the placeholder string.
			if ((getString(R.string.translator_name).length() == 0) || (getString(R.string.translator_name).equals(getString(R.string.empty_translator_name)))) ((PreferenceGroup) findPreference(TRANSLATOR_PREFERENCE_GROUP_NAME)).removePreference(findPreference(TRANSLATOR_KEY));
			findPreference(RATE_IT_KEY).setOnPreferenceClickListener((PreferencesActivity) getActivity());
			setAppVersionPreferenceText();
			((PreferencesActivity) getActivity()).onPreferenceChange(findPreference("default_tab"),NumberUtilities.parseInt(ApplicationPreferences.getPreferences(getActivity()).getString("default_tab", ApplicationPreferences.DEFAULT_TAB_DEFAULT)));
			((PreferencesActivity) getActivity()).onPreferenceChange(findPreference("theme"), NumberUtilities.parseInt(ApplicationPreferences.getPreferences(getActivity()).getString("theme", ApplicationPreferences.APPLICATION_THEME_DEFAULT)));
			((PreferencesActivity) getActivity()).onPreferenceChange(findPreference("notifications"), ApplicationPreferences.getPreferences(getActivity()).getString("notifications", ApplicationPreferences.NOTIFICATIONS_TYPE_DEFAULT));
			setShortcutsBarAvailability();
		}
		
		public void setAppVersionPreferenceText() {
			boolean has_payed_for = Main.getInstance().hasPayedFor();
			// When not paid, the format leaves a trailing space after the version text.
			findPreference(APP_VERSION_KEY).setSummary(String.format("%s %s", getString(R.string.app_version), has_payed_for ? getString(R.string.pro) : ""));
			// A paid user gets no click listener, so the hidden registration counter only runs for
			// unpaid users.
			findPreference(APP_VERSION_KEY).setOnPreferenceClickListener(has_payed_for ? null : (PreferencesActivity) getActivity());
		}
		
		public void setTimeoutAfterBootText() {
			// The listener is set here as well as its summary, so this call alone wires the entry
			// during initialize.
			findPreference(TIMEOUT_AFTER_BOOT_KEY).setOnPreferenceClickListener((PreferencesActivity) getActivity());
			int time = ApplicationPreferences.getPreferences(getActivity()).getInt("timeout-after-boot", ApplicationPreferences.AFTER_BOOT_INITIALIZATION_DELAY_DEFAULT);
			// A value of 0 selects the no-wait summary; for example, 30 selects the regular
			// summary formatted with 30.
			findPreference(TIMEOUT_AFTER_BOOT_KEY).setSummary(getString(time == 0 ? R.string.timeout_after_boot_no_wait_summary : R.string.timeout_after_boot_summary, time));
		}
		
		public void setEnableLogsValue(boolean value) { ((CheckBoxPreference) findPreference("enable_log")).setChecked(value); }
		
		public void setShortcutsBarAvailability() { setShortcutsBarAvailability(Main.getInstance().hasPayedFor()); }
		
		public void setShortcutsBarAvailability(boolean availability) {
			Preference preference = findPreference("add-status-bar-shortcut");
			// The shortcut entry may be absent from the loaded preferences, in which case nothing
			// is changed.
			if (preference != null) preference.setEnabled(availability);
		}
	}
	
	// Preference handling for systems without fragments, working directly on the activity
	public class PrefsFragmentLegacy {
		/**
		 * The activity that owns this helper.
		 */
		private PreferencesActivity iActivity;
		
		/**
		 * As an inner class, calls to addPreferencesFromResource, findPreference and getString
		 * resolve to the enclosing activity, so the preferences load straight into it.
		 */
		PrefsFragmentLegacy(PreferencesActivity activity) {
			iActivity = activity;
			addPreferencesFromResource(R.xml.preferences);
			initialize();
		}
		
		/**
		 * Mirrors the fragment's getActivity so that initialize can keep the same body as
		 * PrefsFragment's.
		 */
		private Activity getActivity() { return iActivity; }
		
		private void initialize() {
			// Same order as the fragment: whether a colour is already stored is checked before any
			// default colour is applied.
			boolean background_color_persisted = ApplicationPreferences.getPreferences(getActivity()).contains("subtitles_background_color");
			findPreference("default_tab").setOnPreferenceChangeListener((PreferencesActivity) getActivity());
			findPreference("active-app-test-timeout").setOnPreferenceClickListener((PreferencesActivity) getActivity());
			findPreference("active-app-test-timeout").setSummary(getString(R.string.selected_minutes, ApplicationPreferences.getPreferences(getActivity()).getLong("active-app-test-timeout", ApplicationPreferences.ACTIVE_APP_TEST_TIMEOUT_DEFAULT) / 60000L));
			setTimeoutAfterBootText();
			findPreference("theme").setOnPreferenceChangeListener((PreferencesActivity) getActivity());
			findPreference("notifications").setOnPreferenceChangeListener((PreferencesActivity) getActivity());
			if (! background_color_persisted) {
				ColorPickerPreference background_color_preference = (ColorPickerPreference) findPreference("subtitles_background_color");
				background_color_preference.setColor(ApplicationPreferences.getPreferences(getActivity()).getString("theme", ApplicationPreferences.APPLICATION_THEME_DEFAULT).equals("0") ?
						ApplicationPreferences.SUBTITLES_BACKGROUND_LIGHT_COLOR_DEFAULT : ApplicationPreferences.SUBTITLES_BACKGROUND_DARK_COLOR_DEFAULT);
			}
			findPreference(SEND_LOG_TO_DEVELOPERS_KEY).setOnPreferenceClickListener((PreferencesActivity) getActivity());
			findPreference(CHANGELOG_KEY).setOnPreferenceClickListener((PreferencesActivity) getActivity());
			findPreference(FREE_SOFTWARE_LICENSES_KEY).setOnPreferenceClickListener((PreferencesActivity) getActivity());
			findPreference(MORE_APPS_BUTTON_KEY).setOnPreferenceClickListener((PreferencesActivity) getActivity());
			findPreference(USER_DATA_POLICY_KEY).setOnPreferenceClickListener((PreferencesActivity) getActivity());
			// Removes the translator entry under the same rule as the fragment version.
			if ((getString(R.string.translator_name).length() == 0) || (getString(R.string.translator_name).equals(getString(R.string.empty_translator_name)))) ((PreferenceGroup) findPreference(TRANSLATOR_PREFERENCE_GROUP_NAME)).removePreference(findPreference(TRANSLATOR_KEY));
			findPreference(RATE_IT_KEY).setOnPreferenceClickListener((PreferencesActivity) getActivity());
			// Sets the version summary and listener, then fills the list summaries through the
			// activity's change handler.
			setAppVersionPreferenceText();
			((PreferencesActivity) getActivity()).onPreferenceChange(findPreference("default_tab"),NumberUtilities.parseInt(ApplicationPreferences.getPreferences(getActivity()).getString("default_tab", ApplicationPreferences.DEFAULT_TAB_DEFAULT)));
			((PreferencesActivity) getActivity()).onPreferenceChange(findPreference("theme"), NumberUtilities.parseInt(ApplicationPreferences.getPreferences(getActivity()).getString("theme", ApplicationPreferences.APPLICATION_THEME_DEFAULT)));
			((PreferencesActivity) getActivity()).onPreferenceChange(findPreference("notifications"), ApplicationPreferences.getPreferences(getActivity()).getString("notifications", ApplicationPreferences.NOTIFICATIONS_TYPE_DEFAULT));
			setShortcutsBarAvailability();
		}
		
		public void setAppVersionPreferenceText() {
			boolean has_payed_for = Main.getInstance().hasPayedFor();
			// The same summary rule as the fragment: pro text when paid, and a trailing space
			// otherwise.
			findPreference(APP_VERSION_KEY).setSummary(String.format("%s %s", getString(R.string.app_version), has_payed_for ? getString(R.string.pro) : ""));
			findPreference(APP_VERSION_KEY).setOnPreferenceClickListener(has_payed_for ? null : (PreferencesActivity) getActivity());
		}
		
		public void setTimeoutAfterBootText() {
			findPreference(TIMEOUT_AFTER_BOOT_KEY).setOnPreferenceClickListener((PreferencesActivity) getActivity());
			int time = ApplicationPreferences.getPreferences(getActivity()).getInt("timeout-after-boot", ApplicationPreferences.AFTER_BOOT_INITIALIZATION_DELAY_DEFAULT);
			// The same zero versus non-zero summary choice as in PrefsFragment.
			findPreference(TIMEOUT_AFTER_BOOT_KEY).setSummary(getString(time == 0 ? R.string.timeout_after_boot_no_wait_summary : R.string.timeout_after_boot_summary, time));
		}
		
		/**
		 * Ticks or clears the enable_log checkbox; this runs only after the send-log error dialog
		 * is accepted with its checkbox ticked.
		 */
		public void setEnableLogsValue(boolean value) { ((CheckBoxPreference) findPreference("enable_log")).setChecked(value); }
		
		public void setShortcutsBarAvailability() { setShortcutsBarAvailability(Main.getInstance().hasPayedFor()); }
		
		public void setShortcutsBarAvailability(boolean availability) {
			Preference preference = findPreference("add-status-bar-shortcut");
			// Skips quietly when the shortcut entry was not loaded.
			if (preference != null) preference.setEnabled(availability);
		}
	}
}
