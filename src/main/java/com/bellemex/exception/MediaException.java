package com.bellemex.exception;

/**
 * An ad's audio or video could not be played; the message gives the reason.
 */
public class MediaException extends WSException {

	public MediaException(String reason) {
		super(reason);
		setExceptionType(ExceptionTypes.MEDIA_ERROR);
	}
}
