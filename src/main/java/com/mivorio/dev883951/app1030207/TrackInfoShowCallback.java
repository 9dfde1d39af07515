/*
 * Takes track details, dismisses dialog 3 and fills the screen's track info from the track's title
 * and description plus the details' artist, album and year, then refreshes the views and shows
 * dialog 2.
 */
package com.mivorio.dev883951.app1030207;

final class TrackInfoShowCallback
    implements TrackDetailsListener
{

    final Audio609839 outer;
    final AudioItem track;

    TrackInfoShowCallback(Audio609839 screen, AudioItem audioitem)
    {
        outer = screen;
        track = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails metadata)
    {
        outer.removeDialog(3);
        Audio609839.clearTrackInfo(outer);
        outer.trackInfoTitle = track.title;
        // A null result leaves artist, album and year blank rather than null.
        if (metadata != null)
        {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        Audio609839.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio609839.updateTrackInfoViews(outer);
        outer.showDialog(2);
    }
}
