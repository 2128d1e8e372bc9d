package com.miritix.rosemuhando;

/**
 * The entries of one audio cache file, by URL. (Filled by the cache issue.)
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public PlaylistHolder.StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void mergeFrom(AudioCacheMap other) {
    }

    public boolean hasItem(String key) {
        return false;
    }

    public boolean isInCache(String key) {
        return false;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
    }

    public CacheItem.CacheState getStatus(String key) {
        return CacheItem.CacheState.NONE;
    }

    public void setSaved(String key, boolean saved) {
    }

    public void setProgress(String key, int progress) {
    }

    public String getFilePath(String key) {
        return null;
    }

    public void setFilePath(String key, String path) {
    }

    public String createFilePath(String key) {
        return null;
    }

    public String getDirectory() {
        return null;
    }

    public CacheItem getItem(String key) {
        return CacheItem.empty();
    }
}
