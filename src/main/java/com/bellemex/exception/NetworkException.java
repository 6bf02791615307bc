package com.bellemex.exception;

/**
 * A failed HTTP exchange; the status code is 0 when the server gave none.
 */
public class NetworkException extends WSException {

	private int statusCode;

	public NetworkException(String message) {
		this(message, 0);
	}

	public NetworkException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
		setExceptionType(ExceptionTypes.NETWORK_ERROR);
	}

	public int getStatusCode() {
		return statusCode;
	}
}
