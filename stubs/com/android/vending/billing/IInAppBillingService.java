// Stand-in for the Play Store's in-app billing interface (version 3), which the store hands in through its binder:
// only the members that GooglePlayBilling calls. A local Binder that extends Stub is handed back by asInterface.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService
{
    public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    public static abstract class Stub extends Binder implements IInAppBillingService
    {
        public static IInAppBillingService asInterface(IBinder obj)
        {
            // In this stub, a binder that is not a local IInAppBillingService gives null. The
            // AIDL-generated Stub instead wraps such a binder in a proxy.
            return obj instanceof IInAppBillingService ? (IInAppBillingService)obj : null;
        }
    }
}
