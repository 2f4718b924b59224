/*
 * Stand-in for the Play Store's billing service interface (a billing service is not rebuilt).
 * Nothing here serves it, so the app stays unpaid; only a test's own Stub, bound in its place,
 * can answer otherwise.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A remote binder yields null in this stub, whereas a generated AIDL Stub wraps it in
            // a Proxy.
            return (local instanceof IInAppBillingService) ? (IInAppBillingService)local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
