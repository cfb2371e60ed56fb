// Stand-in for the Mobvista ad SDK (outside ad service, not rebuilt): the SDK's log.
package com.mobvista.msdk.base.log;

import android.util.Log;

public class Logger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
