/*
 * Wraps the platform's in-app billing service (API version 3) for pack purchases. The constructor
 * binds the service; once BillingConnection reports it connected, owned purchases are restored
 * into PackManager a single time, which is tracked by a "restored" flag in private preferences.
 * buyProduct launches the purchase flow with request code 1001, and Main.onActivityResult reads
 * the result and calls consumePurchase. service stays null until connected and again after a
 * disconnect.
 */
package com.garnobex.lavabubble;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

// in-app billing purchase manager
public class InAppBilling {
	public IInAppBillingService service;
	public ServiceConnection connection = new BillingConnection(this);
	public PackManager store;
	public Context context;
	public BitmapLoader audio;
	public GameState level;

	// binds to the Google Play billing service
	public InAppBilling(Context context, GameState level, BitmapLoader audio, PackManager store) {
		this.store = store;
		this.context = context;
		this.audio = audio;
		this.level = level;
		// Targeting the vending package directly keeps the bind intent explicit.
		Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		billingIntent.setPackage("com.android.vending");
		context.bindService(billingIntent, connection, Context.BIND_AUTO_CREATE);
	}

	// unlocks purchased packs from restored product IDs
	private void restorePurchases(ArrayList productIds) {
		for (int i = 0; i < productIds.size(); i++) {
			String productId = (String) productIds.get(i);
			store.unlockPack(productId);
		}

		store.restored = true;
		saveRestoredFlag();
	}

	// loads the restored flag from shared preferences
	final void loadRestoredFlag() {
		SharedPreferences prefs = context.getSharedPreferences("com.garnobex.lavabubble.storage", Context.MODE_PRIVATE);
		store.restored = prefs.getBoolean("restored", false);
	}

	// persists the restored flag to shared preferences
	private void saveRestoredFlag() {
		SharedPreferences prefs = context.getSharedPreferences("com.garnobex.lavabubble.storage", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("restored", store.restored);
		editor.commit();
	}

	public void unbind() {
		if (connection != null) {
			context.unbindService(connection);
		}
	}

	// launches in-app purchase dialog for a product ID
	public void buyProduct(String productId) {
		try {
			store.purchasing = true;
			// Throws if service is still null or the bundle lacks an intent. The catch resets
			// purchasing, so the store does not stay stuck in the buying state.
			Bundle purchaseBundle = service.getBuyIntent(3, context.getPackageName(), productId, "inapp", "");
			PendingIntent buyIntent = (PendingIntent) purchaseBundle.getParcelable("BUY_INTENT");
			((Main) context).startIntentSenderForResult(buyIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
		} catch (Exception ex) {
			store.purchasing = false;
		}
	}

	// queries owned purchases and restores matching packs
	public void queryPurchases() {
		try {
			Bundle owned = service.getPurchases(3, context.getPackageName(), "inapp", (String) null);
			// Only response code 0 means success; any other code or an exception leaves restored
			// false, so the query is retried on the next connection.
			if (owned.getInt("RESPONSE_CODE") == 0) {
				ArrayList productIds = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				restorePurchases(productIds);
			}
		} catch (Exception ex) {
			// swallowed
		}
	}

	/**
	 * Unlocks the pack locally from the product id.
	 */
	public void consumePurchase(String productId) {
		store.unlockPack(productId);
	}
}
