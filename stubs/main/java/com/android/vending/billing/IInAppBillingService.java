// Stand-in for com.android.vending.billing.IInAppBillingService, the interface of Google Play's
// in-app billing service (API 3; normally generated from its AIDL file). No Google Play exists
// here, so Stub.asInterface() ignores the binder the bind gave and answers the local stand-in
// InAppBillingStandIn, which never completes a purchase unless a test sets it to paid.
// Only the calls the app makes are here.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub {
        public static IInAppBillingService asInterface(IBinder obj) {
            return InAppBillingStandIn.INSTANCE;
        }
    }
}
