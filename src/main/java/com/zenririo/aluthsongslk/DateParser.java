package com.zenririo.aluthsongslk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates podcast feeds give their episodes (RSS pubDate). */
final class DateParser {

    // RFC 822 as feeds write it: with or without the weekday and the seconds, a numeric or named
    // zone. A bare ISO date last.
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm z", "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss z",
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd"
    };

    private DateParser() { }

    /** The date; a text that is none of the forms above gives the epoch, never null. */
    static Date parse(String text) {
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                return format.parse(trimmed);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return new Date(0);
    }
}
