package com.ralnovio.battleshipsworld.store.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Google Play reports it (the purchase data JSON of INAPP_PURCHASE_DATA).
 */
public class Purchase {

	private final String sku;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		sku = new JSONObject(jsonPurchaseInfo).getString("productId");
	}

	public String getSku() {
		return sku;
	}
}
