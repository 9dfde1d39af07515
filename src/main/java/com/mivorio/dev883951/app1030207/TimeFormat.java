package com.mivorio.dev883951.app1030207;

import java.util.Locale;

public final class TimeFormat {
    private TimeFormat() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on; the milliseconds are dropped. */
    public static String format(int milliseconds) {
        // E.g. 3723500 ms gives 3723 s and "1:02:03"; 59999 ms gives "0:59".
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
