/*
 * Shows a full-screen interstitial for the ad passed in the launching intent under "ad", and
 * reports what the user did through broadcasts. onCreate reads the orientation and the ad.
 * buildLayout then creates every view, places it with the portrait or landscape arrangement, binds
 * the ad's text and images, and reports the ad as displayed the first time only. The action button
 * shows a progress overlay while the ad handles the click, then broadcasts a click callback. The
 * close button and onDestroy share callbackSent, so each instance sends at most one close
 * broadcast.
 */
package com.dorlelor.adsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlelor.adsdk.innermodel.Ad;
import com.dorlelor.adsdk.utils.DensityUtils;
import com.dorlelor.adsdk.utils.GradientUtils;
import com.dorlelor.adsdk.view.CloseButtonView;
import com.dorlelor.adsdk.view.OpenView;
import com.dorlelor.adsdk.view.ProgressView;
import com.dorlelor.adsdk.prefs.SlotPrefs;

public class InterstitialAdActivity extends Activity {

    /**
     * Root view built by buildLayout and set as the content view. It stays null when the intent
     * carries no ad, and onDestroy empties and clears it.
     */
    private RelativeLayout contentLayout;
    /**
     * Translucent progress overlay stretched over the whole ad. It stays GONE except between a tap
     * on the action button and the ad's completion callback.
     */
    private RelativeLayout overlayLayout;
    /**
     * Ad read from the intent's "ad" extra. When it is null, no content view is set and the
     * activity stays blank.
     */
    private Ad ad;
    /**
     * Set once a close broadcast has gone out, by the close button or by onDestroy. Click
     * broadcasts leave it untouched, so a close still follows a click.
     */
    private boolean callbackSent;
    /**
     * Set when onCreate restores saved state after a configuration change; the ad was already
     * reported as shown by the first instance.
     */
    private boolean restored;
    /**
     * Extra key whose value tells listeners which kind of callback a broadcast carries.
     */
    private final static String TYPE_CALLBACK = "action_interstitial_callback_type";
    /**
     * Broadcast action shared by the close and click callbacks; receivers tell them apart by the
     * TYPE_CALLBACK extra.
     */
    private final static String ACTION_CALLBACK = "com.dorlelor.interstitial_callback";
    private final static String TYPE_CALLBACK_CLOSE = "interstitial_callback_close";
    private final static String TYPE_CALLBACK_CLICK = "interstitial_callback_click";
    /**
     * Compared with Configuration.ORIENTATION_PORTRAIT (1) and ORIENTATION_LANDSCAPE (2). The
     * default, SCREEN_ORIENTATION_UNSPECIFIED (-1), matches neither, so no arrangement is applied
     * and onStart locks nothing.
     */
    private int predefinedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private static final String PREDEFINED_ORIENTATION_KEY = "predefinedOrientationKey";
    /**
     * Black with an alpha falling in nine steps from 0x66 to fully clear. Drawn BOTTOM_TOP behind
     * the landscape text band, it is darkest at the bottom edge and fades out upward, so white
     * text stays readable over the cover.
     */
    private int[] gradientColors = new int[]{0x66000000, 0x59000000, 0x4d000000, 0x40000000,
            0x33000000, 0x26000000, 0x1A000000, 0x0D000000, 0x00000000};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature and fullscreen flags must be set before setContentView further down;
        // the platform rejects a feature request once content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final Intent intent = getIntent();
        // Must be set before buildLayout runs, because buildLayout reads it to skip the displayed
        // report on recreation.
        restored = savedInstanceState != null;
        // Read before the layout is built, since the orientation chooses both the arrangement and
        // the text styles.
        readOrientation(intent, savedInstanceState);
        if (null != intent) {
            ad = intent.getParcelableExtra("ad");
            if (null != ad) {
                // buildLayout also assigns overlayLayout as a side effect, which the action
                // button's listener relies on.
                contentLayout = (RelativeLayout) buildLayout(predefinedOrientation);
                setContentView(contentLayout);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dropping the views and the reference lets the view tree, with its loaded images, be
        // released together with the activity.
        if (null != contentLayout) {
            contentLayout.removeAllViews();
            contentLayout = null;
        }
        // Covers exits that skip the close button, such as the back key, so listeners always
        // receive a close. A recreation for a configuration change is no close.
        if (!callbackSent && !isChangingConfigurations()) {
            Intent intent = new Intent();
            intent.setAction(ACTION_CALLBACK);
            intent.putExtra(TYPE_CALLBACK, TYPE_CALLBACK_CLOSE);
            sendBroadcast(intent);
            callbackSent = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Landscape uses the sensor variant, so either landscape direction is allowed. Portrait is
        // fixed to normal portrait. Any other value leaves the requested orientation unchanged.
        if (predefinedOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            if (predefinedOrientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A recreated instance restores this value instead of the intent's, so it keeps the
        // arrangement it was first built with.
        outState.putInt(PREDEFINED_ORIENTATION_KEY, predefinedOrientation);
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        super.setRequestedOrientation(requestedOrientation);
    }

    /**
     * Saved state takes priority over the intent. Both sources fall back to -1 when the key is
     * missing.
     */
    private void readOrientation(Intent source, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            predefinedOrientation = savedInstanceState
                    .getInt(PREDEFINED_ORIENTATION_KEY,
                            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            predefinedOrientation = source.getIntExtra(
                    PREDEFINED_ORIENTATION_KEY,
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Every view is created before the switch. With an orientation other than portrait or
     * landscape, only the hidden overlay is added, so the screen shows just the white background.
     */
    private ViewGroup buildLayout(final int orientation) {
        RelativeLayout layout = new RelativeLayout(this);
        TextView titleView = createTitleView(orientation);
        TextView descriptionView = createDescriptionView(orientation);
        TextView adBadgeView = createAdBadge();
        ImageView coverView = createCoverView();
        ImageView bigIconView = createIconView();
        OpenView actionView = createActionButton();
        CloseButtonView closeView = createCloseView();
        overlayLayout = (RelativeLayout) createOverlay();
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                arrangePortrait(layout, titleView, coverView, descriptionView, bigIconView, actionView,
                        adBadgeView, closeView);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                arrangeLandscape(layout, titleView, coverView, descriptionView, bigIconView, actionView,
                        adBadgeView, closeView);
                break;
            default:
                break;
        }
        RelativeLayout.LayoutParams coverLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Added after the arranged views, so the RelativeLayout draws it above all of them and it
        // covers the whole screen when it is made visible.
        layout.addView(overlayLayout, coverLayoutParams);
        overlayLayout.setVisibility(View.GONE);
        // Image loading is left to the ad, which receives the target views; the text fields are
        // bound directly below.
        ad.displayCoverImage(this, coverView);
        ad.displayIcon(this, bigIconView);

        titleView.setText(ad.getTitle());
        descriptionView.setText(ad.getDescription());
        actionView.setText(ad.getAdCallToAction());
        // The ad is reported as shown and recorded once, not again when a configuration change
        // recreates the activity.
        if (!restored) {
            ad.onDisplayed(this);
            SlotPrefs.appendLastShowAd(this, ad.getPackageName());
        }
        layout.setBackgroundColor(Color.WHITE);
        return layout;
    }

    /**
     * Stacks the views from top to bottom using the ids 1 to 7 as anchors for the RelativeLayout
     * BELOW rules: cover, then icon, then title, then description. The action button is anchored
     * to the bottom edge, the badge to the bottom-left, and the close button to the top-right.
     */
    private void arrangePortrait(RelativeLayout layout, View titleView, View coverView, View descriptionView, View bigIconView, View actionView, View adBadgeView, View closeView) {
        float width = DensityUtils.getScreenWidth(this);
        // The cover is kept at a 2:1 ratio; for a 1080 px wide screen it is 1080 × 540 px.
        int height = (int) (width/2f);
        RelativeLayout.LayoutParams coverLayoutParams = new RelativeLayout.LayoutParams((int) width, height);
        coverLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        coverView.setId(1);
        layout.addView(coverView, coverLayoutParams);

        int bigIconSize = DensityUtils.dpToPx(this, 64);
        RelativeLayout.LayoutParams bigIconLayoutParams = new RelativeLayout.LayoutParams(bigIconSize, bigIconSize);
        bigIconLayoutParams.topMargin = DensityUtils.dpToPx(this, 40);
        bigIconLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Refers to coverView by the id 1 set above, so the icon sits 40dp below the cover.
        // Changing one id without the other breaks the chain.
        bigIconLayoutParams.addRule(RelativeLayout.BELOW, 1);
        bigIconView.setId(2);
        layout.addView(bigIconView, bigIconLayoutParams);

        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.addRule(RelativeLayout.BELOW, 2);
        titleLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleLayoutParams.topMargin = DensityUtils.dpToPx(this, 24);
        titleView.setId(3);
        layout.addView(titleView, titleLayoutParams);


        RelativeLayout.LayoutParams descriptionLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        descriptionLayoutParams.setMargins(DensityUtils.dpToPx(this, 24), DensityUtils.dpToPx(this, 20),DensityUtils.dpToPx(this, 24),0);
        descriptionLayoutParams.addRule(RelativeLayout.BELOW, 3);
        descriptionLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        descriptionView.setId(4);
        layout.addView(descriptionView, descriptionLayoutParams);

        int actionViewWidth = DensityUtils.dpToPx(this, 320);
        int actionViewHeight = DensityUtils.dpToPx(this, 50);
        RelativeLayout.LayoutParams actionViewLayoutParams = new RelativeLayout.LayoutParams(actionViewWidth, actionViewHeight);
        actionViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The button keeps a 48dp gap above the bottom edge, under the badge's row.
        actionViewLayoutParams.bottomMargin = DensityUtils.dpToPx(this, 48);
        actionViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        actionView.setId(5);
        layout.addView(actionView, actionViewLayoutParams);

        RelativeLayout.LayoutParams adBadgeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adBadgeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adBadgeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        adBadgeView.setId(6);
        layout.addView(adBadgeView, adBadgeLayoutParams);

        // The close button is a square one eighth of the screen width, for example 135 px on a
        // 1080 px screen.
        int size = (int) (width/8f);
        RelativeLayout.LayoutParams closeViewLayoutParams = new RelativeLayout.LayoutParams(size, size);
        closeViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeView.setId(7);
        layout.addView(closeView, closeViewLayoutParams);
    }

    /**
     * The cover fills the whole screen. A 120dp band pinned to the bottom, over a dark gradient,
     * holds one horizontal row: the icon, a fixed-width title and description column, and the
     * action button. The badge and close button are pinned to the top corners.
     */
    private void arrangeLandscape(RelativeLayout layout, View titleView, View coverView, View descriptionView, View bigIconView, View actionView, View adBadgeView, View closeView) {
        RelativeLayout.LayoutParams coverLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        coverView.setId(1);
        layout.addView(coverView, coverLayoutParams);

        LinearLayout iconAndActionLayout = (LinearLayout) createLinearContainer();
        iconAndActionLayout.setOrientation(LinearLayout.HORIZONTAL);
        iconAndActionLayout.setGravity(Gravity.CENTER_VERTICAL);
        int bigIconSize = DensityUtils.dpToPx(this, 64);
        LinearLayout.LayoutParams bigIconLayoutParams = new LinearLayout.LayoutParams(bigIconSize, bigIconSize);
        bigIconLayoutParams.leftMargin = DensityUtils.dpToPx(this, 24);
        iconAndActionLayout.addView(bigIconView, bigIconLayoutParams);

        LinearLayout textLayout = (LinearLayout) createLinearContainer();
        textLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textLayout.addView(titleView, titleLayoutParams);
        LinearLayout.LayoutParams descriptionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        descriptionLayoutParams.topMargin = DensityUtils.dpToPx(this, 6);
        textLayout.addView(descriptionView, descriptionLayoutParams);

        // The text column is a fixed 330dp wide with 16dp on each side, so long titles and
        // descriptions are ellipsized rather than pushing the button off the row.
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(DensityUtils.dpToPx(this, 330), LinearLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParams.setMargins(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        iconAndActionLayout.addView(textLayout, textLayoutParams);

        int actionViewWidth = DensityUtils.dpToPx(this, 128);
        int actionViewHeight = DensityUtils.dpToPx(this, 48);
        LinearLayout.LayoutParams actionLayoutParams = new LinearLayout.LayoutParams(actionViewWidth, actionViewHeight);
        actionLayoutParams.rightMargin = DensityUtils.dpToPx(this, 20);
        iconAndActionLayout.addView(actionView, actionLayoutParams);

        RelativeLayout descriptionAndActionLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams iconAndActionLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The row sits at the bottom of the 120dp band with a 16dp margin, so the gradient shows
        // above it.
        iconAndActionLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        iconAndActionLayoutParams.bottomMargin = DensityUtils.dpToPx(this, 16);
        descriptionAndActionLayout.addView(iconAndActionLayout, iconAndActionLayoutParams);

        RelativeLayout.LayoutParams descriptionAndActionLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(this, 120));
        descriptionAndActionLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.addView(descriptionAndActionLayout, descriptionAndActionLayoutParams);
        descriptionAndActionLayout
                .setBackgroundDrawable(GradientUtils.createGradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradientColors, 0));

        RelativeLayout.LayoutParams adBadgeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adBadgeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        adBadgeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layout.addView(adBadgeView, adBadgeLayoutParams);

        float screenWidth = DensityUtils.getScreenWidth(this);
        // Half the portrait ratio, one sixteenth of the width; for example 120 px on a 1920 px
        // wide landscape screen.
        int size = (int) (screenWidth/16f);
        RelativeLayout.LayoutParams closeViewLayoutParams = new RelativeLayout.LayoutParams(size, size);
        closeViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addView(closeView, closeViewLayoutParams);
    }

    /**
     * The title is always a single bold, ellipsized line. It is dark text on white in portrait and
     * white text over the cover in landscape; any other orientation keeps the TextView's default
     * size and color.
     */
    private TextView createTitleView(final int orientation) {
        TextView titleView = new TextView(this);
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                titleView.setTextSize(18);
                titleView.setTextColor(Color.BLACK);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                titleView.setTextSize(20);
                titleView.setTextColor(Color.WHITE);
                break;
            default:
                break;
        }
        titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        titleView.setLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER);
        return titleView;
    }

    /**
     * In portrait the description wraps to at most four centered grey lines; in landscape it is a
     * single white line. Both cut off with an ellipsis at the end.
     */
    private TextView createDescriptionView(final int orientation) {
        TextView descriptionView = new TextView(this);
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                descriptionView.setTextSize(14);
                descriptionView.setGravity(Gravity.CENTER);
                descriptionView.setTextColor(Color.parseColor("#737373"));
                descriptionView.setMaxLines(4);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                descriptionView.setTextSize(16);
                descriptionView.setLines(1);
                descriptionView.setTextColor(Color.WHITE);
                break;
            default:
                break;
        }
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        return descriptionView;
    }

    private ImageView createCoverView() {
        ImageView coverView = new ImageView(this);
        // CENTER_CROP fills the bounds while keeping the image's aspect ratio, cropping whatever
        // overflows on either axis.
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return coverView;
    }

    private ImageView createIconView() {
        return new ImageView(this);
    }

    private OpenView createActionButton() {
        OpenView actionButton = new OpenView(this);
        actionButton.setTextColor(Color.WHITE);
        actionButton.setTextSize(20);
        actionButton.setRoundRadius(DensityUtils.dpToPx(this, 5));
        actionButton.setOnClickListener(new OpenView.OnActionClickListener() {
            @Override
            public void onActionClick() {
                // The overlay blocks the screen from this tap until the ad's listener calls
                // onComplete.
                if (null != overlayLayout) {
                    overlayLayout.setVisibility(View.VISIBLE);
                }
                ad.handleClick(InterstitialAdActivity.this, new Ad.AdActionListener() {
                    @Override
                    public void onComplete() {
                        if (null != overlayLayout) {
                            overlayLayout.setVisibility(View.GONE);
                        }
                        // One click broadcast is sent for each completed handling, so repeated
                        // taps can produce several.
                        Intent intent = new Intent();
                        intent.setAction(ACTION_CALLBACK);
                        intent.putExtra(TYPE_CALLBACK, TYPE_CALLBACK_CLICK);
                        sendBroadcast(intent);
                    }
                });
            }
        });
        return actionButton;
    }

    private CloseButtonView createCloseView() {
        CloseButtonView closeButtonView = new CloseButtonView(this);
        closeButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first tap broadcasts and finishes. onDestroy then sees callbackSent and
                // sends no second close.
                if (!callbackSent) {
                    Intent intent = new Intent();
                    intent.setAction(ACTION_CALLBACK);
                    intent.putExtra(TYPE_CALLBACK, TYPE_CALLBACK_CLOSE);
                    sendBroadcast(intent);
                    callbackSent = true;
                    finish();
                }
            }
        });
        return closeButtonView;
    }

    /**
     * A fixed 24 × 14dp "AD" label in white on translucent black, sized independently of the text.
     */
    private TextView createAdBadge() {
        TextView adBadgeView = new TextView(InterstitialAdActivity.this);
        adBadgeView.setBackgroundColor(Color.parseColor("#73000000"));
        adBadgeView.setTextSize(10);
        adBadgeView.setTextColor(Color.WHITE);
        adBadgeView.setGravity(Gravity.CENTER);
        adBadgeView.setWidth(DensityUtils.dpToPx(this, 24));
        adBadgeView.setHeight(DensityUtils.dpToPx(this, 14));
        adBadgeView.setText("AD");
        return adBadgeView;
    }

    private ViewGroup createOverlay() {
        RelativeLayout overlayLayout = new RelativeLayout(this);
        // 0x66 alpha is about 40% black, matching the darkest step of gradientColors.
        overlayLayout.setBackgroundColor(0x66000000);
        ProgressView progressView = new ProgressView(this);
        RelativeLayout.LayoutParams progressViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        overlayLayout.addView(progressView, progressViewParams);
        return overlayLayout;
    }

    private ViewGroup createLinearContainer() {
        return new LinearLayout(InterstitialAdActivity.this);
    }
}
