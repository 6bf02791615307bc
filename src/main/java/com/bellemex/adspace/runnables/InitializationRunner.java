package com.bellemex.adspace.runnables;

import com.bellemex.adspace.AdSpaceController;

/**
 * Runs on the UI thread once provisioning is done (and, for XML ad spaces, after the attributes
 * are read): it reports the errors logged while the ad space was built, such as missing
 * permissions.
 */
public class InitializationRunner implements Runnable {

    private AdSpaceController adSpaceController;

    public InitializationRunner(AdSpaceController adSpaceController) {
        this.adSpaceController = adSpaceController;
    }

    @Override
    public void run() {
        adSpaceController.publishExistingExceptionLog();
    }
}
