package com.ralnovio.battleshipsworld.store.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as Google Play lists them (one JSON object of getSkuDetails' DETAILS_LIST).
 */
public class SkuDetails {

	private final String sku;
	private final String price;

	SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		sku = o.getString("productId");
		price = o.optString("price");
	}

	String getSku() {
		return sku;
	}

	/** The price as Play formats it for the user, currency included. */
	public String getPrice() {
		return price;
	}
}
