/*
 * Checks the ad dialogs that MainActivity opens. A status change brings up the full-screen dialog
 * with its built-in ad, and a tap on that ad opens a store link. The back key brings up the exit
 * dialog showing a filled Facebook ad. Each test builds a fresh MainActivity and idles the main
 * looper so posted work runs before the latest dialog is read. Link handling and text reading come
 * from AdDialogsTest.
 */
package com.jalrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.facebook.ads.NativeAdRequest;
import com.jalrevo.dialog.AdDialogsTest;
import com.jalrevo.dialog.ExitDialog;
import com.jalrevo.dialog.FullDialog;

import mobi.renrodor.skyeye.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityAdsTest {

    @Test
    public void localAdShownAfterAStatusChangeOpensItsLinkOnATap() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog is posted rather than shown at once, so the looper must be idled before it is
        // looked up.
        activity.onStatusChanged("disconnected", false);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FullDialog && dialog.isShowing());
        assertEquals("Boost Cleaner & Power Cleaner",
                AdDialogsTest.text(dialog.findViewById(R.id.default_title_tv)));
        // Without an https handler for play.google.com the tap would start nothing.
        AdDialogsTest.handleLinksTo("play.google.com");
        dialog.findViewById(R.id.full_default_ad).performClick();
        // The referrer value depends on the package, so only the fixed prefix is compared.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString()
                .startsWith("https://play.google.com/store/apps/details?id=mobi.infolife.cache&referrer="));
    }

    @Test
    public void backKeyShowsTheExitDialogWithTheFacebookAd() {
        // The fill has to be in place before the activity is built, so the ad request made during
        // setup finds it.
        NativeAdRequest.fill(NativeAdRequest.FACEBOOK, "FACEBOOK_PLACEMENT_ID_EXIT_DIALOG",
                new NativeAdRequest.Ad("Facebook ad", "Text", "Install", "https://ad.example/offer"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Only ACTION_DOWN is sent, so the exit dialog is expected to appear on key down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ExitDialog && dialog.isShowing());
        ViewGroup container = dialog.findViewById(R.id.mid_dialog_ad_layout);
        assertEquals("Facebook ad", AdDialogsTest.text(container.findViewById(R.id.tv_title)));
    }
}
