package com.galberia.onerefoisimenes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks that need no Context: they use {@link MainApplication#getAppContext()}.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Whether a network is connected. False before the application is created.
     */
    public static boolean isAvailable() {

        Context context = MainApplication.getAppContext();
        if (context == null)
            return false;

        ConnectivityManager manager = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and no active network both count as not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();

        // The active network must also be connected; merely existing is not enough.
        return info != null && info.isConnected();
    }
}
