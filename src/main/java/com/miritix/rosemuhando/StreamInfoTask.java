/*
 * Feeds a web url to a MediaMetadataRetriever; the base task does the reading and reports the
 * result to the listener.
 */
package com.miritix.rosemuhando;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a track on the web.
 */
public class StreamInfoTask extends MetadataRetrieverTask<String> {

    public StreamInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // Passes an empty header map, so the request carries no extra headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
