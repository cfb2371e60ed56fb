/*
 * Shows a full-screen dialog that carries a built-in promotional card and a slot for a native ad.
 * setAdInfo fills the card from a package name, market id, text and image resources supplied by
 * the caller. The placement setters and load() then configure and build a NativeAdLoader.Builder
 * with this dialog as the listener. The ad view is moved into the container by showAdView, which
 * runs from both onAdReady and show(), and the loaded flag limits this to one time. The dialog is
 * made non-cancelable, so it closes only through its close button.
 */
package com.jalrevo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrevo.R;
import com.jalrevo.nativead.NativeAdLoader;
import com.jalrevo.util.AdUtils;
import com.jalrevo.util.MarketChannel;

public class FullDialog extends Dialog implements NativeAdLoader.OnAdReadyListener {

    /**
     * These values are set in setAdInfo and read by bindContent and its click handler; until
     * setAdInfo is called they hold null or zero.
     */
    private String packageName,marketId;
    private String title,content;
    private int bigImageRes,smallImageRes;

    private Context context;
    private FullView fullView;
    private NativeAdLoader.Builder adHolder;
    private boolean loaded = false;

    public FullDialog(Context context) {
        super(context);
        this.context = context;
        fullView = new FullView(this.context);
        adHolder = new NativeAdLoader.Builder(this.context);
    }

    /**
     * Binds the card right away, so calling this again rebinds the views with the new values.
     */
    public FullDialog setAdInfo(String packageName,String marketId,String title,String content,int bigImageRes,int smallImageRes){
        this.packageName = packageName;
        this.marketId = marketId;
        this.title = title;
        this.content = content;
        this.bigImageRes = bigImageRes;
        this.smallImageRes = smallImageRes;

        fullView.bindContent();
        return this;
    }

    public FullDialog setAdSize(int width,int height){
        adHolder.setBaiduPlacement(width,height);
        return this;
    }

    public FullDialog loadFullscreenAd(int orientation, String id){
        // The ad width is the screen width in dp less 32, converted to pixels; a 360 dp screen
        // gives dpToPx(328).
        adHolder.setFacebookPlacement(orientation,id, R.layout.layout_facebook_fullscreen,AdUtils.dpToPx(AdUtils.getScreenWidthDp(context)-32));
        return this;
    }

    public FullDialog loadAd(int orientation,String pingStartId){
        adHolder.setPingStartPlacement(orientation,pingStartId);
        return this;
    }

    /**
     * Sets the default layout and the listener, then calls build(), so the placements must be
     * chained before this call.
     */
    public void load(){
        adHolder.setLayoutId(R.layout.layout_ad_full_default)
                .setListener(this)
                .build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(fullView.view);

        Window window = getWindow();
        if(window != null){
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // MATCH_PARENT for both width and height, so the window fills the screen.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.BOTTOM);
            // Back presses and outside touches do not dismiss the dialog, which leaves the close
            // button as the only way out; that button is wired only when a window exists.
            setCancelable(false);
            setupCloseButton();
        }
    }

    private void setupCloseButton() {
        fullView.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void showAdView(){
        // Called from both onAdReady and show(); the loaded flag makes the first call that finds a
        // view the only one that acts, so the ad is never added twice.
        if(adHolder == null || adHolder.getAdView() == null || fullView.container == null || loaded){
            return;
        }
        loaded = true;
        // Clearing the container removes any earlier content before the single ad view is added.
        fullView.container.removeAllViews();
        View adView = adHolder.getAdView();
        // Detaching the view from any previous parent avoids the IllegalStateException that
        // addView throws for a view that already has a parent.
        if(adView.getParent() != null){
            ((ViewGroup)adView.getParent()).removeView(adView);
        }
        fullView.container.addView(adView);
    }

    @Override
    public void onAdReady(View adView) {
        showAdView();
    }

    @Override
    public void show() {
        super.show();
        // Gives the ad another chance to be placed when the loader already holds a view that has
        // not yet been added.
        showAdView();
    }

    private class FullView {
        Context context;
        View view;
        LinearLayout container;
        ImageView closeButton;
        FullView(Context context){
            this.context = context;
            view = LayoutInflater.from(this.context).inflate(R.layout.layout_full_dialog,null);
            container = (LinearLayout) view.findViewById(R.id.layout_ad);
            closeButton = (ImageView) view.findViewById(R.id.iv_close);
        }

        /**
         * Fills the default card from the fields, so it depends on setAdInfo having set them
         * first.
         */
        void bindContent(){
            ((ImageView)view.findViewById(R.id.default_ad_big_iv)).setImageResource(bigImageRes);
            ((ImageView)view.findViewById(R.id.default_ad_small_iv)).setImageResource(smallImageRes);
            ((TextView)view.findViewById(R.id.default_title_tv)).setText(title);
            ((TextView)view.findViewById(R.id.default_content_tv)).setText(content);

            view.findViewById(R.id.full_default_ad).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Falls back to the market page when the first link cannot be opened
                        if(!AdUtils.openLink(packageName,context)){
                            String url = MarketChannel.google.getAppMarketLink(marketId,context.getPackageName(),true);
                            AdUtils.openLink(url,context);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

}
