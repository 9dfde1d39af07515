package com.mivorio.dev883951.app1030207;

/**
 * Shows the track info dialog with the details received for an item.
 */
final class Audio609839$17
	implements 
	TrackDetailsListener {
    final Audio609839 audio;
    final AudioItem item;

    Audio609839$17(Audio609839 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
    }
    
    /**
     * Fill in the track info from the received details
     * and show the dialog. 
     */
    @Override
    public final void onTrackDetails(TrackDetails track) {
	// Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
	audio.removeDialog(3);

	Audio609839.clearTrackInfo(audio);
	audio.trackInfoTitle = item.title;
	// A null result still opens the dialog, with the title and description and blank detail
	// fields.
	if (track != null) {
	    audio.trackInfoArtist = track.artist;
	    audio.trackInfoAlbum = track.album;
	    audio.trackInfoYear = track.year;
	} else {
	    audio.trackInfoArtist = "";
	    audio.trackInfoAlbum = "";
	    audio.trackInfoYear = "";
	}
	// This path never fills in the shoutcast field.
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = item.description;

	Audio609839.refreshTrackInfoViews(audio);
	audio.showingTrackInfo = true;
	// The flag is set before updating, so the views are updated in their track info state.
	Audio609839.updateTrackInfoViews(audio);
	audio.showDialog(2);
    }
}
