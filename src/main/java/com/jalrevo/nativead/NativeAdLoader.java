/*
 * Holds the placements set on the Builder and, on build, walks networks 0, 1 and 2 through
 * request, moving to the next one whenever a placement is unset or a load fails. The first network
 * to fill has its ad inflated and bound by bind on the main thread, stored in adView and passed to
 * the listener. Every setter, the listener included, must be called before build, because request
 * reads the fields as it goes and onAdLoaded calls the listener directly.
 */
package com.jalrevo.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.ads.NativeAdRequest;
import com.jalrevo.R;
import com.jalrevo.util.AdUtils;

/**
 * Loads one native ad for a dialog from the ad networks it is given, in a fixed order of preference.
 */
public class NativeAdLoader {

    /**
     * Called on the main thread with the inflated, bound ad view, which is the same object
     * getAdView returns from then on.
     */
    public interface OnAdReadyListener {
        void onAdReady(View adView);
    }

    public static class Builder {
        private final Context context;
        /**
         * Bound to the main looper, whichever thread the builder was made on.
         */
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        private String facebookId;
        private int facebookLayout;
        private int facebookWidth;
        /**
         * Zero means no placement, and request then skips that network.
         */
        private int baiduPlacement;
        private String pingStartSlot;
        private int layoutId;
        private OnAdReadyListener listener;
        private View adView;

        public Builder(Context context) {
            this.context = context;
        }

        /** Facebook ads keep their own layout, laid out at widthPx. The orientation is not used. */
        public Builder setFacebookPlacement(int orientation, String id, int layoutRes, int widthPx) {
            facebookId = id;
            facebookLayout = layoutRes;
            facebookWidth = widthPx;
            return this;
        }

        public Builder setBaiduPlacement(int orientation, int placementId) {
            baiduPlacement = placementId;
            return this;
        }

        public Builder setPingStartPlacement(int orientation, String slot) {
            pingStartSlot = slot;
            return this;
        }

        /** The layout for Baidu and PingStart ads. */
        public Builder setLayoutId(int layoutRes) {
            layoutId = layoutRes;
            return this;
        }

        public Builder setListener(OnAdReadyListener listener) {
            this.listener = listener;
            return this;
        }

        /** Asks Facebook, then Baidu, then PingStart, skipping the ones not set; the first fill wins. */
        public void build() {
            request(0);
        }

        public View getAdView() {
            return adView;
        }

        /**
         * network indexes the order: 0 Facebook, 1 Baidu, 2 PingStart, and any higher index ends
         * the chain. A missing placement or an error recurses with the next index, so at most
         * three requests run, one after another. For example, with only a PingStart slot set,
         * request(0) and request(1) fall straight through and request(2) loads.
         */
        private void request(final int network) {
            if (network > 2) {
                // No network filled: the dialog keeps what it shows without an ad.
                return;
            }
            String name;
            String placement;
            if (network == 0) {
                name = NativeAdRequest.FACEBOOK;
                placement = facebookId;
            } else if (network == 1) {
                name = NativeAdRequest.BAIDU;
                // The request takes a string, so a placement of 7 becomes "7", while 0 counts as
                // unset.
                placement = baiduPlacement == 0 ? null : String.valueOf(baiduPlacement);
            } else {
                name = NativeAdRequest.PINGSTART;
                placement = pingStartSlot;
            }
            if (placement == null) {
                request(network + 1);
                return;
            }
            new NativeAdRequest(name, placement).load(new NativeAdRequest.Listener() {
                @Override
                public void onAdLoaded(final NativeAdRequest.Ad ad) {
                    // Networks may answer on their own threads; views are made and handed over on the main one.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only network 0 gets the Facebook layout and fixed width; the other
                            // two share layoutId.
                            adView = bind(ad, network == 0);
                            listener.onAdReady(adView);
                        }
                    });
                }

                @Override
                public void onError(String message) {
                    // The next network is tried from whatever thread reported the error; only
                    // binding is posted to the main thread.
                    request(network + 1);
                }
            });
        }

        /**
         * Inflates with no parent, so the caller adds the view to its own container. Both layouts
         * must hold tv_title, tv_desc and btn_click as TextViews, or the casts fail.
         */
        private View bind(final NativeAdRequest.Ad ad, boolean facebook) {
            View view = LayoutInflater.from(context).inflate(facebook ? facebookLayout : layoutId, null);
            if (facebook) {
                // A view inflated without a parent carries no layout params of its own, so the
                // width given with the placement is set here.
                view.setLayoutParams(new ViewGroup.LayoutParams(facebookWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            ((TextView) view.findViewById(R.id.tv_title)).setText(ad.title);
            ((TextView) view.findViewById(R.id.tv_desc)).setText(ad.text);
            TextView action = (TextView) view.findViewById(R.id.btn_click);
            action.setText(ad.callToAction);
            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Whether the link opened is ignored.
                    AdUtils.openLink(ad.link, context);
                }
            };
            // The button takes its own taps, so it needs the listener as well as the whole ad.
            view.setOnClickListener(click);
            action.setOnClickListener(click);
            return view;
        }
    }
}
