// Stand-in for the DU (Baidu) ad SDK's entry point (outside ad service, not rebuilt): takes the config and the
// placements to warm up and does nothing with them; its native ads come from com.facebook.ads.NativeAdRequest.
package com.duapps.ad.base;

import android.content.Context;

public class DuAdNetwork {
    public static void init(Context context, String json) {
    }

    public static void initPlacement(Context context, int placementId) {
    }
}
