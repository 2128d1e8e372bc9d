package com.miritix.rosemuhando;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Filled by the cache issue.)
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
