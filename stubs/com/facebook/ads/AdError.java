/*
 * Stand-in for Facebook Audience Network's ad error (com.facebook.ads.AdError): the code and
 * message of a failed load.
 */
package com.facebook.ads;

public class AdError {
	public static final int NO_FILL_ERROR_CODE = 1001;

	private final int errorCode;
	private final String errorMessage;

	public AdError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return errorCode + " " + errorMessage;
	}
}
