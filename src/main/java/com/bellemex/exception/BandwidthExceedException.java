package com.bellemex.exception;

/**
 * An ad request came too soon after the previous one and was not sent.
 */
public class BandwidthExceedException extends WSException {

	private static final String EXCEPTION_MESSAGE = "Ad requests are sent too often.";

	public BandwidthExceedException() {
		super(EXCEPTION_MESSAGE);
		setExceptionType(ExceptionTypes.BANDWIDTH_EXCEEDED_ERROR);
	}
}
