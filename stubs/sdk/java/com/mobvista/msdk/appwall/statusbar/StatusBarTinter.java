// Stand-in for the Mobvista ad SDK (outside ad service, not rebuilt): colours the activity window's status and
// navigation bars.
package com.mobvista.msdk.appwall.statusbar;

import android.app.Activity;

public class StatusBarTinter {
    private final Activity activity;
    private int statusColor;
    private int navigationColor;

    public StatusBarTinter(Activity activity) {
        this.activity = activity;
    }

    public void setStatusBarColor(int color) {
        statusColor = color;
    }

    public void applyStatusBarColor() {
        activity.getWindow().setStatusBarColor(statusColor);
    }

    public void setNavigationBarColor(int color) {
        navigationColor = color;
    }

    public void applyNavigationBarColor() {
        activity.getWindow().setNavigationBarColor(navigationColor);
    }
}
