/*
 * Checks the dialog that edits a profile's type, condition level, priority and applications,
 * measured against profiles stored beforehand. setUp clears the stored profiles and the cached
 * application list so that each test sees only what it adds. show() builds the dialog with an
 * owner and OK and cancel buttons, shows it and idles the looper. store() adds a profile of a
 * given type and subtype, and the dialog then treats that condition as taken. The tests drive the
 * dialog's spinner, seekbar, rating bar and nested applications dialog, then read
 * getStoreableProfileData or the state of the OK button.
 */
package com.briravex.cputweaks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.briravex.cputweaks.R;
import com.briravex.cputweaks.UserDataPreferences.ProfilePreferences;
import com.briravex.dialogs.ApplicationsSelectionDialog;

/** The profile basics dialog, opened and buttoned as MainActivity does. */
@RunWith(RobolectricTestRunner.class)
public class ProfileBasicDataEditDialogTest {
	/**
	 * A bare activity that hosts the dialog.
	 */
	private Activity iActivity;

	@Before
	public void setUp() {
		// Profiles left over from another test would change which types are offered and which
		// conditions count as taken.
		ProfilePreferences.remove();
		// Without this, a list cached by an earlier test could hide the resolve info registered
		// here.
		ApplicationsSelectionDialog.clearCache();
		iActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private ProfileBasicDataEditDialog show() {
		ProfileBasicDataEditDialog dialog = new ProfileBasicDataEditDialog(iActivity);
		dialog.setOwnerActivity(iActivity);
		// The buttons get null listeners; the tests only read whether the dialog has enabled or
		// disabled them.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "ok", (DialogInterface.OnClickListener) null);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "cancel", (DialogInterface.OnClickListener) null);
		dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private static void store(String type, Object subtype) {
		// Starts from a new profile map from duplicate(null); add() then stores it under its own
		// id.
		HashMap<String, Object> profile = ProfilePreferences.duplicate(null);
		profile.put("type", type);
		// A null subtype leaves the key out entirely, as for the default profile.
		if (subtype != null) profile.put("subtype", subtype);
		ProfilePreferences.add(profile);
	}

	/**
	 * Matches on the spinner's displayed text for the title resource. If nothing matches, nothing
	 * is selected; if several match, the last one wins. The idle lets the posted selection
	 * callback run.
	 */
	private void selectType(ProfileBasicDataEditDialog dialog, int title) {
		Spinner types = (Spinner) dialog.findViewById(R.id.profile_type);
		for (int i = 0; i < types.getCount(); i++) if (types.getItemAtPosition(i).equals(iActivity.getString(title))) types.setSelection(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newProfileOffersUnusedTypesAndTakesLevelPriorityAndApps() {
		// These two types are already stored, so the dialog must not offer them again.
		store("default", null);
		store("screen", "on");
		// A single launcher activity is registered, so the applications dialog lists exactly one
		// row.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		// Package and class name share one string; the package name is what active-applications is
		// expected to hold.
		info.activityInfo.packageName = info.activityInfo.name = "org.example.alpha";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.nonLocalizedLabel = "Alpha";
		shadowOf(iActivity.getPackageManager()).addResolveInfoForIntent(launcher, info);
		ProfileBasicDataEditDialog dialog = show();

		Spinner types = (Spinner) dialog.findViewById(R.id.profile_type);
		List<Object> offered = new ArrayList<Object>();
		for (int i = 0; i < types.getCount(); i++) offered.add(types.getItemAtPosition(i));
		assertFalse(offered.contains(iActivity.getString(R.string.default_profile_type)));
		assertFalse(offered.contains(iActivity.getString(R.string.screen_is_on_profile_type)));
		assertTrue(offered.contains(iActivity.getString(R.string.screen_is_off_profile_type)));
		// The application type needs SDK < 21.
		assertEquals(7, offered.size());

		selectType(dialog, R.string.battery_less_profile_type);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.level_layout).getVisibility());
		((SeekBar) dialog.findViewById(R.id.level)).setProgress(30);
		// level_value follows the seekbar: progress 30 is shown through the integer_percent
		// string.
		assertEquals(iActivity.getString(R.string.integer_percent, 30), ((TextView) dialog.findViewById(R.id.level_value)).getText().toString());
		((RatingBar) dialog.findViewById(R.id.priority)).setProgress(8);

		// The neutral button opens the applications dialog, and OK on the outer dialog stays
		// disabled until applications are chosen.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ApplicationsSelectionDialog apps = (ApplicationsSelectionDialog) ShadowDialog.getLatestDialog();
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((ListView) apps.findViewById(R.id.applications)).setItemChecked(0, true);
		apps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting with one row checked enables OK again.
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

		// Type is stored as its key, the level progress as subtype, the rating bar progress as
		// priority, and the checked package as active-applications.
		HashMap<String, Object> profile = dialog.getStoreableProfileData();
		assertEquals("battery-less-than", profile.get("type"));
		assertEquals(30, profile.get("subtype"));
		assertEquals(8, profile.get("priority"));
		assertEquals("org.example.alpha", profile.get("active-applications"));
	}

	/** Each level type keeps its own range and value; OK goes off for a condition already stored. */
	@Test
	public void levelsKeepTheirRangesAndASameConditionDisablesOk() {
		// A stored battery-less-than profile at 30; choosing that same type and level must disable
		// OK.
		store("battery-less-than", Integer.valueOf(30));
		ProfileBasicDataEditDialog dialog = show();
		// One seekbar serves every level type, and its range changes with the selected type.
		SeekBar level = (SeekBar) dialog.findViewById(R.id.level);

		selectType(dialog, R.string.temperature_higher_profile_type);
		// The temperature type has a maximum of 35, and its shown value goes through
		// celsius_degrees rather than being the raw progress.
		assertEquals(35, level.getMax());
		assertEquals(iActivity.getString(R.string.celsius_degrees, 60), ((TextView) dialog.findViewById(R.id.level_value)).getText().toString());
		selectType(dialog, R.string.after_boot_type);
		// After boot has a maximum of 14 and hides the applications button.
		assertEquals(14, level.getMax());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		// This progress is set on the after-boot range and checked again after switching away and
		// back.
		level.setProgress(4);
		selectType(dialog, R.string.battery_less_profile_type);
		assertEquals(100, level.getMax());
		// OK stays enabled while the battery level differs from the stored 30.
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		level.setProgress(30);
		// The duplicate check is triggered here by calling onStopTrackingTouch, as the end of a
		// drag would.
		dialog.onStopTrackingTouch(level);
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

		selectType(dialog, R.string.after_boot_type);
		// Returning to after-boot restores its progress of 4, which is stored as subtype 5.
		assertEquals(5, dialog.getStoreableProfileData().get("subtype"));
	}
}
