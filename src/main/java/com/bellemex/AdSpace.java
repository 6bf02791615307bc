/*
 * Provides the ad view an app places in its layout: each public method forwards to an
 * AdSpaceController built by AdSpaceControllerFactory, either from XML attributes or from the SID
 * and flags passed to a constructor. Construction first initializes the shared
 * FrameworkController, then builds the controller, then starts an AdvertisingIdTask whose listener
 * links the user with the retrieved advertising id. The permission-result listener is static, so
 * one listener serves every AdSpace in the process. destroy detaches the controller and nulls it;
 * after that, only the size and window-visibility hooks, which check for null, may still run.
 */
package com.bellemex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.bellemex.adframework.FrameworkController;
import com.bellemex.adframework.WisperAdSpace;
import com.bellemex.adspace.AdSpaceController;
import com.bellemex.adspace.AdSpaceControllerFactory;
import com.bellemex.adspace.handlers.AdQueueHandler;
import com.bellemex.adspace.models.AdEndAction;
import com.bellemex.adspace.models.AdState;
import com.bellemex.interfaces.AdAnimationEventListener;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;
import com.bellemex.interfaces.AdMediaEventListener;
import com.bellemex.interfaces.AdMediaSessionEventListener;
import com.bellemex.internal.capability.PermissionResultListener;
import com.bellemex.internal.interfaces.AdSoundsEventListener;
import com.bellemex.internal.linking.AdvertisingIdStatusListener;
import com.bellemex.internal.linking.AdvertisingIdTask;
import com.bellemex.internal.linking.WSUserLinking;
import com.bellemex.internal.views.avrpc.AvPlayerStateHandler;
import com.bellemex.internal.views.avrpc.RPCAudioController;
import com.bellemex.wisper.controller.RemoteObjectController;

import java.util.HashMap;
import java.util.Map;

/**
 * The View through which an application uses the WS Adframework. It can be
 * placed inside a layout using XML or instantiated programmatically.
 */
public final class AdSpace extends RelativeLayout implements ActivityLifecycle {

    /**
     * Shared by all instances. setRequestListener replaces it and destroy on any AdSpace clears
     * it, so later permission results are dropped until it is set again.
     */
    private static PermissionResultListener listener;
    /**
     * Target of every delegating method. It is null after destroy, so those methods must not be
     * called once destroy has run.
     */
    private AdSpaceController adSpaceController;
    private RemoteObjectController remoteObjectController;
    private WisperAdSpace wisperAdSpace;

    private AdvertisingIdTask advertisingIdTask;
    private AdvertisingIdStatusListenerImpl advertisingIdStatusListener;

    /**
     * Passes an empty SID with autoStart and autoUpdate off; regulatedMode becomes true through
     * the four-argument constructor.
     */
    public AdSpace(Context context) {
        this(context, "", false, false);
    }

    public AdSpace(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflation path: the non-null attrs select initFromXml, so the SID and flag arguments passed
     * to initializeAdSpace are not used.
     */
    public AdSpace(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeAdSpace(attrs, null, false, false, true);
    }

    /**
     * Both autoStart and autoUpdate default to true here.
     */
    public AdSpace(Context context, String sid) {
        this(context, sid, true, true);
    }

    public AdSpace(Context context, String sid, boolean autoStart) {
        this(context, sid, autoStart, true);
    }

    /**
     * Every constructor that takes a SID ends here and fixes regulatedMode to true;
     * setRegulatedMode can change it later.
     */
    public AdSpace(Context context, String sid, boolean autoStart, boolean autoUpdate) {
        this(context, sid, autoStart, autoUpdate, true);
    }

    private AdSpace(Context context, String sid, boolean autoStart, boolean autoUpdate, boolean regulatedMode) {
        super(context);
        initializeAdSpace(null, sid, autoStart, autoUpdate, regulatedMode);
    }

    /**
     * Clears the controller and the static permission listener, then cleans up the advertising id
     * task. It is called only from destroy, after the controller has been detached.
     */
    private void cleanUp() {
        adSpaceController = null;
        listener = null;
        advertisingIdTask.cleanUp();
    }

    /**
     * Order matters: the framework controller is initialized before the factory builds the
     * AdSpaceController, and the advertising id task is started last, with its listener kept in a
     * field.
     */
    private void initializeAdSpace(AttributeSet aSet, String sid, boolean autoStart, boolean autoUpdate, boolean regulateMode) {

        // Only the first call with a non-null context has effect; later AdSpaces reuse the
        // existing framework controller.
        FrameworkController.sharedInstance().initialize(getContext());

        if (aSet != null) {
            adSpaceController = new AdSpaceControllerFactory().initFromXml(this, aSet);
        } else {
            adSpaceController = new AdSpaceControllerFactory().initFromCode(this, sid, autoStart, autoUpdate, regulateMode);
        }
        advertisingIdStatusListener = new AdvertisingIdStatusListenerImpl();
        advertisingIdTask = new AdvertisingIdTask(getContext(), advertisingIdStatusListener);

        // The result reaches AdvertisingIdStatusListenerImpl.onIdRetrieved, which links the user
        // only when an id was obtained.
        advertisingIdTask.execute();
    }

    /**
     * Static, so an Activity can forward its permission callback without holding an AdSpace.
     * Without a registered listener the result is ignored.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (AdSpace.listener != null) {
            AdSpace.listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public static void setRequestListener(PermissionResultListener listener) {
        AdSpace.listener = listener;
    }

    /**
     * Initializes the shared framework controller ahead of any AdSpace, as WSApplication does in
     * onCreate. Repeated calls after the first effective one do nothing.
     */
    public static void warmUp(Context context) {
        FrameworkController.sharedInstance().initialize(context);
    }

    public void clearAdSpaceFocus() {
        adSpaceController.clearAdSpaceFocus();
    }

    public void closeAd() {
        adSpaceController.closeAd();
    }

    /**
     * Tells the controller the view is leaving its window before cleanUp releases it.
     * WSRecyclerViewAdapter calls this for each AdSpace it tracked.
     */
    @Override
    public void destroy() {
        adSpaceController.onDetachedFromWindow();
        cleanUp();
    }

    public void disableParentTouchTheft(boolean disableParentTouchTheft) {
        adSpaceController.disableParentTouchTheft(disableParentTouchTheft);
    }

    public boolean getAnimationEnabled() {
        return adSpaceController.getAnimationEnabled();
    }

    public AvPlayerStateHandler getAvListenerInstance(RPCAudioController rpcAudioController, int audioViewId) {
        return adSpaceController.getAvListenerInstance(rpcAudioController, audioViewId);
    }

    /**
     * Read from the controller's model rather than from the controller itself, unlike
     * getNextAdInfo.
     */
    public AdInfo getCurrentAdInfo() {
        return adSpaceController.model().getCurrentAdInfo();
    }

    public Map<String, String> getExtraParameters() {
        return adSpaceController.getExtraParameters();
    }

    /**
     * Returns a HashMap representing the {@link AdSpace} position and size.
     *
     * @return {HashMap} containing position and size.
     */
    public HashMap<String, Number> getFrameDictionary() {

        return adSpaceController.model().getFrame().asHashMap();
    }

    public AdInfo getNextAdInfo() {
        return adSpaceController.getNextAdInfo();
    }

    public AdState getProvidedAdState() {
        return adSpaceController.getProvidedAdState();
    }

    public AdQueueHandler getQueueHandler() {
        return adSpaceController.getQueueHandler();
    }

    public boolean getRegulatedMode() {
        return adSpaceController.getRegulatedMode();
    }

    public String getSID() {
        return adSpaceController.getSid();
    }

    public boolean isGPSEnabled() {
        return adSpaceController.isGPSEnabled();
    }

    /**
     * Returns if the view is currently paused or not.
     */
    public boolean isPaused() {
        return adSpaceController.isPaused();
    }

    /**
     * For Internal Use Only
     * <p>
     * Call this method in the Activity's onPause.
     */
    public void onAdsoundsActivityPaused() {
        adSpaceController.onAdsoundsActivityPaused();
    }

    /**
     * For Internal Use Only
     * <p>
     * Call this method in the Activity's onResume.
     */
    public void onAdsoundsActivityResumed() {
        adSpaceController.onAdsoundsActivityResumed();
    }

    /**
     * For Internal Use Only
     * <p>
     * Used as a hook to report size changes of the AdSpace to the controller.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The null check covers size changes that arrive after destroy has cleared the controller.
        if (adSpaceController != null) {
            adSpaceController.onSizeChanged(w, h, oldw, oldh);
        }
    }

    /**
     * For Internal Use Only
     * <p>
     * Used as a hook to report visibility changes of the AdSpace's window to
     * the AdSpaceController.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Same guard as onSizeChanged, since window visibility can change after destroy.
        if (adSpaceController != null) {
            adSpaceController.onWindowVisibilityChanged(visibility);
        }
    }

    @Override
    public void pause() {
        adSpaceController.pause();
    }

    public void prefetchAd() {
        adSpaceController.prefetchAd();
    }

    /**
     * Tells the {@link AdSpace} controller to resume if it was previously
     * paused.
     */
    @Override
    public void resume() {
        adSpaceController.resume();
    }

    /**
     * Returns the {@link AdEndAction} reported by the controller.
     */
    public AdEndAction retrieveAdEndAction() {
        return adSpaceController.retrieveAdEndAction();
    }

    /**
     * Tells the {@link AdSpace} controller to run an ad.
     *
     * @see #pause()
     */
    public void runAd() {
        adSpaceController.runAd();
    }

    public void setAdAnimationEventListener(AdAnimationEventListener listener) {
        adSpaceController.setAdAnimationEventListener(listener);
    }

    public void setAdEndAction(AdEndAction adEndAction) {
        adSpaceController.setAdEndAction(adEndAction);
    }

    public void setAdErrorEventListener(AdErrorEventListener adErrorEventListener) {
        adSpaceController.setAdErrorEventListener(adErrorEventListener);
    }

    public void setAdEventListener(AdEventListener adEventListener) {
        adSpaceController.setAdEventListener(adEventListener);
    }

    public void setAdMediaEventListener(AdMediaEventListener adMediaEventListener) {
        adSpaceController.setAdMediaEventListener(adMediaEventListener);
    }

    public void setAdMediaSessionEventListener(AdMediaSessionEventListener adMediaSessionEventListener) {
        adSpaceController.setAdMediaSessionEventListener(adMediaSessionEventListener);
    }

    public void setAdSoundsEvenetListener(AdSoundsEventListener adSoundsEvenetListener) {
        adSpaceController.setAdSoundsEvenetListener(adSoundsEvenetListener);
    }

    public void setAnimationEnabled(boolean animationEnabled) {
        adSpaceController.setAnimationEnabled(animationEnabled);
    }

    public void setAutoStart(boolean autoStart) {
        adSpaceController.setAutoStart(autoStart);
    }

    /**
     * Sets whether the ad updates automatically.
     *
     * @param autoUpdate whether or not the ad will automatically update.
     */
    public void setAutoUpdate(boolean autoUpdate) {
        adSpaceController.setAutoUpdate(autoUpdate);
    }

    public boolean setExtraParameter(String key, String value) {
        return adSpaceController.setExtraParameter(key, value);
    }

    public void setGPSEnabled(boolean enabled) {
        adSpaceController.setGPSEnabled(enabled);
    }

    /**
     * Sets the regulated mode of the AdSpace.
     *
     * @param regulatedMode the value passed to the controller.
     */
    public void setRegulatedMode(boolean regulatedMode) {
        adSpaceController.setRegulatedMode(regulatedMode);
    }

    /**
     * Sets the sid of the AdSpace.
     *
     * @param sid the string sid of the AdSpace.
     */
    public void setSID(String sid) {
        adSpaceController.setSID(sid);
    }

    /**
     * Receives the outcome of the AdvertisingIdTask started in initializeAdSpace. As an inner
     * class, it uses the AdSpace's context for linking.
     */
    class AdvertisingIdStatusListenerImpl implements AdvertisingIdStatusListener {

        @Override
        public void onIdRetrieved(String advertisingId, Exception error) {
            // The error argument is not inspected. A null id skips linking, and each retrieved id
            // creates a new WSUserLinking.
            if (advertisingId != null) {
                WSUserLinking wsUserLinking = new WSUserLinking(getContext(), advertisingId);
                wsUserLinking.link();
            }
        }
    }
}
