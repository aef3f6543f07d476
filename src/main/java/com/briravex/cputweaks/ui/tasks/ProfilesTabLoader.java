/*
 * doInBackground reads the list of profile maps. onPostExecute builds one ProfileListItem per map
 * from getProfileTitle, getProfileDescription, the enabled flag and whether MainService reports
 * the profile active. getProfileTitle is public and static, so it can be used without a task, and
 * it also handles the device state map that has no type.
 */
package com.briravex.cputweaks.ui.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.briravex.cputweaks.MainService;
import com.briravex.cputweaks.R;
import com.briravex.cputweaks.UserDataPreferences;
import com.briravex.cputweaks.ui.ProfileListItem;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.ListUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads the profiles tab: it reads the stored profiles in the background and then fills the
 * adapter with one ProfileListItem per profile, titled by its condition. The tab's empty view
 * covers the case with no profiles. The handler receives iEndMessageWhat exactly once, whether the
 * task finishes or is cancelled.
 */
public class ProfilesTabLoader extends AsyncTask<Void, Void, Void> {
	private final Activity iActivity;
	private final EnhancedArrayAdapter iAdapter;
	private final EnhancedHandler iHandler;
	private final int iEndMessageWhat;
	private final ProfileListItem.ProfileListItemClickListener iListener;
	private boolean iEndTaskNotified;
	/**
	 * Profile maps in stored order; null until doInBackground runs.
	 */
	private List<HashMap<String, Object>> iProfiles;
	
	public ProfilesTabLoader(Activity activity, View view, EnhancedArrayAdapter adapter, EnhancedHandler handler, int end_message_what, ProfileListItem.ProfileListItemClickListener listener) {
		iActivity = activity;
		iAdapter = adapter;
		iHandler = handler;
		iEndMessageWhat = end_message_what;
		iListener = listener;
		iEndTaskNotified = false;
		iProfiles = null;
	}
	
	/**
	 * Human text of the condition that activates a profile, for example "Battery level below
	 * 20%". A map without a type is the device state edited on the fly.
	 */
	public static String getProfileTitle(Context context, HashMap<String, Object> profile) {
		if (! profile.containsKey(UserDataPreferences.ProfilePreferences.TYPE_KEY)) return context.getString(R.string.device_state_profile_title);
		String type = (String) profile.get(UserDataPreferences.ProfilePreferences.TYPE_KEY);
		Object subtype = profile.get(UserDataPreferences.ProfilePreferences.SUBTYPE_KEY);
		// Known types map to string resources. The numeric ones pass the subtype as an Integer;
		// for example, battery-less-than with subtype 20 puts 20 into the battery title.
		if (type.equals("default")) return context.getString(R.string.default_profile_title);
		else if (type.equals("battery-less-than")) return context.getString(R.string.battery_less_profile_title, (Integer) subtype);
		else if (type.equals("temperature-higher-than")) return context.getString(R.string.temperature_higher_profile_title, (Integer) subtype);
		else if (type.equals("after-boot")) return context.getString(R.string.after_boot_profile_title, (Integer) subtype);
		else if (type.equals("application")) return context.getString(R.string.active_app_profile_title);
		else if (type.equals("screen")) {
			// A screen, connected-to or voice-call profile with an unrecognized subtype leaves its
			// branch and falls through to the generic text at the end.
			if ("on".equals(subtype)) return context.getString(R.string.screen_on_profile_title);
			else if ("off".equals(subtype)) return context.getString(R.string.screen_off_profile_title);
		} else if (type.equals("connected-to")) {
			if ("wall-charger".equals(subtype)) return context.getString(R.string.wall_charger_profile_title);
			else if ("usb".equals(subtype)) return context.getString(R.string.usb_profile_title);
		} else if (type.equals("voice-call")) {
			if ("in-progress".equals(subtype)) return context.getString(R.string.voice_call_profile_title);
		}
		// A condition this version does not know is shown by its stored name.
		return (subtype != null) ? String.format("%s %s", type, subtype) : type;
	}
	
	/**
	 * The second line: a profile whose values were never chosen says so; otherwise it sums up its
	 * CPU speeds and governor.
	 */
	private static String getProfileDescription(Context context, HashMap<String, Object> profile) {
		// The fully-edited flag only needs to exist; its value is not read.
		if (! profile.containsKey(UserDataPreferences.ProfilePreferences.IS_FULLY_EDITED_KEY)) return context.getString(R.string.profile_not_edited_yet);
		List<String> parts = new ArrayList<String>();
		// Both bounds are needed for the speed part. Values are in kHz and shown as MHz, so 384000
		// and 1512000 give 384 and 1512.
		if (profile.containsKey("min-cpu-frequency") && profile.containsKey("max-cpu-frequency"))
			parts.add(context.getString(R.string.profile_cpu_speeds, (int) (((Long) profile.get("min-cpu-frequency")) / 1000), (int) (((Long) profile.get("max-cpu-frequency")) / 1000)));
		// The governor name is added as stored, after the speeds when both exist.
		if (profile.get("governor") != null) parts.add((String) profile.get("governor"));
		return ListUtilities.getString(parts, ", ");
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// Read on the background thread; only the finished list is used on the UI thread.
		iProfiles = UserDataPreferences.ProfilePreferences.get();
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if (! isCancelled()) {
			// Cleared first, so a reload replaces the rows instead of adding to them.
			iAdapter.clear();
			for (HashMap<String, Object> profile : iProfiles) {
				// The immutable name identifies the profile to the click listener and to
				// MainService.isActive.
				Long immutable_name = (Long) profile.get(UserDataPreferences.ProfilePreferences.IMMUTABLE_NAME_KEY);
				// A profile without an "enabled" entry counts as enabled, as the service reads it.
				boolean enabled = profile.containsKey(UserDataPreferences.ProfilePreferences.IS_ENABLED_KEY) ? (Boolean) profile.get(UserDataPreferences.ProfilePreferences.IS_ENABLED_KEY) : true;
				// Each row's active state is taken from MainService when the row is built, so it
				// stays fixed until the next load.
				iAdapter.add(new ProfileListItem(iAdapter, iListener, immutable_name, getProfileTitle(iActivity, profile), getProfileDescription(iActivity, profile),
						MainService.isActive(iActivity, immutable_name), enabled));
			}
		}
		// Posted for cancelled runs too, and only once.
		notifyEndTask();
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		notifyEndTask();
	}
	
	/**
	 * Synchronized and guarded by a flag so that onPostExecute and onCancelled together post the
	 * end message only once.
	 */
	private synchronized void notifyEndTask() {
		if (! iEndTaskNotified) {
			iEndTaskNotified = true;
			iHandler.sendEmptyMessage(iEndMessageWhat);
		}
	}
}
