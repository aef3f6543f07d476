/*
 * Shows the stored profiles as a single-choice list and activates the one tapped through
 * MainService. onCreate copies each profile's immutable-name into a list in the same order as the
 * titles, so a row position maps straight to the profile id used by onItemClick. The static
 * createStatusBarShortcut posts or cancels the status-bar notification that opens this activity.
 * It uses one fixed notification id, so posting again updates the existing notification.
 */
package com.briravex.cputweaks.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.briravex.cputweaks.ApplicationPreferences;
import com.briravex.cputweaks.Main;
import com.briravex.cputweaks.MainService;
import com.briravex.cputweaks.R;
import com.briravex.cputweaks.UserDataPreferences;
import com.briravex.cputweaks.ui.tasks.ProfilesTabLoader;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.NotificationUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the profiles and activates the one picked, then closes. It is reached from the status-bar
 * shortcut, which createStatusBarShortcut keeps in step with the add-status-bar-shortcut
 * preference and the purchase.
 */
public class ProfileSelectorActivity extends SherlockActivity implements AdapterView.OnItemClickListener {
	/**
	 * MainService notifies with 3001, so the shortcut keeps its own identifier.
	 */
	private static final int STATUS_BAR_SHORTCUT_IDENTIFIER = 3002;
	
	/**
	 * Filled in onCreate and indexed by list position in onItemClick.
	 */
	private List<Long> iImmutableNames;
	
	@Override
	protected void onCreate(Bundle saved_instance_state) {
		// Runs before super.onCreate; the layout passed here must hold R.id.list, which is looked
		// up below.
		ApplicationPreferences.ThemePreferences.setTheme(this, R.layout.list);
		super.onCreate(saved_instance_state);
		setTitle(R.string.profile_selector_title);
		// Rows follow the stored profile order; the active profile is shown checked.
		iImmutableNames = new ArrayList<Long>();
		List<String> titles = new ArrayList<String>();
		for (HashMap<String, Object> profile_data : UserDataPreferences.ProfilePreferences.get()) {
			// The stored immutable-name must be a Long for this cast.
			iImmutableNames.add((Long) profile_data.get("immutable-name"));
			titles.add(ProfilesTabLoader.getProfileTitle(this, profile_data));
		}
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, titles));
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Every active profile is checked in turn; in single-choice mode a later check replaces an
		// earlier one.
		for (int i=0;i<iImmutableNames.size();i++) if (MainService.isActive(this, iImmutableNames.get(i).longValue())) list.setItemChecked(i, true);
		list.setOnItemClickListener(this);
		LogUtilities.show(this, "Class created");
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A profile that cannot be applied keeps the list open, so another one can be picked.
		if (MainService.activateProfile(this, iImmutableNames.get(position).longValue())) finish();
		else Toast.makeText(this, R.string.cannot_activate_profile, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Shows the shortcut while the preference asks for it and there is a profile to pick, and
	 * removes it otherwise. Callers run it at start-up and whenever profiles are added or deleted.
	 */
	public static void createStatusBarShortcut(Context context) {
		// Three conditions must all hold: the preference (its default applies when unset), at
		// least one profile, and the purchase. If any one fails, the notification is cancelled.
		if (ApplicationPreferences.getPreferences(context).getBoolean("add-status-bar-shortcut", ApplicationPreferences.STATUS_BAR_SHORTCUT_DEFAULT) &&
				(! UserDataPreferences.ProfilePreferences.get().isEmpty()) && Main.getInstance().hasPayedFor()) {
			// NEW_TASK is needed to start an activity from a context that may not be an activity;
			// FLAG_UPDATE_CURRENT keeps one pending intent and refreshes it.
			PendingIntent intent = PendingIntent.getActivity(context, 0,
					new Intent(context, ProfileSelectorActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
			// Not auto-cancelled: tapping opens the selector and leaves the shortcut in place.
			NotificationUtilities.createNotification(context, STATUS_BAR_SHORTCUT_IDENTIFIER, R.string.app_name,
					context.getString(R.string.status_bar_shortcut_text), 0, R.drawable.stat_notify, intent, null, false);
		} else ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(STATUS_BAR_SHORTCUT_IDENTIFIER);
	}
}
