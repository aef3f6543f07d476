/*
 * Central store for the app's settings in the default shared preferences: key names, the string
 * codes kept under some keys, defaults loaded from resources, and a versioned upgrade of older
 * stored settings. initialize must run before any *_DEFAULT field is read, because those fields
 * are plain statics filled only there, and it ends by applying the stored theme. The put and
 * remove helpers each commit one key synchronously, and getBackupsFolder picks and stores the
 * backups path the first time it is asked. The nested ThemePreferences keeps the index of the
 * theme it last applied, so callers can tell when the stored choice has changed.
 */
package com.briravex.cputweaks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.NumberUtilities;

import java.io.File;

public class ApplicationPreferences {
	
	/**
	 * Holds the float schema version that initialize writes; comparing it with VERSION_VALUE
	 * decides whether the upgrade steps run.
	 */
	private static final String VERSION_KEY = "version";

	public static final String APPLICATION_THEME_KEY = "theme";
	public static final String DEFAULT_TAB_KEY = "default_tab";
	public static final String CANCEL_STARTUP_KEY = "cancel_startup";
	public static final String LAST_LICENSE_VERIFICATION_TIME = "last-license-verification-time";
	public static final String BACKUPS_FOLDER_KEY = "backups-folder";
	public static final String ACTIVE_GENERAL_PREFERENCES_ON_BOOT_KEY = "active-general-preferences-on-boot";
	public static final String SERVICE_ENABLED_KEY = "service-enabled";
	public static final String NOTIFICATIONS_TYPE_KEY = "notifications";
	public static final String ACTIVE_PROFILE_KEY = "active-profile";
	public static final String INTERNAL_ACTIVE_PROFILE_KEY = "internal-active-profile";
	public static final String SCREEN_IS_ON_KEY = "screen-is-on";
	public static final String PLUG_STATE_KEY = "plug-state";
	public static final String LAST_ACTIVE_TAB_KEY = "last-active-tab";
	public static final String VOICE_CALL_STARTED_KEY = "in-call";
	public static final String USER_AS_UPDATED_PROFILES_KEY = "user-as-updated-profiles";
	public static final String COOKED_ROM_PROFILES_VERSION_KEY = "cooked-rom-profiles-version";
	public static final String SHOW_SPEED_GRAPHS_KEY = "show-graphs";
	public static final String ACTIVE_APP_TEST_TIMEOUT_KEY = "active-app-test-timeout";
	public static final String STATISTICS_CAPTURE_START_KEY = "statistics-capture-start";
	public static final String STATISTICS_CAPTURE_END_KEY = "statistics-capture-end";
	public static final String STATISTICS_INTERVAL_KEY = "statistics-interval";
	public static final String SUBTITLES_TEXT_COLOR_KEY = "subtitles_text_color";
	public static final String SUBTITLES_BACKGROUND_COLOR_KEY = "subtitles_background_color";
	public static final String DONT_SHOW_GOVERNORS_DISCLAIMER_DIALOG_KEY = "hide-governors-disclaimer-dialog";
	public static final String DONT_SHOW_RESPONSABILITY_DISCHARGE_DIALOG_KEY = "hide-discharge-dialog";
	public static final String DONT_SHOW_NO_ROOT_RECEIVED_DIALOG_KEY = "hide-no-root-received-dialog";
	public static final String DONT_SHOW_LOSSED_STATISTICS_DIALOG_KEY = "hide-lossed-statistics-dialog";
	public static final String DONT_SHOW_CAPTURE_STATISTICS_HELP_DIALOG_KEY = "hide-capture-statistics-help-dialog";
	public static final String DONT_SHOW_PROFILES_ACTIVATION_REMINDER_DIALOG_KEY = "hide-show-profiles-activation-reminder-dialog";
	public static final String DONT_SHOW_GPU_MIN_MAX_SPEEDS_AVAILABILITY_DIALOG_KEY = "hide-gpu-min-max-speed-limitations";
	public static final String DONT_SHOW_CHARGER_VOLTAGES_DISCLAIMER_DIALOG_KEY = "hide-chargers-voltages-disclaimer-dialog";
	public static final String DONT_SHOW_DEMO_VERSION_EXPIRED_DIALOG_KEY = "hide-demo-version-expired-dialog";
	public static final String DONT_SHOW_PRESERVE_DEVICE_STATE_CONFIRMATION_DIALOG_KEY = "hide-preserve-device-state-dialog";
	public static final String DONT_SHOW_SEND_TO_DEVELOPER_LOG_CONFIRMATION_DIALOG_KEY = "hide-send-to-developer-confirmation-dialog";
	public static final String DONT_SHOW_SET_DEVICE_STATE_ON_THE_FLY_DISCLAIMER_DIALOG_KEY = "hide-set-device-state-on-the-fly-disclaimer-dialog";
	public static final String PROFILE_ACTIVATION_TIME_PREFIX = "profile-activation-time-";
	public static final String PROFILE_ACTIVATION_TIME_KEY = "profile-activation-time";
	public static final String FREQUENCIES_BEFORE_CLEAR_KEY = "frequencies-before-clear-";
	public static final String SLEEP_TIME_BEFORE_CLEAR_KEY = "sleep-time-before-clear";
	public static final String ENABLE_LOG_KEY = "enable_log";
	public static final String HANDBOOK_VERSION_COPIED_TO_SDCARD_KEY = "handbook-copied-version";
	public static final String HANDBOOK_VERSION_COPIED_IN_THIS_EXECUTION_KEY = "handbook-copied-now";
	public static final String PRO_VERSION_KEY = "pro-key";
	public static final String PRO_VERSION_IS_UNLOCKED_KEY = "pro-unlocked";
	public static final String PRO_VERSION_ACCOUNT_KEY = "pro-account";
	public static final String ENABLE_INITD_SCRIPTS_KEY = "enable_initd_scripts_folder";
	public static final String INITD_SCRIPTS_FOLDER_KEY = "initd_scripts_folder";
	public static final String STATUS_BAR_SHORTCUT_KEY = "add-status-bar-shortcut";
	/**
	 * Codes stored as strings under NOTIFICATIONS_TYPE_KEY; the upgrade from the oldest version
	 * writes only "0" or "2".
	 */
	public static final String SHOW_NOTIFICATIONS_IN_STATUS_BAR = "1";
	public static final String SHOW_TOAST_NOTIFICATIONS = "0";
	public static final String NO_NOTIFICATIONS = "2";
	/**
	 * Stored under APPLICATION_THEME_KEY and parsed as an index into the themes array in
	 * ThemePreferences.setTheme, so "0" picks ApplicationTheme and "1" picks ApplicationThemeDark.
	 */
	public static final String THEME_LIGHT = "0";
	public static final String THEME_DARK = "1";
	public static final String KERNEL_SIGNATURE_KEY = "kernel-signature";
	public static final String KERNEL_UPDATED_KEY = "kernel-updated";
	public static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/developer?id=Example+Developer";
	public static final String PLAY_STORE_APP_LINK = "https://play.google.com/store/apps/details?id=com.example.cputweaks";
	public static final String MAX_USER_DEFINED_GPU_FREQUENCY = "max-user-defined-gpu-frequency";
	public static final String MIN_CALCULATED_GPU_VOLTAGE = "min-calculated-gpu-voltage";
	public static final String MAX_CALCULATED_GPU_VOLTAGE = "max-calculated-gpu-voltage";
	public static final String MAX_CALCULATED_GPU_FREQUENCY = "max-calculated-gpu-frequency";
	public static final String APPLY_VOLTAGES_BEFORE_FREQUENCIES_KEY = "voltages-application-mode";
	
	public static final String BATTERY_STATUS_KEY = "battery-status";
	public static final String BATTERY_LEVEL_KEY = "battery-level";
	public static final String TEMPERATURE_DEGREES_KEY = "temperature-degrees";
	public static final String DEVICE_BOOT_UP_TIME_KEY = "boot-up-time";
	public static final String DEVICE_ID_KEY = "device-id";
	public static final String DEVICE_ID_TESTED_KEY = "device-id-tested";
	public static final String AFTER_BOOT_INITIALIZATION_DELAY_KEY = "timeout-after-boot";
	
	/**
	 * Not final: these stay at Java defaults (false, null, 0) until initialize reads them from
	 * resources, and every call to initialize reloads them.
	 */
	public static boolean CANCEL_STARTUP_DEFAULT;
	public static String DEFAULT_TAB_DEFAULT;
	public static String APPLICATION_THEME_DEFAULT;
	public static boolean ENABLE_LOG_DEFAULT;
	public static boolean ENABLE_LOG_DEFAULT_FIRST_TIME;
	public static String NOTIFICATIONS_TYPE_DEFAULT;
	public static boolean SHOW_SPEED_GRAPHS_DEFAULT;
	public static int ACTIVE_APP_TEST_TIMEOUT_DEFAULT;
	public static long STATISTICS_INTERVAL_DEFAULT;
	public static int SUBTITLES_TEXT_COLOR_DEFAULT;
	public static int SUBTITLES_BACKGROUND_LIGHT_COLOR_DEFAULT;
	public static int SUBTITLES_BACKGROUND_DARK_COLOR_DEFAULT;
	public static String INITD_SCRIPTS_FOLDER_DEFAULT;
	public static boolean ENABLE_INITD_SCRIPTS_DEFAULT;
	public static int AFTER_BOOT_INITIALIZATION_DELAY_DEFAULT;
	public static float HANDBOOK_LAST_VERSION;
	public static boolean STATUS_BAR_SHORTCUT_DEFAULT;
	public static boolean APPLY_VOLTAGES_BEFORE_FREQUENCIES_DEFAULT;
	
	/**
	 * The leading slash gives a doubled slash after the "%s/%s" join; java.io.File normalizes it
	 * away, so a probe path built through File reads like /mnt/extSdCard/CpuProfiles.
	 */
	private static final String BACKUP_PROFILES_FOLDER = "/CpuProfiles";
	
	/**
	 * Raising this makes initialize run upgrade on existing installs with the lower stored value,
	 * then store the new value.
	 */
	private static final float VERSION_VALUE = 4.1f;
	
	/**
	 * Steps are cumulative: each applies when the stored version is at or below its threshold, so
	 * a store at 1.0 runs all three and one at 2.0 runs the last two. The editor is returned
	 * uncommitted so the caller can add the new version and commit everything at once, which is
	 * why the lint warning is suppressed.
	 */
	@SuppressLint("CommitPrefEdits")
	private static Editor upgrade(SharedPreferences preferences, float previous_version) {
		Editor preferences_editor = preferences.edit();
		if (previous_version <= 1f) {
			// Reading from preferences still sees the old value even after the editor's remove,
			// because editor changes apply only on commit; true maps to "0" (toast) and false to
			// "2" (none), never to "1".
			boolean show_toast_notifications = preferences.getBoolean("show_toasts", true);
			preferences_editor.remove("show_toasts");
			preferences_editor.putString(NOTIFICATIONS_TYPE_KEY, show_toast_notifications ? SHOW_TOAST_NOTIFICATIONS : NO_NOTIFICATIONS);
			// Copies the old start-on-boot flag into the service flag; the old key itself is left
			// in place.
			preferences_editor.putBoolean(SERVICE_ENABLED_KEY, preferences.getBoolean("start_on_boot", false));
		}
		if (previous_version <= 2f) {
			preferences_editor.putBoolean(USER_AS_UPDATED_PROFILES_KEY, true);
		}
		// Strictly less than, so a store already at 4.1 skips this removal.
		if (previous_version < 4.1f) {
			preferences_editor.remove("cookies-consent-obtained");
		}
		return preferences_editor;
	}
	
	public static void initialize(Context context) {
		// A missing version key reads as the current version, so a fresh install runs no upgrade
		// step but gets the version written, so a later bump runs the newer upgrade steps.
		float previous_version = getPreferences(context).getFloat(VERSION_KEY, VERSION_VALUE);
		// The contains test catches a fresh install, where the float read above returned
		// VERSION_VALUE as its default and the first test alone would be false.
		if ((previous_version < VERSION_VALUE) || (! getPreferences(context).contains(VERSION_KEY))) {
			SharedPreferences preferences = getPreferences(context);
			Editor preferences_editor = upgrade(preferences, previous_version);
			if (preferences_editor == null) preferences_editor = preferences.edit();
			preferences_editor.putFloat(VERSION_KEY, VERSION_VALUE);
			// Synchronous commit, so the migrated keys and the new version are on disk together
			// before any default or theme is read below.
			preferences_editor.commit();
		}
		CANCEL_STARTUP_DEFAULT = Boolean.parseBoolean(context.getString(R.string.cancel_startup_default));
		DEFAULT_TAB_DEFAULT = context.getString(R.string.default_tab_default);
		APPLICATION_THEME_DEFAULT = context.getString(R.string.theme_default);
		ENABLE_LOG_DEFAULT_FIRST_TIME = Boolean.parseBoolean(context.getString(R.string.enable_log_default_first_time));
		ENABLE_LOG_DEFAULT = Boolean.parseBoolean(context.getString(R.string.enable_log_default));
		NOTIFICATIONS_TYPE_DEFAULT = context.getString(R.string.notifications_default);
		SHOW_SPEED_GRAPHS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.show_graphs_default));
		ACTIVE_APP_TEST_TIMEOUT_DEFAULT = context.getResources().getInteger(R.integer.active_app_test_timeout_default);
		// The integer resource is widened to long for the interval field.
		STATISTICS_INTERVAL_DEFAULT = context.getResources().getInteger(R.integer.statistics_interval_default);
		SUBTITLES_TEXT_COLOR_DEFAULT = context.getResources().getInteger(R.integer.subtitles_text_color_default);
		SUBTITLES_BACKGROUND_LIGHT_COLOR_DEFAULT = context.getResources().getInteger(R.integer.subtitles_background_color_light_default);
		SUBTITLES_BACKGROUND_DARK_COLOR_DEFAULT = context.getResources().getInteger(R.integer.subtitles_background_color_dark_default);
		APPLY_VOLTAGES_BEFORE_FREQUENCIES_DEFAULT = Boolean.parseBoolean(context.getString(R.string.voltages_application_mode_default));
		ENABLE_INITD_SCRIPTS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.enable_initd_scripts_folder_default));
		INITD_SCRIPTS_FOLDER_DEFAULT = context.getString(R.string.initd_scripts_folder_default);
		AFTER_BOOT_INITIALIZATION_DELAY_DEFAULT = NumberUtilities.parseInt(context.getString(R.string.timeout_after_boot_default));
		HANDBOOK_LAST_VERSION = NumberUtilities.parseFloat(context.getString(R.string.handbook_version));
		STATUS_BAR_SHORTCUT_DEFAULT = Boolean.parseBoolean(context.getString(R.string.add_status_bar_shortcut_default));
		// Runs last because setTheme falls back to APPLICATION_THEME_DEFAULT, which is only set a
		// few lines above.
		ThemePreferences.setTheme(context);		
	}

	/**
	 * Every helper in this class goes through this one default store, so a key written by one is
	 * visible to all the others.
	 */
	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Each put helper opens its own editor and commits one key synchronously, blocking the calling
	 * thread until the write is done; batching several keys needs getPreferences(context).edit()
	 * directly.
	 */
	public static void putBoolean(Context context, String key, boolean value) {
		Editor preferences_editor = getPreferences(context).edit();
		preferences_editor.putBoolean(key, value);
		preferences_editor.commit();
	}
	
	public static void putFloat(Context context, String key, float value) {
		Editor preferences_editor = getPreferences(context).edit();
		preferences_editor.putFloat(key, value);
		preferences_editor.commit();
	}
	
	public static void putInteger(Context context, String key, int value) {
		Editor preferences_editor = getPreferences(context).edit();
		preferences_editor.putInt(key, value);
		preferences_editor.commit();
	}

	public static void putLong(Context context, String key, long value) {
		Editor preferences_editor = getPreferences(context).edit();
		preferences_editor.putLong(key, value);
		preferences_editor.commit();
	}
	
	public static void putString(Context context, String key, String value) {
		Editor preferences_editor = getPreferences(context).edit();
		preferences_editor.putString(key, value);
		preferences_editor.commit();
	}
	
	public static boolean hasKey(Context context, String key) {
		return getPreferences(context).contains(key);
	}
	
	/**
	 * Removing a key that is not present leaves the store unchanged.
	 */
	public static void removeKey(Context context, String key) {
		Editor preferences_editor = getPreferences(context).edit();
		preferences_editor.remove(key);
		preferences_editor.commit();
	}
	
	/**
	 * The first call probes the two removable-card mounts in order and stores the first where the
	 * CpuProfiles subfolder exists or can be created; if neither works it stores the path under
	 * primary external storage without creating it. Later calls return the stored path unchanged,
	 * even if that folder has since gone.
	 */
	public static String getBackupsFolder(Context context) {
		if (! hasKey(context, BACKUPS_FOLDER_KEY)) {
			String[] possible_folders = new String[] { "/mnt/extSdCard", "/mnt/external_sd" };
			boolean found = false;
			for (String possible_folder : possible_folders) {
				File folder = new File(possible_folder);
				if (folder.exists() && folder.isDirectory()) {
					File backups_folder = new File(String.format("%s/%s", possible_folder, BACKUP_PROFILES_FOLDER));
					// The mkdirs result is not used: it is false when the folder already exists,
					// so success is judged by the exists and isDirectory checks that follow.
					backups_folder.mkdirs();
					if (backups_folder.exists() && backups_folder.isDirectory()) {
						putString(context, BACKUPS_FOLDER_KEY, backups_folder.getPath());
						found = true;
						break;
					}
				}
			}
			if (! found) {
				putString(context, BACKUPS_FOLDER_KEY, String.format("%s/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), BACKUP_PROFILES_FOLDER));
			}
		}
		// The default here repeats the fallback path built above and is read only when the key is
		// absent.
		String backups_folder = getPreferences(context).getString(BACKUPS_FOLDER_KEY, String.format("%s/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), BACKUP_PROFILES_FOLDER));
		LogUtilities.show(ApplicationPreferences.class, "Backups folder is: " + backups_folder);
		return backups_folder;
	}
	
	/**
	 * Applies the stored theme to a context and remembers which index it applied, so
	 * isThemeUpdated can compare it with the current stored value.
	 */
	public static class ThemePreferences {
		
        /**
         * Minus one until setTheme first runs, so it differs from the stored indexes 0 and 1.
         */
        private static int iLastActiveThemeIndex = - 1;
        
        /**
         * Passing this to setTheme(Activity, int) applies only the theme; Android never uses 0 as
         * a resource id, so no real layout is confused with it.
         */
        public static final int NO_LAYOUT = 0;

		private static void setTheme(Context context) {
            // Array order must match THEME_LIGHT "0" and THEME_DARK "1", since the parsed stored
            // value indexes it directly.
            final int[] themes = { R.style.ApplicationTheme, R.style.ApplicationThemeDark };
            iLastActiveThemeIndex = NumberUtilities.parseInt(ApplicationPreferences.getPreferences(context).getString(ApplicationPreferences.APPLICATION_THEME_KEY, ApplicationPreferences.APPLICATION_THEME_DEFAULT));
            // Clamps indexes past the end to the light theme, so a stored "2" applies index 0 and
            // records 0.
            if (iLastActiveThemeIndex >= themes.length) iLastActiveThemeIndex = 0;
            context.setTheme(themes[iLastActiveThemeIndex]);
		}
		
		/**
		 * The theme is applied before setContentView so that views inflated from the layout use
		 * it; Android ignores a theme set after the views are inflated.
		 */
		public static void setTheme(Activity activity, int layout) {
			setTheme(activity);
            if (layout != NO_LAYOUT) activity.setContentView(layout);
		}
		
        /**
         * True when the stored choice differs from the index last applied, for example after the
         * user picks "1" while "0" is active, so the caller knows to reapply the theme.
         */
        public static boolean isThemeUpdated(Context context) {
            return NumberUtilities.parseInt(ApplicationPreferences.getPreferences(context).getString(ApplicationPreferences.APPLICATION_THEME_KEY, ApplicationPreferences.APPLICATION_THEME_DEFAULT)) != iLastActiveThemeIndex;
        }

        /**
         * Returns the resource id that the theme assigns to the attribute, following references
         * because resolveRefs is true; when the theme does not define the attribute, the attribute
         * id itself comes back unchanged.
         */
        public static int getResourceFromTheme(Context context, int attribute) {
            TypedValue value = new TypedValue();
            if (context.getTheme().resolveAttribute(attribute, value, true)) attribute = value.resourceId;
            return attribute;
        }
	}
}
