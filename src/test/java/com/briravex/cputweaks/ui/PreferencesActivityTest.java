/*
 * Drives the preferences screen under Robolectric and checks what each preference shows and
 * stores. Each test starts the activity and finds its PreferenceFragment in the content frame. The
 * helpers build on one another: tap clicks a preference and returns the newest dialog, accept
 * presses its positive button, pick taps and then chooses a list row, and choose sets a seekbar
 * dialog's step and accepts it. Every helper idles the main looper after acting, because the
 * clicks only post their work. Stored values are read back through the same SharedPreferences
 * object that ApplicationPreferences hands out.
 */
package com.briravex.cputweaks.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import com.briravex.cputweaks.ApplicationPreferences;
import com.briravex.cputweaks.Main;
import com.briravex.cputweaks.R;
import com.briravex.dialogs.HtmlViewerDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The application preferences screen, opened as MainActivity's menu does (by its intent). */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
	/**
	 * Kept so that close() can take the activity through pause, stop and destroy after each test.
	 */
	private ActivityController<PreferencesActivity> iController;
	/**
	 * Every key lookup goes through this fragment, so it must be found before any helper runs.
	 */
	private PreferenceFragment iFragment;
	private SharedPreferences iPreferences;

	@Before
	public void open() {
		// Fetched before the activity starts, so the tests read the same store that the screen
		// writes.
		iPreferences = ApplicationPreferences.getPreferences(RuntimeEnvironment.getApplication());
		iController = Robolectric.buildActivity(PreferencesActivity.class).setup();
		// setup() can leave posted work on the main looper; idling runs it before the fragment is
		// looked up.
		shadowOf(getMainLooper()).idle();
		iFragment = (PreferenceFragment) iController.get().getFragmentManager().findFragmentById(android.R.id.content);
	}

	@After
	public void close() {
		// Ends the lifecycle so that no activity outlives its test.
		iController.pause().stop().destroy();
	}

	/**
	 * findPreference returns null for an unknown key, so a wrong key fails here with a
	 * NullPointerException.
	 */
	private CharSequence summary(String key) {
		return iFragment.findPreference(key).getSummary();
	}

	/**
	 * Returns whichever dialog Robolectric saw last, so a click that opens nothing yields a dialog
	 * left over from an earlier step; the cast throws if that dialog is not an AlertDialog.
	 */
	private AlertDialog tap(String key) {
		// The preference screen is passed as the parent through which the click is reported.
		iFragment.findPreference(key).performClick(iFragment.getPreferenceScreen());
		shadowOf(getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void accept(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * item is a zero-based row index, so pick("theme", 1) chooses the second row, which the test
	 * expects to be Dark.
	 */
	private void pick(String key, int item) {
		shadowOf(tap(key)).clickOnItem(item);
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * step is the seekbar progress, not the stored value: on the test-timeout dialog, step 9 is
	 * stored as 600000 ms, the 10-minute top of its range.
	 */
	private void choose(AlertDialog dialog, int step) {
		((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(step);
		accept(dialog);
	}

	@Test
	public void choicesShowInSummariesAndAreStoredAsTheReadersExpect() {
		// Before any choice is made, the summaries already show the defaults.
		assertEquals("General", summary("default_tab"));
		assertEquals("Light", summary("theme"));
		pick("notifications", 1);
		assertEquals("Notification in the status bar", summary("notifications"));
		// The stored value is the constant the application reads, not the label shown in the
		// summary.
		assertEquals(ApplicationPreferences.SHOW_NOTIFICATIONS_IN_STATUS_BAR, iPreferences.getString("notifications", null));
		pick("theme", 1);
		assertEquals("Dark", summary("theme"));
		assertEquals(ApplicationPreferences.THEME_DARK, iPreferences.getString("theme", null));

		// 1 to 10 minutes, kept in ms; 0 to 90 s, kept as an int.
		choose(tap("active-app-test-timeout"), 9);
		// The value is read with getLong, so it must have been stored as a long; SharedPreferences
		// throws ClassCastException on a type mismatch.
		assertEquals(600000L, iPreferences.getLong("active-app-test-timeout", 0));
		assertEquals("Every 10 min", summary("active-app-test-timeout"));
		// A maximum of 90 gives one seekbar step per second across the 0 to 90 s range.
		assertEquals(90, ((SeekBar) tap("timeout-after-boot").findViewById(R.id.seekbar)).getMax());
		// The dialog that tap just opened is fetched again, because the expression above kept only
		// its seekbar.
		choose((AlertDialog) ShadowDialog.getLatestDialog(), 0);
		// The default is -1 so that a missing value cannot pass as the expected 0.
		assertEquals(0, iPreferences.getInt("timeout-after-boot", -1));
		assertEquals("Start right after boot", summary("timeout-after-boot"));

		// No background colour stored: the light theme's default was stored.
		assertEquals(ApplicationPreferences.SUBTITLES_BACKGROUND_LIGHT_COLOR_DEFAULT, iPreferences.getInt("subtitles_background_color", 0));

		// Unpaid: the ad shows, the shortcut option is off, no translator entry.
		assertEquals(View.VISIBLE, iController.get().findViewById(R.id.ads).getVisibility());
		// The shortcut preference exists but is disabled, while the translator preference is
		// absent altogether.
		assertFalse(iFragment.findPreference("add-status-bar-shortcut").isEnabled());
		assertNull(iFragment.findPreference("translator"));
	}

	@Test
	public void pagesOpenInTheViewerAndStoreLinksAsViewIntents() throws Exception {
		String[][] pages = { { "changelog", "file:///android_asset/changelog.html" }, { "free_software_licenses", "file:///android_asset/licenses/licenses.html" },
				{ "user_data_policy", "http://apps.example/android-apps-privacy.html#user-data-policy" } };
		for (String[] page : pages) {
			AlertDialog dialog = tap(page[0]);
			// Every page, whether an asset or on the web, opens in the same HtmlViewerDialog.
			assertTrue(dialog instanceof HtmlViewerDialog);
			// getLastLoadedUrl gives the URL the WebView was asked to load. For asset pages, the
			// next check strips the 22 characters of the asset prefix and opens what remains, such
			// as changelog.html.
			assertEquals(page[1], shadowOf((WebView) dialog.findViewById(R.id.web_view)).getLastLoadedUrl());
			// The pages on file:///android_asset/ are the app's own assets.
			if (page[1].startsWith("file:")) assertTrue(iController.get().getAssets().open(page[1].substring(22)).read() != -1);
			// Each viewer is closed through its positive button before the next page is tapped.
			accept(dialog);
		}
		// Only part of each link's data string is checked: the developer query for one link, and
		// the app's package id for the other.
		for (String[] link : new String[][] { { "more_apps_button", "developer?id=" }, { "rate_title", "details?id=com.briravex.cputweaks" } }) {
			tap(link[0]);
			// getNextStartedActivity removes and returns the intent that the tap started.
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertTrue(intent.getDataString(), intent.getDataString().contains(link[1]));
		}
	}

	@Test
	public void sendLogFirstAsksToEnableTheLogThenConfirmsAndExports() throws Exception {
		// The log starts off, so the first tap takes the path that asks to enable it.
		ApplicationPreferences.putBoolean(RuntimeEnvironment.getApplication(), "enable_log", false);
		AlertDialog dialog = tap("send_log_to_developers");
		((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
		// Accepting with the checkbox ticked turns the log on.
		accept(dialog);
		assertTrue(iPreferences.getBoolean("enable_log", false));

		// With the log on, the same key opens the send confirmation; ticking its checkbox sets the
		// flag that hides this dialog next time.
		dialog = tap("send_log_to_developers");
		((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
		accept(dialog);
		assertTrue(iPreferences.getBoolean("hide-send-to-developer-confirmation-dialog", false));
		// ExportLogcat runs the stand-in phone's logcat in the background, then offers the file for sending.
		Intent chooser = null;
		// Polls up to 200 times at 50 ms each, about 10 s, idling the looper each time so the
		// background export can post its chooser. If the chooser never arrives, it stays null and
		// the next statement throws.
		for (int i = 0; (i < 200) && (chooser == null); i++) {
			try { Thread.sleep(50); } catch (InterruptedException e) { }
			shadowOf(getMainLooper()).idle();
			chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		// The chooser wraps the send intent in EXTRA_INTENT, and that intent's EXTRA_STREAM is the
		// exported file, read here as a local path.
		Uri log = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		// A line the app logged through android.util.Log as this test started it (Main.initialize).
		assertTrue(Files.readAllLines(Paths.get(log.getPath())).contains("D/CPUTweaks: Main: Initialization ended"));
	}

	@Test
	public void fifthVersionTapOpensRegistrationThatStoresTheKeyButRejectsIt() {
		// The account added here is the one expected back later as pro-account.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("user@example.com", "com.google"));
		// Four taps on the version row open no registration dialog.
		for (int i = 0; i < 4; i++) tap("app_version");
		assertFalse(ShadowDialog.getLatestDialog() instanceof RegistrationDialog);
		// The fifth tap opens it.
		AlertDialog dialog = tap("app_version");
		assertTrue(dialog instanceof RegistrationDialog);
		((EditText) dialog.findViewById(R.id.key)).setText("not-a-key");
		// The key is stored even though it is then rejected.
		accept(dialog);
		assertEquals("user@example.com", iPreferences.getString("pro-account", null));
		assertEquals("not-a-key", iPreferences.getString("pro-key", null));
		// The rejection shows a toast and leaves the dialog open, and the app remains unpaid.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.registration_key_isnt_valid), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertFalse(Main.getInstance().hasPayedFor());
	}
}
