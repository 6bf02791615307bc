/*
 * Carries a calendar failure as an ErrorCode plus an optional argument identifier, and turns that
 * pair into a readable message. The default code is OK, so an instance built without a code
 * reports no error, and callers test the code against OK rather than only the exception's
 * presence.
 */
package com.bellemex.internal.calendar;

public class WSCalendarException extends Exception {

    public enum ErrorCode {
        OK,
        INVALID_CALENDAR_DATATYPE,
        INVALID_LONG,
        INAVLID_STRING,
        CALENDAR_EVENT_ADD_FAIL,
        CALENDAR_REMINDER_ADD_FAIL,
        ICS_PARSING_EXP,
        NETWORK_EXCEPTION,
        IO_EXCEPTION,
        FILE_NOT_FOUND
    }

    /**
     * Inserted into the messages for the datatype and file-not-found codes; setErrorArgumentId can
     * fill it after construction.
     */
    private String errorArgumentId = "";
    private ErrorCode errorCode = ErrorCode.OK;

    public WSCalendarException() {
    }

    /**
     * The argument identifier keeps its default.
     */
    public WSCalendarException(ErrorCode error) {
        this.errorCode = error;
    }

    public WSCalendarException(ErrorCode error, String errorArgumentID) {
        this.errorCode = error;
        this.errorArgumentId = errorArgumentID;
    }

    public String getErrorArgumentId() {
        return errorArgumentId;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * OK, CALENDAR_EVENT_ADD_FAIL and CALENDAR_REMINDER_ADD_FAIL have no case and return the
     * initial empty message; for example INVALID_LONG with identifier startDate gives "Argument
     * startDate is not a valid long datatype."
     */
    public String getErrorMessage() {
        String message = "";
        switch (errorCode) {
            case INVALID_CALENDAR_DATATYPE:
                message = "Argument is not a valid " + errorArgumentId + " object.";
                break;
            case INVALID_LONG:
                message = "Argument " + errorArgumentId + " is not a valid long datatype.";
                break;
            case INAVLID_STRING:
                message = "Argument " + errorArgumentId + " is not a valid String datatype.";
                break;
            case ICS_PARSING_EXP:
                message = "Not a valid ICS file.";
                break;
            case NETWORK_EXCEPTION:
                message = "Network exception occured.";
                break;
            case IO_EXCEPTION:
                message = "IO exception occured. Unable to read file.";
                break;
            case FILE_NOT_FOUND:
                message = "File not found" + " : " + errorArgumentId;
                break;
        }
        return message;
    }

    public void setErrorArgumentId(String errorArgumentId) {
        this.errorArgumentId = errorArgumentId;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

}
