/*
 * Parses an ad response JSON string into an AdRootObject when constructed and exposes its fields
 * through null-guarded getters. The constructor calls createAdInfoFromJSON, which reads status and
 * error text first and returns early when the error text is non-blank. Otherwise it reads the flat
 * fields, then the animation, layout, speech credential and media content sections through the
 * private parse helpers. Getters fall back to null, false, -1, 0, "auto" or the DEFAULT_ constants
 * when the parsed object or a nested section is missing. The cached flag is kept apart from the
 * parsed data and changes only through setCached.
 */
package com.bellemex;

import com.bellemex.internal.entity.AdContentObject;
import com.bellemex.internal.entity.AdLayoutObject;
import com.bellemex.internal.entity.AdRootObject;
import com.bellemex.internal.entity.AudioObject;
import com.bellemex.internal.entity.SpeechKitInfo;
import com.bellemex.internal.entity.VideoObject;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.StringUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the ad data parsed from JSON
 */
public class AdInfo {

    /**
     * Suffix that marks a fade in animation strings. For "left fade", parseAnimations sets the
     * fade flag and strips the suffix to look up "left". The leading space matters: a bare "fade"
     * does not contain it.
     */
    public final static String FADE_STRING_IN_RESPONSE = " fade";
    public final static String CONTENT_TYPE_AUDIO = "html+audio";
    public final static String CONTENT_TYPE_VIDEO = "html+video";
    /**
     * Size used when a width or height is missing, both by the video parser and by the layout size
     * getters.
     */
    public final static String SIZE_AUTO = "auto";
    public final static int DEFAULT_UPDATE_FREQUENCY = 0;
    public final static int DEFAULT_SHOW_TIME = 30;
    public static final long DEFAULT_PASSIVE_TIME_MS = 0;
    /**
     * Parsing does not set this; it stays false until a caller uses setCached.
     */
    private boolean cached = false;
    /**
     * Holds every parsed value. createAdInfoFromJSON creates it afresh, and every delegating
     * getter reads it.
     */
    private AdRootObject jsonAdObject;

    /**
     * Animation names as they appear in inAnimation and outAnimation once the fade suffix is
     * removed.
     */
    public enum AdAnimationType {
        NONE("none"),
        LEFT("left"),
        RIGHT("right"),
        UP("up"),
        DOWN("down"),
        ZOOM_IN("zoomIn"),
        ZOOM_OUT("zoomOut"),
        ROTATE_X("rotateX"),
        ROTATE_Y("rotateY");

        private String animationType;

        AdAnimationType(String animationType) {
            this.animationType = animationType;
        }

        @Override
        public String toString() {
            return this.animationType;
        }

        /**
         * Matches each wire name ignoring case, so "ZOOMIN" yields ZOOM_IN and any unmatched
         * string yields NONE. A null argument throws NullPointerException because equalsIgnoreCase
         * is called on it.
         */
        public static AdAnimationType getEnumFromString(String typeString) {
            AdAnimationType type = NONE;
            for (AdAnimationType currentType : AdAnimationType.values()) {
                if (typeString.equalsIgnoreCase(currentType.toString())) {
                    type = currentType;
                    break;
                }
            }
            return type;
        }
    }

    /**
     * Builds the layout object only when adLayout is a JSON object. optString returns an empty
     * string for absent keys and optBoolean returns false, so a partial layout yields empty sizes
     * rather than nulls.
     */
    private void parseAdLayout(JSONObject jsonAdObject) {
        JSONObject adLayout = jsonAdObject.optJSONObject("adLayout");
        if (adLayout != null) {

            String width = adLayout.optString("width");
            String height = adLayout.optString("height");
            String shadowColor = adLayout.optString("shadowColor");
            String shadowSize = adLayout.optString("shadowSize");
            boolean autoScale = adLayout.optBoolean("autoScale");
            AdLayoutObject adLayoutObject = new AdLayoutObject(width,height,shadowColor,shadowSize,autoScale);
            this.jsonAdObject.setAdLayoutObject(adLayoutObject);
        }
    }

    /**
     * Unrecognised status strings map to ERROR.
     */
    public enum AdStatus {
        OK("ok"),
        ERROR("error"),
        NO_AD("noAd");

        private String status;

        AdStatus(String status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return this.status;
        }

        public static AdStatus getEnumFromString(String statusString) {
            AdStatus adStatus = ERROR;
            for (AdStatus currentType : AdStatus.values()) {
                if (statusString.equalsIgnoreCase(currentType.toString())) {
                    adStatus = currentType;
                    break;
                }
            }
            return adStatus;
        }
    }

    /**
     * Unrecognised type strings map to NORMAL.
     */
    public enum AdType {
        NORMAL("normal"),
        EXPANDABLE("expandable"),
        RAW("raw"),
        SPLASH("splash");

        private String type;

        AdType(String status) {
            this.type = status;
        }

        @Override
        public String toString() {
            return this.type;
        }

        public static AdType getEnumFromString(String typeString) {
            AdType type = NORMAL;
            for (AdType currentType : AdType.values()) {
                if (typeString.equalsIgnoreCase(currentType.toString())) {
                    type = currentType;
                    break;
                }
            }
            return type;
        }
    }

    /**
     * Each direction is parsed only when its string is non-blank; otherwise its animation and fade
     * setters are not called. Example: "zoomOut fade" sets the fade flag to true, then replace and
     * trim leave "zoomOut", which gives ZOOM_OUT.
     */
    private void parseAnimations(JSONObject jsonAdObject) {
        String inAnimation = jsonAdObject.optString("inAnimation");
        if (!StringUtils.isBlank(inAnimation)) {
            this.jsonAdObject.setShouldFadeInAnimation(inAnimation.contains(FADE_STRING_IN_RESPONSE));
            this.jsonAdObject.setInAnimation(AdAnimationType.getEnumFromString(inAnimation.replace(FADE_STRING_IN_RESPONSE, "").trim()));
        }
        String outAnimation = jsonAdObject.optString("outAnimation");
        if (!StringUtils.isBlank(outAnimation)) {
            this.jsonAdObject.setShouldFadeOutAnimation(outAnimation.contains(FADE_STRING_IN_RESPONSE));
            this.jsonAdObject.setOutAnimation(AdAnimationType.getEnumFromString(outAnimation.replace(FADE_STRING_IN_RESPONSE, "").trim()));
        }
    }

    /**
     * Copies the nuance_credential object into a SpeechKitInfo when that object is present.
     * Missing string keys become empty strings and a missing defaultPort becomes 0. SSL is set to
     * false whatever the response holds.
     */
    private void parseNuanceCredentials(JSONObject jsonAdObject) {
        JSONObject nuanceCredential = jsonAdObject.optJSONObject("nuance_credential");
        if (nuanceCredential != null) {
            SpeechKitInfo speechKitInfo = new SpeechKitInfo();
            speechKitInfo.setAppId(nuanceCredential.optString("ndevAppId"));
            speechKitInfo.setAppKey(nuanceCredential.optString("ndevAppKey"));

            speechKitInfo.setDescription(nuanceCredential.optString("description"));
            speechKitInfo.setLang(nuanceCredential.optString("defaultLanguage"));
            speechKitInfo.setLogicalName(nuanceCredential.optString("logicalName"));
            speechKitInfo.setPort(nuanceCredential.optInt("defaultPort"));
            speechKitInfo.setServer(nuanceCredential.optString("defaultServer"));
            speechKitInfo.setSSL(false);

            this.jsonAdObject.setSpeechKitInfo(speechKitInfo);
        }
    }

    /**
     * Sets a content object whenever contentObject is a JSON object, even one with no audio or
     * video entries. In that case hasMediaContent is true while hasAudio and hasVideo are false.
     * Audio entries are added before video entries.
     */
    private void parseContentObjects(JSONObject jsonAdObject) throws JSONException {
        JSONObject contentObject = jsonAdObject.optJSONObject("contentObject");
        if (contentObject != null) {
            AdContentObject adContentObject = new AdContentObject(null, null);
            parseAudioContentObjects(contentObject, adContentObject);
            parseVideoContentObjects(contentObject, adContentObject);
            this.jsonAdObject.setContentObject(adContentObject);
        }
    }

    /**
     * Each key of the audio object names one entry. getJSONObject throws JSONException when an
     * entry is not an object, and that exception propagates out of the AdInfo constructor. An
     * entry is flagged for autoplay only when its key equals "autoPlay" ignoring case.
     */
    private void parseAudioContentObjects(JSONObject contentObjectElement,
                                          AdContentObject adContentObject) throws JSONException {
        JSONObject audioElement = contentObjectElement.optJSONObject("audio");
        if (audioElement != null) {
            Iterator<String> keys = audioElement.keys();
            while (keys.hasNext()) {
                String audioKey = keys.next();
                JSONObject audioJSONObjectElement = audioElement.getJSONObject(audioKey);
                if (audioJSONObjectElement != null) {
                    String src = audioJSONObjectElement.optString("src");

                    adContentObject.addAudio(new AudioObject(
                            src,
                            audioKey,
                            audioKey.equalsIgnoreCase("autoPlay"))
                    );
                }
            }
        }
    }

    /**
     * Walks the entries the same way as the audio parser, with per-entry defaults: width and
     * height "auto", fullscreen false, closable true. For example, {"autoPlay":{"src":"v.mp4"}}
     * yields a closable, non-fullscreen, auto-sized video flagged for autoplay.
     */
    private void parseVideoContentObjects(JSONObject contentObjectElement,
                                          AdContentObject adContentObject) throws JSONException {
        JSONObject videoJSONObject = contentObjectElement.optJSONObject("video");
        if (videoJSONObject != null) {
            VideoObject videoObject;
            Iterator<String> keys = videoJSONObject.keys();
            while (keys.hasNext()) {
                String videoKey = keys.next();
                JSONObject videoJSONObjectElement = videoJSONObject.getJSONObject(videoKey);
                if (videoJSONObjectElement != null) {
                    String src = videoJSONObjectElement.optString("src");
                    String width = videoJSONObjectElement.optString("width", AdInfo.SIZE_AUTO);
                    String height = videoJSONObjectElement.optString("height", AdInfo.SIZE_AUTO);
                    boolean fullscreen = videoJSONObjectElement.optBoolean("fullscreen", false);
                    boolean closable = videoJSONObjectElement.optBoolean("closable", true);
                    videoObject = new VideoObject(
                            src,
                            fullscreen,
                            width,
                            height,
                            closable,
                            videoKey.equalsIgnoreCase("autoPlay"),
                            videoKey
                    );
                    adContentObject.addVideo(videoObject);
                }
            }
        }
    }

    /**
     * Throws JSONException when rawData is not a JSON object. A missing status defaults to
     * "error", which maps to ERROR.
     */
    private void createAdInfoFromJSON(String rawData) throws JSONException {
        JSONObject rawObject = new JSONObject(rawData);

        this.jsonAdObject = new AdRootObject();

        this.jsonAdObject.setStatus(AdStatus.getEnumFromString(rawObject.optString("status", "error")));
        this.jsonAdObject.setErrorText(rawObject.optString("errorText"));

        // Any non-blank error text stops parsing here. Request id, type, timing, animations,
        // layout and content are then not set and keep whatever AdRootObject starts with.
        if (!StringUtils.isBlank(this.jsonAdObject.getErrorText())) {
            return;
        }
        this.jsonAdObject.setRequestId(rawObject.optString("reqId"));
        this.jsonAdObject.setAdId(rawObject.optString("adId"));

        this.jsonAdObject.setType(AdType.getEnumFromString(rawObject.optString("type", "normal")));

        this.jsonAdObject.setLocationCacheUpdateFrequency(rawObject.optString("locationCacheUpdateFrequency"));
        this.jsonAdObject.setCode(rawObject.optString("code"));
        this.jsonAdObject.setMraidAd(rawObject.optBoolean("mraid"));

        // showTime defaults to 30 and passiveTimeMs to 0 when absent; ttl defaults to 0 through
        // optLong.
        this.jsonAdObject.setShowTime(rawObject.optInt("showTime", DEFAULT_SHOW_TIME));
        this.jsonAdObject.setPassiveTimeMs(rawObject.optLong("passiveTimeMs", DEFAULT_PASSIVE_TIME_MS));
        this.jsonAdObject.setTTL(rawObject.optLong("ttl"));
        // The receive time is the moment of parsing in epoch milliseconds, not a value taken from
        // the response.
        this.jsonAdObject.setAdReceiveTime(System.currentTimeMillis());

        this.jsonAdObject.setContentType(rawObject.optString("contentType"));
        this.jsonAdObject.setUpdateFrequency(rawObject.optInt("updateFrequency", DEFAULT_UPDATE_FREQUENCY));

        // These section parsers run only when there is no error text, and each one skips its
        // section when the key is absent.
        parseAnimations(rawObject);
        parseAdLayout(rawObject);
        parseNuanceCredentials(rawObject);
        parseContentObjects(rawObject);
    }

    /**
     * All parsing happens in the constructor, so malformed JSON or a non-object media entry makes
     * construction fail.
     */
    public AdInfo(String rawData) throws JSONException {
        createAdInfoFromJSON(rawData);
    }

    /**
     * @return the adId
     */
    public String getAdId() {
        return jsonAdObject != null ? jsonAdObject.getAdId() : null;
    }

    /**
     * @return the adLayout height
     */
    public String getAdLayoutHeight() {
        // Returns "auto" when there is no layout or when the height is null or empty. An absent
        // height key arrives here as an empty string.
        return jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().getHeight() != null
                && !jsonAdObject.getAdLayoutObject().getHeight().isEmpty() ?
                jsonAdObject.getAdLayoutObject().getHeight() :
                SIZE_AUTO;
    }

    /**
     * @return the adLayout height in pixels
     */
    public int getAdLayoutHeightInPixels() {
        // Returns 0 when there is no layout or no height. Otherwise the string goes to
        // IOUtils.parsePixelString as it is, including an empty string.
        return jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().getHeight() != null ?
                IOUtils.parsePixelString(jsonAdObject.getAdLayoutObject().getHeight()) :
                0;
    }

    /**
     * @return the AdInfo ShadowColor
     */
    public String getAdLayoutShadowColor() {
        return jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().getShadowColor() != null ?
                jsonAdObject.getAdLayoutObject().getShadowColor() :
                null;
    }

    /**
     * @return the ad info the ShadowSize
     */
    public String getAdLayoutShadowSize() {
        return jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().getShadowSize() != null ?
                jsonAdObject.getAdLayoutObject().getShadowSize() :
                null;
    }

    /**
     * @return the ad layout shadow size in pixel
     */
    public int getAdLayoutShadowSizeInPixels() {
        return jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().getShadowSize() != null ?
                IOUtils.parsePixelString(jsonAdObject.getAdLayoutObject().getShadowSize()) :
                0;
    }

    /**
     * @return the adLayout width
     */
    public String getAdLayoutWidth() {
        // Unlike the height getter, this checks only for null. An absent width key therefore
        // returns an empty string, and "auto" comes back only when there is no layout.
        return jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().getWidth() != null ?
                jsonAdObject.getAdLayoutObject().getWidth() :
                SIZE_AUTO;
    }

    /**
     * @return the adLayout width in pixel
     */
    public int getAdLayoutWidthInPixels() {
        return jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().getWidth() != null ?
                IOUtils.parsePixelString(jsonAdObject.getAdLayoutObject().getWidth()) :
                0;
    }

    /**
     * @return the ad receive time
     */
    public long getAdReceiveTime() {
        // -1 means no ad object was parsed; the TTL getter below uses the same fallback.
        return jsonAdObject != null ? jsonAdObject.getAdReceiveTime() : -1;
    }

    /**
     * @return the ad TTL
     */
    public long getAdTTL() {
        return jsonAdObject != null ? jsonAdObject.getTTL() : -1;
    }

    /**
     * @return the ad code
     */
    public String getCode() {
        return jsonAdObject != null ? jsonAdObject.getCode() : null;
    }

    /**
     * @return {@link AdContentObject} of the ad
     */
    public AdContentObject getContentObject() {
        return jsonAdObject != null && jsonAdObject.getContentObject() != null ?
                jsonAdObject.getContentObject() :
                null;
    }

    /**
     * @return content type of the ad
     */
    public String getContentType() {
        return jsonAdObject != null ? jsonAdObject.getContentType() : null;
    }

    /**
     * @return the ad info error text if any
     */
    public String getErrorText() {
        return jsonAdObject != null ? jsonAdObject.getErrorText() : null;
    }

    /**
     * @return the ad In Animation {@link AdAnimationType}
     */
    public AdAnimationType getInAnimation() {
        return jsonAdObject != null ? jsonAdObject.getInAnimation() : null;
    }

    /**
     * @return the location cache update frequency
     */
    public String getLocationCacheUpdateFrequency() {
        return jsonAdObject != null ? jsonAdObject.getLocationCacheUpdateFrequency() : null;
    }

    /**
     * @return the ad out animation
     */
    public AdAnimationType getOutAnimation() {
        return jsonAdObject != null ? jsonAdObject.getOutAnimation() : null;
    }

    public long getPassiveTimeMs() {
        // Falls back to DEFAULT_PASSIVE_TIME_MS, the same default the parser uses.
        return jsonAdObject != null ? jsonAdObject.getPassiveTimeMs() : DEFAULT_PASSIVE_TIME_MS;
    }

    /**
     * @return The Ad requestId
     */
    public String getRequestId() {
        return jsonAdObject != null ? jsonAdObject.getRequestId() : null;
    }

    /**
     * @return the showTime of the ad
     */
    public int getShowTime() {
        // Falls back to DEFAULT_SHOW_TIME, the same 30 the parser uses.
        return jsonAdObject != null ? jsonAdObject.getShowTime() : DEFAULT_SHOW_TIME;
    }

    /**
     * @return {@link SpeechKitInfo}
     */
    public SpeechKitInfo getSpeechKitInfo() {
        return jsonAdObject != null ? jsonAdObject.getSpeechKitInfo() : null;
    }

    /**
     * @return {@link AdStatus}
     */
    public AdStatus getStatus() {
        return jsonAdObject != null ? jsonAdObject.getStatus() : null;
    }

    /**
     * @return {@link AdType}
     */
    public AdType getType() {
        return jsonAdObject != null ? jsonAdObject.getType() : null;
    }

    /**
     * @return {@link AdInfo} update frequency
     */
    public int getUpdateFrequency() {
        return jsonAdObject != null ? jsonAdObject.getUpdateFrequency() : DEFAULT_UPDATE_FREQUENCY;
    }

    /**
     * @return whether the ad supports audio or not
     */
    public boolean hasAudio() {
        return jsonAdObject != null && jsonAdObject.getContentObject() != null ?
                jsonAdObject.getContentObject().hasAudio() :
                false;
    }

    /**
     * @return whether the ad has media content or not
     */
    public boolean hasMediaContent() {
        // True as soon as a contentObject section was present, whether or not it held any audio or
        // video.
        return jsonAdObject != null && jsonAdObject.getContentObject() != null;
    }

    /**
     * @return whether the ad supports video or not
     */
    public boolean hasVideo() {
        return jsonAdObject != null && jsonAdObject.getContentObject() != null ?
                jsonAdObject.getContentObject().hasVideo() :
                false;
    }

    /**
     * @return whether the ad supports autoscale or not
     */
    public boolean isAutoScaleEnabled() {
        return jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null
                && jsonAdObject.getAdLayoutObject().isAutoScaleEnabled();
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    /**
     * @return whether this spot has clickToContinue on or not
     */
    public boolean isClickToContinue() {
        return jsonAdObject != null ? jsonAdObject.getClickToContinue() : false;
    }

    /**
     * @return whether the ad is MRAID ad or not
     */
    public boolean isMRAID() {
        return jsonAdObject != null ? jsonAdObject.isMraidAd() : false;
    }

    /**
     * @return whether the ad is transparent or not
     */
    public boolean isTransparent() {
        return jsonAdObject != null ? jsonAdObject.getTransparent() : false;
    }

    /**
     * @return whether this spot vibration is on or not
     */
    public boolean isVibrationEnabled() {
        return jsonAdObject != null ? jsonAdObject.getVibration() : false;
    }

    /**
     * Returns a boxed Boolean; the false fallback is autoboxed.
     */
    public Boolean shouldFadeIn() {
        return jsonAdObject != null ? jsonAdObject.shouldFadeIn() : false;
    }

    public Boolean shouldFadeOut() {
        return jsonAdObject != null ? jsonAdObject.shouldFadeOut() : false;
    }
}
