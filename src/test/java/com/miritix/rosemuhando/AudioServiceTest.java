/*
 * Checks AudioService's playback rules under Robolectric: moving on at the end of a track by
 * repeat and shuffle mode, receiving a refreshed feed after its screen has stopped, reporting a
 * source that fails, and loading a playlist it does not hold before playing. ShadowMediaPlayer
 * simulates the media, and the service is driven through ServiceHost with intents and looper time.
 */
package com.miritix.rosemuhando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * The player's own rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private AudioService service;

    @Before
    public void setUp() {
        // Every source reports a duration of 1000 ms, so a track ends after one simulated second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        host = new ServiceHost();
        service = host.service(AudioService.class);
    }

    private static Playlist playlist() {
        Application app = RuntimeEnvironment.getApplication();
        // Builds the test playlist from string-array resources; the tests below play it by indexes
        // 0 to 2.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio544520_track_files,
                R.array.Audio544520_track_titles, R.array.Audio544520_track_descriptions, R.array.Audio544520_track_types);
        expander.name = "Audio544520/playlist_984975_861315_544520";
        return expander.build();
    }

    private void play(int index) {
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra("com.miritix.rosemuhando.extra.TRACK_INDEX", index));
        host.run();
    }

    private void endTrack() {
        // Idling for 1100 ms goes past the 1000 ms duration so that completion fires, then the
        // host handles whatever the service posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        host.run();
    }

    @Test
    public void theEndOfATrackAdvancesByRepeatAndShuffle() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        // With no repeat mode, the end of the last track stops playback.
        play(2);
        endTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // ONE_TRACK replays the same index, while ALL_TRACKS wraps from the last track back to 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        endTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        endTrack();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        // With shuffle on, three track ends in a row visit three different indexes and playback
        // keeps going.
        for (int i = 0; i < 3; i++) {
            played.add(playlist.getCurrentIndex());
            endTrack();
        }
        assertEquals(3, played.size());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void aFeedThatArrivesAfterTheScreenWasLeftReachesThePlayer() throws Exception {
        Activity screen = Screens.open(host, "Audio544524");
        Screens.row(screen, 0).performClick();
        host.run();
        // The feed server holds its response until held is counted down, so the refresh is still
        // running when the screen stops.
        try (FeedServer server = new FeedServer(8765)) {
            server.serve("/feed.xml", 200, FeedServer.feed("Tone Talk", "http://127.0.0.1:8765/1.wav"));
            server.held = new CountDownLatch(1);
            shadowOf(screen).clickMenuItem(R.id.refresh);
            host.start();
            // Waits until the manager is busy and then stops the screen before the feed arrives.
            host.runUntil(() -> Audio544524_PlaylistManager.isSavingOrExpanding(app));
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
            server.held.countDown();
            host.idle(host.service(Audio544524_PlaylistManager.class));
            host.run();
        }
        // Once the held feed has been delivered, the next track end moves the player to index 2
        // and keeps it playing, which shows the update reached the player.
        endTrack();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void aSourceThatFailsIsReportedAsAnError() {
        // Makes setting this url as the data source throw, which the service must report as
        // "title: message" before it stops.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/tone.wav"), new IOException("gone"));
        final String[] error = new String[1];
        IntentFilter filter = new IntentFilter("com.miritix.rosemuhando.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                error[0] = intent.getStringExtra("com.miritix.rosemuhando.extra.ERROR_MESSAGE");
            }
        }, filter);
        service.setPlaylist(playlist());
        play(1);
        assertEquals("Downloaded Tone: gone", error[0]);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void playForAPlaylistItDoesNotHoldLoadsItFirst() throws IOException {
        Playlist playlist = playlist();
        // Saves the playlist to a file and gives the service a PendingIntent that loads it,
        // together with a playlist id the service does not hold.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio544520_playlist.json");
        Intent load = Audio544520_PlaylistManager.createLoadIntent(app, "Audio544520_playlist.json");
        app.startService(new Intent("com.miritix.rosemuhando.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.miritix.rosemuhando.extra.TRACK_INDEX", 1)
                .putExtra("com.miritix.rosemuhando.extra.PLAYLIST_ID", playlist.id)
                .putExtra("com.miritix.rosemuhando.extra.PLAYLIST_MANAGER_PREFIX", Audio544520_PlaylistManager.getActionPrefix())
                .putExtra("com.miritix.rosemuhando.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        host.run();
        // The service loaded the playlist through that intent and then played track 1.
        assertTrue(service.getPlaylist().isSamePlaylist(playlist));
        assertEquals("Downloaded Tone", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }
}
