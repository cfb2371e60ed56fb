/*
 * Persists slot and publisher data. It keeps a '#'-terminated history of shown slot ids and the
 * current slot and publisher ids, the two ids cached in static fields. It also keeps one JSON
 * video config per slot under the key slot + "_video_config". When a stored id still has the older
 * int type, the id getters fall back to reading it as an int.
 */
package com.dorlelor.adsdk.prefs;

import android.content.Context;
import android.text.TextUtils;

import com.dorlelor.adsdk.errors.ErrorHandlers;
import com.dorlelor.adsdk.innermodel.VideoConfig;
import com.dorlelor.adsdk.utils.PrefsStore;

import org.json.JSONException;
import org.json.JSONObject;

public class SlotPrefs {

    public static String getLastShowAd(Context context) {
        return PrefsStore.getString(context, "last_show_ad", "");
    }

    public static void appendLastShowAd(Context context, String slotId) {
        String history = SlotPrefs.getLastShowAd(context);
        // Example: history "s1#" plus slot "s2" becomes "s1#s2#". Entries are only ever appended.
        history = history + slotId + "#";
        PrefsStore.putString(context, "last_show_ad", history);
    }

    private static String slotId = null;
    private static final String KEY_SLOT_ID = "key_ps_slot_id";

    public static String getSlotId(Context context) {
        if (null == slotId) {
            try {
                // A ClassCastException here means the key holds the older int form. That int is
                // read instead and turned into a string, and a missing int yields "-1".
                slotId = PrefsStore.getString(context, KEY_SLOT_ID, "");
            } catch(ClassCastException e) {
                //Old style to get int
                slotId = String.valueOf(PrefsStore.getInt(context, KEY_SLOT_ID, -1));
            }
            return slotId;
        }
        return slotId;
    }

    public static void setSlotId(Context context, String slotId) {
        if (TextUtils.isEmpty(SlotPrefs.slotId) || !SlotPrefs.slotId.equals(slotId)) {
            SlotPrefs.slotId = slotId;
            PrefsStore.putString(context, KEY_SLOT_ID, slotId);
        }
    }

    private static final String KEY_PUBLISHER_ID = "key_ps_publisher_id";

    private static String publisherId = null;

    public static String getPublisherId(Context context) {
        if (null == publisherId) {
            try {
                // Defaults to "0" when no id is stored, so callers get "0" rather than an empty
                // string.
                publisherId = PrefsStore.getString(context, KEY_PUBLISHER_ID, "0");
            } catch(ClassCastException e) {
                //Old style to get int
                publisherId = String.valueOf(PrefsStore.getInt(context, KEY_PUBLISHER_ID, 0));
            }
            return publisherId;
        }
        return publisherId;
    }

    public static void setPublisherId(Context context, String pubId) {
        // The cache starts null, so the first set in a process always writes.
        if (TextUtils.isEmpty(SlotPrefs.publisherId) || !SlotPrefs.publisherId.equals(pubId)) {
            SlotPrefs.publisherId = pubId;
            PrefsStore.putString(context, KEY_PUBLISHER_ID, pubId);
        }
    }

    private static final String KEY_VIDEO_CONFIG = "_video_config";

    public static String getVideoConfigJson(Context context, String slot) {
        return PrefsStore.getString(context, slot + KEY_VIDEO_CONFIG, "");
    }

     /**
      * Returns null when nothing is stored for the slot, because the empty default does not parse
      * as JSON. It also returns null when parsing fails, after passing the exception to the shared
      * error handler.
      */
     public static VideoConfig getVideoConfig(Context context, String slot) {
        VideoConfig videoConfig = null;
        try {
            JSONObject jsonObject = new JSONObject(SlotPrefs.getVideoConfigJson(context, slot));
            videoConfig = new VideoConfig(jsonObject);
        } catch (JSONException e) {
            ErrorHandlers.getHandler().handleException(e);
        }
        return videoConfig;
    }


}
