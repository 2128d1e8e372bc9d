/*
 * The cache's record of one track, keyed by its URL: a state, whether the downloaded file is kept,
 * the file's path and a playback position. A shared empty entry stands for URLs the cache does not
 * know.
 */
package com.miritix.rosemuhando;

/**
 * One entry of the audio cache: a track's URL and what the cache knows about it.
 */
public class CacheItem {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * empty() always returns this one instance, so callers can compare with it by identity.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    /** The track's URL. */
    public final String key;
    public CacheState state = CacheState.NONE;
    /** True while the downloaded file is kept in the cache. */
    public boolean saved;
    /** Where the downloaded file is, or null. */
    public String filePath;
    /** The playback position in milliseconds. */
    public int progress;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * The entry that stands for a URL the cache does not know.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
