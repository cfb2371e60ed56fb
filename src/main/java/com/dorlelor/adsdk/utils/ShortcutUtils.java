/*
 * Sends the launcher a one-time broadcast asking for a home-screen shortcut to the search page,
 * then records that it was done. The stored hot-word URL goes into the shortcut's intent, so the
 * shortcut keeps the URL from the moment it was made.
 */
package com.dorlelor.adsdk.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dorlelor.adsdk.SearchResultActivity;
import com.dorlelor.adsdk.prefs.GeneralPrefs;

public class ShortcutUtils {
    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    /**
     * Asks the launcher for a search shortcut that opens SearchResultActivity on the stored
     * hot-word search URL. The first-init flag is set only once a shortcut was asked for, so an
     * init before any URL is stored does not use up the one chance, and later inits add no
     * duplicates.
     */
    public static void init(Context context) {
        if (GeneralPrefs.isFirstInitSdk(context)) {
            return;
        }
        String hotUrl = PrefsStore.getString(context, "hotword_search_url", null);
        if (TextUtils.isEmpty(hotUrl)) {
            return;
        }
        Intent target = new Intent(context, SearchResultActivity.class);
        target.setAction(Intent.ACTION_VIEW);
        target.putExtra("url", hotUrl);
        Intent install = new Intent(ACTION_INSTALL_SHORTCUT);
        install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
        install.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Search");
        // Uses the host app's own launcher icon as the shortcut's image.
        install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, context.getApplicationInfo().icon));
        // Asks the launcher not to add a second shortcut with the same name and intent.
        install.putExtra("duplicate", false);
        // The broadcast gets no reply, so the flag below is set even when no launcher acts on it,
        // and no retry follows.
        context.sendBroadcast(install);
        GeneralPrefs.setFirstInitSdk(context, true);
    }
}
