package com.briravex.cputweaks;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.view.View;

import com.android.vending.billing.BillingService;
import com.briravex.cputweaks.ui.PreferencesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Main.hasPayedFor's chain (promo key, IndieYard coupon, billing). The billing stand-in is set
 * paid only by this test's own call, and set back after each test.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
	private Application iApplication;
	private String iProduct;
	private SharedPreferences iPreferences;
	private Activity iActivity;

	@Before
	public void setUp() {
		iApplication = RuntimeEnvironment.getApplication();
		iProduct = iApplication.getPackageName() + ".pro";
		iPreferences = ApplicationPreferences.getPreferences(iApplication);
		BillingService.setOwnedForTest(iProduct, false);
		// As MainActivity does: it holds the shared objects, among them the purchase observer.
		iActivity = Robolectric.buildActivity(Activity.class).setup().get();
		Main.getInstance().registerGlobalObjectsReferrer(iActivity);
	}

	@After
	public void tearDown() {
		BillingService.setOwnedForTest(iProduct, false);
		Main.getInstance().unregisterGlobalObjectsReferrer(iActivity);
	}

	@Test
	public void everyLinkOfTheChainAnswersUnpaid() {
		// A promo key for an account of the device: the placeholder key file decrypts nothing.
		shadowOf(AccountManager.get(iApplication)).addAccount(new Account("user@example.com", "com.google"));
		iPreferences.edit().putString("pro-account", "user@example.com").putString("pro-key", "bm90IGEga2V5").commit();
		assertFalse(Main.getInstance().isRegistrationKeyValid());
		// An old verification no longer counts: the chain runs again and forgets it.
		iPreferences.edit().putLong("last-license-verification-time", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).commit();
		assertFalse(Main.getInstance().hasPayedFor());
		assertFalse(iPreferences.contains("last-license-verification-time"));
		// Without the shared objects (no screen holds them) billing is not asked at all.
		Main.getInstance().unregisterGlobalObjectsReferrer(iActivity);
		BillingService.setOwnedForTest(iProduct, true);
		assertFalse(Main.getInstance().hasPayedFor());
	}

	@Test
	public void onlyTheTestsOwnCallMakesItPaidAndUnlocksTheGatedOptions() {
		BillingService.setOwnedForTest(iProduct, true);
		assertTrue(Main.getInstance().hasPayedFor());
		assertTrue(iPreferences.contains("last-license-verification-time"));
		assertEquals(InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED, shadowOf(iApplication).getBroadcastIntents().get(shadowOf(iApplication).getBroadcastIntents().size() - 1).getAction());
		// Already bought: no purchase flow.
		assertFalse(Main.getInstance().buyProVersion(iActivity));

		ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
		shadowOf(getMainLooper()).idle();
		PreferenceFragment fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
		assertEquals(View.GONE, controller.get().findViewById(R.id.ads).getVisibility());
		assertTrue(fragment.findPreference("add-status-bar-shortcut").isEnabled());
		assertTrue(fragment.findPreference("app_version").getSummary().toString().endsWith(iApplication.getString(R.string.pro)));
		assertNull(fragment.findPreference("app_version").getOnPreferenceClickListener());
		controller.pause().stop().destroy();
	}
}
