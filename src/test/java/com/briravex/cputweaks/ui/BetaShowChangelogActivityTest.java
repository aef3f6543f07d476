/*
 * Drives the beta changelog screen from start to install. The test stores a downloaded beta's
 * name, code and date in the preferences, creates three files in the external "beta" folder, and
 * starts the activity through Robolectric. It then checks the version and date labels, the file
 * the web view loads, which files are left, and the view intent that the install button hands to
 * the package installer. Finally it launches the screen again with an impossible stored date and
 * checks that date's fallback text.
 */
package com.briravex.cputweaks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;
import android.webkit.WebView;
import android.widget.TextView;

import com.briravex.cputweaks.ApplicationPreferences;
import com.briravex.cputweaks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.GregorianCalendar;

/** The beta changelog screen, started by its intent after a beta was downloaded. */
@RunWith(RobolectricTestRunner.class)
public class BetaShowChangelogActivityTest {
	@Test
	public void showsTheDownloadedBetaAndHandsItsApkToTheInstaller() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the values are stored before setup() below lets the
		// activity read them.
		ApplicationPreferences.getPreferences(context).edit().putString("downloaded-beta-version-name", "2.0b").putString("downloaded-beta-version-code", "45")
				.putString("downloaded-beta-version-date", "2024-03-05").commit();
		File folder = context.getExternalFilesDir("beta");
		File changelog = new File(folder, "changelog.html"), apk = new File(folder, "beta.apk"), old = new File(folder, "old.apk");
		// createNewFile returns false for a file that already exists, so this also proves all
		// three start out new.
		for (File file : new File[] { changelog, apk, old }) assertTrue(file.createNewFile());

		// setup() runs create, start, resume and the first layout, so the labels and the web view
		// are filled before the lookups below.
		BetaShowChangelogActivity activity = Robolectric.buildActivity(BetaShowChangelogActivity.class, new Intent(context, BetaShowChangelogActivity.class)).setup().get();
		assertEquals("2.0b (45)", ((TextView) activity.findViewById(R.id.beta_version)).getText().toString());
		// GregorianCalendar counts months from zero, so index 2 matches the stored month "03". The
		// expected text uses the same locale long date format that the screen must use.
		assertEquals(DateFormat.getLongDateFormat(context).format(new GregorianCalendar(2024, 2, 5).getTime()), ((TextView) activity.findViewById(R.id.beta_date)).getText().toString());
		// The changelog is checked by its file URI, not by its content; the shadow keeps the last
		// URL passed to the web view.
		assertEquals(Uri.fromFile(changelog).toString(), shadowOf((WebView) activity.findViewById(R.id.beta_changelog)).getLastLoadedUrl());
		// Only the current beta's files are kept.
		assertFalse(old.exists());
		assertTrue(apk.exists());

		activity.findViewById(R.id.install_beta_button).performClick();
		// getNextStartedActivity takes the intent off the shadow's queue of started screens.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(apk), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		// The screen closes itself once the installer intent is sent.
		assertTrue(activity.isFinishing());

		// A stored date that is no date is shown as it is.
		ApplicationPreferences.putString(context, "downloaded-beta-version-date", "2026-02-30");
		// A fresh activity reads the changed value. The day is out of range for its month, so the
		// label must show the stored text unchanged.
		activity = Robolectric.buildActivity(BetaShowChangelogActivity.class, new Intent(context, BetaShowChangelogActivity.class)).setup().get();
		assertEquals("2026-02-30", ((TextView) activity.findViewById(R.id.beta_date)).getText().toString());
	}
}
