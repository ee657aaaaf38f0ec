/*
 * Sends the library's debug and error messages to Android's Log, under the tag the caller gives.
 */
package com.dralatec;

import android.util.Log;

/**
 * Helpers shared by the library.
 */
public class DralatecUtils {
    public static void LogDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void LogError(String tag, String msg) {
        Log.e(tag, msg);
    }
}
