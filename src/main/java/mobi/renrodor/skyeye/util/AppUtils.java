/*
 * Small static helpers for the app's screens: a network check, reading the package's versionName,
 * a rate-us dialog that opens the app's store page, and text formats for byte counts and
 * durations. None of them keeps state, so they can be called in any order.
 */
package mobi.renrodor.skyeye.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.util.Locale;

import com.jalrevo.util.AdUtils;
import com.jalrevo.util.MarketChannel;
import mobi.renrodor.skyeye.R;

public class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * True only when there is an active network and it is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        // getActiveNetworkInfo returns null when there is no default network, so the null check
        // must come before isConnected.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The package's versionName, or an empty string when the package cannot be read.
     */
    public static String getVersionNameLogged(Context context) {
        String versionName = "";
        try {
            // Flag 0 asks for no extra package details; only versionName is read.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package info not found", e);
        }
        Log.d(TAG, "versionName:" + versionName);
        return versionName;
    }

    /**
     * The positive button opens this app's store page; the negative one only closes the dialog.
     */
    public static void showRateUsDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.menu_rate_us)
                .setMessage(R.string.rate_us_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package name is read when the button is tapped, and it is passed as
                        // both of the first two arguments of the store link.
                        String packageName = activity.getPackageName();
                        AdUtils.openLink(MarketChannel.google.getAppMarketLink(packageName, packageName, true), activity);
                    }
                })
                .setNegativeButton(R.string.later, null)
                .show();
    }

    /**
     * Bytes as a short text: 512 gives "512B", 1536 gives "1.5KB", 3145728 gives "3.0MB".
     */
    public static String formatFileSize(long bytes) {
        // Each branch uses the smallest unit that keeps the value under 1024. Rounding can still
        // print 1024: 1048575 bytes is 1023.999 KB, which prints as "1024.0KB".
        if (bytes < 1024) {
            return bytes + "B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1fKB", bytes / 1024f);
        }
        return String.format(Locale.US, "%.1fMB", bytes / (1024f * 1024f));
    }

    /**
     * Seconds as hh:mm:ss: 3600 gives "01:00:00", 3599 gives "00:59:59".
     */
    public static String formatDuration(long seconds) {
        // Hours are not capped at 24, so 90061 gives "25:01:01". Locale.US keeps the digits ASCII
        // whatever the device locale is.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }
}
