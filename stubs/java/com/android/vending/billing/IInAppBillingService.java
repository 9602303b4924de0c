// Stand-in for Google Play's in-app billing service (a plain stand-in that answers unpaid: billing unavailable).
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    class Stub {
        // Play's BILLING_UNAVAILABLE response code
        private static final int BILLING_UNAVAILABLE = 3;

        public static IInAppBillingService asInterface(IBinder service) {
            // No binder (Play Store not there): no service, as with the real interface
            if (service == null) {
                return null;
            }
            return new IInAppBillingService() {
                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                    Bundle answer = new Bundle();
                    answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
                    return answer;
                }
            };
        }
    }
}
