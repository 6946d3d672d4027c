/*
 * Bridges the billing service bind callbacks into InAppBilling. On connect it marks the store
 * connected, wraps the binder and queries owned purchases unless the persisted restored flag is
 * set; on disconnect it clears both.
 */
package com.garnobex.lavabubble;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

// manages Google Play billing service connection callbacks
class BillingConnection implements ServiceConnection {
	final InAppBilling outer;

	// creates connection wrapper for billing service
	BillingConnection(InAppBilling billing) {
		outer = billing;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		outer.store.connected = true;
		outer.service = IInAppBillingService.Stub.asInterface(service);
		// Must run before the check below, since it fills store.restored from preferences.
		outer.loadRestoredFlag();
		if (!outer.store.restored) {
			outer.queryPurchases();
		}

	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		outer.service = null;
		outer.store.connected = false;
	}
}
