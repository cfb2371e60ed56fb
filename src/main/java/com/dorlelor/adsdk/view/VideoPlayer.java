/*
 * A VideoView with a hook for logging playback errors; it adds no playback behaviour of its own.
 */
package com.dorlelor.adsdk.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.dorlelor.adsdk.utils.Logger;

public class VideoPlayer extends VideoView {
    private static final String TAG = VideoPlayer.class.getSimpleName();

    public VideoPlayer(Context context) {
        super(context);
    }

    /**
     * Logs which file failed and returns false, leaving VideoView's own error handling in place:
     * its "cannot play" dialog ends playback through the completion listener.
     */
    public boolean handleError(MediaPlayer mp, int what, int extra, String path) {
        // Goes through Logger, so nothing is written unless the SDK's debug setting is on.
        Logger.log(TAG, "error " + what + "/" + extra + " playing " + path);
        return false;
    }
}
