package com.mivorio.dev883951.app1030207;

/**
 * Shows the track info dialog with only the item's title 
 * and description.
 */
final class Audio609839$18
        implements 
        Runnable {
    final Audio609839 audio;
    final AudioItem item;

    Audio609839$18(Audio609839 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
    }

    @Override
    public final void run() {
	audio.removeDialog(3);
	Audio609839.clearTrackInfo(audio);
	// Here the update happens before the fields are set and before showingTrackInfo becomes true,
	// the reverse of the order used in Audio609839$17.
	Audio609839.updateTrackInfoViews(audio);
	audio.trackInfoTitle = item.title;
	audio.trackInfoArtist = "";
	audio.trackInfoAlbum = "";
	audio.trackInfoYear = "";
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = item.description;
	Audio609839.refreshTrackInfoViews(audio);
	audio.showingTrackInfo = true;

	audio.showDialog(2);
    }
}
