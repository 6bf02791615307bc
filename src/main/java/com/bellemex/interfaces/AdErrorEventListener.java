package com.bellemex.interfaces;

import com.bellemex.exception.ExceptionTypes;

/**
 * Receives the errors of an ad space or of one of its helpers (the sender).
 */
public interface AdErrorEventListener {

    void onFailedWithError(Object sender, ExceptionTypes exceptionType, String message, Exception exception);
}
