/*
 * Static helpers with no shared state: dp-to-pixel conversion and screen width for sizing ad
 * views, openLink for ad clicks, and thin pass-throughs to the DU and Mobvista SDK calls that set
 * up placements, preload ads and show an ad wall. readDuJsonAsset returns the DU config asset as
 * one string for the SDK's set-up.
 */
package com.jalrevo.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.duapps.ad.base.DuAdNetwork;
import com.mobvista.msdk.out.MvPreload;
import com.mobvista.msdk.shell.MVActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers the ad dialogs and the app share: sizes, opening an ad's link, and handing ad set-up on to the
 * ad SDKs.
 */
public class AdUtils {

    /** The DU SDK's config: its native placements, read once at start-up. */
    private static final String DU_CONFIG_ASSET = "du_config.json";

    /**
     * Uses the system density rather than a Context's, so it works from anywhere, including static set-up.
     */
    public static int dpToPx(int dp) {
        // For example, 70 dp at density 2.0 gives 140 px, and rounding turns 1 dp at density 1.5
        // into 2 px rather than 1.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getScreenWidthDp(Context context) {
        // Width in dp of the current configuration, so it follows rotation.
        return context.getResources().getConfiguration().screenWidthDp;
    }

    /**
     * A link (anything with a scheme) opens in whatever views it; a bare package name opens that app.
     * Returns false when nothing can open it, so the caller can try another link, such as the store page.
     */
    public static boolean openLink(String linkOrPackage, Context context) {
        Intent intent;
        // A colon marks a scheme such as market: or https:, which a package name cannot contain.
        if (linkOrPackage.contains(":")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkOrPackage));
            // Checked first so that startActivity is not called for a link nothing handles.
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                return false;
            }
        } else {
            intent = context.getPackageManager().getLaunchIntentForPackage(linkOrPackage);
            if (intent == null) {
                return false;
            }
        }
        // The context may be the Application or a dialog's, neither of which has a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    public static void initBaiduAd(Context context, int placementId) {
        DuAdNetwork.initPlacement(context, placementId);
    }

    public static void preloadMobvistaImageAd(String unitId) {
        MvPreload.preloadImageAd(unitId);
    }

    public static void preloadMobvistaAd(String unitId) {
        MvPreload.preloadWall(unitId);
    }

    public static void openAdWall(Context context, String unitId) {
        Intent intent = new Intent(context, MVActivity.class);
        intent.putExtra("unit_id", unitId);
        context.startActivity(intent);
    }

    public static String readDuJsonAsset(Context context) throws IOException {
        // Throws if the asset is missing; the finally closes the stream even when a read fails.
        InputStream in = context.getAssets().open(DU_CONFIG_ASSET);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The whole file is buffered before decoding, so a multi-byte UTF-8 character split
            // across two 1024-byte reads still decodes correctly.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
