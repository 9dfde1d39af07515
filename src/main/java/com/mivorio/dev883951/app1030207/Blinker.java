package com.mivorio.dev883951.app1030207;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable on the main thread every half second, from start() until stop(). */
public final class Blinker {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public Blinker(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Reposts after each run, so runs are spaced by the interval plus the runnable's
                // own time.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** A second start() restarts the interval rather than adding a second one. */
    public void start() {
        handler.removeCallbacks(tick);
        // The first run comes one interval after start(), not at once.
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
