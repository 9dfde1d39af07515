package com.mivorio.dev883951.app1030207;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class TrackInfoErrorRunnable
    implements Runnable
{

    final Audio609839 outer;

    TrackInfoErrorRunnable(Audio609839 audio609836)
    {
        super();
        outer = audio609836;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
