/*
 * Reads and writes int settings in the app-private preferences file vpn_shared_pref; readInt
 * returns def when the key is absent, and writeInt uses commit, which writes to disk before
 * returning and blocks the caller until then.
 */
package mobi.renrodor.skyeye.ui.region;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    public static int readInt(Context context, String key, int def) {
        SharedPreferences prefs = context.getSharedPreferences("vpn_shared_pref", Context.MODE_PRIVATE);

        return prefs.getInt(key, def);
    }

    public static void writeInt(Context context, String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences("vpn_shared_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }
}
