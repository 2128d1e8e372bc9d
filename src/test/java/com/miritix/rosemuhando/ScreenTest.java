/*
 * Opens the Audio544520 screen as the launcher would and checks its title and rows, that a tap
 * plays the track through AudioService, and that a long press opens the track menu. open lays out
 * the recycler so that rows exist as child views. Every action is followed by host.run, so the
 * bound AudioService and any started services finish their work before the asserts.
 */
package com.miritix.rosemuhando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private ServiceHost host;

    @Before
    public void setUp() {
        // Every media source reports a 5000 ms duration and prepares with no delay, so a tapped
        // track can reach the Playing state within one host.run.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        host = new ServiceHost();
    }

    private Audio544520 open() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.miritix.rosemuhando");
        // The launch intent comes from the package manager but is pinned to Audio544520, whichever
        // activity the package manager resolved.
        launch.setClassName(RuntimeEnvironment.getApplication(), Audio544520.class.getName());
        Audio544520 screen = Robolectric.buildActivity(Audio544520.class, launch).setup().get();
        host.run();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // A RecyclerView creates no child views until it is measured and laid out. The 480 by 800
        // box gives row() its children, and a child index equals the adapter position only because
        // nothing has scrolled.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return screen;
    }

    private static TextView row(Audio544520 screen, int index) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        return (TextView) recycler.getChildAt(index).findViewById(R.id.title_text);
    }

    @Test
    public void screenOpensWithItsTitleAndTracks() {
        Audio544520 screen = open();
        assertEquals("Morning Songs", screen.getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Morning Tone", row(screen, 0).getText().toString());
        assertEquals("Morning Radio", row(screen, 2).getText().toString());

        for (Class<? extends Activity> other : Arrays.asList(Audio544521.class, Audio544529.class)) {
            // These screens are opened with a bare main intent and are not laid out, so the loop
            // checks their adapter items rather than child views.
            Activity activity = Robolectric.buildActivity(other, new Intent(Intent.ACTION_MAIN)).setup().get();
            host.run();
            PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
            assertEquals(other == Audio544521.class ? "Evening Songs" : "Radio", activity.getTitle().toString());
            assertEquals(other == Audio544521.class ? "Evening Tone" : "Radio Live", adapter.getItem(0).title);
            assertEquals(3, adapter.getItemCount());
        }
    }

    @Test
    public void tapOnARowPlaysItsTrack() {
        Audio544520 screen = open();
        row(screen, 1).performClick();
        host.run();
        // This is the same AudioService instance the screen is bound to, since ServiceHost hands
        // that instance's binder to every bind.
        AudioService service = host.service(AudioService.class);
        assertEquals("Downloaded Tone", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Downloaded Tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void longPressOpensTheTrackMenu() {
        Audio544520 screen = open();
        // performLongClick returns true only when a listener handled the press, which is the first
        // sign that the menu is wired to the row.
        assertTrue(row(screen, 2).performLongClick());
        host.run();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Track info", items.getAdapter().getItem(0).toString());
        assertEquals("Share", items.getAdapter().getItem(items.getAdapter().getCount() - 1).toString());
    }
}
