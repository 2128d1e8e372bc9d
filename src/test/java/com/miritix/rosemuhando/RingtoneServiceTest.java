package com.miritix.rosemuhando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneServiceTest {

    @Test
    public void aCopyThatFailsEndsInErrorAndSetsNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost host = new ServiceHost();
        List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.miritix.rosemuhando.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.miritix.rosemuhando.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra("com.miritix.rosemuhando.SetRingtoneService.AUDIO_ITEM", new AudioItem(AudioItem.SourceType.REMOTE, "http://127.0.0.1:" + closedPort + "/tone.wav", "Tone", ""))
                .putExtra("com.miritix.rosemuhando.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        host.run();
        assertEquals(List.of("com.miritix.rosemuhando.SetRingtoneService.ERROR"), received);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
