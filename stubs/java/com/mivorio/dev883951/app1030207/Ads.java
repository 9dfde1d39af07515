// Stand-in for the ad service: a plain placeholder that shows no ads.
package com.mivorio.dev883951.app1030207;

import android.app.Activity;
import android.widget.LinearLayout;

public class Ads {
    /** Leaves the layout without an ad. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
