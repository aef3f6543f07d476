/*
 * Application singleton that sets up logging, preferences and user profile data at startup, and
 * decides whether the pro version is unlocked. The unlock can come from a promo key checked
 * against the device's Google accounts, a coupon, or an in-app purchase, and a positive check is
 * trusted for a day. A shell process and an in-app purchase observer are shared by reference
 * counting: they exist only while at least one referrer is registered. Every method that needs
 * them returns false or null when none is registered.
 */
package com.briravex.cputweaks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.indieyard.IndieYardClient;
import com.briravex.cputweaks.ui.PreferencesActivity;
import com.briravex.cputweaks.ui.tasks.StaticValuesLoader;
import com.briravex.dialogs.ApplicationsSelectionDialog;
import com.briravex.utilities.Cryptographic;
import com.briravex.utilities.FileUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.NumberUtilities;
import com.briravex.utilities.RSA;
import com.briravex.utilities.ShellProcess;
import com.briravex.utilities.TimeUtilities;

import java.io.File;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

public class Main extends Application implements SharedPreferences.OnSharedPreferenceChangeListener, UserDataPreferences.UserDataChangedObserver {
	private static final String TAG = "CPUTweaks";
    /**
     * One day in milliseconds (86,400,000); a successful licence check is not repeated within this
     * span.
     */
    private static final long LICENSE_VERIFICATION_TIMEOUT = 1 * 24 * 3600 * 1000;
	public static final long DEMO_VERSION_LIMIT_DAYS = 14;
    public static final boolean REALLY_TEST_DEMO_VERSION_DAYS = false;
	
    /**
     * Checks a stored promo key against the Google accounts on the device, caching the answer
     * until clear() reloads the accounts.
     */
    private class PromoCodeVerifier {
    	public static final String ACCOUNT_TYPE_GOOGLE = "com.google";
    	private boolean iVerified, iRegistered;
    	private final List<String> iAccounts = new ArrayList<String>();
    	
    	private PromoCodeVerifier() {
        	iVerified = false;
    	}
    	
    	/**
    	 * Keeps only accounts of the Google type, so a promo key can match only one of those
    	 * account names.
    	 */
    	private void loadAccountsData() {
    		Account list[] = AccountManager.get(getBaseContext()).getAccounts();
    		iAccounts.clear();
    		for (Account account : list)
    			if (account.type.equals(ACCOUNT_TYPE_GOOGLE))
    				iAccounts.add(account.name);
    	}
    	
    	/**
    	 * The key is read from the raw resource on every call; returns null for a null key or any
    	 * failure in reading or decryption.
    	 */
    	private String decodeKey(String key) {
    		if (key != null)
    			try {
    				PrivateKey myPrivateKey = RSA.readPrivateKeyFromFile(getResources().openRawResource(R.raw.promo_codes_key));
            		return RSA.rsaDecrypt(myPrivateKey, key.trim());
    			} catch (Exception e) {
    				LogUtilities.show(this, e);
    			}
    		return null;
    	}

    	/**
    	 * The decrypted key must have three comma-separated fields: this package name or "*", the
    	 * chosen account, and a timestamp. It registers only when that timestamp is 0 or earlier
    	 * than now. The result is computed once and reused until clear() resets iVerified.
    	 */
    	public boolean isRegistered() {
    		if (iVerified == false) {
    			iVerified = true;
    			iRegistered = false;
    			String key, account = ApplicationPreferences.getPreferences(getBaseContext()).getString("pro-account", "");
    			if (account != null)
    				if (iAccounts.contains(account)) {
    					key = decodeKey(ApplicationPreferences.getPreferences(getBaseContext()).getString("pro-key", null));
    					if (key != null) {
    						String tmp[] = key.split(",");
    						if ((tmp.length == 3) && (tmp[0].equals(getPackageName()) || tmp[0].equals("*")) && (tmp[1].equals(account))) {
    							// A non-numeric third field throws here, and the exception is not
    							// caught inside this method.
    							long time = Long.parseLong(tmp[2]);
    							if ((time == 0) || (time < System.currentTimeMillis())) iRegistered = true;
    						}
    					}
    				}
    		}
    		return iRegistered;
    	}
    	
    	/**
    	 * Reloads accounts first so that the next isRegistered() checks against the current
    	 * account list.
    	 */
    	public void clear() {
    		loadAccountsData();
    		iVerified = false;
    	}
    	
    	public String[] getAccounts() {
    		return iAccounts.toArray(new String[iAccounts.size()]);
    	}
    }

	private PromoCodeVerifier iPromoCodeVerifier;
	
	private static Main iInstance = null;

	public void onCreate() {
		super.onCreate();
		// Set before anything else so getInstance() works for code reached during initialisation.
		iInstance = this;
        iPromoCodeVerifier = new PromoCodeVerifier();
        iPromoCodeVerifier.loadAccountsData();
        iGlobalObjectReference = null;
        // Must exist before any referrer registers; the shared objects themselves are created
        // lazily.
        iGlobalObjectReferrers = new ArrayList<Object>();
        initializeIndieYardClient();
		initialize();
		LogUtilities.show(this, "Class created");
	}

	public void onTerminate() {
		iInstance = null;
		LogUtilities.show(this, "Class terminated");
		super.onTerminate();
	}

	private void initializeIndieYardClient() {
		try {
			IndieYardClient.initialize(getApplicationContext(), "YOUR_INDIEYARD_APP_ID", "YOUR_INDIEYARD_APP_SECRET");
        } catch (Exception e) {
        	LogUtilities.show(this, e);
        }
	}
	
    private static final String COOKED_ROM_PROFILE_SETTINGS_VERSION_FILE = "/system/etc/cpu_profile_settings.version";
    private static final String COOKED_ROM_PROFILE_SETTINGS_FILE = "/system/etc/cpu_profile_settings.xml";

    /**
     * Copies the ROM-supplied profile settings over the user's file, but only while the user has
     * not edited profiles and the ROM version is newer. The stored version defaults to -1 and a
     * missing version file gives 0, so with no version file an existing XML is copied once and 0
     * is stored, after which 0 < 0 stops further copies. A version file containing "3\n" is
     * stripped to "3", giving 3.
     */
    private void readProfilesFromCookedRom() {
		if (ApplicationPreferences.getPreferences(this).getBoolean("user-as-updated-profiles", false) == false) {
			int current = ApplicationPreferences.getPreferences(this).getInt("cooked-rom-profiles-version", -1);
			int latest = 0;
			String version_text = FileUtilities.readFromTextFile(COOKED_ROM_PROFILE_SETTINGS_VERSION_FILE);
			if (version_text != null) {
				version_text = version_text.replaceAll("[\n\r\t ]+", "");
				if (version_text.length() > 0) latest = NumberUtilities.parseIntEx(version_text, 0);
			}
			if (current < latest) {
				File file = new File(COOKED_ROM_PROFILE_SETTINGS_FILE);
				if (file.exists())
					if (FileUtilities.copy(file, UserDataPreferences.getSettingsPathname(this))) {
						LogUtilities.show(this, String.format("Profile settings file updated with cooked ROM settings (version %d)", latest));
						ApplicationPreferences.putInteger(this, "cooked-rom-profiles-version", latest);
					}
			}
		}    	
    }
    
	private void initialize() {
		LogUtilities.setTag(TAG);
		LogUtilities.show(this, String.format("Starting application execution (app version is %s, android sdk number is %d)", getString(R.string.app_version), Build.VERSION.SDK_INT));
		ApplicationPreferences.initialize(this);
		// The log mode for this run comes from the stored value, and the stored value is then
		// reset to the default for the next run.
		boolean enable_log = ApplicationPreferences.getPreferences(this).getBoolean("enable_log", ApplicationPreferences.ENABLE_LOG_DEFAULT_FIRST_TIME);
		ApplicationPreferences.putBoolean(this, "enable_log", ApplicationPreferences.ENABLE_LOG_DEFAULT);
		LogUtilities.setLogMode(enable_log ? 99 : 1);
		// Registered after the put above, so that write does not trigger
		// onSharedPreferenceChanged.
		ApplicationPreferences.getPreferences(this).registerOnSharedPreferenceChangeListener(this);
        // Runs before UserDataPreferences.initialize, so a copied settings file is already in
        // place when user data is set up.
        readProfilesFromCookedRom();
		UserDataPreferences.initialize(this);
		UserDataPreferences.Observers.addObserver(this, UserDataPreferences.Observers.PROFILES_CHANGED);
		ApplicationsSelectionDialog.clearCache();
		LogUtilities.show(this, "Initialization ended");
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("enable_log")) LogUtilities.setLogMode(sharedPreferences.getBoolean("enable_log", ApplicationPreferences.ENABLE_LOG_DEFAULT) ? 99 : 1);
	}

	/**
	 * Starts the main service only if all of these hold: profiles changed, the auto-start service
	 * is not running, at least one profile exists, and the service is enabled in preferences.
	 */
	public void onUserDataChanged(int type_flags) {
		if (((type_flags & UserDataPreferences.Observers.PROFILES_CHANGED) != 0) && (AutoStartService.isRunning(this) == false))
			if (UserDataPreferences.ProfilePreferences.isEmpty() == false)
                if (ApplicationPreferences.getPreferences(this).getBoolean("service-enabled", false) == true) MainService.startService(this);
	}
	
	/**
	 * Always reports the alarm as handled, even when the action is not the main service's name.
	 */
	public static boolean onUnknownAlarm(Context context, String action) {
		if (MainService.class.getName().equals(action)) MainService.startService(context);
		return true;
	}
	
	private List<Object> iGlobalObjectReferrers;
	
	/**
	 * Holds the objects shared by all referrers; they are created together and disconnected
	 * together.
	 */
	private class GlobalObjectReferences {
		public final ShellProcess shellProcess;
		public final InAppPurchaseObserver inAppPurchaseObserver;
		
		GlobalObjectReferences(Context context) {
			shellProcess = new ShellProcess(context, ShellProcess.RootMode.ROOT_PREFERRED);
			inAppPurchaseObserver = new InAppPurchaseObserver(context);
			LogUtilities.show(this, "Class created");
		}
		
		public void terminate() {
			try {
				if (shellProcess != null) shellProcess.disconnect();
				if (inAppPurchaseObserver != null) inAppPurchaseObserver.disconnect();
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
			LogUtilities.show(this, "Class terminated");
		}
	}
	
	private GlobalObjectReferences iGlobalObjectReference;
	
	/**
	 * A referrer that is already registered is ignored. The first registration creates the shared
	 * objects.
	 */
	public synchronized void registerGlobalObjectsReferrer(Object object) {
		if (iGlobalObjectReferrers.contains(object) == false) {
			iGlobalObjectReferrers.add(object);
			if (iGlobalObjectReference == null) iGlobalObjectReference = new GlobalObjectReferences(this);
		}
	}

	/**
	 * Returns true when no shared objects remain. That includes the case where the object was
	 * never registered and nothing else is registered either.
	 */
	public synchronized boolean unregisterGlobalObjectsReferrer(Object object) {
		if (iGlobalObjectReferrers.remove(object))
			if (iGlobalObjectReferrers.isEmpty()) {
				iGlobalObjectReference.terminate();
				iGlobalObjectReference = null;
			}
		return (iGlobalObjectReference == null);
	}
	
	/**
	 * When the pro feature is unlocked, the stored device id is decrypted and compared with this
	 * device's identifier only once. The flag set here skips the comparison from then on. A
	 * mismatch, or any exception, clears the stored device id and feature key and returns false.
	 */
	private boolean hasValidCoupon() {
		try {
            if (IndieYardClient.getInstance().isFeatureUnlocked(getPackageName() + ".pro") == true) {
            	if (ApplicationPreferences.getPreferences(this).getBoolean("device-id-tested", false) == false)
    	            if (Cryptographic.decrypt(getPackageName(),ApplicationPreferences.getPreferences(this).getString("device-id", "")).equals(PreferencesActivity.getDeviceIdentifier(this)) == false)
    	        		throw new Exception(String.format("%s: User has a invalid coupon", TAG));
    	            else {
    	        		LogUtilities.show(this, String.format("%s: User has a valid coupon", TAG));
    	        		ApplicationPreferences.putBoolean(this, "device-id-tested", true);
    	            }
        		return true;
            }
		} catch (Exception e) {
			LogUtilities.show(this, e);
			this.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE).edit().remove("device_id").commit();
			this.getSharedPreferences("ai_feature_key", Context.MODE_PRIVATE).edit().remove(getPackageName() + ".pro").commit();
		}
		return false;
	}

	/**
	 * The stored time defaults to 0, so the first call always checks. A success within the last
	 * day returns true without checking. A registered promo key returns true without updating the
	 * time. Otherwise a coupon or a purchase refreshes the time, and failure removes it so the
	 * next call checks again.
	 */
	public synchronized boolean hasPayedFor() {
		long last_verification = ApplicationPreferences.getPreferences(this).getLong("last-license-verification-time", 0), now = System.currentTimeMillis();
		if (((last_verification + LICENSE_VERIFICATION_TIMEOUT) < now) && (iPromoCodeVerifier.isRegistered() == false))
			if (hasValidCoupon()) ApplicationPreferences.putLong(this, "last-license-verification-time", now);
			else if ((iGlobalObjectReference != null) && (iGlobalObjectReference.inAppPurchaseObserver.hasPayedFor())) ApplicationPreferences.putLong(this, "last-license-verification-time", now);
			else {
				ApplicationPreferences.removeKey(this, "last-license-verification-time");
				return false;
			}
		return true;
	}

	public void clearRegistrationData() {
		iPromoCodeVerifier.clear();
	}
	
	public String[] getRegistrationAvailableAccounts() {
		return iPromoCodeVerifier.getAccounts();
	}
	
	/**
	 * Forces a fresh check against reloaded accounts instead of the cached answer.
	 */
	public boolean isRegistrationKeyValid() {
		iPromoCodeVerifier.clear();
		return iPromoCodeVerifier.isRegistered();
	}
	
	public synchronized boolean isBillingSupported() {
		return ((iGlobalObjectReference != null)?iGlobalObjectReference.inAppPurchaseObserver.isBillingSupported():false);
	}
	
	public synchronized boolean buyProVersion(Activity activity) {
		return ((iGlobalObjectReference != null)?iGlobalObjectReference.inAppPurchaseObserver.buyProVersion(activity):false);
	}
	
	public synchronized boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return ((iGlobalObjectReference != null)?iGlobalObjectReference.inAppPurchaseObserver.onActivityResult(requestCode, resultCode, data):false);
	}
	
	/**
	 * The licence file is created on the first call, and its modification time marks the trial
	 * start. After 3.5 days, 3 whole days are subtracted, giving 11. The result goes negative
	 * after the limit. If the file cannot be created, the full 14 is returned.
	 */
	public static long getRemainingDaysOfFreeTrial(Context context) {
		long days = DEMO_VERSION_LIMIT_DAYS;
		try {
			File license_file = new File(context.getFilesDir() + "/.license");
			if (license_file.exists() == false) license_file.createNewFile();
			long time_ms = System.currentTimeMillis() - license_file.lastModified();
			long day_ms = 24 * 3600 * 1000;
			days -= (time_ms / day_ms);
		} catch (Exception e) {
			LogUtilities.show(Main.class, e);
		}
		return days;
	}

	/**
	 * While REALLY_TEST_DEMO_VERSION_DAYS is false this always returns false, and the trial file
	 * is not touched.
	 */
	public static boolean isDemoVersionExpired(Context unused) {
		if (REALLY_TEST_DEMO_VERSION_DAYS) return (getRemainingDaysOfFreeTrial(unused) <= 0);
		else return false;
	}
	
	public static String getTimeString(Context context, long milliseconds) {
		return TimeUtilities.getTimeString(context, R.string.time, milliseconds, 0);
	}
	
	public static String getTimeString(Context context, long milliseconds, float percent) {
		return TimeUtilities.getTimeString(context, R.string.time_with_percent, milliseconds, percent);
	}
	
	public synchronized void initializeShellProcess(Context context) {
		if (iGlobalObjectReference != null) StaticValuesLoader.runTests(context, iGlobalObjectReference.shellProcess);
	}

	/**
	 * Returns null both when no referrer is registered and when the shell process is not
	 * connected.
	 */
	public synchronized ShellProcess.ShellProcessExecutor getShellProcessExecutor() { return ((iGlobalObjectReference != null) && (iGlobalObjectReference.shellProcess.isConnected()))?iGlobalObjectReference.shellProcess.getShellProcessExecutor():null; }
	
	public synchronized boolean isRoot() { return (iGlobalObjectReference != null)?iGlobalObjectReference.shellProcess.isRoot():false; }
	
	/**
	 * Finishes the activity when one is given, then kills this app's own process.
	 */
	public static void terminate(Context context) {
		LogUtilities.show(Main.class, "Forcing app termination via killing the associated process");
		if ((context != null) && (context instanceof Activity)) ((Activity) context).finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	public static void terminate() {
		terminate(null);
	}

	public static Main getInstance() {
		return iInstance;
	}
}
