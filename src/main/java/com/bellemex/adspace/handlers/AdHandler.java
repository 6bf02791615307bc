/*
 * Starts ad prefetching and ad running, but only once provisioning succeeds, retrying through
 * delayed posts on the controller's UI handler. Each entry point checks the provision state. If
 * the SDK is not ready, handleProvision re-posts the same work after a delay. Once ready, the work
 * is passed to the ad manager, provided permissions and the session id check pass. A run moves the
 * run-task state from READY to IN_PROGRESS, so a second runAd call made while one is pending is
 * ignored.
 */
package com.bellemex.adspace.handlers;

import com.bellemex.adspace.AdSpaceController;
import com.bellemex.adspace.models.RunTaskState;
import com.bellemex.internal.managers.ProvisionManager;

public class AdHandler {

    private AdSpaceController adSpaceController;

    public AdHandler(AdSpaceController adSpaceController) {
        this.adSpaceController = adSpaceController;
    }

    /**
     * Handle PrefetchAd functionality
     */
    private void handlePrefetchAd() {
        ProvisionManager provisionManager = ProvisionManager.sharedInstance(adSpaceController.model().getDeviceInfo());
        if (provisionManager == null || !provisionManager.isProvisioned()) {
            // A null or unprovisioned manager defers the prefetch. The retry re-enters through the
            // public prefetchAd.
            handleProvision(provisionManager, new Runnable() {

                public void run() {
                    prefetchAd();
                }
            });
        } else if (provisionManager.isSdkEnabled() && adSpaceController.hasRequiredPermissions()
                && adSpaceController.checkValidSid()) {
            // An SDK that is provisioned but disabled, or that lacks permissions or a valid sid,
            // ends here without prefetching and without retrying.
            adSpaceController.model().getAdManager().prefetchAd();
        }
        // Published on every call, whether the prefetch ran, was deferred or was skipped.
        adSpaceController.publishExistingExceptionLog();
    }

    /**
     * Retry Provision if failed before maximum retry count is reached.
     */
    private void handleProvision(ProvisionManager provisionManager, Runnable runnable) {
        if (provisionManager != null
                && provisionManager.getProvisionState() == ProvisionManager.ProvisionState.FAILED) {
            // A failed provision is started again right away. The follow-up is posted after 5000
            // ms only while the retry limit is not reached. Once it is reached, the chain stops
            // and the deferred work never runs.
            provisionManager.provision();
            if (!provisionManager.isMaxProvisionerTryReached()) {
                adSpaceController.getAdUiHandler().postDelayed(runnable, 5000L);
            }
        } else {
            // In any state other than FAILED, including a null manager, the work is checked again
            // after 500 ms.
            adSpaceController.getAdUiHandler().postDelayed(runnable, 500L);
        }
    }

    /**
     * Handle RunAd functionality
     */
    private void handleRunAd() {
        // Set before the readiness checks, so it stays IN_PROGRESS across retries. Nothing in this
        // class sets it back to READY.
        adSpaceController.model().setAdSpaceRunTaskState(RunTaskState.IN_PROGRESS);
        ProvisionManager provisionManager = ProvisionManager.sharedInstance(adSpaceController.model().getDeviceInfo());
        // Unlike prefetch, a disabled SDK also takes the retry path here instead of being skipped.
        if (!provisionManager.isProvisioned() || !provisionManager.isSdkEnabled()) {
            handleProvision(provisionManager, new Runnable() {

                public void run() {
                    // The retry calls handleRunAd directly, because runAd would now reject it: the
                    // state is IN_PROGRESS, not READY.
                    handleRunAd();
                }
            });
        } else if (adSpaceController.hasRequiredPermissions() && adSpaceController.checkValidSid()) {
            adSpaceController.model().getAdManager().runAd();
        }
        adSpaceController.publishExistingExceptionLog();
    }

    public void prefetchAd() {
        handlePrefetchAd();
    }

    public void runAd() {
        // Only a READY state starts a run.
        if (adSpaceController.model().getAdSpaceRunTaskState() == RunTaskState.READY) {
            handleRunAd();
        }
    }
}
