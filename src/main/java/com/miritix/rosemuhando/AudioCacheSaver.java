package com.miritix.rosemuhando;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Filled by the cache issue.)
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
