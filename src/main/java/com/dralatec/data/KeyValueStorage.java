/*
 * Reads, writes and deletes strings in one private preferences file. Every call looks up the
 * Context again, so storage starts working as soon as DralatecHighway is initialized.
 */
package com.dralatec.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralatec.highway.DralatecHighway;

/**
 * Keeps string values on the device, in the app's SharedPreferences.
 * Until DralatecHighway is initialized with a Context, nothing is stored and every value is null.
 */
public class KeyValueStorage {
    private static final String PREFS_NAME = "dralatec.key.value";

    public static String getValue(String key) {
        SharedPreferences prefs = getPrefs();
        // A key that was never set gives null, the same as having no Context.
        return prefs == null ? null : prefs.getString(key, null);
    }

    public static void setValue(String key, String value) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // commit writes synchronously, so the value is stored before setValue returns.
            prefs.edit().putString(key, value).commit();
        }
    }

    public static void deleteKeyValue(String key) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            prefs.edit().remove(key).commit();
        }
    }

    private static SharedPreferences getPrefs() {
        Context context = DralatecHighway.getInstance().getContext();
        return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
