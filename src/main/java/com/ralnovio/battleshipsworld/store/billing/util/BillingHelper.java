package com.ralnovio.battleshipsworld.store.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3) for the store screens: binds the
 * service, reads the owned items and the products' details, runs the purchase flow and checks every
 * purchase's signature against the app's public key. A purchase without a key or a valid signature
 * does not count. Every listener is called on the main thread, and one asynchronous operation
 * (inventory query or purchase flow) runs at a time.
 */
public class BillingHelper {

	static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// the helper's own result codes
	private static final int HELPER_REMOTE_EXCEPTION = -1001;
	private static final int HELPER_BAD_RESPONSE = -1002;
	private static final int HELPER_VERIFICATION_FAILED = -1003;
	private static final int HELPER_SEND_INTENT_FAILED = -1004;
	private static final int HELPER_USER_CANCELLED = -1005;
	private static final int HELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	private static final String TAG = "BillingHelper";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	/** Calls back when the service is bound and says whether it can sell items. */
	public interface OnSetupFinishedListener {
		void onSetupFinished(BillingResult result);
	}

	/** Gets an inventory query's result; the inventory is null when the query failed. */
	public interface InventoryListener {
		void onInventoryLoaded(BillingResult result, Inventory inventory);
	}

	/** Gets a purchase flow's result, and the purchase Play reported (null when none). */
	public interface PurchaseListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	private final Context context;
	private final String publicKey;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean debugLogging;

	private volatile IInAppBillingService service;
	private ServiceConnection connection;
	private boolean bound;
	private volatile boolean setupDone;
	private volatile boolean disposed;
	private String asyncOperation;

	private int purchaseRequestCode;
	private PurchaseListener purchaseListener;

	/** base64PublicKey: the app's Play public key (base64 X.509), which every purchase is checked against. */
	public BillingHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
		this.publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	/** Binds Play's billing service and asks whether it sells in-app items to this app. */
	public void startSetup(final OnSetupFinishedListener listener) {
		if (setupDone)
			throw new IllegalStateException("BillingHelper is already set up.");
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				if (disposed)
					return;
				service = IInAppBillingService.Stub.asInterface(binder);
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (service != null)
						response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = HELPER_REMOTE_EXCEPTION;
				}
				setupDone = response == BILLING_RESPONSE_RESULT_OK;
				logDebug("Billing setup: " + response);
				listener.onSetupFinished(new BillingResult(response,
						setupDone ? "Setup successful." : "In-app billing is not available."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		if (!bound)
			listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
	}

	/** Unbinds the service; no listener is called after this. */
	public void dispose() {
		disposed = true;
		setupDone = false;
		if (bound)
			context.unbindService(connection);
		bound = false;
		connection = null;
		service = null;
		purchaseListener = null;
	}

	/** Reads the owned items and their details. */
	public void queryInventoryAsync(InventoryListener listener) {
		queryInventoryAsync(true, null, listener);
	}

	/**
	 * Reads the owned items on a worker thread and, when querySkuDetails is set, the details of
	 * the owned items and of moreSkus. Throws IllegalStateException when not set up or busy.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final InventoryListener listener) {
		checkSetupDone("queryInventory");
		startAsync("queryInventory");
		new Thread(new Runnable() {
			@Override
			public void run() {
				Inventory inventory = new Inventory();
				BillingResult result;
				try {
					int response = queryPurchases(inventory);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
						response = querySkuDetails(inventory, moreSkus);
					result = new BillingResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (RemoteException e) {
					result = new BillingResult(HELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new BillingResult(HELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				endAsync();
				final BillingResult finalResult = result;
				final Inventory finalInventory = result.isSuccess() ? inventory : null;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!disposed)
							listener.onInventoryLoaded(finalResult, finalInventory);
					}
				});
			}
		}, "billing-inventory").start();
	}

	/**
	 * Opens Play's purchase screen for the product; the result comes through
	 * {@link #handleActivityResult}. Throws IllegalStateException when not set up or busy.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener) {
		checkSetupDone("launchPurchaseFlow");
		startAsync("launchPurchaseFlow");
		BillingResult failure;
		try {
			Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = responseCode(buy);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
				purchaseRequestCode = requestCode;
				purchaseListener = listener;
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			failure = new BillingResult(response, "Unable to buy item.");
		} catch (IntentSender.SendIntentException e) {
			failure = new BillingResult(HELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			failure = new BillingResult(HELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
		}
		purchaseListener = null;
		endAsync();
		listener.onPurchaseFinished(failure, null);
	}

	/**
	 * Takes the purchase screen's result and tells the purchase flow's listener. Returns false for a
	 * request code that no purchase flow of this helper is waiting for.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != purchaseRequestCode || purchaseListener == null)
			return false;
		PurchaseListener listener = purchaseListener;
		purchaseListener = null;
		endAsync();
		BillingResult result;
		Purchase purchase = null;
		if (data == null) {
			result = new BillingResult(HELPER_BAD_RESPONSE, "Null data in purchase result.");
		} else if (resultCode == Activity.RESULT_OK && responseCode(data.getExtras()) == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				purchase = new Purchase(purchaseData == null ? "" : purchaseData);
				result = verifyPurchase(purchaseData, signature)
						? new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success.")
						: new BillingResult(HELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku() + ".");
			} catch (JSONException e) {
				result = new BillingResult(HELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		} else if (resultCode == Activity.RESULT_OK) {
			result = new BillingResult(responseCode(data.getExtras()), "Problem purchasing item.");
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = new BillingResult(HELPER_USER_CANCELLED, "User canceled.");
		} else {
			result = new BillingResult(HELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		}
		logDebug("Purchase finished: " + result.getMessage());
		listener.onPurchaseFinished(result, purchase);
		return true;
	}

	/** Adds the owned items whose signature checks out; the others are logged and left out. */
	private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		String continuationToken = null;
		do {
			Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			int response = responseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (data == null || signatures == null)
				return HELPER_BAD_RESPONSE;
			for (int i = 0; i < data.size(); i++) {
				if (verifyPurchase(data.get(i), signatures.get(i)))
					inventory.addPurchase(new Purchase(data.get(i)));
				else
					logDebug("Purchase signature verification failed, item not added: " + data.get(i));
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continuationToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	/** Adds the details of the owned items and of moreSkus. */
	private int querySkuDetails(Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException {
		ArrayList<String> skus = new ArrayList<String>(inventory.getOwnedSkus());
		if (moreSkus != null)
			for (String sku : moreSkus)
				if (!skus.contains(sku))
					skus.add(sku);
		if (skus.isEmpty())
			return BILLING_RESPONSE_RESULT_OK;
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle answer = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
		ArrayList<String> details = answer.getStringArrayList("DETAILS_LIST");
		if (details == null) {
			int response = responseCode(answer);
			return response != BILLING_RESPONSE_RESULT_OK ? response : HELPER_BAD_RESPONSE;
		}
		for (String json : details)
			inventory.addSkuDetails(new SkuDetails(json));
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Whether signature is a valid SHA1withRSA signature of the purchase data under the app's
	 * public key. Without a key, data or signature no purchase passes.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			logDebug("Purchase verification failed: missing data.");
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException | java.io.UnsupportedEncodingException e) {
			logDebug("Purchase verification failed: " + e);
			return false;
		}
	}

	/** RESPONSE_CODE of an answer; Play leaves it out for OK at times. */
	private static int responseCode(Bundle bundle) {
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		return code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
	}

	private void checkSetupDone(String operation) {
		if (!setupDone)
			throw new IllegalStateException("Billing is not set up; cannot run " + operation + ".");
	}

	private synchronized void startAsync(String operation) {
		if (asyncOperation != null)
			throw new IllegalStateException("Cannot start " + operation + " while " + asyncOperation + " is running.");
		asyncOperation = operation;
	}

	private synchronized void endAsync() {
		asyncOperation = null;
	}

	private void logDebug(String message) {
		if (debugLogging)
			Log.d(TAG, message);
	}
}
