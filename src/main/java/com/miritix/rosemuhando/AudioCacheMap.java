/*
 * Keeps one CacheItem per URL key for one cache file, holding its state, saved flag, file path and
 * playback progress. It stores them as a JSON object with an "items" array of one object per
 * entry. Callers only get copies of entries, through getItem. Status changes are reported to
 * statusListener, and a file dropped by setFilePath is deleted and reported to deleteListener.
 */
package com.miritix.rosemuhando;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The entries of one audio cache file, by URL. The saver and the updater read a map on their
 * worker threads while the service changes it, so every access to the entries holds the map's
 * lock; the listeners are called outside it.
 */
public class AudioCacheMap {

    /**
     * Called after setFilePath has tried to remove a replaced file. success is the result of
     * File.delete, and path is the old path.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public PlaylistHolder.StatusListener statusListener;

    /**
     * Keyed by the URL, which is also each item's key field; load and mergeFrom put items under
     * item.key.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a map that save wrote to the app's private storage. A missing file throws
     * FileNotFoundException, a damaged one IOException.
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole file is read into memory first, because JSONObject parses from a complete
            // string.
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            // Text that is not JSON, or that has no "items" array, throws JSONException, which is
            // rethrown below as IOException.
            JSONArray entries = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            // The loaded map starts with no delete listener and no status listener.
            AudioCacheMap map = new AudioCacheMap(null);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = new CacheItem(entry.getString("key"));
                // valueOf throws IllegalArgumentException for a state name the enum lacks, and
                // that is also reported as IOException.
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.saved = entry.getBoolean("saved");
                // save leaves out filePath when it is null, since JSONObject.put drops a null
                // value, so it is read with optString and a null default.
                item.filePath = entry.optString("filePath", null);
                item.progress = entry.getInt("progress");
                // If a key appears twice in the file, the later entry wins.
                map.items.put(item.key, item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(fileName + " is not an audio cache file", e);
        }
    }

    /**
     * Writes the map to the app's private storage.
     */
    public void save(Context context, String fileName) throws IOException {
        JSONArray entries = new JSONArray();
        try {
            // Only building the JSON holds the lock; the file write below runs without it, so
            // other threads can use the map during the I/O.
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    entries.put(new JSONObject().put("key", item.key).put("state", item.state.name()).put("saved", item.saved)
                            .put("filePath", item.filePath).put("progress", item.progress));
                }
            }
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(new JSONObject().put("items", entries).toString().getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            throw new IOException("Unable to write the audio cache", e);
        }
    }

    /**
     * Copies the other map's entries into this one, over entries of the same URL, keeping their
     * status, e.g. that of running downloads.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under other's lock and inserted under this one, so the two locks are
        // never held together and two maps merging into each other cannot deadlock.
        List<CacheItem> copies = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                copies.add(copy(item));
            }
        }
        List<CacheItem> changed = new ArrayList<>();
        synchronized (this) {
            for (CacheItem item : copies) {
                CacheItem old = items.put(item.key, item);
                // Only new URLs and changed states are reported. For example, an entry DOWNLOADED
                // in both maps is replaced silently even if its path or progress differ.
                if (old == null || old.state != item.state) {
                    changed.add(item);
                }
            }
        }
        for (CacheItem item : changed) {
            statusChanged(item.key, item.state);
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the URL's file is kept in the cache.
     */
    public synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    /**
     * Sets the URL's status, adding an entry for a new URL.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        CacheItem.CacheState old = null;
        synchronized (this) {
            CacheItem item = items.get(key);
            // For a new URL, old stays null, so the entry's first status is always reported.
            if (item == null) {
                item = new CacheItem(key);
                items.put(key, item);
            } else {
                old = item.state;
            }
            item.state = state;
        }
        // Setting the same status again reports nothing.
        if (old != state) {
            statusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        // A URL without an entry reads as NONE, and no entry is added.
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    /**
     * Does nothing for a URL without an entry. Only setStatus creates entries, so
     * AudioCacheUpdater calls it first.
     */
    public synchronized void setSaved(String key, boolean saved) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.saved = saved;
        }
    }

    /**
     * Sets the playback position in milliseconds.
     */
    public synchronized void setProgress(String key, int progress) {
        // Like setSaved, this ignores a URL that has no entry.
        CacheItem item = items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item == null ? null : item.filePath;
    }

    /**
     * Sets where the URL's file is. A file the entry had under another path is deleted, and
     * deleteListener told.
     */
    public void setFilePath(String key, String path) {
        String oldPath;
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item == null) {
                return;
            }
            oldPath = item.filePath;
            item.filePath = path;
        }
        // No file is deleted and deleteListener is not called when there was no old path, when the
        // path is unchanged, or when the old file is already gone.
        if (oldPath != null && !oldPath.equals(path) && new File(oldPath).exists()) {
            boolean deleted = new File(oldPath).delete();
            // The field is read once into a local, so the null check and the call use the same
            // listener even if another thread changes the field.
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(key, oldPath, deleted);
            }
        }
    }

    /**
     * A new path in the directory for each download, so that a download never finds the file of
     * an earlier one; setFilePath deletes that one.
     */
    public String createFilePath(String url) {
        return new File(getDirectory(), UUID.randomUUID().toString()).getAbsolutePath();
    }

    /**
     * The directory of downloaded audio, the app's folder on external storage.
     */
    public String getDirectory() {
        // Built from the external storage root plus the app's folder; this method does not create
        // the directory.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.miritix.rosemuhando/files/audio_cache").getAbsolutePath();
    }

    /**
     * A copy of the URL's entry, or CacheItem.empty() for a URL the map does not have.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Returning a copy means the caller's changes never reach the map, and later map changes
        // never reach the caller.
        return item == null ? CacheItem.empty() : copy(item);
    }

    /**
     * Copies every field. A new CacheItem field must be added here as well as in load and save.
     */
    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem(item.key);
        copy.state = item.state;
        copy.saved = item.saved;
        copy.filePath = item.filePath;
        copy.progress = item.progress;
        return copy;
    }

    private void statusChanged(String key, CacheItem.CacheState state) {
        PlaylistHolder.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }
}
