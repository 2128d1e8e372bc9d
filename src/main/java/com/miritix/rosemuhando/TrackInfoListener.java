/*
 * The callback through which a metadata task hands back its result.
 */
package com.miritix.rosemuhando;

/**
 * Receives a track's metadata, or null when it could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
