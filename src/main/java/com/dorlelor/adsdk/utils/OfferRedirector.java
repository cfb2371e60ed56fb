/*
 * Performs the SDK's blocking HTTP requests: open gives each connection the shared timeout and the
 * stored user agent, fetch reads a whole body, and follow walks redirects hop by hop to find where
 * a click ends. One shared instance serves every caller and keeps no state between requests, so
 * calls from several threads do not affect each other.
 */
package com.dorlelor.adsdk.utils;

import android.content.Context;
import android.net.Uri;
import android.webkit.URLUtil;
import android.webkit.WebSettings;

import com.dorlelor.adsdk.errors.ErrorHandlers;
import com.dorlelor.adsdk.prefs.AdPrefs;
import com.dorlelor.adsdk.prefs.GeneralPrefs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The SDK's HTTP client. Every request carries the stored WebView user agent, so trackers see the
 * same browser a tap in a page would show them. All calls block: run them off the main thread.
 */
public class OfferRedirector {
    /**
     * Caps follow at ten requests, so a redirect loop ends by returning the URL reached at that
     * point.
     */
    private static final int MAX_REDIRECTS = 10;
    private static final OfferRedirector INSTANCE = new OfferRedirector();

    public static OfferRedirector getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the system WebView's default user agent directly, not the stored one that open sends.
     */
    public String getUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }

    private HttpURLConnection open(Context context, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The stored timeout is cast to int and used, in milliseconds, both for connecting and for
        // each blocking read; for example 15000 makes a stalled server fail after 15 s at either
        // stage.
        int timeout = (int) AdPrefs.getAdTimeout(context);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestProperty("User-Agent", GeneralPrefs.getUserAgent(context));
        return connection;
    }

    /**
     * GETs the url (redirects followed) and returns the body.
     */
    public byte[] fetch(Context context, String url) throws IOException {
        // Nothing is sent until getInputStream below, which throws an IOException for a 4xx or 5xx
        // status, so callers never receive an error page's body.
        HttpURLConnection connection = open(context, url);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 8 KB chunks until end of stream, so the whole body is held in memory before
            // it is returned.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Runs even when reading throws, so the connection is always released.
            connection.disconnect();
        }
    }

    /**
     * Follows a click URL's redirects one hop at a time and returns where they end. Done by hand
     * because HttpURLConnection will not follow a redirect to another scheme, and offers usually
     * end on a market:// link, which is returned without being requested. A failed hop returns
     * the last URL reached.
     */
    public String follow(Context context, String url) {
        for (int i = 0; i < MAX_REDIRECTS && URLUtil.isNetworkUrl(url); i++) {
            HttpURLConnection connection = null;
            try {
                connection = open(context, url);
                // Otherwise the connection would follow same-scheme redirects itself, and their
                // hops and Location headers would never be seen here.
                connection.setInstanceFollowRedirects(false);
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // Anything but a 3xx with a Location ends the walk at the current URL, for example
                // a 200, a 404 or a 304 without Location.
                if (code < 300 || code >= 400 || location == null) {
                    return url;
                }
                // A relative Location is resolved against the URL that sent it.
                url = Uri.parse(location).getScheme() != null
                        ? location : new URL(new URL(url), location).toString();
            } catch (IOException e) {
                // A malformed URL or a network failure is logged and the last URL reached is
                // returned, so handleClick still opens something.
                ErrorHandlers.getHandler().handleException(e);
                return url;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // Reached after MAX_REDIRECTS hops or when the URL is no longer http or https; an http URL
        // still redirecting after ten hops is returned as it stands.
        return url;
    }
}
