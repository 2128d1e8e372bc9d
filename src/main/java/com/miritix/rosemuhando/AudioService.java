/*
 * Plays one playlist's tracks, with a new MediaPlayer for each track. Screens bind to call its
 * getters and setters, send it PLAY, PAUSE, STOP, PREVIOUS and NEXT intents, and hear back through
 * local broadcasts. A PLAY for a playlist the service does not hold sends the manager's load
 * intent and waits for its PLAYLIST_LOADED broadcast. Meanwhile, handOver brings loaded playlists
 * in through a static map and the static instance. Every state change goes through setState, which
 * copies it into the playlist, moves the service in or out of the foreground and broadcasts it.
 */
package com.miritix.rosemuhando;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of one playlist with MediaPlayer. The screens bind to it and send it intents;
 * it tells them what happens through local broadcasts and keeps a notification up while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing means a player exists but has not started. onPrepared starts it only while the
     * state is still Preparing.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String ACTION_PREFIX = "com.miritix.rosemuhando.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String BROADCAST_PREFIX = "com.miritix.rosemuhando.broadcast.";
    private static final String EXTRA_PREFIX = "com.miritix.rosemuhando.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    /**
     * The extra the manager puts on its PLAYLIST_LOADED broadcast; loadAndPlay compares it with
     * the requested id.
     */
    private static final String MANAGER_EXTRA_PLAYLIST_ID = "com.miritix.rosemuhando.PlaylistManager.extra.PLAYLIST_ID";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the playlist managers hand new playlists to. */
    private static AudioService instance;
    /** Playlists the managers loaded, by id, for a PLAY intent waiting for its playlist. */
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();

    /** The track a PLAY intent asks for when the playlist arrives, or the first one. */
    public int startIndex;
    /**
     * When set, a playlist handed in while the player is stopped starts playing at startIndex.
     */
    private boolean autoResume;
    private Playlist playlist;
    private AudioItem currentItem;
    /** The playlist the current track was started from. */
    private Playlist currentPlaylist;
    /** Whether the player of the current track has been prepared. */
    private boolean prepared;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver playlistLoadedReceiver;

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called on a manager's worker thread: the playlist is kept for a waiting PLAY intent, and a
     * running service that holds the same playlist takes it on the main thread.
     */
    private static void handOver(final Playlist playlist) {
        if (playlist == null || playlist.id == null) {
            return;
        }
        // The playlist is stored before the post, so a PLAYLIST_LOADED receiver that runs later
        // finds it. A later load with the same id replaces the entry.
        loadedPlaylists.put(playlist.id, playlist);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only a playlist the service already holds is replaced here. A different playlist
                // waits in the map for loadAndPlay.
                if (instance != null && playlist.isSamePlaylist(instance.playlist)) {
                    instance.setPlaylist(playlist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This static reference lets handOver reach the running service. onDestroy clears it only
        // while it still points to this instance.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 means the extra is missing, and startIndex is used instead.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (index == -1) {
                index = startIndex;
            }
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A load is needed only when an id is given and differs from the held playlist's. With
            // no id, or the same id, the held playlist plays at once. With no playlist at all,
            // play stops the service.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(playlistId, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT), index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // When previous() finds no earlier track nothing happens, unlike NEXT, which stops.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
        // If the process is killed, the service is not recreated to replay an intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // A load still waiting when the service ends is dropped, so its receiver cannot call play
        // on a destroyed service.
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Asks the playlist's manager to load it, then plays the track once PLAYLIST_LOADED names it.
     */
    private void loadAndPlay(final String playlistId, String managerPrefix, PendingIntent loadIntent, final int index) {
        // Without a manager prefix or load intent there is no way to get the playlist, so an error
        // is broadcast and nothing plays.
        if (managerPrefix == null || loadIntent == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Only the latest PLAY request waits. An earlier receiver is unregistered, so two loads
        // never both call play.
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Playlist loaded = loadedPlaylists.get(playlistId);
                // Broadcasts for other playlists, or for this one before handOver stored it, are
                // ignored, and the receiver keeps waiting.
                if (playlistId.equals(intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID)) && loaded != null) {
                    broadcastManager.unregisterReceiver(this);
                    playlistLoadedReceiver = null;
                    setPlaylist(loaded);
                    play(index);
                }
            }
        };
        // The action is built from the manager's prefix: prefix "x." gives
        // "x.broadcast.PLAYLIST_LOADED". The default category lets the filter also match
        // broadcasts that carry it.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent leaves the receiver registered until the next load or
            // onDestroy.
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Null when the service holds no playlist.
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes a playlist. When it is the one already held, its cursor moves to the track being
     * played; with auto resume on, a stopped player starts its startIndex track.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // When a new object for the same playlist arrives, as after expansion, its cursor moves to
        // the track being played, so next and previous continue from it. If that track is missing
        // from the new playlist, the cursor is left alone.
        if (newPlaylist != null && newPlaylist != playlist && currentItem != null && newPlaylist.isSamePlaylist(playlist)) {
            int index = newPlaylist.indexOf(currentItem);
            if (index != -1) {
                newPlaylist.setCurrentIndex(index);
            }
        }
        playlist = newPlaylist;
        // Auto resume acts only while stopped, so a handed-in playlist never interrupts a loaded
        // track.
        if (autoResume && state == PlaybackState.Stopped && playlist != null) {
            play(startIndex);
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the track comes over the network rather than from the app's assets.
     */
    public boolean isStreaming() {
        // Every non-asset type counts, so REMOTE, LIVE and PODCAST tracks all report streaming.
        return state != PlaybackState.Stopped && currentItem != null && !currentItem.isAsset();
    }

    /**
     * True while a track is loaded, whether preparing, playing or paused.
     */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped && currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The title of the loaded track, or "" without one.
     */
    public String getNowPlayingText() {
        return hasTrack() && currentItem.title != null ? currentItem.title : "";
    }

    /**
     * Milliseconds into the track, or -1 when no prepared track is playing or paused.
     */
    public int getPosition() {
        // releasePlayer clears prepared together with player, so this check keeps a released
        // player from being read.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds, or -1 when it is not known yet.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // Before prepare completes, a seek is dropped and no POSITION_CHANGED is sent.
        if (prepared) {
            player.seekTo(millis);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // With no playlist the mode is not stored, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays a track of the playlist. The track of this playlist already loaded and paused resumes
     * where it was, or once it is prepared. The cursor moves only to another track, so the current
     * track keeps its play order.
     */
    private void play(int index) {
        // When there is no playlist, or getItem gives null for the index, playback ends and so
        // does the started service.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        if (index != playlist.getCurrentIndex()) {
            playlist.setCurrentIndex(index);
        }
        // Resuming needs all three: the Paused state, the same type and uri, and the same playlist
        // object by isSamePlaylist. Otherwise the track starts over with a new player.
        if (state == PlaybackState.Paused && item.isSameAs(currentItem) && playlist.isSamePlaylist(currentPlaylist)) {
            if (prepared) {
                player.start();
            }
            // A track paused before it was prepared goes back to Preparing, so onPrepared will
            // start it.
            setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
            return;
        }
        // Releasing first also clears prepared, so getPosition and seekTo ignore the new player
        // until onPrepared runs.
        releasePlayer();
        currentItem = item;
        currentPlaylist = playlist;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets are opened as a descriptor with offset and length because the file lies
                // inside the package. The descriptor is closed once setDataSource has returned.
                try (AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder))) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // The state and track broadcasts go out before prepareAsync, so screens show the new
            // title while it loads.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            Intent text = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
            text.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
            broadcast(text);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            fail(item.title + ": " + e.getMessage());
        }
    }

    /**
     * A track paused while preparing stays paused once it is prepared.
     */
    private void pause() {
        // Only a started player is paused. A preparing one is left alone, and the Paused state
        // keeps onPrepared from starting it.
        if (isPlaying()) {
            player.pause();
        }
        if (isPlaying() || state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; a screen still bound keeps it alive.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            prepared = false;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // A track paused during preparation ends up prepared but not started.
        if (state == PlaybackState.Preparing) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * At a track's end the playlist moves on by its repeat and shuffle modes, and the player stops
     * when there is no next track.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail((currentItem != null ? currentItem.title + ": " : "") + "error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(message);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is also copied into the held playlist, so it can be read from there.
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Playing puts the service in the foreground with the notification. Paused leaves the
            // foreground but keeps the notification, and only Stopped removes it.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(newState == PlaybackState.Stopped);
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets the default category, so a receiver's filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The notification opens the playlist's screen, marked as coming from the notification. The
     * screen is the one that built the playlist, or the one its id starts with.
     */
    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from API 26 on. The channel is created once with low importance, and
        // later calls find it and skip this step.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Without a class name, the screen comes from the part of the id before the first slash:
        // id "Songs/main" in package "p" gives "p.Songs".
        String screen = playlist.activityClassName != null ? playlist.activityClassName : getPackageName() + "." + playlist.id.substring(0, playlist.id.indexOf('/'));
        // SINGLE_TOP reuses the screen when it is already on top. NEW_TASK is needed to start an
        // activity from a service.
        Intent open = new Intent().setClassName(this, screen).putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist.title)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }
}
