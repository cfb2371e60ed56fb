/*
 * Holds one interstitial ad's texts and URLs, built either from the server's JSON or from a
 * Parcel, and carries out the ad's side effects. Image loading, impression pings and click
 * handling each start a new thread that uses the shared OfferRedirector. Where a view or activity
 * is touched, the result is handed back through a Handler on the main looper. Failures go to
 * ErrorHandlers rather than being thrown, so callers get no error back. VideoAd reuses ping for
 * its own start report.
 */
package com.dorlelor.adsdk.innermodel;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dorlelor.adsdk.errors.ErrorHandlers;
import com.dorlelor.adsdk.utils.OfferRedirector;

import org.json.JSONObject;

import java.io.IOException;

/**
 * One interstitial ad as the ad server sends it (JSON keys: title, description, call_to_action,
 * package_name, cover_url, icon_url, impression_url, click_url). Parcelable so it can travel to
 * InterstitialAdActivity in the "ad" extra.
 */
public class Ad implements Parcelable {

    /**
     * Called on the main thread once a click has been handed off, whether or not an activity
     * opened.
     */
    public interface AdActionListener {
        void onComplete();
    }

    private final String title;
    private final String description;
    private final String callToAction;
    private final String packageName;
    private final String coverUrl;
    private final String iconUrl;
    private final String impressionUrl;
    private final String clickUrl;

    /**
     * optString gives an empty string for a missing key, so a missing URL reaches ping, loadImage
     * and handleClick as empty, and their isEmpty checks skip it.
     */
    public Ad(JSONObject json) {
        title = json.optString("title");
        description = json.optString("description");
        callToAction = json.optString("call_to_action");
        packageName = json.optString("package_name");
        coverUrl = json.optString("cover_url");
        iconUrl = json.optString("icon_url");
        impressionUrl = json.optString("impression_url");
        clickUrl = json.optString("click_url");
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other shifts every value into the wrong field.
     */
    private Ad(Parcel in) {
        title = in.readString();
        description = in.readString();
        callToAction = in.readString();
        packageName = in.readString();
        coverUrl = in.readString();
        iconUrl = in.readString();
        impressionUrl = in.readString();
        clickUrl = in.readString();
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAdCallToAction() {
        return callToAction;
    }

    public String getPackageName() {
        return packageName;
    }

    public void displayCoverImage(Context context, ImageView view) {
        loadImage(context, view, coverUrl);
    }

    public void displayIcon(Context context, ImageView view) {
        loadImage(context, view, iconUrl);
    }

    /**
     * Tells the ad server the ad was seen by requesting its impression URL.
     */
    public void onDisplayed(Context context) {
        ping(context, impressionUrl);
    }

    /**
     * Follows the click URL off the main thread, then on the main thread opens where it ends (a
     * store or web page) and reports completion, even when nothing could open it, so the caller
     * can lift its overlay. Without a click URL the package's store page is opened.
     */
    public void handleClick(Context context, final AdActionListener listener) {
        // The application context keeps the worker thread from holding the caller's activity, and
        // starting an activity from it is why FLAG_ACTIVITY_NEW_TASK is added below.
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String target = TextUtils.isEmpty(clickUrl)
                        ? "market://details?id=" + packageName
                        : OfferRedirector.getInstance().follow(app, clickUrl);
                // startActivity and the listener must run on the main thread, so the result is
                // posted there.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            app.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // With no app able to view the target, the failure is only logged and
                            // the listener below still runs.
                            ErrorHandlers.getHandler().handleException(e);
                        }
                        listener.onComplete();
                    }
                });
            }
        }).start();
    }

    /**
     * Requests the url off the main thread; only the request matters, not the answer.
     */
    static void ping(Context context, final String url) {
        // An ad without this URL sends nothing and starts no thread.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The returned body is discarded; an IOException such as a timeout or a
                    // refused connection is only logged.
                    OfferRedirector.getInstance().fetch(app, url);
                } catch (IOException e) {
                    ErrorHandlers.getHandler().handleException(e);
                }
            }
        }).start();
    }

    /**
     * Fetches the whole image into memory, decodes it on the worker thread and sets it on the main
     * thread; nothing is set when the URL is empty or the fetch fails.
     */
    private static void loadImage(Context context, final ImageView view, final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = OfferRedirector.getInstance().fetch(app, url);
                    // decodeByteArray returns null for bytes it cannot decode, so a non-image body
                    // reaches setImageBitmap as null and leaves the view with no image.
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bitmap);
                        }
                    });
                } catch (IOException e) {
                    ErrorHandlers.getHandler().handleException(e);
                }
            }
        }).start();
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor field for field.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(callToAction);
        dest.writeString(packageName);
        dest.writeString(coverUrl);
        dest.writeString(iconUrl);
        dest.writeString(impressionUrl);
        dest.writeString(clickUrl);
    }

    /**
     * Android finds this field by name to rebuild an Ad from the Intent extra.
     */
    public static final Creator<Ad> CREATOR = new Creator<Ad>() {
        @Override
        public Ad createFromParcel(Parcel in) {
            return new Ad(in);
        }

        @Override
        public Ad[] newArray(int size) {
            return new Ad[size];
        }
    };
}
