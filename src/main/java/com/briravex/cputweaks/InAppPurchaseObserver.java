/*
 * Wraps one BillingService connection for the single pro product. The constructor connects and
 * reads the owned state. hasPayedFor and onActivityResult read it again through update, which
 * broadcasts only on a change, and disconnect ends the connection. The cached iPayedFor is the
 * only state and is written only in the constructor and under update's lock.
 */
package com.briravex.cputweaks;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.BillingService;
import com.briravex.utilities.LogUtilities;

/**
 * Keeps the purchase state of the pro version, bought in app through the Play billing service.
 * Every change of that state is broadcast as ACTION_PRO_VERSION_STATE_CHANGED.
 */
public class InAppPurchaseObserver {
	public static final String ACTION_PRO_VERSION_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".PRO_VERSION_STATE_CHANGED";

	private static final int PURCHASE_REQUEST_CODE = 3001;

	private final Context iContext;
	private final BillingService iBillingService;
	private final String iProductId;
	private boolean iPayedFor;

	public InAppPurchaseObserver(Context context) {
		iContext = context;
		// A package named a.b gives the product a.b.pro.
		iProductId = context.getPackageName() + ".pro";
		iBillingService = new BillingService(context);
		if (! iBillingService.connect()) LogUtilities.show(this, "Can't connect to billing service");
		// Read even when connect failed; this first state is stored without a broadcast.
		iPayedFor = iBillingService.isOwned(iProductId);
		LogUtilities.show(this, "Class created");
	}

	public void disconnect() {
		iBillingService.disconnect();
		LogUtilities.show(this, "Billing service disconnected");
	}

	/**
	 * Asks the billing service again and tells everyone when the answer changed.
	 */
	private synchronized boolean update() {
		// Synchronized, so two concurrent checks can't both see and announce the same change.
		boolean payed_for = iBillingService.isOwned(iProductId);
		if (payed_for != iPayedFor) {
			iPayedFor = payed_for;
			LogUtilities.show(this, String.format("Pro version is now %s", payed_for ? "purchased" : "not purchased"));
			iContext.sendBroadcast(new Intent(ACTION_PRO_VERSION_STATE_CHANGED));
		}
		return iPayedFor;
	}

	public boolean hasPayedFor() {
		// Each call asks the billing service again instead of returning the cached value.
		return update();
	}

	public boolean isBillingSupported() {
		return iBillingService.isBillingSupported();
	}

	/**
	 * Starts the purchase flow; its result comes back through onActivityResult.
	 */
	public boolean buyProVersion(Activity activity) {
		Intent intent = iBillingService.getPurchaseIntent(iProductId);
		if (intent == null) {
			LogUtilities.show(this, "Purchase flow can't be started");
			return false;
		}
		try {
			activity.startActivityForResult(intent, PURCHASE_REQUEST_CODE);
			return true;
		} catch (ActivityNotFoundException e) {
			LogUtilities.show(this, e);
			return false;
		}
	}

	/**
	 * True when the result belongs to the purchase flow, whatever it says: the state is taken from
	 * the billing service, not from the result.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes belong to the caller's own activities and are left to it.
		if (requestCode != PURCHASE_REQUEST_CODE) return false;
		LogUtilities.show(this, String.format("Purchase flow ended with result %d", resultCode));
		update();
		return true;
	}
}
