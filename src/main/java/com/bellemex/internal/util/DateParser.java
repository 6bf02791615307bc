package com.bellemex.internal.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the W3C (ISO 8601) dates that ads give for calendar events.
 */
public final class DateParser {

    private static final String[] FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd"
    };

    private DateParser() {
    }

    /**
     * Tries the forms from the most to the least precise; a trailing Z is UTC, a time without a
     * zone is local. Returns null when no form fits the whole text.
     */
    public static Date parse(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        String text = value.trim();
        for (String format : FORMATS) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
            dateFormat.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = dateFormat.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
