/*
 * Shows and edits a small set of kernel settings (a battery charge limit, forced fast charging and
 * vibrator intensity) plus a folder for init.d scripts, and can push the stored values to the
 * device. All values live in one HashMap keyed by the preference keys. The map is loaded from
 * UserDataPreferences at creation, filled from BatteryInfo and VibratorInfo reads when a key is
 * missing, and changed by dialogs and the checkbox. It is saved in finish() only when flagged as
 * changed. From Honeycomb a PreferenceFragment hosts the screen, otherwise an inner helper fills
 * the activity itself; both remove entries the device does not support. Ads show unless the user
 * has paid, and a receiver refreshes them while the activity is in the foreground.
 */
package com.briravex.cputweaks.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.briravex.cputweaks.ApplicationPreferences;
import com.briravex.cputweaks.InAppPurchaseObserver;
import com.briravex.cputweaks.Main;
import com.briravex.cputweaks.R;
import com.briravex.cputweaks.UserDataPreferences;
import com.briravex.cputweaks.commands.BatteryInfo;
import com.briravex.cputweaks.commands.VibratorInfo;
import com.briravex.dialogs.RangedIntegerSelectionDialog;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ShellProcess;

import java.util.HashMap;

public class GeneralKernelPreferencesActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener  {
    
    /**
     * Every key here must match a key in R.xml.general_kernel_preferences, because findPreference
     * results are cast and dereferenced without null checks.
     */
    private static final String ROOT_CATEGORY                     = "root_category";
    private static final String BATTERY_PARAMETERS_CATEGORY       = "battery_category";
    /**
     * The same string is both the preference key and the key of the value in
     * iGeneralKernelPreferences.
     */
    private static final String BATTERY_LIFE_EXTENDER_KEY         = "battery_life_extender";
    private static final String FORCE_FAST_CHARGE_KEY             = "force_fast_charge";
    private static final String VIBRATOR_PARAMETERS_CATEGORY      = "vibrator_category";
    private static final String VIBRATOR_INTENSITY_KEY            = "vibrator_intensity";
    /**
     * Range and step handed to the vibrator intensity dialog; the maximum is also the second
     * format argument of the intensity summary.
     */
    private static final int    VIBRATOR_INTENSITY_MIN_VALUE      = 0;
    private static final int    VIBRATOR_INTENSITY_MAX_VALUE      = 100;
    private static final int    VIBRATOR_INTENSITY_STEP_SIZE      = 5;
    
    /**
     * Request code for the folder picker; onActivityResult reacts only to this value.
     */
    private static final int FOLDER_SELECTION_DIALOG_ENDED = 1001;
    
    /**
     * Holds a PrefsFragment or a PrefsFragmentLegacy, so every use casts it under the same SDK_INT
     * test that chose it in onCreate.
     */
    private Object iPreferencesFragment;
    
    /**
     * Values stored as Integer for the charge limit and the vibrator intensity, and as Boolean for
     * fast charge; the unboxing casts elsewhere rely on these types.
     */
    private HashMap<String, Object> iGeneralKernelPreferences;
    /**
     * Set by the dialog accept buttons and by the fast charge checkbox; finish() writes the map
     * back only when this is true.
     */
    private boolean iGeneralKernelPreferencesUpdated = false;
    /**
     * Executor shared through Main and passed to every BatteryInfo and VibratorInfo created here,
     * both for reads and for applying.
     */
    private ShellProcess.ShellProcessExecutor iShellProcessExecutor;
    
    @SuppressLint("NewApi") @Override
    protected void onCreate(Bundle saved_instance_state) {
    	// The theme is set before super.onCreate so that views created afterwards pick it up.
    	ApplicationPreferences.ThemePreferences.setTheme(this, R.layout.preferences);
        super.onCreate(saved_instance_state);
        // Paired with the unregister call in onDestroy.
        Main.getInstance().registerGlobalObjectsReferrer(this);
        // Created here because onResume calls enable() on it.
        iBroadcastReceiver = new PreferencesActivityBroadcastReceiver(this);
        iShellProcessExecutor = Main.getInstance().getShellProcessExecutor();
        // The map must exist before either preferences helper is built, because their
        // initialization reads and seeds it. A null result is replaced by an empty map so that
        // later containsKey calls work.
        iGeneralKernelPreferences = UserDataPreferences.OtherPreferences.getGeneralKernelPreferences();
        if (iGeneralKernelPreferences == null) iGeneralKernelPreferences = new HashMap<String, Object>();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            iPreferencesFragment = new PrefsFragment();
        	getFragmentManager().beginTransaction().replace(android.R.id.content, (PrefsFragment)iPreferencesFragment).commit();
        }else iPreferencesFragment = new PrefsFragmentLegacy(this);
    	// The layout supplies the R.id.ads view that setAdsVisibility and destroyAds look up, so
    	// those calls come after this one.
    	setContentView(R.layout.preferences);
		ActionBar action_bar = getSupportActionBar();
		action_bar.setDisplayHomeAsUpEnabled(true);
		// Before Marshmallow the one-argument getDrawable is used; from Marshmallow the overload
		// with a theme argument is used, here with a null theme.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
			action_bar.setBackgroundDrawable(getResources().getDrawable(ApplicationPreferences.ThemePreferences.getResourceFromTheme(this, R.attr.action_bar_background)));
		else action_bar.setBackgroundDrawable(getResources().getDrawable(ApplicationPreferences.ThemePreferences.getResourceFromTheme(this, R.attr.action_bar_background), null));
        // RESULT_OK is set up front, so the caller receives it whatever way the activity ends.
        setResult(RESULT_OK);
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
    public void finish() {
    	// Saving happens here and not in onPause or onDestroy, so only exits that pass through
    	// finish() write the map back.
    	if (iGeneralKernelPreferencesUpdated) UserDataPreferences.OtherPreferences.setGeneralKernelPreferences(iGeneralKernelPreferences);
		super.finish();
	}
    
    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause. enable() also re-syncs ad
        // visibility, in case the paid state changed while paused.
        iBroadcastReceiver.enable();
    }
    
    @Override
    protected void onPause() {
        iBroadcastReceiver.disable();
        super.onPause();
    }
         
    @Override
    public boolean onPreferenceChange(Preference preference, Object new_value) {
        if (BATTERY_LIFE_EXTENDER_KEY.equals(preference.getKey())) {
            preference.setSummary(getString(R.string.battery_life_extender_summary, new_value.toString()));
        } else if (FORCE_FAST_CHARGE_KEY.equals(preference.getKey())) {
			iGeneralKernelPreferences.put(FORCE_FAST_CHARGE_KEY, new_value);
			iGeneralKernelPreferencesUpdated = true;
        } else if (VIBRATOR_INTENSITY_KEY.equals(preference.getKey())) {
            // new_value must be an Integer here. Callers pass getProgress() or an autoboxed int.
            preference.setSummary(getString(R.string.vibrator_intensity_summary, (Integer) new_value, VIBRATOR_INTENSITY_MAX_VALUE));
        }
        return true;
    }
    
	@Override
    public boolean onPreferenceClick(final Preference preference) {
    	if (BATTERY_LIFE_EXTENDER_KEY.equals(preference.getKey())) {
            // The current value is unboxed from the map. initializeBatteryPreferences has already
            // stored one whenever this preference is still on screen.
            RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(this, getString(R.string.battery_life_extender),
            															   					null, 50, (Integer)iGeneralKernelPreferences.get(BATTERY_LIFE_EXTENDER_KEY), 100);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		            // Accept stores the chosen value and marks the map changed, then reuses
		            // onPreferenceChange only to refresh the summary.
		            iGeneralKernelPreferences.put(BATTERY_LIFE_EXTENDER_KEY, ((RangedIntegerSelectionDialog)dialog).getProgress());
		            iGeneralKernelPreferencesUpdated = true;
		            onPreferenceChange(preference, ((RangedIntegerSelectionDialog)dialog).getProgress());
				}
			});
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener)null);
            dialog.show();
        } else if (VIBRATOR_INTENSITY_KEY.equals(preference.getKey())) {
            // Same flow as the charge limit, but the dialog title is the preference title and the
            // bounds and step come from the VIBRATOR_INTENSITY constants.
            RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(this, preference.getTitle().toString(),
            															   					null, VIBRATOR_INTENSITY_MIN_VALUE, (Integer)iGeneralKernelPreferences.get(VIBRATOR_INTENSITY_KEY),
            															   					VIBRATOR_INTENSITY_MAX_VALUE, VIBRATOR_INTENSITY_STEP_SIZE);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		            iGeneralKernelPreferences.put(VIBRATOR_INTENSITY_KEY, ((RangedIntegerSelectionDialog)dialog).getProgress());
		            iGeneralKernelPreferencesUpdated = true;
		            onPreferenceChange(preference, ((RangedIntegerSelectionDialog)dialog).getProgress());
				}
			});
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener)null);
            dialog.show();
        } else if (preference.getKey().equals("initd_scripts_folder")) {
            Intent intent = new Intent(this, FolderSelectionActivity.class);
            // The picker starts at the stored folder, or at INITD_SCRIPTS_FOLDER_DEFAULT when none
            // is stored.
            intent.putExtra("start", ApplicationPreferences.getPreferences(this).getString("initd_scripts_folder", ApplicationPreferences.INITD_SCRIPTS_FOLDER_DEFAULT));
            startActivityForResult(intent, FOLDER_SELECTION_DIALOG_ENDED);
        }
        return false;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.general_kernel_preferences, menu);
        boolean show_apply_preferences_now;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        		show_apply_preferences_now = ((PrefsFragment)iPreferencesFragment).kernelPreferencesSupported();
        else  show_apply_preferences_now = ((PrefsFragmentLegacy)iPreferencesFragment).kernelPreferencesSupported();
        menu.findItem(R.id.apply_preferences_now).setVisible(show_apply_preferences_now);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		switch (menuitem.getItemId()) {
	        case R.id.apply_preferences_now:
	        	// Applies the in-memory map, unsaved edits included. A failure in any setter shows
	        	// the toast.
	        	if (!applyPreferences(iGeneralKernelPreferences, this, iShellProcessExecutor))
	        		Toast.makeText(this, R.string.cant_apply_kernel_default_preferences, Toast.LENGTH_LONG).show();
		        break;
	        // Every other item, including the home-up arrow, ends the activity, and so saves
	        // through finish().
	        default:
	        	finish();
	        	break;
	    }
		return true;
	}
	
	@Override
    protected void onActivityResult(int request_code, int result_code, Intent intent) {
		switch (request_code) {
			case FOLDER_SELECTION_DIALOG_ENDED:
                // On success the "result" extra holds the chosen path. It is stored first, then
                // the summary is refreshed through whichever helper was created.
                if (result_code == RESULT_OK) {
                    String initd_scripts_folder = intent.getStringExtra("result");
                    ApplicationPreferences.putString(this, "initd_scripts_folder", initd_scripts_folder);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    		((PrefsFragment)iPreferencesFragment).setInitializationScriptsFolderText();
                    else  ((PrefsFragmentLegacy)iPreferencesFragment).setInitializationScriptsFolderText();
                }
                break;
        }
    }
	
    /**
     * Listens only for changes in the paid state and re-applies ad visibility when one arrives.
     */
    public class PreferencesActivityBroadcastReceiver extends EnhancedBroadcastReceiver {
    	
        public PreferencesActivityBroadcastReceiver(Context context) {
        	super(context);
        }
        
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtilities.show(this, "Received event " + action);
            if (action.equals(InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED)) setAdsVisibility();
		}
			
		public void enable() {
			enable(new String[] { InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED });
			setAdsVisibility();
		}
    }
    
    private PreferencesActivityBroadcastReceiver iBroadcastReceiver;
    
    private void destroyAds() {
		// Any exception is swallowed, so a missing or already torn-down ad view does not interrupt
		// onDestroy.
		try { ((AdView) findViewById(R.id.ads)).destroy(); }
		catch (Exception e) {}
	}
	
	private void setAdsVisibility() {
		AdView view = (AdView) findViewById(R.id.ads);
		// The ad is hidden when the user has paid, yet a request is still built and loaded either
		// way. The emulator is registered as a test device.
		view.setVisibility(Main.getInstance().hasPayedFor()?View.GONE:View.VISIBLE);
		AdRequest.Builder ad_request_builder = new AdRequest.Builder();
        ad_request_builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        view.loadAd(ad_request_builder.build());
	}
    
    /**
     * Host used from Honeycomb on. It reaches the activity's private fields through getActivity(),
     * so it must be attached to a GeneralKernelPreferencesActivity.
     */
    @SuppressLint("NewApi") public static class PrefsFragment extends PreferenceFragment {
	     
        @Override
        public void onCreate(Bundle saved_instance_state) {
            super.onCreate(saved_instance_state);
            addPreferencesFromResource(R.xml.general_kernel_preferences);
            initialize();
        }
        
		private void initialize() {
	        PreferenceScreen root_category = (PreferenceScreen)findPreference(ROOT_CATEGORY);
	        PreferenceCategory category = (PreferenceCategory)findPreference(BATTERY_PARAMETERS_CATEGORY);
	        // The listener is set before a possible removal, because once a preference is removed
	        // findPreference no longer finds it. Each category is dropped from the root after its
	        // unsupported entries leave it empty.
	        findPreference(BATTERY_LIFE_EXTENDER_KEY).setOnPreferenceClickListener((GeneralKernelPreferencesActivity)getActivity());
	        if (!BatteryInfo.isBatteryLifeExtenderChargeLimitSupported()) category.removePreference(findPreference(BATTERY_LIFE_EXTENDER_KEY));
	    	findPreference(FORCE_FAST_CHARGE_KEY).setOnPreferenceChangeListener((GeneralKernelPreferencesActivity)getActivity());
	        if (!BatteryInfo.isBatteryForceFastChargeSupported()) category.removePreference(findPreference(FORCE_FAST_CHARGE_KEY));
	        if (category.getPreferenceCount() == 0) root_category.removePreference(category);
	        category = (PreferenceCategory)findPreference(VIBRATOR_PARAMETERS_CATEGORY);
	        findPreference(VIBRATOR_INTENSITY_KEY).setOnPreferenceClickListener((GeneralKernelPreferencesActivity)getActivity());
	        if (!VibratorInfo.available()) category.removePreference(findPreference(VIBRATOR_INTENSITY_KEY));
	        if (category.getPreferenceCount() == 0) root_category.removePreference(category);
	        findPreference("initd_scripts_folder").setOnPreferenceClickListener((GeneralKernelPreferencesActivity)getActivity());
	        // Without any kernel category left, the apply-on-boot option is hidden
	        if (root_category.getPreferenceCount() < 3) root_category.removePreference(findPreference("active-general-preferences-on-boot"));
	        // Runs after pruning, so the value initializers see only the preferences still present
	        // and skip the others through their null checks.
	        setInitializationScriptsFolderText();
	        initializeBatteryPreferences();
	        initializeVibratorPreferences();
		}
        
        /**
         * The presence of the on-boot preference is the only support test. It reflects the pruning
         * done in initialize().
         */
        public boolean kernelPreferencesSupported() { return findPreference("active-general-preferences-on-boot") != null; }
        
        public void setInitializationScriptsFolderText() {
        	String initd_scripts_folder = ApplicationPreferences.getPreferences(getActivity()).getString("initd_scripts_folder", ApplicationPreferences.INITD_SCRIPTS_FOLDER_DEFAULT);
        	// An empty stored path shows the generic summary text instead of a blank line.
        	if (initd_scripts_folder.equals("")) initd_scripts_folder = getActivity().getString(R.string.initd_scripts_folder_summary);
        	findPreference("initd_scripts_folder").setSummary(initd_scripts_folder);
        }
        
        /**
         * For each battery preference still present, the stored value is used when the map has
         * one. Otherwise the current device value is read through one lazily created BatteryInfo
         * and put into the map. Seeding does not set the changed flag. Example: with an empty map
         * and a device limit of 80, the map gets 80 and the summary shows 80.
         */
        private void initializeBatteryPreferences() {
        	HashMap<String, Object> general_kernel_preferences = ((GeneralKernelPreferencesActivity) getActivity()).iGeneralKernelPreferences;
        	BatteryInfo battery_info = null;
        	if (findPreference(BATTERY_LIFE_EXTENDER_KEY) != null) {
        		int value;
        		if (general_kernel_preferences.containsKey(BATTERY_LIFE_EXTENDER_KEY)) {
        			value = (Integer)general_kernel_preferences.get(BATTERY_LIFE_EXTENDER_KEY);
        		}else {
        			if (battery_info == null) battery_info = new BatteryInfo(((GeneralKernelPreferencesActivity) getActivity()).iShellProcessExecutor);
        			value = battery_info.getBatteryLifeExtenderChargeLimit();
        			general_kernel_preferences.put(BATTERY_LIFE_EXTENDER_KEY, value);
        		}
	            ((GeneralKernelPreferencesActivity) getActivity()).onPreferenceChange(findPreference(BATTERY_LIFE_EXTENDER_KEY), value);
	        }
        	if (findPreference(FORCE_FAST_CHARGE_KEY) != null) {
        		boolean value;
        		if (general_kernel_preferences.containsKey(FORCE_FAST_CHARGE_KEY)) {
        			value = (Boolean)general_kernel_preferences.get(FORCE_FAST_CHARGE_KEY);
        		}else {
        			if (battery_info == null) battery_info = new BatteryInfo(((GeneralKernelPreferencesActivity) getActivity()).iShellProcessExecutor);
        			value = battery_info.getBatteryForceFastCharge();
        			general_kernel_preferences.put(FORCE_FAST_CHARGE_KEY, value);
        		}
        		((CheckBoxPreference) findPreference(FORCE_FAST_CHARGE_KEY)).setChecked(value);
	        }
        }
        
        /**
         * Same pattern as the charge limit: a stored intensity wins, otherwise VibratorInfo.get()
         * supplies it and it is stored, and then the summary is refreshed.
         */
        private void initializeVibratorPreferences() {
        	HashMap<String, Object> general_kernel_preferences = ((GeneralKernelPreferencesActivity) getActivity()).iGeneralKernelPreferences;
        	VibratorInfo vibrator_info = null;
        	if ((general_kernel_preferences != null) && (findPreference(VIBRATOR_INTENSITY_KEY) != null)) {
        		int value;
        		if (general_kernel_preferences.containsKey(VIBRATOR_INTENSITY_KEY)) {
        			value = (Integer)general_kernel_preferences.get(VIBRATOR_INTENSITY_KEY);
        		}else {
        			if (vibrator_info == null) vibrator_info = new VibratorInfo(((GeneralKernelPreferencesActivity) getActivity()).iShellProcessExecutor);
        			value = vibrator_info.get();
        			general_kernel_preferences.put(VIBRATOR_INTENSITY_KEY, value);
        		}
	            ((GeneralKernelPreferencesActivity) getActivity()).onPreferenceChange(findPreference(VIBRATOR_INTENSITY_KEY), value);
	        }
        }
    }
	
    /**
     * Used before Honeycomb. It adds the preferences to the activity itself, and its
     * findPreference calls resolve to the activity's deprecated methods. Its private getActivity()
     * mirrors the fragment API so that its method bodies match PrefsFragment line for line, so a
     * change to one class must be made in the other as well.
     */
    public class PrefsFragmentLegacy {
    	@SuppressWarnings("deprecation")
        PrefsFragmentLegacy(GeneralKernelPreferencesActivity activity) {
        	iActivity = activity;
            // Runs inside the constructor, so the screen is filled and pruned when onCreate builds
            // this helper.
            GeneralKernelPreferencesActivity.this.addPreferencesFromResource(R.xml.general_kernel_preferences);
            initialize();
        }
     
        private GeneralKernelPreferencesActivity iActivity;
        
        private Activity getActivity() {
        	return iActivity;
        }
        
        @SuppressWarnings("deprecation")
		private void initialize() {
	        PreferenceScreen root_category = (PreferenceScreen)findPreference(ROOT_CATEGORY);
	        PreferenceCategory category = (PreferenceCategory)findPreference(BATTERY_PARAMETERS_CATEGORY);
	        findPreference(BATTERY_LIFE_EXTENDER_KEY).setOnPreferenceClickListener((GeneralKernelPreferencesActivity)getActivity());
	        if (!BatteryInfo.isBatteryLifeExtenderChargeLimitSupported()) category.removePreference(findPreference(BATTERY_LIFE_EXTENDER_KEY));
	    	findPreference(FORCE_FAST_CHARGE_KEY).setOnPreferenceChangeListener((GeneralKernelPreferencesActivity)getActivity());
	        if (!BatteryInfo.isBatteryForceFastChargeSupported()) category.removePreference(findPreference(FORCE_FAST_CHARGE_KEY));
	        if (category.getPreferenceCount() == 0) root_category.removePreference(category);
	        category = (PreferenceCategory)findPreference(VIBRATOR_PARAMETERS_CATEGORY);
	        findPreference(VIBRATOR_INTENSITY_KEY).setOnPreferenceClickListener((GeneralKernelPreferencesActivity)getActivity());
	        if (!VibratorInfo.available()) category.removePreference(findPreference(VIBRATOR_INTENSITY_KEY));
	        if (category.getPreferenceCount() == 0) root_category.removePreference(category);
	        findPreference("initd_scripts_folder").setOnPreferenceClickListener((GeneralKernelPreferencesActivity)getActivity());
	        // Without any kernel category left, the apply-on-boot option is hidden
	        if (root_category.getPreferenceCount() < 3) root_category.removePreference(findPreference("active-general-preferences-on-boot"));
	        setInitializationScriptsFolderText();
	        initializeBatteryPreferences();
	        initializeVibratorPreferences();
		}
        
		@SuppressWarnings("deprecation")
        public boolean kernelPreferencesSupported() { return findPreference("active-general-preferences-on-boot") != null; }
        
        @SuppressWarnings("deprecation")
        public void setInitializationScriptsFolderText() {
        	String initd_scripts_folder = ApplicationPreferences.getPreferences(getActivity()).getString("initd_scripts_folder", ApplicationPreferences.INITD_SCRIPTS_FOLDER_DEFAULT);
        	if (initd_scripts_folder.equals("")) initd_scripts_folder = getActivity().getString(R.string.initd_scripts_folder_summary);
        	findPreference("initd_scripts_folder").setSummary(initd_scripts_folder);
        }
        
        @SuppressWarnings("deprecation")
		private void initializeBatteryPreferences() {
        	// Same seeding as in PrefsFragment: a stored value wins, otherwise the device value is
        	// read once through a shared BatteryInfo and stored without setting the changed flag.
        	HashMap<String, Object> general_kernel_preferences = ((GeneralKernelPreferencesActivity) getActivity()).iGeneralKernelPreferences;
        	BatteryInfo battery_info = null;
        	if (findPreference(BATTERY_LIFE_EXTENDER_KEY) != null) {
        		int value;
        		if (general_kernel_preferences.containsKey(BATTERY_LIFE_EXTENDER_KEY)) {
        			value = (Integer)general_kernel_preferences.get(BATTERY_LIFE_EXTENDER_KEY);
        		}else {
        			if (battery_info == null) battery_info = new BatteryInfo(((GeneralKernelPreferencesActivity) getActivity()).iShellProcessExecutor);
        			value = battery_info.getBatteryLifeExtenderChargeLimit();
        			general_kernel_preferences.put(BATTERY_LIFE_EXTENDER_KEY, value);
        		}
	            ((GeneralKernelPreferencesActivity) getActivity()).onPreferenceChange(findPreference(BATTERY_LIFE_EXTENDER_KEY), value);
	        }
        	if (findPreference(FORCE_FAST_CHARGE_KEY) != null) {
        		boolean value;
        		if (general_kernel_preferences.containsKey(FORCE_FAST_CHARGE_KEY)) {
        			value = (Boolean)general_kernel_preferences.get(FORCE_FAST_CHARGE_KEY);
        		}else {
        			if (battery_info == null) battery_info = new BatteryInfo(((GeneralKernelPreferencesActivity) getActivity()).iShellProcessExecutor);
        			value = battery_info.getBatteryForceFastCharge();
        			general_kernel_preferences.put(FORCE_FAST_CHARGE_KEY, value);
        		}
        		((CheckBoxPreference) findPreference(FORCE_FAST_CHARGE_KEY)).setChecked(value);
	        }
        }
        
        @SuppressWarnings("deprecation")
		private void initializeVibratorPreferences() {
        	// Unlike the fragment version, this one has no null test on the map. onCreate has
        	// already replaced a null map with an empty one before this helper is built.
        	HashMap<String, Object> general_kernel_preferences = ((GeneralKernelPreferencesActivity) getActivity()).iGeneralKernelPreferences;
        	VibratorInfo vibrator_info = null;
        	if (findPreference(VIBRATOR_INTENSITY_KEY) != null) {
        		int value;
        		if (general_kernel_preferences.containsKey(VIBRATOR_INTENSITY_KEY)) {
        			value = (Integer)general_kernel_preferences.get(VIBRATOR_INTENSITY_KEY);
        		}else {
        			if (vibrator_info == null) vibrator_info = new VibratorInfo(((GeneralKernelPreferencesActivity) getActivity()).iShellProcessExecutor);
        			value = vibrator_info.get();
        			general_kernel_preferences.put(VIBRATOR_INTENSITY_KEY, value);
        		}
	            ((GeneralKernelPreferencesActivity) getActivity()).onPreferenceChange(findPreference(VIBRATOR_INTENSITY_KEY), value);
	        }
        }
    }
    
	/**
	 * Applies the charge limit, then fast charge, then vibrator intensity, each only when the
	 * device supports it and the map holds a value. The first setter that returns false ends the
	 * call with false, so later settings are not attempted. Example: if the charge limit write
	 * fails, fast charge and vibrator stay unchanged. An empty map returns true.
	 */
	private static boolean applyPreferences(HashMap<String, Object> general_kernel_preferences, Context context, ShellProcess.ShellProcessExecutor shell_process_executor) {
	    BatteryInfo battery_info = null;
		if (BatteryInfo.isBatteryLifeExtenderChargeLimitSupported() && general_kernel_preferences.containsKey(BATTERY_LIFE_EXTENDER_KEY)) {
			if (battery_info == null) battery_info = new BatteryInfo(shell_process_executor);
			if (!battery_info.setBatteryLifeExtenderChargeLimit((Integer)general_kernel_preferences.get(BATTERY_LIFE_EXTENDER_KEY))) return false;
		}
		if (BatteryInfo.isBatteryForceFastChargeSupported() && general_kernel_preferences.containsKey(FORCE_FAST_CHARGE_KEY)) {
			if (battery_info == null) battery_info = new BatteryInfo(shell_process_executor);
			if (!battery_info.setBatteryForceFastCharge((Boolean)general_kernel_preferences.get(FORCE_FAST_CHARGE_KEY))) return false;
		}
		VibratorInfo vibrator_info = null;
		if (VibratorInfo.available() && general_kernel_preferences.containsKey(VIBRATOR_INTENSITY_KEY)) {
			if (vibrator_info == null) vibrator_info = new VibratorInfo(shell_process_executor);
			if (!vibrator_info.set((Integer)general_kernel_preferences.get(VIBRATOR_INTENSITY_KEY))) return false;
		}
		return true;
	}
	
	/**
	 * Applies the saved map rather than any unsaved in-memory edits. When nothing is stored it
	 * returns true without doing anything. On failure it shows the same toast as the menu action
	 * and returns false.
	 */
	public static boolean applyPreferences(Context context, ShellProcess.ShellProcessExecutor shell_process_executor) {
		boolean applied = true;
		HashMap<String, Object> general_kernel_preferences = UserDataPreferences.OtherPreferences.getGeneralKernelPreferences();
        if ((general_kernel_preferences != null) && (!applyPreferences(general_kernel_preferences, context, shell_process_executor))) {
			Toast.makeText(context, R.string.cant_apply_kernel_default_preferences, Toast.LENGTH_LONG).show();
			applied = false;
		}
		return applied;
    }
}
