/*
 * Checks three dialogs of com.briravex.dialogs on a bare Activity. The two seek-bar dialogs must
 * turn bar positions into the values they report. The applications picker must build its list from
 * launcher activities kept in a static cache that only clearCache empties.
 */
package com.briravex.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.SeekBar;

import com.briravex.cputweaks.R;

// The dialogs need no app start, so a plain Application stands in for Main.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogsTest {
	private Activity iActivity;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so the dialogs get a live
		// activity to attach to.
		iActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** The max GPU speed job stores getProgress() as a frequency: it must be the value, not the index. */
	@Test
	public void fixedIntegerSelectionGivesTheChosenValue() {
		List<Integer> frequencies = Arrays.asList(266, 300, 400, 533);

		// The bar has one step per list entry, so its max is 4 − 1 = 3, and getProgress maps the
		// index back to the entry; a start of 400 sits at index 2.
		FixedIntegerSelectionDialog dialog = new FixedIntegerSelectionDialog(iActivity, "title", null, "%d MHz", frequencies, 400);
		dialog.create();
		assertEquals(400, dialog.getProgress());
		SeekBar seekbar = (SeekBar) dialog.findViewById(R.id.seekbar);
		assertEquals(3, seekbar.getMax());
		seekbar.setProgress(3);
		assertEquals(533, dialog.getProgress());
		// Nothing stored yet (0) starts at the first entry.
		assertEquals(266, new FixedIntegerSelectionDialog(iActivity, "title", null, "%d MHz", frequencies, 0).getProgress());
	}

	/** The seek bar counts steps: its maximum, off-grid start values and the value read back. */
	@Test
	public void rangedIntegerSelectionMapsStepsToValues() {
		// Min 10, start 23, max 100, step 5: the bar spans (100 − 10) / 5 = 18 steps, and 23 is
		// 2.6 steps up, cut to step 2, so it reads back as 20; step 18 reads 10 + 18 × 5 = 100.
		RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(iActivity, "title", null, 10, 23, 100, 5);
		dialog.create();
		SeekBar seekbar = (SeekBar) dialog.findViewById(R.id.seekbar);

		assertEquals(18, seekbar.getMax());
		assertEquals(20, dialog.getProgress());
		seekbar.setProgress(18);
		assertEquals(100, dialog.getProgress());
	}

	/** The picker lists launchable packages from a cache that only clearCache() refreshes. */
	@Test
	public void applicationsSelectionUsesCacheUntilCleared() {
		// The cache is static, so it is cleared first to keep other tests' entries out.
		ApplicationsSelectionDialog.clearCache();
		addLauncherApplication("org.example.alpha", "Alpha");
		// A selected package that is not installed drops out of the selection.
		assertEquals(Collections.singletonList("org.example.alpha"),
				new ApplicationsSelectionDialog(iActivity, "apps", Arrays.asList("org.example.alpha", "org.example.gone")).getSelection());

		// Beta is installed after the cache was filled, so a new dialog still does not list it and
		// drops it from the selection until clearCache runs.
		addLauncherApplication("org.example.beta", "Beta");
		assertTrue(new ApplicationsSelectionDialog(iActivity, "apps", Arrays.asList("org.example.beta")).getSelection().isEmpty());
		ApplicationsSelectionDialog.clearCache();
		assertEquals(Collections.singletonList("org.example.beta"),
				new ApplicationsSelectionDialog(iActivity, "apps", Arrays.asList("org.example.beta")).getSelection());
	}

	/**
	 * Registers a launcher match with the shadow package manager, which is what a query for main
	 * launcher activities returns; the label is set directly, so no resource is needed.
	 */
	private void addLauncherApplication(String packageName, String label) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		ResolveInfo info = new ResolveInfo();

		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		info.activityInfo.applicationInfo.nonLocalizedLabel = label;
		shadowOf(iActivity.getPackageManager()).addResolveInfoForIntent(intent, info);
	}
}
