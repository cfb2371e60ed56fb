/*
 * Shows an exit confirmation dialog that hosts one native ad. The constructor inflates the layout
 * and creates a NativeAdLoader.Builder. Callers chain setAdSize, loadFacebookAd or loadAd to set
 * placements, then call load(), which builds the loader with this dialog as the listener. When
 * onAdReady fires, showAdView moves the loader's view into the dialog's ad container, and does so
 * only once. The back button dismisses the dialog, and the exit button also finishes the hosting
 * Activity.
 */
package com.jalrevo.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.jalrevo.R;
import com.jalrevo.nativead.NativeAdLoader;
import com.jalrevo.util.AdUtils;

public class ExitDialog extends Dialog implements NativeAdLoader.OnAdReadyListener {

    private Context context;
    private ExitView exitView;
    private NativeAdLoader.Builder adHolder;

    private boolean loaded = false;

    /**
     * Takes an Activity rather than any Context because the exit button casts the stored context
     * to Activity so it can finish it.
     */
    public ExitDialog(Activity context) {
        super(context);
        this.context = context;
        adHolder = new NativeAdLoader.Builder(this.context);
        exitView = new ExitView(this.context);
    }


    public ExitDialog setAdSize(int width,int height){
        adHolder.setBaiduPlacement(width,height);
        return this;
    }

    public ExitDialog loadFacebookAd(int orientation,String id){
        // The Facebook ad width is the screen width in pixels less the pixel value of 70 dp, so on
        // a 1080-pixel-wide screen it is 1080 minus dpToPx(70).
        adHolder.setFacebookPlacement(orientation,id, R.layout.layout_ad_facebook_back,(context.getResources().getDisplayMetrics().widthPixels-AdUtils.dpToPx(70)));
        return this;
    }

    public ExitDialog loadAd(int orientation,String pingStartId){
        adHolder.setPingStartPlacement(orientation,pingStartId);
        return this;
    }


    /**
     * Sets the fallback layout and this dialog as the listener, then calls build(), so the
     * placement setters above must be chained before this call.
     */
    public void load(){
        adHolder.setLayoutId(R.layout.layout_ad_mid_default)
                .setListener(this)
                .build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android throws if a window feature is requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(exitView.view);

        Window window = getWindow();
        if(window != null){
            // The width leaves 40 dp of the screen outside the dialog, and the height follows the
            // content.
            window.setLayout(context.getResources().getDisplayMetrics().widthPixels - AdUtils.dpToPx(40), WindowManager.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void show() {
        super.show();
    }

    private void showAdView(){
        // Does nothing until the loader has a view, and acts only once: after loaded is set, later
        // ready callbacks leave the first ad in place.
        if(exitView.container == null || adHolder == null || adHolder.getAdView() == null || loaded){
            return;
        }
        loaded = true;
        exitView.container.removeAllViews();
        View adView = adHolder.getAdView();
        // A view can have only one parent, so it is detached by clearing its current parent before
        // addView.
        if(adView.getParent() != null){
            ((ViewGroup)adView.getParent()).removeAllViews();
        }
        Log.d("AdDebug","show not default");
        exitView.container.addView(adView);
    }



    @Override
    public void onAdReady(View adView) {
        Log.d("AdDebug","exit load success");
        showAdView();
    }

    private class ExitView {
        Context context;
        View view;
        LinearLayout container;
        ExitView(Context context){
            this.context = context;
            view = LayoutInflater.from(this.context).inflate(R.layout.layout_exit_dialog,null);
            container = (LinearLayout) view.findViewById(R.id.mid_dialog_ad_layout);
            view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ExitDialog.this.dismiss();
                }
            });
            view.findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissing first keeps the dialog from staying attached to the window of an
                    // Activity that is finishing.
                    ExitDialog.this.dismiss();
                    ((Activity)ExitView.this.context).finish();
                }
            });
        }
    }
}
