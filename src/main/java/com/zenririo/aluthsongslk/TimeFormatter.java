package com.zenririo.aluthsongslk;

import java.util.Locale;

/** Formats a play position or duration for the time labels. */
final class TimeFormatter {

    private TimeFormatter() { }

    /** "m:ss", or "h:mm:ss" from an hour on; a negative time (-1, none known) shows "0:00". */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
