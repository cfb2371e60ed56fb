/*
 * The dialog builds its view once in the constructor and forwards the disconnect and close buttons
 * to whichever listeners are set. The ad chain is configured through loadFacebookAd, setAdSize and
 * loadAd and started by load. When the loader calls back, onAdReady takes the loader's view,
 * clears the ad container and puts the view in; the loaded flag stops later callbacks from
 * replacing an ad already shown.
 */
package mobi.renrodor.skyeye.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.jalrevo.nativead.NativeAdLoader;
import com.jalrevo.util.AdUtils;
import mobi.renrodor.skyeye.R;

/**
 * Asks before the VPN is disconnected. Like the exit dialog, its middle area shows a native ad
 * once the loader reports it ready, at most once per dialog.
 */
public class DisconnectDialog extends Dialog implements NativeAdLoader.OnAdReadyListener {

    private final Activity activity;
    private final NativeAdLoader.Builder adHolder;
    private final View view;
    private final LinearLayout container;
    private View.OnClickListener onDisconnectClickListener;
    private View.OnClickListener onCloseClickListener;
    private boolean loaded = false;

    public DisconnectDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        // Made with the activity, so ad views are inflated from it and ad clicks open links
        // through it.
        adHolder = new NativeAdLoader.Builder(activity);
        view = LayoutInflater.from(activity).inflate(R.layout.dialog_disconnect, null);
        container = (LinearLayout) view.findViewById(R.id.disconnect_ad_layout);
        // The listeners are read at click time, so they may be set after the view is built.
        view.findViewById(R.id.disconnect_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDisconnectClickListener != null) {
                    onDisconnectClickListener.onClick(v);
                }
            }
        });
        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCloseClickListener != null) {
                    onCloseClickListener.onClick(v);
                }
            }
        });
    }

    public DisconnectDialog loadFacebookAd(int orientation, String id) {
        // The Facebook ad is laid out 70 dp narrower than the screen: on a 1080 px screen at
        // density 3 that is 1080 − 210 = 870 px.
        adHolder.setFacebookPlacement(orientation, id, com.jalrevo.R.layout.layout_ad_facebook_back,
                activity.getResources().getDisplayMetrics().widthPixels - AdUtils.dpToPx(70));
        return this;
    }

    public DisconnectDialog setAdSize(int width, int height) {
        adHolder.setBaiduPlacement(width, height);
        return this;
    }

    public DisconnectDialog loadAd(int orientation, String pingStartId) {
        adHolder.setPingStartPlacement(orientation, pingStartId);
        return this;
    }

    public DisconnectDialog setOnDisconnectClickListener(View.OnClickListener listener) {
        onDisconnectClickListener = listener;
        return this;
    }

    public DisconnectDialog setOnCloseClickListener(View.OnClickListener listener) {
        onCloseClickListener = listener;
        return this;
    }

    /**
     * Placements must be set before this call, since build() starts loading.
     */
    public void load() {
        // The mid layout serves Baidu and PingStart, and the dialog itself becomes the listener.
        adHolder.setLayoutId(com.jalrevo.R.layout.layout_ad_mid_default)
                .setListener(this)
                .build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or requestWindowFeature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
    }

    @Override
    public void onAdReady(View adView) {
        // Reads the loader's stored view, which is the same object as the argument.
        View ad = adHolder.getAdView();
        if (ad == null || loaded) {
            return;
        }
        loaded = true;
        container.removeAllViews();
        // A view can have only one parent, so it is detached first to keep addView from throwing
        // if it was shown elsewhere.
        if (ad.getParent() != null) {
            ((ViewGroup) ad.getParent()).removeView(ad);
        }
        container.addView(ad);
    }
}
