/*
 * Reads a remote file's metadata with MediaMetadataRetriever on the task's background thread. Any
 * RuntimeException from setDataSource or read becomes fail with the exception's text. The finally
 * block releases the retriever whether reading succeeds or fails.
 */
package com.mivorio.dev883951.app1030207;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a remote file, given as its URL.
 */
final class StreamMetadataTask extends MetadataTask<String> {

    StreamMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            return fail(e.toString());
        } finally {
            release(retriever);
        }
    }
}
