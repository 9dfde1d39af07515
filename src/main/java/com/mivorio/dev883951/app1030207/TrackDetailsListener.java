package com.mivorio.dev883951.app1030207;

/**
 * Told a file's TrackDetails once a MetadataTask has read them; null when the file could not be
 * read.
 */
interface TrackDetailsListener {
    /**
     * Null means the file could not be read. A readable file without metadata gives details whose
     * fields are null.
     */
    void onTrackDetails(TrackDetails details);
}
