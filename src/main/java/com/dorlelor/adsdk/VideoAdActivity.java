/*
 * Full-screen video ad screen. It takes a VideoAd parcelable from the intent and plays it in a
 * VideoPlayView. A message that reschedules itself every 500 ms drives a countdown, a progress bar
 * and a delayed close button. Playback start, completion and closing the end view are announced by
 * broadcasts. Listeners and lifecycle callbacks share the completed flag: once it is set, resume
 * and pause leave the player alone, and the end view may be rebuilt on configuration change.
 */
package com.dorlelor.adsdk;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.dorlelor.adsdk.prefs.SlotPrefs;
import com.dorlelor.adsdk.innermodel.VideoAd;
import com.dorlelor.adsdk.innermodel.VideoConfig;
import com.dorlelor.adsdk.utils.Logger;
import com.dorlelor.adsdk.utils.MessageHandlerUtils;
import com.dorlelor.adsdk.view.VideoEndView;
import com.dorlelor.adsdk.view.VideoPlayView;
import com.dorlelor.adsdk.view.VideoPlayer;

public class VideoAdActivity extends Activity implements View.OnClickListener, MessageHandlerUtils.HandlerCallback {
    private static final  String TAG = VideoAdActivity.class.getSimpleName();

    private VideoPlayer player;
    private MessageHandlerUtils.MessageHandler progressHandler;
    private VideoAd videoAd;
    private VideoPlayView playView;
    private boolean completed; //check if finish
    /**
     * Null when the slot has no stored config or it fails to parse. A null config hides the close
     * button, skips the complete broadcast and finishes the activity on completion.
     */
    private VideoConfig adConfig;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initPlayer dereferences videoAd directly, so the intent must carry this extra.
        videoAd = getIntent().getParcelableExtra("video_obj");
        playView = new VideoPlayView(this, videoAd);
        setContentView(playView);
        Logger.log(TAG, "onCreate");
        initPlayer();
    }

    private void initPlayer() {
        // The slot extra selects the stored VideoConfig. For an unknown slot getVideoConfig
        // returns null.
        String slotId = getIntent().getStringExtra("slot");
        playView.setVideoPath(this, videoAd.getVideoPath(this));
        Logger.log(TAG, videoAd.getVideoPath(this));
        player = playView.getVideoView();
        adConfig = SlotPrefs.getVideoConfig(this, slotId);
        // Reset before any listener fires. The prepared listener only acts while this flag is
        // false.
        completed = false;

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (!completed) {
                    Logger.log(TAG, "setOnPreparedListener");
                    // Passing 0 makes updateProgress read the player's own position, and the call
                    // schedules the first 500 ms tick that starts the progress loop.
                    updateProgress(0);
                    videoAd.setDuration(player.getDuration());
                    videoAd.reportStart(VideoAdActivity.this);
                    Intent onStart = new Intent();
                    onStart.setAction("com.dorlelor.video.started");
                    sendBroadcast(onStart);
                }

            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The tick loop is stopped, and the final position and duration are copied into
                // videoAd, before the code chooses between the end view and finishing.
                stopProgressUpdates();
                completed = true;
                saveProgress();
                Intent onCompleted = new Intent();
                // The complete broadcast and the end view depend on a config being present;
                // without one the activity just finishes.
                if (null == adConfig) {
                    finish();
                } else {
                    onCompleted.setAction("com.dorlelor.video.complete");
                    sendBroadcast(onCompleted);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // shouldShowEndView decides whether the end view is added and wired up
                            // or the activity closes.
                            if (videoAd.shouldShowEndView(VideoAdActivity.this)) {
                               playView.addEndView(VideoAdActivity.this, videoAd);
                               showEndView();
                            } else {
                                finish();
                            }
                        }
                    });
                }
            }
        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Error handling is delegated to the player along with the video path. The
                // returned boolean tells MediaPlayer whether the error counts as handled.
                return player.handleError(mp, what, extra, videoAd.getVideoPath(VideoAdActivity.this));
            }
        });

        playView.setOnClickListener(new VideoPlayView.OnPlayClickListener() {
            @Override
            public void onPlayClick(View v) {
                // Only the close view reacts. It follows the completion path but pauses the player
                // instead of waiting for playback to end, and it sends no complete broadcast.
                if (v == playView.getClose()) {
                    stopProgressUpdates();
                    saveProgress();
                    completed = true;
                    player.pause();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (videoAd.shouldShowEndView(VideoAdActivity.this)) {
                                playView.addEndView(VideoAdActivity.this, videoAd);
                                showEndView();
                            } else {
                                finish();
                            }
                        }
                    });
                }
            }
        });
        // The handler routes what=0 messages back to handleMessage. updateProgress skips
        // scheduling while this handler is still null.
        progressHandler = new MessageHandlerUtils.MessageHandler(this);
    }

    private void saveProgress() {
        // Kept in videoAd so that later code, such as the end view, sees where playback stopped.
        videoAd.setCurrentPosition(player.getCurrentPosition());
        videoAd.setDuration(player.getDuration());
    }

    /**
     * addEndView must have run first, since the listener goes on the view from getVideoEndView().
     * Only its close view acts: it broadcasts "closed" and finishes.
     */
    public void showEndView() {
        playView.getVideoEndView().setOnEndClickListener(new VideoEndView.OnEndClickListener() {
            @Override
            public void onEndClick(View v) {
                Intent intent = new Intent();
                if (v == playView.getVideoEndView().getCloseView()) {
                    intent.setAction("com.dorlelor.video.closed");
                    sendBroadcast(intent);
                    VideoAdActivity.this.finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once completed, the player is not resumed, so it stays paused behind the end view.
        if (!completed) {
            Logger.log(TAG, "onResume");
            player.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!completed) {
            Logger.log(TAG, "onPause");
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        stopProgressUpdates();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Every id falls through to the default branch, so clicks routed to this listener are
        // ignored.
        int id = v.getId();
        switch (id) {
            default:
                //do nothing
                break;
        }
    }

    /**
     * Returns the position it used, or -1 when there is no player. Example: at 12,400 ms of a
     * 30,000 ms video the text shows (30000-12400)/1000 = 17s and the bar shows 12400*100/30000 =
     * 41 percent. Past 5,000 ms the close button appears if the config enables closing.
     */
    public int updateProgress(int position) {
        if (player == null) return -1;
        long positionMs;
        if (position > 0) {
            positionMs = position;
        } else {
            positionMs = player.getCurrentPosition();
        }
        long durationMs = player.getDuration();
        // Each call posts one what=0 message 500 ms ahead. handleMessage turns it into the next
        // call, forming the loop that stopProgressUpdates breaks.
        Message msg = new Message();
        msg.what = 0;
        if (positionMs >= 0) {
            String remainTime = (durationMs - positionMs) / 1000 + "s";
            playView.getVideoProgressText().setText(remainTime);
        }
        if (adConfig != null) {
            if (adConfig.isCloseEnabled() && positionMs > 5000L) {
                playView.getClose().setVisibility(View.VISIBLE);
            }
        }
        playView.getVideoProgressBar().setProgressPercent((int)(positionMs * 100 / durationMs));
        if (null != progressHandler) {
            progressHandler.sendMessageDelayed(msg, 500L);
        }
        return (int)positionMs;
    }

    public void stopProgressUpdates() {
        // Removes every pending what=0 message, which ends the progress loop.
        progressHandler.removeMessages(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //don't allow user to quit early
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After a configuration change the end view is rebuilt only when playback has
                // finished and a config exists. Its click listener is then attached again through
                // showEndView.
                if (videoAd.shouldShowEndView(VideoAdActivity.this)) {
                    if (adConfig != null && completed) {
                        playView.removeEndView();
                        playView.addEndView(VideoAdActivity.this, videoAd);
                        showEndView();
                    }
                }
            }
        });

    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                updateProgress(0);
                break;
            default:
                break;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Requests for the audio service are served from the application context. All other
        // services go through the normal base context.
        super.attachBaseContext(new ContextWrapper(newBase) {
            @Override
            public Object getSystemService(String name) {
                if (Context.AUDIO_SERVICE.equals(name)) {
                    return getApplicationContext().getSystemService(name);
                }
                return super.getSystemService(name);
            }
        });
    }
}
