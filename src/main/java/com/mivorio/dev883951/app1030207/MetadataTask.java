package com.mivorio.dev883951.app1030207;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup: reads off the main thread what a track's source tells about it and
 * reports it on the main thread to its Listener as a ShoutcastInfo. ShoutcastMetadataTask reads
 * a station's status page, AssetMetadataTask and StreamMetadataTask a file's own metadata.
 * A cancelled task reports nothing.
 */
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {

    interface Listener {
        /** What was found; ShoutcastInfo.empty() when the source tells nothing, null on failure. */
        void onResults(ShoutcastInfo info);

        /** The lookup failed. */
        default void onError(String message) {
            // A Listener that only implements onResults therefore sees a failure as a null info.
            onResults(null);
        }
    }

    private final Listener listener;
    /**
     * Where set (Audio609839 sets it), this is told the file's TrackDetails instead of the
     * Listener being told the ShoutcastInfo.
     */
    TrackDetailsListener detailsListener;
    private TrackDetails details;
    private String error;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    /** For doInBackground: records the failure that onPostExecute reports; returns null. */
    ShoutcastInfo fail(String message) {
        error = message;
        return null;
    }

    /**
     * For the file lookups, from a retriever whose source is set: the title and bitrate as the
     * info (a file that could be read counts as online; listeners do not apply), the artist,
     * album and year as the details.
     */
    ShoutcastInfo read(MediaMetadataRetriever retriever) {
        // The details are taken before the empty check, so the details listener gets the artist,
        // album and year even when title and bitrate are both missing.
        details = new TrackDetails(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && bitrate == null) {
            return ShoutcastInfo.empty();
        }
        // The retriever gives bits per second.
        return new ShoutcastInfo(0, 1, 0, 0, 0, bitrate == null ? 0 : Integer.parseInt(bitrate) / 1000,
                title == null ? "" : title);
    }

    static void release(MediaMetadataRetriever retriever) {
        // The failure is only logged, so a caller can release in a finally block without its own
        // handler.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // When detailsListener is set it alone is told, whatever happened; details is then null if
        // read() never ran, and neither an error nor the info reaches the Listener.
        if (detailsListener != null) {
            detailsListener.onTrackDetails(details);
        } else if (error != null) {
            listener.onError(error);
        } else {
            listener.onResults(info);
        }
    }
}
