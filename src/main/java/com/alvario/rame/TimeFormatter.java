package com.alvario.rame;

import java.util.Locale;

/**
 * Formats a playback time for display.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * @param millis The time in milliseconds.
     * @return The time as m:ss, or h:mm:ss past an hour.
     */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
