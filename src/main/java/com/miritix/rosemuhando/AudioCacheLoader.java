/*
 * Runs one load per intent on IntentService's single worker thread, so loads queue and never
 * overlap. The only state shared with the main thread is the cancelled flag. onDestroy sets it,
 * and it is checked once, after the file is read and before the map is registered.
 */
package com.miritix.rosemuhando;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file from the app's private storage on a worker thread and registers its
 * map with AudioCacheService under the file's name. Ends in a LOADED, FILE_NOT_FOUND or ERROR
 * broadcast that echoes MERGE_AND_DELETE, or in CANCELLED when the service is stopped meanwhile.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.miritix.rosemuhando.AudioCacheLoader.broadcast.";

    /**
     * volatile so that the worker thread sees the value onDestroy writes on the main thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.miritix.rosemuhando.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName);
            // A stop during the read discards the loaded map instead of registering it.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miritix.rosemuhando.extra.FILENAME", fileName);
        // A CANCELLED broadcast carries only FILENAME. Other results pass on MERGE_AND_DELETE,
        // which is false when the request lacked it.
        if (!result.equals("CANCELLED")) {
            broadcast.putExtra("com.miritix.rosemuhando.extra.MERGE_AND_DELETE",
                    intent.getBooleanExtra("com.miritix.rosemuhando.extra.MERGE_AND_DELETE", false));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
