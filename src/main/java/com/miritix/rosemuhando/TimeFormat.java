/*
 * Turns a playback position into a clock string for display; the class holds no state.
 */
package com.miritix.rosemuhando;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int millis) {
        // Negative input counts as 0. For example, 3725000 ms gives 3725 s, which is 1 h, 2 min
        // and 5 s, printed as "1:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
