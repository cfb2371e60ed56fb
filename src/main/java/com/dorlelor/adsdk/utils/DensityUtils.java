/*
 * Reads the screen width and converts dp to pixels from the context's current display metrics.
 */
package com.dorlelor.adsdk.utils;

import android.content.Context;

public class DensityUtils {
    public static int getScreenWidth(Context context) {
        // Width in pixels for the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Rounded to the nearest pixel, so 1 dp at density 1.5 gives 2 px rather than 1.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
