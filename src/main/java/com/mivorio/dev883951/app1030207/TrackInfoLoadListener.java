package com.mivorio.dev883951.app1030207;

/**
 * Forwards stream info loaded for one track back to the owning Audio609836 instance.
 */
final class TrackInfoLoadListener
    implements StreamInfoLoader.Listener
{

    final Audio609836 outer;
    final AudioItem track;

    TrackInfoLoadListener(Audio609836 audio609836, AudioItem audioitem)
    {
        super();
        outer = audio609836;
        track = audioitem;
    }

    @Override
    public final void onLoaded(StreamInfo info)
    {
        Audio609836.access$2900(outer, track, info);
    }

    @Override
    public final void onStatus(String response, int code)
    {
        // Only codes -3 and -1 keep the response text, stored as the last bad HTML.
        if (code == -3 || code == -1)
        {
            outer.lastBadHtml = response;
        }
    }
}
