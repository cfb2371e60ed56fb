/*
 * Wraps one private SharedPreferences file in typed get and put calls, so every SDK setting shares
 * the same file and key space. Writes use apply, so they change the in-memory values at once and
 * reach disk in the background; a read right after a put sees the new value. The string-set
 * helpers read the whole set, copy it, change it and write it back.
 */
package com.dorlelor.adsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The one preferences file behind every SDK setting, kept apart from the host app's own
 * preferences. Reads pass SharedPreferences' ClassCastException through, because SlotPrefs
 * catches it to read ids that older installs stored as int.
 */
public class PrefsStore {
    /**
     * Renaming this moves every setting to a new, empty file.
     */
    private static final String FILE_NAME = "dorlelor_adsdk";

    /**
     * getSharedPreferences returns the same cached instance for the same name within a process, so
     * calling it on every access is cheap after the first load.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * A key stored with putLong or putString makes this throw ClassCastException rather than
     * return the default.
     */
    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    /**
     * The stored set must not be changed in place, so a copy with the value added is written.
     */
    public static void addToStringSet(Context context, String key, String value) {
        // For example {a} plus b writes {a, b}; adding a value already present writes the same set
        // again.
        Set<String> set = new HashSet<String>(prefs(context).getStringSet(key, new HashSet<String>()));
        set.add(value);
        prefs(context).edit().putStringSet(key, set).apply();
    }

    /**
     * Like addToStringSet, a copy with the value removed is written.
     */
    public static void removeFromStringSet(Context context, String key, String value) {
        Set<String> set = new HashSet<String>(prefs(context).getStringSet(key, new HashSet<String>()));
        // Removing an absent value writes the set unchanged; an emptied set is stored rather than
        // the key being removed, so getStringSet then returns an empty set, not null.
        set.remove(value);
        prefs(context).edit().putStringSet(key, set).apply();
    }

    /**
     * Null when nothing is stored under the key.
     */
    public static Set<String> getStringSet(Context context, String key) {
        // The returned set is the one SharedPreferences holds, so the no-change rule from
        // addToStringSet applies to callers too.
        return prefs(context).getStringSet(key, null);
    }
}
