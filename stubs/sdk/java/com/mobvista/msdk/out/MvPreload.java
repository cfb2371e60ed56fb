// Stand-in for the Mobvista ad SDK's preload calls (outside ad service, not rebuilt): takes the unit ids and does
// nothing with them.
package com.mobvista.msdk.out;

public class MvPreload {
    public static void preloadImageAd(String unitId) {
    }

    public static void preloadWall(String unitId) {
    }
}
