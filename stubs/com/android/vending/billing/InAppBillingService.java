/*
 * Stands in for Google Play's in-app billing service (bound with the intent
 * "com.android.vending.billing.InAppBillingService.BIND", package "com.android.vending") and for the
 * purchase screen that its buy intent opens. It answers unpaid: the products in products.txt have
 * details, nothing is owned, and a purchase screen ends cancelled, unless a test's own call
 * (recordPurchase) paid for that product.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The billing service of one device. It holds no signing key, so it signs nothing: a purchase it
 * hands out carries an empty signature. A host (a test) binds it for the app, e.g. with Robolectric's
 * ShadowApplication.setComponentNameAndServiceForBindServiceForIntent, and plays the purchase screen
 * with {@link #purchaseScreen(Intent)}.
 */
public class InAppBillingService extends IInAppBillingService.Stub {

	/** The catalogue, relative to the project root (the working directory). */
	private static final String PRODUCTS_FILE = "stubs/com/android/vending/billing/products.txt";

	/** The action of the purchase screen that a buy intent opens. */
	public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_DEVELOPER_ERROR = 5;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;

	private final Context context;

	/** "package/product id" to the product's details. */
	private final Map<String, JSONObject> products = new HashMap<String, JSONObject>();

	/** Package to the purchase data (JSON) of its owned items, in the order they were bought. */
	private final Map<String, List<JSONObject>> owned = new HashMap<String, List<JSONObject>>();

	/** "package/product id" that a test paid for: its next purchase screen ends paid. */
	private final Set<String> paid = new HashSet<String>();

	private int orders;

	/** The service on this device; the context makes its buy intents. */
	public InAppBillingService(Context context) {
		this.context = context;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(PRODUCTS_FILE), "UTF-8"));
			try {
				for (String line; (line = in.readLine()) != null; ) {
					if (line.trim().isEmpty() || line.startsWith("#"))
						continue;
					String[] f = line.split("\\|");
					products.put(f[0] + "/" + f[1], new JSONObject().put("productId", f[1]).put("type", "inapp")
							.put("price", f[3]).put("price_amount_micros", Long.parseLong(f[4]))
							.put("price_currency_code", f[5]).put("title", f[2]).put("description", f[6]));
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + PRODUCTS_FILE, e);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A test's own call: the next purchase screen for this product ends paid. */
	public synchronized void recordPurchase(String packageName, String sku) {
		paid.add(packageName + "/" + sku);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle answer = new Bundle();
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		int response = isBillingSupported(apiVersion, packageName, type);
		if (response == RESULT_OK && (skus == null || skus.size() > 20))
			response = RESULT_DEVELOPER_ERROR;
		if (response != RESULT_OK) {
			answer.putInt("RESPONSE_CODE", response);
			return answer;
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus) {
			JSONObject product = products.get(packageName + "/" + sku);
			if (product != null)
				details.add(product.toString());
		}
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle answer = new Bundle();
		int response = isBillingSupported(apiVersion, packageName, type);
		if (response == RESULT_OK && !products.containsKey(packageName + "/" + sku))
			response = RESULT_ITEM_UNAVAILABLE;
		else if (response == RESULT_OK && ownedPurchase(packageName, sku) != null)
			response = RESULT_ITEM_ALREADY_OWNED;
		answer.putInt("RESPONSE_CODE", response);
		if (response == RESULT_OK) {
			Intent screen = new Intent(PURCHASE_ACTION).setPackage("com.android.vending")
					.putExtra("packageName", packageName).putExtra("sku", sku)
					.putExtra("developerPayload", developerPayload);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = new Bundle();
		int response = isBillingSupported(apiVersion, packageName, type);
		answer.putInt("RESPONSE_CODE", response);
		if (response != RESULT_OK)
			return answer;
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		List<JSONObject> purchases = owned.get(packageName);
		if (purchases != null) {
			for (JSONObject purchase : purchases) {
				skus.add(purchase.optString("productId"));
				data.add(purchase.toString());
				signatures.add("");
			}
		}
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	/**
	 * Plays the purchase screen that a buy intent opened, as the host would run it: the result it
	 * ends with. Unpaid, it is RESULT_CANCELED with "user cancelled"; when a test recorded a purchase
	 * of the product, it is RESULT_OK with the purchase data (and an empty signature), and the
	 * product is owned from then on.
	 */
	public synchronized Instrumentation.ActivityResult purchaseScreen(Intent buyIntent) {
		String packageName = buyIntent.getStringExtra("packageName");
		String sku = buyIntent.getStringExtra("sku");
		Intent data = new Intent();
		if (!paid.remove(packageName + "/" + sku)) {
			data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
		}
		orders++;
		JSONObject purchase;
		try {
			purchase = new JSONObject().put("orderId", "GPA.0000-0000-0000-" + orders).put("packageName", packageName)
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", buyIntent.getStringExtra("developerPayload"))
					.put("purchaseToken", packageName + "." + sku + "." + orders);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		if (!owned.containsKey(packageName))
			owned.put(packageName, new ArrayList<JSONObject>());
		owned.get(packageName).add(purchase);
		data.putExtra("RESPONSE_CODE", RESULT_OK);
		data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
		data.putExtra("INAPP_DATA_SIGNATURE", "");
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}

	private JSONObject ownedPurchase(String packageName, String sku) {
		List<JSONObject> purchases = owned.get(packageName);
		if (purchases != null)
			for (JSONObject purchase : purchases)
				if (sku.equals(purchase.optString("productId")))
					return purchase;
		return null;
	}
}
