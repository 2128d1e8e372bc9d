package com.miritix.rosemuhando;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Filled by the cache issue.)
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
