/*
 * Persists a map that AudioCacheService already holds. It never reads the file, and when no map is
 * registered under the name it writes nothing and reports ERROR. Intents are handled one at a time
 * on IntentService's worker thread while the service stays in the foreground, with a
 * low-importance notification shared with AudioCacheUpdater. onDestroy sets the cancelled flag,
 * which is checked once, before the write.
 */
package com.miritix.rosemuhando;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map that AudioCacheService registered under a file's name to that file
 * in the app's private storage, on a worker thread. Ends in a SAVED or ERROR broadcast, or in
 * CANCELLED when the service is stopped first.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.miritix.rosemuhando.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = 2;

    /**
     * volatile so that the worker thread sees the value onDestroy writes on the main thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The service is started with startForegroundService, so it goes to the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start command, before the intent is queued. Repeated calls with the same
        // NOTIFICATION_ID update one notification instead of adding another.
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.miritix.rosemuhando.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // ERROR remains when no map is registered or when save throws.
        String result = "ERROR";
        // A stop that comes after this check no longer prevents the write.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miritix.rosemuhando.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * The notification of the cache's work in the foreground, on AudioCacheService's "audio_cache"
     * channel, which is made here if it does not exist yet.
     */
    static Notification notification(Service service) {
        // Notification channels exist only from API 26. On older versions the channel id given to
        // the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // Checking first means the channel is created only once, with the name read from
            // resources at that time.
            if (manager.getNotificationChannel("audio_cache") == null) {
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
        }
        // The notification has only a small icon and a category, with no title or text.
        return new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }
}
