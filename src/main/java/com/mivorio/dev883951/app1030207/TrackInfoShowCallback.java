package com.mivorio.dev883951.app1030207;

/**
 * Fills the track info fields from loaded metadata, falling back to blanks, then shows dialog 2.
 */
final class TrackInfoShowCallback
    implements TrackMetadataCallback
{

    final Audio609836 outer;
    final AudioItem track;

    TrackInfoShowCallback(Audio609836 audio609836, AudioItem audioitem)
    {
        super();
        outer = audio609836;
        track = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        // Dialog 3 is dismissed before dialog 2 is shown.
        outer.removeDialog(3);
        Audio609836.access$4500(outer);
        outer.trackInfoTitle = track.title;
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
        Audio609836.access$4300(outer);
        outer.showingTrackInfo = true;
        Audio609836.access$4700(outer);
        outer.showDialog(2);
    }
}
