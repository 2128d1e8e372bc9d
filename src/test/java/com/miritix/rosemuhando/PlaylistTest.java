/*
 * Checks Playlist and AudioItem directly, without a service. It covers lookup bounds, how advance
 * and previous move under each repeat mode, shuffle order, the three ways of comparing playlists,
 * expandability from resource arrays, and parceling. playlist builds remote tracks whose URI
 * doubles as title and description, with no current track set.
 */
package com.miritix.rosemuhando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The rules of the in-memory playlist and its items.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Playlist playlist(String id, String... uris) {
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "remote");
        return new Playlist.PlaylistExpander(id, "Title").expand(uris, uris, uris, types).build();
    }

    @Test
    public void lookupsAnswerNothingOutsideTheList() {
        Playlist playlist = playlist("a/1", "u0", "u1");
        assertNull(playlist.getItem(2));
        assertNull(playlist.getItem(-1));
        // A new playlist has no current track, shown as -1.
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        assertEquals(1, playlist.indexOfUri("u1"));
        assertEquals(-1, playlist.indexOfUri("u2"));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
        // An index past the end is rejected and the current index stays -1.
        playlist.setCurrentIndex(5);
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist("a/1", "u0", "u1", "u2");
        // From no current track a manual advance starts at 0; previous from 0 fails while repeat
        // is off.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        // At the last track, a track that ends does not move on while repeat is off.
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same track when it ends, but a manual advance still moves on and
        // wraps from 2 to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS lets previous wrap from 0 to the last index, 2.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirstAndPlaysEveryTrackOnce() {
        Playlist playlist = playlist("a/1", "u0", "u1", "u2", "u3", "u4");
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling keeps the current index at 3. Manual advances then visit the other four once
        // each and return false when none is left, while getItem still answers by list position.
        playlist.shuffle();
        assertEquals(3, playlist.getCurrentIndex());
        Set<Integer> played = new HashSet<>();
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(4, played.size());
        assertFalse(played.contains(3));
        assertEquals("u1", playlist.getItem(1).uri);
    }

    @Test
    public void comparisonsTellTheSamePlaylistFromTheSameTracks() {
        Playlist playlist = playlist("a/1", "u0", "u1");
        Playlist reloaded = playlist("a/1", "u0", "u1");
        Playlist expanded = playlist("a/1", "u0", "u1", "u2");
        // isSamePlaylist follows the id, not the tracks: the same id with an extra track matches,
        // while another id or null does not.
        assertTrue(playlist.isSamePlaylist(expanded));
        assertFalse(playlist.isSamePlaylist(playlist("a/2", "u0", "u1")));
        assertFalse(playlist.isSamePlaylist(null));
        // isIdenticalTo also needs the same tracks; hasSameTracks also weighs the play order, so
        // shuffling one copy makes it differ.
        assertTrue(playlist.isIdenticalTo(reloaded));
        assertFalse(playlist.isIdenticalTo(expanded));
        assertTrue(playlist.hasSameTracks(reloaded));
        reloaded.setCurrentIndex(1);
        reloaded.shuffle();
        assertFalse(playlist.hasSameTracks(reloaded));
    }

    @Test
    public void onlyAFeedMakesAPlaylistExpandable() {
        // Audio544524's track types include a podcast feed, and Audio544520's do not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio544524_track_types, R.array.Audio544524_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio544520_track_types, R.array.Audio544520_track_files));
    }

    @Test
    public void anItemSurvivesAParcelAndIsNeverTheEmptyItem() {
        AudioItem item = new AudioItem(AudioItem.SourceType.LIVE, "http://127.0.0.1/live", "Live", "On air");
        item.year = "1999";
        item.genre = "Jazz";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        // Fields survive the round trip and a null artist stays null; an empty item never counts
        // as the same as another.
        assertTrue(copy.isSameAs(item));
        assertTrue(copy.type.isLiveStream());
        assertEquals("On air", copy.description);
        assertEquals("1999", copy.year);
        assertEquals("Jazz", copy.genre);
        assertNull(copy.artist);
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
        assertFalse(AudioItem.isSameItem(null, item));
    }
}
