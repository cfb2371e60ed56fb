/*
 * Checks that the native ad loader, given placements on three networks of which only one has an
 * ad, delivers that network's ad view to its listener once the main looper runs. It then checks
 * that the view shows the ad's title, text and button label, and that clicking the button opens
 * the ad's link.
 */
package com.jalrevo.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.facebook.ads.NativeAdRequest;
import com.jalrevo.R;
import com.jalrevo.dialog.AdDialogsTest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeAdLoaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<View> heard = new ArrayList<>();

    @Test
    public void fallsThroughToTheNetworkThatFillsAndItsAdOpensItsLink() {
        // Only the PingStart request is filled, so the Facebook and Baidu placements set below
        // must be passed over before any ad is shown.
        NativeAdRequest.fill(NativeAdRequest.PINGSTART, "ps",
                new NativeAdRequest.Ad("Title", "Text", "Install", "https://ad.example/offer"));
        NativeAdLoader.Builder loader = new NativeAdLoader.Builder(app)
                .setFacebookPlacement(0, "fb", R.layout.layout_ad_facebook_back, 300)
                .setBaiduPlacement(0, 7)
                .setPingStartPlacement(0, "ps")
                .setLayoutId(R.layout.layout_ad_mid_default)
                .setListener(heard::add);
        // build() only starts loading: the listener hears nothing until the posted work runs,
        // which idling the main looper brings about.
        loader.build();
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        View ad = loader.getAdView();
        // The listener must have received exactly one view, and it must be the same view that
        // getAdView returns.
        assertEquals(Collections.singletonList(ad), heard);
        assertEquals("Title", AdDialogsTest.text(ad.findViewById(R.id.tv_title)));
        assertEquals("Text", AdDialogsTest.text(ad.findViewById(R.id.tv_desc)));
        assertEquals("Install", AdDialogsTest.text(ad.findViewById(R.id.btn_click)));

        AdDialogsTest.handleLinksTo("ad.example");
        // The button label came from the ad, and its click must start an activity on the ad's own
        // link.
        ad.findViewById(R.id.btn_click).performClick();
        assertEquals("https://ad.example/offer", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
