/*
 * Sends debug messages to logcat only while the SDK's debug setting is on.
 */
package com.dorlelor.adsdk.utils;

import android.util.Log;

import com.dorlelor.adsdk.prefs.AdPrefs;

public class Logger {
    /**
     * Quiet unless the host turned debugging on through AdPrefs, so a released app logs nothing
     * of the SDK's.
     */
    public static void log(String tag, String msg) {
        // The setting is read on every call rather than cached here.
        if (AdPrefs.isDebugEnabled()) {
            Log.d(tag, msg);
        }
    }
}
