package com.mivorio.dev883951.app1030207;

/**
 * Receives the result of looking up the track info for an audio item.
 */
final class Audio609839$16
	implements 
	TrackInfoFinder.Listener {
    final Audio609839 audio;
    final AudioItem item;

    /*
     * Create a new listener for the given activity and item.
     */
    Audio609839$16(Audio609839 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
    }

    /**
     * Passes the track info found for the item on to the activity.
     */
    @Override
    public final void onTrackInfoFound(ShoutcastInfo trackInfo) {
	Audio609839.loadTrackInfo(audio, item, trackInfo);
    }

    /**
     * Remembers the url for which the lookup failed with error 
     * code -3 or -1.
     */
    @Override
    public final void onError(String url, int errorCode) {
	// Any other error code is ignored
	if (errorCode != -3 
		&& errorCode != -1) {
	    return;
	}
	// Only the most recent failing url is kept; each new one overwrites the last.
	audio.lastBadHtml = url;
    }
}
