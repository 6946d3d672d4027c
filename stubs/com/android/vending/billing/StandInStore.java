// Stand-in for the Google Play store side of in-app billing: nothing can be bought here,
// and only purchases a test records are listed as owned.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import java.util.ArrayList;

public class StandInStore implements IInAppBillingService {
    private static final ArrayList<String> purchases = new ArrayList<String>();

    // Tests only: the store then lists this sku as owned.
    public static synchronized void recordPurchase(String sku) {
        purchases.add(sku);
    }

    // Tests only: forget the recorded purchases.
    public static synchronized void clearPurchases() {
        purchases.clear();
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 3); // billing unavailable, no BUY_INTENT
        return result;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items;
        synchronized (StandInStore.class) {
            items = new ArrayList<String>(purchases);
        }
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String sku : items) {
            // Only productId and no signature; Play's data also carries a purchaseToken and is
            // signed.
            data.add("{\"productId\":\"" + sku + "\"}");
            signatures.add("");
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    public IBinder asBinder() {
        return null;
    }
}
