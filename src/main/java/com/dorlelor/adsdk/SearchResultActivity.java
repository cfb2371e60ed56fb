/*
 * Shows a web page in a full-screen WebView that turns the screen on and shows over the lock
 * screen. The page comes from the intent's "url" extra when that is non-empty; otherwise it is a
 * stored search prefix followed by the intent's "keyword" extra. Loads are posted so they run
 * after the view is attached. Links the page opens are loaded in the same view through
 * UrlLoadingClient, and onDestroy tears the view down.
 */
package com.dorlelor.adsdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.dorlelor.adsdk.errors.ErrorHandlers;
import com.dorlelor.adsdk.utils.Logger;
import com.dorlelor.adsdk.utils.PrefsStore;
import com.dorlelor.adsdk.view.AdWebView;

public class SearchResultActivity extends Activity {

    private static final String TAG = SearchResultActivity.class.getSimpleName();
    private LinearLayout container;
    private AdWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        container = new LinearLayout(this);
        container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.setOrientation(LinearLayout.VERTICAL);
        setContentView(container);
        final String url = getIntent().getStringExtra("url");
        webView = createWebView();
        // createWebView returns null when its constructor throws NameNotFoundException. Nothing is
        // then added and the screen stays empty.
        if (null != webView) {
            if (!TextUtils.isEmpty(url)) {
                // Only http and https URLs are loaded. Any other non-empty value leaves the added
                // WebView blank.
                if (URLUtil.isNetworkUrl(url)) {
                    // Deferred until the view has been added below. The null check skips the load
                    // if onDestroy has already released the view.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != webView) {
                                webView.loadUrl(url);
                            }
                        }
                    });
                }
            } else {
                String keyword = getIntent().getStringExtra("keyword");
                String hotUrl = PrefsStore.getString(this, "hotword_search_url", null);
                // The keyword is URL-encoded behind the stored prefix. For example, a prefix of
                // ".../search?q=" and a keyword of "cats" load ".../search?q=cats". If no prefix
                // is stored, nothing is loaded.
                final String searchUrl = hotUrl + Uri.encode(keyword);
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != webView && null != hotUrl) {
                            webView.loadUrl(searchUrl);
                        }
                    }
                });
            }
            LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            container.addView(webView, webParams);
        }
    }

    private AdWebView createWebView() {
        AdWebView adWebView = null;
        try {
            adWebView = new AdWebView(this);
            adWebView.getSettings().setJavaScriptEnabled(true);
            // JavaScript is on for the loaded pages, but pages cannot read local files.
            adWebView.getSettings().setAllowFileAccess(false);
            adWebView.setWebViewClient(new UrlLoadingClient());
        } catch (PackageManager.NameNotFoundException e) {
            ErrorHandlers.getHandler().handleException(e);
        }
        return adWebView;
    }

    @Override
    protected void onDestroy() {
        // Loading is stopped and the view detached from its parent before destroy is called, then
        // the reference is cleared so the posted loads become no-ops.
        if (null != webView) {
            webView.stopLoading();
            webView.clearHistory();
            container.removeView(webView);
            webView.destroy();
            webView = null;
        }
        if (null != container) {
            container.removeAllViews();
            container = null;
        }
        super.onDestroy();
    }

    /**
     * Static, so it holds no reference to the activity. Returning true after loadUrl keeps every
     * navigation it receives inside this WebView instead of passing it to another app.
     */
    private static class UrlLoadingClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.log(TAG, "shouldOverrideUrlLoading:" + url);
            view.loadUrl(url);
            return true;
        }
    }
}
