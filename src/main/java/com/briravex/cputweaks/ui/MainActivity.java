/*
 * Runs the app's main screen: four tabs for general CPU status, CPU history, profiles and device
 * info. The tabs live in a view pager that is kept in step with action bar tabs. Options and
 * context menus start the profile, preference and device-state operations. Startup passes through
 * gates in order. First the signature check, then the cookies-consent page, runtime permissions
 * and a disclaimer dialog, and last a shell-based compatibility test. Its result arrives as a
 * broadcast and attaches this activity to a static handler. The handler runs at most one
 * background loader per tab and clears each one when its matching "ended" message arrives. The
 * handler and several static flags outlive a single instance, so a recreated activity skips
 * dialogs already shown in this process.
 */
package com.briravex.cputweaks.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.briravex.cputweaks.ApplicationPreferences;
import com.briravex.cputweaks.AutoStartService;
import com.briravex.cputweaks.HardwareProfile;
import com.briravex.cputweaks.InAppPurchaseObserver;
import com.briravex.cputweaks.Main;
import com.briravex.cputweaks.MainService;
import com.briravex.cputweaks.R;
import com.briravex.cputweaks.UserDataPreferences;
import com.briravex.cputweaks.commands.CpuHistory;
import com.briravex.cputweaks.commands.CpuProcessors;
import com.briravex.cputweaks.commands.KernelInfo;
import com.briravex.cputweaks.ui.tasks.CpuGeneralTabLoader;
import com.briravex.cputweaks.ui.tasks.CpuHistoryTabLoader;
import com.briravex.cputweaks.ui.tasks.DeviceInfoTabLoader;
import com.briravex.cputweaks.ui.tasks.ExportLogcat;
import com.briravex.cputweaks.ui.tasks.ProfilesTabLoader;
import com.briravex.cputweaks.ui.tasks.StaticValuesLoader;
import com.briravex.dialogs.ApplicationsSelectionDialog;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.NumberUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.ShellProcess;
import com.briravex.utilities.TimeUtilities;

import java.util.HashMap;

import org.jraf.android.backport.switchwidget.Switch;

/**
 * Implements the profile list row callbacks and the listener for the service on/off switch shown
 * in the action bar. The profile callbacks reach the activity through ProfilesTabLoader, which
 * receives it as its last argument.
 */
public class MainActivity extends SherlockFragmentActivity implements ProfileListItem.ProfileListItemClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Accepted hash codes of the package's signing certificates. testApplicationSignature compares
     * each Signature.hashCode() against every entry.
     */
    private static final int[] VALID_SIGNATURES =  new int[] { 90925382, 971007396 };
    
    /**
     * Asked for through PermissionUtilities on the first initialize. The mandatory list below is
     * empty and is handed to permissionsGranted together with the grant results.
     */
    private static final String[] REQUESTED_PERMISSIONS = new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    private static final String[] MANDATORY_PERMISSIONS = new String[] { };
    /**
     * Request code matched in onRequestPermissionsResult. A result carrying any other code
     * terminates the app.
     */
    private static final int REQUEST_PERMISSIONS = 104;
    
    /**
     * Checked by the add menu item. An unpaid user who already has 3 profiles gets the
     * not-registered dialog instead of the new-profile dialog.
     */
    private static final int MAX_NUMBER_OF_PROFILES_IN_FREEWARE_VERSION = 3;
    
    /**
     * Value of the "default_tab" preference that means "reopen the last active tab". Any other
     * value is parsed as a tab index, so "2" opens the profiles tab.
     */
    private static final String LAST_ACTIVE_TAB = "-1";
    /**
     * These indices must match the order of the addTab calls in onCreate and the cases in
     * instantiateTab. VIEWS_COUNT sizes both per-tab arrays and the pager's page count.
     */
    private static final int GENERAL_TAB_INDEX = 0;
    private static final int CPU_HISTORY_TAB_INDEX = 1;
    private static final int PROFILES_TAB_INDEX = 2;
    private static final int DEVICE_INFO_TAB_INDEX = 3;
    private static final int VIEWS_COUNT = 4;

    /**
     * Used as the key both in the saved instance bundle and in the extras of the intent that
     * restarts this activity after preferences change.
     */
    private static final String PREVIOUSLY_ACTIVATED_TAB_INDEX = "active-tab-index";
    private static final String DISCHARGE_RESPONSABILITY_DIALOG_CONFIRMED = "discharge-responsability-dialog-confirmed";

    /**
     * An exported log file is named external storage root + "/" + this prefix + a timestamp with
     * "_" separators + this suffix.
     */
    private static final String LOGCAT_FILE_PREFIX = "logcat-";
    private static final String LOGCAT_FILE_SUFIX = ".txt";
    
    /**
     * Request codes told apart in onActivityResult, after Main has declined the result.
     */
    private static final int PREFERENCES_ACTIVITY_ENDED = 1001;
    private static final int PROFILE_EDITION_ACTIVITY_ENDED = 2001;

    private static final String COOKIES_CONSENT_OBTAINED_KEY = "cookies-consent-obtained";
    private static final int ACTIVITY_REQUEST_COOKIES_CONSENT_ENDED = 2002;

    /**
     * Static so that it survives activity recreation. setActivity attaches the live instance and
     * unsetActivity detaches it again in onPause.
     */
    private static final MainActivityHandler iHandler = new MainActivityHandler();
    
    /**
     * Process-wide flags. A new instance created in the same process does not show these dialogs
     * again or repeat their steps.
     */
    private static boolean iDischargeResponsabilityDialogShowed = false;
    private static boolean iDischargeResponsabilityDialogConfirmed = false;
    private static boolean iNoRootReceivedDialogShowed = false;
    private static boolean iHandbookCopyExecuted = false;
    private static boolean iClearCpuSpeedHistory = false;
    private static boolean iDemoVersionExpiredDialogShowed = false;

    /**
     * Set just before the activity restarts itself, so that onDestroy does not terminate the
     * application during a deliberate restart.
     */
    private boolean iInhibiteApplicationTerminationOnFinish = false;
    /**
     * Starts true so a first resume proceeds. testApplicationSignature resets it to false and sets
     * it back only on a matching hash.
     */
    private boolean iValidSignature = true;
    
    /**
     * Deadline in elapsedRealtime milliseconds, set 100 ms after the consent page is launched. A
     * consent result that arrives before it is ignored.
     */
    private long iCookiesConsentActivityVisualizationTime = 0;
    /**
     * iPermissionsRequested records that this instance issued a request. iPermissionsAcquired
     * records that the grant callback accepted it.
     */
    private boolean iPermissionsRequested = false;
    private boolean iPermissionsAcquired = false;
    
    /**
     * Created once per instance and handed to both the tab list views and the loaders. They
     * outlive tab views that are inflated again.
     */
    private EnhancedArrayAdapter iCpuInfoAdapter, iCpuHistoryAdapter, iProfilesAdapter;
    
	/**
	 * Both arrays are indexed by tab index and filled lazily: fragments by instantiateTab, views
	 * in each fragment's onCreateView. A null view means that tab has not been shown yet.
	 */
	private SherlockFragment[] iFragments;
	private View[] iTabViews;
	private TabsAdapter iTabsAdapter;
	
    private MainActivityBroadcastReceiver iBroadcastReceiver;

    /**
     * Id of the profile whose context menu was opened last. onContextItemSelected reads it because
     * the menu item itself does not carry the id.
     */
    private long iSelectedProfileImmutableName;
    
    @Override
    protected void onCreate(Bundle saved_instance_state) {
    	// The theme helper also receives the tabs container layout, and it runs before any view
    	// lookup below.
    	ApplicationPreferences.ThemePreferences.setTheme(this, R.layout.tabs_container);
        
        // Passing null instead of the saved bundle stops the fragment manager from restoring old
        // tab fragments. instantiateTab creates fresh ones, and only the tab index and disclaimer
        // flag are read back below.
        super.onCreate(null);
    	
        // The phantom view carries the CPU selection context menu, which GeneralTab opens with
        // showContextMenu.
        registerForContextMenu(findViewById(R.id.phantom));

        // Paired with the unregister call in onDestroy, whose result decides whether the
        // application is terminated.
        Main.getInstance().registerGlobalObjectsReferrer(this);
        
        iBroadcastReceiver = new MainActivityBroadcastReceiver(this);

        iTabViews = new View[VIEWS_COUNT];
        iFragments = new SherlockFragment[VIEWS_COUNT];
        for (int i=0;i<VIEWS_COUNT;i++) { iTabViews[i] = null; iFragments[i] = null; }

        iCpuInfoAdapter = new EnhancedArrayAdapter(this);
        iCpuHistoryAdapter = new EnhancedArrayAdapter(this);
        iProfilesAdapter = new EnhancedArrayAdapter(this);
        
        CpuGeneralTabLoader.clear();

        // The active tab comes from the saved bundle first, then from the restart intent extra,
        // then from preferences. The disclaimer flags are restored the same way, and either source
        // can only set them to true.
        int active_tab = -1;
        if (saved_instance_state != null) {
            active_tab = saved_instance_state.getInt(PREVIOUSLY_ACTIVATED_TAB_INDEX, -1);
            iDischargeResponsabilityDialogShowed = iDischargeResponsabilityDialogConfirmed = saved_instance_state.getBoolean(DISCHARGE_RESPONSABILITY_DIALOG_CONFIRMED, false);
        }
        if (getIntent() != null) {
        	if (active_tab == -1) active_tab = getIntent().getIntExtra(PREVIOUSLY_ACTIVATED_TAB_INDEX, -1);
        	if (!iDischargeResponsabilityDialogShowed) iDischargeResponsabilityDialogShowed = iDischargeResponsabilityDialogConfirmed = getIntent().getBooleanExtra(DISCHARGE_RESPONSABILITY_DIALOG_CONFIRMED, false);
        }

        // With "default_tab" equal to "-1" the stored "last-active-tab" is used, defaulting to 0.
        // Otherwise the preference string is parsed as a number.
        if (active_tab == -1) {
	        if (ApplicationPreferences.getPreferences(this).getString("default_tab", ApplicationPreferences.DEFAULT_TAB_DEFAULT).equals(LAST_ACTIVE_TAB)) {
	        	active_tab = ApplicationPreferences.getPreferences(this).getInt("last-active-tab", 0);
	        } else {
	        	active_tab = NumberUtilities.parseInt(ApplicationPreferences.getPreferences(this).getString("default_tab", ApplicationPreferences.DEFAULT_TAB_DEFAULT));
	        }
        }

        ActionBar action_bar = getSupportActionBar();
        action_bar.setBackgroundDrawable(getResources().getDrawable(ApplicationPreferences.ThemePreferences.getResourceFromTheme(this, R.attr.action_bar_background)));
        action_bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        iTabsAdapter = new TabsAdapter(this, (ViewPager) findViewById(R.id.pager));
        iTabsAdapter.addTab(action_bar.newTab().setText(getString(R.string.general_tab_title).toUpperCase()));
        iTabsAdapter.addTab(action_bar.newTab().setText(getString(R.string.cpu_history_tab_title).toUpperCase()));
        iTabsAdapter.addTab(action_bar.newTab().setText(getString(R.string.profiles_tab_title).toUpperCase()));
        iTabsAdapter.addTab(action_bar.newTab().setText(getString(R.string.device_info_tab_title).toUpperCase()));
        if (active_tab == -1) active_tab = GENERAL_TAB_INDEX;
        // Selecting a tab goes through TabsAdapter.onTabSelected, which stores it as the last
        // active tab and asks the handler to load it. While no activity is attached, that request
        // does nothing.
        action_bar.setSelectedNavigationItem(active_tab);

        // Ads stay hidden unless the stored "pro-unlocked" flag is false. setAdsVisibility then
        // rechecks payment and updates that flag.
        findViewById(R.id.ads).setVisibility(View.GONE);
        if (! ApplicationPreferences.getPreferences(this).getBoolean("pro-unlocked", false)) {
        	setAdsVisibility();
	    }
        invalidateOptionsMenu();

        iInhibiteApplicationTerminationOnFinish = false;
        LogUtilities.show(this, "Class created");
        
        // Runs on every creation. A mismatch shows a non-cancelable dialog that finishes the
        // activity.
        testApplicationSignature();
        ProfileSelectorActivity.createStatusBarShortcut(this);
    }
    
    @Override
    protected void onDestroy() {
        unregisterForContextMenu(findViewById(R.id.phantom));
        super.onDestroy();
        destroyAds();
	    LogUtilities.show(this, "Class destroyed");
        // The application is terminated only when this was the last registered referrer and the
        // destruction is not part of a self-restart.
        if (Main.getInstance().unregisterGlobalObjectsReferrer(this)) {
        	if (! iInhibiteApplicationTerminationOnFinish) Main.terminate();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // A failed signature check is retried on each resume, and initialization runs only once
        // the check passes.
        if (! iValidSignature) testApplicationSignature();
        if (iValidSignature) initialize(false);
    }
    
    @Override
    protected void onPause() {
        // Detaching cancels running loaders and drops queued update messages. Broadcasts stop
        // until initialize enables the receiver again on the next resume.
        iHandler.unsetActivity(this);
        iBroadcastReceiver.disable();
    	super.onPause();
    }
    
    /**
     * Called from onResume with false and from the permission callback with true. The consent page
     * blocks everything else, and the receiver and disclaimer/compatibility chain start only when
     * permissions allow.
     */
    private void initialize(boolean permissions_acquired) {
        if (! showCookiesConsentDialogIfNeeded()) {
            // requestPermissions returns whether a request was issued. When none is needed, the
            // flag stays false and the check below passes at once.
            if (! iPermissionsRequested) iPermissionsRequested = PermissionUtilities.requestPermissions(this, REQUESTED_PERMISSIONS, REQUEST_PERMISSIONS);
            // Once this instance has issued a permission request, it gets past this check from the
            // grant callback (passing true) on. Otherwise it proceeds when no request was needed.
            if (permissions_acquired) iPermissionsAcquired = true;
            if ((! iPermissionsRequested) || (iPermissionsAcquired)) {
                iBroadcastReceiver.enable();
                setHandlerActivity();
            }
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int request_code, String[] requested_permissions, int[] grant_results) {
        // Initialization resumes only for this request code and when PermissionUtilities accepts
        // the grants against the mandatory list. Any other outcome terminates the app.
        if ((request_code == REQUEST_PERMISSIONS) && PermissionUtilities.permissionsGranted(requested_permissions, MANDATORY_PERMISSIONS, grant_results)) {
        	initialize(true);
        } else {
            Main.terminate(this);
        }
    }

	@Override
	public synchronized void onCheckedChanged(CompoundButton button, boolean is_checked) {
	    // isPressed tells a user toggle from a programmatic setChecked. setSwitchState clears the
	    // pressed state before changing the check, so its own changes end in the else branch.
	    if (button.isPressed()) {
	    	// A user toggle persists "service-enabled" and always stops AutoStartService first,
	    	// then starts or stops MainService to match.
	    	ApplicationPreferences.putBoolean(this, "service-enabled", is_checked);
            AutoStartService.stopService(this);
            if (is_checked) {
    			MainService.startService(this);
    		} else {
    			MainService.stopService(this);
    		}
	    } else {
	    	// A non-user change, such as a view restoring its state, is forced back to the stored
	    	// "service-enabled" value.
	    	setSwitchState((Switch) button);
	    }
	}
	
	/**
	 * Also attaches this activity as the switch's listener, because the switch is obtained anew
	 * from each inflated menu. setChecked is skipped when the state already matches.
	 */
	public void setSwitchState(Switch switch_button) {
		switch_button.setOnCheckedChangeListener(this);
		boolean service_enabled = ApplicationPreferences.getPreferences(this).getBoolean("service-enabled", false);
		if (switch_button.isChecked() != service_enabled) {
			switch_button.setPressed(false);
			switch_button.setChecked(service_enabled);
		}
	}
    
    /**
     * Rebuilt on every invalidateOptionsMenu, which is requested on tab changes, loader completion
     * and service broadcasts. Item visibility therefore always reflects the current tab and state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getSupportMenuInflater().inflate(R.menu.main_activity, menu);
    	int active_tab_index = getActiveTabIndex();
    	// On the profiles tab, adding a profile and the service switch need root. Backup is
    	// offered only when profiles are loaded, and restoring the preserved state only when one
    	// was saved.
    	if (active_tab_index == PROFILES_TAB_INDEX) {
    		boolean is_root = Main.getInstance().isRoot();
    		menu.findItem(R.id.add).setVisible(is_root);
    		menu.findItem(R.id.create_backup).setVisible(! iProfilesAdapter.isEmpty());
    		menu.findItem(R.id.restore_preserved_device_state).setVisible(UserDataPreferences.OtherPreferences.preservedDeviceStateExists());
    		if (! is_root) {
    			menu.findItem(R.id.switch_button).setVisible(false);
    		} else {
        		setSwitchState((Switch) menu.findItem(R.id.switch_button).getActionView());
        		// When the switch occupies the action bar, the buy item moves to the overflow menu
        		// without an icon.
        		menu.findItem(R.id.buy_pro_version).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    	    	menu.findItem(R.id.buy_pro_version).setIcon(0);
    		}
    	} else {
    		menu.findItem(R.id.switch_button).setVisible(false);
    		menu.findItem(R.id.add).setVisible(false);
    		menu.findItem(R.id.create_backup).setVisible(false);
    		menu.findItem(R.id.restore_backup).setVisible(false);
    		menu.findItem(R.id.preserve_device_state).setVisible(false);
    		menu.findItem(R.id.restore_preserved_device_state).setVisible(false);
    	}
    	// History actions are hidden while a history loader is running, so a refresh or clear
    	// cannot start during an update. "Show real history" appears only after the history was
    	// cleared.
    	if (active_tab_index == CPU_HISTORY_TAB_INDEX) {
    		boolean available = CpuHistory.available();
    		boolean updating = iHandler.uptatingCpuHistoryTab();
    		menu.findItem(R.id.refresh).setVisible(available && (! updating));
    		menu.findItem(R.id.clear_history).setVisible(available && (! updating));
    		menu.findItem(R.id.show_real_history).setVisible(available && (! updating) && CpuHistoryTabLoader.isHistoryCleared(this));
    	} else {
    		menu.findItem(R.id.refresh).setVisible(active_tab_index == GENERAL_TAB_INDEX);
    		menu.findItem(R.id.clear_history).setVisible(false);
    		menu.findItem(R.id.show_real_history).setVisible(false);
    	}
    	// The media scan item is offered only below KitKat.
    	menu.findItem(R.id.start_media_scan).setVisible(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT);
    	menu.findItem(R.id.set_device_state_on_the_fly).setVisible(Main.getInstance().isRoot());
        // The buy item shows only when billing is supported and the user has not paid.
        menu.findItem(R.id.buy_pro_version).setVisible((! Main.getInstance().isBillingSupported()) || (Main.getInstance().hasPayedFor()) ? false : true);
    	return(super.onCreateOptionsMenu(menu));
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
    	int active_tab_index = getActiveTabIndex();
		switch(menuitem.getItemId()) {
			case R.id.add:
				// With a free version and 3 or more loaded profiles, the not-registered dialog
				// opens instead. The count comes from the adapter, so it reflects the last profile
				// load.
				if ((! Main.getInstance().hasPayedFor()) && (iProfilesAdapter.getCount() >= MAX_NUMBER_OF_PROFILES_IN_FREEWARE_VERSION)) {
					showNotRegisteredDialog(getString(R.string.no_more_than_x_profiles_in_freeware_version, MAX_NUMBER_OF_PROFILES_IN_FREEWARE_VERSION));
				} else {
					createNewProfile();
				}
				break;
			case R.id.refresh:
				// On the general tab, refresh only clears the loader's state, and the running poll
				// picks it up. On the history tab it queues a full, non-silent reload.
				if (active_tab_index == GENERAL_TAB_INDEX) {
					CpuGeneralTabLoader.clear();
				} else if (active_tab_index == CPU_HISTORY_TAB_INDEX) {
		    		iHandler.sendEmptyMessage(MainActivityHandler.UPDATE_CPU_HISTORY);
				}
				break;
			case R.id.clear_history:
				clearHistory();
				break;
			case R.id.show_real_history:
				showRealHistory();
				break;
			case R.id.kernel_general_preferences:
	        	startActivity(new Intent(this, GeneralKernelPreferencesActivity.class));
				break;
			case R.id.application_preferences:
	        	startActivityForResult(new Intent(this, PreferencesActivity.class), PREFERENCES_ACTIVITY_ENDED);
	            break;
			case R.id.start_media_scan:
				startMediaScan();
				break;
			case R.id.create_backup:
				if (Main.getInstance().hasPayedFor()) {
					backupProfiles();
				} else {
					showNotRegisteredDialog(getString(R.string.not_allowed_in_freeware_version));
				}
				break;
			case R.id.restore_backup:
				if (Main.getInstance().hasPayedFor()) {
					restoreProfiles();
				} else {
					showNotRegisteredDialog(getString(R.string.not_allowed_in_freeware_version));
				}
				break;
			case R.id.set_device_state_on_the_fly:
				setDeviceStateOnTheFly();
				break;
			case R.id.preserve_device_state:
				preserveDeviceState();
				break;
			case R.id.restore_preserved_device_state:
				restorePreservedDeviceState();
				break;
			case R.id.export_logcat_to_sdcard:
				exportLogcatToSdcard();
				break;
			case R.id.buy_pro_version:
	        	buyProVersion();
	        	break;
		}
		// Always returns false, whether or not an item was handled.
		return(false);
	}
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menu_info) {
    	// CPU entries get negative item ids so they never clash with the profile context menu ids
    	for (int i=0;i<CpuProcessors.get();i++) menu.add(Menu.NONE, (i+1)*-1, 0, getString(R.string.cpu_index_title, i));
    }
    
    /**
     * Broadcasts a media-mounted event for the external storage root to prompt a rescan. The menu
     * item is only visible below KitKat.
     */
    private void startMediaScan() {
    	sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
    	Toast.makeText(this, R.string.media_scan_started, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Free users get the not-registered dialog. Paid users confirm first, and the dialog's
     * checkbox, labelled for a colored log, is passed to ExportLogcat as its third argument.
     */
    private void exportLogcatToSdcard() {
    	if (! Main.getInstance().hasPayedFor()) {
    		showNotRegisteredDialog(getString(R.string.not_allowed_in_freeware_version));
    	} else {
	    	ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.export_logcat_to_sdcard_question), getString(R.string.export_colored_log), false);
	    	dialog.setTitle(R.string.export_logcat_to_sdcard);
	    	dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			new ExportLogcat(
		    					MainActivity.this,
		    					String.format("%s/%s%s%s", Environment.getExternalStorageDirectory(), LOGCAT_FILE_PREFIX, TimeUtilities.getTimeString(System.currentTimeMillis(), "_", "_", "_"), LOGCAT_FILE_SUFIX),
		    					((ShowMessageDialog) dialog).isNotShowAnymoreChecked(), false).execute();
		 			}
		 		}
	    	);
	    	dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
	    	dialog.show();
    	}
    }
    
    /**
     * Both helpers change CpuHistoryTabLoader's state and then queue a non-silent reload, which
     * shows a progress dialog until the loader ends.
     */
    private void clearHistory() {
    	CpuHistoryTabLoader.clearHistory(this);
    	iHandler.sendEmptyMessage(MainActivityHandler.UPDATE_CPU_HISTORY);
    }
    
    private void showRealHistory() {
    	CpuHistoryTabLoader.showRealHistory(this);
    	iHandler.sendEmptyMessage(MainActivityHandler.UPDATE_CPU_HISTORY);
    }

    /**
     * Its only button leads into buyProVersion, which asks for one more confirmation before the
     * purchase starts.
     */
    private void showNotRegisteredDialog(String message) {
    	ShowMessageDialog dialog = new ShowMessageDialog(this, message);
    	dialog.setTitle(R.string.warning_title);
    	dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.buy_pro_version), new OnClickListener() {
	    		public void onClick (DialogInterface dialog, int which) {
	    			buyProVersion();
		 		}
    		}
    	);
    	dialog.show();
    }
    
    /**
     * The purchase flow in Main starts only from the positive button; "maybe later" just closes
     * the dialog.
     */
    private void buyProVersion() {
    	ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.try_before_buy));
    	dialog.setTitle(R.string.info_title);
    	dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.app_tested_button), new OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			Main.getInstance().buyProVersion(MainActivity.this);
	 			}
 			}
    	);
    	dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.maybe_later_button), (OnClickListener) null);
    	dialog.show();
    }
    
    /**
     * Opens the profile editor with id 0. onActivityResult treats a returned id of 0 as "no
     * profile", so no activation reminder follows. The disclaimer can be suppressed through its
     * checkbox.
     */
    private void setDeviceStateOnTheFly() {
    	if (! ApplicationPreferences.getPreferences(MainActivity.this).getBoolean("hide-set-device-state-on-the-fly-disclaimer-dialog", false)) {
	    	ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.set_device_state_on_the_fly_disclaimer), false);
	    	dialog.setTitle(R.string.warning_title);
	    	dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) {
	    					ApplicationPreferences.putBoolean(getBaseContext(), "hide-set-device-state-on-the-fly-disclaimer-dialog", true);
	    				}
	    				onProfileClick(0L);
		 			}
	 			}
	    	);
	    	dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
	    	dialog.show();
    	} else {
    		onProfileClick(0L);
    	}
    }
    
    
    /**
     * Reads the current hardware state through the shell executor. A null result means it could
     * not be read, and nothing is stored.
     */
    private void _preserveDeviceState() {
		HashMap<String, Object> profile_data = HardwareProfile.getDeviceState(this, Main.getInstance().getShellProcessExecutor());
		if (profile_data != null) {
			UserDataPreferences.OtherPreferences.setPreservedDeviceState(profile_data);
			Toast.makeText(this, R.string.device_state_preserved, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, R.string.cannot_get_device_state, Toast.LENGTH_LONG).show();
		}
		// The menu is rebuilt because the visibility of the restore item depends on whether a
		// preserved state exists.
		invalidateOptionsMenu();
    }
    
    /**
     * The disclaimer is skipped once the user has ticked its checkbox, which is stored as
     * "hide-preserve-device-state-dialog".
     */
    private void preserveDeviceState() {
    	if (! ApplicationPreferences.getPreferences(MainActivity.this).getBoolean("hide-preserve-device-state-dialog", false)) {
			ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.preserve_device_state_disclaimer), false);
	    	dialog.setTitle(R.string.info_title);
	    	dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
		    		public void onClick (DialogInterface dialog, int which) {
		    			if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) {
		    				ApplicationPreferences.putBoolean(getBaseContext(), "hide-preserve-device-state-dialog", true);
		    			}
		    			_preserveDeviceState();
		 			}
	 			}
	    	);
	    	dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
	    	dialog.show();
		} else {
			_preserveDeviceState();
		}
    }
    
    /**
     * Applies the preserved state through the shell executor, and the toast text reports whether
     * setDeviceState returned true.
     */
    private void _restorePreservedDeviceState() {
		Toast.makeText(
				this,
				HardwareProfile.setDeviceState(this, Main.getInstance().getShellProcessExecutor(), UserDataPreferences.OtherPreferences.getPreservedDeviceState()) ?
						R.string.device_state_updated_by_user_request :
						R.string.cannot_set_device_state,
				Toast.LENGTH_LONG).show();

    }
    
    private void restorePreservedDeviceState() {
    	ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.restore_preserved_device_state_disclaimer));
    	dialog.setTitle(R.string.warning_title);
    	dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
	    		public void onClick (DialogInterface dialog, int which) {
	    			_restorePreservedDeviceState();
	 			}
 			}
    	);
    	dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
    	dialog.show();
    }

	/**
	 * The id travels as the "profile" extra. The editor result returns to onActivityResult under
	 * PROFILE_EDITION_ACTIVITY_ENDED.
	 */
	@Override
	public void onProfileClick(Long profile_immutable_name) {
		Intent intent = new Intent(this, ProfileEditActivity.class);
		intent.putExtra("profile", profile_immutable_name);
		startActivityForResult(intent, PROFILE_EDITION_ACTIVITY_ENDED);
	}
	
	private void doProfileEdit(Long profile_immutable_name) {
		onProfileClick(profile_immutable_name);
	}
	
	/**
	 * Writes the new "enabled" flag back by replacing the stored profile. An id with no stored
	 * profile is ignored.
	 */
	@Override
	public void onProfileCheckChange(Long profile_immutable_name, boolean checked) {
		HashMap<String, Object> profile_data = UserDataPreferences.ProfilePreferences.get(profile_immutable_name);
		if (profile_data != null) {
			profile_data.put("enabled", checked);
			UserDataPreferences.ProfilePreferences.replace(profile_immutable_name, profile_data);
		}
	}

	/**
	 * The menu is inflated only for a stored profile. "Activate" is enabled when the profile map
	 * has an "activeable" key, whatever its value.
	 */
	@Override
	public void onProfileContextMenu(Long profile_immutable_name, ContextMenu menu) {
		HashMap<String, Object> profile_data = UserDataPreferences.ProfilePreferences.get(profile_immutable_name);
		if (profile_data != null) {
			getMenuInflater().inflate(R.menu.profile_context_menu, menu);
			menu.findItem(R.id.activate_profile).setEnabled(profile_data.containsKey("activeable"));
	        iSelectedProfileImmutableName = profile_immutable_name;
		}
	}

    @Override
	public boolean onContextItemSelected(android.view.MenuItem menuitem) {
        LogUtilities.show(this, "Context menu item selected: " + menuitem.getItemId());
        // Any id not matched below is taken to be a CPU entry from onCreateContextMenu.
        switch (menuitem.getItemId()) {
        	case R.id.edit_profile:
        		doProfileEdit(iSelectedProfileImmutableName);
        		break;
        	case R.id.edit_profile_basics:
        		doEditProfileBasics(iSelectedProfileImmutableName);
        		break;
        	case R.id.activate_profile:
        		doActivateProfile(iSelectedProfileImmutableName);
        		break;
        	case R.id.delete_profile:
        		doDeleteProfile(iSelectedProfileImmutableName);
        		break;
        	default:
        		onCpuForCurrentSpeedChanged(menuitem);
        		break;
        }
    	return(false);
    }
    
    /**
     * Reverses the negative id of onCreateContextMenu. Id -1 gives CPU 0 and id -3 gives CPU 2.
     * The static flag makes the next speed update clear its graph.
     */
    private void onCpuForCurrentSpeedChanged(android.view.MenuItem menuitem) {
    	iClearCpuSpeedHistory = true;
    	CpuGeneralTabLoader.setCpuIndex((menuitem.getItemId()+1)*-1);
    	CpuGeneralTabLoader.clear();
    }
    
    /**
     * Creates each tab's fragment once and caches it. The position must be in 0..VIEWS_COUNT-1,
     * which the pager's count guarantees.
     */
    private SherlockFragment instantiateTab(int position) {
    	if (iFragments[position] == null) {
    		switch (position) {
    			case GENERAL_TAB_INDEX:
    				iFragments[0] = new GeneralTab();
    				break;
    			case CPU_HISTORY_TAB_INDEX:
    				iFragments[1] = new CpuHistoryTab();
    				break;
    			case PROFILES_TAB_INDEX:
    				iFragments[2] = new ProfilesTab();
    				break;
    			case DEVICE_INFO_TAB_INDEX:
    				iFragments[3] = new DeviceInfoTab();
    				break;
    		}
    	}
    	return(iFragments[position]);
    }
    
    /**
     * Reached from initialize on each resume and again when the disclaimer closes. Once the
     * disclaimer is confirmed, every call starts the compatibility test again.
     */
    private void setHandlerActivity() {
        if (! iDischargeResponsabilityDialogShowed) showResponsabilityDischargeDialog();
        if (iDischargeResponsabilityDialogConfirmed) initializeShellProcess();
    }
    
    /**
     * Caches its answer in "kernel-updated". Only when that key is missing does it compare the
     * stored "kernel-signature" with the current KernelInfo. A first run has an empty stored value
     * and never counts as updated.
     */
    private boolean isKernelUpdated(ShellProcess.ShellProcessExecutor shell_process_executor) {
    	boolean is_kernel_updated = false;
    	SharedPreferences preferences = ApplicationPreferences.getPreferences(this);
		if (preferences.contains("kernel-updated")) {
			is_kernel_updated = preferences.getBoolean("kernel-updated", false);	
		} else {
			String old_kernel_signature = ApplicationPreferences.getPreferences(this).getString("kernel-signature", "");
			String new_kernel_signature = new KernelInfo(shell_process_executor).get();
    		SharedPreferences.Editor editor = preferences.edit();
			// With "A" stored and "B" read now, the result is true and "B" is stored. A null
			// reading counts as a change when a value was stored before, and it is saved as "".
			if ((! old_kernel_signature.equals("")) && (! old_kernel_signature.equals(new_kernel_signature))) is_kernel_updated = true;
	        editor.putString("kernel-signature", new_kernel_signature != null ? new_kernel_signature : "");
			editor.putBoolean("kernel-updated", is_kernel_updated);
			editor.commit();
		}
		return(is_kernel_updated);
    }
    
    /**
     * After showing the notice it stores false. The key then exists, so later checks return false
     * without reading the kernel again.
     */
    private boolean showKernelUpdatedAdvertisement() {
    	boolean shown = false;
		if (isKernelUpdated(Main.getInstance().getShellProcessExecutor())) {
	    	ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.kernel_updated_advertisement));
	    	dialog.setTitle(R.string.warning_title);
	    	dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept_button), (OnClickListener) null);
	    	dialog.show();
	    	ApplicationPreferences.putBoolean(this, "kernel-updated", false);
	    	shown = true;
		}
		return(shown);
    }
    
    /**
     * Returns true only when the dialog was actually shown, which lets compatibilityTestEnded skip
     * the kernel notice. The dialog is shown at most once per process, only without root and
     * unless it was hidden.
     */
    private boolean showNoRootReceivedDialogIfNeeded() {
    	boolean shown = true;
		if ((! iNoRootReceivedDialogShowed) && (! Main.getInstance().isRoot()) && (! ApplicationPreferences.getPreferences(this).getBoolean("hide-no-root-received-dialog", false))) {
	        ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.no_root_message), false);
	        dialog.setTitle(R.string.info_title);
	        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) {
		    				ApplicationPreferences.putBoolean(getBaseContext(), "hide-no-root-received-dialog", true);
		    			}
		 			}
	 			}
	        );
	        dialog.show();
	    	iNoRootReceivedDialogShowed = true;
		} else {
	    	shown = false;
		}
		return(shown);
    }

    /**
     * The dialog cannot be cancelled. Only the accept button sets the confirmed flag, and the exit
     * button leaves it false.
     */
    private void showResponsabilityDischargeDialog() {
        if (! ApplicationPreferences.getPreferences(this).getBoolean("hide-discharge-dialog", false)) {
	        ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.responsability_discharge), false);
	        dialog.setTitle(R.string.warning_title);
		    dialog.setCancelable(false);
	        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) {
		    				ApplicationPreferences.putBoolean(getBaseContext(), "hide-discharge-dialog", true);
		    			}
		    			iDischargeResponsabilityDialogConfirmed = true;
		 			}
	 			}
	        );
	        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.exit_button), (OnClickListener) null);
	        dialog.setOnDismissListener(new OnDismissListener() {
		    		public void onDismiss(DialogInterface dialog) {
		    			// On confirmation, dismissal re-enters setHandlerActivity. The shown flag
		    			// is already true, so that call goes straight on to the compatibility
		    			// test.
		    			if (iDischargeResponsabilityDialogConfirmed) {
		    				setHandlerActivity();
		    			} else {
		    	    		// Declining resets the shown flag, stops the service and terminates
		    	    		// the application.
		    	    		iDischargeResponsabilityDialogShowed = false;
		    	            MainService.stopService(getBaseContext());
		    				Main.terminate();
		    			}
					}
	        	}
	        );
	        dialog.show();
	        // Set after show() and before any dismissal, so that onDismiss can still reset it.
	        iDischargeResponsabilityDialogShowed = true;
        } else {
        	// Hidden by preference: both flags are set at once, so the calling setHandlerActivity
        	// continues straight into initializeShellProcess.
        	iDischargeResponsabilityDialogConfirmed = true;
        	iDischargeResponsabilityDialogShowed = true;
        }
    }

    /**
     * The progress dialog stays up until compatibilityTestEnded hides it. The receiver calls that
     * method when STATIC_VALUES_LOADED_ACTION arrives.
     */
    private synchronized void initializeShellProcess() {
        ProgressDialogViewer.show(this, getString(R.string.testing_compatibility));
        Main.getInstance().initializeShellProcess(this);
    }
    
    /**
     * Its only button exits, and any dismissal stops the service and terminates the application.
     */
    private void showCompatibilityErrorDialog() {
        ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.app_not_compatible_with_this_device));
        dialog.setTitle(R.string.error_title);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.exit_button), (OnClickListener) null);
        dialog.setOnDismissListener(new OnDismissListener() {
	        	public void onDismiss(DialogInterface dialog) {
	                MainService.stopService(getBaseContext());
	                Main.terminate();
			    }
        	}
        );
        dialog.show();
    }
    
    /**
     * The handbook notice is checked on every result, even when the device is not compatible.
     * Attaching the activity to the handler triggers the first load of the current tab.
     */
    public synchronized void compatibilityTestEnded(boolean compatible) {
        ProgressDialogViewer.hide();
        copyHandbookToSdcard();
        if (! compatible) {
            showCompatibilityErrorDialog();
        } else {
            if (! showNoRootReceivedDialogIfNeeded()) showKernelUpdatedAdvertisement();
            iHandler.setActivity(this);
        }
    }
    
    /**
     * Offered only while MainService is not running. Accepting starts the service, and the
     * dialog's checkbox can hide it for good.
     */
    private void showProfilesActivationReminderDialog() {
    	if ((! MainService.isRunning(this)) && (! ApplicationPreferences.getPreferences(this).getBoolean("hide-show-profiles-activation-reminder-dialog", false))) {
	        ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.profiles_automation_reminder), false);
	        dialog.setTitle(R.string.info_title);
	        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) {
		    				ApplicationPreferences.putBoolean(getBaseContext(), "hide-show-profiles-activation-reminder-dialog", true);
		    			}
		    			MainService.startService(getBaseContext());
		 			}
	 			}
	        );
	        dialog.show();
    	}
    }
    
    @Override
    protected void onActivityResult(int request_code, int result_code, Intent intent) {
    	// Main may consume the result itself, and it is handled here only when Main returns false.
    	if (! Main.getInstance().onActivityResult(request_code, result_code, intent)) {
	   		if (result_code == RESULT_OK && request_code == PREFERENCES_ACTIVITY_ENDED) {
	   			// A changed preference restarts this activity. The flag keeps onDestroy from
	   			// terminating the app, and the extras carry the tab and the disclaimer
	   			// confirmation to the new instance.
	   			iInhibiteApplicationTerminationOnFinish = true;
	   			CpuGeneralTabLoader.clear();
		   		finish();
				startActivity(new Intent(getApplication(), MainActivity.class).
						putExtra(PREVIOUSLY_ACTIVATED_TAB_INDEX, getActiveTabIndex()).
						putExtra(DISCHARGE_RESPONSABILITY_DIALOG_CONFIRMED, iDischargeResponsabilityDialogShowed && iDischargeResponsabilityDialogConfirmed));
	    	} else if (request_code == PROFILE_EDITION_ACTIVITY_ENDED) {
	    		// Every return from the editor clears the profile list and the general loader. The
	    		// reminder appears only for RESULT_OK with a non-zero "profile" id.
	    		iProfilesAdapter.clear();
	    		CpuGeneralTabLoader.clear();
	    		if ((result_code == RESULT_OK) && (intent.getLongExtra("profile", 0) != 0)) {
	    			showProfilesActivationReminderDialog();
	    		}
	    	} else if (request_code == ACTIVITY_REQUEST_COOKIES_CONSENT_ENDED) {
	    		LogUtilities.show(this, "Cookies consent activity ended");
    			// The consent result counts only after the 100 ms deadline has passed. The
    			// activity then finishes and restarts itself only when consent was stored, so
    			// declining closes the screen.
    			if (iCookiesConsentActivityVisualizationTime < SystemClock.elapsedRealtime()) {
    				finish();
    				if (ApplicationPreferences.getPreferences(this).getBoolean(COOKIES_CONSENT_OBTAINED_KEY, false)) {
    					startActivity(new Intent(this, MainActivity.class));
    				}
    			}
	    	}
    	}
    }

    @Override
    protected void onSaveInstanceState(Bundle saved_instance_state) {
        // The disclaimer confirmation is saved as true only when both flags are true.
        if (saved_instance_state == null) saved_instance_state = new Bundle();
        saved_instance_state.putInt(PREVIOUSLY_ACTIVATED_TAB_INDEX, getActiveTabIndex());
        saved_instance_state.putBoolean(DISCHARGE_RESPONSABILITY_DIALOG_CONFIRMED, iDischargeResponsabilityDialogShowed && iDischargeResponsabilityDialogConfirmed);
        super.onSaveInstanceState(saved_instance_state);
    }
    
    /**
     * Returns -1 when no action bar tab is selected. activeTabUpdated checks for this case.
     */
    public int getActiveTabIndex() {
    	return(getSupportActionBar().getSelectedNavigationIndex());
    }

	/**
	 * The dialog's values win. Each device-state key the dialog did not set is copied in, so a
	 * profile whose dialog holds only "name" gets the current values for every other key.
	 */
	private void createNewProfile() {
    	ProfileBasicDataEditDialog dialog = new ProfileBasicDataEditDialog(this);
    	dialog.setOwnerActivity(this);
    	dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				HashMap<String, Object> profile_data = ((ProfileBasicDataEditDialog) dialog).getStoreableProfileData();
    				HashMap<String, Object> device_data = HardwareProfile.getDeviceState(
    						getBaseContext(),
    						Main.getInstance().getShellProcessExecutor());
    				if (device_data != null) {
    					for (String key : device_data.keySet()) {
    						if (! profile_data.containsKey(key)) profile_data.put(key, device_data.get(key));
    					}
    				}
    				// After the add, the status bar shortcut is rebuilt, and the editor opens with
    				// the "immutable-name" read back from the same map.
    				UserDataPreferences.ProfilePreferences.add(profile_data);
    		        ProfileSelectorActivity.createStatusBarShortcut(getBaseContext());
		    		onProfileClick((Long) profile_data.get("immutable-name"));
	 			}
 			}
    	);
    	dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
    	dialog.setTitle(R.string.profile_basics_title);
    	dialog.show();
	}
	
	/**
	 * The dialog is prefilled from the stored profile. On accept, the profile is replaced under
	 * the id carried in the dialog's data and a profile list reload is queued.
	 */
	private void doEditProfileBasics(long profile_immutable_name) {
    	ProfileBasicDataEditDialog dialog = new ProfileBasicDataEditDialog(this, UserDataPreferences.ProfilePreferences.get(profile_immutable_name));
    	dialog.setOwnerActivity(this);
    	dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				HashMap<String, Object> profile_data = ((ProfileBasicDataEditDialog) dialog).getStoreableProfileData();
    				// The Long id is unboxed. A map without "immutable-name" would throw
    				// here.
    				UserDataPreferences.ProfilePreferences.replace((Long) profile_data.get("immutable-name"), profile_data);
		    		iHandler.sendEmptyMessage(MainActivityHandler.UPDATE_PROFILES);
	 			}
 			}
    	);
    	dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
    	dialog.setTitle(R.string.profile_basics_title);
    	dialog.show();
	}
	
	/**
	 * Asks MainService to apply the profile now, and a warning dialog appears when activateProfile
	 * returns false.
	 */
	private void doActivateProfile(long profile_immutable_name) {
		if (! MainService.activateProfile(this, profile_immutable_name)) {
		    ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.cannot_activate_profile));
		    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept_button), (OnClickListener) null);
		    dialog.setTitle(R.string.warning_title);
		    dialog.show();
	    }
	}
	
	/**
	 * Removal rebuilds the status bar shortcut. The adapter is cleared before the reload is
	 * queued, so the list starts empty rather than showing the deleted row.
	 */
	private void doDeleteProfile(long profile_immutable_name) {
		ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.confirm_profile_deletion));
	    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			UserDataPreferences.ProfilePreferences.remove(profile_immutable_name);
			        ProfileSelectorActivity.createStatusBarShortcut(getBaseContext());
			        iProfilesAdapter.clear();
		    		iHandler.sendEmptyMessage(MainActivityHandler.UPDATE_PROFILES);
				}
			}
	    );
	    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
	    dialog.setTitle(R.string.warning_title);
	    dialog.show();
    }
	
	/**
	 * Writes the profiles to the backups folder, and the success toast names that folder.
	 */
	private void backupProfiles() {
		if (UserDataPreferences.backup(ApplicationPreferences.getBackupsFolder(this))) {
			Toast.makeText(this, getString(R.string.profiles_backup_ended, ApplicationPreferences.getBackupsFolder(this)), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getString(R.string.profiles_backup_error), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Restoring replaces the current settings, so it needs confirmation. On success the profile
	 * list is cleared and reloaded.
	 */
	private void restoreProfiles() {
    	ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.previous_settings_will_be_deleted_if_restore_a_backup));
    	dialog.setTitle(R.string.warning_title);
    	dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			if (UserDataPreferences.restore(ApplicationPreferences.getBackupsFolder(getBaseContext()))) {
	    				iProfilesAdapter.clear();
	    		    	iHandler.sendEmptyMessage(MainActivityHandler.UPDATE_PROFILES);
	    				Toast.makeText(getBaseContext(), getString(R.string.profiles_restore_ended, ApplicationPreferences.getBackupsFolder(getBaseContext())), Toast.LENGTH_LONG).show();
	    			} else {
	    				Toast.makeText(getBaseContext(), getString(R.string.profiles_restore_error), Toast.LENGTH_LONG).show();
	    			}
	 			}
			}
    	);
	    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
    	dialog.show();
	}
    
	/**
	 * Consumes the one-shot "handbook-copied-now" flag and shows where the manual is located, at
	 * most once per process.
	 */
	private void copyHandbookToSdcard() {
        if ((! iHandbookCopyExecuted) && ApplicationPreferences.getPreferences(this).getBoolean("handbook-copied-now", false)) {
        	ApplicationPreferences.removeKey(this, "handbook-copied-now");
        	iHandbookCopyExecuted = true;
	        ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.app_manual_location_text, ApplicationPreferences.getBackupsFolder(this)));
	        dialog.setTitle(R.string.info_title);
	        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept_button), (OnClickListener) null);
	        dialog.show();
        }
	}

    /**
     * Shown at most once per process unless hidden by preference. Its button leads into the buy
     * flow and honours the checkbox.
     */
    private void showDemoVersionExpiredDialog() {
    	if ((! iDemoVersionExpiredDialogShowed) && (! ApplicationPreferences.getPreferences(this).getBoolean("hide-demo-version-expired-dialog", false))) {
	    	ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.demo_version_expired, 14L), false);
	    	dialog.setTitle(R.string.error_title);
	        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.buy_pro_version), new OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) {
		    				ApplicationPreferences.putBoolean(getBaseContext(), "hide-demo-version-expired-dialog", true);
		    			}
		    			buyProVersion();
		 			}
	 			}
	        );
	    	dialog.show();
	    	iDemoVersionExpiredDialogShowed = true;
	    }
    }
    
    private void showDemoVersionExpiredDialogIfNeeded() {
    	if (Main.isDemoVersionExpired(this)) showDemoVersionExpiredDialog();
    }
    
    /**
     * Not cancelable; accepting only finishes this activity.
     */
    private void showResignedApplicationMessage() {
    	ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.application_resigned));
    	dialog.setTitle(R.string.error_title);
	    dialog.setCancelable(false);
    	dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
			    	finish();
			    }
			}
    	);
    	dialog.show();
    }
    
    /**
     * The flag starts false and turns true on the first matching certificate hash. The break
     * leaves only the inner loop. On an exception the flag stays false and no dialog appears, so
     * the next resume tries again.
     */
    private void testApplicationSignature() {
    	try {
    		iValidSignature = false;
            for (Signature signature: getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures) {
        		for (int signature_hash : VALID_SIGNATURES) {
        			if (signature.hashCode() == signature_hash) {
                		iValidSignature = true;
        				break;
        			}
        		}
            }
    		if (! iValidSignature) showResignedApplicationMessage();
    	} catch (Exception e) {
    		LogUtilities.show(this, e);
    	}
    }
    
    /**
     * Any failure, such as a missing or differently typed view, is ignored.
     */
    private void destroyAds() {
    	try {
    		((AdView) findViewById(R.id.ads)).destroy();
		} catch (Exception e) {
		}
    }
    
    /**
     * Returns true when the consent page was launched, which makes initialize stop. The page
     * reports back under ACTIVITY_REQUEST_COOKIES_CONSENT_ENDED and is given
     * COOKIES_CONSENT_OBTAINED_KEY as its preference key.
     */
    private boolean showCookiesConsentDialogIfNeeded() {
    	boolean shown = false;
    	if (! ApplicationPreferences.getPreferences(this).getBoolean(COOKIES_CONSENT_OBTAINED_KEY, false)) {
    		LogUtilities.show(this, "Trying to display cookies consent");
    		iCookiesConsentActivityVisualizationTime = SystemClock.elapsedRealtime() + 100;
    		HtmlActivity.show(
    				this, "file:///android_asset/cookies_policy.html",
					COOKIES_CONSENT_OBTAINED_KEY, getString(R.string.accept),
					getString(R.string.exit_button), ACTIVITY_REQUEST_COOKIES_CONSENT_ENDED);
	        shown = true;
    	}
    	return(shown);
    }
    
    /**
     * Stores the paid state as "pro-unlocked" for the next onCreate, hides the ad view for paid
     * users and requests an ad only after cookies consent. The emulator is registered as a test
     * device.
     */
    private void setAdsVisibility() {
		SharedPreferences preferences = ApplicationPreferences.getPreferences(this);
    	boolean has_payed_for = Main.getInstance().hasPayedFor();
        ApplicationPreferences.putBoolean(this, "pro-unlocked", has_payed_for);
		AdView view = (AdView) findViewById(R.id.ads);
	    view.setVisibility(has_payed_for ? View.GONE : View.VISIBLE);
	    AdRequest.Builder ad_request_builder = new AdRequest.Builder();
		ad_request_builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
		if (preferences.getBoolean(COOKIES_CONSENT_OBTAINED_KEY, false)) view.loadAd(ad_request_builder.build());
    }
    
    /**
     * Refreshes the profile rows through the handler's attached activity, and does nothing while
     * no activity is attached.
     */
    public static void updateActiveProfile(Context context, long identifier) {
    	if ((iHandler.iActivity != null) && (iHandler.iActivity.iProfilesAdapter != null)) {
    		iHandler.iActivity.iProfilesAdapter.notifyDataSetChanged();
    	}
    }

	/**
	 * Its view holds the CPU info list and the current-speed controls. Creating the view resets
	 * the loader's view state and asks at once for a quick speed update.
	 */
	private class GeneralTab extends SherlockFragment implements View.OnClickListener, CpuInfoListItem.OnCpuInfoListItemClick {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_instance_state) {
			iTabViews[0] = inflater.inflate(R.layout.general_tab, container, false);
	        ((ListView) iTabViews[0].findViewById(R.id.cpu_info)).setAdapter(iCpuInfoAdapter);
	        iTabViews[0].findViewById(R.id.cpu_speed_history).setOnClickListener(this);
	        iTabViews[0].findViewById(R.id.current_cpu_speed).setOnClickListener(this);
	        iTabViews[0].findViewById(R.id.cpu_selector).setOnClickListener(this);
	        iTabViews[0].findViewById(R.id.current_cpu_speed_title).setOnClickListener(this);
	        // The subtitle background defaults to the light variant when the "theme" preference is
	        // "0", and to the dark one otherwise.
	        int subtitles_text_color = ApplicationPreferences.getPreferences(getBaseContext()).getInt("subtitles_text_color", ApplicationPreferences.SUBTITLES_TEXT_COLOR_DEFAULT);
    		int background_color = ApplicationPreferences.getPreferences(getBaseContext()).getInt("subtitles_background_color",
        			ApplicationPreferences.getPreferences(getBaseContext()).getString("theme", ApplicationPreferences.APPLICATION_THEME_DEFAULT).equals("0") ?
        					ApplicationPreferences.SUBTITLES_BACKGROUND_LIGHT_COLOR_DEFAULT : ApplicationPreferences.SUBTITLES_BACKGROUND_DARK_COLOR_DEFAULT);
	        ((TextView) iTabViews[0].findViewById(R.id.current_cpu_speed_title)).setTextColor(subtitles_text_color);
	        iTabViews[0].findViewById(R.id.current_cpu_speed_title_layout).setBackgroundColor(background_color);
	        ((TextView) iTabViews[0].findViewById(R.id.cpu_info_title)).setTextColor(subtitles_text_color);
	        ((TextView) iTabViews[0].findViewById(R.id.cpu_info_title)).setBackgroundColor(background_color);
	        CpuGeneralTabLoader.destroyView();
	        iHandler.sendEmptyMessage(MainActivityHandler.UPDATE_CPU_SPEED_QUICKLY);
			return(iTabViews[0]);
		}

		public void onClick(View view) {
			// The CPU chooser opens the phantom view's context menu, and only on devices with more
			// than one processor.
			if ((view.getId() == R.id.cpu_selector) || (view.getId() == R.id.current_cpu_speed_title)) {
        		if (CpuProcessors.get() > 1) findViewById(R.id.phantom).showContextMenu();
			} else {
				// Any other click switches the display mode. Clicking the speed history stores
				// "show-graphs" as false, and clicking the current speed stores true.
				ApplicationPreferences.putBoolean(getBaseContext(), "show-graphs", view.getId() != R.id.cpu_speed_history);
			}
		}

		/**
		 * The battery and time rows open the system power usage screen, and the memory rows open
		 * the settings app's running services screen. A failed start is only logged.
		 */
		public void onCpuInfoListItemClick(int id) {
			try {
				// These ids must match the row order the CPU info list is filled in.
				switch(id) {
					case CpuGeneralTabLoader.CPU_UP_TIME_INDEX:
					case CpuGeneralTabLoader.CPU_SLEEP_TIME_INDEX:
					case CpuGeneralTabLoader.BATTERY_UP_TIME_INDEX:
					case CpuGeneralTabLoader.SCREEN_ON_TIME_INDEX:
					case CpuGeneralTabLoader.BATTERY_LEVEL_INDEX:
						startActivity(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY));
						break;
					case CpuGeneralTabLoader.TOTAL_MEMORY_INDEX:
					case CpuGeneralTabLoader.FREE_MEMORY_INDEX:
						startActivity((new Intent()).setClassName("com.android.settings", "com.android.settings.RunningServices"));
						break;
				}
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
		}
	}
    
	/**
	 * Shows per-CPU history. A spinner chooses the CPU, and a new choice queues a non-silent
	 * reload.
	 */
	private class CpuHistoryTab extends SherlockFragment implements AdapterView.OnItemSelectedListener {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_instance_state) {
			iTabViews[1] = inflater.inflate(R.layout.cpu_history_tab, container, false);
	        ((ListView) iTabViews[1].findViewById(R.id.cpu_history)).setAdapter(iCpuHistoryAdapter);
	        ((Spinner) iTabViews[1].findViewById(R.id.cpu_selector)).setOnItemSelectedListener(this);
	        int subtitles_text_color = ApplicationPreferences.getPreferences(getBaseContext()).getInt("subtitles_text_color", ApplicationPreferences.SUBTITLES_TEXT_COLOR_DEFAULT);
    		int background_color = ApplicationPreferences.getPreferences(getBaseContext()).getInt("subtitles_background_color",
        			ApplicationPreferences.getPreferences(getBaseContext()).getString("theme", ApplicationPreferences.APPLICATION_THEME_DEFAULT).equals("0") ?
        					ApplicationPreferences.SUBTITLES_BACKGROUND_LIGHT_COLOR_DEFAULT : ApplicationPreferences.SUBTITLES_BACKGROUND_DARK_COLOR_DEFAULT);
	        ((TextView) iTabViews[1].findViewById(R.id.cpu_history_title)).setTextColor(subtitles_text_color);
	        ((TextView) iTabViews[1].findViewById(R.id.cpu_history_title)).setBackgroundColor(background_color);
	        ((TextView) iTabViews[1].findViewById(R.id.unused_frequencies_title)).setTextColor(subtitles_text_color);
	        ((TextView) iTabViews[1].findViewById(R.id.unused_frequencies_title)).setBackgroundColor(background_color);
	        // Reloads with a progress dialog only when no history is loaded yet, and silently
	        // otherwise.
	        iHandler.sendEmptyMessage(iCpuHistoryAdapter.isEmpty() ? MainActivityHandler.UPDATE_CPU_HISTORY : MainActivityHandler.UPDATE_CPU_HISTORY_SILENT);
			return(iTabViews[1]);
		}
	
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The check avoids a reload when the spinner reports the CPU that is already selected,
			// which can also happen when it is first laid out.
			if ((position >= 0) && (position != CpuHistoryTabLoader.getCpuIndex())) {
				CpuHistoryTabLoader.setCpuIndex(position);
		        iHandler.sendEmptyMessage(MainActivityHandler.UPDATE_CPU_HISTORY);
			}
		}
	
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
    
	/**
	 * The list shows the no_profiles view while the adapter is empty. Each view creation queues a
	 * profile reload.
	 */
	private class ProfilesTab extends SherlockFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_instance_state) {
			iTabViews[2] = inflater.inflate(R.layout.profiles_tab, container, false);
	        ((ListView) iTabViews[2].findViewById(R.id.profiles)).setAdapter(iProfilesAdapter);
	        ((ListView) iTabViews[2].findViewById(R.id.profiles)).setEmptyView(iTabViews[2].findViewById(R.id.no_profiles));
	        iHandler.sendEmptyMessage(MainActivityHandler.UPDATE_PROFILES);
			return(iTabViews[2]);
		}
	}
	
	/**
	 * Each creation of the view queues a device info load into it.
	 */
	private class DeviceInfoTab extends SherlockFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_instance_state) {
			iTabViews[3] = inflater.inflate(R.layout.device_info, container, false);
	        iHandler.sendEmptyMessage(MainActivityHandler.UPDATE_DEVICE_INFO);
			return(iTabViews[3]);
		}
	}
	 
	/**
	 * Keeps the pager and the action bar tabs in step: a swipe selects the matching tab, and a tab
	 * selection moves the pager. The page count is fixed at VIEWS_COUNT.
	 */
	public static class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
	    private final MainActivity iActivity;
	    private final ActionBar iActionBar;
	    private final ViewPager iViewPager;
	
	    public TabsAdapter(MainActivity activity, ViewPager pager) {
	        super(activity.getSupportFragmentManager());
	        iActivity = activity;
	        iActionBar = activity.getSupportActionBar();
	        iViewPager = pager;
	        iViewPager.setAdapter(this);
	        iViewPager.setOnPageChangeListener(this);
	    }
	
	    public void addTab(ActionBar.Tab tab) {
	        tab.setTabListener(this);
	        iActionBar.addTab(tab);
	        notifyDataSetChanged();
	    }
	
	    @Override
	    public int getCount() {
	        return(VIEWS_COUNT);
	    }
	
	    @Override
	    public Fragment getItem(int position) {
	    	// Pages come from the activity's fragment cache, so each position maps to the same
	    	// fragment for the life of the activity.
	    	return(iActivity.instantiateTab(position));
	    }
	
	    @Override
	    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	    }
	
	    @Override
	    public void onPageSelected(int position) {
	        iActionBar.setSelectedNavigationItem(position);
	    }
	
	    @Override
	    public void onPageScrollStateChanged(int state) {
	    }
	
	    @Override
	    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragment_transition) {
	        iViewPager.setCurrentItem(tab.getPosition());
	        // Stores the tab for the "reopen last tab" setting, asks the handler to load it and
	        // rebuilds the menu for it.
	        ApplicationPreferences.putInteger(iActivity, ApplicationPreferences.LAST_ACTIVE_TAB_KEY, tab.getPosition());
	        iHandler.activeTabUpdated();
	        iActivity.invalidateOptionsMenu();
	    }
	
	    @Override
	    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragment_transition) {
	    }
	
	    @Override
	    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragment_transition) {
	    }
	}
	
	/**
	 * Message codes come in request/ended pairs. A request starts a loader only when none of that
	 * kind is running and an activity is attached. The loader posts the ended code back, which
	 * clears the slot.
	 */
	public static class MainActivityHandler extends EnhancedHandler {
		public static final int UPDATE_CPU_SPEED_QUICKLY = 1001;
		public static final int UPDATE_CPU_SPEED_DELAYED = 1002;
		public static final int UPDATE_CPU_SPEED_CLEARING_GRAPH = 1003;
		public static final int UPDATE_CPU_SPEED_ENDED = 1004;
		
		public static final int UPDATE_CPU_HISTORY = 2001;
		public static final int UPDATE_CPU_HISTORY_SILENT = 2002;
		public static final int UPDATE_CPU_HISTORY_ENDED = 2003;
		
		public static final int UPDATE_PROFILES = 3001;
		public static final int UPDATE_PROFILES_ENDED = 3002;
		
		public static final int UPDATE_DEVICE_INFO = 4001;
		public static final int UPDATE_DEVICE_INFO_ENDED = 4002;
		
		private MainActivity iActivity;
		private CpuGeneralTabLoader iCpuGeneralTabLoader;
		private CpuHistoryTabLoader iCpuHistoryTabLoader;
		private ProfilesTabLoader iProfilesTabLoader;
		private DeviceInfoTabLoader iDeviceInfoTabLoader;

		MainActivityHandler() {
			iActivity = null; iCpuGeneralTabLoader = null; iCpuHistoryTabLoader = null; iProfilesTabLoader = null; iDeviceInfoTabLoader = null;
		}
		
		/**
		 * The graph is also cleared when a CPU was just chosen from the context menu, and that
		 * static flag is consumed here. The general tab's view and fragment must already exist.
		 */
		private void requestCpuSpeedUpdate(boolean update_quickly, boolean clear_graph) {
			if ((iCpuGeneralTabLoader == null) && (iActivity != null)) {
				LogUtilities.show(this, "Starting CPU speed update task");
				clear_graph |= iClearCpuSpeedHistory;
	        	iClearCpuSpeedHistory = false;
	        	iCpuGeneralTabLoader = new CpuGeneralTabLoader(iActivity, iActivity.iTabViews[0], iActivity.iCpuInfoAdapter, this, UPDATE_CPU_SPEED_ENDED, update_quickly, clear_graph, (GeneralTab) iActivity.iFragments[0]);
				iCpuGeneralTabLoader.execute();
			} else if (iCpuGeneralTabLoader != null) {
				LogUtilities.show(this, "CPU speed update requested but another update is active");
			} else {
				LogUtilities.show(this, "CPU speed update requested without activity");
			}
		}

		/**
		 * While the general tab stays active, each finished update queues the next one in delayed
		 * mode. This keeps a polling loop running until the tab changes or the activity detaches.
		 */
		private void cpuSpeedUpdateEnded() {
			LogUtilities.show(this, "CPU speed update task has ended");
			iCpuGeneralTabLoader = null;
			if ((iActivity != null) && (iActivity.getActiveTabIndex() == GENERAL_TAB_INDEX)) {
				sendEmptyMessage(UPDATE_CPU_SPEED_DELAYED);
			}
		}
		
		/**
		 * A silent request skips the progress dialog. The ended handler hides it in both cases.
		 */
		private void requestCpuHistoryUpdate(boolean silent_update) {
			if ((iCpuHistoryTabLoader == null) && (iActivity != null)) {
				LogUtilities.show(this, "Starting CPU history update task");
				if (! silent_update) ProgressDialogViewer.show(iActivity);
	        	iCpuHistoryTabLoader = new CpuHistoryTabLoader(iActivity, iActivity.iTabViews[1], iActivity.iCpuHistoryAdapter, this, UPDATE_CPU_HISTORY_ENDED);
				iCpuHistoryTabLoader.execute();
			} else if (iCpuHistoryTabLoader != null) {
				LogUtilities.show(this, "CPU history update requested but another update is active");
			} else {
				LogUtilities.show(this, "CPU history update requested without activity");
			}
		}

		/**
		 * The menu is rebuilt because the history actions are hidden while a load is running.
		 */
		private void cpuHistoryUpdateEnded() {
			LogUtilities.show(this, "CPU history update task has ended");
			ProgressDialogViewer.hide();
			iCpuHistoryTabLoader = null;
			if (iActivity != null) iActivity.invalidateOptionsMenu();
		}

		private void requestProfilesListUpdate() {
			if ((iProfilesTabLoader == null) && (iActivity != null)) {
				LogUtilities.show(this, "Starting profiles tab update task");
				iProfilesTabLoader = new ProfilesTabLoader(iActivity, iActivity.iTabViews[2], iActivity.iProfilesAdapter, this, UPDATE_PROFILES_ENDED, iActivity);
				iProfilesTabLoader.execute();
			} else if (iProfilesTabLoader != null) {
				LogUtilities.show(this, "Profiles tab update requested but another update is active");
			} else {
				LogUtilities.show(this, "Profiles tab update requested without activity");
			}
		}
		
		/**
		 * The menu is rebuilt because the backup item depends on whether profiles are loaded.
		 */
		private void profilesListUpdateEnded() {
			LogUtilities.show(this, "Profiles load task has ended");
			iProfilesTabLoader = null;
			if (iActivity != null) iActivity.invalidateOptionsMenu();
		}
		
		private void requestDeviceInfoUpdate() {
			if ((iDeviceInfoTabLoader == null) && (iActivity != null)) {
				LogUtilities.show(this, "Starting device info tab update task");
				iDeviceInfoTabLoader = new DeviceInfoTabLoader(iActivity, iActivity.iTabViews[3], this, UPDATE_DEVICE_INFO_ENDED);
				iDeviceInfoTabLoader.execute();
			} else if (iDeviceInfoTabLoader != null) {
				LogUtilities.show(this, "Device info tab update requested but another update is active");
			} else {
				LogUtilities.show(this, "Device info tab update requested without activity");
			}
		}
		
		private void deviceInfoUpdateEnded() {
			LogUtilities.show(this, "Device info load task has ended");
			iDeviceInfoTabLoader = null;
		}

		/**
		 * Runs on the handler's thread and is synchronized with setActivity, unsetActivity and
		 * uptatingCpuHistoryTab. Unknown codes are ignored.
		 */
		@Override
		public synchronized void handleMessage(Message message) {
			switch (message.what) {
				case UPDATE_CPU_SPEED_QUICKLY:
					requestCpuSpeedUpdate(true, false);
					break;
				case UPDATE_CPU_SPEED_DELAYED:
					requestCpuSpeedUpdate(false, false);
					break;
				case UPDATE_CPU_SPEED_CLEARING_GRAPH:
					requestCpuSpeedUpdate(true, true);
					break;
				case UPDATE_CPU_SPEED_ENDED:
					cpuSpeedUpdateEnded();
					break;
				case UPDATE_CPU_HISTORY:
					requestCpuHistoryUpdate(false);
					break;
				case UPDATE_CPU_HISTORY_SILENT:
					requestCpuHistoryUpdate(true);
					break;
				case UPDATE_CPU_HISTORY_ENDED:
					cpuHistoryUpdateEnded();
					break;
				case UPDATE_PROFILES:
					requestProfilesListUpdate();
					break;
				case UPDATE_PROFILES_ENDED:
					profilesListUpdateEnded();
					break;
				case UPDATE_DEVICE_INFO:
					requestDeviceInfoUpdate();
					break;
				case UPDATE_DEVICE_INFO_ENDED:
					deviceInfoUpdateEnded();
					break;
			}
		}

		/**
		 * Attaching also loads or refreshes the current tab through activeTabUpdated.
		 */
		public synchronized void setActivity(MainActivity activity) {
			iActivity = activity;
			activeTabUpdated();
		}

		/**
		 * Acts only when the caller is the attached instance, so a stale instance's onPause cannot
		 * detach a newer one. Loaders are cancelled without interruption, pending update messages
		 * are removed and any progress dialog is hidden.
		 */
		public synchronized void unsetActivity(MainActivity activity) {
			if (iActivity == activity) {
				iActivity = null;
				if (iCpuGeneralTabLoader != null) { iCpuGeneralTabLoader.cancel(false); iCpuGeneralTabLoader = null; }
				if (iCpuHistoryTabLoader != null) { iCpuHistoryTabLoader.cancel(false); iCpuHistoryTabLoader = null; }
				if (iProfilesTabLoader != null) { iProfilesTabLoader.cancel(false); iProfilesTabLoader = null; }
				if (iDeviceInfoTabLoader != null) { iDeviceInfoTabLoader.cancel(false); iDeviceInfoTabLoader = null; }
				removeMessages(new int[] { UPDATE_CPU_SPEED_QUICKLY, UPDATE_CPU_SPEED_DELAYED, UPDATE_CPU_SPEED_CLEARING_GRAPH, UPDATE_CPU_SPEED_ENDED, UPDATE_CPU_HISTORY,
						UPDATE_CPU_HISTORY_SILENT, UPDATE_CPU_HISTORY_ENDED, UPDATE_PROFILES, UPDATE_PROFILES_ENDED, UPDATE_DEVICE_INFO, UPDATE_DEVICE_INFO_ENDED });
				ProgressDialogViewer.hide();
			}
		}
		
		/**
		 * Picks one message for the current tab. The general tab always reloads with a cleared
		 * graph and device info always reloads, while history and profiles load only when their
		 * adapter is empty. Zero means nothing to do, and a message already queued is not added
		 * twice.
		 */
		public void activeTabUpdated() {
			if ((iActivity != null) && (iActivity.getActiveTabIndex() != -1) && (iActivity.iTabViews[iActivity.getActiveTabIndex()] != null)) {
				int message = 0;
				switch (iActivity.getActiveTabIndex()) {
					case GENERAL_TAB_INDEX:
						message = UPDATE_CPU_SPEED_CLEARING_GRAPH;
						break;
					case CPU_HISTORY_TAB_INDEX:
						if (iActivity.iCpuHistoryAdapter.isEmpty()) message = UPDATE_CPU_HISTORY;
						break;
					case PROFILES_TAB_INDEX:
						if (iActivity.iProfilesAdapter.isEmpty()) message = UPDATE_PROFILES;
						break;
					case DEVICE_INFO_TAB_INDEX:
						message = UPDATE_DEVICE_INFO;
						break;
				}
			    if ((message != 0) && (! hasMessages(message))) sendEmptyMessage(message);
			}
	    }

		/**
		 * True while a history loader is running, which the options menu uses to hide history
		 * actions.
		 */
		public synchronized boolean uptatingCpuHistoryTab() {
    		return(iCpuHistoryTabLoader != null);
		}
	}

	/**
	 * An inner class, so it reaches this activity's adapters and methods. It is enabled in
	 * initialize and disabled in onPause.
	 */
	public class MainActivityBroadcastReceiver extends EnhancedBroadcastReceiver {
		public MainActivityBroadcastReceiver(Context context) {
			super(context);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	        LogUtilities.show(this, "Received event " + action);
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				// Battery broadcasts feed the general tab's battery rows through the loader's
				// stored stats.
				CpuGeneralTabLoader.setBatteryStats(intent);
			} else if (action.equals(MainService.ACTION_ACTIVE_PROFILE_CHANGED)) {
				// A changed active profile refreshes the profile rows and the general tab, but
				// only after static values have loaded as compatible.
				if (StaticValuesLoader.isCompatible()) {
					iProfilesAdapter.notifyDataSetChanged();
					CpuGeneralTabLoader.clear();
				}
			} else if (action.equals(MainService.ACTION_SERVICE_STARTED) || action.equals(MainService.ACTION_SERVICE_STOPPED) ||
							action.equals(AutoStartService.ACTION_SERVICE_STOPPED)) {
				invalidateOptionsMenu();
			} else if (action.equals(StaticValuesLoader.STATIC_VALUES_LOADED_ACTION)) {
	    		// The compatibility result carried in "loaded" decides between the error dialog
	    		// and attaching the handler.
	    		compatibilityTestEnded(intent.getBooleanExtra("loaded", false));
	    	} else if (action.equals(InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED)) {
	    		setAdsVisibility();
	    		showDemoVersionExpiredDialogIfNeeded();
	    		invalidateOptionsMenu();
	    	} else if (action.equals(Intent.ACTION_PACKAGE_ADDED) || action.equals(Intent.ACTION_PACKAGE_REMOVED) || action.equals(Intent.ACTION_PACKAGE_CHANGED)) {
	    		// Any package change drops the cached list of applications used by the selection
	    		// dialog.
	    		ApplicationsSelectionDialog.clearCache();
			}
		}
		
		/**
		 * Registers for exactly the actions handled in onReceive. Any action added there must also
		 * be listed here.
		 */
		public void enable() {
			super.enable(new String[] {
					Intent.ACTION_BATTERY_CHANGED,
					MainService.ACTION_ACTIVE_PROFILE_CHANGED,
					MainService.ACTION_SERVICE_STARTED,
					MainService.ACTION_SERVICE_STOPPED,
					AutoStartService.ACTION_SERVICE_STOPPED,
					StaticValuesLoader.STATIC_VALUES_LOADED_ACTION,
					InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED,
					Intent.ACTION_PACKAGE_ADDED,
					Intent.ACTION_PACKAGE_REMOVED,
					Intent.ACTION_PACKAGE_CHANGED
			});
		}
	}
}
