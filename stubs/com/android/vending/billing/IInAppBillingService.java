/*
 * Stands in for Google Play's in-app billing v3 service interface (the IInAppBillingService AIDL
 * that an app compiles in): the calls BillingHelper makes, and the Stub that turns the bound
 * IBinder into this interface.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The billing service's calls (API version 3). Answers are Bundles under the v3 keys:
 * RESPONSE_CODE (0 is OK), DETAILS_LIST, BUY_INTENT, INAPP_PURCHASE_ITEM_LIST,
 * INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST and INAPP_CONTINUATION_TOKEN.
 */
public interface IInAppBillingService extends IInterface {

	/** 0 when the service supports this API version and item type for the package. */
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	/** The details (JSON, under DETAILS_LIST) of the products named under ITEM_ID_LIST. */
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	/** A PendingIntent (BUY_INTENT) that opens the purchase screen for the product. */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	/** The owned items with their signed purchase data, a page at a time. */
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	/** The service's side: a Binder that is its own interface, as AIDL's Stub is in one process. */
	abstract class Stub extends Binder implements IInAppBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The interface behind a bound binder, or null when there is none. */
		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder == null)
				return null;
			return (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
