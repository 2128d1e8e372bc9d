/*
 * Shared helpers for the parameterized screen tests. names feeds the runners one screen class name
 * per run, open starts that screen and lays out its list, and row and pick find a track and choose
 * an item from its long-press menu. open must run first, because the row lookups rely on its
 * layout and pick relies on the ServiceHost it was given.
 */
package com.miritix.rosemuhando;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

/**
 * Opens the four screens in the tests as the launcher does, and reaches their rows.
 */
final class Screens {

    private Screens() {
    }

    /**
     * Each one-element array is the single constructor argument of one parameterized run.
     */
    static Collection<Object[]> names() {
        return Arrays.asList(new Object[][]{{"Audio544520"}, {"Audio544521"}, {"Audio544524"}, {"Audio544529"}});
    }

    /**
     * Opens the screen through a launcher intent. The expandable screen opens on a saved playlist
     * of an asset, a remote file and a live stream, so it needs no feed.
     */
    static Activity open(ServiceHost host, String name) throws IOException, ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio544520_track_files,
                R.array.Audio544520_track_titles, R.array.Audio544520_track_descriptions, R.array.Audio544520_track_types);
        // The playlist name and the file name below tie this saved playlist of Audio544520 tracks
        // to Audio544524, the expandable screen.
        saved.name = "Audio544524/playlist_984975_861315_544524";
        new Playlist.PlaylistLoader(saved.build()).save(app, "Audio544524_playlist.json");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, "com.miritix.rosemuhando." + name);
        // The activity class is loaded from the name in the intent's component, so the launched
        // class and the intent always agree.
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        host.run();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return screen;
    }

    static View row(Activity screen, int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    /**
     * The first row of a track of that type.
     */
    static int row(Activity screen, AudioItem.SourceType type) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        int index = 0;
        // Walks adapter positions from 0 and stops at the first match, so the caller must know the
        // playlist holds that type. The result is used as a child index, which holds while the
        // list is unscrolled.
        while (adapter.getItem(index).type != type) {
            index++;
        }
        return index;
    }

    /**
     * Long-presses the row and picks the context menu item with this title.
     */
    static void pick(ServiceHost host, Activity screen, int row, String title) {
        row(screen, row).performLongClick();
        host.run();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // Every item whose text equals the title is clicked. If none matches, nothing is clicked
        // and the run that follows just drains pending work.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(title)) {
                shadowOf(menu.getListView()).performItemClick(i);
            }
        }
        host.run();
    }
}
