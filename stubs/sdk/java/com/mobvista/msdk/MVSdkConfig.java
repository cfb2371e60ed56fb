// Stand-in for the Mobvista ad SDK (outside ad service, not rebuilt): the SDK's display settings.
package com.mobvista.msdk;

public class MVSdkConfig {
    /** Whether the wall shows over the lock screen; off unless the app turns it on. */
    public static boolean showOnLockScreen;
}
