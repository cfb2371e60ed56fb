// Stand-in for the Mobvista ad SDK (outside ad service, not rebuilt): the SDK's image cache; the stand-in loads no
// images, so there is nothing to clear.
package com.mobvista.msdk.base.cache.image;

import android.content.Context;

public class ImageCache {
    private static final ImageCache INSTANCE = new ImageCache();

    public static ImageCache getInstance(Context context) {
        return INSTANCE;
    }

    public void clear() {
    }
}
