/*
 * Declares what a playlist's audio cache offers its users: looking up cached files and items by
 * url, deleting them, setting an item's state, and starting or cancelling downloads.
 * StatusListener is told of each item's state change.
 */
package com.miritix.rosemuhando;

import android.app.PendingIntent;

/**
 * Holds the audio cache of the tracks of the current playlist.
 */
public interface PlaylistHolder {

    interface StatusListener {
        void onStatusChanged(String itemPath, CacheItem.CacheState status);
    }

    void setCurrentFile(String fileName);

    void loadFile(String fileName);

    boolean isInCache(String url);

    String getFilePath(String url);

    CacheItem getItem(String url);

    boolean hasItem(String url);

    boolean delete(String url);

    void setItemStatus(String url, CacheItem.CacheState status);

    boolean download(String url, boolean autoOverwrite, boolean autoplayWhenDone, PendingIntent doAfterDownloaded);

    void cancelDownload(String url);
}
