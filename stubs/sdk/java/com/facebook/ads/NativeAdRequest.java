// Stand-in for the Facebook, DU (Baidu) and PingStart native ad networks (outside ad services, not rebuilt): their
// native-ad requests have one shape, so this one type serves all three. It answers "no fill" unless a test's own
// call to fill() handed it an ad for that network and placement.
package com.facebook.ads;

import java.util.HashMap;
import java.util.Map;

public class NativeAdRequest {
    public static final String FACEBOOK = "facebook";
    public static final String BAIDU = "baidu";
    public static final String PINGSTART = "pingstart";

    private static final Map<String, Ad> FILLS = new HashMap<>();

    private final String key;

    public NativeAdRequest(String network, String placement) {
        key = network + "/" + placement;
    }

    /** Hands the next request for this network and placement one ad. */
    public static void fill(String network, String placement, Ad ad) {
        FILLS.put(network + "/" + placement, ad);
    }

    public void load(Listener listener) {
        Ad ad = FILLS.remove(key);
        if (ad != null) {
            listener.onAdLoaded(ad);
        } else {
            listener.onError("no fill");
        }
    }

    public interface Listener {
        void onAdLoaded(Ad ad);

        void onError(String message);
    }

    public static class Ad {
        public final String title;
        public final String text;
        public final String callToAction;
        public final String link;

        public Ad(String title, String text, String callToAction, String link) {
            this.title = title;
            this.text = text;
            this.callToAction = callToAction;
            this.link = link;
        }
    }
}
