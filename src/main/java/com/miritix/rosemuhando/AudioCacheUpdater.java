/*
 * Handles only the SET_DOWNLOADED action; any other intent ends without a broadcast. A map
 * registered with AudioCacheService is changed in place, so its status listener fires and memory
 * matches the file. Otherwise the map is read or created just for this write and then dropped. It
 * shares AudioCacheSaver's foreground notification and cancel pattern, with its own notification
 * id.
 */
package com.miritix.rosemuhando;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an audio cache file other than the one AudioCacheService has
 * selected, on a worker thread: the map comes from memory if registered, else from the file (a new
 * one if there is none), and is saved back. Ends in a SAVED broadcast that echoes KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT, or in ERROR, or in CANCELLED when the service is stopped first.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.miritix.rosemuhando.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 3;

    /**
     * volatile so that the worker thread sees the value onDestroy writes on the main thread.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * The service is started with startForegroundService, so it goes to the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.miritix.rosemuhando.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.miritix.rosemuhando.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.miritix.rosemuhando.extra.KEY");
        String path = intent.getStringExtra("com.miritix.rosemuhando.extra.PATH");
        // ERROR remains when loading a damaged file fails or when save throws.
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                // A missing file is not an error. The download is recorded in a new, empty map,
                // and save then creates the file from it.
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Checked after the map is obtained, so a stop during the read skips both the change
            // and the save.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // setStatus must come first because it is the only call that creates the entry;
                // setSaved and setFilePath ignore an unknown key. setFilePath may also delete a
                // file the entry had under another path.
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.setSaved(key, true);
                map.setFilePath(key, path);
                map.save(this, fileName);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miritix.rosemuhando.extra.KEY", key);
        // Only SAVED passes on the path and autoplay extras; ERROR and CANCELLED carry just KEY.
        // AUTOPLAY falls back to false, and AUTOPLAY_INTENT is null when the request had none.
        if (result.equals("SAVED")) {
            broadcast.putExtra("com.miritix.rosemuhando.extra.PATH", path);
            broadcast.putExtra("com.miritix.rosemuhando.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.miritix.rosemuhando.extra.AUTOPLAY", false));
            broadcast.putExtra("com.miritix.rosemuhando.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("com.miritix.rosemuhando.extra.AUTOPLAY_INTENT"));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
