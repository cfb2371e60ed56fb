/*
 * Checks the context and publisher id, then runs a fixed sequence. It stores the publisher id in
 * slot preferences, initialises shortcut support, stores a user agent in general preferences, and
 * starts the background service. The service start reads the publisher id back from slot
 * preferences, so storing it must come before starting the service.
 */
package com.dorlelor.adsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.dorlelor.adsdk.prefs.GeneralPrefs;
import com.dorlelor.adsdk.prefs.SlotPrefs;
import com.dorlelor.adsdk.service.OptimizeService;
import com.dorlelor.adsdk.utils.DeviceUtils;
import com.dorlelor.adsdk.utils.OfferRedirector;
import com.dorlelor.adsdk.utils.ServiceUtils;
import com.dorlelor.adsdk.utils.ShortcutUtils;

public class SdkInitializer {
    /**
     * Throws IllegalArgumentException for a null context or a null or empty publisher id. Both
     * checks run before anything is stored or started.
     */
    public static void init(Context context, String publisherId){
        if(context == null){
            throw new IllegalArgumentException("No context specified");
        }
        if(TextUtils.isEmpty(publisherId)){
            throw new IllegalArgumentException("invalid publisher");
        }
        // init data
        storePublisherId(context,publisherId);
        // init runtime
        initRuntime(context);
        // init UserAgent
        storeUserAgent(context);
        // init OptimizeService
        startOptimizeService(context);


    }

    private static void initRuntime(Context context){
        ShortcutUtils.init(context);
    }

    private static void storeUserAgent(Context context){
        // The user agent comes from the redirector singleton. GeneralPrefs.setUserAgent caches it
        // and persists it only when it differs from the cached value.
        String userAgent = OfferRedirector.getInstance().getUserAgent(context);
        GeneralPrefs.setUserAgent(context,userAgent);
    }

    private static void startOptimizeService(Context context){
        // prevent the OptimizeService start for more than one
        boolean serviceRunning = ServiceUtils.isServiceRunning(context, OptimizeService.class);
        // Nothing is started when the service is already running. Below API level 25 it is started
        // directly, with the stored publisher id as the "publisher_id" extra. From level 25 on, it
        // is handed to DeviceUtils.scheduleService instead.
        if(!serviceRunning){
            if (Build.VERSION.SDK_INT < 25) {
                Intent intent = new Intent(context,OptimizeService.class);
                intent.putExtra("publisher_id",SlotPrefs.getPublisherId(context));
                context.startService(intent);
            }else{
                DeviceUtils.scheduleService(context);
            }
        }

    }
    private static void storePublisherId(Context context,String publisherId){
        String oldId = SlotPrefs.getPublisherId(context);
        // Writes only when the stored id differs from the new one. SlotPrefs.setPublisherId also
        // compares against its own cached copy before persisting.
        if(TextUtils.isEmpty(oldId) || !TextUtils.equals(oldId,publisherId)){
            SlotPrefs.setPublisherId(context,publisherId);
        }
    }

}
