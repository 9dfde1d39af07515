package com.mivorio.dev883951.app1030207;

import android.content.Context;

/** The app's default name, as its manifest label gives it. */
public final class AppDefaults {
    private AppDefaults() {
    }

    /** The string resource id of the app's label. */
    public static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * Returns the string for the given resource id; the id from getDefaultId gives the app's
     * label.
     */
    public static String getAppName(Context context, int id) {
        return context.getString(id);
    }
}
