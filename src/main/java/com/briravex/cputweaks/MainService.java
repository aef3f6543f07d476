/*
 * Runs a background automation that picks one user-defined CPU profile from battery, temperature,
 * charger, screen, call, boot time and foreground app, and applies it through a root shell.
 * Broadcast events and system queries are written to application preferences by the inner
 * receiver, which then posts a message code to a single static handler. The handler reads those
 * cached values back, chooses the highest-priority activeable profile and applies it, first
 * restoring a saved baseline device state. Evaluation only happens after the static-values
 * broadcast reports a compatible, rooted device and the demo check passes; until then every posted
 * message is dropped. Activation results are stored in preferences and broadcast so other
 * components can follow the active profile.
 */
package com.briravex.cputweaks;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.briravex.cputweaks.ui.MainActivity;
import com.briravex.cputweaks.ui.tasks.ProfilesTabLoader;
import com.briravex.cputweaks.ui.tasks.StaticValuesLoader;
import com.briravex.utilities.AlarmsReceiver;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.NotificationUtilities;
import com.briravex.utilities.ProcessUtilities;
import com.briravex.utilities.ServiceUtilities;
import com.briravex.utilities.TimeUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainService extends Service implements UserDataPreferences.UserDataChangedObserver, AlarmsReceiver.AlarmReceiverObserver {
    private static final String ACTION_PHONE_STATE = "android.intent.action.PHONE_STATE";
    /**
     * Timestamped lines about automatic activations are appended here by UserProfile.log.
     */
    private static final String LOG_PATHNAME = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CpuProfiles/automation.log";

    private static final String ACTION_START_SERVICE = MainService.class.getName() + ".START_SERVICE";
    private static final String ACTION_STOP_SERVICE = MainService.class.getName() + ".STOP_SERVICE";

    public static final int NOTIFICATION_IDENTIFIER = 3001;

    public static final String ACTION_SERVICE_STARTED = MainService.class.getName() + ".SERVICE_STARTED";
    public static final String ACTION_SERVICE_STOPPED = MainService.class.getName() + ".SERVICE_STOPPED";
    public static final String ACTION_ACTIVE_PROFILE_CHANGED = MainService.class.getName() + ".ACTIVE_PROFILE_CHANGED";
    // The end of the after-boot profile has an alarm of its own: every pass cancels the poll alarm.
    private static final String AFTER_BOOT_ALARM = MainService.class.getName() + ".AFTER_BOOT";

    /**
     * Key of the profile identifier carried by ACTION_ACTIVE_PROFILE_CHANGED broadcasts.
     */
    public static final String EXTRA_ACTIVE_PROFILE = "profile";
    /**
     * Identifier zero means no profile, both in preferences and in broadcasts.
     */
    public static final int NO_ACTIVE_PROFILE = 0;
    /**
     * Priority given to profiles whose data has no "priority" key; it is also the starting maximum
     * in the handler.
     */
    private static final int PROFILE_HAS_NO_PRIORITY = -1;

    /**
     * Message codes for the handler; UserProfile.isActiveable receives the code but decides only
     * from the cached device values.
     */
    private static final int SERVICE_STARTED = 1001;
    private static final int PROFILES_CHANGED = 2001;
    private static final int BATTERY_STATUS_CHANGED = 3001;
    private static final int SCREEN_STATUS_CHANDED = 4001;
    private static final int VOICE_CALL_STATUS_CHANGED = 5001;
    private static final int ACTIVE_APP_CHANGED = 6001;
    private static final int OTHER_VALUE_CHANGED = 7001;

    /**
     * iApplicationStarted is set once static values load on a rooted device; iServiceStarted also
     * needs the demo check and gates every handler message and alarm.
     */
    private boolean iServiceStarted, iApplicationStarted;
    private MainServiceBroadcastReceiver iBroadcastReceiver;
    /**
     * Static, so one handler serves whichever instance last called assignService; it ignores work
     * while no service is assigned.
     */
    private static MainServiceHandler iHandler = new MainServiceHandler();
    /**
     * Maps an app package name to the identifiers of profiles that list it, rebuilt on every
     * reload.
     */
    private HashMap<String, List<Long>> iApplicationsMap;
    /**
     * Only enabled profiles are kept here; disabled or deleted ones are removed in reloadProfiles.
     */
    private List<UserProfile> iProfiles;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers with Main, which also starts the shell process below that profile changes run
        // through.
        Main.getInstance().registerGlobalObjectsReferrer(this);
        iServiceStarted = false;
		iApplicationStarted = false;
        iProfiles = new ArrayList<UserProfile>();
        iApplicationsMap = new HashMap<String, List<Long>>();
        // Profiles must be loaded before the handler is assigned so the first message sees them.
        reloadProfiles();
        iHandler.assignService(this);
		iBroadcastReceiver = new MainServiceBroadcastReceiver(this);
		iBroadcastReceiver.enable();
        UserDataPreferences.Observers.addObserver(this,UserDataPreferences.Observers.PROFILES_CHANGED);
        // Runs after the receiver exists because it feeds initial values through it; the handler
        // messages it posts are dropped since iServiceStarted is still false, so only the cached
        // preferences are updated.
        getSystemInformation();
		Main.getInstance().initializeShellProcess(this);
		LogUtilities.show(this, "Class created");
		// With no profiles there is nothing to automate, so the service ends at once.
		if (iProfiles.isEmpty()) stopSelf();
		else sendBroadcast(new Intent(ACTION_SERVICE_STARTED));
    }

    @Override
    public void onDestroy() {
        // Both the poll alarm and the after-boot alarm are cancelled so neither fires into a
        // destroyed service.
        AlarmsReceiver.cancel(this,MainService.class.getName());
        AlarmsReceiver.cancel(this,AFTER_BOOT_ALARM);
		iBroadcastReceiver.disable();
        iHandler.unassignService(this);
        UserDataPreferences.Observers.removeObserver(this);
        Main.getInstance().unregisterGlobalObjectsReferrer(this);
        super.onDestroy();
    	// Listeners are told after teardown, so a broadcast here means no more automation from
    	// this instance.
    	sendBroadcast(new Intent(ACTION_SERVICE_STOPPED));
        LogUtilities.show(this, "Class destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // Keeps the default return value of Service.onStartCommand.
        int result = super.onStartCommand(intent, flags, id);
		// A null intent or missing action is treated like an explicit start, so profiles are
		// re-evaluated; any other action is handed to the receiver as if broadcast.
		if ((intent == null) || (intent.getAction() == null) || (intent.getAction().equals(ACTION_START_SERVICE))) iHandler.sendMessage(PROFILES_CHANGED);
        else iBroadcastReceiver.onReceive(this, intent);
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void getSystemInformation() {
    	// Registering a null receiver returns the last sticky battery broadcast without keeping a
    	// registration.
    	Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    	if (batteryIntent != null) iBroadcastReceiver.onBatteryChanged(this, batteryIntent);
        PowerManager power_manager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // isInteractive is used from KitKat Watch on, older releases fall back to isScreenOn.
        iBroadcastReceiver.onScreenStateChanged(this, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? power_manager.isInteractive() : power_manager.isScreenOn()));
		// Any state other than idle (ringing or off-hook) counts as being in a call.
		iBroadcastReceiver.onVoiceCallStatusChanged(this, (((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getCallState() != TelephonyManager.CALL_STATE_IDLE));
    }

    /**
     * Updates the list in place so existing UserProfile objects keep their identity, then derives
     * the app map from the survivors.
     */
    private void reloadProfiles() {
        // Each profile refetches its data first; one whose data is gone becomes disabled and is
        // dropped below.
        for (UserProfile profile : iProfiles) profile.reload();
        for (HashMap<String, Object> profile_data : UserDataPreferences.ProfilePreferences.get()) {
			boolean exists = false;
			for (UserProfile profile : iProfiles) {
				// Matching is by immutable name, so renamed or edited profiles are reloaded rather
				// than duplicated.
				if (profile.getImmutableName() == ((Long)profile_data.get("immutable-name")).longValue()) {
					profile.reload();
					exists = true;
					break;
				}
			}
			if (! exists) iProfiles.add(new UserProfile(profile_data));
        }
		// Iterates backwards so removing an element does not shift the entries still to be
		// checked.
		for (int i = iProfiles.size()-1; i >= 0; i--) { if (iProfiles.get(i).isDisabled()) iProfiles.remove(i); }
        iApplicationsMap.clear();
        // Example: profile 5 listing "a,b" and profile 7 listing "b" give {a:[5], b:[5,7]}.
        for (UserProfile profile : iProfiles) {
        	String[] applications = profile.getAssociatedApplications();
        	if (applications != null) {
            	for (String application : applications) {
            		if (! iApplicationsMap.containsKey(application)) iApplicationsMap.put(application, new ArrayList<Long>());
    				iApplicationsMap.get(application).add(profile.getImmutableName());
            	}
        	}
        }
    }

    @Override
    public void onAlarm() {
        if (iServiceStarted) iHandler.sendMessage(OTHER_VALUE_CHANGED);
    }

    @Override
    public void onUserDataChanged(int type_flags) {
    	// Only profile changes matter here; other change flags are ignored.
    	if ((type_flags & UserDataPreferences.Observers.PROFILES_CHANGED) != 0) {
	    	reloadProfiles();
	    	if (iProfiles.isEmpty()) {
	    		LogUtilities.show(this, "Stopping service due that no defined profiles");
	    		stopSelf();
	    	}
	    	// A single default profile that is already recorded as applied would be chosen again
	    	// with no effect, so the service stops instead.
	    	if ((iProfiles.size() == 1) && (iProfiles.get(0).isDefaultProfile()) && (ApplicationPreferences.getPreferences(this).getLong("internal-active-profile",NO_ACTIVE_PROFILE) == iProfiles.get(0).getImmutableName())) {
	    		LogUtilities.show(this, "Stopping service due that only one defined profile and their type is default and is already active");
	    		stopSelf();
	    	} else iHandler.sendMessage(PROFILES_CHANGED);
    	}
    }

    /**
     * Synchronized with the start and stop helpers so their checks and requests do not interleave.
     */
    public static synchronized boolean isRunning(Context context) {
        return ServiceUtilities.isRunning(context, MainService.class);
    }

    /**
     * Returns false when already running; otherwise true when the system accepted the start
     * request.
     */
    public static synchronized boolean startService(Context context) {
        boolean ok;
        if (! isRunning(context)) {
    		Intent intent = new Intent(context, MainService.class);
    		intent.setAction(ACTION_START_SERVICE);
            ok = (context.startService(intent) != null);
        } else ok = false;
        return ok;
    }

    /**
     * Stopping goes through a broadcast the running receiver turns into stopSelf, so true only
     * means the request was sent.
     */
    public static synchronized boolean stopService(Context context) {
        boolean ok;
        if (isRunning(context)) {
            context.sendBroadcast(new Intent().setAction(ACTION_STOP_SERVICE));
            ok = true;
        } else ok = false;
        return ok;
    }

	/**
	 * Applies a profile's device values through the shell executor; on success the applied
	 * identifier is recorded, and data without "immutable-name", such as the saved baseline state,
	 * records NO_ACTIVE_PROFILE.
	 */
	private static boolean setDeviceState(Context context, HashMap<String, Object> profile_data) {
		boolean ok;
		if (HardwareProfile.setDeviceState(context, Main.getInstance().getShellProcessExecutor(), profile_data)) {
			notifyActiveProfile(context, profile_data.containsKey("immutable-name")?((Long)profile_data.get("immutable-name")).longValue():NO_ACTIVE_PROFILE, false);
	        ok = true;
		} else ok = false;
		return ok;
	}

	/**
	 * Manual activation; returns false when no stored profile has this identifier or the device
	 * state could not be set.
	 */
	public static synchronized boolean activateProfile(Context context, long immutable_name) {
		boolean activated = false;
		HashMap<String, Object> profile_data = UserDataPreferences.ProfilePreferences.get(immutable_name);
		if (profile_data != null) {
			activated = setDeviceState(context, profile_data);
			// Toasts appear only when the notifications setting selects toasts; other settings
			// just log.
			String notification_type = ApplicationPreferences.getPreferences(context).getString("notifications",
																							   ApplicationPreferences.NOTIFICATIONS_TYPE_DEFAULT);
			if (activated) {
				LogUtilities.show(MainService.class, String.format("Profile %d has been activated", immutable_name));
		    	if (notification_type.equals(ApplicationPreferences.SHOW_TOAST_NOTIFICATIONS)) {
		    		Toast.makeText(context, context.getString(R.string.profile_activated_due_to_user_request), Toast.LENGTH_LONG).show();
		    	}
			} else {
				LogUtilities.show(MainService.class, String.format("Profile %d can't be activated", immutable_name));
		    	if (notification_type.equals(ApplicationPreferences.SHOW_TOAST_NOTIFICATIONS)) {
		    		Toast.makeText(context, context.getString(R.string.cannot_activate_user_requested_profile), Toast.LENGTH_LONG).show();
		    	}
			}
		}
		return activated;
	}

    /**
     * Compares against the published "active-profile" key, which on-the-fly changes reset to none.
     */
    public static synchronized boolean isActive(Context context, long immutable_name) { return (ApplicationPreferences.getPreferences(context).getLong("active-profile",NO_ACTIVE_PROFILE) == immutable_name); }
    
    /**
     * Adds the time the previous profile was active to its running total, records the new one and
     * broadcasts it.
     */
    private static void notifyActiveProfile(Context context, long active_profile, boolean only_update_publish_active_profile) {
    	long last_active_profile =  ApplicationPreferences.getPreferences(context).getLong("active-profile",NO_ACTIVE_PROFILE);
    	if (last_active_profile != NO_ACTIVE_PROFILE) {
    	    long last_active_profile_activation_start = ApplicationPreferences.getPreferences(context).getLong("profile-activation-time",0);
    	    if (last_active_profile_activation_start != 0) {
    	    	// Example: profile 42 activated at T and replaced at T+90000 ms logs 90 seconds
    	    	// and adds 90000 to "profile-activation-time-42".
    	    	long last_active_profile_active_time = System.currentTimeMillis() - last_active_profile_activation_start;
    	    	LogUtilities.show(MainService.class, String.format("Last activated profile time is %d seconds", last_active_profile_active_time/1000));
    	    	String last_active_profile_active_time_key = String.format("%s%d", "profile-activation-time-", last_active_profile);
		    	ApplicationPreferences.putLong(context,last_active_profile_active_time_key,ApplicationPreferences.getPreferences(context).getLong(last_active_profile_active_time_key,0) + last_active_profile_active_time);
    	    }
    	}
        ApplicationPreferences.putLong(context,"active-profile",active_profile);
        // On-the-fly changes only publish the new value; the activation start and the internal
        // profile the automation compares against stay as they were.
        if (! only_update_publish_active_profile) {
            ApplicationPreferences.putLong(context,"profile-activation-time",System.currentTimeMillis());
            ApplicationPreferences.putLong(context,"internal-active-profile",active_profile);
        }
        context.sendBroadcast(new Intent(ACTION_ACTIVE_PROFILE_CHANGED).putExtra(EXTRA_ACTIVE_PROFILE,active_profile));
    }

    /**
     * Applies ad-hoc device values, toasts whether the shell accepted them, then publishes that no
     * profile is active, whatever the outcome.
     */
    public static void applyProfileOnTheFly(Context context, HashMap<String, Object> device_data) {
        Toast.makeText(context,HardwareProfile.setDeviceState(context, Main.getInstance().getShellProcessExecutor(), device_data)?
        		R.string.device_state_updated_by_user_request:
        		R.string.cannot_set_device_state, Toast.LENGTH_LONG).show();
        notifyActiveProfile(context, NO_ACTIVE_PROFILE, true);
    }

    /**
     * Serializes profile evaluation; every message code runs the same full evaluation.
     */
    private static class MainServiceHandler extends EnhancedHandler implements AlarmsReceiver.AlarmReceiverObserver {
    	private MainService iService = null;
    	MainServiceHandler() { super(); }
    	@Override
    	public synchronized void handleMessage(Message message) {
    		if (iService != null) {
        		// Values come from preferences written by the receiver, defaulting to 0 or false
        		// when never written.
        		SharedPreferences preferences = ApplicationPreferences.getPreferences(iService);
        		String active_app = null;
        		int max_priority_of_application_dependent_profile = PROFILE_HAS_NO_PRIORITY;
        		int battery_level = preferences.getInt("battery-level", 0);
        		int temperature = preferences.getInt("temperature-degrees", 0);
        		int plug_state = preferences.getInt("plug-state", 0);
        		boolean screen_on = preferences.getBoolean("screen-is-on", false);
        		boolean voice_call_started = preferences.getBoolean("in-call", false);
				UserProfile activeable_profile = null;
        		// Any pending app poll is cancelled; it is rescheduled below only if still needed.
        		AlarmsReceiver.cancel(iService,MainService.class.getName());
        		for (UserProfile profile : iService.iProfiles) {
        			if (profile.isActiveable(message.what,battery_level,temperature,screen_on,plug_state,voice_call_started)) {
        				// The foreground app is looked up lazily, once, and only when an
        				// app-dependent profile raises the highest such priority; a profile
        				// without priority never triggers the lookup.
        				if ((profile.hasAssociatedApplications()) && (profile.getPriority() > max_priority_of_application_dependent_profile)) {
            				max_priority_of_application_dependent_profile = profile.getPriority();
            				if (active_app == null) {
            					active_app = ProcessUtilities.getActiveApplicationPackageName(iService);
            					LogUtilities.show(this, String.format("%s is the active app package name", active_app));
            				}
        				}
        				// Strict comparison keeps the earlier profile on equal priority; profiles
        				// listing apps must also match the foreground app.
        				if (((activeable_profile == null) || (activeable_profile.getPriority() < profile.getPriority())) && (profile.isActiveableViaActiveApplication(active_app))) activeable_profile = profile;
        			}
        		}
				// The internal key holds what automation last applied, unaffected by on-the-fly
				// changes.
				long active_profile = ApplicationPreferences.getPreferences(iService).getLong("internal-active-profile",NO_ACTIVE_PROFILE);
				if (activeable_profile == null) {
					// With no candidate, the saved baseline is restored and a previously active
					// profile is reported as gone.
					if (UserDataPreferences.OtherPreferences.deviceStateExists()) setDeviceState(iService, UserDataPreferences.OtherPreferences.getDeviceState());
					if (active_profile != NO_ACTIVE_PROFILE) {
						LogUtilities.show(this, "Previously active profile has been deactivated");
				        notifyActiveProfile(iService, NO_ACTIVE_PROFILE, false);
					}
                } else if (activeable_profile.getImmutableName() != active_profile) {
                	// The first activation captures the current device state as baseline; later
                	// ones restore it before applying, so values a profile leaves unset go back to
                	// the baseline.
                	if (! UserDataPreferences.OtherPreferences.deviceStateExists()) UserDataPreferences.OtherPreferences.setDeviceState(HardwareProfile.getDeviceState(iService, Main.getInstance().getShellProcessExecutor()));
					else setDeviceState(iService, UserDataPreferences.OtherPreferences.getDeviceState());
					activeable_profile.activate(iService);
					// A lone default profile stays applied after the service stops, so nothing
					// more is evaluated.
					if (iService.iProfiles.size() == 1) {
						if (activeable_profile.isDefaultProfile()) {
							LogUtilities.show(this, "Stopping service due that only one defined profile and their type is default");
							iService.stopSelf();
						}
					}
				}
        		// An app dependent profile could win later, so the active app has to be polled again
        		if (((activeable_profile == null) && (max_priority_of_application_dependent_profile != PROFILE_HAS_NO_PRIORITY)) ||
        			((activeable_profile != null) && (max_priority_of_application_dependent_profile > activeable_profile.getPriority()))) {
        			// Example: winner priority 3 while an activeable app profile has priority 5
        			// gives 5 > 3, so a poll is scheduled.
        			LogUtilities.show(this, "I'm activating a timer in order to test active application due to a app dependent profile is activeable");
        			// The handler itself observes this alarm, so it comes back as
        			// ACTIVE_APP_CHANGED after the configured timeout.
        			AlarmsReceiver.schedule(iService,this,MainService.class.getName(),preferences.getLong("active-app-test-timeout", ApplicationPreferences.ACTIVE_APP_TEST_TIMEOUT_DEFAULT));
        		}
    		}
    	}
    	public synchronized void sendMessage(int message) {
    		// Drops messages before start-up and coalesces duplicates: a code already queued is
    		// not queued twice.
    		if ((iService != null) && (iService.iServiceStarted) && (! hasMessages(message))) sendEmptyMessage(message);
    	}
    	@Override
    	public void onAlarm() { sendMessage(ACTIVE_APP_CHANGED); }
    	public synchronized void assignService(MainService service) { iService = service; }
    	/**
    	 * Only the assigned instance can unassign, so an older service being destroyed cannot
    	 * detach a newer one.
    	 */
    	public synchronized void unassignService(MainService service) { if (iService == service) {
    		// Pending messages of the listed codes and the poll alarm are cleared before the
    		// reference is dropped.
    		removeMessages(new int[]{SERVICE_STARTED, PROFILES_CHANGED, BATTERY_STATUS_CHANGED, SCREEN_STATUS_CHANDED, VOICE_CALL_STATUS_CHANGED, ACTIVE_APP_CHANGED});
    		AlarmsReceiver.cancel(iService,MainService.class.getName());
    		iService = null;
    	}}
    }

    /**
     * Each handler stores the new value in preferences before posting its message, so the handler
     * reads current data.
     */
    private class MainServiceBroadcastReceiver extends EnhancedBroadcastReceiver {
    	public MainServiceBroadcastReceiver(Context context) { super(context); }
        private void onBatteryChanged(Context context, Intent intent) {
    		// All present extras go through one editor and a single commit, then one message
    		// follows.
    		SharedPreferences.Editor preferences_editor = ApplicationPreferences.getPreferences(context).edit();
        	if (intent.hasExtra(BatteryManager.EXTRA_LEVEL)) {
            	int battery_level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            	preferences_editor.putInt("battery-level", battery_level);
            	LogUtilities.show(this, "* Battery level: " + battery_level);
        	}
        	if (intent.hasExtra(BatteryManager.EXTRA_TEMPERATURE)) {
            	int battery_temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            	// The extra is in tenths of a degree
            	battery_temperature = battery_temperature / 10;
            	preferences_editor.putInt("temperature-degrees", battery_temperature);
            	LogUtilities.show(this, "* Battery temperature: " + battery_temperature);
        	}
        	if (intent.hasExtra(BatteryManager.EXTRA_PLUGGED)) {
            	int plug_state = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            	preferences_editor.putInt("plug-state", plug_state);
            	LogUtilities.show(this, "* Battery plug state: " + plug_state);
        	}
        	if (intent.hasExtra(BatteryManager.EXTRA_STATUS)) {
            	int battery_status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            	preferences_editor.putInt("battery-status", battery_status);
            	LogUtilities.show(this, "* Battery status: " + battery_status);
        	}
    		// commit writes synchronously, so values are stored before the handler message is
    		// posted.
    		preferences_editor.commit();
        	iHandler.sendMessage(BATTERY_STATUS_CHANGED);
        }
        private void onScreenStateChanged(Context context, boolean screen_on) {
        	ApplicationPreferences.putBoolean(context, "screen-is-on", screen_on);
        	LogUtilities.show(this, screen_on?"* Screen is on":"* Screen is off");
    		iHandler.sendMessage(SCREEN_STATUS_CHANDED);
        }
        private void onVoiceCallStatusChanged(Context context, boolean voice_call_started) {
        	ApplicationPreferences.putBoolean(context, "in-call", voice_call_started);
        	LogUtilities.show(this, voice_call_started?"* Voice call is on":"* Voice call in off");
    		iHandler.sendMessage(VOICE_CALL_STATUS_CHANGED);
 		}
        private void onStaticValuesLoaded(Context context, boolean started) {
            // A false "loaded" extra, also the default when it is absent, means an incompatible
            // device.
            if (! started) {
        		LogUtilities.show(this, "Can't execute service actions in a non compatible device");
            	stopSelf();
            } else if (! Main.getInstance().isRoot()) {
        		LogUtilities.show(this, "Can't execute service actions without get root permissions");
            	stopSelf();
            } else if (! iApplicationStarted) {
    			LogUtilities.show(this, "App is correctly initialized");
    			iApplicationStarted = true;
				onProStateChanged(context);
			}
        }
        /**
         * Also reached from the pro-state broadcast; the service starts only once both the app is
         * initialized and the demo has not expired.
         */
        private void onProStateChanged(Context context) {
            if (! iServiceStarted) {
            	if (! Main.isDemoVersionExpired(context)) iServiceStarted = iApplicationStarted;
                if (iServiceStarted) {
    				// A recorded boot time arms an alarm for the end of the first after-boot
    				// profile found.
    				if (ApplicationPreferences.getPreferences(getBaseContext()).getLong("boot-up-time",0) != 0) {
    					for (UserProfile profile : iProfiles) {
    						if (profile.getType().equals("after-boot")) {
    							// Subtype is minutes, e.g. 5 gives 300000 ms.
    							AlarmsReceiver.schedule(getBaseContext(),MainService.this,AFTER_BOOT_ALARM,((int)profile.getData().get("subtype"))*60000L);
    							break;
    						}
					}
    				}
                    // The first message posted after iServiceStarted is set, so the first
                    // evaluation actually runs.
                    iHandler.sendMessage(SERVICE_STARTED);
                }
            }
        }
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
    		LogUtilities.show(this, "Received event " + action);
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) onBatteryChanged(context,intent);
            else if (action.equals(Intent.ACTION_SCREEN_ON)) onScreenStateChanged(context,true);
            else if (action.equals(Intent.ACTION_SCREEN_OFF)) onScreenStateChanged(context,false);
			else if (action.equals(ACTION_PHONE_STATE)) onVoiceCallStatusChanged(context, (! intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_IDLE)));
            else if (action.equals(ACTION_STOP_SERVICE)) stopSelf();
			else if (action.equals(StaticValuesLoader.STATIC_VALUES_LOADED_ACTION)) onStaticValuesLoaded(context, intent.getBooleanExtra("loaded", false));
            else if (action.equals(InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED)) onProStateChanged(context);
        }
		public void enable() {
	    	// Actions listed here are the ones onReceive dispatches; battery changes also come
	    	// from the sticky query in getSystemInformation.
	    	enable(new String[]{Intent.ACTION_BATTERY_CHANGED, Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, ACTION_PHONE_STATE, ACTION_STOP_SERVICE,
	    						StaticValuesLoader.STATIC_VALUES_LOADED_ACTION, InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED});
		}
    }

    /**
     * Wraps one stored profile, caching the fields the handler needs and keeping the raw data for
     * subtype checks.
     */
    private class UserProfile {
    	private String iType;
    	private boolean iActiveable, iDisabled;
    	private final long iImmutableName;
    	private int iPriority;
    	private HashMap<String, Object> iProfileData;
    	private String[] iApplications;
    	UserProfile(HashMap<String, Object> profile_data) {
    		iProfileData = profile_data;
    		// The identifier is fixed at construction and used to refetch and match data later.
    		iImmutableName = (long)iProfileData.get("immutable-name");
    		_reload();
    	}
    	/**
    	 * Recomputes cached fields from iProfileData; called at construction and after each
    	 * successful reload.
    	 */
    	private void _reload() {
    		iType = (String)iProfileData.get("type");
    		iPriority = iProfileData.containsKey("priority")?((int)iProfileData.get("priority")):PROFILE_HAS_NO_PRIORITY;
    		// A profile counts as disabled only when "enabled" exists and is false.
    		iDisabled = (iProfileData.containsKey("enabled"))?(! (boolean)iProfileData.get("enabled")):false;
    		// Only the key's presence is checked, not its value.
    		iActiveable = (iProfileData.containsKey("activeable"));
	    	// Comma-separated package names; null means the profile is independent of the
	    	// foreground app.
	    	iApplications = (iProfileData.containsKey("active-applications"))?((String)iProfileData.get("active-applications")).split(","):null;
    	}
    	public void reload() {
			// A null result means the profile was deleted; marking it disabled makes
			// reloadProfiles remove it.
			iProfileData = UserDataPreferences.ProfilePreferences.get(((long)iProfileData.get("immutable-name")));
			if (iProfileData != null) _reload(); else iDisabled = true;
    	}
    	/**
    	 * Strictly below the threshold: subtype 20 matches level 15 but not level 20.
    	 */
    	private boolean isActivateableViaBatteryCharge(int battery_level) { return (((int)iProfileData.get("subtype")) > battery_level); }
    	/**
    	 * Strictly above: subtype 40 matches 41 degrees, not 40.
    	 */
    	private boolean isActivateableViaTemperature(int temperature) { return (((int)iProfileData.get("subtype")) < temperature); }
    	private boolean isActivateableViaScreenState(boolean screen_on) {
    		if (((String)iProfileData.get("subtype")).equals("on")) return screen_on;
    		else if (((String)iProfileData.get("subtype")).equals("off")) return (! screen_on);
    		return false;
    	}
    	/**
    	 * Only AC and USB are matched; any other plug value never activates.
    	 */
    	private boolean isActivateableViaConnectionState(int plug_state) {
    		if (((String)iProfileData.get("subtype")).equals("wall-charger")) return (plug_state == BatteryManager.BATTERY_PLUGGED_AC);
    		else if (((String)iProfileData.get("subtype")).equals("usb")) return (plug_state == BatteryManager.BATTERY_PLUGGED_USB);
    		return false;
    	}
    	private boolean isActivateableViaVoiceCallState(boolean voice_call_started) {
    		if (! ((String)iProfileData.get("subtype")).equals("in-progress")) return false;
			return voice_call_started;
 		}
		private boolean isActiveableViaTimeAfterBoot() {
			// Active until boot time plus subtype minutes; with no boot time stored (0) the window
			// is measured from the epoch and is already over.
			long change_time = ((int)iProfileData.get("subtype"))*60000L;
			return (ApplicationPreferences.getPreferences(getBaseContext()).getLong("boot-up-time",0) + change_time) > System.currentTimeMillis();
		}
    	public boolean isActiveable(int what, int battery_level, int temperature, boolean screen_on, int plug_state,
    								boolean voice_call_started) {
			// Disabled or non-activeable profiles never qualify; unknown types fall through to
			// false.
			if (iActiveable && (!iDisabled)) {
    			if (iType.equals("default")) return true;
    			else if (iType.equals("battery-less-than")) return isActivateableViaBatteryCharge(battery_level);
    			else if (iType.equals("temperature-higher-than")) return isActivateableViaTemperature(temperature);
    			else if (iType.equals("screen")) return isActivateableViaScreenState(screen_on);
    			else if (iType.equals("connected-to")) return isActivateableViaConnectionState(plug_state);
    			else if (iType.equals("voice-call")) return isActivateableViaVoiceCallState(voice_call_started);
				else if (iType.equals("after-boot")) return isActiveableViaTimeAfterBoot();
				else if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && (iType.equals("application"))) return true;
    		}
    		return false;
    	}
    	/**
    	 * Profiles without apps always pass; otherwise the foreground app must map to this
    	 * profile, e.g. with {b:[5,7]} and app b, profiles 5 and 7 pass.
    	 */
    	public boolean isActiveableViaActiveApplication(String active_app) {
    		return (iApplications != null)?
    				(iApplicationsMap.containsKey(active_app) && (iApplicationsMap.get(active_app).indexOf(getImmutableName()) >= 0)):
    				true;
    	}
    	public String[] getAssociatedApplications() { return iApplications; }
    	public boolean hasAssociatedApplications() { return (getAssociatedApplications() != null); }
    	public long getImmutableName() { return iImmutableName; }
    	public int getPriority() { return iPriority; }
    	public String getType() { return iType; }
    	public HashMap<String, Object> getData() { return iProfileData; }
		private void log(String message) {
			// Appends to the automation log file instead of only the normal log.
			LogUtilities.show(MainService.this.getBaseContext(), LOG_PATHNAME, true, MainService.class, String.format("%s: %s", TimeUtilities.getNowString(), message));
		}
    	/**
    	 * setDeviceState also records this profile as active; the title, lowercased, is used in
    	 * the log and messages.
    	 */
    	public void activate(Context context) {
			String notification_type = ApplicationPreferences.getPreferences(context).getString("notifications", ApplicationPreferences.NOTIFICATIONS_TYPE_DEFAULT);
			if (setDeviceState(context, iProfileData)) {
				String profile_description = ProfilesTabLoader.getProfileTitle(context, iProfileData).toLowerCase();
				log(String.format("Profile %d has been activated due to %s", getImmutableName(), profile_description));
				if (notification_type.equals(ApplicationPreferences.SHOW_TOAST_NOTIFICATIONS)) {
					Toast.makeText(context, context.getString(R.string.profile_automatically_activated, profile_description), Toast.LENGTH_LONG).show();
				} else if (notification_type.equals(ApplicationPreferences.SHOW_NOTIFICATIONS_IN_STATUS_BAR)) {
					// Tapping opens MainActivity; the second intent sends NotificationDispatcher
					// its NO_ACTION broadcast.
					NotificationUtilities.createNotification(context, NOTIFICATION_IDENTIFIER, R.string.app_name,
													context.getString(R.string.profile_automatically_activated, profile_description),
													0, R.drawable.stat_notify,
													PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT),
													PendingIntent.getBroadcast(context, 0, new Intent(context, NotificationDispatcher.class).setAction(NotificationDispatcher.NO_ACTION),
															PendingIntent.FLAG_UPDATE_CURRENT), true);
				}
			} else {
				log(String.format("Profile %d can't be activated", getImmutableName()));
				if (notification_type.equals(ApplicationPreferences.SHOW_TOAST_NOTIFICATIONS)) {
					Toast.makeText(context, context.getString(R.string.cannot_automatically_activate_profile), Toast.LENGTH_LONG).show();
				} else if (notification_type.equals(ApplicationPreferences.SHOW_NOTIFICATIONS_IN_STATUS_BAR)) {
					// Failure is reported through the same channel and identifier, replacing any
					// earlier activation notice.
					NotificationUtilities.createNotification(context, NOTIFICATION_IDENTIFIER, R.string.app_name,
													context.getString(R.string.cannot_automatically_activate_profile),
													0, R.drawable.stat_notify,
													PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT),
													PendingIntent.getBroadcast(context, 0, new Intent(context, NotificationDispatcher.class).setAction(NotificationDispatcher.NO_ACTION),
															PendingIntent.FLAG_UPDATE_CURRENT), true);
				}
			}
    	}
		public boolean isDefaultProfile() { return iType.equals("default"); }
		public boolean isDisabled() { return iDisabled; }
    }
}
