/*
 * Drives each screen's PlaylistManager service with intents and records what it broadcasts,
 * running every test once per screen. The manager class and its action prefix are found by
 * reflection from the screen name. Requests are sent as prefix + "action." + name with extras
 * under EXTRA. Each broadcast is logged as its short action name followed by its STATUS extra, if
 * present. host.run after every request makes the log complete before it is checked.
 */
package com.miritix.rosemuhando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The rules of each screen's playlist manager, through its intents and broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.miritix.rosemuhando.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";
    /**
     * One day in milliseconds, used as the load's maximum age.
     */
    private static final long DAY = 86400000L;

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private ServiceHost host;
    private Class<?> manager;
    private String prefix;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Screens.names();
    }

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost();
        // getActionPrefix is static, hence invoke with a null target.
        manager = Class.forName("com.miritix.rosemuhando." + screen + "_PlaylistManager");
        prefix = (String) manager.getMethod("getActionPrefix").invoke(null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Example: prefix + "broadcast.PLAYLIST_NOT_LOADED" with STATUS NOT_FOUND is
                // logged as "PLAYLIST_NOT_LOADED NOT_FOUND".
                received.add(intent.getAction().substring(prefix.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private void send(String action, Intent extras) {
        app.startService(new Intent(prefix + "action." + action, null, app, manager).putExtras(extras));
        host.run();
    }

    private void load(long maxAge) {
        send("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private void expand() throws Exception {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.name = screen + "/test";
        // Every static set method taking one Playlist is handed a fresh playlist named screen +
        // "/test" before the expansion is asked for.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().startsWith("set") && Arrays.equals(method.getParameterTypes(), new Class<?>[]{Playlist.class})) {
                method.invoke(null, template.build());
            }
        }
        // The Audio544520 arrays are used for every screen, and saving after expanding is asked
        // for, so one EXPAND yields both PLAYLIST_EXPANDED and PLAYLIST_SAVED.
        send("EXPAND", new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio544520_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio544520_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio544520_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio544520_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /**
     * Moves the save time in the file's header.
     */
    private void saveTimeAgo(long ago) throws Exception {
        JSONObject file = new JSONObject(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8"));
        // savedAt is in milliseconds since the epoch; a negative ago puts it in the future.
        file.getJSONObject("header").put("savedAt", System.currentTimeMillis() - ago);
        try (OutputStream out = app.openFileOutput(FILE, 0)) {
            out.write(file.toString().getBytes("UTF-8"));
        }
    }

    @Test
    public void expandingSavesAndALoadDependsOnTheFilesAge() throws Exception {
        // Trace: with no file yet the load gives NOT_FOUND, and expanding saves one. A fresh file
        // loads. A file one day and one hour old is STALE under a one-day limit, but it loads with
        // a limit of 0. A save time one hour in the future is STALE too.
        load(DAY);
        expand();
        load(DAY);
        saveTimeAgo(DAY + 3600000L);
        load(DAY);
        load(0);
        saveTimeAgo(-3600000L);
        load(DAY);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED",
                "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE"), received);
    }

    @Test
    public void theExpandedPlaylistReachesThePlayerHoldingIt() throws Exception {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.name = screen + "/test";
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(template.build());
        expand();
        // The player already holds a playlist with the same name, and after the expansion it holds
        // the three expanded tracks.
        assertEquals(3, player.getPlaylist().size());
    }

    @Test
    public void anUnreadableFileIsAnErrorAndACancelStopsLoadsAndExpansions() throws Exception {
        // Text that is not JSON and a JSON object without the expected content both fail to load
        // with ERROR_LOADING.
        for (String content : new String[]{"not json", "{}"}) {
            try (OutputStream out = app.openFileOutput(FILE, 0)) {
                out.write(content.getBytes("UTF-8"));
            }
            load(DAY);
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_NOT_LOADED ERROR_LOADING"), received);
        // After CANCEL, the next load and the next expansion each end in an ERROR broadcast, and
        // the saved file is left in place.
        send("CANCEL", new Intent());
        load(DAY);
        expand();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), received.subList(2, received.size()));
        assertTrue(app.getFileStreamPath(FILE).exists());
    }
}
