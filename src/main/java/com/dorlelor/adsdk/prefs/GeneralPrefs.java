/*
 * Wraps PrefsStore for the last report time, advertising id, user agent, first-init flag, generic
 * string and long keys, and a string set of failed reports. Report time, advertising id and user
 * agent are cached in static fields and persisted only when the value changes. The generic setters
 * compare with the stored value instead of a cache. Failed reports are stored as the publisher id
 * and slot joined by '#'.
 */
package com.dorlelor.adsdk.prefs;

import android.content.Context;
import android.text.TextUtils;

import com.dorlelor.adsdk.utils.PrefsStore;

import java.util.Set;

public class GeneralPrefs {
    // report time
    private static final String KEY_LAST_REPORT_TIME = "key_last_report_time";
    private static Long lastReportTime = null;

    public static long getLastReportTime(Context context) {
        if (null == lastReportTime) {
            // Defaults to 0 when nothing is stored. After the first read the cached value is
            // returned without touching storage.
            lastReportTime = PrefsStore.getLong(context, KEY_LAST_REPORT_TIME, 0l);
        }
        return lastReportTime;
    }

    public static void setLastReportTime(Context context, long lastReportTime) {
        if (null == GeneralPrefs.lastReportTime || GeneralPrefs.lastReportTime != lastReportTime) {
            GeneralPrefs.lastReportTime = lastReportTime;
            PrefsStore.putLong(context, KEY_LAST_REPORT_TIME, lastReportTime);
        }
    }

    private static final String KEY_ADVERTISING_ID = "key_advertising_id";
    private static String advertisingId = null;

    public static void setAdvertisingId(Context context, String adId) {
        if (GeneralPrefs.advertisingId == null
                || !TextUtils.equals(GeneralPrefs.advertisingId, adId)) {
            GeneralPrefs.advertisingId = adId;
            PrefsStore.putString(context, KEY_ADVERTISING_ID, adId);
        }
    }

    public static String getAdvertisingId(Context context) {
        // An empty cache counts as not loaded, so an empty stored id is read from storage again on
        // every call.
        if (TextUtils.isEmpty(advertisingId)) {
            advertisingId = PrefsStore.getString(context, KEY_ADVERTISING_ID, "");
        }
        return advertisingId;
    }

    private static final String KEY_USER_AGENT = "key_user_agent";
    private static String userAgent = null;

    public static void setUserAgent(Context context, String agent) {
        // An empty cached value always causes a write, even when agent is empty too.
        if (TextUtils.isEmpty(GeneralPrefs.userAgent)
                || !TextUtils.equals(GeneralPrefs.userAgent, agent)) {
            GeneralPrefs.userAgent = agent;
            PrefsStore.putString(context, KEY_USER_AGENT, agent);
        }
    }

    public static String getUserAgent(Context context) {
        if (TextUtils.isEmpty(GeneralPrefs.userAgent)) {
            GeneralPrefs.userAgent = PrefsStore.getString(context, KEY_USER_AGENT, "");
        }
        return GeneralPrefs.userAgent;
    }

    public static void setPref(Context context, String key, String value) {
        String keyVal = GeneralPrefs.getPref(context, key);
        // getPref returns an empty string for a missing key. Storing an empty string under a
        // missing key is therefore skipped, because it already matches that default.
        if (!keyVal.equals(value)) {
            PrefsStore.putString(context, key, value);
        }
    }

    public static String getPref(Context context, String key) {
        return PrefsStore.getString(context, key, "");
    }

    private static final String KEY_FIRST_INIT = "key_first_init_sdk";

    public static void setFirstInitSdk(Context context, boolean firstInit) {
        PrefsStore.putBoolean(context, KEY_FIRST_INIT, firstInit);
    }

    public static boolean isFirstInitSdk(Context context) {
        return PrefsStore.getBoolean(context, KEY_FIRST_INIT, false);
    }

    public static void setLongPref(Context context, String key, long value) {
        long keyVal = GeneralPrefs.getLongPref(context, key);
        // For a missing key, a value of 0 is not written, because 0 is the default returned.
        if (keyVal != value) {
            PrefsStore.putLong(context, key, value);
        }
    }

    public static long getLongPref(Context context, String key) {
        return PrefsStore.getLong(context, key, 0l);
    }

    private final static String KEY_UNSUCCESS_REPORT = "key_unsuccess_report";

    public static void addUnsuccessReport(Context context, long pubId, String slot) {
        // Example: pubId 42 and slot "a1" give "42#a1". removeUnsuccessReport builds the same
        // string to find the entry.
        String value = pubId + "#" + slot;
        PrefsStore.addToStringSet(context, KEY_UNSUCCESS_REPORT, value);
    }

    public static Set<String> getUnsuccessReports(Context context) {
        return PrefsStore.getStringSet(context, KEY_UNSUCCESS_REPORT);
    }

    public static void removeUnsuccessReport(Context context, long pubId, String slot) {
        Set<String> unreportSet = GeneralPrefs.getUnsuccessReports(context);
        if (unreportSet != null) {
            String removeStr = pubId + "#" + slot;
            // Removes the entry only when the exact pubId#slot string is present; otherwise
            // nothing is written.
            if (unreportSet.contains(removeStr)) {
                PrefsStore.removeFromStringSet(context, KEY_UNSUCCESS_REPORT, removeStr);
            }
        }
    }
}
