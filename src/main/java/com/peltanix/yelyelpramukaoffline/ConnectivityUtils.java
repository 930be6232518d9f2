/*
 * Answers whether the device has a connected network, and whether that network is Wi-Fi. Both
 * checks read the active network of the system connectivity service, reached through the
 * application context.
 */
package com.peltanix.yelyelpramukaoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityUtils {
    private ConnectivityUtils() {
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager)
                AudioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service counts as no network, so both checks return false.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
