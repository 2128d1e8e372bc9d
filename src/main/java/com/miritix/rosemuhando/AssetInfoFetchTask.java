/*
 * Feeds the metadata retriever a file descriptor that points into the app's packed assets,
 * together with the asset's offset and length, and hands the listener to MetadataRetrieverTask.
 */
package com.miritix.rosemuhando;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a track in the app's assets; the descriptor is closed afterwards.
 */
public class AssetInfoFetchTask extends MetadataRetrieverTask<AssetFileDescriptor> {

    public AssetInfoFetchTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws IOException {
        try {
            // The offset and length are needed because the descriptor refers to the whole package
            // file, not to the single asset.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            afd.close();
        }
    }
}
