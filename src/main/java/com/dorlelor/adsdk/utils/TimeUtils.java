package com.dorlelor.adsdk.utils;

import java.util.Locale;

public class TimeUtils {
    /**
     * Minutes and seconds, truncated: 75500 ms gives "01:15".
     */
    public static String formatTime(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
