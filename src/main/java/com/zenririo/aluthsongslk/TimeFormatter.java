package com.zenririo.aluthsongslk;

/**
 * Formats a playback time in milliseconds for the time labels: "m:ss", or "h:mm:ss" from one
 * hour on. A negative time (none known) shows as "0:00".
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format("%d:%02d", minutes, seconds % 60);
    }
}
