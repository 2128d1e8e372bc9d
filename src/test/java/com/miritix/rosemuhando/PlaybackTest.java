/*
 * Runs every test once per screen named by Screens.names, each time opening a fresh screen against
 * the real AudioService through a ServiceHost. Input goes in through view clicks, menu items and
 * the seek bar listener. click and each manual step follow it with host.run, so the service has
 * handled the command before the state is read. Time moves by idling the main looper, and setUp
 * makes every track 5000 ms long, so shown times are exact: 2000 ms reads "0:02".
 */
package com.miritix.rosemuhando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Collection;

/**
 * The player jobs of each screen, with the real AudioService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    private final String screenName;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private Activity screen;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.names();
    }

    public PlaybackTest(String screenName) {
        this.screenName = screenName;
    }

    @Before
    public void setUp() throws Exception {
        // Duration 5000 ms and preparation 0, so tracks prepare without delay unless a test sets a
        // provider of its own.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        host = new ServiceHost();
        screen = Screens.open(host, screenName);
    }

    private View row(int index) {
        return Screens.row(screen, index);
    }

    private int assetRow() {
        return Screens.row(screen, AudioItem.SourceType.ASSET);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * Runs the host after every click, so a command sent to the service has been handled before
     * the next assertion.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void tapPlaysTheTrackAndTheControlsFollowIt() {
        int asset = assetRow();
        row(asset).performClick();
        host.run();
        String title = ((TextView) row(asset).findViewById(R.id.title_text)).getText().toString();
        // The tapped row's title must match both the service's current item and the title shown in
        // the controls.
        assertEquals(title, service().getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
        // 5000 ms is shown as 0:05 and becomes the seek bar's maximum.
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(5000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Tapping the foreground notification must lead back to this same screen with
        // fromNotification set.
        Intent open = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(screen.getComponentName(), open.getComponent());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // While paused, the elapsed time is hidden 500 ms later; after onStop and another 1000 ms
        // it is visible again.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void playWithNoTrackChosenStartsTheFirst() {
        click(R.id.play);
        TextView first = row(0).findViewById(R.id.title_text);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals(first.getText().toString(), text(R.id.track_title));
        // The playing row's title is set in bold.
        assertEquals(Typeface.BOLD, first.getTypeface().getStyle());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseWhilePreparingKeepsThePreparedTrackPaused() {
        // A 1000 ms preparation keeps the state at Preparing, so the pause arrives before the
        // track is ready; once preparation ends the player stays paused rather than starting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 1000));
        row(0).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Preparing, service().getState());
        click(R.id.pause);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
    }

    @Test
    public void aPausedTrackResumesOnlyForItsOwnPlaylist() throws Exception {
        row(assetRow()).performClick();
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        click(R.id.pause);
        // Switches to another screen, Audio544520 or Audio544521, with its own playlist; tapping
        // its asset row must start that track under 2000 ms, not at the paused position.
        screen = Screens.open(host, screenName.equals("Audio544521") ? "Audio544520" : "Audio544521");
        TextView other = row(assetRow()).findViewById(R.id.title_text);
        row(assetRow()).performClick();
        host.run();
        assertEquals(other.getText().toString(), service().getCurrentItem().title);
        assertEquals(other.getText().toString(), text(R.id.track_title));
        assertTrue(service().getPosition() < 2000);
    }

    @Test
    public void buttonsSeekBarAndStopDriveThePlayer() {
        row(0).performClick();
        host.run();
        click(R.id.next);
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        click(R.id.pause);
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true), which moves the player to 3000
        // ms, shown as 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.run();
        assertEquals(3000, service().getPosition());
        assertEquals("0:03", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        // Stop also clears the shown title and brings back the play button.
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatReachThePlayerAndAreKept() throws Exception {
        row(0).performClick();
        host.run();
        // From OFF the repeat button cycles through three modes: one click gives ONE_TRACK with
        // its toast, and two more return to OFF.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        // Turning shuffle off and on again through the menu must leave it on.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());

        // A new screen is opened and its options menu rebuilt, so the checked items must come from
        // the kept modes rather than the previous screen's menu.
        screen = Screens.open(host, screenName);
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void aRowTappedUnderShufflePlaysEveryTrackOnceEvenWhenItIsCurrent() {
        row(0).performClick();
        host.run();
        click(R.id.indicator_shuffle);
        // Row 1, then the row the finished run stopped on, which is still the current track.
        for (int tapped = 1, round = 0; round < 2; round++, tapped = service().getPlaylist().getCurrentIndex()) {
            // In the second round the tapped row is still the current track, and the run must
            // still begin there and cover all three tracks again.
            row(tapped).performClick();
            host.run();
            List<Integer> played = new ArrayList<>();
            while (service().isPlaying()) {
                played.add(service().getPlaylist().getCurrentIndex());
                // 5100 ms is past each track's 5000 ms, so every step ends one track.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
                host.run();
            }
            assertEquals(tapped, (int) played.get(0));
            // Under shuffle, a run started from a tapped row plays that row first and then each of
            // the three tracks exactly once before stopping.
            assertEquals(new HashSet<>(List.of(0, 1, 2)), new HashSet<>(played));
            assertEquals(3, played.size());
        }
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // With nothing played the share text names the screen; once a track plays it names the
        // track.
        assertEquals("Listening to " + screen.getTitle(), share.getStringExtra(Intent.EXTRA_TEXT));

        int asset = assetRow();
        row(asset).performClick();
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        String title = service().getCurrentItem().title;
        assertEquals("Listening to " + title, shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // With no current track the menu item shows a toast saying so.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }
}
