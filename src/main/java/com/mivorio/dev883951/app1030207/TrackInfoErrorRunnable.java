/*
 * Dismisses dialog 3 on the Audio609839 screen and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev883951.app1030207;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

    final Audio609839 outer;

    TrackInfoErrorRunnable(Audio609839 screen)
    {
        outer = screen;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
