/*
 * Says whether the device is online right now, using the application Context held by
 * DralatecHighway.
 */
package com.dralatec.highway.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.highway.DralatecHighway;

/**
 * Tells the state of the device's network.
 */
public class NetworkStateReceiver {
    /**
     * @return whether the device has a connected active network
     */
    public static boolean isNetworkAvailable() {
        Context context = DralatecHighway.getInstance().getContext();
        // Before initialize there is no Context, so the device counts as offline.
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo gives null, which also counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }
}
