/*
 * Prepares the current ad for display. It works out the pixel frame the ad space will occupy,
 * derives the ad dimension from that frame, and rewrites the ad's HTML before storing it on the
 * controller's model. The HTML goes through one chain of replacements. The SDK's comment
 * placeholders become calls to JavaScript functions on `ad`. The mraid.js script tag is replaced
 * with a hosted script, the geo-location placeholders are filled in, and the audio and video
 * markers are bound to their sources. While binding media, the first auto-play audio or video
 * found is recorded as the model's auto-play media.
 */
package com.bellemex.adspace.handlers;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.RelativeLayout;

import com.bellemex.AdInfo;
import com.bellemex.AdSpace;
import com.bellemex.adspace.AdSpaceController;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.entity.AudioObject;
import com.bellemex.internal.entity.VideoObject;
import com.bellemex.internal.managers.AdDimensionManager;
import com.bellemex.internal.util.HtmlUtils;
import com.bellemex.internal.util.IOUtils;

import java.util.HashMap;

public class AdInfoHandler {

    private AdSpaceController controller;
    private DeviceInfo deviceInfo;

    public AdInfoHandler(AdSpaceController controller, DeviceInfo deviceInfo) {
        this.controller = controller;
        this.deviceInfo = deviceInfo;
    }

    /**
     * Replace JS in Expandable ad for open and close expanable ad
     */
    private String changeExpandableAdHtml(AdInfo adInfo, String code) {
        // Only expandable ads have their expand and collapse markers replaced. For other types,
        // the markers stay in the text.
        if (adInfo.getType() == AdInfo.AdType.EXPANDABLE) {
            code = code.replace("/*SDK Expand*/", "ad.expandJS();");
            code = code.replace("/*SDK COLLAPSE*/", "ad.collapseJS();");
        }
        return code;
    }

    /**
     * Format and decode ad html
     */
    private String replaceAndDecodeAdHtml(AdInfo adInfo) {
        final HashMap<String, Integer> map = deviceInfo.getViewPortSizeInDIP();
        // The order matters. The expand, collapse and mraid replacements run on the formatted text
        // before decodeString. The close, geo and media replacements run on the decoded text.
        String code = HtmlUtils.formatHtml(adInfo.getCode(), map);
        code = changeExpandableAdHtml(adInfo, code);
        code = replaceMraidJs(code);
        code = HtmlUtils.decodeString(code);
        code = code.replace("/*SDK Close*/", "ad.closeJS();");
        code = replaceGeoLocationInAdHtml(code);
        code = replaceMediaContentInAdHtml(adInfo, code);
        return code;
    }

    /**
     * Replace audio tag javascript for audio ads
     */
    private String replaceAudioContent(AdInfo adInfo, String code) {
        if (adInfo.hasAudio()) {
            for (AudioObject audio : adInfo.getContentObject().getAudios()) {

                // When the ad is cached, the hashed form of the URL replaces the source, so the
                // JavaScript points at the cached copy and not the remote address.
                String source = audio.getSrc();
                if (adInfo.isCached()) {
                    source = IOUtils.getHashedUrl(audio.getSrc());
                }
                code = code.replace("/*SDK Audio play " + audio.getName() + "*/", "ad.playAudioJS('" + source + "','"
                        + audio.getName() + "');");
                code = code.replace("/*SDK Audio pause " + audio.getName() + "*/", "ad.pauseAudioJS('" + source
                        + "');");

                // Check for auto play audio tag and set into ad model
                if (audio.isAutoPlay()) {
                    // The first auto-play media found wins. Audios are scanned before videos, so
                    // an auto-play audio takes precedence over an auto-play video. handle() clears
                    // the value first, so each ad starts with none.
                    if (!controller.model().hasAutoPlayMedia()) {
                        controller.model().setAutoPlayMedia(audio);
                    }
                }
            }
        }
        return code;
    }

    /**
     * Replace geo latitude and longitude location provided in ad html
     */
    private String replaceGeoLocationInAdHtml(String code) {
        // The longitude marker is only replaced when a latitude marker is present. Nothing changes
        // when GPS is off.
        if (code.contains("/*SDK Latitude*/")) {
            if (controller.isGPSEnabled()) {
                // An update is requested, but the location read next is whatever the model already
                // holds. With no location, both markers become empty strings.
                controller.getLocationManager().requestLocationUpdate();
                final Location location = controller.model().getUserCurrentLocation();
                String latitude = location != null ? String.valueOf(location.getLatitude()) : "";
                String longitude = location != null ? String.valueOf(location.getLongitude()) : "";
                code = code.replace("/*SDK Latitude*/", latitude).replace("/*SDK Longitude*/", longitude);
            }
        }
        return code;
    }

    /**
     * Update Media JS tags in ad html for audio and video JS
     */
    private String replaceMediaContentInAdHtml(AdInfo adInfo, String code) {
        if (adInfo.hasMediaContent()) {
            code = replaceAudioContent(adInfo, code);
            code = replaceVideoContent(adInfo, code);
        }
        return code;
    }

    /**
     * Replace the mraid.js script tag with the hosted mraid script
     */
    private String replaceMraidJs(String code) {
        // The controller is initialised whenever the text mentions mraid.js, even if no tag
        // matches the pattern below.
        if (code.contains("mraid.js")) {
            controller.initializeMraidAdController();
            String mraidScript;
            mraidScript = "<script src=\"https://engine.adsdk.example/map/engine/dscript/mraid/2.0/nva/android/2.0.0/mraid.js\"></script>";
            // The match is case-insensitive and covers either an explicit closing tag or a
            // self-closing tag at the very end of the input. The dot in mraid.js is a regex
            // wildcard.
            code = code.replaceAll("(?i)<(/?script src=\"" + "mraid.js" + "\"[^>]*)(></script>|/>$)",
                    mraidScript);
        }
        return code;
    }

    /**
     * Replace video tag javascript for video ads in ad html
     */
    private String replaceVideoContent(AdInfo adInfo, String code) {
        if (adInfo.hasVideo()) {
            for (VideoObject video : adInfo.getContentObject().getVideos()) {

                String source = video.getSrc();
                if (adInfo.isCached()) {
                    source = IOUtils.getHashedUrl(video.getSrc());
                }
                // The closable and full-screen flags, the width and the height are written as
                // quoted strings. For example, a closable 320x240 clip gives
                // '...','true','false','320','240'.
                code = code
                        .replace(
                                "/*SDK Video play " + video.getName() + "*/",
                                "ad.playVideoJS('" + source + "','" + video.getName() + "','" + video.isClosable()
                                        + "','" + video.isFullScreen() + "','" + video.getWidth() + "','"
                                        + video.getHeight() + "');");

                if (video.isAutoPlay()) {
                    if (!controller.model().hasAutoPlayMedia()) {
                        controller.model().setAutoPlayMedia(video);
                    }
                }
            }
        }

        return code;
    }

    public void handle() {
        // Cleared first, so an auto-play media from the previous ad never carries over. It also
        // stays cleared when there is no current ad.
        controller.model().setAutoPlayMedia(null);
        AdInfo currentAdInfo = controller.model().getCurrentAdInfo();
        AdSpace adSpace = controller.getAdSpace();
        if (currentAdInfo != null) {
            // Used only when the ad space has no layout params: width MATCH_PARENT, height
            // WRAP_CONTENT.
            LayoutParams defaultLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            /*
             * create set the width and height only if there is layout params set
             */
            if (adSpace.getLayoutParams() != null) {
                // With no parent, an explicit pixel width or height is used as-is. MATCH_PARENT or
                // WRAP_CONTENT falls back to the activity's content view size. The context must be
                // an Activity for the cast to succeed.
                if (adSpace.getParent() == null)// if added programmatically
                {
                    int width = ((adSpace.getLayoutParams().width != LayoutParams.MATCH_PARENT) && (adSpace
                            .getLayoutParams().width != LayoutParams.WRAP_CONTENT)) ? adSpace.getLayoutParams().width
                            : ((Activity) adSpace.getContext()).getWindow().findViewById(Window.ID_ANDROID_CONTENT)
                                    .getWidth();
                    int height = ((adSpace.getLayoutParams().height != LayoutParams.MATCH_PARENT) && (adSpace
                            .getLayoutParams().height != LayoutParams.WRAP_CONTENT)) ? adSpace.getLayoutParams().height
                            : ((Activity) adSpace.getContext()).getWindow().findViewById(Window.ID_ANDROID_CONTENT)
                                    .getHeight();
                    controller.model().getFrame().setSize(width, height);
                } else {
                    // With a parent, MATCH_PARENT takes the parent's current measured size.
                    // WRAP_CONTENT becomes 0, to be resolved below. Any other value is the
                    // explicit pixel size.
                    int width = adSpace.getLayoutParams().width == LayoutParams.MATCH_PARENT ? ((View) adSpace
                            .getParent()).getWidth()
                            : adSpace.getLayoutParams().width == LayoutParams.WRAP_CONTENT ? 0 : adSpace
                                    .getLayoutParams().width;
                    int height = adSpace.getLayoutParams().height == LayoutParams.MATCH_PARENT ? ((View) adSpace
                            .getParent()).getHeight()
                            : adSpace.getLayoutParams().height == LayoutParams.WRAP_CONTENT ? 0 : adSpace
                                    .getLayoutParams().height;
                    // get parent layout parameter
                    LayoutParams parentLP = ((ViewGroup) adSpace.getParent()).getLayoutParams();
                    // A 0 from WRAP_CONTENT is replaced by the parent's explicit layout size, or
                    // by the content view size. For example, WRAP_CONTENT inside a parent 300 wide
                    // gives 300. With no parent layout params, the 0 is kept.
                    if (parentLP != null) {
                        if (width == 0) {
                            width = (parentLP.width != LayoutParams.MATCH_PARENT && parentLP.width != LayoutParams.WRAP_CONTENT) ? parentLP.width
                                    : ((Activity) adSpace.getContext()).getWindow()
                                            .findViewById(Window.ID_ANDROID_CONTENT).getWidth();
                        }
                        if (height == 0) {
                            height = (parentLP.height != LayoutParams.MATCH_PARENT && parentLP.height != LayoutParams.WRAP_CONTENT) ? parentLP.height
                                    : ((Activity) adSpace.getContext()).getWindow()
                                            .findViewById(Window.ID_ANDROID_CONTENT).getHeight();
                        }
                    }
                    controller.model().getFrame().setSize(width, height);
                }

            } else {
                // Default params are installed on the ad space, and the frame takes the full
                // content view size.
                adSpace.setLayoutParams(defaultLayout);
                controller.model()
                        .getFrame()
                        .setSize(
                                ((Activity) adSpace.getContext()).getWindow()
                                        .findViewById(Window.ID_ANDROID_CONTENT).getWidth(),
                                ((Activity) adSpace.getContext()).getWindow()
                                        .findViewById(Window.ID_ANDROID_CONTENT).getHeight());
            }
            AdDimensionManager dimensionMngr = new AdDimensionManager(controller.model().getDeviceInfo(), controller
                    .model().getFrame());
            // The dimension is computed from the frame just sized, so the frame must be set first.
            controller.model().setAdDimension(dimensionMngr.getAdDimension(currentAdInfo));
            String adHtml = replaceAndDecodeAdHtml(currentAdInfo);
            controller.model().setAdHtml(adHtml);
        }
    }

}
