/*
 * Stand-in for the app store's billing service (not served by the package registries). Whatever
 * binder the store hands over, asInterface gives a service that always answers unpaid: no
 * purchases, and no buy intent.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {
    int RESULT_OK = 0;
    int RESULT_BILLING_UNAVAILABLE = 3;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /**
     * Unlike the AIDL-generated Stub, a Binder whose asInterface returns a proxy that calls the
     * store's service, this Stub is not a Binder and answers locally without using the binder.
     */
    abstract class Stub {
        public static IInAppBillingService asInterface(final IBinder binder) {
            if (binder == null)
                return null;
            return new IInAppBillingService() {
                public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                    Bundle owned = new Bundle();
                    owned.putInt("RESPONSE_CODE", RESULT_OK);
                    owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                    owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                    owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                    return owned;
                }

                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                    Bundle answer = new Bundle();
                    answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                    return answer;
                }

                public IBinder asBinder() {
                    return binder;
                }
            };
        }
    }
}
