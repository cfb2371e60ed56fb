// Stand-in for the Mobvista ad SDK (outside ad service, not rebuilt): its entry point, which takes the app's id and key and
// initialises the SDK.
package com.mobvista.msdk;

import android.app.Application;
import android.content.Context;

import com.mobvista.msdk.out.MvSdk;

import java.util.HashMap;
import java.util.Map;

public class MobVistaSDK {

    /** The configuration map that init(Map, Context) takes. */
    public Map<String, String> getMVConfigurationMap(String appId, String appKey) {
        Map<String, String> config = new HashMap<String, String>();
        config.put("app_id", appId);
        config.put("app_key", appKey);
        return config;
    }

    /** Initialises the SDK, so its status is COMPLETED and the wall may open. */
    public void init(Map<String, String> config, Context context) {
        MvSdk.getStatusHolder().init((Application) context.getApplicationContext());
    }
}
