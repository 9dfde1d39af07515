package com.mivorio.dev883951.app1030207;

/**
 * Forwards stream info loaded for one track back to the owning Audio609839 instance.
 */
final class TrackInfoLoadListener
    implements TrackInfoFinder.Listener
{

    final Audio609839 outer;
    final AudioItem track;

    TrackInfoLoadListener(Audio609839 audio609836, AudioItem audioitem)
    {
        super();
        outer = audio609836;
        track = audioitem;
    }

    @Override
    public final void onTrackInfoFound(ShoutcastInfo info)
    {
        Audio609839.loadTrackInfo(outer, track, info);
    }

    @Override
    public final void onError(String response, int code)
    {
        // Only codes -3 and -1 keep the response text, stored as the last bad HTML.
        if (code == -3 || code == -1)
        {
            outer.lastBadHtml = response;
        }
    }
}
