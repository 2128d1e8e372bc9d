/*
 * Runs on each of the four screens and checks the "Track info" dialog. For a live stream it
 * fetches the status page from a local server and shows listener and bitrate figures; for an asset
 * it shows metadata read from the file. A picked row first shows a progress dialog while the fetch
 * runs on another thread, and trackInfo uses runUntil to wait until the AlertDialog with the
 * result is showing. Two further tests check that a page that failed is not fetched again and that
 * cancelling the progress drops a late answer.
 */
package com.miritix.rosemuhando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;

/**
 * The context menu's "Track info" on each screen: a live stream's status page from its server, an
 * asset's metadata from its file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * In the expected text, 12 becomes the listener count, 9 the unique count, 30 the peak, 500
     * the maximum and 128 the bitrate. The last field becomes the song title appended to the title
     * text.
     */
    private static final String STATUS_PAGE = "<html><body>12,1,30,500,9,128,Song Title</body></html>";

    private final String screenName;
    private ServiceHost host;
    private FeedServer streamServer;
    private Activity screen;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.names();
    }

    public TrackInfoTest(String screenName) {
        this.screenName = screenName;
    }

    @Before
    public void setUp() throws Exception {
        // Every file-descriptor source is keyed as "asset", so any track opened by descriptor
        // reports the metadata registered under that key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tester");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        // The server of the example live stream, at the address the screens' arrays name.
        streamServer = new FeedServer(8765);
        host = new ServiceHost();
        screen = Screens.open(host, screenName);
    }

    @After
    public void tearDown() {
        // Closing the server frees its fixed port for the next parameterized run, which opens a
        // new server on the same port.
        streamServer.close();
    }

    private int row(AudioItem.SourceType type) {
        return Screens.row(screen, type);
    }

    /**
     * Picks "Track info" on the row and waits for the info dialog.
     */
    private Dialog trackInfo(int row) {
        Screens.pick(host, screen, row, "Track info");
        // The progress dialog shown first is not an AlertDialog. The wait therefore ends only on
        // the result dialog, after the fetch on another thread has posted it.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as null, so assertNull below means the dialog did not show that
        // line.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() {
        streamServer.serve("/7.html", 200, STATUS_PAGE);
        Dialog info = trackInfo(row(AudioItem.SourceType.LIVE));
        String title = text(info, R.id.title_text);
        // The title text must end with a blank line followed by the song title taken from the
        // page.
        assertTrue(title, title.endsWith("\n\nSong Title"));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 500\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertNull(text(info, R.id.artist_text));
        assertEquals("The live stream of the media host.", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsMetadata() {
        Dialog info = trackInfo(row(AudioItem.SourceType.ASSET));
        assertEquals("A short tone shipped with the app.", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertNull(text(info, R.id.album_text));
        assertEquals("The Tester", text(info, R.id.artist_text));
        assertEquals("2026", text(info, R.id.year_text));
    }

    @Test
    public void aStreamWhosePageFailedIsNotFetchedAgain() {
        streamServer.serve("/7.html", 200, "<html><body>Not here</body></html>");
        int live = row(AudioItem.SourceType.LIVE);
        Dialog first = trackInfo(live);
        // A page without the comma fields leaves the status line hidden.
        assertNull(text(first, R.id.shoutcast_text));
        first.dismiss();
        streamServer.serve("/7.html", 200, STATUS_PAGE);
        // The good page is served now, yet the line stays hidden, so the screen kept the earlier
        // failure and did not use the new page.
        assertNull(text(trackInfo(live), R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressCancelsTheFetch() throws InterruptedException {
        streamServer.serve("/7.html", 200, STATUS_PAGE);
        // The latch is set before the pick and released only after the cancel. The wait below
        // lasts until the server's answered counter reaches 1.
        streamServer.held = new CountDownLatch(1);
        Screens.pick(host, screen, row(AudioItem.SourceType.LIVE), "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        assertTrue(!progress.isShowing());
        streamServer.held.countDown();
        host.runUntil(() -> streamServer.answered.get() == 1);
        // The pause gives the cancelled fetch time to post a result before the last run. The
        // latest dialog must still not be the result dialog.
        Thread.sleep(300);
        host.run();
        assertNotEquals(AlertDialog.class, ShadowDialog.getLatestDialog().getClass());
    }
}
