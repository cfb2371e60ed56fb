/*
 * Builds a store link for an app from one of two prefixes, the web page or the store app, followed
 * by the package and a referrer that names the sending package.
 */
package com.jalrevo.util;

import android.net.Uri;

/**
 * App stores an ad can send the user to. The referrer names the app that sent them, so the store credits it.
 */
public enum MarketChannel {
    google("https://play.google.com/store/apps/details?id=", "market://details?id=");

    private final String webPrefix;
    private final String marketPrefix;

    MarketChannel(String webPrefix, String marketPrefix) {
        this.webPrefix = webPrefix;
        this.marketPrefix = marketPrefix;
    }

    /** web gives the store's https page, which opens in a browser where the store app is missing. */
    public String getAppMarketLink(String appPackage, String sourcePackage, boolean web) {
        // Only the referrer value is encoded, so for source com.a the link ends in
        // &referrer=utm_source%3Dcom.a.
        return (web ? webPrefix : marketPrefix) + appPackage
                + "&referrer=" + Uri.encode("utm_source=" + sourcePackage);
    }
}
