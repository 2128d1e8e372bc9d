/*
 * Reads the artist, album and year tags of one source in doInBackground and hands the resulting
 * TrackInfo, or null, to the listener through onPostExecute. Subclasses only decide how the
 * retriever is pointed at their kind of source.
 */
package com.miritix.rosemuhando;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's artist, album and year with MediaMetadataRetriever. A source that cannot be
 * read gives the listener null.
 */
abstract class MetadataRetrieverTask<Params> extends InfoTask<Params> {
    private final TrackInfoListener listener;

    MetadataRetrieverTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Points the retriever at the source.
     */
    abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

    @SafeVarargs
    @Override
    protected final Object doInBackground(Params... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first source is read. With no sources, the index fails with a
            // RuntimeException, which the catch below turns into a null result.
            setDataSource(retriever, sources[0]);
            TrackInfo info = new TrackInfo();
            // extractMetadata gives null for a tag the source lacks, so any of the three fields
            // may be null.
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                // This runs on success and failure alike, so the retriever is released whatever
                // setDataSource or the extraction did.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast of a null result is null, so an unreadable source reaches the listener as null.
        listener.onTrackInfo((TrackInfo) result);
    }
}
