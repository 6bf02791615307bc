package com.bellemex.internal.util;

import java.util.HashMap;
import java.util.Locale;

/**
 * Turns the ad code of an ad server reply into the page the ad web view loads.
 */
public final class HtmlUtils {

    private HtmlUtils() {
    }

    /**
     * Wraps an HTML fragment in a page whose viewport is the screen's width in density
     * independent pixels, without margins. Code that is already a whole page is left as it is.
     */
    public static String formatHtml(String code, HashMap<String, Integer> viewPortSizeInDIP) {
        if (code == null) {
            code = "";
        }
        if (code.toLowerCase(Locale.ENGLISH).contains("<html")) {
            return code;
        }
        Integer width = viewPortSizeInDIP != null ? viewPortSizeInDIP.get("width") : null;
        String viewPortWidth = width != null ? String.valueOf(width) : "device-width";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=" + viewPortWidth + ", initial-scale=1.0, user-scalable=no\">"
                + "<style>html,body{margin:0;padding:0;}</style></head><body>" + code + "</body></html>";
    }

    /**
     * The ad server sends the code as plain HTML inside its JSON reply (the SDK's placeholders are
     * matched in it before this call), so there is nothing left to decode.
     */
    public static String decodeString(String code) {
        return code;
    }
}
