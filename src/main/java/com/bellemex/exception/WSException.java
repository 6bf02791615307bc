package com.bellemex.exception;

/**
 * Base of the SDK's exceptions. Each subclass sets its {@link ExceptionTypes} in its constructor,
 * so the type is never null.
 */
public class WSException extends Exception {

	private ExceptionTypes exceptionType = ExceptionTypes.SDK_ERROR;

	public WSException(String message) {
		super(message);
	}

	public ExceptionTypes getExceptionType() {
		return exceptionType;
	}

	public void setExceptionType(ExceptionTypes exceptionType) {
		this.exceptionType = exceptionType;
	}
}
