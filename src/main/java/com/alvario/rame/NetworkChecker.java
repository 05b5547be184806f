package com.alvario.rame;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network state for the download cache; AudioCacheService hands it the application context in onCreate. */
final class NetworkChecker {
    // the application context (AudioCacheMap takes the cache directory from it too)
    static volatile Context context;

    private NetworkChecker() {
    }

    static void setContext(Context c) {
        context = c.getApplicationContext();
    }

    static boolean isConnected() {
        ConnectivityManager cm = manager();
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Downloads may start by themselves: connected, and not on a metered network. */
    static boolean isDownloadAllowed() {
        return isConnected() && !manager().isActiveNetworkMetered();
    }

    private static ConnectivityManager manager() {
        Context c = context;
        return c == null ? null : (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
