// Stand-in for Google Play's in-app billing AIDL interface: only the calls this project makes.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        public IBinder asBinder() {
            return this;
        }

        // A Stub is returned as it is; anything else gets the stand-in store.
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder instanceof Stub) {
                return (Stub) binder;
            }
            // AIDL returns null for null; this stub never does.
            return new StandInStore();
        }
    }
}
