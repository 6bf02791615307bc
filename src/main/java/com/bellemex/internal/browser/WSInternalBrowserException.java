/*
 * Reports internal browser failures as an error code plus free-text detail, which getErrorMessage
 * composes into a readable message. That message is kept apart from Throwable's own message, which
 * no constructor here sets.
 */
package com.bellemex.internal.browser;

public class WSInternalBrowserException extends Exception {

    public enum ErrorCode {
        OK,
        INITIALIZATION_ERROR
    }

    private String errorArgumentId = "";
    private ErrorCode errorCode = ErrorCode.OK;

    private String detailMessage = "";

    public WSInternalBrowserException() {
    }

    public WSInternalBrowserException(ErrorCode aErrorCode) {
        errorCode = aErrorCode;
    }

    public WSInternalBrowserException(ErrorCode aErrorCode, String anErrorArgumentId) {
        errorCode = aErrorCode;
        errorArgumentId = anErrorArgumentId;
    }

    public String getErrorArgumentId() {
        return errorArgumentId;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * OK yields an empty string; INITIALIZATION_ERROR yields the fixed prefix followed by
     * detailMessage, ending in a trailing space when no detail was set.
     */
    public String getErrorMessage() {
        String aString = "";
        switch (errorCode) {
            case INITIALIZATION_ERROR: {
                aString = "WSInternal browser Initialization failed. " + detailMessage;
                break;
            }
        }
        return aString;
    }

    public void setDetailMessage(String detailMessage) {
        this.detailMessage = detailMessage;
    }

    public void setErrorArgumentId(String anErrorArgumentId) {
        errorArgumentId = anErrorArgumentId;
    }

    public void setErrorCode(ErrorCode aErrorCode) {
        errorCode = aErrorCode;
    }
}
