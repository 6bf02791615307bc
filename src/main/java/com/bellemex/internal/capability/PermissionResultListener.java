/*
 * Receives runtime permission results. CapabilityManager implements it to clear its
 * pending-request flag and resume the paused ad spaces.
 */
package com.bellemex.internal.capability;

public interface PermissionResultListener {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
