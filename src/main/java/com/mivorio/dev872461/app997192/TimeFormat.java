package com.mivorio.dev872461.app997192;

import java.util.Locale;

/**
 * Formats a play time for the player's time labels.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on; a negative time shows as "0:00".
     */
    public static String format(long millis) {
        // The division drops the remainder, so 59999 ms shows as "0:59".
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        // Below an hour the minutes are not wrapped: 3599999 ms gives "59:59".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
