package com.mivorio.dev883951.app1030207;

import android.widget.Toast;

/**
 * Reports that the track info could not be obtained.
 */
final class Audio609839$19
	implements 
	Runnable {
    final Audio609839 audio;

    Audio609839$19(Audio609839 audio) {
	this.audio = audio;
    }
    
    @Override
    public final void run() {
	// Dialog 3 is removed before the toast appears; no track info dialog is opened.
	audio.removeDialog(3);
	Toast.makeText(audio,
		       R.string.unable_to_get_track_info,
		       Toast.LENGTH_LONG).show();
    }
}
