/*
 * Callback receiving the resolved device identifier and an optional exception.
 */
package com.bellemex.internal.linking;

public interface AdvertisingIdStatusListener {
    void onIdRetrieved(String androidIdfa, Exception ex);
}
