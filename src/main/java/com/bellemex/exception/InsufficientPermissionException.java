package com.bellemex.exception;

/**
 * This Exception is to throw an exception and inform the user application don't have 
 * sufficient permissions.
 *
 */
public class InsufficientPermissionException extends WSException{

	private static final String EXCEPTION_MESSAGE = "Not enough permission is given to the application.";
	
	public InsufficientPermissionException(){
		super(EXCEPTION_MESSAGE);
		setExceptionType(ExceptionTypes.PERMISSIONS_ERROR);
	}
	
	/**
	 * The given text replaces the default message instead of being appended to it; the type is
	 * still PERMISSIONS_ERROR.
	 */
	public InsufficientPermissionException(String additionalErrorMessage) {
		super(additionalErrorMessage);
		setExceptionType(ExceptionTypes.PERMISSIONS_ERROR);
	}
	
}
