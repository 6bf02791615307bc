package com.bellemex.exception;

/**
 * The ad server answered with an error; the message is the server's error text.
 */
public class NoAdException extends WSException {

	public NoAdException(String errorText) {
		super(errorText);
		setExceptionType(ExceptionTypes.NO_AD_ERROR);
	}
}
