/*
 * Stand-in for the Google Play in-app billing service (reached through the Play Store on a
 * device), which is not served here. It is this project's own small code, not the Play library:
 * billing is available while connected, a purchase request gives an intent that no installed
 * activity handles, and nothing is ever owned. Only a test's own call to setOwnedForTest can mark
 * a product as bought.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class BillingService {
	public static final String ACTION_PURCHASE = BillingService.class.getName() + ".PURCHASE";
	public static final String EXTRA_PRODUCT_ID = "product-id";
	public static final String EXTRA_PACKAGE_NAME = "package-name";

	/**
	 * Products bought on this device. Empty unless a test fills it.
	 */
	private static final Set<String> iOwnedProducts = new HashSet<String>();

	private final Context iContext;
	private boolean iConnected;

	public BillingService(Context context) {
		iContext = context;
		iConnected = false;
	}

	public boolean connect() {
		iConnected = true;
		return iConnected;
	}

	public void disconnect() {
		iConnected = false;
	}

	public boolean isBillingSupported() {
		return iConnected;
	}

	/**
	 * The intent of the purchase screen for a product, or null when not connected or already owned.
	 */
	public Intent getPurchaseIntent(String product_id) {
		if ((! iConnected) || isOwned(product_id)) return null;
		return new Intent(ACTION_PURCHASE).putExtra(EXTRA_PRODUCT_ID, product_id).putExtra(EXTRA_PACKAGE_NAME, iContext.getPackageName());
	}

	public boolean isOwned(String product_id) {
		synchronized (iOwnedProducts) {
			return iConnected && iOwnedProducts.contains(product_id);
		}
	}

	/**
	 * For tests only: marks a product as bought or not bought.
	 */
	public static void setOwnedForTest(String product_id, boolean owned) {
		synchronized (iOwnedProducts) {
			if (owned) iOwnedProducts.add(product_id);
			else iOwnedProducts.remove(product_id);
		}
	}
}
