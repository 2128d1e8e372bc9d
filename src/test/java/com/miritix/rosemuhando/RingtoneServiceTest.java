/*
 * Drives SetRingtoneService to set an alarm sound through the app's started-service path, and
 * checks two failures. A failing copy and a refused media entry must each end in one error
 * broadcast and leave the alarm setting as it was. setUp builds a fresh ServiceHost and registers
 * a local receiver that records the action of every result broadcast, in order, into received.
 * setAlarm starts the service with the item and the alarm type, then has the host run it to the
 * end, so each test can assert as soon as setAlarm returns.
 */
package com.miritix.rosemuhando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in setUp. Comparing it with a one-element list proves that exactly
     * one broadcast arrived, that it was the error, and that no ringtone-set broadcast came before
     * or after it.
     */
    private final List<String> received = new ArrayList<>();
    private ServiceHost host;

    @Before
    public void setUp() {
        // The host is created before the receiver is registered. Its constructor replaces the
        // LocalBroadcastManager singleton, so a receiver registered earlier would sit on the
        // discarded instance.
        host = new ServiceHost();
        IntentFilter filter = new IntentFilter("com.miritix.rosemuhando.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.miritix.rosemuhando.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
    }

    private void setAlarm(AudioItem item) {
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra("com.miritix.rosemuhando.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.miritix.rosemuhando.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        // Under Robolectric the startService call above is only recorded. run hands the intent to
        // the real service and waits for its worker, so the broadcasts have been sent by the time
        // setAlarm returns.
        host.run();
    }

    @Test
    public void aCopyThatFailsEndsInErrorAndSetsNothing() throws Exception {
        int closedPort;
        // Binding port 0 lets the system pick a free port. Closing the socket at the end of the
        // try leaves a port with no listener, so the remote download gets its connection refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        setAlarm(new AudioItem(AudioItem.SourceType.REMOTE, "http://127.0.0.1:" + closedPort + "/tone.wav", "Tone", ""));
        assertEquals(List.of("com.miritix.rosemuhando.SetRingtoneService.ERROR"), received);
        // With the copy failed, the alarm default is still unset, so the lookup stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void anEntryTheMediaStoreRefusesBeforeAndroid10EndsInErrorAndKeepsTheDefault() {
        // Sets the reported SDK level to 28, below Android 10, which is the case this test is
        // named for.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // Registers a provider for the media authority whose query and insert both return null and
        // whose delete and update change no rows. Any entry the service tries to add to the media
        // store is therefore refused.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                return null;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] selectionArgs) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return 0;
            }
        });
        // Presets the alarm setting to an existing media URI. The last assertion checks that the
        // refused entry leaves this exact string in place.
        Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, "content://media/internal/audio/media/7");
        setAlarm(new AudioItem(AudioItem.SourceType.ASSET, "tone.wav", "Tone", ""));
        assertEquals(List.of("com.miritix.rosemuhando.SetRingtoneService.ERROR"), received);
        assertEquals("content://media/internal/audio/media/7", Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }
}
