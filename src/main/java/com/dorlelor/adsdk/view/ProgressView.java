/*
 * A ProgressBar with a percent setter; the three-argument constructor takes a style attribute,
 * which is how the horizontal bar is made.
 */
package com.dorlelor.adsdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A spinner by default (the interstitial's wait overlay); with the horizontal style it is the
 * video's progress bar, out of 100.
 */
public class ProgressView extends ProgressBar {
    public ProgressView(Context context) {
        super(context);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * ProgressBar clamps the value to 0..100 itself.
     */
    public void setProgressPercent(int percent) {
        // The value is measured against the bar's max, so it reads as a percent only while max is
        // 100, as VideoPlayView sets it.
        setProgress(percent);
    }
}
