package com.mivorio.dev883951.app1030207;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Answers about the active network. MivorioApplication hands it the application's context. */
public final class NetworkChecker {
    /**
     * The application context, not a screen's, so keeping it in a static holds no screen alive.
     */
    private static Context context;

    private NetworkChecker() {
    }

    static void init(Context applicationContext) {
        context = applicationContext;
    }

    private static ConnectivityManager connectivity() {
        // init must have run first; until then context is null.
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isConnected() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        // With no active network getActiveNetworkInfo gives null, which counts as not connected.
        return info != null && info.isConnected();
    }

    /** Whether a connection is possible, even if it is not made yet. */
    public static boolean isAvailable() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    /** Downloads run only on a connection that is not metered. */
    public static boolean isDownloadAllowed() {
        return isConnected() && !connectivity().isActiveNetworkMetered();
    }
}
