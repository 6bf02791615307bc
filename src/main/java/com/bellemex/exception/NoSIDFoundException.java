package com.bellemex.exception;

/**
 * The ad space has no sid, so no ad can be asked for.
 */
public class NoSIDFoundException extends WSException {

	private static final String EXCEPTION_MESSAGE = "No sid is set for the ad space.";

	public NoSIDFoundException() {
		super(EXCEPTION_MESSAGE);
		setExceptionType(ExceptionTypes.NO_SID_ERROR);
	}
}
