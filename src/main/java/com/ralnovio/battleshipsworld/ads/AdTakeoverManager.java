/*
 * Keeps one shared set of fullscreen ad providers and chooses which one to show. buildAdProviders
 * reads the full configured format list and fills each empty provider slot through
 * createAdProvider. getFullscreenAdInView then walks the test format list in order, returns the
 * first provider whose ad is loaded, and marks that provider as shown. The chosen provider gets a
 * new ManagerListener, which relays its callbacks to the TakeoverListener passed in with that
 * call. The activity lifecycle methods pass pause, resume and destroy on to the providers that
 * exist, and unregisterProviders releases providers and clears the shown flags so the cycle can
 * start again.
 */
package com.ralnovio.battleshipsworld.ads;

import android.app.Activity;
import android.util.Log;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.ads.admob.AdMobInterstitial;
import com.ralnovio.battleshipsworld.ads.admob.AdMobRectangleBanner;
import com.ralnovio.battleshipsworld.ads.facebook.FacebookInterstitial;
import com.ralnovio.battleshipsworld.ads2.BellemexInterstitial;
import com.ralnovio.battleshipsworld.ads2.BellemexMedium;
import com.ralnovio.battleshipsworld.ads2.BellemexTakeoverAd;
import com.ralnovio.battleshipsworld.utils.UiUtils;

import java.util.Arrays;

/**
 * Manages the display of ads which take over the entire screen.
 * Only one ad is shown at one time. The configured ad formats decide which
 * ad providers are built.
 */
public class AdTakeoverManager {

    private static final String TAG = "AdTakeoverManager";

    private AdController facebookInterstitialAd;
    private AdController fallbackAd;
    /**
     * Holds the bellemex_th provider on a tablet and the bellemex_t provider otherwise, as chosen
     * in buildAdProviders; getFullscreenAdInView checks this one slot for both format names.
     */
    private AdController bellemexMediumAd;
    private AdController bellemexInterstitialAd;
    private AdController googleInterstitialAd;
    private AdController googleMediumAd;

    /**
     * getFullscreenAdInView clears all the shown flags and then sets at most one, so after that
     * call they name only the provider it handed out. unregisterProviders reads them to decide
     * whether to release the fallback, medium and Google providers.
     */
    private boolean facebookShown = false;
    private boolean bellemexInterstitialShown = false;
    private boolean fallbackShown = false;
    private boolean bellemexMediumShown = false;
    private boolean googleInterstitialShown = false;
    private boolean googleMediumShown = false;

    /**
     * Replaced by a new ManagerListener on every getFullscreenAdInView call that passes the timing
     * check, and set to null by unregisterProviders.
     */
    private ManagerListener adListener = null;
    /**
     * The listener from the latest getFullscreenAdInView call that passed the timing check.
     * ManagerListener reads this field when a callback arrives, so callbacks from an older
     * provider also reach the newest caller.
     */
    private TakeoverListener takeoverListener = null;

    private AdController pendingProvider = null;

    /**
     * Created on the first getInstance call; every caller then shares this one manager, its
     * providers and its flags.
     */
    private static AdTakeoverManager instance;

    private AdTakeoverManager(){
        // prevents creation
    }

    public static AdTakeoverManager getInstance(){
        if(instance == null) instance = new AdTakeoverManager();

        return instance;
    }

    /**
     * Returns true if any of the ads was shown.
     * After unregisterProviders is called, this will return false
     */
    private boolean hasShownAd(){
        return bellemexInterstitialShown || fallbackShown || bellemexMediumShown || googleMediumShown || googleInterstitialShown || facebookShown;
    }

    /**
     * Call when onPause for the parent activity is called
     */
    public void onPause() {
        // Slots that were never built, or were set to null by unregisterProviders, are skipped.
        if (facebookInterstitialAd != null) this.facebookInterstitialAd.pause();
        if (bellemexInterstitialAd != null) this.bellemexInterstitialAd.pause();
        if (fallbackAd != null) this.fallbackAd.pause();
        if (bellemexMediumAd != null) this.bellemexMediumAd.pause();
        if(googleInterstitialAd != null) this.googleInterstitialAd.pause();
        if(googleMediumAd != null) this.googleMediumAd.pause();

    }

    /**
     * Call when onResume for the parent activity is called
     */
    public void onResume() {
        if (facebookInterstitialAd != null) this.facebookInterstitialAd.resume();
        if (bellemexInterstitialAd != null) this.bellemexInterstitialAd.resume();
        if (fallbackAd != null) this.fallbackAd.resume();
        if (bellemexMediumAd != null) this.bellemexMediumAd.resume();
        if(googleInterstitialAd != null) this.googleInterstitialAd.resume();
        if(googleMediumAd != null) this.googleMediumAd.resume();

    }

    /**
     * Call when onDestroy for the parent activity is called
     */
    public void onDestroy() {
        if (facebookInterstitialAd != null) this.facebookInterstitialAd.destroy();
        if (bellemexInterstitialAd != null) this.bellemexInterstitialAd.destroy();
        if (bellemexMediumAd != null) this.bellemexMediumAd.destroy();
        if(googleInterstitialAd != null) this.googleInterstitialAd.destroy();
        if(googleMediumAd != null) this.googleMediumAd.destroy();

    }
   
    /**
     * Releases the interstitial providers and any provider that was shown,
     * then resets the shown flags and the internal listener
     */
    public void unregisterProviders() {
        if (AppConstants.DEBUG_ENABLED)
            Log.d(TAG, "unRegisterTakeoverProviders");
        
        // Both interstitial slots are released whenever they hold a provider, whether or not that
        // provider was shown.
        if (this.facebookInterstitialAd != null) {
            this.facebookInterstitialAd.unRegisterAd();
            this.facebookInterstitialAd = null;
        }

        if (this.bellemexInterstitialAd != null) {
            this.bellemexInterstitialAd.unRegisterAd();
            this.bellemexInterstitialAd = null;
        }

        // The fallback, medium and Google providers are released only if they were the one shown.
        // A provider that was not shown stays in its slot, so the next buildAdProviders call
        // leaves it in place and getFullscreenAdInView can offer it again.
        if (fallbackShown) {
            if (this.fallbackAd != null) {
                this.fallbackAd.unRegisterAd();
                this.fallbackAd = null;
            }
        }


        if (bellemexMediumShown) {
            if (this.bellemexMediumAd != null) {
                this.bellemexMediumAd.unRegisterAd();
                this.bellemexMediumAd = null;
            }
        }

        if(googleInterstitialShown) {
            if(this.googleInterstitialAd != null) {
                this.googleInterstitialAd.unRegisterAd();
                this.googleInterstitialAd = null;
            }
        }

        if(googleMediumShown) {
            if(this.googleMediumAd != null) {
                this.googleMediumAd.unRegisterAd();
                this.googleMediumAd = null;
            }
        }
        
        // The flags are cleared only after the release checks above, because those checks read
        // them.
        facebookShown = false;
        bellemexInterstitialShown = false;
        fallbackShown = false;
        bellemexMediumShown = false;
        googleMediumShown = false;
        googleInterstitialShown = false;
        
        // Only the relay listener is dropped here; takeoverListener keeps its value.
        adListener = null;
    }

    /*
     * Returns the first ready provider in the configured order, or null if none is ready
     */
    public AdController getFullscreenAdInView(Activity mainActivity, TakeoverListener aTakeoverListener, boolean bypassUserDemographics){

        AdController activeAdProvider = null;

        // The early null return happens only when bypassUserDemographics is true and the config
        // says it is not yet time. When bypassUserDemographics is false, the timing check is
        // skipped and the providers are always scanned.
        if(bypassUserDemographics && !AdManagerConfig.isTimeToShowFullscreen(mainActivity.getBaseContext(), bypassUserDemographics)){
            if(AppConstants.DEBUG_ENABLED) Log.d(TAG, "Leaving getFullscreenAdInView with NULL");

            if(AppConstants.DEBUG_ENABLED) UiUtils.showToast(mainActivity, "firsttime or not time to show");

        }else{
            // Flags from the previous pick are cleared so that only the provider chosen by this
            // call ends up marked as shown.
            bellemexInterstitialShown = false;
            fallbackShown = false;
            bellemexMediumShown = false;
            facebookShown = false;
            googleMediumShown = false;
            googleInterstitialShown = false;

            takeoverListener = aTakeoverListener;

            //the ManagerListener below forwards the provider callbacks to the caller's listener
            this.adListener = new ManagerListener();

            //the ordering of the activeProviders gives the priority
            String[] activeProviders = AdManagerConfig.getTestAdFormatList(mainActivity.getBaseContext());

            // Formats are checked in list order, and the first loaded provider is returned at
            // once, so later formats are not checked. Unknown strings match no branch and are
            // skipped, and bellemex_p has no branch here. Each listed format's slot must already
            // be filled by buildAdProviders, because the fields are used without a null check.
            // Example: for ["google_i","bellemex_t"], with the Google interstitial not loaded and
            // bypassUserDemographics true, google_i is refreshed, then bellemexMediumAd is
            // returned if it is loaded, with bellemexMediumShown set.
            for(String provider : activeProviders){
                if(AppConstants.DEBUG_ENABLED) Log.d(TAG, "getFullscreenAdInView: " + provider);

                // Both interstitial formats map to the single bellemexInterstitialAd field.
                if(provider.equals("bellemex_i") || provider.equals("bellemex_ti")){
                    // A loaded provider is marked shown and given the relay listener before it is
                    // returned, so its callbacks reach takeoverListener.
                    if (bellemexInterstitialAd.isAdLoaded()) {
                        bellemexInterstitialShown = true;

                        UiUtils.showDebugToast(mainActivity, "Ad ready: bellemexInterstitial");
                        if (AppConstants.DEBUG_ENABLED) Log.d(TAG, "bellemexInterstitial is ready!");
                        activeAdProvider = bellemexInterstitialAd;
                        activeAdProvider.setAdListener(this.adListener);

                        return activeAdProvider;
                    }else{
                        // A provider that is not loaded is refreshed only when
                        // bypassUserDemographics is true; otherwise it is passed over with just a
                        // debug toast. Either way the loop goes on to the next format.
                        if (bypassUserDemographics) {
                            UiUtils.showDebugToast(mainActivity, "Ad not ready: bellemexInterstitial");

                            if (AppConstants.DEBUG_ENABLED)
                                Log.d(TAG, "bellemexInterstitial is not ready! refresh!");
                            bellemexInterstitialAd.refreshAd();

                        } else {
                            UiUtils.showDebugToast(mainActivity, "no ad.");

                            if (AppConstants.DEBUG_ENABLED) Log.d(TAG, "not first time");
                        }
                    }
                }

                // bellemex_t and bellemex_th share bellemexMediumAd, which holds whichever
                // variant buildAdProviders picked for the device.
                if(provider.equals("bellemex_t") || provider.equals("bellemex_th")){
                    // Same pattern as the interstitial branch. Whether this slot holds the tablet
                    // or the phone variant was settled in buildAdProviders, not here.
                    if (bellemexMediumAd.isAdLoaded()) {
                        bellemexMediumShown = true;

                        UiUtils.showDebugToast(mainActivity, "Ad ready: bellemexMedium");
                        if (AppConstants.DEBUG_ENABLED) Log.d(TAG, "bellemexMedium is ready!");
                        activeAdProvider = bellemexMediumAd;
                        activeAdProvider.setAdListener(this.adListener);

                        return activeAdProvider;
                    }else{
                        if (bypassUserDemographics) {
                            UiUtils.showDebugToast(mainActivity, "Ad not ready: bellemexMedium");

                            if (AppConstants.DEBUG_ENABLED)
                                Log.d(TAG, "bellemexMedium is not ready! refresh!");
                            bellemexMediumAd.refreshAd();

                        } else {
                            UiUtils.showDebugToast(mainActivity, "no ad.");

                            if (AppConstants.DEBUG_ENABLED) Log.d(TAG, "not first time");
                        }
                    }

                }

                if(provider.equals("google_mr")){
                    // Google medium rectangle: on success googleMediumShown is set, which later
                    // lets unregisterProviders release this slot.
                    if(googleMediumAd.isAdLoaded()) {
                        googleMediumShown = true;

                        UiUtils.showDebugToast(mainActivity, "Ad ready: googleMedium");
                        if(AppConstants.DEBUG_ENABLED) Log.d(TAG, "googleMedium is ready!");
                        activeAdProvider = googleMediumAd;
                        activeAdProvider.setAdListener(this.adListener);

                        return activeAdProvider;
                    }else{
                        if (bypassUserDemographics) {
                            UiUtils.showDebugToast(mainActivity, "Ad not ready: googleMedium");

                            if (AppConstants.DEBUG_ENABLED)
                                Log.d(TAG, "googleMedium is not ready! refresh!");
                            googleMediumAd.refreshAd();

                        } else {
                            UiUtils.showDebugToast(mainActivity, "no ad.");

                            if (AppConstants.DEBUG_ENABLED) Log.d(TAG, "not first time");
                        }
                    }

                }

                if(provider.equals("google_i")){
                    // Google interstitial: on success googleInterstitialShown is set, which later
                    // lets unregisterProviders release this slot.
                    if (googleInterstitialAd.isAdLoaded()) {
                        googleInterstitialShown = true;

                        UiUtils.showDebugToast(mainActivity, "Ad ready: googleInterstitial");
                        if (AppConstants.DEBUG_ENABLED) Log.d(TAG, "googleInterstitial is ready!");
                        activeAdProvider = googleInterstitialAd;
                        activeAdProvider.setAdListener(this.adListener);

                        return activeAdProvider;
                    }else{
                        if (bypassUserDemographics) {
                            UiUtils.showDebugToast(mainActivity, "Ad not ready: googleInterstitial");

                            if (AppConstants.DEBUG_ENABLED)
                                Log.d(TAG, "googleInterstitial is not ready! refresh!");
                            googleInterstitialAd.refreshAd();

                        } else {
                            UiUtils.showDebugToast(mainActivity, "no ad.");

                            if (AppConstants.DEBUG_ENABLED) Log.d(TAG, "not first time");
                        }
                    }
                }

                if(provider.equals("facebook_i")){
                    // Facebook interstitial: on success facebookShown is set. unregisterProviders
                    // releases this slot either way.
                    if (facebookInterstitialAd.isAdLoaded()) {
                        facebookShown = true;

                        UiUtils.showDebugToast(mainActivity, "Ad ready: facebookANInterstitial");
                        if (AppConstants.DEBUG_ENABLED) Log.d(TAG, "facebookANInterstitial is ready!");

                        activeAdProvider = facebookInterstitialAd;
                        activeAdProvider.setAdListener(this.adListener);

                        return activeAdProvider;
                    }else{
                        if (bypassUserDemographics) {
                            UiUtils.showDebugToast(mainActivity, "Ad not ready: facebookANInterstitial");

                            if (AppConstants.DEBUG_ENABLED)
                                Log.d(TAG, "facebookANInterstitial is not ready! refresh!");
                            facebookInterstitialAd.refreshAd();

                        } else {
                            UiUtils.showDebugToast(mainActivity, "no ad.");

                            if (AppConstants.DEBUG_ENABLED) Log.d(TAG, "not first time");
                        }
                    }
                }
            }
        }

        // Reached when the timing check stopped the call, or when no listed format had a loaded
        // provider.
        return null;
    }

    /**
     * Creates the ad provider for the format passed in,
     * or returns null for an unknown format
     */
    public AdController createAdProvider(Activity activityContext, String format) {
        AdController newProvider = null;

        if(AppConstants.DEBUG_ENABLED) Log.d(TAG, "testAds: " + format);
        // Bellemex formats get their id from AdManagerConfig.getFormatSid, keyed by the format
        // name; the Google and Facebook formats read theirs from string resources. Matching is
        // case-sensitive except for facebook_i, and an unrecognised format leaves newProvider
        // null.
        if (format.equals("bellemex_t")) {
            newProvider = new BellemexTakeoverAd(activityContext, AdManagerConfig.getFormatSid(activityContext, "bellemex_t"));
        }else if(format.equals("bellemex_i")){
            newProvider = new BellemexInterstitial(activityContext, AdManagerConfig.getFormatSid(activityContext, "bellemex_i"));
        }else if(format.equals("bellemex_ti")){
            newProvider = new BellemexInterstitial(activityContext, AdManagerConfig.getFormatSid(activityContext, "bellemex_ti"));
        }else if (format.equals("bellemex_th")) {
            newProvider = new BellemexMedium(activityContext, AdManagerConfig.getFormatSid(activityContext, "bellemex_th"));
        }else if(format.equals("bellemex_p")){
            // bellemex_p builds a BellemexMedium, but buildAdProviders never asks for this format.
            newProvider = new BellemexMedium(activityContext, AdManagerConfig.getFormatSid(activityContext, "bellemex_p"));

        }else if(format.equals("google_i")){
            newProvider = new AdMobInterstitial(activityContext, activityContext.getString(R.string.admob_sid_interstitial_ad));

        }else if(format.equals("google_mr")){
            newProvider = new AdMobRectangleBanner(activityContext, activityContext.getString(R.string.admob_sid_banner_ad));

        } else if(format.equalsIgnoreCase("facebook_i")) {
            newProvider = new FacebookInterstitial(activityContext, activityContext.getString(R.string.facebook_sid_interstitial_ad));
        }

        return newProvider;
    }


    /**
     * Builds a provider for every configured ad format that has none yet
     */
    public void buildAdProviders(Activity activityContext) {
        // Builds from the full format list, while getFullscreenAdInView ranks providers with the
        // separate test format list.
        String[] activeFormats = AdManagerConfig.getAllAdFormatList(activityContext.getBaseContext());

        if(AppConstants.DEBUG_ENABLED) Log.d(TAG, "buildAdProvidersByFormat");

        // Each slot is filled only while it is null, so a repeated call keeps the existing
        // providers. It fills only the slots that unregisterProviders emptied or that newly listed
        // formats need.
        if(Arrays.asList(activeFormats).contains("bellemex_i")) {
            if (bellemexInterstitialAd == null) {
                bellemexInterstitialAd = createAdProvider(activityContext, "bellemex_i");
            }
        }

        // When both bellemex_i and bellemex_ti are listed, bellemex_i wins because it is built
        // first.
        if(Arrays.asList(activeFormats).contains("bellemex_ti")){
            // Example: with both bellemex_i and bellemex_ti listed, the slot already holds the
            // bellemex_i provider at this point, so nothing is built here.
            if(bellemexInterstitialAd == null){
                //if there was no bellemex_i, fall back to bellemex_ti
                bellemexInterstitialAd = createAdProvider(activityContext, "bellemex_ti");
            }
        }

        // format is bellemex_t or bellemex_th
        if(Arrays.asList(activeFormats).contains("bellemex_t") || Arrays.asList(activeFormats).contains("bellemex_th")) {
            // On a tablet, the provider is built with the bellemex_th format id, on a phone with
            // bellemex_t, whichever of the two is listed.
            if(bellemexMediumAd == null) {
                // On a tablet, a list holding only bellemex_t still gets a BellemexMedium built
                // with the bellemex_th id; on a phone, a list holding only bellemex_th gets a
                // BellemexTakeoverAd with the bellemex_t id.
                if(UiUtils.isTablet(activityContext.getBaseContext())){
                    bellemexMediumAd = createAdProvider(activityContext, "bellemex_th");

                }else{
                    bellemexMediumAd = createAdProvider(activityContext, "bellemex_t");

                }
            }
        }

        // Like the other slots, this one is built only when its format is listed and the slot is
        // empty.
        if(Arrays.asList(activeFormats).contains("google_mr")){
            if(googleMediumAd == null) {
                googleMediumAd = createAdProvider(activityContext, "google_mr");

            }
        }

        if(Arrays.asList(activeFormats).contains("google_i")){
            if(googleInterstitialAd == null) {
                googleInterstitialAd = createAdProvider(activityContext, "google_i");

            }
        }


        if(Arrays.asList(activeFormats).contains("facebook_i")){
            if(facebookInterstitialAd == null) {
                facebookInterstitialAd = createAdProvider(activityContext, "facebook_i");

            }
        }


    } // end buildAdProviders()


    //*********************************************************************
    //ManagerListener class to forward the ad provider callbacks
    //*********************************************************************
    private class ManagerListener implements TakeoverListener{
        public ManagerListener(){super();}

        //onLoaded is called when the registered provider has loaded an ad
        @Override
        public void onLoaded(AdController adView) {
            if(AppConstants.DEBUG_ENABLED) Log.d(TAG, "AdManagerWBGAdTakeoverListener.onLoaded " + adView.getClass());

            // Each callback is dropped while no caller listener has been set.
            if(takeoverListener != null) takeoverListener.onLoaded(adView);
        }

        //onClose is called when the registered provider closes its ad
        @Override
        public void onClose() {
            if(AppConstants.DEBUG_ENABLED) Log.d(TAG, "AdManagerWBGAdTakeoverListener.onClose");

            // The close event is passed on even after unregisterProviders, because
            // takeoverListener is not cleared there.
            if(takeoverListener != null) takeoverListener.onClose();
        }

        @Override
        public void onFailedLoad(String errorDescription) {
            if(AppConstants.DEBUG_ENABLED) Log.d(TAG, "AdManagerWBGAdTakeoverListener.onFailedLoad");

            // The error text is passed on unchanged.
            if(takeoverListener != null) takeoverListener.onFailedLoad(errorDescription);

        }
    }



}
