/*
 * Checks the screen whose track list holds a podcast feed, and the expander that turns a feed into
 * playlist items, using FeedServer for the feeds. Screens are opened through open, which also runs
 * the host, so the load or expansion the screen starts has finished before the titles are read.
 * titles then reads the rows straight from the list's adapter. The last two tests call
 * Playlist.PlaylistExpander directly, with no screen.
 */
package com.miritix.rosemuhando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The expandable screen and the podcast feeds it is expanded from.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the titles in adapter order, so the expected strings show the rows exactly as listed.
     */
    private static String[] titles(Audio544524 screen) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        String[] titles = new String[adapter.getItemCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = adapter.getItem(i).title;
        }
        return titles;
    }

    private static Audio544524 open(ServiceHost host) {
        // setup drives the activity through its start lifecycle before the host runs.
        Audio544524 screen = Robolectric.buildActivity(Audio544524.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        host.run();
        return screen;
    }

    @Test
    public void theScreenOpensOnItsExpandedFeedLoadsItAgainAndRefreshes() throws Exception {
        ServiceHost host = new ServiceHost();
        // The port the example feed of the screen's arrays names.
        try (FeedServer server = new FeedServer(8765)) {
            server.serve("/feed.xml", 200, FeedServer.feed("Tone Talk", "http://127.0.0.1:8765/1.wav", "http://127.0.0.1:8765/2.wav"));
            // The feed's two episodes take the feed's place ahead of the screen's two other rows,
            // giving four titles.
            assertEquals("[Episode 1, Episode 2, Podcast Tone, Podcast Radio]", java.util.Arrays.toString(titles(open(host))));
            // The expanded list has also been saved, which the second opening below relies on.
            assertEquals(PlaylistStatus.SAVED, Audio544524_PlaylistManager.readStatus(app));
        }

        // No server runs from here on, so the second opening can only show the four titles by
        // loading the saved file; the repeat mode put in the preferences must also reach the
        // player.
        app.getSharedPreferences("com.miritix.rosemuhando.AudioActivity", 0).edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Audio544524 screen = open(host);
        assertEquals("[Episode 1, Episode 2, Podcast Tone, Podcast Radio]", java.util.Arrays.toString(titles(screen)));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());

        try (FeedServer server = new FeedServer(8765)) {
            server.serve("/feed.xml", 200, FeedServer.feed("Tone Talk", "http://127.0.0.1:8765/1.wav", "http://127.0.0.1:8765/2.wav", "http://127.0.0.1:8765/3.wav"));
            MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
            // The refresh item's action view stays expanded while the feed is fetched again and
            // collapses once the host has run; three episodes plus the two other rows give five.
            shadowOf(screen).clickMenuItem(R.id.refresh);
            assertTrue(refresh.isActionViewExpanded());
            host.run();
            assertFalse(refresh.isActionViewExpanded());
            assertEquals(5, titles(screen).length);
        }
    }

    @Test
    public void aShuffleKeptInThePreferencesPlaysADrawnOrder() throws Exception {
        // Every track reports 1000 ms and prepares at once, so idling 1100 ms below ends one track
        // per step.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        app.getSharedPreferences("com.miritix.rosemuhando.AudioActivity", 0).edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        ServiceHost host = new ServiceHost();
        // Ten episodes plus the screen's two other rows make 12 tracks, which the played indexes
        // must all cover.
        String[] episodes = new String[10];
        for (int i = 0; i < episodes.length; i++) {
            episodes[i] = "http://127.0.0.1:8765/" + i + ".wav";
        }
        Audio544524 screen;
        try (FeedServer server = new FeedServer(8765)) {
            server.serve("/feed.xml", 200, FeedServer.feed("Tone Talk", episodes));
            screen = open(host);
        }
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.play).performClick();
        host.run();
        AudioService service = host.service(AudioService.class);
        List<Integer> played = new ArrayList<>();
        // Records the current index once per track until the player stops.
        while (service.isPlaying()) {
            played.add(service.getPlaylist().getCurrentIndex());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            host.run();
        }
        // Sorting the distinct indexes gives list order; a played sequence equal to it would mean
        // the shuffle kept the listed order.
        List<Integer> listOrder = new ArrayList<>(new TreeSet<>(played));
        assertEquals(12, listOrder.size());
        assertNotEquals(listOrder, played);
    }

    @Test
    public void expandingReadsTheChannelAndReplacesTheFeedWithItsItems() throws Exception {
        try (FeedServer server = new FeedServer(0)) {
            server.serve("/feed.xml", 200, FeedServer.feed("Tone Talk", "http://127.0.0.1/1.wav", "http://127.0.0.1/2.wav"));
            // The asset row stays as it is and the podcast row is replaced by its two episodes: 1
            // + 2 = 3 items, with the episodes at indexes 1 and 2.
            Playlist playlist = new Playlist.PlaylistExpander("Audio544524/p", null).expand(
                    new String[]{"tone.wav", server.url("/feed.xml")}, new String[]{"Tone", "Feed"},
                    new String[]{"A tone", "The feed"}, new String[]{"asset", "podcast"}).build();
            assertEquals(3, playlist.size());
            assertEquals("Tone", playlist.getItem(0).title);
            assertTrue(playlist.getItem(0).isAsset());
            assertEquals("Episode 2", playlist.getItem(2).title);
            assertEquals("Part 2", playlist.getItem(2).description);
            assertEquals("http://127.0.0.1/2.wav", playlist.getItem(2).uri);
            assertTrue(playlist.getItem(2).isCacheable());
            // The playlist's own fields come from the feed's channel, not from the titles and
            // descriptions passed in.
            assertEquals("Tone Talk", playlist.title);
            assertEquals("About Tone Talk", playlist.description);
            assertEquals("en", playlist.languageTag);
            assertEquals("Nobody", playlist.copyright);
            assertEquals("Mon, 14 Dec 2026 10:00:00 GMT", playlist.lastUpdated);
            assertEquals("http://127.0.0.1/cover.png", playlist.artwork);
        }
    }

    @Test
    public void aFeedThatFailsFailsTheExpansion() throws Exception {
        try (FeedServer server = new FeedServer(0)) {
            server.serve("/feed.xml", 500, "down");
            server.serve("/page.html", 200, "<html><body>not a feed</body>");
            // A server error, a page that is not RSS and a 404 each make build return null; the
            // path is the assertion message, so a failure names the case.
            for (String path : new String[]{"/feed.xml", "/page.html", "/missing.xml"}) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio544524/p", null);
                assertNull(path, expander.expand(new String[]{server.url(path)}, new String[]{"Feed"}, new String[]{""}, new String[]{"podcast"}).build());
            }
        }
    }
}
