/*
 * Dismisses dialog 3 and clears the screen's track info, then fills it from the track alone: its
 * title and description, with artist, album, year and shoutcast left blank. It then refreshes the
 * views and shows dialog 2.
 */
package com.mivorio.dev883951.app1030207;

final class TrackInfoResetRunnable
    implements Runnable
{

    final Audio609839 outer;
    final AudioItem track;

    TrackInfoResetRunnable(Audio609839 screen, AudioItem audioitem)
    {
        outer = screen;
        track = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio609839.clearTrackInfo(outer);
        Audio609839.updateTrackInfoViews(outer);
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        Audio609839.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
