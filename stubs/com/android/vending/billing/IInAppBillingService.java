// Stand-in for Google Play's in-app billing service interface (IInAppBillingService): the calls
// lib/IAP makes. Stub.asInterface answers locally that billing is unavailable, so nothing can be
// bought.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String token) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract static class Stub extends Binder implements IInAppBillingService {
        /** A local service that answers every call with "billing unavailable", for any binder. */
        public static IInAppBillingService asInterface(IBinder binder) {
            // Ignores the binder, even a null one, and builds a new local object; the
            // AIDL-generated asInterface returns null for null and otherwise a proxy that calls
            // the Play service.
            return new Unavailable();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static final class Unavailable extends Stub {
            private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                // Answers 3, billing unavailable, for every version and type; Google Play returns
                // 0 where billing is supported.
                return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                Bundle result = unavailable();
                result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                return result;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                return unavailable();
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                Bundle result = unavailable();
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                return result;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
            }

            private static Bundle unavailable() {
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
                return result;
            }
        }
    }
}
