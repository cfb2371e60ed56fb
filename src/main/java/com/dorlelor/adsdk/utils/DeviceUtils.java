/*
 * Schedules the repeating alarm that starts OptimizeService, reading the publisher id, the first
 * delay and the period from the SDK's stored settings.
 */
package com.dorlelor.adsdk.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.dorlelor.adsdk.prefs.AdPrefs;
import com.dorlelor.adsdk.prefs.SlotPrefs;
import com.dorlelor.adsdk.service.OptimizeService;

public class DeviceUtils {
    /**
     * Starts OptimizeService with the publisher id after the stored delay, then once every stored
     * period. The same request code and FLAG_UPDATE_CURRENT make a later call replace the alarm
     * instead of adding a second one.
     */
    public static void scheduleService(Context context) {
        Intent intent = new Intent(context, OptimizeService.class);
        // The id is copied into the intent now, so a later change only takes effect when this
        // method runs again.
        intent.putExtra("publisher_id", SlotPrefs.getPublisherId(context));
        PendingIntent operation = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot, sleep included, but does not wake the device, so an
        // alarm that falls due while asleep fires at the next wake.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AdPrefs.getServiceDelayTime(context),
                AdPrefs.getServicePeriod(context), operation);
    }
}
