package com.garvevik.racecar;

import java.util.Locale;

/**
 * Formats playback times for display.
 */
public class TimeFormatter {
    /** Formats a time in ms as "m:ss", e.g. 65000 as "1:05". */
    public static String format(int ms) {
        // Truncates to whole seconds, so 65999 ms also gives "1:05". Minutes are not capped:
        // 3600000 gives "60:00".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
