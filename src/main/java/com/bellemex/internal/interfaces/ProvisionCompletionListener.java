package com.bellemex.internal.interfaces;

/**
 * Told when the SDK's provisioning has finished.
 */
public interface ProvisionCompletionListener {

    void onProvisionComplete();
}
