/*
 * Runs one request per intent on the IntentService worker thread. It reads the track, its assets
 * folder and the sound type from the extras, copies the audio into shared storage through copy and
 * write, registers it with the media store and makes that entry the default sound of the type.
 * Whatever happens, a local broadcast with the DEFAULT category reports RINGTONE_SET or ERROR, so
 * a receiver must match both the action and that category.
 */
package com.miritix.rosemuhando;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: the track is copied to the
 * public folder of that kind of sound, added to the media store and made the default. The work
 * runs on a worker thread and ends in a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes the extra names and both broadcast actions.
     */
    private static final String PREFIX = "com.miritix.rosemuhando.SetRingtoneService.";
    /**
     * Applied to both connecting and reading when the track is fetched from the web; 15000 ms is
     * 15 seconds.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * The item comes with its playlist's assets folder and a RingtoneManager type: 1 ringtone,
     * 2 notification sound, 4 alarm sound.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Falls back to a ringtone when the type extra is absent.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and is switched only after the default has been set, so any exception on
        // the way sends the ERROR broadcast.
        String result = PREFIX + "ERROR";
        try {
            Uri uri = copy(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = PREFIX + "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Maps the RingtoneManager type to the public directory of that kind of sound; any other type
     * throws, which onHandleIntent turns into ERROR.
     */
    private static String publicFolder(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Copies an asset from the folder, or downloads a file from the web, into the public folder of
     * the sound type under the name its uri ends with, and returns its media store entry. From
     * Android 10 on the media store writes the file; a failed copy leaves nothing behind.
     */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of the three flags is true, matching the requested type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        // From API 29 the file is placed by DISPLAY_NAME and RELATIVE_PATH and written through the
        // content resolver, with no direct file access.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, publicFolder(type) + "/");
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = resolver.openOutputStream(uri)) {
                write(item, folder, out);
            } catch (IOException | RuntimeException e) {
                // Removes the half-created entry so that a failed write leaves no media store row
                // behind, then rethrows.
                resolver.delete(uri, null, null);
                throw e;
            }
            return uri;
        }
        // Before API 29 the file is written directly into the public directory and then registered
        // by its DATA path.
        File directory = Environment.getExternalStoragePublicDirectory(publicFolder(type));
        // Creates the directory only when it is missing; a failing mkdirs is reported as an
        // IOException.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create " + directory);
        }
        File file = new File(directory, name);
        try (OutputStream out = new FileOutputStream(file)) {
            write(item, folder, out);
        } catch (IOException e) {
            // A failed write removes the partial file before rethrowing.
            file.delete();
            throw e;
        }
        // DATA tells the media store where the file lies, and the content uri to insert into is
        // chosen from that same path.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        // A null insert result would leave no uri to set as the default, so it is turned into an
        // error.
        if (uri == null) {
            throw new IOException("The media store refused " + file);
        }
        return uri;
    }

    /**
     * Writes the track: an asset from the playlist's folder, or a file downloaded from the web.
     */
    private void write(AudioItem item, String folder, OutputStream out) throws IOException {
        HttpURLConnection connection = null;
        InputStream in;
        // Assets are opened from the APK under the playlist's folder; anything else is treated as
        // a web url.
        if (item.isAsset()) {
            in = getAssets().open(item.assetPath(folder));
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // The timeouts keep a stalled server from blocking the worker thread indefinitely.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            in = connection.getInputStream();
        }
        // Closes the input whichever source it came from, then disconnects the HTTP connection if
        // one was opened.
        try (InputStream source = in) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream; the caller
            // closes out.
            for (int n = source.read(buffer); n != -1; n = source.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
