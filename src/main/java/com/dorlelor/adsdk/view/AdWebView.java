/*
 * Creates a WebView whose user agent is the default one with a space and the host app's package
 * name and version name appended, for example the default agent followed by com.example.app/1.2.
 */
package com.dorlelor.adsdk.view;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The WebView the SDK's pages load in. Its user agent ends with the host app's package and
 * version, so the search server can tell which app a visit came through.
 */
public class AdWebView extends WebView {
    public AdWebView(Context context) throws PackageManager.NameNotFoundException {
        super(context);
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        WebSettings settings = getSettings();
        // A null versionName is concatenated as the text null, giving com.example.app/null.
        settings.setUserAgentString(settings.getUserAgentString() + " " + info.packageName + "/"
                + info.versionName);
    }
}
