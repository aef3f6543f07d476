/*
 * Drives MainActivity's start under Robolectric as a user and Android would, and reads its private
 * state by reflection. The steps launch, acceptCookies, grantPermissions, acceptDisclaimer and
 * waitForTab must run in that order, because each one answers the screen the previous step left
 * showing; startAccepted chains them. All waiting goes through waitUntil, which runs the main
 * looper and polls a condition, because background loaders post their results to MainActivity's
 * static handler. State kept across tests in static fields (flags, the handler's attached
 * activity, the loaders' core index) is why reset() must run before each test.
 */
package com.briravex.cputweaks.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.briravex.cputweaks.Main;
import com.briravex.cputweaks.R;
import com.briravex.cputweaks.ui.tasks.CpuGeneralTabLoader;
import com.briravex.cputweaks.ui.tasks.CpuHistoryTabLoader;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.utilities.ShellProcess;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Drives MainActivity's start as Android and a user would, for the main screen tests.
 * <ul>
 * <li>{@link #reset()}: in @Before; forgets MainActivity's static flags and detaches its static handler.</li>
 * <li>{@link #startAccepted()}: the whole start (consent, permissions, disclaimer, compatibility test) up to
 * the general tab loaded; or step by step: {@link #launch()}, {@link #acceptCookies}, {@link #grantPermissions},
 * {@link #acceptDisclaimer}, {@link #waitForTab}.</li>
 * <li>{@link #showTab}, {@link #tabView}, {@link #optionsMenu}, {@link #clickMenuItem}, {@link #dialogShowing},
 * {@link #sharedShell}, {@link #waitUntil}, {@link #idle}, {@link #close}.</li>
 * </ul>
 * The signature check stays in force: each activity built here gets its iValidSignature set by this
 * test's own call before it resumes (onCreate's own check finds the package unsigned and shows nothing).
 */
public final class MainScreenTesting {
	/**
	 * Upper bound in milliseconds for waitUntil; past it the test fails with "waited too long".
	 */
	private static final long WAIT_LIMIT_MS = 60000;

	private MainScreenTesting() {
	}

	/** MainActivity's static flags back to a fresh process; the static handler detached. */
	public static void reset() throws Exception {
		// These static flags survive from one test to the next in the same JVM; false is the value
		// a new process starts with.
		for (String flag : new String[] { "iDischargeResponsabilityDialogShowed", "iDischargeResponsabilityDialogConfirmed",
				"iNoRootReceivedDialogShowed", "iHandbookCopyExecuted", "iClearCpuSpeedHistory", "iDemoVersionExpiredDialogShowed" }) {
			set(MainActivity.class, null, flag, false);
		}
		MainActivity.MainActivityHandler handler = handler();
		MainActivity attached = (MainActivity) get(MainActivity.MainActivityHandler.class, handler, "iActivity");
		// Detaching the previous test's activity means tabLoaded's identity check passes only once
		// the new activity attaches itself.
		if (attached != null) handler.unsetActivity(attached);
		ProgressDialogViewer.hide();
		// Clears the killed list, so wasKilled reflects only the current test.
		ShadowProcess.clearKilledProcesses();
		// Both loaders go back to core 0, because a test that picks another core would otherwise
		// leave it selected.
		CpuGeneralTabLoader.setCpuIndex(0);
		CpuHistoryTabLoader.setCpuIndex(0);
	}

	/** Creates MainActivity, passes it the signature check by this call, and resumes it (the consent shows). */
	public static ActivityController<MainActivity> launch() throws Exception {
		return resume(Robolectric.buildActivity(MainActivity.class));
	}

	private static ActivityController<MainActivity> resume(ActivityController<MainActivity> controller) throws Exception {
		controller.create();
		set(MainActivity.class, controller.get(), "iValidSignature", true);
		controller.start().postCreate(null).resume().visible();
		// Runs what resume posted, such as starting the consent screen.
		idle();
		return controller;
	}

	/**
	 * The consent screen MainActivity started for a result: opened, accept clicked, its result
	 * delivered back. MainActivity then finishes and starts itself again: returns that new one, resumed.
	 */
	public static ActivityController<MainActivity> acceptCookies(ActivityController<MainActivity> controller) throws Exception {
		return answerCookies(controller, R.id.accept_button);
	}

	/** As {@link #acceptCookies}, clicking the given button (R.id.accept_button or R.id.cancel_button); null when no new MainActivity starts. */
	public static ActivityController<MainActivity> answerCookies(ActivityController<MainActivity> controller, int button) throws Exception {
		ShadowActivity main = shadowOf(controller.get());
		ShadowActivity.IntentForResult request = main.getNextStartedActivityForResult();
		assertNotNull("consent screen started", request);
		// setup() takes the consent screen through its whole lifecycle, built from the very intent
		// MainActivity sent.
		ActivityController<HtmlActivity> html = Robolectric.buildActivity(HtmlActivity.class, request.intent).setup();
		html.get().findViewById(button).performClick();
		assertTrue(html.get().isFinishing());
		// The shadow is kept so its result code and data can still be read after the consent
		// screen is destroyed.
		ShadowActivity shadow_html = shadowOf(html.get());
		html.pause().stop().destroy();
		// The user takes longer than the 100 ms window MainActivity ignores results in.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		// Delivers the result to MainActivity as if the consent screen had returned it.
		main.receiveResult(request.intent, shadow_html.getResultCode(), shadow_html.getResultIntent());
		idle();
		// The latest started activity: MainActivity again, or still the consent screen.
		Intent restart = main.getNextStartedActivity();
		ActivityController<MainActivity> next = null;
		// A new MainActivity is built from the restart intent itself, so it carries whatever
		// MainActivity put in that intent.
		if ((restart != null) && restart.getComponent().getClassName().equals(MainActivity.class.getName())) next = resume(Robolectric.buildActivity(MainActivity.class, restart));
		// The old activity is destroyed whether or not a new one started.
		controller.pause().stop().destroy();
		idle();
		return next;
	}

	/** The user grants the requested permissions; the answer is delivered as Android would. */
	public static void grantPermissions(ActivityController<MainActivity> controller) {
		answerPermissions(controller, true);
	}

	/**
	 * The user grants or refuses every requested permission, in Android's order: the request pauses
	 * the screen, the answer is delivered, the screen resumes.
	 */
	public static void answerPermissions(ActivityController<MainActivity> controller, boolean grant) {
		// Paused first, since the system permission dialog covers the screen.
		MainActivity activity = controller.pause().get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertNotNull("permissions requested", request);
		// Granting through the shadow application makes later permission checks report these
		// permissions as granted, not only this callback.
		if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		// One result per requested permission, all the same answer.
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		controller.resume();
		idle();
	}

	/** Clicks "accept" on the responsibility disclaimer (which starts the compatibility test). */
	public static void acceptDisclaimer(MainActivity activity) {
		AlertDialog dialog = (AlertDialog) dialogShowing(activity.getString(R.string.responsability_discharge));
		assertNotNull("disclaimer shown", dialog);
		// The click starts the compatibility test in the background; idle only runs what is due
		// now, so callers then wait with waitForTab.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Waits (bounded) until StaticValuesLoader's broadcast attached the activity to the handler and
	 * the active tab has loaded once.
	 */
	public static void waitForTab(final MainActivity activity) throws Exception {
		// Polls tabLoaded inside waitUntil.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return tabLoaded(activity);
			}
		});
	}

	/** The whole start, as a user accepts it, up to the general tab loaded. */
	public static ActivityController<MainActivity> startAccepted() throws Exception {
		ActivityController<MainActivity> controller = acceptCookies(launch());
		grantPermissions(controller);
		acceptDisclaimer(controller.get());
		waitForTab(controller.get());
		return controller;
	}

	/** Selects a tab as the user would and waits until it has loaded. */
	public static void showTab(MainActivity activity, int index) throws Exception {
		// Selecting the navigation item runs the same tab change a user's tap would.
		activity.getSupportActionBar().setSelectedNavigationItem(index);
		idle();
		waitForTab(activity);
	}

	/** The view of a tab (0 general, 1 CPU history, 2 profiles, 3 device info), null until built. */
	public static View tabView(MainActivity activity, int index) throws Exception {
		// Entries are indexed by tab number and stay null until that tab's view is built.
		return ((View[]) get(MainActivity.class, activity, "iTabViews"))[index];
	}

	/** The options menu as MainActivity builds it now, through its own onCreateOptionsMenu. */
	public static Menu optionsMenu(MainActivity activity) {
		// A new menu on each call, so each item's visibility reflects the activity's state at this
		// moment.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Picks an options menu item as the user would: it must be visible. */
	public static void clickMenuItem(MainActivity activity, int id) {
		MenuItem item = optionsMenu(activity).findItem(id);
		// Refuses to pick a hidden item, since a user could not tap it.
		assertTrue("menu item visible", item.isVisible());
		activity.onOptionsItemSelected(item);
		idle();
	}

	/** The application's shared shell (Main's), connected or not; the compatibility test connects it. */
	public static ShellProcess sharedShell() throws Exception {
		Object references = get(Main.class, Main.getInstance(), "iGlobalObjectReference");
		// Reached through Main's iGlobalObjectReference holder, whose "shellProcess" field is the
		// shell the app uses.
		return (ShellProcess) get(references.getClass(), references, "shellProcess");
	}

	/** The showing dialog that holds a text view with the given text, or null. */
	public static Dialog dialogShowing(String text) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// getShownDialogs also returns dialogs dismissed since, so only those still showing
			// count; the first match is returned.
			if (dialog.isShowing() && holds(dialog.getWindow().getDecorView(), text)) return dialog;
		}
		return null;
	}

	/** Runs the main looper and lets background tasks post their results, until the condition holds (bounded). */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long limit = System.currentTimeMillis() + WAIT_LIMIT_MS;
		while (true) {
			// Idles before every check, so a condition met by already posted work passes on the
			// first pass.
			idle();
			if (condition.call()) return;
			// Checked after the condition, so a condition that becomes true at the deadline still
			// passes.
			assertTrue("waited too long", System.currentTimeMillis() < limit);
			// Gives background threads time to finish and post.
			Thread.sleep(20);
		}
	}

	/** Runs what the main looper has due now. */
	public static void idle() {
		// Runs only tasks due at the current looper time; delayed tasks need the clock moved on,
		// as answerCookies does with idleFor.
		shadowOf(getMainLooper()).idle();
	}

	/** Pauses, stops and destroys the activity (the last one ends the shared shell). */
	public static void close(ActivityController<? extends Activity> controller) {
		// Null is allowed for tests that never stored a controller.
		if (controller != null) controller.pause().stop().destroy();
		idle();
	}

	private static boolean tabLoaded(MainActivity activity) throws Exception {
		MainActivity.MainActivityHandler handler = handler();
		// The activity counts only after it has attached itself to the static handler.
		if (get(MainActivity.MainActivityHandler.class, handler, "iActivity") != activity) return false;
		int tab = activity.getActiveTabIndex();
		if (tabView(activity, tab) == null) return false;
		switch (tab) {
			case 0:
				// The general tab is ready when its list has rows and the static values have been
				// loaded.
				return ! ((android.widget.ArrayAdapter<?>) get(MainActivity.class, activity, "iCpuInfoAdapter")).isEmpty()
						&& (Boolean) get(CpuGeneralTabLoader.class, null, "iStaticValuesLoaded");
			case 1:
				// Other tabs are ready when their loader field is null and no update message for
				// them is queued.
				return idle(handler, "iCpuHistoryTabLoader", MainActivity.MainActivityHandler.UPDATE_CPU_HISTORY, MainActivity.MainActivityHandler.UPDATE_CPU_HISTORY_SILENT);
			case 2:
				// The profiles tab has a single update message; 0 fills the second slot.
				return idle(handler, "iProfilesTabLoader", MainActivity.MainActivityHandler.UPDATE_PROFILES, 0);
			default:
				return idle(handler, "iDeviceInfoTabLoader", MainActivity.MainActivityHandler.UPDATE_DEVICE_INFO, 0);
		}
	}

	private static boolean idle(MainActivity.MainActivityHandler handler, String loader, int request, int other_request) throws Exception {
		// All three conditions must hold: a queued message would change the tab again.
		return (get(MainActivity.MainActivityHandler.class, handler, loader) == null) && ! handler.hasMessages(request) && ! handler.hasMessages(other_request);
	}

	private static MainActivity.MainActivityHandler handler() throws Exception {
		return (MainActivity.MainActivityHandler) get(MainActivity.class, null, "iHandler");
	}

	private static boolean holds(View view, String text) {
		// contentEquals compares the text against the view's CharSequence without converting it.
		if ((view instanceof TextView) && text.contentEquals(((TextView) view).getText())) return true;
		if (view instanceof ViewGroup) {
			// Walks the view tree depth first.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (holds(((ViewGroup) view).getChildAt(i), text)) return true;
		}
		return false;
	}

	static Object get(Class<?> type, Object object, String name) throws Exception {
		// getDeclaredField looks only at fields declared on the exact class given, not on its
		// superclasses; a null object reads a static field.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	static void set(Class<?> type, Object object, String name, Object value) throws Exception {
		// Same lookup as get; a null object writes a static field.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}
}
