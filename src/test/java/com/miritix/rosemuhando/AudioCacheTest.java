/*
 * Drives AudioCacheService and FileDownloader under Robolectric against a local HTTP server,
 * checking files on disk, cache item states and the local broadcasts the services send. setUp
 * starts the server, registers a receiver that records every action in RECORDED and gets the
 * service through ServiceHost. Each test starts intents with app.startService, lets the host run
 * them and looks up the results with received. tearDown destroys the service, releases any held
 * response and stops the server.
 */
package com.miritix.rosemuhando;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefixes of the extra names and of the broadcast actions sent by the cache service, the
     * downloader, the cache loader and the cache updater.
     */
    private static final String EXTRA = "com.miritix.rosemuhando.extra.";
    private static final String CACHE = "com.miritix.rosemuhando.AudioCache.broadcast.";
    private static final String DOWNLOADER = "com.miritix.rosemuhando.FileDownloader.broadcast.";
    private static final String LOADER = "com.miritix.rosemuhando.AudioCacheLoader.broadcast.";
    private static final String UPDATER = "com.miritix.rosemuhando.AudioCacheUpdater.broadcast.";
    private static final String PLAY = "com.miritix.rosemuhando.test.PLAY";
    /**
     * Only these actions are recorded; the receiver ignores every other broadcast.
     */
    private static final String[] RECORDED = {CACHE + "DOWNLOADED", CACHE + "SAVED", CACHE + "DELETED", CACHE + "ERROR",
            DOWNLOADER + "CANCELLED", DOWNLOADER + "ERROR", LOADER + "LOADED", LOADER + "FILE_NOT_FOUND", LOADER + "ERROR",
            UPDATER + "SAVED"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A 3000-byte payload whose bytes run 0, 1, …, 255, 0, …, so a truncated or shifted copy fails
     * assertArrayEquals.
     */
    private final byte[] song = new byte[3000];
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps every matching broadcast in arrival order; received returns the first match.
            broadcasts.add(intent);
        }
    };
    /** Lets the server send the rest of /slow.mp3. */
    private final CountDownLatch resume = new CountDownLatch(1);
    /**
     * Written on the server's thread and read on the test thread, hence volatile; it holds the
     * Accept header of the latest request.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < song.length; i++) {
            song[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            // The broken path answers 500 with no body, shown by the length of -1.
            if (path.equals("/broken.mp3")) {
                exchange.sendResponseHeaders(500, -1);
            } else {
                // page.mp3 is served as HTML so that the downloader's refused-type check can
                // trigger; every other path claims audio/mpeg.
                exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
                exchange.sendResponseHeaders(200, song.length);
                OutputStream body = exchange.getResponseBody();
                // slow.mp3 sends the first 1000 bytes and then blocks this server thread until
                // resume is counted down, which keeps the transfer open.
                if (path.equals("/slow.mp3")) {
                    body.write(song, 0, 1000);
                    body.flush();
                    try {
                        resume.await();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                    body.write(song, 1000, song.length - 1000);
                } else {
                    body.write(song);
                }
            }
            exchange.close();
        });
        server.start();
        host = new ServiceHost();
        IntentFilter filter = new IntentFilter();
        for (String action : RECORDED) {
            filter.addAction(action);
        }
        // The services' broadcasts carry the DEFAULT category, and an intent with a category
        // matches only a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        service.onDestroy();
        // Releases a slow.mp3 handler that may still be blocked, so its server thread can finish
        // before the server stops.
        resume.countDown();
        server.stop(0);
    }

    @Test
    public void downloadIsCachedThenSavedAndLoadedAgain() throws IOException {
        String url = url("/song.mp3");
        // Autoplay asks the service to send the PLAY PendingIntent once the file is in place; that
        // broadcast is checked through the shadow app below.
        app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent(PLAY), 0)));
        host.run();

        // The DOWNLOADED broadcast names the written file in TO_PATH, which must hold the exact
        // payload inside the cache's directory.
        String path = received(CACHE + "DOWNLOADED", url).getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertEquals(service.cache.getDirectory(), new File(path).getParent());
        // The request asked for audio of any kind.
        assertEquals("audio/*", acceptHeader);
        assertTrue(service.isInCache(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> PLAY.equals(intent.getAction())));
        // Once the download is done, the service must have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Saving and then loading under the same file name gives a second map, distinct from the
        // live one, that still knows the url and its path.
        app.startService(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved_cache.dat"));
        host.run();
        assertNotNull(received(CACHE + "SAVED", null));
        app.startService(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved_cache.dat"));
        host.run();
        assertNotNull(received(LOADER + "LOADED", null));
        AudioCacheMap loaded = AudioCacheService.getCache("saved_cache.dat");
        assertNotSame(service.cache, loaded);
        assertTrue(loaded.isInCache(url));
        assertEquals(path, loaded.getFilePath(url));
    }

    @Test
    public void overwriteFetchesTheFileAgainUnderANewPathAndDeletesTheOld() throws IOException {
        String url = url("/song.mp3");
        app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        host.run();
        // Shrinks the cached copy to five bytes so that the next step can show the file was
        // fetched again.
        File damaged = new File(service.getFilePath(url));
        Files.write(damaged.toPath(), new byte[5]);

        // With OVERWRITE the cached url is downloaded anew, and the old path is deleted and
        // reported in a DELETED broadcast.
        app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "OVERWRITE", true));
        host.run();
        assertArrayEquals(song, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertFalse(damaged.exists());
        assertEquals(damaged.getPath(), received(CACHE + "DELETED", url).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
    }

    @Test
    public void aRequestAnsweredFromTheCacheLeavesTheForegroundAsItWas() {
        String url = url("/song.mp3");
        app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        host.run();
        // A second request for a url that is already cached must not bring the service back into
        // the foreground.
        app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        host.run();
        assertTrue(shadowOf(service).isForegroundStopped());

        // A fresh download of a different url also ends out of the foreground.
        app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("/other.mp3")));
        host.run();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = url("/song.mp3");
        app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        host.run();
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        app.startService(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", url));
        // Deletion finishes asynchronously, so the host runs until the DELETED broadcast has
        // arrived.
        host.runUntil(() -> received(CACHE + "DELETED", url) != null);
        assertFalse(file.exists());
        assertEquals(file.getPath(), received(CACHE + "DELETED", url).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isInCache(url));
        // The item stays known but goes back to READY.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
    }

    @Test
    public void cancelMidTransferEndsCancelledWithoutAPartialFile() {
        String url = url("/slow.mp3");
        app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        // start instead of run, so the download goes on while the test keeps control.
        host.start();
        File file = new File(service.getFilePath(url));
        // The server holds the rest back, so the file exists only while the transfer runs.
        host.runUntil(file::exists);
        // While the transfer is held, the foreground notification shows the downloading status.
        assertEquals(app.getString(R.string.status_downloading),
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        // As AudioCacheService.cancelDownload sends it
        app.startService(new Intent("com.miritix.rosemuhando.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis())
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", ""));
        // Delivers the cancel while the downloader is still inside the transfer; only afterwards
        // is the rest of the body released.
        host.start();
        resume.countDown();
        // Waits for the downloader to go idle before running the host's remaining work.
        host.idle(host.service(FileDownloader.class));
        host.run();

        // The outcome is CANCELLED rather than ERROR, with no partial file and no cache entry.
        assertNotNull(received(DOWNLOADER + "CANCELLED", url));
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
        assertNull(received(DOWNLOADER + "ERROR", null));
        assertFalse(service.isInCache(url));
    }

    @Test
    public void refusedTypeAndServerErrorEndInErrorWithoutAFile() {
        String page = url("/page.mp3");
        String broken = url("/broken.mp3");
        // Both downloads are queued before the host runs. One is refused for its text/html type
        // and the other fails on the 500 status, and each error message names its cause.
        app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", page));
        app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", broken));
        host.run();

        String refused = received(DOWNLOADER + "ERROR", page).getStringExtra(EXTRA + "ERROR_MESSAGE");
        assertTrue(refused, refused.contains("text/html"));
        String failed = received(DOWNLOADER + "ERROR", broken).getStringExtra(EXTRA + "ERROR_MESSAGE");
        assertTrue(failed, failed.contains("500"));
        // Neither one leaves a file at the path the cache assigned to it.
        for (String url : new String[] {page, broken}) {
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
            assertFalse(new File(service.getFilePath(url)).exists());
        }
    }

    @Test
    public void missingOrDamagedCacheFileIsReported() throws IOException {
        // A file that does not exist produces FILE_NOT_FOUND with MERGE_AND_DELETE false, a cache
        // ERROR, and no cache registered under that name.
        app.startService(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing_cache.dat"));
        host.run();
        Intent notFound = received(LOADER + "FILE_NOT_FOUND", null);
        assertEquals("missing_cache.dat", notFound.getStringExtra(EXTRA + "FILENAME"));
        assertFalse(notFound.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertNotNull(received(CACHE + "ERROR", null));
        assertNull(AudioCacheService.getCache("missing_cache.dat"));

        // A JSON file whose only item holds nothing but a numeric key must make the loader report
        // ERROR instead of registering a cache.
        try (OutputStream out = app.openFileOutput("damaged_cache.dat", Context.MODE_PRIVATE)) {
            out.write("{\"items\": [{\"key\": 1}]}".getBytes("UTF-8"));
        }
        app.startService(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "damaged_cache.dat"));
        host.run();
        assertEquals("damaged_cache.dat", received(LOADER + "ERROR", null).getStringExtra(EXTRA + "FILENAME"));
        assertNull(AudioCacheService.getCache("damaged_cache.dat"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        String url = url("/song.mp3");
        String path = new File(app.getFilesDir(), "other.mp3").getPath();
        // Neither an Accept header nor refused types: both may be left out.
        app.startService(new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TO_PATH", path)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other_cache.dat"));
        // A download sent straight to FileDownloader with AUDIO_CACHE_FILENAME records the url and
        // path in that other cache file, through the updater's SAVED broadcast, and leaves the
        // service's own cache without the item.
        host.run();

        Intent saved = received(UPDATER + "SAVED", null);
        assertEquals(url, saved.getStringExtra(EXTRA + "KEY"));
        assertEquals(path, saved.getStringExtra(EXTRA + "PATH"));
        assertNotNull(received(CACHE + "DOWNLOADED", url));
        AudioCacheMap other = AudioCacheMap.load(app, "other_cache.dat");
        assertTrue(other.isInCache(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getStatus(url));
        assertEquals(path, other.getFilePath(url));
        assertFalse(service.hasItem(url));

        // When TO_PATH is a directory and no cache file is given, the file is named after the
        // url's last segment inside that directory.
        app.startService(new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TO_PATH", app.getCacheDir().getPath()));
        host.run();
        assertTrue(new File(app.getCacheDir(), "song.mp3").exists());
    }

    /**
     * Builds a url on the local server's port.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * An explicit intent for AudioCacheService carrying an AudioCache action.
     */
    private Intent cacheIntent(String action) {
        return new Intent("com.miritix.rosemuhando.AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    /**
     * The local broadcast with the action, and with FROM_URI url unless url is null; or null.
     */
    private Intent received(String action, String url) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action) && (url == null || url.equals(intent.getStringExtra(EXTRA + "FROM_URI")))) {
                return intent;
            }
        }
        return null;
    }
}
