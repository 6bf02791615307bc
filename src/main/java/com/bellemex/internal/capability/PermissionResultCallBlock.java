package com.bellemex.internal.capability;

/**
 * Receives the outcome of a permission dialog, plus notice when one is raised.
 */
public interface PermissionResultCallBlock {

     /**
     * Callback Method to get Permission Result
     * @param requestCode int
     * @param permissions String[]
     * @param grantResults int[]
     */
    void perform(int requestCode, String[] permissions, int[] grantResults);

    /**
     * Callback Method to get info if Permission Request dialog has been raised
     */
    void onPermissionRequested();
}
