package com.mivorio.dev883951.app1030207;

/**
 * Forwards stream info loaded for one track back to the owning Audio609839 instance.
 */
final class TrackInfoLoadListener
    implements TrackInfoFinder.Listener
{

    final Audio609839 outer;
    final AudioItem track;

    TrackInfoLoadListener(Audio609839 screen, AudioItem audioitem)
    {
        outer = screen;
        track = audioitem;
    }

    @Override
    public final void onTrackInfoFound(ShoutcastInfo info)
    {
        Audio609839.loadTrackInfo(outer, track, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes NOT_A_STATUS_PAGE and PAGE_UNREADABLE keep the url, stored as the last bad HTML.
        if (code == ShoutcastMetadataTask.NOT_A_STATUS_PAGE || code == ShoutcastMetadataTask.PAGE_UNREADABLE)
        {
            outer.lastBadHtml = url;
        }
    }
}
