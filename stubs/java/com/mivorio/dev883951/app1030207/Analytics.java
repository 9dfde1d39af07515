// Stand-in for the analytics service: a plain placeholder that writes each event to the log.
package com.mivorio.dev883951.app1030207;

import android.util.Log;

public class Analytics {
    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + "/" + action + "/" + label);
    }
}
