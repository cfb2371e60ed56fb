/*
 * Gives the SDK one shared handler for every exception it catches; each is written as a warning
 * with its stack trace under the AdSdk tag and never rethrown.
 */
package com.dorlelor.adsdk.errors;

import android.util.Log;

/**
 * Where the SDK's caught exceptions go. An ad failing must never break the host app, so they are
 * only logged.
 */
public class ErrorHandlers {
    /**
     * Created when the class loads, so getHandler never returns null and every caller shares this
     * one instance.
     */
    private static final ErrorHandlers HANDLER = new ErrorHandlers();

    public static ErrorHandlers getHandler() {
        return HANDLER;
    }

    public void handleException(Throwable t) {
        Log.w("AdSdk", t);
    }
}
