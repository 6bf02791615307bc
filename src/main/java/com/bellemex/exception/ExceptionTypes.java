package com.bellemex.exception;

/**
 * The kind of a {@link WSException}, handed to
 * {@link com.bellemex.interfaces.AdErrorEventListener#onFailedWithError}.
 */
public enum ExceptionTypes {
	SDK_ERROR,
	JSON_PARSE_ERROR,
	PERMISSIONS_ERROR,
	NETWORK_ERROR,
	BANDWIDTH_EXCEEDED_ERROR,
	NO_AD_ERROR,
	NO_SID_ERROR,
	MEDIA_ERROR
}
