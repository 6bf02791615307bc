package com.bellemex.internal.util;

/**
 * Finishes the percent-encoding of a query built by {@link android.net.Uri.Builder}, which leaves
 * the characters ! * ' ( ) raw although RFC 3986 reserves them.
 */
public final class WSURLEncoder {

    private static final String EXTRA_CHARACTERS = "!*'()";

    private WSURLEncoder() {
    }

    /**
     * Encodes the extra characters in a query string (the part after '?'); everything else,
     * including existing escapes, stays as it is.
     */
    public static String encodeRFC3986ExtraCharacters(String query) {
        if (query == null) {
            return null;
        }
        StringBuilder encoded = new StringBuilder(query.length());
        for (char c : query.toCharArray()) {
            if (EXTRA_CHARACTERS.indexOf(c) >= 0) {
                encoded.append('%').append(String.format("%02X", (int) c));
            } else {
                encoded.append(c);
            }
        }
        return encoded.toString();
    }
}
