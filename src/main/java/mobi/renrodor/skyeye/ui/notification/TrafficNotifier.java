/*
 * Runs a one-hour countdown that ticks once a second, showing time left and network speed in an
 * ongoing notification and reporting both to a TrafficListener. A Timer thread only posts message
 * 1001; the Handler then measures TrafficStats byte deltas since the last tick, advances
 * elapsedSeconds and reposts the notification until finished is set. start() must run before any
 * tick, because it creates the builder and, through startTimer, the NotificationManager that
 * notifyTimeLeft uses. The constructor registers a receiver for the notification's broadcasts, and
 * unregister() releases it.
 */
package mobi.renrodor.skyeye.ui.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Timer;
import java.util.TimerTask;

import mobi.renrodor.skyeye.R;
import mobi.renrodor.skyeye.core.LocalVpnService;
import mobi.renrodor.skyeye.util.AppUtils;

public class TrafficNotifier {
    private static int notificationId = 1;
    private static final String CHANNEL_ID = "traffic";
    String speedText = null;
    Timer timer;
    int elapsedSeconds;

    Activity activity;
    TrafficListener listener;
    /**
     * Total byte counters at the previous tick; 0 means there is no baseline yet, which suppresses
     * the first speed report.
     */
    long lastRxBytes;
    long lastTxBytes;
    long initialSeconds;
    NotificationManager nm;

    /**
     * Created without a Looper argument, so it binds to the constructing thread's Looper and all
     * tick work runs there rather than on the Timer thread.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1001:
                    // The counters are read once a second, so the delta is bytes per second:
                    // totals of 5,000,000 then 5,200,000 give 200,000.
                    String downloadSpeed = AppUtils.formatFileSize(TrafficStats.getTotalRxBytes() - lastRxBytes);
                    String uploadSpeed = AppUtils.formatFileSize(TrafficStats.getTotalTxBytes() - lastTxBytes);
                    speedText = "↓ "+downloadSpeed+"/s ↑ "+uploadSpeed+"/s";
                    // On the first tick the delta is the whole device total counted so far, so it
                    // goes into speedText but is not reported to the listener.
                    if(lastRxBytes!=0) {
                        listener.onTraffic(true, downloadSpeed, uploadSpeed);
                    }
                    lastRxBytes = TrafficStats.getTotalRxBytes();
                    lastTxBytes = TrafficStats.getTotalTxBytes();
                    // Once finished is set, elapsedSeconds stops advancing, so the check below can
                    // no longer match and the timer keeps ticking until stop() cancels it.
                    if(!finished) {
                        elapsedSeconds++;
                        updateTimeLeft(DURATION - elapsedSeconds);
                    }
                    // After 3600 ticks (one hour) the timer stops and the notification is
                    // cancelled before the listener receives onFinished.
                    if(DURATION==elapsedSeconds){
                        timer.cancel();
                        markFinished();
                        listener.onFinished();
                    }
                    break;
            }
        }
    };

    boolean finished;
    private NotificationCompat.Builder builder;
    private ClickReceiver receiver;
    private final int DURATION = 60*60;

    public TrafficNotifier(Activity activity, TrafficListener listener) {
        this.listener = listener;
        this.activity = activity;

        registerClickReceiver();
    }

    protected void startTimer() {
        // Cancels any earlier timer so that a repeated start never leaves two timers posting
        // ticks.
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                handler.sendEmptyMessage(1001);
            }
        }, 1000, 1000);

        nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel needs Android O or later; this channel id must match the one set on
        // each notification in notifyTimeLeft.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, activity.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));

        listenSystemUiVisibility();
    }

    public void start() {
        builder =new NotificationCompat.Builder(activity);
        builder.setSmallIcon(R.drawable.green_point_10).setOngoing(true)
                .setContentIntent(broadcast("com.notifications.intent.action.ItemClick"));
        // finished must be cleared before showTimeLeft, or the first notification would not be
        // posted.
        finished = false;
        elapsedSeconds = 0;
        initialSeconds = 60;//60s
        startTimer();
        // Shows the full hour at once instead of waiting a second for the first tick.
        showTimeLeft(DURATION);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
        elapsedSeconds = 0;
        speedText = null;
        // Zeroing the baselines makes the next session skip its first speed report again.
        lastRxBytes = 0;
        lastTxBytes = 0;

        listener.onTraffic(false, "0kb", "0kb");
        markFinished();
    }

    public void showTimeLeft(long secondsLeft) {
        RemoteViews contentView = new RemoteViews(activity.getPackageName(), R.layout.view_notificaiton_item);
        listener.onTimeLeft(AppUtils.formatDuration(secondsLeft));

        if (!finished) {
            notifyTimeLeft(contentView, secondsLeft);
        }

    }

    /**
     * Posts the countdown under notificationId: time left, speed, and a button that broadcasts
     * ButtonClick; tapping the item broadcasts ItemClick.
     */
    private void notifyTimeLeft(RemoteViews contentView, long secondsLeft) {
        contentView.setTextViewText(R.id.notification_time, AppUtils.formatDuration(secondsLeft));
        contentView.setTextViewText(R.id.notification_speed, speedText);
        contentView.setOnClickPendingIntent(R.id.notification_button, broadcast("com.notifications.intent.action.ButtonClick"));
        builder.setContent(contentView);
        // The support builder predates channels; since Android O a notification without one is dropped.
        nm.notify(notificationId, Notification.Builder.recoverBuilder(activity, builder.build()).setChannelId(CHANNEL_ID).build());
    }

    private PendingIntent broadcast(String action) {
        // Both PendingIntents use request code 0 but carry different actions, so they stay
        // distinct; they are implicit broadcasts that ClickReceiver picks up.
        return PendingIntent.getBroadcast(activity, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
    }

    private void listenSystemUiVisibility() {
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
            }
        });
    }

    public void updateTimeLeft(long secondsLeft) {
        listener.onTimeLeft(AppUtils.formatDuration(secondsLeft));
        if (!finished) {
            notifyTimeLeft(new RemoteViews(activity.getPackageName(), R.layout.view_notificaiton_item), secondsLeft);
        }
    }


    private void markFinished() {
        finished = true;
        // nm is null if stop() runs before start(), since only startTimer assigns it.
        if (nm != null) {
            nm.cancel(notificationId);
        }
    }

    public void unregister() {
        // Call this at most once: receiver is not cleared, and unregistering it a second time
        // makes the platform throw IllegalArgumentException.
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
        }
    }

    private void registerClickReceiver() {
        receiver = new ClickReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.notifications.intent.action.ButtonClick");
        filter.addAction("com.notifications.intent.action.ItemClick");
        activity.registerReceiver(receiver, filter);

    }

    private class ClickReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // ItemClick is received too but is ignored; only the button reacts.
            if (intent.getAction().equals("com.notifications.intent.action.ButtonClick")) {
                // The notification is dropped only while the VPN service flag is set, but the
                // listener is always told to toggle off.
                if(LocalVpnService.isRunning) {
                    markFinished();
                }

                listener.onToggle(false);
            }
        }
    }


    public interface TrafficListener {
        void onToggle(boolean checked);

        void onTraffic(boolean show, String down, String up);

        void onTimeLeft(String formatDuration);

        void onFinished();
    }

}
