package com.bellemex.adframework;

/**
 * Receives what the controller page hands to JSExecutor.
 */
public interface JSExecutorCallback {
    /**
     * Text the page passed to sdk.message(...).
     */
    void receivedMessage(String message);

    /**
     * The value of a script run with JSExecutor.evaluate, as JSON text.
     */
    void receivedReturnValue(String returnedValue);
}
