/*
 * Runs one audio playlist screen: it builds or loads the playlist, shows it in a RecyclerView, and
 * drives a bound AudioService by sending start intents for play, pause, stop, previous and next.
 * Loading and expanding the playlist go through Audio544529_PlaylistManager intents, and their
 * results come back as local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver copies
 * playback state into the seek bar, time labels, title and play/pause buttons. onStart binds the
 * service and registers the receivers, and onStop undoes both, so the service-connected callback
 * is where the activity's playlist and the service's playlist are reconciled and any requested
 * autoplay runs. Context-menu actions set ringtones after permission and settings checks, share
 * track text, fetch track info into a dialog, and manage cached downloads.
 */
package com.miritix.rosemuhando;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener, playlist item-click listener and context-menu listener,
 * and refreshPlaylistAdapter passes it to the adapter in all three roles.
 */
public class Audio544529 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Shared helper that isParentReachable asks, with the "material" key.
     */
    private static AndromoActivity.ParentHelper appChecker = new AndromoActivity.ParentHelper();

    /**
     * Set from the binder in playerConnection and cleared in onDestroy; binding is asynchronous,
     * so nearly every control path checks it for null before use.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection; when it is null, the download and delete context actions fall
     * back to sending start intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, so a background pass stops walking the playlist once the
     * activity is no longer visible.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistHolder cacheObserver;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These trackInfo fields hold the text behind the track info dialog (id 2). They survive
     * recreation through onSaveInstanceState and onCreate, and updateTrackInfoViews copies them
     * into the views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;



    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched, and the task fetching it. Both are cleared once a result
     * is shown or the progress dialog is cancelled. A non-null pendingTrackItem is saved, so a
     * recreated activity can tell that a fetch was under way.
     */
    AudioItem pendingTrackItem;
    InfoTask pendingInfoTask;
    /**
     * URI that isDifferentFromLastError compares against: a live stream whose URI equals it skips
     * the metadata fetch. It is volatile, so a read sees a write made on another thread.
     */
    volatile String lastBadHtml;

    /**
     * True while dialog 2 should be showing; the OK and cancel handlers of that dialog clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog. It is captured at save time and reapplied after
     * the description is laid out.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Last text passed to setTrackTitle. It is compared against the no_track string to decide
     * whether the title still needs the service's now-playing text.
     */
    private String statusText;
    /**
     * Last toolbar background swatch other than -1, applied to the controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarSwatchColor;

    /**
     * -1 is the same int as 0xFFFFFFFF, which onCreate treats as not set and replaces with
     * TitleFormatter.getColor.
     */
    int accentColor = -1;
    private int displayRotation = -1;

    /**
     * Tints for enabled and dimmed control icons. Both start equal, and applyThemeColors derives
     * their real values from the toolbar theme or swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBinding is raised before each bindService call and, together with serviceBound, keeps
     * onStart from binding twice. onStop clears both only when the binding had completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;


    /**
     * These flags gate both the context-menu entries added in onCreateContextMenu and their
     * handling in onContextItemSelected; shareActionEnabled gates the toolbar share action
     * instead.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;


    /**
     * One Toast reused by showToast, so successive messages reuse this instance rather than
     * creating a new Toast each time.
     */
    private Toast toast = null;

    /**
     * Views are looked up lazily on first use; onStop nulls titleView and seekBar so they are
     * found again against the current layout.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;



    /**
     * Visibility the next blink tick applies. It flips on each tick, so the time label alternates
     * between shown and hidden while paused.
     */
    private boolean blinkOn = false;
    /**
     * Created on the main thread with the activity. showTrackInfo and onPrepareDialog post to it
     * so dialog work runs on the UI thread even when a fetch callback calls in from another
     * thread.
     */
    private final Handler handler = new Handler();
    // Toggles the current time label on and off while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
        if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
        }
    }
    });

    /**
     * Copies the service position into the seek bar and the current-time label, then reposts
     * itself one second later for as long as the service reports playing. A position of -1 is
     * shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {

                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private boolean retainingInstance;

    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean playlistExpandable;

    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;

    /**
     * Binding callback: after refreshing the UI, it decides which playlist the service keeps, then
     * consumes any pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through the binder's serviceRef field rather than through a
            // method on the binder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A paused session of this playlist restarts the time-label blink after a rebind,
            // because no STATE_CHANGED broadcast arrives to start it.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already holds tracks from this same playlist, the activity adopts
                // the service's instance, so both share one current index and state. Otherwise the
                // activity's playlist is handed to the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // startIndex 0 and autoResume false are set together here, as in
                        // playTrack, whenever the activity adopts or pushes a playlist.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit AutoPlayTrack index from the launching intent wins over
                // autoPlayPending. Either request is cleared here, so refreshPlaylistAdapter does
                // not play it a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons follow the stored preferences through getShuffleMode and getRepeatMode,
            // not the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService. On connect it names the cache files the service
     * should use; on disconnect it drops cacheObserver.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadFile("Audio544529_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Background pass that reconciles each playlist track's cache entry with the files on disk and
     * with live playback. It returns Boolean.TRUE when any entry changed, so onPostExecute can
     * redraw the list. The activity field must be assigned before execute, because doInBackground
     * dereferences it immediately.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio544529 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both network flags are read once per pass, so a connectivity change during the
                // pass is seen only by the next one.
                boolean wifiEnabled = NetworkState.isWifi();
                boolean anyEnabled = NetworkState.isAvailable();

                // With a bound service, the pass also tracks which item is current. Without one
                // (the else branch), only the saved and downloaded flags are reconciled.
                if (activity.audioService != null) {
                    boolean serviceHasPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // current is only used when serviceHasPlaylist is true; both checks below that
                    // act on isCurrent also test serviceHasPlaylist.
                    AudioItem current = serviceHasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();

                    // isCancelled is tested on every iteration, so onStop's cancel(true) ends the
                    // loop at the next track.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String address = item.uri;
                            boolean isCurrent = item.isSameAs(current);

                            if (activity.audioCacheService.hasItem(address)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(address);

                                // A saved entry loses its saved flag when its cache file is gone,
                                // and also whenever wifi is off, because downloaded requires both
                                // conditions.
                                if (cacheItem.saved) {

                                    boolean downloaded = wifiEnabled && activity.isCacheFileAvailable(cacheItem.key);

                                    if (!downloaded) {
                                        activity.audioCacheService.setSaved(address, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // A DOWNLOADED entry is promoted to saved when wifi is on and
                                    // its file exists; otherwise it is reset to NONE. Either way
                                    // the list needs redrawing.
                                    boolean downloaded = wifiEnabled && activity.isCacheFileAvailable(cacheItem.key);

                                    if (downloaded) {
                                        activity.audioCacheService.setSaved(address, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A queued entry starts downloading only when some network is
                                // available and the track is cacheable and not a live stream.
                                if (anyEnabled && state == CacheItem.CacheState.QUEUED) {

                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a track the service is
                                    // not playing is demoted to STOPPED.
                                    if (!serviceHasPlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track is then marked from the service's live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. Any other
                            // service state leaves the entry as set above.
                            if (serviceHasPlaylist && isCurrent) {

                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.STREAMING);
                                        changed = true;

                                    } else {

                                        activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.PLAYING);
                                        changed = true;

                                    }
                                } else if (activity.audioService.isPaused()) {

                                    activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.PAUSED);
                                    changed = true;

                                }
                            }
                        }
                    }
                } else {

                    // No bound service: only the saved and downloaded reconciliation runs, with
                    // the same rules as the branch above.
                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String address = item.uri;

                            if (activity.audioCacheService.hasItem(address)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(address);

                                if (cacheItem.saved) {

                                    boolean downloaded = wifiEnabled && activity.isCacheFileAvailable(cacheItem.key);
                                    if (!downloaded) {
                                        activity.audioCacheService.setSaved(address, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = wifiEnabled && activity.isCacheFileAvailable(cacheItem.key);
                                    if (downloaded) {
                                        activity.audioCacheService.setSaved(address, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask passes the result to onPostExecute as an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // A pass that was cancelled after finishing its loop still skips the redraw.
            if (isCancelled()) { return; }

            // Any change redraws the whole list rather than individual rows.
            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Menu action code (1 ringtone, 2 notification, 3 alarm) and the track position waiting on a
     * permission answer; -1 means nothing is pending. Together they carry the request across the
     * permission dialog and the system settings screen.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * True only for a non-empty key whose path, as resolved by the cache service, exists on disk;
     * false whenever the cache service is not bound.
     */
    private boolean isCacheFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE before setting a sound. If it is granted, the action code is
     * mapped to a RingtoneManager type and the sound is set at once. If not, the request is
     * recorded and the permission is asked for with the action code as request code, and
     * onRequestPermissionsResult finishes the job. Example: code 2 for track 5 with permission
     * already granted calls setRingtone(5, TYPE_NOTIFICATION).
     */
    private void requestSetRingtone(int ringtoneType, int trackIndex) {

        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;


        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);


        if (permission != PackageManager.PERMISSION_GRANTED) {


            boolean requestPermission = true;


            // When the system wants a rationale, an explanation dialog replaces the direct
            // request. Its OK button then asks using the recorded permissionRequestCode, while
            // cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                requestPermission = false;


                showPermissionDialog(getString(com.miritix.rosemuhando.R.string.file_save_permission_request),

                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:


                                        ActivityCompat.requestPermissions(Audio544529.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }


                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            }

            if (requestPermission)  {
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }

            // Returns with the request still recorded, so the permission result can complete it.
            return;
        }


        // Codes outside 1 to 3 set nothing but still clear the pending request below.
        switch (ringtoneType) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }


        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.miritix.rosemuhando.Audio544529.PlaylistManager.action.LOAD", null, this, Audio544529_PlaylistManager.class);
        intent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.FILENAME", "Audio544529_playlist.json");
        intent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for track and shows dialog 2. The work is posted to the main
     * handler, so a fetch callback may call this from any thread, and it first removes progress
     * dialog 3. With stream info, the song title is appended after two line separators: track
     * "Radio One" playing "Tune" gives "Radio One", a blank line, then "Tune". Listener and
     * bitrate lines fill their own section.
     */
    private void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
        // Clearing these first marks the fetch as finished, so a later state save no longer
        // records it.
        pendingInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastText = "";
                    // Compares against ShoutcastInfo.empty() by reference; an empty result shows
                    // only the plain title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + sep + sep + info.getSongTitle() : track.title;

                        shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked, which hides those sections in
                    // updateTrackInfoViews, so only title, stream status and description appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    // A freshly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastError(track.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
     * stores the mode name under PLAYLIST_MODE, and shows message when it is non-empty. The
     * service's playlist is reshuffled only when there is no activity playlist or the two hold
     * different tracks.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right
                // afterwards.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and dims it; SHUFFLE keeps the current drawable and tints it
     * activeColor. Nothing happens when the layout has no shuffle indicator.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        int color;

        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(com.miritix.rosemuhando.R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Chooses drawable and tint per mode: OFF is dimmed, ONE_TRACK shows the repeat-one drawable
     * in activeColor, and ALL_TRACKS shows the plain repeat drawable in activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = findViewById(com.miritix.rosemuhando.R.id.indicator_repeat);
        int color;

        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This colorPrimary filter is replaced by the activeColor filter applied after
                    // the switch.
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, com.miritix.rosemuhando.R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through setRepeatMode rather than through a field
     * on its playlist. The activity's playlist, the icon and the REPEAT_MODE preference are
     * updated after it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or a
     * touch outside goes to cancelListener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(msg);

        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        final android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows pause only when playing is true and the service holds this activity's playlist;
     * otherwise play is shown. When both buttons exist, exactly one of them is visible after this
     * call.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean serviceHasPlaylist = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (serviceHasPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (serviceHasPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URI and for one equal to lastBadHtml; onPrepareDialog uses it to decide
     * whether to skip a live-stream metadata fetch.
     */
    private boolean isDifferentFromLastError(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() <= 0) { return; }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Records the action and track, then explains why the system write-settings permission is
     * needed. OK opens the system screen for this package with request code 50, and
     * onActivityResult re-enters requestSetRingtone if the permission was granted.
     */
    private void requestWriteSettings(final int settingsType, int trackIndex) {

        permissionRequestCode = settingsType;
        pendingTrackIndex = trackIndex;


        showPermissionDialog(getString(R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:


                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.miritix.rosemuhando"));
                                startActivityForResult(intent, 50);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }


                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Looks the label up on first use; does nothing if the layout has no total-time view.
     */
    private void setTotalTime(String time) {

        if (totalTimeView == null) {

            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Derives control colors from a foreground color, where -1 (0xFFFFFFFF) means none was given.
     * In that case activeColor becomes the contrast color of the toolbar theme background;
     * otherwise it is the given color. inactiveColor is a dimmed mix of the toolbar background and
     * activeColor when a toolbar theme exists, else equal to activeColor.
     */
    private void applyThemeColors(int color) {
        if (color == 0xFFFFFFFF) {

            int toolbarTheme = ThemeUtils.resolveResourceId(this, com.miritix.rosemuhando.R.attr.toolbar_theme);
            // With no toolbar_theme attribute (id 0), activeColor keeps its earlier value.
            if (toolbarTheme != 0) {
                int bgColor = ThemeUtils.getBackgroundColor(this, toolbarTheme);
                activeColor = ThemeUtils.getContrastColor(bgColor);
            }
        } else {

            activeColor = color;
        }

        inactiveColor = activeColor;


        int toolbarTheme = ThemeUtils.resolveResourceId(this, com.miritix.rosemuhando.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int bgColor = ThemeUtils.getBackgroundColor(this, toolbarTheme);
            inactiveColor = ThemeUtils.getDimmedColor(bgColor, activeColor);
        }


        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }


        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start dimmed here; updateShuffleIcon and updateRepeatIcon retint them
        // for the current mode.
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }


    /**
     * Validates before handing off to SetRingtoneService. External storage must be mounted, the
     * index must hold an item, live streams are refused, and a ringtone (not a notification or
     * alarm sound) needs a phone radio. Each refusal shows a long toast, most of them naming the
     * sound type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(Audio544529.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(Audio544529.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio544529.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(Audio544529.this, SetRingtoneService.class);
                intent.putExtra("com.miritix.rosemuhando.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.miritix.rosemuhando.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.miritix.rosemuhando.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);

            } else {
                Toast.makeText(Audio544529.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio544529.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String time) {

        if (currentTimeView == null) {

            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Moves the playlist cursor to trackIndex. Then, if the adapter has an item there and the
     * service is bound, it hands the playlist to the service and starts its play action with
     * TRACK_INDEX. It relies on recyclerView having been set in onCreate.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio544529.this, audioService.getClass());
            intent.putExtra("com.miritix.rosemuhando.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling titleView makes the next setTrackTitle look the view up again.
            titleView = null;

            // When not yet bound, binding with the play intent lets onServiceConnected refresh the
            // UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Builds share text: the title plus a bracketed list of whichever of album, artist and year
     * are present, then the URI when it is a web address. With no title, the URI alone is used.
     * Example: title "Song", no album, artist "Band", no year and a local file give "Song (Band)".
     * The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String description = "";

        if (track != null) {
            String title = track.title;

            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                description = title;

                if (haveAlbum || haveArtist || haveYear) {
                    description += " (";
                    if (haveAlbum) {
                        description += album;
                        if (haveArtist) {
                            description += ", " + artist;
                        }
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveArtist) {
                        description += artist;
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveYear) {
                        description += year;
                    }

                    description += ")";
                }

                if (track.hasWebUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += track.uri;
                }
            } else {
                String address = track.uri;
                if (address != null && address.length() > 0) {
                    description = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label string. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three RingtoneManager constants,
     * not a menu action code.
     */
    private String getRingtoneTypeLabel(int type) {
        int label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(label);
    }

    /**
     * Records the text in statusText even when no title view exists, so later no_track comparisons
     * and state saves still see it.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Publishes a playlist built with the current shuffle and repeat modes as the manager's
     * current playlist. It then asks the manager to expand it from the track resource arrays and
     * to save the result to the JSON file. The spinner runs until a PLAYLIST_EXPANDED broadcast,
     * or an ERROR broadcast with ERROR_EXPANDING, stops it.
     */
    private void requestPlaylistExpand() {
        Intent msg = new Intent("com.miritix.rosemuhando.Audio544529.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio544529_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio544529/playlist_984975_861315_544529";
        builder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();



        Audio544529_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four resource arrays are passed by id, and the manager reads the file, title,
        // description and type lists from them.
        msg.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.FILES_RES_ID", com.miritix.rosemuhando.R.array.Audio544529_track_files);
        msg.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.TITLES_RES_ID", com.miritix.rosemuhando.R.array.Audio544529_track_titles);
        msg.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.miritix.rosemuhando.R.array.Audio544529_track_descriptions);
        msg.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.miritix.rosemuhando.R.array.Audio544529_track_types);
        msg.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.FILENAME", "Audio544529_playlist.json");
        msg.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msg);

        startRefreshSpin();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, scrolls to the saved
     * listIndex, then handles autoplay if the service is already bound. A requested track plays
     * only if the service is stopped, or paused on another playlist, so a running or paused
     * session of this playlist is not interrupted. The request is cleared either way.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio544529));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity-private store where savePlaylistPosition wrote listIndex.
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            int firstPosition = state.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPosition);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !serviceHasPlaylist);

                if (shouldPlay) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !serviceHasPlaylist);

                if (shouldPlay) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.miritix.rosemuhando.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to OFF. Enum valueOf returns a constant or throws for
     * an unknown name, so the playlist and service fallbacks below run only when getPrefs yields
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default name and the same limits on
     * when the fallbacks run.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's player
     * state and current index. It is called from onPause and before a refresh, so
     * refreshPlaylistAdapter can scroll back to that row.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }

            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);

                    if (playlist != null) {
                        AudioService.PlaybackState playerState = playlist.playerState;
                        editor.putString("playerState", playerState.name());

                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as the activity, whether playing, paused
     * or stopped; playback state itself is not checked.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns true below API level 23, where Settings.System.canWrite does not exist.
     */
    private boolean canWriteSystemSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || Settings.System.canWrite(this);
    }

    /**
     * Counts the device as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a
     * missing manager counts as a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null
                || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expanding the refresh item's action view shows the spinner. refreshSpinning records a spin
     * still owed to a menu not yet created, and onCreateOptionsMenu starts it.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // The menu item isn't there yet; spin once it has been created
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Rebuilds the control area from the service. When the service holds this playlist, it enables
     * the seek bar, sizes it to the track duration, fills title and times, starts the one-second
     * updater while playing, and installs a listener that seeks when the user drags. Otherwise it
     * resets the times to 0:00 and the title to no_track, stops the blink, and redraws the list.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none is shown yet or it still reads
                    // no_track, so a title or error message set by a broadcast is kept.
                    if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTime(time);

                    int total = audioService.getDuration();
                    // A duration of -1 is shown as 0:00, like an unknown position above.
                    if (total != -1) {
                        time = TimeFormat.format(total);
                    } else {
                        time = "0:00";
                    }

                    setTotalTime(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service holds this playlist; the time
                // label follows the drag whenever the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the activity's playlist as the manager's current playlist before asking for the
     * save, because the save intent carries only the file name.
     */
    private void savePlaylist() {
        Intent msg = new Intent("com.miritix.rosemuhando.Audio544529.PlaylistManager.action.SAVE", null, this, Audio544529_PlaylistManager.class);
        msg.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.FILENAME", "Audio544529_playlist.json");
        Audio544529_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msg);
    }

    /**
     * Acts only once currentTimeView has been looked up. It stops the timer and leaves the label
     * visible, so a blink stopped mid-cycle cannot leave the time hidden.
     */
    private void resetBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the loaded playlist to the audio service, keeping the track it is currently on
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepareCompare();

                // A service playlist identical to the activity's needs no index repair. Otherwise
                // it must at least be the same playlist (isSamePlaylist); a different one is left in the
                // service untouched.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Example: the service's playlist says index 3, but the service is actually
                    // playing a track found at position 5 of newPlaylist, so playIndex becomes 5.
                    // A lookup by item comes first, then a lookup by URI.
                    int playIndex = servicePlaylist.getCurrentIndex();

                    if (playIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(playIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            playIndex = newPlaylist.indexOf(serviceItem);

                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }

                        } else {
                            playIndex = -1;
                        }
                    }

                    // An index that was not found (-1) leaves newPlaylist's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }

                // The service's playback state is copied even when the two playlists were
                // identical.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, which hands it the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // The user selected a track in the playlist
        if (position < 0) {
            // A negative position such as RecyclerView.NO_POSITION (-1) plays nothing.
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and item ids the track position, and onContextItemSelected
     * decodes both: 6 info, 1 ringtone (only with a phone radio), 2 notification, 3 alarm, 4
     * share. An invalid position gets no entries at all.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio544529_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reads the parent class names from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return appChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by requestWriteSettings. On
     * return, a granted permission resumes the recorded action through requestSetRingtone, which
     * may still ask for storage permission; a refusal drops the action.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetRingtone(permissionRequestCode, pendingTrackIndex);
                }
            } else {

                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control-bar taps. Play, pause and stop become start intents carrying the service's
     * own action strings. Prev and next act on the service only while it holds this playlist;
     * otherwise they only move the local cursor and redraw the list. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands over the activity's playlist first, so pressing play after another
                // playlist was playing switches the service to this one, starting at this
                // playlist's current index (or 0 with no playlist).
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio544529.this, audioService.getClass());
                intent.putExtra("com.miritix.rosemuhando.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.miritix.rosemuhando.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio544529.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio544529.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio544529.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio544529.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio544529.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio544529.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.miritix.rosemuhando.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.miritix.rosemuhando.R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }


    /**
     * The item id carries the track position and the group id the action (see onCreateContextMenu).
     * A break ends in the "return true" at the bottom, so only the default case and an id of -1
     * reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int track = item.getItemId();
        if (track != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a sound. Without the system write-settings permission, the
                // request goes through requestWriteSettings and resumes in onActivityResult.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            requestSetRingtone(1, track);
                        } else {
                            requestWriteSettings(1, track);
                        }

                        return true;
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            requestSetRingtone(2, track);
                        } else {
                            requestWriteSettings(2, track);
                        }

                        return true;
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            requestSetRingtone(3, track);
                        } else {
                            requestWriteSettings(3, track);
                        }

                        return true;
                    }
                    break;
                }
                // Share builds plain text with describeTrack and returns true directly only when
                // an ACTION_SEND intent was started.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(track);

                            if (trackItem != null) {
                                String description = describeTrack(trackItem);

                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, TitleFormatter.format(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                // Info stores the item and opens progress dialog 3; onPrepareDialog starts the
                // actual fetch for pendingTrackItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(track);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Group 11 downloads the track into the cache with a PendingIntent that plays it
                // afterwards. The play intent names the track, playlist id, manager action prefix
                // and title, and carries a second PendingIntent that reloads the playlist file.
                // Each PendingIntent gets its own IdGenerator request code.
                case 11: {
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(track);
                        if (playItem != null && playItem.isCacheable() && !playItem.type.isLiveStream()) {
                            int playIntentCode = IdGenerator.next();

                            Playlist playlist = this.playlist;
                            String playTitle = playItem.title;

                            Intent playIntent = new Intent("com.miritix.rosemuhando.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.miritix.rosemuhando.extra.TRACK_INDEX", track);
                            playIntent.putExtra("com.miritix.rosemuhando.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.miritix.rosemuhando.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.miritix.rosemuhando.extra.PLAYLIST_MANAGER_PREFIX", Audio544529_PlaylistManager.getActionPrefix());
                            if (playTitle != null && !playTitle.isEmpty()) {
                                playIntent.putExtra("com.miritix.rosemuhando.extra.TITLE", playTitle);
                            }
                            Intent loadIntent = Audio544529_PlaylistManager.createLoadIntent(this, "Audio544529_playlist.json");
                            playIntent.putExtra("com.miritix.rosemuhando.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent playReceiver = PendingIntent.getService(this, playIntentCode, playIntent, 0);

                            if (playReceiver == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(playItem.uri, false, true, playReceiver);

                            } else {
                                Intent msg = new Intent("com.miritix.rosemuhando.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                msg.putExtra("com.miritix.rosemuhando.extra.FROM_URI", playItem.uri);
                                msg.putExtra("com.miritix.rosemuhando.extra.AUTOPLAY", true);
                                msg.putExtra("com.miritix.rosemuhando.extra.AUTOPLAY_INTENT", playReceiver);
                                startService(msg);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }
                // Group 12 starts a download without autoplay, directly or by intent as in group
                // 11.
                case 12: {
                    if (playlist != null) {
                        AudioItem canceledItem = playlist.getItem(track);
                        if (canceledItem != null && canceledItem.isCacheable() && !canceledItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(canceledItem.uri);

                            } else {
                                Intent msg = new Intent("com.miritix.rosemuhando.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                msg.putExtra("com.miritix.rosemuhando.extra.FROM_URI", canceledItem.uri);
                                msg.putExtra("com.miritix.rosemuhando.extra.AUTOPLAY", false);
                                startService(msg);

                            }
                        }
                    }
                    return true;
                }
                // Group 13 cancels a download, and only through a bound cache service.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem deletedItem = playlist.getItem(track);
                        if (deletedItem != null) {
                            audioCacheService.cancelDownload(deletedItem.uri);
                        }
                    }
                    return true;
                }
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15: {
                    playTrack(track);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Pause (16) and stop (17) act only when the chosen row is the current track of
                // the playlist the service holds; otherwise they end at break.
                case 16: {
                    boolean playing = (audioService != null && playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track));

                    if (playing) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio544529.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }
                case 17: {
                    boolean playing = (audioService != null && playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track));

                    if (playing) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, Audio544529.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }
                // Group 18 rewinds. For the current track it seeks the service to 0. In either
                // case a bound cache service has the saved progress for the item key set to 0, and
                // the list is then redrawn.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
                        boolean clearedCache = false;

                        if (playlistIsCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(track), 0);
                            }
                            clearedCache = true;

                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(track), 0);
                            clearedCache = true;
                        }

                        if (clearedCache) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Group 19 deletes the cached file, directly through a bound cache service or
                // otherwise by a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem deletedItem = playlist.getItem(track);
                        if (deletedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(deletedItem.uri);
                                return true;
                            }

                            Intent msg = new Intent("com.miritix.rosemuhando.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            msg.putExtra("com.miritix.rosemuhando.extra.FROM_URI", deletedItem.uri);
                            startService(msg);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters here: the controls stub is inflated before any control lookup, recyclerView
     * and layoutManager exist before refreshPlaylistAdapter, and saved state is restored before
     * deciding how to load the playlist. An expandable playlist is loaded asynchronously by the
     * manager; a fixed one is built synchronously from resource arrays. Colors start from
     * applyThemeColors(-1), the toolbar theme, until onToolbarSwatchReady supplies a swatch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Locals filled from the saved state and used only for the load decision below; the field
        // showingTrackInfo is assigned separately.
        boolean showingTrackInfo = false;
        boolean gotTrackInfoInProgress = false;
        setToolbarTitle(R.string.Audio544529_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }



        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor starts at -1, which equals 0xFFFFFFFF, so this runs on every creation.
        if (accentColor == 0xFFFFFFFF) {
            accentColor = TitleFormatter.getColor(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Keys must match the ones onSaveInstanceState writes, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gotTrackInfoInProgress = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A spin pending at save time is started again by onCreateOptionsMenu.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // A non-negative AutoPlayTrack is played once, by onServiceConnected or by
            // refreshPlaylistAdapter with a bound service, whichever comes first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);

        }

        autoPlayPending = false;

        // When the manager is not already loading, the track resources decide the path: an
        // expandable playlist goes through loadPlaylist, and any other is built right here.
        if (!Audio544529_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio544529_track_types,
                                                R.array.Audio544529_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // One day is 24*60*60*1000 = 86,400,000 ms; a restored info dialog or fetch passes
                // 0 instead.
                long maxAge = (showingTrackInfo || gotTrackInfoInProgress) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);

            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio544529/playlist_984975_861315_544529";

                builder = builder.fromResources(this,
                                    R.array.Audio544529_track_files,
                                    R.array.Audio544529_track_titles,
                                    R.array.Audio544529_track_descriptions,
                                    R.array.Audio544529_track_types);
                builder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();

                playlist = builder.build();

                refreshPlaylistAdapter();
            }

        } else {
            // A load is already running, so its result arrives as a broadcast once onStart
            // registers the receiver. On a fresh start the refresh flags are recomputed, because
            // there is no saved state to restore them from.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio544529_track_types,
                                                                      R.array.Audio544529_track_files);
            }

            if (Audio544529_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(0xFFFFFFFF);
    }

    /**
     * Dialog 2 inflates the info layout into trackInfoView, which updateTrackInfoViews fills
     * later. Dialog 3 is an indeterminate progress dialog whose cancel aborts the running fetch
     * and removes the dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.miritix.rosemuhando.R.layout.audio_track_info, null);
                    dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.miritix.rosemuhando.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling does work only while a fetch task is recorded.
                            if (pendingInfoTask != null) {
                                pendingInfoTask.cancel(true);
                                pendingInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }});

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share action is shown in the toolbar when room allows. The refresh item exists only when
     * needRefreshAction is set, and it is kept in refreshMenuItem for the spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.miritix.rosemuhando.R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch with interruption and drops the service reference; unbinding
     * was already done in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items that leave handled false also go to the superclass, including the two shuffle items
     * after their mode has been applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio544529.this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            // Prefers what the service is playing: its now-playing text (unless it reads no_track)
            // plus a web URI. Otherwise it uses the activity playlist's current track through
            // describeTrack, and as a last resort the formatted app title.
            case R.id.share:
            {
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }

                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to, TitleFormatter.format(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);

                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // Repeat items count as handled only when there is a playlist; without one the mode is
            // left unchanged and the superclass sees the item.
            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            // Refresh saves the scroll position first, so the re-expanded list can return to it.
            case R.id.refresh:
            {
                savePlaylistPosition();
                requestPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Saves the list position on every pause and clears retainingInstance, which
     * onRetainCustomNonConfigurationInstance raises.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();

        retainingInstance = false;
    }


    /**
     * Puts the track info fields into the views of dialog 2. Each optional section is hidden with
     * its heading and line when its text is null or empty.
     */
    private void updateTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }

        TextView title = trackInfoView.findViewById(com.miritix.rosemuhando.R.id.title_text);

        if (title != null) {
            title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.miritix.rosemuhando.R.string.track_has_no_title));
        }

        View artistHeading = trackInfoView.findViewById(com.miritix.rosemuhando.R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(com.miritix.rosemuhando.R.id.artist_line);
        TextView artist = trackInfoView.findViewById(com.miritix.rosemuhando.R.id.artist_text);

        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artist != null) {
                artist.setText(trackInfoArtist);
                artist.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artist != null) {
                artist.setVisibility(View.GONE);
            }
        }

        View albumHeading = trackInfoView.findViewById(com.miritix.rosemuhando.R.id.album_heading);
        View albumLine = trackInfoView.findViewById(com.miritix.rosemuhando.R.id.album_line);
        TextView album = trackInfoView.findViewById(com.miritix.rosemuhando.R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (album != null) {
                album.setText(trackInfoAlbum);
                album.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (album != null) {
                album.setVisibility(View.GONE);
            }
        }

        View yearHeading = trackInfoView.findViewById(com.miritix.rosemuhando.R.id.year_heading);
        View yearLine = trackInfoView.findViewById(com.miritix.rosemuhando.R.id.year_line);
        TextView year = trackInfoView.findViewById(com.miritix.rosemuhando.R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (year != null) {
                year.setText(trackInfoYear);
                year.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (year != null) {
                year.setVisibility(View.GONE);
            }
        }

        View shoutcastHeading = trackInfoView.findViewById(com.miritix.rosemuhando.R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(com.miritix.rosemuhando.R.id.shoutcast_line);
        TextView shoutcast = trackInfoView.findViewById(com.miritix.rosemuhando.R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcast != null) {
                shoutcast.setText(trackInfoShoutcast);
                shoutcast.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcast != null) {
                shoutcast.setVisibility(View.GONE);
            }
        }

        View descriptionHeading = trackInfoView.findViewById(com.miritix.rosemuhando.R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(com.miritix.rosemuhando.R.id.description_line);
        TextView description = trackInfoView.findViewById(com.miritix.rosemuhando.R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (description != null) {
                description.setText(trackInfoDescription);
                description.setVisibility(View.VISIBLE);

                // Posting defers the scroll until after layout, so the saved offset applies to the
                // full-height text.
                final ScrollView scrollView = trackInfoView.findViewById(com.miritix.rosemuhando.R.id.scrollview);

                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (description != null) {
                description.setVisibility(View.GONE);
            }
        }
    }

    // The track info callbacks reach the activity through these.
    static void showTrackInfo(Audio544529 owner, AudioItem track, ShoutcastInfo info) {
        owner.showTrackInfo(track, info);
    }

    /**
     * Clears the running fetch, so a state save no longer records it.
     */
    static void clearTrackInfoState(Audio544529 owner) {
        owner.pendingInfoTask = null;
        owner.pendingTrackItem = null;
    }

    /**
     * A new info dialog opens scrolled to the top.
     */
    static void prepareTrackInfoDialog(Audio544529 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Lets the track info callbacks refresh the dialog views through the owner.
     */
    static void updateTrackInfoViews(Audio544529 owner) {
        owner.updateTrackInfoViews();
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it refills the views. For 3 it picks the
     * fetch for pendingTrackItem: a live stream gets a metadata task unless its URI equals
     * lastBadHtml, an asset is opened from the playlist folder and read by an asset task, and any
     * other URI goes to a stream task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);


        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                updateTrackInfoViews();
            }

        } else if (id == 3) {

            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastError(item.uri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio544529_TrackInfoFetchCallback(this, item));
                        pendingInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }

                } else {

                    pendingTrackItem = item;

                    Audio544529_TrackInfoLoadListener callback = new Audio544529_TrackInfoLoadListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoFetchTask assetTask = new AssetInfoFetchTask(callback);
                        pendingInfoTask = assetTask;
                        try {
                            // Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String filename = item.uri;
                            String assetFolder = playlist.folder;

                            if (!(assetFolder == null || "".equals(assetFolder))) {
                                filename = assetFolder + "/" + filename;
                            }

                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Audio544529_ShowBasicTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        pendingInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no track recorded, an error task is posted instead.
                if (handler != null) {
                    handler.post(new Audio544529_ShowTrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu items that match the stored shuffle and repeat
     * modes, with the OFF item as the fallback for repeat.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                MenuItem activeItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                                       R.id.shuffle_mode_off :
                                                       R.id.shuffle_mode_on);

                if (activeItem != null) {
                    activeItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem activeItem = subMenu.findItem(id);

                if (activeItem != null) {
                    activeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestSetRingtone and map to the same RingtoneManager types
     * as there. A denial sets nothing, and the pending request is cleared in every case, including
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int ringtoneType;

        switch (requestCode) {

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(pendingTrackIndex, ringtoneType);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(pendingTrackIndex, ringtoneType);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(pendingTrackIndex, ringtoneType);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning to the screen re-syncs an expandable playlist from the manager's last status:
     * EXPANDED expands again, and SAVED reloads with a one-day maximum age. Other statuses leave
     * the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio544529_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll offset is read from the live view only while the dialog is showing.
     * Otherwise it is not saved, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.miritix.rosemuhando.R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);

        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with a START intent and BIND_AUTO_CREATE, so the service is created if needed and the
     * connection callback arrives later. The three receivers are registered with the local
     * broadcast manager and unregistered in onStop. updatePlayerUi runs now and again when the
     * service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();


        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.miritix.rosemuhando.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.miritix.rosemuhando.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.rosemuhando.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.rosemuhando.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.rosemuhando.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.rosemuhando.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.rosemuhando.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.rosemuhando.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miritix.rosemuhando.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.rosemuhando.Audio544529.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.rosemuhando.Audio544529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.rosemuhando.Audio544529.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.rosemuhando.Audio544529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.rosemuhando.Audio544529.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }



        updatePlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache pass, unbinds, unregisters the receivers, and forgets the cached views. The receiver
     * fields are nulled so the next onStart registers fresh ones.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio544529_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }




        titleView = null;
        seekBar = null;

        stopRefreshSpin();
        // The blink starts again when the service connects on the next start.
        resetBlink();
    }

    /**
     * A background other than -1 (0xFFFFFFFF) recolors the controls bar. The foreground always
     * goes to applyThemeColors, where -1 again means the toolbar theme is used.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != 0xFFFFFFFF) {
            toolbarSwatchColor = bgColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(fgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.miritix.rosemuhando.R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.miritix.rosemuhando.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.miritix.rosemuhando.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED replace the activity's playlist with the
     * manager's, reapply the stored modes, reconcile with the service and redraw; LOADED also
     * saves the playlist and refreshes the player UI. NOT_LOADED falls back to expanding from
     * resources, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.miritix.rosemuhando.Audio544529.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service against the
                // previous playlist. A service with no playlist also counts, so it receives the
                // new one below.
                boolean serviceHasPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist temp = Audio544529_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);


                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right after loading writes the playlist back to the JSON file.
                    savePlaylist();


                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }


                    updatePlayerUi();

                    // Same blink restart as in onServiceConnected, for a paused session of this
                    // playlist.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }

            } else if ("com.miritix.rosemuhando.Audio544529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestPlaylistExpand();

            } else if ("com.miritix.rosemuhando.Audio544529.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist temp = Audio544529_PlaylistManager.getCurrentPlaylist();

                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);


                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to give.
                stopRefreshSpin();

            } else if ("com.miritix.rosemuhando.Audio544529.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.miritix.rosemuhando.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus constant
                    // name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }


        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Copies service broadcasts into the controls. State changes reset or restart the time label,
     * seek bar and buttons; position broadcasts move the bar; text broadcasts set the title;
     * errors replace the title with their message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only broadcasts about this activity's playlist update the controls
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.miritix.rosemuhando.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.miritix.rosemuhando.extra.STATE");

                intent.getIntExtra("com.miritix.rosemuhando.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);



                // Preparing shows pause and a zeroed bar. Stopped zeroes everything and blanks a
                // real title. Playing rebuilds the whole UI, which also restarts the progress
                // updater. Paused starts the blink.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        resetBlink();

                        // A real title is blanked on stop, while a title that already reads
                        // no_track is left alone.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    default:
                        break;
                }

                // Each STATE_CHANGED broadcast for this playlist redraws the list when an adapter
                // exists, so the row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.miritix.rosemuhando.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.miritix.rosemuhando.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }

            } else if ("com.miritix.rosemuhando.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.miritix.rosemuhando.extra.NOW_PLAYING_TEXT");

                // An empty title becomes no_track. While the service is stopped, a non-empty title
                // is blanked if a real title is currently shown.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {

                    title = "";
                }

                setTrackTitle(title);

            } else if (!"com.miritix.rosemuhando.broadcast.TRACK_CHANGED".equals(action)
                    && "com.miritix.rosemuhando.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED matches no branch, so only ERROR reaches here; a missing message
                // leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.miritix.rosemuhando.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
