/*
 * Exercises ExitDialog and FullDialog on a plain activity. Each dialog is configured through a
 * chain of calls, then load requests its ad and show displays it. The order of load and show may
 * differ, but a filled ad lands in the ad container exactly once, even when onAdReady is delivered
 * again. Without a fill both dialogs still show, and their buttons dismiss them or finish the
 * activity. FullDialog's built-in ad shows its texts and images. A tap opens the ad's own link
 * when something can view it, otherwise the store page.
 */
package com.jalrevo.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.NativeAdRequest;
import com.jalrevo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AdDialogsTest {
    /**
     * A fresh host activity for each test, so finishing it in one test does not affect the others.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Installs a browser-like activity that views https links to host. */
    public static void handleLinksTo(String host) {
        ComponentName browser = new ComponentName("test.browser", "test.browser." + host);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        filter.addDataAuthority(host, null);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, filter);
    }

    /**
     * Throws ClassCastException when the view is not a TextView.
     */
    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void exitDialogShowsAFilledAdOnce() {
        NativeAdRequest.fill(NativeAdRequest.FACEBOOK, "exit",
                new NativeAdRequest.Ad("Title", "Text", "Install", "https://ad.example/offer"));
        ExitDialog dialog = new ExitDialog(activity).loadFacebookAd(0, "exit").setAdSize(0, 7).loadAd(0, "ps");
        // The looper is idled before show, so the ad is ready when the dialog appears.
        dialog.load();
        shadowOf(Looper.getMainLooper()).idle();
        dialog.show();

        ViewGroup container = dialog.findViewById(R.id.mid_dialog_ad_layout);
        assertEquals(1, container.getChildCount());
        assertEquals("Title", text(container.findViewById(R.id.tv_title)));
        // Delivering the view that is already shown leaves one child, so a repeated delivery does
        // not stack ads.
        dialog.onAdReady(container.getChildAt(0));
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void fullDialogShownBeforeItsAdLoadsTakesTheAdOnce() {
        NativeAdRequest.fill(NativeAdRequest.FACEBOOK, "full",
                new NativeAdRequest.Ad("Title", "Text", "Install", "https://ad.example/offer"));
        FullDialog dialog = new FullDialog(activity).loadFullscreenAd(0, "full").setAdSize(0, 7).loadAd(0, "ps");
        dialog.load();
        // Here show comes before the idle, so the ad arrives after the dialog is already visible
        // and must still be put in.
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup container = dialog.findViewById(R.id.layout_ad);
        assertEquals(1, container.getChildCount());
        dialog.onAdReady(container.getChildAt(0));
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void withoutAFillTheDialogsStillShowAndWork() {
        // The "none" placements were never filled, so no ad arrives.
        ExitDialog exit = new ExitDialog(activity).loadFacebookAd(0, "none").setAdSize(0, 7).loadAd(0, "none");
        exit.load();
        FullDialog full = new FullDialog(activity).loadFullscreenAd(0, "none").setAdSize(0, 7).loadAd(0, "none");
        full.load();
        shadowOf(Looper.getMainLooper()).idle();

        exit.show();
        assertEquals(0, ((ViewGroup) exit.findViewById(R.id.mid_dialog_ad_layout)).getChildCount());
        // The back button only dismisses the dialog. The exit button finishes the host activity.
        exit.findViewById(R.id.back_btn).performClick();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());
        exit.show();
        exit.findViewById(R.id.exit_btn).performClick();
        assertTrue(activity.isFinishing());

        full.show();
        assertEquals(0, ((ViewGroup) full.findViewById(R.id.layout_ad)).getChildCount());
        full.findViewById(R.id.iv_close).performClick();
        assertFalse(full.isShowing());
    }

    @Test
    public void fullDialogBuiltInAdShowsItsInfoAndATapOpensItsLinkElseTheStorePage() {
        // The arguments are the ad's link, its package, title, text, big image and small image.
        FullDialog dialog = new FullDialog(activity).setAdInfo("https://ad.example/offer", "com.example.offer",
                "Title", "Text", android.R.drawable.ic_menu_add, android.R.drawable.ic_menu_edit);
        dialog.show();
        assertEquals("Title", text(dialog.findViewById(R.id.default_title_tv)));
        assertEquals("Text", text(dialog.findViewById(R.id.default_content_tv)));
        ImageView big = dialog.findViewById(R.id.default_ad_big_iv);
        ImageView small = dialog.findViewById(R.id.default_ad_small_iv);
        assertEquals(android.R.drawable.ic_menu_add, shadowOf(big.getDrawable()).getCreatedFromResId());
        assertEquals(android.R.drawable.ic_menu_edit, shadowOf(small.getDrawable()).getCreatedFromResId());

        // Nothing opens either link yet: the tap starts nothing.
        dialog.findViewById(R.id.full_default_ad).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        handleLinksTo("play.google.com");
        dialog.findViewById(R.id.full_default_ad).performClick();
        // With only the store host handled, the tap opens the store page built from the ad's
        // package, with a referrer of utm_source= the host app's package ("=" encoded as %3D).
        assertEquals("https://play.google.com/store/apps/details?id=com.example.offer&referrer=utm_source%3D"
                + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());

        handleLinksTo("ad.example");
        dialog.findViewById(R.id.full_default_ad).performClick();
        // Once the ad's own host is handled too, its link wins over the store page.
        assertEquals("https://ad.example/offer", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
