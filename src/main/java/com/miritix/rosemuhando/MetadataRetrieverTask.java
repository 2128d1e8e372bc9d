package com.miritix.rosemuhando;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's artist, album and year with MediaMetadataRetriever. A source that cannot be
 * read gives a TrackInfoListener null, and a Callback its error.
 */
abstract class MetadataRetrieverTask<Params> extends InfoTask<Params> {
    private final Callback callback;
    private final TrackInfoListener listener;
    private AudioItem source;
    private String errorMessage;

    MetadataRetrieverTask(Callback callback) {
        this.callback = callback;
        this.listener = null;
    }

    MetadataRetrieverTask(TrackInfoListener listener) {
        this.callback = null;
        this.listener = listener;
    }

    /**
     * Points the retriever at the source and returns the item the source stands for.
     */
    abstract AudioItem setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

    @SafeVarargs
    @Override
    protected final Object doInBackground(Params... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source = setDataSource(retriever, sources[0]);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (IOException | RuntimeException e) {
            errorMessage = e.getMessage();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                errorMessage = e.getMessage();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        TrackInfo info = (TrackInfo) result;
        if (listener != null) {
            listener.onTrackInfo(info);
        } else if (info != null) {
            source.artist = info.artist;
            source.album = info.album;
            source.year = info.year;
            callback.onComplete(source, ShoutcastInfo.empty(), null, null, null, null, null, null, null);
        } else {
            callback.onError(source, errorMessage, null, null, null);
        }
    }
}
