/*
 * Builds a black full-size panel with the ad title centred and a 48 dp close button at the top
 * right, and passes taps on that button to the listener. Only the close button reports clicks;
 * taps elsewhere are swallowed by the clickable panel.
 */
package com.dorlelor.adsdk.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorlelor.adsdk.innermodel.VideoAd;
import com.dorlelor.adsdk.utils.DensityUtils;

/**
 * Covers the player after the video, naming the advertised app, with a close button. It takes
 * every touch so nothing reaches the player beneath.
 */
public class VideoEndView extends FrameLayout {

    public interface OnEndClickListener {
        void onEndClick(View v);
    }

    private final CloseButtonView closeView;

    public VideoEndView(Context context, VideoAd videoAd) {
        super(context);
        setBackgroundColor(Color.BLACK);
        // Being clickable makes the panel consume touches even though no listener is set on it.
        setClickable(true);
        TextView titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        // Size 20 is in sp, so it follows the user's font scale.
        titleView.setTextSize(20);
        titleView.setText(videoAd.getTitle());
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        closeView = new CloseButtonView(context);
        // At density 2 this gives a 96 px square.
        int size = DensityUtils.dpToPx(context, 48);
        addView(closeView, new LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT));
    }

    /**
     * Returns the button itself; a listener set directly on it replaces the one
     * setOnEndClickListener installs.
     */
    public View getCloseView() {
        return closeView;
    }

    /**
     * Only the close button is wired; each call replaces the previous listener.
     */
    public void setOnEndClickListener(final OnEndClickListener listener) {
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEndClick(v);
            }
        });
    }
}
