/*
 * Runs one ad view: it builds the view tree, loads each ad's HTML into one of two web views, swaps
 * them with optional animations, and forwards lifecycle, animation, media and error events to the
 * registered listeners. Construction starts provisioning and, if the mandatory capabilities are
 * present, builds the views. When provisioning completes, an initialization runner is posted. Each
 * new ad arrives through runAdCallback, which resets the web views, loads content into the view
 * chosen by the first-load flag, and lets onHtmlLoadComplete animate, swap and start autoplay
 * media. Behaviour flags, the current ad info, dimensions and the frame are shared through the
 * AdSpaceModel. Most callbacks are posted to one UI handler, and cleanUp drops every pending
 * callback when the view detaches.
 */
package com.bellemex.adspace;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.bellemex.AdInfo;
import com.bellemex.AdSpace;
import com.bellemex.adspace.handlers.AdAudioMediaHandler;
import com.bellemex.adspace.handlers.AdHandler;
import com.bellemex.adspace.handlers.AdInfoHandler;
import com.bellemex.adspace.handlers.AdMediaHandler;
import com.bellemex.adspace.handlers.AdMediaSessionHandler;
import com.bellemex.adspace.handlers.AdQueueHandler;
import com.bellemex.adspace.handlers.AdVideoMediaHandler;
import com.bellemex.adspace.handlers.DefaultAdSpaceActionHandler;
import com.bellemex.adspace.handlers.JSHandler;
import com.bellemex.adspace.helpers.AttributesParseHelper;
import com.bellemex.adspace.helpers.SidHelper;
import com.bellemex.adspace.helpers.SplashDialogHelper;
import com.bellemex.adspace.listeners.DefaultWSMraidActionListener;
import com.bellemex.adspace.listeners.ListenerDispatch;
import com.bellemex.adspace.listeners.WSAdViewSwitchEventListener;
import com.bellemex.adspace.models.AdBehaviour;
import com.bellemex.adspace.models.AdEndAction;
import com.bellemex.adspace.models.AdSpaceFrame;
import com.bellemex.adspace.models.AdState;
import com.bellemex.adspace.models.AnimationDirection;
import com.bellemex.adspace.models.MediaType;
import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.adspace.models.RunTaskState;
import com.bellemex.adspace.runnables.CalendarHandlerRunnable;
import com.bellemex.adspace.runnables.CloseAdRunnable;
import com.bellemex.adspace.runnables.CollapseAdRunnable;
import com.bellemex.adspace.runnables.ExpandAdRunnable;
import com.bellemex.adspace.runnables.InitializationRunner;
import com.bellemex.adspace.runnables.ResizeAdRunnable;
import com.bellemex.adspace.runnables.VideoRunnable;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.exception.InsufficientPermissionException;
import com.bellemex.exception.NoSIDFoundException;
import com.bellemex.exception.WSException;
import com.bellemex.interfaces.AdAnimationEventListener;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;
import com.bellemex.interfaces.AdMediaEventListener;
import com.bellemex.interfaces.AdMediaSessionEventListener;
import com.bellemex.internal.animation.AdAnimationController;
import com.bellemex.internal.capability.CapabilityManager;
import com.bellemex.internal.capability.PermissionResultCallBlock;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.entity.AVMediaObject;
import com.bellemex.internal.entity.AdAnimationObject;
import com.bellemex.internal.entity.AdDimensionObject;
import com.bellemex.internal.entity.AudioObject;
import com.bellemex.internal.entity.VideoObject;
import com.bellemex.internal.interfaces.AdSoundsEventListener;
import com.bellemex.internal.interfaces.ModalViewEventListener;
import com.bellemex.internal.interfaces.ProvisionCompletionListener;
import com.bellemex.internal.interfaces.WSAnimationListener;
import com.bellemex.internal.interfaces.WSWebViewEventListener;
import com.bellemex.internal.managers.ProvisionManager;
import com.bellemex.internal.managers.WSLocationListener;
import com.bellemex.internal.managers.WSLocationManager;
import com.bellemex.internal.media.AudioPlayer;
import com.bellemex.internal.mraid.WSMraid;
import com.bellemex.internal.mraid.WSMraidAdController;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.StringUtils;
import com.bellemex.internal.views.AdVideoView;
import com.bellemex.internal.views.AdWebView;
import com.bellemex.internal.views.SplashDialog;
import com.bellemex.internal.views.WSViewSwitcher;
import com.bellemex.internal.views.WSWebView;
import com.bellemex.internal.views.avrpc.AvInstanceHandler;
import com.bellemex.internal.views.avrpc.AvPlayerStateHandler;
import com.bellemex.internal.views.avrpc.RPCAudioController;

import java.util.HashMap;
import java.util.Map;

public class AdSpaceController {

    /**
     * Receives runAd and prefetchAd calls and reports back through runAdCallback and the publish
     * methods.
     */
    private AdHandler adHandler;

    private final AdSpace adSpace;

    /**
     * The web view now on screen. After the first load, each new ad is loaded into nextAdWebView,
     * and swicthViews then swaps the two references.
     */
    private AdWebView currentAdWebView;

    /**
     * The offscreen web view that receives the next ad's HTML. After a swap it holds the view that
     * just left the screen.
     */
    private AdWebView nextAdWebView;

    /**
     * Holds exactly the two ad web views, so showNext always toggles between them.
     */
    private WSViewSwitcher adViewSwitcher;

    private ListenerDispatch listenerDispatch;

    /**
     * Created in configureAdSpaceComponents and set to null again by cleanUp. Callers must allow
     * for null before the components are built and after detach.
     */
    public  AdVideoView          adVideoPlayer;

    /**
     * Child 0 is adViewSwitcher and child 1 is the full-size video layout. showVideoView relies on
     * there being exactly these two children.
     */
    private ViewSwitcher parentAdViewSwitcher;

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * created the controller. Posted runnables run after the current call returns, and cleanUp
     * removes every callback still pending.
     */
    private Handler adUIHandler;

    private AdQueueHandler queueHandler;

    private WSLocationManager wsLocationManager;

    private AdMediaHandler mediaHandler;

    private AdMediaSessionHandler adMediaSessionHandler;

    private AvInstanceHandler avInstanceHandler;

    private AvPlayerStateHandler avPlayerStateHandler;

    private AudioPlayer audioPlayer;

    private SplashDialog splashDialog;

    private WSMraidAdController wsMraidAdController;

    /**
     * State shared by every part of the controller: behaviour flags, SID, current ad info,
     * dimensions, frame, ad manager and exception log.
     */
    private final AdSpaceModel model;

    private AdAnimationController adAnimationController;

    private CapabilityManager capabilityManager;

    /**
     * Set by publishAdClosed and setAdSpaceClosed, and cleared by resetAdSpace at each new ad. A
     * modal dismissal reads it to send a close event that was held back while the modal was
     * showing.
     */
    private boolean isAdSpaceClosed = false;

    private boolean isAdSpacePaused = false;

    /**
     * Keeps the auto-start from running more than once per controller, even if the window becomes
     * visible again.
     */
    private boolean isAutoStartExecuted = false;

    /**
     * Kept in a field so that cleanUp can unregister it if provisioning has not finished before
     * the view detaches.
     */
    private ProvisionCompletionListener provisionCompletionListener;

    /**
     * Constructor used for layout inflation. The SID starts empty and all three behaviour flags
     * start true, and the attribute set is parsed only after commonInitialization has built the
     * model and components.
     */
    protected AdSpaceController(AdSpace view, AttributeSet attrs) {

        adSpace = view;
        model = new AdSpaceModel();
        model.setSidHelper(new SidHelper(""));
        model.setAdBehaviour(new AdBehaviour(true, true, true));
        commonInitialization();
        new AttributesParseHelper(this).parseAttributeSet(getAdContext(), attrs);

    }

    /**
     * Constructor for code-built views. setGPSEnabled runs after commonInitialization because it
     * needs the capability manager, the location manager and the ad manager created there.
     */
    protected AdSpaceController(AdSpace view, String sid, boolean autoStart, boolean autoUpdate, boolean gpsEnabled) {
        adSpace = view;
        model = new AdSpaceModel();
        model.setSidHelper(new SidHelper(sid));
        model.setAdBehaviour(new AdBehaviour(autoStart, autoUpdate, gpsEnabled));
        commonInitialization();
        setGPSEnabled(gpsEnabled);
    }

    /**
     * Wires the view switcher's animations for the ad just loaded. On the first load only the out
     * animation is attached and the views are not swapped, because the content already sits in the
     * current view. On every later load the in and out animations, or an immediate hide, are set
     * up and then the views swap.
     */
    private void applyAnimations() {
        final AdBehaviour adBehaviour = model.getAdBehaviour();
        AdAnimationObject adExandedAnimation = model.getAdAnimation();
        final AdDimensionObject adDimension = model.getAdDimension();
        final AdSpaceFrame adSpaceFrame = model.getFrame();

        // Recalculates the animation from the current ad info and stores the result in the model.
        // The local adExandedAnimation still holds the object that was in the model when the
        // method started.
        if (adBehaviour.isAdAnimationEnabled()) {
            AdAnimationObject adAnimationObject = adAnimationController.calculateAdAnimations(adExandedAnimation,model.getCurrentAdInfo());
            model.setAdAnimation(adAnimationObject);
        }

        if(adBehaviour.isFirstLoad()){
            if (adBehaviour.isAdAnimationEnabled() && adExandedAnimation != null) {

                // The out animation is attached here so that a later swap reports dismissing and
                // dismissed with the frame captured above.
                AnimationSet animationSet = adExandedAnimation.getOutAnimation();
                animationSet.setAnimationListener(new WSAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        publishAnimatedOut(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), adSpaceFrame.getLeft(), adSpaceFrame.getTop());
                        publishAdDismissed();
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        publishAdDismissing();
                        publishAnimatingOut(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), adSpaceFrame.getLeft(), adSpaceFrame.getTop());
                    }
                });
                adViewSwitcher.setOutAnimation(animationSet);
            }
        } else {
            if (adBehaviour.isAdAnimationEnabled() && adExandedAnimation != null) {
                AnimationSet animationSet = adExandedAnimation.getInAnimation();
                animationSet.setAnimationListener(new WSAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        publishAnimatedIn(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), adSpaceFrame.getLeft(), adSpaceFrame.getTop());
                        publishAdPresented();
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        publishAdPresenting();
                        publishAnimatingIn(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), adSpaceFrame.getLeft(), adSpaceFrame.getTop());
                    }
                });
                adViewSwitcher.setInAnimation(animationSet);

                AnimationSet outAnimationSet = adExandedAnimation.getOutAnimation();
                outAnimationSet.setAnimationListener(new WSAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // By the time this runs, swicthViews has already reassigned the fields, so
                        // nextAdWebView names the view that just slid out. It is hidden and
                        // blanked so that it can take the next ad.
                        nextAdWebView.setVisibility(View.GONE);
                        nextAdWebView.getWSWebView().loadDataWithBaseURL("about:blank", null, "text/html", "utf-8", "https://engine.adserver.example");
                        publishAnimatedOut(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), adSpaceFrame.getLeft(), adSpaceFrame.getTop());
                        publishAdDismissed();
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        publishAdDismissing();
                        publishAnimatingOut(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), adSpaceFrame.getLeft(), adSpaceFrame.getTop());
                    }
                });

                adViewSwitcher.setOutAnimation(outAnimationSet);

            } else {
                // With no animation the outgoing view is still currentAdWebView at this point,
                // because the swap below has not run yet. It is hidden and blanked right away.
                currentAdWebView.setVisibility(View.GONE);
                currentAdWebView.getWSWebView().loadDataWithBaseURL("about:blank", null, "text/html", "utf-8", "https://engine.adserver.example");
            }
            // Runs for every non-first load, whether animated or not. Afterwards currentAdWebView
            // is the view holding the new ad.
            swicthViews();
        }
    }

    /**
     * Records the ad space's screen position in the frame and picks the expand direction from it.
     * For example, with a device height of 1920 and a frame top of 300, 960 > 300 gives expand
     * DOWN and collapse UP. A frame top of 1200 gives expand UP and collapse DOWN.
     */
    private void calculateAdExpandDirection() {
        int[] location = new int[2];
        adSpace.getLocationOnScreen(location);
        if(location.length>=2){
            model.getFrame().setOrigin(location[0], location[1]);
        }

        // The device height is held as a string. Integer.valueOf throws NumberFormatException if
        // it is not numeric.
        int deviceheight = Integer.valueOf(model.getDeviceInfo().getDeviceHeight());
        // A height of zero or less leaves the directions that were set before unchanged.
        if(deviceheight>0){
            if (deviceheight / 2 > model.getFrame().getTop()) {
                model.getAdBehaviour().setExpandDirection(AnimationDirection.DOWN);
                model.getAdBehaviour().setCollapsedDirection(AnimationDirection.UP);
            } else {
                model.getAdBehaviour().setExpandDirection(AnimationDirection.UP);
                model.getAdBehaviour().setCollapsedDirection(AnimationDirection.DOWN);
            }
            adAnimationController.setExpandDirection(model.getAdBehaviour().getExpandDirection());
        }
    }

    private void changeVisibility(final int visibility) {
        adSpace.setVisibility(visibility);
    }

    private void cleanAdManager() {
        model.getAdManager().cleanUp();
    }

    private void cleanLocationManager() {
        if (wsLocationManager != null) {
            wsLocationManager.cleanUp();
            wsLocationManager = null;
        }
    }

    private void cleanMediaHandler() {
        if (mediaHandler != null) {
            mediaHandler.cleanUp();
            mediaHandler = null;
        }
    }

    private void cleanSplashDialog() {
        if (splashDialog != null) {
            splashDialog.cleanUp();
            splashDialog = null;
        }
    }

    /**
     * Full teardown when the view detaches. It releases both web views, the MRAID controller,
     * listeners, the ad manager, location, media and splash, and unregisters from
     * CapabilityManager.
     */
    private void cleanUp(){
        if(currentAdWebView != null)
            currentAdWebView.cleanUp();
        if(nextAdWebView != null)
            nextAdWebView.cleanUp();
        if(wsMraidAdController != null)
            wsMraidAdController.cleanUp();
        listenerDispatch.resetListeners();
        cleanAdManager();
        model.setCurrentAdInfo(null);
        cleanLocationManager();
        cleanMediaHandler();
        cleanSplashDialog();
        CapabilityManager.unregisterAdSpace(adSpace);
        // Unregistering the listener keeps a late provisioning completion from posting an
        // InitializationRunner against a torn-down controller.
        if (provisionCompletionListener != null) {
            ProvisionManager.sharedInstance(model.getDeviceInfo()).removeProvisionCompleteListener(provisionCompletionListener);
            provisionCompletionListener = null;
        }
        // A null token removes every pending runnable and message, including posted close, resize,
        // video and listener callbacks.
        adUIHandler.removeCallbacksAndMessages(null);
        if(adVideoPlayer != null){
            adVideoPlayer.cleanUp();
            adVideoPlayer = null;
        }
        if(adViewSwitcher!=null)
            adViewSwitcher.recycleWsViewSwitcher();
        adSpace.clearAnimation();
        if(parentAdViewSwitcher != null) {
            parentAdViewSwitcher.removeAllViews();
        }
        parentAdViewSwitcher = null;
        if(avInstanceHandler != null) {
            avInstanceHandler.destroyAllControllers();
        }

    }
    /**
     * Undoes an expanded or resized MRAID state. It puts the parent switcher back to full width,
     * wrap-content height and no margins, removes the resize close button and resets the ad.
     */
    private void clearMraidEffects() {
        if (wsMraidAdController != null && currentAdWebView.getWSWebView().getMraidState() != WSMraid.STATES.DEFAULT) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            parentAdViewSwitcher.setLayoutParams(params);
            wsMraidAdController.removeResizedViewCloseButton();
            wsMraidAdController.resetMraidAd();
        }
        // The controller is always dropped, whatever the state was, so the next ad runs without
        // MRAID handling until initializeMraidAdController creates a new one.
        wsMraidAdController = null;
    }
    private void clearWebViewContent() {
        // MRAID compliance is switched off on both views before they are blanked, so the empty
        // pages are not treated as MRAID ads.
        currentAdWebView.getWSWebView().setMraidCompliancy(false);
        nextAdWebView.getWSWebView().setMraidCompliancy(false);
        currentAdWebView.getWSWebView().loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", "https://engine.adserver.example");
        nextAdWebView.getWSWebView().loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", "https://engine.adserver.example");
    }


    /**
     * The order matters here. The model must be initialized with the context before anything reads
     * device info, and listenerDispatch must exist before the media session handler that receives
     * it.
     */
    private void commonInitialization() {
        adHandler = new AdHandler(this);
        Context context = getAdContext();
        queueHandler = new AdQueueHandler();

        model.initialize(context, this);

        listenerDispatch = new ListenerDispatch();
        adMediaSessionHandler = new AdMediaSessionHandler(adSpace,this,listenerDispatch);
        // AV Sounds
        avPlayerStateHandler = new AvPlayerStateHandler(adSpace, adMediaSessionHandler);
        avInstanceHandler = new AvInstanceHandler();
        adUIHandler = new Handler();

        capabilityManager = new CapabilityManager();
        CapabilityManager.registerAdSpace(adSpace);

        // When the device is already provisioned, InitializationRunner is only posted here, so it
        // runs after construction has finished, not in the middle of it.
        provisionAdSpace();

        // Without the mandatory capabilities no view tree is built. An
        // InsufficientPermissionException is logged in the model instead and is published later by
        // publishExistingExceptionLog.
        if (hasRequiredPermissions()) {
            configureAdSpaceComponents();
        }
    }

    /**
     * Each web view exposes JSHandler to page script under the name "ad". A full page load calls
     * onHtmlLoadComplete, which starts presenting the ad.
     */
    private AdWebView createAdWebView(Context context) {
        AdWebView adWebView = null;
        adWebView = new AdWebView(adSpace, this, context,model.getDeviceInfo());
        WSWebView wsWebView = adWebView.getWSWebView();
        wsWebView.addJavascriptInterface(new JSHandler(this), "ad");
        wsWebView.setWSWebViewEventListener(getWSWebViewEventListener());
        wsWebView.setModalViewEventListener(this.getModalViewEventListener());
        return adWebView;
    }

    private void createSplashDialog() {
        splashDialog = new SplashDialogHelper(this,parentAdViewSwitcher ).createSplashDialog();
    }

    private AdVideoView createVideoView() {
        return new AdVideoView(getAdContext(), model.getDeviceInfo());
    }

    /**
     * Removes all the listeners added to AdSpace.
     * Hides AdSpace.
     */
    private void doAdStopTask() {
        listenerDispatch.resetListeners();

        cleanAdManager();

        model.setCurrentAdInfo(null);

        cleanLocationManager();

        cleanMediaHandler();

        cleanSplashDialog();

        hideAdLayout();
    }

    /**
     * Presents the very first ad. With an animation, the switcher becomes visible and the whole ad
     * space animates in, sending presenting at the start and presented at the end. Without one,
     * both events fire at once. On API 21 and up, both web views drop to LAYER_TYPE_NONE in either
     * case.
     */
    private void doFirstLoadingAnimation() {
        final AdBehaviour adBehaviour = model.getAdBehaviour();
        if( adBehaviour.isFirstLoad() && adBehaviour.isAdAnimationEnabled() && model.getAdAnimation()!=null ){
            Map<String, String> params = new HashMap<String, String>();
            params.put("deltaY", model.getDeviceInfo()
                    .getDeviceHeight());
            AnimationSet firstDisplayAnimation = model.getAdAnimation().getInAnimation();
            firstDisplayAnimation.setAnimationListener(new WSAnimationListener() {
                AdDimensionObject adDimension = model.getAdDimension();
                AdSpaceFrame adSpaceFrame = model.getFrame();
                @Override
                public void onAnimationEnd(Animation arg0) {
                    publishAnimatedIn(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(),
                            adSpaceFrame.getLeft(), adSpaceFrame.getTop());
                    publishAdPresented();
                }

                @Override
                public void onAnimationStart(Animation arg0) {
                    publishAdPresenting();
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        currentAdWebView.setWebViewLayerType(View.LAYER_TYPE_NONE, null);
                        nextAdWebView.setWebViewLayerType(View.LAYER_TYPE_NONE, null);
                    }

                    publishAnimatingIn(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(),
                            adSpaceFrame.getLeft(), adSpaceFrame.getTop());
                }

            });
            adViewSwitcher.setVisibility(View.VISIBLE);
            adSpace.startAnimation(firstDisplayAnimation);
        } else if (adBehaviour.isFirstLoad()) {
            publishAdPresenting();
            adViewSwitcher.setVisibility(View.VISIBLE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                currentAdWebView.setWebViewLayerType(View.LAYER_TYPE_NONE, null);
                nextAdWebView.setWebViewLayerType(View.LAYER_TYPE_NONE, null);
            }

            publishAdPresented();
        }

        // Cleared every time, so all later loads go through the next-view path in loadContent and
        // applyAnimations. hideAdSpaceWhileClosing sets it back to true.
        adBehaviour.setFirstLoad(false);

    }

    /**
     * Stops the splash only while it is loading or showing, and then drops the reference so later
     * calls do nothing.
     */
    private void forceCloseSplashDialog() {
        if( splashDialog!= null && ((splashDialog.isContentLoading() || splashDialog.isShowing() ))) {
            splashDialog.forceStopSpalshDialog();
            splashDialog = null;
        }
    }

    /**
     * runAdCallback saves the previous ad's type before it replaces the current ad info, so the
     * dismiss events report the ad that is leaving. When nothing was saved, the current ad's type
     * is used.
     */
    private AdInfo.AdType getCurrentDismissingAdType() {
        AdInfo.AdType adType = model.getAdBehaviour().getCurrentDismissingAdType();
        return adType == null ? model.getCurrentAdInfo().getType() : adType;
    }

    private WSWebViewEventListener getWSWebViewEventListener() {
        return new WSWebViewEventListener() {
            public void onUrlFullyLoaded() {
                onHtmlLoadComplete();
            }
            public void onCalendarAdClicked(String mCalendarInfoObject, String calendarClickUrl) {
                handleCalendarAd(mCalendarInfoObject, calendarClickUrl);
            }

        };
    }

    private void handleAdInfo() {
        new AdInfoHandler(this, this.model.getDeviceInfo()).handle();
    }

    private void hideAdLayout() {
        changeVisibility(View.GONE);
    }

    /**
     * Resizes the target view, refreshes both references from the switcher, and loads the model's
     * HTML. The load complete callback then continues the sequence in onHtmlLoadComplete.
     */
    private void loadContent() {
        if (model.getAdDimension() != null) {
            resizeAdLayouts(model.getAdDimension());
        }

        currentAdWebView = (AdWebView) adViewSwitcher.getCurrentView();
        nextAdWebView = (AdWebView) adViewSwitcher.getNextView();

        if (model.getAdBehaviour().isFirstLoad()) {
            if (currentAdWebView != null && currentAdWebView.getWSWebView() != null) {
                // On the first load the switcher stays hidden until doFirstLoadingAnimation makes
                // it visible, so the half-loaded page is never shown.
                adViewSwitcher.setVisibility(View.GONE);
                currentAdWebView.getWSWebView().loadDataWithBaseURL("https://engine.adserver.example", model.getAdHtml(), "text/html", "utf-8", "about:blank");
            }
        } else {
            // Later loads go into the offscreen view, and the visible ad stays on screen until the
            // swap in applyAnimations.
            if (nextAdWebView != null && nextAdWebView.getWSWebView()!= null) {
                nextAdWebView.getWSWebView().loadDataWithBaseURL("https://engine.adserver.example", model.getAdHtml(), "text/html", "utf-8", "https://engine.adserver.example");
            }
        }

    }

    /**
     * Called when the page finishes loading. applyAnimations must run before the close-button
     * update and the MRAID positioning, because on non-first loads it swaps the views, so
     * currentAdWebView afterwards is the newly loaded view.
     */
    private void onHtmlLoadComplete() {
        showAdLayout();
        currentAdWebView.getWSWebView().setMraidPlacementType(WSMraid.PLACEMENT_TYPES.INLINE);
        nextAdWebView.getWSWebView().setMraidPlacementType(WSMraid.PLACEMENT_TYPES.INLINE);
        invalidateAdLayouts();
        adSpace.bringToFront();
        applyAnimations();
        doFirstLoadingAnimation();
        currentAdWebView.updateCloseButtonState();
        playAutoPlayMediaFiles();
        // Marks the run task ready again, so a new ad request can follow this one.
        model.setAdSpaceRunTaskState(RunTaskState.READY);
        // Positions are pushed only when the page has an MRAID object and an MRAID controller was
        // created for this ad.
        if(currentAdWebView.getWSWebView().getWSMraid() != null){
            if (wsMraidAdController != null) {
                currentAdWebView.getWSWebView().setMraidCurrentPosition(adSpace);
                currentAdWebView.getWSWebView().setMraidDefaultPosition(adSpace);
            }
        }
    }

    /**
     * Both views must exist. Before configureAdSpaceComponents they are null and nothing happens.
     */
    private void pauseBrowsers() {
        if (currentAdWebView != null && nextAdWebView != null) {
                currentAdWebView.pauseWebView();
                nextAdWebView.pauseWebView();
        }
    }

    /**
     * Pauses only while media is buffering or playing. Any exception from the media handler is
     * swallowed, so pausing the ad space never fails because of media.
     */
    private void pauseMediaPlayer() {
        try {
            if (mediaHandler != null && (mediaHandler.isBuffering() || mediaHandler.isPlaying())) {
                mediaHandler.pause(mediaHandler.getMediaSrc());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Provisioning is shared across ad spaces through ProvisionManager.sharedInstance. When it is
     * already done, initialization is posted at once. Otherwise the listener is registered and
     * provisioning starts. The listener removes itself before it posts the runner, so it fires
     * only once.
     */
    private void provisionAdSpace() {

        final ProvisionManager provisionManager = ProvisionManager.sharedInstance(this.model.getDeviceInfo());
        provisionCompletionListener = new ProvisionCompletionListener() {
            @Override
            public void onProvisionComplete() {
                provisionManager.removeProvisionCompleteListener(this);
                adUIHandler.post(new InitializationRunner(AdSpaceController.this));
            }

        };
        if(provisionManager.isProvisioned()){
           adUIHandler.post(new InitializationRunner(AdSpaceController.this));
        }
        else{
            provisionManager.addProvisionCompleteListener(provisionCompletionListener);
            provisionManager.provision();
        }

    }

    /**
     * When fine location is permitted, each fix is forwarded to the model and the ad manager.
     * Otherwise updates are cancelled and the listener is cleared, so no stale fixes arrive.
     */
    private void registerWsLocationManagerEvents() {
        if (wsLocationManager != null) {
            if (isGPSEnabled()) {
                wsLocationManager.setLocationListener(new LocationChangeListener());
            } else {
                wsLocationManager.cancelLocationUpdates();
                wsLocationManager.setLocationListener(null);

            }
        }
    }

    /**
     * Rebuilds the ad manager's request state from the current SID and user location. Callers use
     * it after either of them changes.
     */
    private void resetAdManager() {
        if (model.getAdManager() != null) {
            model.getAdManager().reset(model.getSid(), model.getUserCurrentLocation());
        }
    }

    /**
     * Runs before each new ad is handled. It sets the run state to READY, clears the closed and
     * splash flags, resets both web views and makes them not closable, stops media, and undoes
     * MRAID effects. clearMraidEffects also drops the old MRAID controller.
     */
    private void resetAdSpace() {

        model.setAdSpaceRunTaskState(RunTaskState.READY);
        isAdSpaceClosed = false;

        AdBehaviour adBehaviour = this.model.getAdBehaviour();
        adBehaviour.setSplashAd(false);

        currentAdWebView.getWSWebView().resetWSWebView();
        currentAdWebView.setClosable(false);
        nextAdWebView.getWSWebView().resetWSWebView();
        nextAdWebView.setClosable(false);
        resetMediaHandler();
        clearMraidEffects();
        resumeBrowsers();
    }

    private void resumeBrowsers() {
        if (currentAdWebView != null && nextAdWebView != null) {
            currentAdWebView.resumeWebView();
            nextAdWebView.resumeWebView();
        }
    }

    /**
     * Resumes only when the handler reports that it is not playing. Exceptions are swallowed, as
     * in pauseMediaPlayer.
     */
    private void resumeMediaPlayer() {
        try {
            if (mediaHandler != null && !mediaHandler.isPlaying()) {
                mediaHandler.resume(mediaHandler.getMediaSrc());
            }
        } catch (Exception e) {

        }
    }

    /**
     * A splash ad is shown in a dialog instead of the inline web views. Any other type, or a null
     * ad info, goes to loadContent.
     */
    private void showAd() {
        final AdInfo currentAdInfo= this.model.getCurrentAdInfo();
        if (currentAdInfo != null && currentAdInfo.getType() == AdInfo.AdType.SPLASH) {
            model.getAdBehaviour().setSplashAd(true);
            createSplashDialog();
        } else {
            loadContent();
        }
    }

    private void showAdLayout() {
        changeVisibility(View.VISIBLE);
    }

    /**
     * Toggles the two web views and refreshes both references. After this, currentAdWebView is the
     * view that was offscreen before.
     */
    private void swicthViews() {
        adViewSwitcher.showNext();
        currentAdWebView = (AdWebView) adViewSwitcher.getCurrentView();
        nextAdWebView = (AdWebView) adViewSwitcher.getNextView();
    }


    /**
     * A blank SID publishes a NoSIDFoundException through the posted error path and returns false.
     */
    public boolean checkValidSid() {
        if (StringUtils.isBlank(this.model.getSidHelper().getSid())) {
            this.publishErrorRaised(new NoSIDFoundException());
            return false;
        }
        return true;
    }

    public void clearAdSpaceFocus() {
        adSpace.clearFocus();
    }

    /**
     * The MRAID reset runs at once, while the actual close is posted, so it runs after the current
     * call returns.
     */
    public void closeAd() {
        if (wsMraidAdController != null){
            wsMraidAdController.resetMraidAd();
        }
        adUIHandler.post(new CloseAdRunnable(this));
    }

    /**
     * Posted with a one-millisecond delay, so the collapse runs on a later turn of the handler's
     * loop and not inside the caller.
     */
    public void collapseAdView() {
        adUIHandler.postDelayed(new CollapseAdRunnable(this), 1);
    }

    /**
     * Builds the view tree: adSpace, then parentAdViewSwitcher, which holds adViewSwitcher (with
     * the two web views) as child 0 and a full-size video layout as child 1. Both switchers
     * measure only their visible child. It then sets up location, animation, the ad manager's
     * action handler and the expand direction.
     */
    public void configureAdSpaceComponents(){
        Context context = getAdContext();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parentAdViewSwitcher = new ViewSwitcher(context);
        parentAdViewSwitcher.setId(this.model.PARENT_VIEW_SWITCHER_ID);
        parentAdViewSwitcher.setLayoutParams(layoutParams);
        parentAdViewSwitcher.setMeasureAllChildren(false);

        adViewSwitcher = new WSViewSwitcher(context, adUIHandler);
        adViewSwitcher.setLayoutParams(layoutParams);
        adViewSwitcher.setMeasureAllChildren(false);
        adViewSwitcher.setNoneAnimatedAdViewSwitchListerner(new WSAdViewSwitchEventListener(this));

        currentAdWebView = createAdWebView(context);
        nextAdWebView = createAdWebView(context);

        // The order of adding sets which view the switcher reports as current and which as next at
        // the start.
        adViewSwitcher.addView(currentAdWebView);
        adViewSwitcher.addView(nextAdWebView);

        parentAdViewSwitcher.addView(adViewSwitcher);

        adVideoPlayer = createVideoView();
        RelativeLayout adVideoLayout = new RelativeLayout(context);
        adVideoLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        adVideoLayout.addView(adVideoPlayer);

        parentAdViewSwitcher.addView(adVideoLayout);

        wsLocationManager = new WSLocationManager(context);

        // An empty animation object starts in the model, and applyAnimations later replaces it
        // with the calculated one.
        model.setAdAnimation(new AdAnimationObject());
        adAnimationController = new AdAnimationController();

        adSpace.addView(parentAdViewSwitcher);
        this.model.getAdManager().setAdSpaceActionController(new DefaultAdSpaceActionHandler(this));
        registerWsLocationManagerEvents();
        calculateAdExpandDirection();
        // The frame top is passed as the deltaY animation parameter, so it must be computed by
        // calculateAdExpandDirection just before.
        adAnimationController.addAnimationParams("deltaY", String.valueOf(model.getFrame().getTop()));
    }

    /**
     * Applied to both views, so the setting holds after any later swap.
     */
    public void disableParentTouchTheft(boolean disableParentTouchTheft){
        currentAdWebView.getWSWebView().disableParentTouchTheft(disableParentTouchTheft);
        nextAdWebView.getWSWebView().disableParentTouchTheft(disableParentTouchTheft);
    }

    public void expandAdView() {
        adUIHandler.postDelayed(new ExpandAdRunnable(this), 1);
    }

    public void finishMediaSession() {
        this.adMediaSessionHandler.finishMediaSession();
    }

    public Context getAdContext() {
        return adSpace.getContext();
    }

    public AdSpace getAdSpace(){
        return this.adSpace;
    }

    public Handler getAdUiHandler() {
        return adUIHandler;
    }

    public boolean getAnimationEnabled() {
        return model.getAdBehaviour().isAdAnimationEnabled();
    }

    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }
    public AvInstanceHandler getAvInstanceHandler() {
        return avInstanceHandler;
    }

    /**
     * Registers the caller's audio controller under its native id and hands back the single player
     * state handler shared by every controller.
     */
    public AvPlayerStateHandler getAvListenerInstance(RPCAudioController instance, int nativeId) {
        avInstanceHandler.addController(instance, nativeId);
        return avPlayerStateHandler;
    }

    public AdWebView getCurrentAdWebView(){
        return this.currentAdWebView;
    }

    public DeviceInfo getDeviceInfo(){
        return model.getDeviceInfo();
    }

    public Map<String, String> getExtraParameters() {
        return model.getAdManager().getExtraURLParameters();
    }

    public WSLocationManager getLocationManager() {
        return wsLocationManager;
    }

    public AdMediaHandler getMediaHandler() {
        return mediaHandler;
    }

    /**
     * A new listener is returned on each call. Its adBehaviour field is filled only in
     * onModalViewShown and is read again in onModalViewDismissed, so the two calls are meant to
     * come as a pair.
     */
    public ModalViewEventListener getModalViewEventListener() {
        return new ModalViewEventListener() {
            private AdBehaviour adBehaviour;

            @Override
            public void onModalViewDismissed() {
                resumeAdUpdate();
                // hideAdSpaceWhileClosing skips publishAdClosed while a modal child is showing.
                // This check sends the close event when the modal is dismissed.
                if (isAdSpaceClosed) {
                    publishAdClosed();
                }
                if (currentAdWebView.getWSWebView() != null) {
                    currentAdWebView.getWSWebView().setModalChildViewShowing(false);
                }
                if (this.adBehaviour.isSplashAd() && splashDialog != null) {
                    splashDialog.startAutoDialogClosing();
                }
            }

            @Override
            public void onModalViewShown() {
                // While a modal is shown, ad updates pause and a splash dialog stops its timed
                // close. Both resume when the modal is dismissed.
                clearAdSpaceFocus();
                pauseAdUpdate();
                this.adBehaviour = model.getAdBehaviour();
                if (this.adBehaviour.isSplashAd() && splashDialog != null) {
                    splashDialog.pauseAutoDialogClosing();
                }
            }
        };
    }

    public WSMraidAdController getMraidController(){
        return this.wsMraidAdController;
    }

    public AdInfo getNextAdInfo() {
        return model.getAdManager().getNextAdInfo();
    }

    public AdWebView getNextAdWebView(){
        return this.nextAdWebView;
    }

    public ViewSwitcher getParentAdViewSwitcher() {
        return parentAdViewSwitcher;
    }

    public AdState getProvidedAdState() {
        return model.getAdBehaviour().getAdState();
    }

    public AdQueueHandler getQueueHandler() {
        return queueHandler;
    }

    public boolean getRegulatedMode() {
        return model.getAdBehaviour().isRegulatedModeEnabled();
    }

    public boolean getShadowEnabled() {
        return false;
    }

    public String getSid() {
        return model.getSid();
    }

    public SplashDialog getSplashDialog(){
        return splashDialog;
    }

    /**
     * When calendar access is already permitted, the runnable is posted at once. Otherwise the
     * callback posts it only when the grant arrives. An empty result array counts as not granted.
     */
    public void handleCalendarAd(String mCalendarInfoObject, String calendarClickUrl){
        if(CapabilityManager.isCalendarCapabilityPermitted(getAdContext(), new PermissionResultCallBlock() {
            @Override
            public void onPermissionRequested() {

            }

            @Override
            public void perform(int requestCode, String[] permissions, int[] grantResults) {
                // 3 is the calendar permission request code
                if(requestCode == 3){
                    PackageManager packageManager = getAdContext().getPackageManager();
                    int permissionCheck = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        adUIHandler.post(new CalendarHandlerRunnable(AdSpaceController.this, mCalendarInfoObject, calendarClickUrl));
                    }
                }
            }
        }, true)){
            adUIHandler.post(new CalendarHandlerRunnable(AdSpaceController.this, mCalendarInfoObject, calendarClickUrl));
        }
    }

    /**
     * The failure is logged rather than published at once, because during construction listeners
     * may not be set yet. publishExistingExceptionLog delivers the log on the next ad callback.
     */
    public boolean hasRequiredPermissions() {
        if (!CapabilityManager.hasMandatoryCapabilities(getAdContext())) {
            this.model.addExceptionLog(new InsufficientPermissionException());
            return false;
        }
        return true;
    }

    /**
     * Blanks and hides both web views and sets firstLoad back to true, so the next ad loads into
     * the current view and plays the first-load animation.
     */
    public void hideAdSpaceWhileClosing() {
        clearWebViewContent();
        hideAdLayout();
        final AdBehaviour adBehaviour = model.getAdBehaviour();
        if (adBehaviour.isFirstLoad()) {
            forceCloseSplashDialog();
        }
        // When a modal is showing, the close event is deferred to onModalViewDismissed. Splash ads
        // send no close event from here.
        if (!this.currentAdWebView.getWSWebView().isModalChildViewShowing() && !adBehaviour.isSplashAd()) {
            publishAdClosed();
        }
        adBehaviour.setFirstLoad(true);
    }

    /**
     * Picks the same web view that loadContent will fill: the current view on the first load,
     * otherwise the next view. MRAID compliance is then enabled on it before the controller wraps
     * it.
     */
    public void initializeMraidAdController() {
        WSWebView webView = null;
        if (model.getAdBehaviour().isFirstLoad()) {
            webView = currentAdWebView.getWSWebView();
        } else {
            webView = nextAdWebView.getWSWebView();
        }
        webView.setMraidCompliancy(true);

        wsMraidAdController = new WSMraidAdController(getAdContext(), adSpace, model.getDeviceInfo(), parentAdViewSwitcher, webView, model.getAdDimension(),
                model.getAdManager());
        wsMraidAdController.setModalViewEventListener(getModalViewEventListener());
        wsMraidAdController.setWSMraidActionListener(new DefaultWSMraidActionListener(this));
    }

    public void invalidateAdLayouts() {
        currentAdWebView.requestLayout();
        nextAdWebView.requestLayout();
        adViewSwitcher.requestLayout();
        parentAdViewSwitcher.requestLayout();
    }

    public boolean isAdAnimationEnabled() {
        return model.getAdBehaviour().isAdAnimationEnabled();
    }

    public boolean isAdSpaceClosed() {
        return isAdSpaceClosed;
    }

    /**
     * The result comes from the fine-location permission check, not from the GPS flag stored in
     * AdBehaviour.
     */
    public boolean isGPSEnabled() {
        return CapabilityManager.isFineLocationCapabilityPermitted(getAdContext());
    }

    public boolean isPaused() {
        return isAdSpacePaused;
    }

    public boolean isSplashAd() {
        return model.getAdBehaviour().isSplashAd();
    }

    public AdSpaceModel model() {
        return model;
    }

    /**
     * Starts the splash's timed close on a media error and drops the reference, but only while the
     * splash is loading or showing.
     */
    public void notifyMediaErrorToSplashDialog() {
        if (splashDialog != null && (splashDialog.isContentLoading() || splashDialog.isShowing())) {
            splashDialog.startAutoDialogClosing();
            splashDialog = null;
        }
    }

    public void onAdsoundsActivityPaused() {

        model.getAdBehaviour().setAdState(AdState.PAUSED);
        if (this.avInstanceHandler != null) {
            this.avInstanceHandler.onPause();
        }
    }

    public void onAdsoundsActivityResumed() {

        model.getAdBehaviour().setAdState(AdState.RESUMED);
        if (this.avInstanceHandler != null) {
            this.avInstanceHandler.onResume();
        }
    }

    public void onDetachedFromWindow() {
        cleanUp();
    }

    /**
     * The error goes both to the ad's page as an MRAID error and to the app's error listener.
     */
    public void onError(ExceptionTypes exceptionType, String message, Exception e){
            this.currentAdWebView.getWSWebView().onMraidError(message, exceptionType.toString());
            this.publishErrorRaised(exceptionType, message, e);
    }

    /**
     * Converts the new width from pixels to density-independent units for ad requests. For
     * example, w = 1080 with a scaling factor of 3.0 gives 360.
     */
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        int deviceAdWidthInDIP = (int) Math.round(w / model.getDeviceInfo().getDeviceScalingFactorForDIP());
        this.model.getAdManager().setAdSpaceWidthInDIP(deviceAdWidthInDIP);
    }

    /**
     * GONE stops media and returns to the web view. The first VISIBLE with auto-start on runs an
     * ad. INVISIBLE changes nothing.
     */
    public void onWindowVisibilityChanged(int visibility) {
        if (visibility == View.GONE) {
            terminateMediaPlayer();
        }
        else if (visibility == View.VISIBLE && model().getAdBehaviour().isAutoStart() && !isAutoStartExecuted) {
            isAutoStartExecuted = true;
            this.runAd();
        }
    }

    /**
     * Ad updates, media and browsers pause only when the context is an Activity, but the audio
     * controllers always pause. Unlike resume, it does not touch AdState.
     */
    public void pause() {
        isAdSpacePaused = true;
        final Context context = getAdContext();
        if (context instanceof Activity) {
            pauseAdUpdate();
            pauseMediaPlayer();
            pauseBrowsers();
        }
        if (avInstanceHandler != null) {
            avInstanceHandler.pauseAllControllers();
        }
    }

    public void pauseAdUpdate() {
        model.getAdManager().pauseAdUpdate();
    }

    public void pauseAudio(String audioSrc) {
        if (mediaHandler != null && mediaHandler.isPlaying()) {
            mediaHandler.pause(audioSrc);
        }
    }

    /**
     * Any active media is stopped and dropped first, so only one media handler plays at a time.
     */
    public void playAudio(String audioSrc) {
        resetMediaHandler();
        mediaHandler = new AdAudioMediaHandler(this);
        mediaHandler.play(audioSrc);
    }

    /**
     * Starts the media that the ad marks for autoplay. An "auto" video dimension takes the ad's
     * default size. Any other value goes through parsePixelString, so a width of "auto" on a
     * 320-pixel ad gives 320.
     */
    public void playAutoPlayMediaFiles(){
        if(model.hasAutoPlayMedia()){
            final AVMediaObject avMediaObject = model.getAutoPlayMedia();
            final AdDimensionObject adDimension = model.getAdDimension();
            if(avMediaObject instanceof AudioObject){
                playAudio(avMediaObject.getSrc());
            } else if(avMediaObject instanceof VideoObject){
                VideoObject videoObject = (VideoObject) avMediaObject;
                int defaultFrameWidth ;
                int defaultFrameHeight;
                if(videoObject.getWidth().equalsIgnoreCase("auto")){
                    defaultFrameWidth = adDimension.getDefaultAdWidth();
                } else{
                    defaultFrameWidth = IOUtils.parsePixelString(videoObject.getWidth());
                }
                if(videoObject.getHeight().equalsIgnoreCase("auto")){
                    defaultFrameHeight = adDimension.getDefaultAdHeight();
                } else {
                    defaultFrameHeight = IOUtils.parsePixelString(videoObject.getHeight());
                }
                playVideo(videoObject.getSrc(), videoObject.getName(), videoObject.isClosable(), videoObject.isFullScreen(), defaultFrameWidth, defaultFrameHeight);
            }

        }
    }

    /**
     * Video setup is posted, so it runs on the handler's looper after the current call returns.
     */
    public void playVideo(String videoSrc, String videoClickUrl, boolean isClosable, boolean isFullScreen, int videoWidth, int videoHeight) {
        VideoRunnable videoRunnable = new VideoRunnable(this, videoSrc, videoClickUrl, isClosable, isFullScreen, videoWidth, videoHeight);
        adUIHandler.post(videoRunnable);
    }

    public void prefetchAd() {
        this.adHandler.prefetchAd();
    }

    /**
     * The closed flag and the location update cancel apply even when no listener is set or no ad
     * info exists.
     */
    public void publishAdClosed() {
        isAdSpaceClosed = true;
        if (listenerDispatch.getAdEventListener() != null && model.getCurrentAdInfo()!=null) {
            listenerDispatch.getAdEventListener().onAdClosed(adSpace, model.getCurrentAdInfo().getType());
        }
        if(wsLocationManager != null)
            wsLocationManager.cancelLocationUpdates();
    }

    public void publishAdClosing() {
        if (listenerDispatch.getAdEventListener() != null && model.getCurrentAdInfo()!=null) {
            listenerDispatch.getAdEventListener().onAdClosing(adSpace, model.getCurrentAdInfo().getType());
        }
    }

    public void publishAdCollapsed(AnimationDirection animationDirection, int width, int height) {
        if (listenerDispatch.getAnimationEventListener() != null) {
            listenerDispatch.getAnimationEventListener().onAdCollapsed(adSpace, animationDirection, width, height);
        }
    }

    public void publishAdDismissed() {
        if (listenerDispatch.getAdEventListener() != null) {
            listenerDispatch.getAdEventListener().onAdDismissed(adSpace, model.getAdBehaviour().isAdAnimationEnabled(), getCurrentDismissingAdType());
        }
    }

    public void publishAdDismissing() {
        if (listenerDispatch.getAdEventListener() != null) {
            listenerDispatch.getAdEventListener().onAdDismissing(adSpace, model.getAdBehaviour().isAdAnimationEnabled(), getCurrentDismissingAdType());
        }
    }

    public void publishAdExpanded(AnimationDirection expandDirection, int expandayWidth, int width) {
        if (listenerDispatch.getAnimationEventListener() != null) {
            listenerDispatch.getAnimationEventListener().onAdExpanded(adSpace, expandDirection, expandayWidth, width);
        }
    }

    /**
     * Posted to the UI handler, so the listener is called on the handler's looper whatever thread
     * reports the load.
     */
    public void publishAdLoaded(final AdInfo.AdType adType) {
        adUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listenerDispatch.getAdEventListener() != null) {
                    listenerDispatch.getAdEventListener().onAdLoaded(adSpace, adType);
                }
            }
        });
    }

    public void publishAdLoading() {
        if (listenerDispatch.getAdEventListener() != null) {
            adUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is checked again inside the runnable because it can be reset
                    // between posting and running.
                    if (listenerDispatch.getAdEventListener() != null) {
                        listenerDispatch.getAdEventListener().onAdLoading(adSpace);
                    }
                }
            });
        }
    }

    /**
     * Called directly, not posted, because the animation callbacks that use it already run on the
     * UI thread. It reads the current ad info's type.
     */
    public void publishAdPresented() {
            if (listenerDispatch.getAdEventListener() != null) {
                listenerDispatch.getAdEventListener().onAdPresented(adSpace, model.getAdBehaviour().isAdAnimationEnabled(), model.getCurrentAdInfo().getType());
            }
    }

    public void publishAdPresenting() {
        if (listenerDispatch.getAdEventListener() != null) {
            listenerDispatch.getAdEventListener().onAdPresenting(adSpace, model.getAdBehaviour().isAdAnimationEnabled(), model.getCurrentAdInfo().getType());
        }
    }

    public void publishAdResized(int width, int height) {
        if (listenerDispatch.getAnimationEventListener() != null) {
            listenerDispatch.getAnimationEventListener().onAdResized(adSpace, width, height);
        }
    }

    public void publishAnimatedIn(int adWidth, int adHeight, int left, int top) {
        if (listenerDispatch.getAnimationEventListener() != null) {
            listenerDispatch.getAnimationEventListener().onAnimatedIn(adSpace, adWidth, adHeight, left, top);
        }
    }

    public void publishAnimatedOut(int adWidth, int adHeight, int left, int top) {
        if (listenerDispatch.getAnimationEventListener() != null) {
            listenerDispatch.getAnimationEventListener().onAnimatedOut(adSpace, adWidth, adHeight, left, top);
        }
    }

    public void publishAnimatingIn(int adWidth, int adHeight, int left, int top) {
        if (listenerDispatch.getAnimationEventListener() != null) {
            listenerDispatch.getAnimationEventListener().onAnimatingIn(adSpace, adWidth, adHeight, left, top);
        }
    }

    public void publishAnimatingOut(int adWidth, int adHeight, int left, int top) {
        if (listenerDispatch.getAnimationEventListener() != null) {
            listenerDispatch.getAnimationEventListener().onAnimatingOut(adSpace, adWidth, adHeight, left, top);
        }
    }

    /**
     * The run state goes back to READY even with no error listener, so a new request can follow. A
     * null or empty message is replaced by a generic text before the call is posted.
     */
    public void publishErrorRaised(final ExceptionTypes type, final String message, final Exception e) {
        model.setAdSpaceRunTaskState(RunTaskState.READY);
        if (listenerDispatch.getErrorEventListener() != null) {
            final String finalMessage = (message == null || message.length() < 1)?"Unknown SDK error occured.":message;
            adUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listenerDispatch.getErrorEventListener() != null) {
                        listenerDispatch.getErrorEventListener().onFailedWithError(adSpace, type, finalMessage, e);
                    }
                }
            });
        }
    }

    public void publishErrorRaised(WSException e) {
        publishErrorRaised(e.getExceptionType(), e.getMessage(), e);
    }

    /**
     * Each logged exception is published as its own posted error, and the log is then emptied so
     * nothing is sent twice.
     */
    public void publishExistingExceptionLog(){
        for (WSException wsException : this.model.getExceptionLogHolder()) {
            publishErrorRaised(wsException);
        }
        this.model.getExceptionLogHolder().clear();
    }

    /**
     * The media session ends after listeners hear of completion. publishMediaStopped follows the
     * same order.
     */
    public void publishMediaCompleted(MediaType mediaType) {
        if (listenerDispatch.getMediaEventListener() != null) {
            listenerDispatch.getMediaEventListener().onMediaCompleted(adSpace, mediaType);
        }
        finishMediaSession();
    }

    /**
     * The session starts before listeners are told that media is starting.
     */
    public void publishMediaStarting(MediaType mediaType) {
        startMediaSession();
        if (listenerDispatch.getMediaEventListener() != null) {
            listenerDispatch.getMediaEventListener().onMediaStarting(adSpace, mediaType);
        }
    }

    public void publishMediaStopped(MediaType mediaType) {
        if (listenerDispatch.getMediaEventListener() != null) {
            listenerDispatch.getMediaEventListener().onMediaStopped(adSpace, mediaType);
        }
        finishMediaSession();
    }

    public void publishNoAdRecieved() {
        adUIHandler.post(new Runnable() {
             @Override
             public void run() {
               // The run state is reset to READY only inside the listener check.
               if (listenerDispatch.getAdEventListener() != null) {
                   model.setAdSpaceRunTaskState(RunTaskState.READY);
                   listenerDispatch.getAdEventListener().onNoAdRecieved(adSpace);
               }
          }
        });
    }

    public void publishPrefetchAd(final PrefetchStatus status) {
       adUIHandler.post(new Runnable() {
            @Override
            public void run() {
               if (listenerDispatch.getAdEventListener() != null) {
                   listenerDispatch.getAdEventListener().onPrefetchAd(adSpace, status);
               }
            }
       });
    }

    public void removeViewFromAdSpace(ViewSwitcher view) {
        adSpace.removeView(view);
    }

    /**
     * Stops the handler only while it plays or buffers, and always drops the reference. After
     * this, pause and resume calls do nothing until new media starts.
     */
    public void resetMediaHandler() {
        if (mediaHandler != null && (mediaHandler.isPlaying() || mediaHandler.isBuffering())) {
            mediaHandler.stop();
        }
        mediaHandler = null;
    }

    public void resizeAdLayouts(int width, int height) {
        currentAdWebView.getWSWebView().setViewSize(width, height);
        nextAdWebView.getWSWebView().setViewSize(width, height);
    }

    /**
     * Sizes the view that the coming load will fill, with the same first-load rule as loadContent.
     * Non-splash ads with auto-scale also pass the scaling factor. With no current ad info,
     * nothing happens.
     */
    public void resizeAdLayouts(AdDimensionObject adDimension) {
        int defaultWidth = adDimension.getDefaultAdWidth();
        int defaultHeight = adDimension.getDefaultAdHeight();
        int defaultScallingFactor = adDimension.getDefaultScalingFactor();
        if (model.getCurrentAdInfo()!=null) {

            if (model.getCurrentAdInfo().getType() != AdInfo.AdType.SPLASH && model.getCurrentAdInfo().isAutoScaleEnabled()) {
                if (model.getAdBehaviour().isFirstLoad()) {
                    currentAdWebView.getWSWebView().setViewSize(defaultWidth, defaultHeight, defaultScallingFactor);
                } else {
                    nextAdWebView.getWSWebView().setViewSize(defaultWidth, defaultHeight, defaultScallingFactor);
                }
            } else {
                if (model.getAdBehaviour().isFirstLoad()) {
                    currentAdWebView.getWSWebView().setViewSize(defaultWidth, defaultHeight);
                } else {
                    nextAdWebView.getWSWebView().setViewSize(defaultWidth, defaultHeight);
                }
            }
        }
    }

    /**
     * MRAID sizes come in points and are converted to device pixels before the resize is posted
     * with a one-millisecond delay.
     */
    public void resizeAdView(int width, int height) {
        width = IOUtils.convertMraidPointToDevicePixel(width, getAdContext());
        height = IOUtils.convertMraidPointToDevicePixel(height, getAdContext());
        adUIHandler.postDelayed(new ResizeAdRunnable(this, width, height), 1);
    }

    /**
     * Mirrors pause, with Activity-only resumes of updates, media and browsers. It also always
     * marks the state RESUMED and restarts every audio controller.
     */
    public void resume() {
        isAdSpacePaused = false;
        final Context context = getAdContext();
        if (context instanceof Activity) {
            resumeAdUpdate();
            resumeMediaPlayer();
            resumeBrowsers();
        }
        model.getAdBehaviour().setAdState(AdState.RESUMED);
        if (avInstanceHandler != null) {
            avInstanceHandler.playAllControllers();
        }
    }

    public void resumeAdUpdate() {
        model.getAdManager().resumeAdUpdate();
    }

    /**
     * The listener is called synchronously before the default is read, so an end action it sets
     * through setAdEndAction during the call is the one returned.
     */
    public AdEndAction retrieveAdEndAction() {
        if (listenerDispatch.getAdSoundsEventListener() != null) {
            listenerDispatch.getAdSoundsEventListener().onPerformAdEndAction(adSpace);
        }

        return this.model.getDefaultAdEndAction();
    }

    public void runAd() {
        adHandler.runAd();
    }

    /**
     * Saves the outgoing ad's type for the dismiss events, then replaces the current ad info. The
     * reset, handle, show and publish-log steps run inline on the main thread. On any other thread
     * they are posted to adUIHandler so that they touch views on its looper.
     */
    public void runAdCallback(final AdInfo adInfo) {
        if(model.getCurrentAdInfo() != null){
            model.getAdBehaviour().setCurrentDismissingAdType(model.getCurrentAdInfo().getType());
        }
        model.setCurrentAdInfo(adInfo);
        if(Looper.myLooper() == Looper.getMainLooper()){
            resetAdSpace();
            handleAdInfo();
            showAd();
            publishExistingExceptionLog();
        } else{
            adUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    resetAdSpace();
                    handleAdInfo();
                    showAd();
                    publishExistingExceptionLog();
                }
            });
        }
    }

    public void setAdAnimationEventListener(AdAnimationEventListener adAnimationEventListener) {
        listenerDispatch.setAnimationEventListener(adAnimationEventListener);
    }

    public void setAdEndAction(AdEndAction adEndAction) {
        model.setDefaultAdEndAction(adEndAction);
    }

    public void setAdErrorEventListener(AdErrorEventListener adErrorEventListener) {
        listenerDispatch.setErrorEventListener(adErrorEventListener);
    }

    public void setAdEventListener(AdEventListener adEventListener) {
        listenerDispatch.setAdEventListener(adEventListener);
    }

    public void setAdMediaEventListener(AdMediaEventListener adMediaEventListener) {
        listenerDispatch.setMediaEventListener(adMediaEventListener);
        avPlayerStateHandler.setAdMediaEventListener(adMediaEventListener);
    }

    public void setAdMediaSessionEventListener(AdMediaSessionEventListener adMediaSessionEventListener) {
        listenerDispatch.setMediaSessionEventListener(adMediaSessionEventListener);
    }

    public void setAdSoundsEvenetListener(AdSoundsEventListener adSoundsEventListener) {
        listenerDispatch.setAdSoundsEventListener(adSoundsEventListener);
    }

    public void setAdSpaceClosed(boolean isAdSpaceClosed){
        this.isAdSpaceClosed = isAdSpaceClosed;
    }

    /**
     * Disabling animation also removes the animation object, so the null checks in applyAnimations
     * and doFirstLoadingAnimation skip animating. Enabling it again does not create a new object
     * here.
     */
    public void setAnimationEnabled(boolean enable) {
        model.getAdBehaviour().setAdAnimationEnabled(enable);
        if (!enable) {
            model.setAdAnimation(null);
        }
    }

    public void setAudioPlayer(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    public void setAutoStart(boolean autoStart) {
        model.getAdBehaviour().setAutoStart(autoStart);
    }

    /**
     * Turning auto-update off also stops any scheduled updates in the ad manager. Turning it on
     * only sets the flag.
     */
    public void setAutoUpdate(boolean autoUpdate) {
        model.getAdBehaviour().setAutoUpdate(autoUpdate);
        if (!autoUpdate) {
            model.getAdManager().stopAdUpdate();
        }
    }

    /**
     * A blank value removes the key instead of storing it. The return value is the ad manager's
     * result for either action.
     */
    public boolean setExtraParameter(String key, String value) {
        if(!StringUtils.isBlank(value)){
            return model.getAdManager().setExtraURLParameter(key,value);
        } else{
            return model.getAdManager().removeExtraURLParameter(key);
        }
    }

    /**
     * Acts only when the permission-based state differs from the requested one. After the
     * publisher flag changes, isGPSEnabled is read again, so the branch follows the updated
     * result: either request a location update with a fresh ad manager state, or clear the stored
     * location.
     */
    public void setGPSEnabled(boolean isGPSEnabled) {
        if (isGPSEnabled() != isGPSEnabled) {
            capabilityManager.setGPSEnabledByPublisher(isGPSEnabled);
            registerWsLocationManagerEvents();
            if (isGPSEnabled()) {
                resetAdManager();
                if (wsLocationManager != null) {
                    wsLocationManager.requestLocationUpdate();
                }
            } else {
                model.setUserCurrentLocation(null);
                model.getAdManager().setCurrentUserLocation(null);

            }
        } else {
            capabilityManager.setGPSEnabledByPublisher(isGPSEnabled);
        }
        // The behaviour flag keeps the requested value even when the permission check still says
        // otherwise.
        model.getAdBehaviour().setGpsEnabled(isGPSEnabled);
    }

    public void setMediaHandler(AdVideoMediaHandler mediaHandler) {
        this.mediaHandler = mediaHandler;
    }

    /**
     * The ad manager is reset (its cached request URL dropped) before the mode reaches its URL
     * helper and the device info.
     */
    public void setRegulatedMode(boolean enable) {
        // The ad manager is reset before the new mode is applied, so the mode change starts from a
        // fresh request state.
        model.getAdBehaviour().setRegulatedModeEnabled(enable);
        resetAdManager();
        model.getAdManager().setRegulatedMode(enable);
    }

    /**
     * The SID is stored even when it is blank. A blank SID publishes an error and skips the ad
     * manager reset.
     */
    public void setSID(String sid) {
        model.getSidHelper().setSid(sid);
        if (checkValidSid()) {
            resetAdManager();
        }
    }

    /**
     * The parent switcher has two children, so showNext toggles between web views and video. The
     * checks keep a repeated call from flipping back. For example, showVideoView(true) while video
     * is already showing does nothing except re-layout.
     */
    public void showVideoView(boolean isShow){
        if(isShow){
            if(parentAdViewSwitcher.getCurrentView() == adViewSwitcher){
                parentAdViewSwitcher.showNext();
            }
        } else{
            if(parentAdViewSwitcher.getCurrentView() != adViewSwitcher){
                parentAdViewSwitcher.showNext();
            }
        }
        invalidateAdLayouts();
    }

    public void startAnimation(AnimationSet animation) {
        adSpace.startAnimation(animation);
    }

    public void startMediaSession()
    {
        this.adMediaSessionHandler.startMediaSession();
    }

    @Deprecated
    public void stop() {
        doAdStopTask();
    }

    /**
     * Stops media and switches back to the web views, but keeps the handler reference, unlike
     * resetMediaHandler. Exceptions are swallowed.
     */
    public void terminateMediaPlayer() {
        try {
            if (mediaHandler != null) {
                mediaHandler.stop();
                showVideoView(false);
            }
        } catch (Exception e) {

        }

    }

    /**
     * Registered only while fine location is permitted. Each fix updates both the model's
     * coordinates and the ad manager's user location.
     */
    private class LocationChangeListener extends WSLocationListener {
        public void onLocationChanged(Location location) {
            model.setCoordinates(location);
            model.getAdManager().setCurrentUserLocation(location);
        }
    }

}
