/*
 * Stores SDK settings under fixed keys through PrefsStore. The service period, service delay and
 * ad timeout are cached in static fields: each is read from storage at most once per process while
 * the cache is null, and written only when it changes. The report flag and last request time go
 * straight through to storage. Defaults are eight hours for the period and 6000 ms for the delay
 * and timeout.
 */
package com.dorlelor.adsdk.prefs;

import android.content.Context;

import com.dorlelor.adsdk.utils.PrefsStore;

public class AdPrefs {
    //key
    private static final String VIDEO_SERVICE_PERIOD = "ps_service_period";
    private static final String VIDEO_SERVICE_DELAY_TIME = "ps_service_delay_time";
    private static final String VIDEO_AD_REPORT = "ps_ad_report";
    private static final String VIDEO_AD_DEBUG = "ps_ad_debug";
    private static final String VIDEO_AD_TIMEOUT = "ps_ad_timeout";
    private static final String LAST_REQUEST = "ps_last_request";

    private static Long servicePeriod = null;
    private static Long serviceDelayTime = null;
    private static Long adTimeout = null;
    private static boolean debugEnabled = false;

    public static long getServicePeriod(Context context) {
        if(null == servicePeriod) {
            // 8 * 60 * 60 * 1000 = 28,800,000 ms, or eight hours, when nothing is stored.
            servicePeriod = PrefsStore.getLong(context, VIDEO_SERVICE_PERIOD, 8 * 60 * 60 * 1000L);
        }
        return servicePeriod;
    }

    public static void setServicePeriod(Context context, long period) {
        // The first call in a process always writes, because the cache is still null. Since period
        // is a primitive, servicePeriod is unboxed for the comparison, so equal values compare as
        // equal.
        if(null == servicePeriod || servicePeriod != period) {
            servicePeriod = period;
            PrefsStore.putLong(context, VIDEO_SERVICE_PERIOD, period);
        }
    }

    public static long getServiceDelayTime(Context context) {
        if(null == serviceDelayTime) {
            serviceDelayTime = PrefsStore.getLong(context, VIDEO_SERVICE_DELAY_TIME, 6000L);
        }
        return serviceDelayTime;
    }

    public static void setServiceDelayTime(Context context, long delayTime) {
        if (serviceDelayTime == null || serviceDelayTime != delayTime) {
            serviceDelayTime = delayTime;
            PrefsStore.putLong(context, VIDEO_SERVICE_DELAY_TIME, delayTime);
        }
    }

    public static void setAdTimeout(Context context, long sdkTimeout) {
        if (adTimeout == null || adTimeout != sdkTimeout) {
            adTimeout = sdkTimeout;
            PrefsStore.putLong(context, VIDEO_AD_TIMEOUT, sdkTimeout);
        }
    }

    public static long getAdTimeout(Context context) {
        if (adTimeout == null) {
            // Default of 6000 ms when nothing is stored; later calls return the cached value
            // without touching storage.
            adTimeout = PrefsStore.getLong(context, VIDEO_AD_TIMEOUT, 6000L);
        }
        return adTimeout;
    }

    public static void setAdReport(Context context, boolean adReport) {
        PrefsStore.putBoolean(context, VIDEO_AD_REPORT, adReport);
    }

    public static boolean isAdReport(Context context) {
        return PrefsStore.getBoolean(context, VIDEO_AD_REPORT, false);
    }

    public static void setDebugEnabled(Context context, boolean debug) {
        // Compared only against the in-memory flag, which starts false. A true stored by an
        // earlier process is never loaded, so isDebugEnabled returns false until this method is
        // called with true.
        if (debugEnabled != debug) {
            debugEnabled = debug;
            PrefsStore.putBoolean(context, VIDEO_AD_DEBUG, debug);
        }
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setLastRequest(Context context, long time) {
        PrefsStore.putLong(context, LAST_REQUEST, time);
    }

    public static long getLastRequest(Context context) {
        // Returns 0 when no request time has been stored.
        return PrefsStore.getLong(context, LAST_REQUEST, 0l);
    }
}
