package com.ralnovio.battleshipsworld.store.billing.util;

/**
 * The outcome of a billing operation: Google Play's response code (0 is success) or one of
 * BillingHelper's own negative codes, with a message that tells it.
 */
public class BillingResult {

	private final int response;
	private final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message + " (response: " + response + ")";
	}

	public boolean isSuccess() {
		return response == BillingHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String getMessage() {
		return message;
	}
}
