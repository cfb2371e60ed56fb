/*
 * Assembles the video screen's views in a FrameLayout and hands them out through getters, so the
 * owning activity drives playback, the countdown text, the progress bar and the close button
 * itself. Children are added in drawing order, so later ones lie on top: player, text, close
 * button, bar and, once addEndView runs, the end panel. Only the close button's click reaches the
 * listener.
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
 * The video screen: the player centred on black, seconds left at the top left, a close button at
 * the top right that stays hidden until VideoAdActivity shows it, and a thin progress bar along
 * the bottom. The end view, once added, lies over all of them.
 */
public class VideoPlayView extends FrameLayout {

    public interface OnPlayClickListener {
        void onPlayClick(View v);
    }

    private final VideoPlayer videoView;
    private final TextView progressText;
    private final CloseButtonView close;
    private final ProgressView progressBar;
    /**
     * Null except between addEndView and removeEndView, so getVideoEndView returns null outside
     * that span.
     */
    private VideoEndView endView;

    public VideoPlayView(Context context, VideoAd videoAd) {
        super(context);
        setBackgroundColor(Color.BLACK);
        videoView = new VideoPlayer(context);
        // WRAP_CONTENT with centre gravity lets VideoView size itself to the video's aspect ratio
        // inside the screen.
        addView(videoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        int margin = DensityUtils.dpToPx(context, 12);
        progressText = new TextView(context);
        progressText.setTextColor(Color.WHITE);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        textParams.setMargins(margin, margin, margin, margin);
        addView(progressText, textParams);
        close = new CloseButtonView(context);
        // GONE rather than INVISIBLE, so it takes no space and gets no touches until shown.
        close.setVisibility(View.GONE);
        int size = DensityUtils.dpToPx(context, 48);
        addView(close, new LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT));
        // Passing the horizontal style attribute makes this a flat bar instead of the default
        // spinner.
        progressBar = new ProgressView(context, null, android.R.attr.progressBarStyleHorizontal);
        // With max 100, the values given to setProgressPercent map straight to the filled share.
        progressBar.setMax(100);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT,
                DensityUtils.dpToPx(context, 4), Gravity.BOTTOM));
    }

    /**
     * Playback starts as soon as the file is prepared.
     */
    public void setVideoPath(Context context, String path) {
        videoView.setVideoPath(path);
        videoView.start();
    }

    public VideoPlayer getVideoView() {
        return videoView;
    }

    public View getClose() {
        return close;
    }

    public TextView getVideoProgressText() {
        return progressText;
    }

    public ProgressView getVideoProgressBar() {
        return progressBar;
    }

    /**
     * A second call adds another panel and keeps only the newer one in endView, so removeEndView
     * would then take away only that one.
     */
    public void addEndView(Context context, VideoAd videoAd) {
        endView = new VideoEndView(context, videoAd);
        addView(endView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void removeEndView() {
        removeView(endView);
        // Clearing the field lets a later addEndView start afresh and makes getVideoEndView report
        // no end view.
        endView = null;
    }

    public VideoEndView getVideoEndView() {
        return endView;
    }

    /**
     * Only the close button is wired; taps on the player or the end view never reach this
     * listener.
     */
    public void setOnClickListener(final OnPlayClickListener listener) {
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPlayClick(v);
            }
        });
    }
}
