/*
 * Reads an asset's media metadata on the background thread and always releases both the retriever
 * and the descriptor in the finally block, whether reading succeeds or throws.
 */
package com.mivorio.dev883951.app1030207;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset, given as its AssetFileDescriptor, which the task closes.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select this asset's range within the descriptor's underlying
            // file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            // A runtime error from the retriever is turned into a failure result instead of
            // escaping the task.
            return fail(e.toString());
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
