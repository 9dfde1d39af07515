// Stand-in for android.support.v4.view.g (an obfuscated menu-item helper of the Android support
// library, kept under the name the screens call): b shows a spinner as the item's action view
// while a refresh runs, a takes it away.
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class g {
    public static void b(MenuItem item) {
        item.setActionView(new ProgressBar(ActivityThread.currentApplication(), null,
                android.R.attr.progressBarStyleSmall));
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
