/*
 * Builds a GradientDrawable from an orientation, a colour array and a corner radius.
 */
package com.dorlelor.adsdk.utils;

import android.graphics.drawable.GradientDrawable;

public class GradientUtils {
    /**
     * The colours are spread evenly along the orientation; radius rounds the corners (0: square).
     */
    public static GradientDrawable createGradientDrawable(GradientDrawable.Orientation orientation,
                                                          int[] colors, int radius) {
        GradientDrawable drawable = new GradientDrawable(orientation, colors);
        // The radius is in pixels, not dp, and applies to all four corners alike.
        drawable.setCornerRadius(radius);
        return drawable;
    }
}
