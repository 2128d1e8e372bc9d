/*
 * Checks MetadataFetchTask's callbacks for each way a fetch can fail, and ShoutcastInfo.parse on a
 * status page. The task is given a stream URL while FeedServer answers on /7.html, so the page
 * fetched is derived from the stream URL. Every failure reports that stream URL with a negative
 * code and also delivers an empty info.
 */
package com.miritix.rosemuhando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * How a status page fetch reports a page that is no status page, a server error and a refused
 * connection.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoTaskTest {

    private static void await(MetadataFetchTask task, String url) throws Exception {
        // get waits for the background work; idling the main looper then runs the callbacks posted
        // back to it.
        task.execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onlyAPageThatCameBackIsKept() throws Exception {
        List<String> errors = new ArrayList<>();
        List<ShoutcastInfo> infos = new ArrayList<>();
        MetadataFetchTask.PlaylistCallback callback = new MetadataFetchTask.PlaylistCallback() {
            @Override
            public void onInfo(ShoutcastInfo info) {
                infos.add(info);
            }

            @Override
            public void onError(String html, int errorCode) {
                errors.add(errorCode + " " + html);
            }
        };
        int closedPort;
        // Binding and then closing a socket leaves a port nobody listens on, so the third fetch is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (FeedServer server = new FeedServer(0)) {
            server.serve("/7.html", 200, "<html><body>No stream here</body></html>");
            await(new MetadataFetchTask(callback), server.url("/stream"));
            server.serve("/7.html", 503, "busy");
            await(new MetadataFetchTask(callback), server.url("/stream"));
            await(new MetadataFetchTask(callback), "http://127.0.0.1:" + closedPort + "/stream");
            // A 200 page with no status data gives -1, the 503 gives -3 and the refused connection
            // gives -2.
            assertEquals(List.of("-1 " + server.url("/stream"), "-3 " + server.url("/stream"), "-2 http://127.0.0.1:" + closedPort + "/stream"), errors);
            assertEquals(List.of(ShoutcastInfo.empty(), ShoutcastInfo.empty(), ShoutcastInfo.empty()), infos);
        }
    }

    @Test
    public void aStatusPageIsReadIntoItsFields() {
        // Six numbers come first in a fixed order; everything after the sixth comma, commas
        // included, is the song title.
        ShoutcastInfo info = ShoutcastInfo.parse("<HTML><meta http-equiv=\"Pragma\"><body>4,0,10,50,3,64,Artist - Song, Live</body></html>");
        assertEquals(4, info.currentListeners);
        assertEquals(0, info.status);
        assertEquals(10, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(3, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Artist - Song, Live", info.getSongTitle());
        // A field that is not a number makes parse return null.
        assertNull(ShoutcastInfo.parse("<html><body>1,2,x,4,5,6,t</body></html>"));
        assertEquals("", ShoutcastInfo.empty().getSongTitle());
    }
}
