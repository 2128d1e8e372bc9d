/*
 * Shows a list of audio tracks with a playback bar, and drives playback through a bound
 * AudioService while keeping the activity's Playlist and the service's playlist in step. The
 * playlist comes either straight from resource arrays or from Audio544520_PlaylistManager. That
 * service is started with LOAD, EXPAND and SAVE intents and answers with local broadcasts, which
 * PlaylistManagerReceiver turns into a new list, a list view refresh and a hand-off to the
 * service. onStart binds the service and registers the three broadcast receivers, and onStop
 * saves, unbinds and unregisters them, so local broadcasts reach the screen only while it is
 * started. Per-track context menus can set a track as a ringtone, notification or alarm sound once
 * the needed permissions are granted, share it, manage its cached download, or open a track info
 * dialog filled by background fetch tasks.
 */
package com.miritix.rosemuhando;

import android.Manifest;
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

public class Audio544520 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by all instances of this activity; isParentReachable is its only user in this class.
     */
    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();
    /**
     * Background color from the toolbar swatch, applied to the music controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found. Several
     * paths compare it with the no_track string to decide whether the shown title may be replaced.
     * It is saved as "StatusText" and restored in onCreate.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected. It keeps its value after unbinding; only
     * onDestroy sets it back to null.
     */
    private AudioService audioService;
    /**
     * The three receiver fields are null while unregistered. onStart creates and registers each
     * one only when it is null, and onStop unregisters and nulls it, so a second onStart cannot
     * register a duplicate.
     */
    private Audio544520.AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects; most cache actions fall back to sending an intent to
     * AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private Audio544520.SetRingtoneReceiver ringtoneReceiver;
    private Audio544520.PlaylistManagerReceiver playlistReceiver;
    /**
     * Every receiver here is registered through this manager, so only broadcasts sent inside the
     * app's process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop; its loop checks isCancelled on each track, so a cancel ends
     * the pass early.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the contents of the track info dialog (id 2). showTrackInfo fills
     * them, updateTrackInfoViews copies them into the views, and onSaveInstanceState and onCreate
     * carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched, set while the progress dialog (id 3) is up. It is
     * saved as "GettingTrackInfo", and a restored value makes onCreate treat a dialog as showing.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    InfoTask infoTask;
    /**
     * Compared with a live stream's uri by isNewHtml; an equal uri skips the metadata fetch and
     * shows basic info at once. volatile makes a write from one thread visible to reads on any
     * other.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track arrays need the playlist manager to expand them
     * (Playlist.isExpandable). It turns on the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first moment a playlist and the service are both available
     * (onServiceConnected or setupPlaylistView) plays track 0, and then it is cleared.
     */
    private boolean playFirstTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation at that point. It is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item is kept. It follows playlistExpandable and is saved as
     * "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog should be showing. Its OK button or a cancel clears it, and
     * onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by this screen. After onServiceConnected adopts the service's list, this can
     * be the very instance the service plays.
     */
    private Playlist playlist;
    private PlaylistHolder playlistHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate fills it from TitleFormatter.getColor, and the share
     * fallbacks pass it to TitleFormatter.format.
     */
    int titleStyle = -1;
    /**
     * A ringtone request that waits on a rationale dialog, the storage permission answer or the
     * write-settings screen. The type is the menu group (1 ringtone, 2 notification, 3 alarm) and
     * the index is the track. -1 in both means nothing is pending, and both are reset once the
     * request is answered or dropped.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so a new message replaces the text on screen instead of
     * queueing another toast.
     */
    private Toast toast;
    /**
     * Tint for the transport controls, and for shuffle and repeat when they are on; inactiveColor
     * tints shuffle and repeat when they are off. applyColors recomputes both from the toolbar
     * theme.
     */
    private int activeColor;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is set by the connection callback, while serviceBinding is set as soon as
     * bindService is called. Checking both keeps onStart from binding again while a connection is
     * still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * The four enabled flags start true in the constructor; onCreateContextMenu and
     * onContextItemSelected check them before offering or running the ringtone, notification,
     * alarm and share actions.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareActionVisible = true;
    /**
     * Visibility that the next blink tick applies to the current-time view; it flips on every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity.
     * showTrackInfo and the info fetch fallbacks use it to run their UI work on that thread.
     */
    private final Handler handler;
    private int screenRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is played
     * once a playlist and the service are both available, then reset to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection playlistConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinker;
    /**
     * Refreshes the seek bar and the current time once a second while the service is playing.
     */
    private Runnable progressUpdater;

    /**
     * Sets the instance defaults. The two ServiceConnections, the blinker and the progress updater
     * are built here as anonymous classes that read and write the activity's fields.
     */
    public Audio544520() {
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = 0xDFFFFFFF;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.handler = new Handler();
        this.autoPlayTrack = -1;
        // Connection to AudioService. On connect, it reconciles the activity's playlist with the
        // service's before any auto-play runs, and then redraws the shuffle and repeat icons.
        this.playlistConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // ServiceBinder carries a reference to the service; the null checks below cover
                // the case where get() yields null.
                Audio544520.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Audio544520.this.serviceBound = true;
                Audio544520.this.updatePlaybackUi();
                // Reattaching to a paused track of this playlist resumes the blinking time display
                // that onStop stopped.
                if(Audio544520.this.audioService != null && Audio544520.this.isPlayingPlaylist() && Audio544520.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio544520.this.blinker != null) {
                    Audio544520.this.blinker.start();
                }

                if(Audio544520.this.playlist != null && Audio544520.this.audioService != null) {
                    Playlist serviceList = Audio544520.this.audioService.getPlaylist();
                    // If the service has a non-empty list that isSamePlaylist as ours, the
                    // service's list wins. The activity adopts the service's instance, so both
                    // share one current index and state, and the adapter is pointed at it. A
                    // non-empty list from another playlist is left alone, so whatever the service
                    // is playing keeps playing.
                    if(serviceList != null && serviceList.size() != 0) {
                        if(Audio544520.this.playlist.isSamePlaylist(serviceList)) {
                            Audio544520.this.playlist = serviceList;
                            Audio544520.this.audioService.startIndex = 0;
                            Audio544520.this.audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Audio544520.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    } else {
                        // An empty or missing service list is replaced by the activity's list,
                        // with auto-resume turned off.
                        Audio544520.this.audioService.setPlaylist(Audio544520.this.playlist);
                        Audio544520.this.audioService.startIndex = 0;
                        Audio544520.this.audioService.setAutoResume(false);
                    }

                    // autoPlayTrack wins over playFirstTrack. Both are cleared, so a later
                    // reconnect does not start playback again.
                    if(Audio544520.this.autoPlayTrack >= 0) {
                        Audio544520.this.playTrack(Audio544520.this.autoPlayTrack);
                        Audio544520.this.autoPlayTrack = -1;
                        Audio544520.this.playFirstTrack = false;
                    } else if(Audio544520.this.playFirstTrack) {
                        Audio544520.this.playTrack(0);
                        Audio544520.this.playFirstTrack = false;
                    }
                }

                // The icons come from the saved preferences, not from either playlist.
                Audio544520.this.updateShuffleIcon(Audio544520.this.getShuffleMode());
                Audio544520.this.updateRepeatIcon(Audio544520.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is reset; audioService keeps its last reference.
                Audio544520.this.serviceBound = false;
            }
        };
        // Connection to AudioCacheService. On connect, it points the service at "audio_cache.dat"
        // and loads this screen's own "Audio544520_cache.dat".
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                Audio544520.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Audio544520.this.cacheBound = true;
                Audio544520.this.cacheService.setCurrentFile("audio_cache.dat");
                Audio544520.this.cacheService.loadFile("Audio544520_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Audio544520.this.cacheBound = false;
                // A lost cache connection also drops playlistHolder.
                Audio544520.this.playlistHolder = null;
            }
        };
        // Toggles the current-time view between VISIBLE and INVISIBLE while a track is
        // paused. stopBlinking always leaves it visible.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if(Audio544520.this.currentTimeView != null) {
                    Audio544520.this.currentTimeView.setVisibility(Audio544520.this.blinkVisible?View.VISIBLE:View.INVISIBLE);
                    Audio544520.this.blinkVisible = !Audio544520.this.blinkVisible;
                }

            }
        });
        // A position of -1 shows as "0:00". The runnable re-posts itself on the seek bar only
        // while isPlaying is true, so the chain ends by itself on pause or stop; updatePlaybackUi
        // starts a new chain when playback resumes.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Audio544520.this.audioService != null) {
                    if(Audio544520.this.seekBar != null) {
                        int position = Audio544520.this.audioService.getPosition();
                        if(position != -1) {
                            Audio544520.this.seekBar.setProgress(position);
                            Audio544520.this.setCurrentTimeText(TimeFormat.format(position));
                        } else {
                            Audio544520.this.seekBar.setProgress(position);
                            Audio544520.this.setCurrentTimeText("0:00");
                        }

                        if(Audio544520.this.audioService.isPlaying()) {
                            Audio544520.this.seekBar.postDelayed(Audio544520.this.progressUpdater, 1000L);
                        }

                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one track: the title, then the non-empty extras in brackets, then
     * the uri for web items. Example: title "Song", year "", composer "Ann" and genre "Pop" give
     * "Song (Ann, Pop)"; with only the year "1999" it gives "Song (1999)". An item without a title
     * falls back to its uri. The result is always wrapped in the listening_to string, including
     * for a null item.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String year = item.year;
                String composer = item.composer;
                String genre = item.genre;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasComposer = composer != null && composer.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                // The bracket is added only when at least one extra is present, so a bare title
                // never gets an empty "()".
                if(hasYear || hasComposer || hasGenre) {
                    String extras = title + " (";
                    // The year leads and each later part is preceded by ", ". Without a year, the
                    // composer leads, and the genre stands alone only when both the year and the
                    // composer are missing.
                    if(hasYear) {
                        extras = extras + year;
                        if(hasComposer) {
                            extras = extras + ", " + composer;
                        }

                        if(hasGenre) {
                            extras = extras + ", " + genre;
                        }
                    } else if(!hasComposer) {
                        if(hasGenre) {
                            extras = extras + genre;
                        }
                    } else {
                        extras = extras + composer;
                        if(hasGenre) {
                            extras = extras + ", " + genre;
                        }
                    }

                    title = extras + ")";
                }

                // A web item gets its uri appended after a space.
                text = item.hasWebUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Sets one track as the ringtone (1), notification (2) or alarm (3) sound once
     * WRITE_EXTERNAL_STORAGE is granted. Without the permission, it either explains first in a
     * confirm dialog or asks at once, using the type as the request code, so
     * onRequestPermissionsResult can finish the job from pendingItemIndex. With the permission, it
     * calls setItemAsSound right away and clears the pending pair.
     */
    private void requestRingtone(int type, final int index) {
        this.pendingRingtoneType = type;
        this.pendingItemIndex = index;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK asks for the permission with the stored type as the request code.
                        // Cancel, any other button and a back-press cancel all drop the pending
                        // request.
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio544520.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio544520.this.pendingRingtoneType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio544520.this.pendingRingtoneType = -1;
                                Audio544520.this.pendingItemIndex = -1;
                                break;
                            }
                            default: {
                                Audio544520.this.pendingRingtoneType = -1;
                                Audio544520.this.pendingItemIndex = -1;
                            }
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio544520.this.pendingRingtoneType = -1;
                        Audio544520.this.pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {

            // Menu types map to RingtoneManager constants. Any other type sets nothing and only
            // clears the pending pair.
            switch(type) {
            case 1:
                this.setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                // Menu type 3 (alarm) becomes RingtoneManager.TYPE_ALARM here, the value
                // getSoundLabel expects for alarms.
                this.setItemAsSound(index, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRingtoneType = -1;
            this.pendingItemIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum
     * accepted age in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the second one triggers expandPlaylist.
     */
    private void startPlaylistLoad(long maxage) {
        Intent intent = new Intent("com.miritix.rosemuhando.Audio544520.PlaylistManager.action.LOAD", null, this, Audio544520_PlaylistManager.class);
        intent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.FILENAME", "Audio544520_playlist.json");
        intent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
        this.startService(intent);
    }

    // Entry point for the track info callbacks.
    static void deliverTrackInfo(Audio544520 activity, AudioItem item, ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * Clears the running fetch, then does the UI work in a runnable posted on handler. That
     * runnable removes the progress dialog (id 3), fills the trackInfo fields and shows dialog 2.
     * Artist, album and year are set empty, so those sections stay hidden. A null info, or the
     * very object ShoutcastInfo.empty() returns, yields an empty stream section and the plain
     * track title.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.infoTask = null;
        this.trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio544520.this.removeDialog(3);
                    String moreInfo;
                    if(info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is shown below the track title after a blank
                        // line. For example, "Radio" and "Tune" give "Radio", an empty line, then
                        // "Tune".
                        Audio544520.this.trackInfoTitle = info.getSongTitle().length() > 0?item.title + lineSeparator + lineSeparator + info.getSongTitle():item.title;
                        // One line each for online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, joined with
                        // the platform line separator.
                        moreInfo = Audio544520.this.getString(info.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + lineSeparator + Audio544520.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + Audio544520.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + Audio544520.this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + Audio544520.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio544520.this.trackInfoTitle = item.title;
                        moreInfo = "";
                    }

                    Audio544520.this.trackInfoShoutcast = moreInfo;
                    Audio544520.this.trackInfoArtist = "";
                    Audio544520.this.trackInfoAlbum = "";
                    Audio544520.this.trackInfoYear = "";
                    // The description comes from the item, so it shows even when no stream info
                    // arrived.
                    Audio544520.this.trackInfoDescription = item.description;
                    Audio544520.this.trackInfoScrollY = 0;
                    Audio544520.this.showingTrackInfo = true;
                    Audio544520.this.showDialog(2);
                    Audio544520.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * SHUFFLE only retints the current drawable with the active color. SEQUENTIAL and any other
     * mode set the shuffle drawable again and dim it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton button = this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            switch(mode) {
            case SEQUENTIAL:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * Applies a shuffle mode to the activity's list and the service's list, updates the icon,
     * saves the mode under "PLAYLIST_MODE" and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        Playlist serviceList = null;
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if(this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }

        // A service list with the same tracks as the activity's list is not shuffled a second
        // time. One that holds other tracks is reshuffled, and so is any service list when the
        // activity has no list.
        if(serviceList != null) {
            serviceList.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !serviceList.hasSameTracks(this.playlist))) {
                serviceList.shuffle();
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes to disk before returning, in the same way as for "REPEAT_MODE"
                // below.
                editor.commit();
            }
        }

        // The menu paths pass null, so they change the mode silently; the toolbar button passes a
        // message.
        if(toast != null && toast.length() > 0) {
            this.showToast(toast);
        }

    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. Every case ends with one SRC_IN tint: active for
     * ONE_TRACK and ALL_TRACKS, dimmed for OFF and anything else.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            switch(mode) {
            case OFF:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * The service receives the new mode directly, unlike shuffle, which is written into its
     * playlist. The mode is also stored on the activity's list and saved under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument. A
     * back-press goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
    }

    /**
     * Pause is shown only while the service is playing this activity's playlist; otherwise play is
     * shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && this.isPlayingPlaylist();
        // The buttons are looked up once and then cached; onCreate may already have cached them.
        if(this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only when the cache service is known and the cached file for path exists on disk.
     * CacheSyncTask calls it from its background thread, so the file check runs off the UI thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * Any non-null uri counts as new while lastBadHtml is null, and a null uri never does.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Asks the user to allow system-settings writes while keeping the pending pair. OK opens the
     * system screen for this package with request code 50, and onActivityResult then retries
     * requestRingtone if the permission was granted.
     */
    private void requestWriteSettings(int type, final int index) {
        this.pendingRingtoneType = type;
        this.pendingItemIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.miritix.rosemuhando"));
                    Audio544520.this.startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    Audio544520.this.pendingRingtoneType = -1;
                    Audio544520.this.pendingItemIndex = -1;
                    break;
                default:
                    Audio544520.this.pendingRingtoneType = -1;
                    Audio544520.this.pendingItemIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio544520.this.pendingRingtoneType = -1;
                Audio544520.this.pendingItemIndex = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if(serviceList != null) {
                Playlist.prepareCompare();
                // If the service list is identical to the activity's list (which is the new list
                // itself when the receivers call this), the index fix is skipped. If the service
                // list belongs to another playlist, the method returns without handing anything
                // over.
                if(!serviceList.isIdenticalTo(this.playlist)) {
                    if(!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's index is kept if it still points at the item being
                    // played. Otherwise the played item is searched for in the new list, first as
                    // an item and then by uri. Example: index 4 no longer matches the playing
                    // track, which the new list holds at 2, so the new list's current index
                    // becomes 2. A miss leaves -1, which isValidIndex rejects.
                    int index = serviceList.getCurrentIndex();
                    if(index == -1 || !AudioItem.isSameItem(serviceList.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if(current != null) {
                            index = newPlaylist.indexOf(current);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied into the new list whenever the service
                // has a list, even when the index fix was skipped.
                newPlaylist.playerState = this.audioService.getState();
            }

            // When the service has no list, it still receives the new one, without any copied
            // state.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Picks the control colors. -1 means the active color is derived as the contrast of the
     * toolbar theme's background; without a toolbar theme, the previous activeColor stays. The
     * inactive color is a dimmed blend of that background and the active color, or equals the
     * active color when there is no theme. Transport buttons and time texts get the active color,
     * and shuffle and repeat start dimmed until their update methods retint them.
     */
    private void applyColors(int activeTextColor) {
        if(activeTextColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                activeTextColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, themeResId));
                this.activeColor = activeTextColor;
            }
        } else {
            this.activeColor = activeTextColor;
        }

        this.inactiveColor = this.activeColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeResId != 0) {
            this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getBackgroundColor(this, toolbarThemeResId), this.activeColor);
        }

        ImageView view = this.findViewById(R.id.play);
        if(view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = this.findViewById(R.id.pause);
        if(view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

        view = this.findViewById(R.id.prev);
        if(view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = this.findViewById(R.id.next);
        if(view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = this.findViewById(R.id.indicator_shuffle);
        if(view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = this.findViewById(R.id.indicator_repeat);
        if(view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

    }

    /**
     * Hands one track to SetRingtoneService, which receives the item, the playlist folder and the
     * RingtoneManager type. It refuses with a long toast when external storage is not mounted,
     * there is no playlist, the index has no item, the item is a live stream, or a ringtone is
     * requested on a device without telephony.
     */
    private void setItemAsSound(int index, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem item = null;
            if(this.playlist != null) {
                if(this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        // getSoundLabel throws for any type other than the three RingtoneManager
                        // constants, so callers must convert menu type 3 before calling here.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundLabel(type)), Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.miritix.rosemuhando.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.miritix.rosemuhando.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.miritix.rosemuhando.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundLabel(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Each of these text setters looks its view up once and caches it. onStop clears only
     * trackTitleView and seekBar, so the time views stay cached.
     */
    private void setTotalTimeText(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Makes index the current track and starts it by handing the playlist to the service along
     * with a play intent that carries the track index. The item is fetched through the adapter
     * only to check that it exists, so no adapter, no item or no service means nothing plays.
     * recyclerView must already be set, as onCreate does.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = adapter.getItem(index);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.miritix.rosemuhando.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes updatePlaybackUi replace the title with the
            // service's now-playing text.
            this.trackTitleView = null;
            // If the service is not bound yet, the same intent also binds it, and
            // onServiceConnected redraws the UI.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    private void setCurrentTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Resource label for a RingtoneManager type, used in the "unable to set" toasts. Any other
     * value throws IllegalArgumentException.
     */
    private String getSoundLabel(int type) {
        int label = 0;
        switch(type) {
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

        return this.getString(label);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found, so the saved and compared
        // status follows every call.
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Rebuilds the playlist from the resource track arrays. A playlist shell holding the name, the
     * saved modes and this class name is published through
     * Audio544520_PlaylistManager.setCurrentPlaylist. EXPAND is then started with the array ids,
     * the JSON file name and a request to save after expanding. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.miritix.rosemuhando.Audio544520.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio544520_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio544520/playlist_984975_861315_544520";
        playlistExpander.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.activityClassName = this.getClass().getName();
        // The shell is published before startService, while the intent itself carries only
        // resource ids and the file name.
        Audio544520_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.FILES_RES_ID", R.array.Audio544520_track_files);
        intent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio544520_track_titles);
        intent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio544520_track_descriptions);
        intent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio544520_track_types);
        intent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.FILENAME", "Audio544520_playlist.json");
        intent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Binds this.playlist to the list view, creating the adapter the first time and swapping its
     * playlist later. It then scrolls to the position savePlaylistState stored under "listIndex",
     * or 0 when nothing was saved.
     */
    private void setupPlaylistView() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio544520));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play needs both a playlist and the service; without the service, the flags stay set
        // for onServiceConnected. A track is started only when the service is stopped, or paused
        // on another playlist, so playback already under way is not restarted. autoPlayTrack wins
        // over playFirstTrack.
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                boolean isPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isPlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                if(!this.playFirstTrack) {
                    return;
                }

                boolean isPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isPlaylist) {
                    this.playTrack(0);
                }
            }

            this.playFirstTrack = false;
        }

    }

    /**
     * Shuffle and repeat live in this named file. The scroll position and player state use the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.miritix.rosemuhando.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved name wins, with OFF as the default; the playlist and the service are consulted
     * only if prefs is null. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(repeat == null) {
            if(this.playlist != null) {
                repeat = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeat = this.audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Same pattern for shuffle: key "PLAYLIST_MODE", default SEQUENTIAL, with the same valueOf
     * behavior on an unknown name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, and
     * 0 is stored in that case.
     */
    private void savePlaylistState() {
        if(this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    // Player state and current index are stored only when a playlist exists;
                    // onPause and the refresh action both call this.
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * Many UI updates and all AudioServiceReceiver handling depend on this check, so playback of
     * another playlist leaves this screen's controls alone.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below Build.VERSION_CODES.M there is no runtime check for writing system settings, so this
     * returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view. If the menu has not been created yet,
     * progressPending records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean progressPending = false;
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }

        if(this.refreshItem == null) {
            progressPending = true;
        }

        this.progressPending = progressPending;
    }

    /**
     * Collapses the refresh item and clears any pending request; onStop and the expand results
     * call this.
     */
    private void stopRefreshAnimation() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressPending = false;
    }

    /**
     * Redraws the playback bar from the service. The seek bar is looked up again on each call and
     * is enabled only while the service plays this playlist; its max is then the track duration,
     * and progress, times and title come from the service. Otherwise everything resets to "0:00"
     * and no_track, blinking stops and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                String currentTime;
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, or the status is
                    // null or no_track. This way a message such as an error set by setTrackTitle
                    // survives a redraw.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    // -1 from getPosition or getDuration stands for no value and is shown as
                    // "0:00".
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    this.setCurrentTimeText(currentTime);
                    int totalTime = this.audioService.getDuration();
                    currentTime = "0:00";
                    if(totalTime != -1) {
                        currentTime = TimeFormat.format(totalTime);
                    }

                    this.setTotalTimeText(currentTime);
                    // Starts the one-second updater only while the service is playing.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Seeking happens in onProgressChanged for changes made by the user, so the
                // service seeks repeatedly while the thumb is dragged. The start- and
                // stop-tracking callbacks do nothing.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio544520.this.audioService != null) {
                            if(Audio544520.this.isPlayingPlaylist()) {
                                Audio544520.this.audioService.seekTo(progress);
                            }

                            Audio544520.this.setCurrentTimeText(TimeFormat.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Publishes the playlist through the manager's static holder before starting SAVE; the intent
     * carries only the file name "Audio544520_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.miritix.rosemuhando.Audio544520.PlaylistManager.action.SAVE", null, this, Audio544520_PlaylistManager.class);
        intent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.FILENAME", "Audio544520_playlist.json");
        Audio544520_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Leaves the time visible so stopping never leaves it hidden mid-blink. It acts only when
     * both the blinker and the view exist.
     */
    private void stopBlinking() {
        // This needs both the blinker and the view; before the view is first looked up, a stop
        // request does nothing.
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position >= 0) {
            this.playTrack(position);
            Audio544520.getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if(this.playlist != null) {
            if(this.playlist.isValidIndex(index)) {
                AudioItem item = this.playlist.getItem(index);
                if(item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    // A slot with no item gets the generic menu title and no info entry, but still
                    // the sound and share entries.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if(this.ringtoneEnabled && this.hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }

                if(this.notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if(this.alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if(this.shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio544520_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses. If the permission is now granted, the
        // stored pair goes back through requestRingtone, which may still ask for the storage
        // permission; if not, the pair is dropped.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRingtoneType != -1 && this.pendingItemIndex != -1) {
                    this.requestRingtone(this.pendingRingtoneType, this.pendingItemIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the playback bar buttons. Play hands the playlist to the service and starts at the
     * list's current index, or 0 when there is no list. Prev and next go to the service only when
     * it plays this playlist; otherwise they just move the list's current index and redraw the
     * rows without playing. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles from
     * OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if(this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.miritix.rosemuhando.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.miritix.rosemuhando.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio544520.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                if(this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch(mode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    /**
     * Runs the action picked from a track's context menu. Group 6 opens the progress dialog (id
     * 3), whose onPrepareDialog starts the info fetch. Groups 1 to 3 check the write-settings
     * permission first and then, in requestRingtone, the storage permission. Groups 11 to 19 act
     * on the cache or playback of one track; "break groups" leaves both switches and returns true
     * without the analytics calls, while a plain break reaches them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track and goes to super.
        if(itemId != -1) {
            int groupId = item.getGroupId();
            if(groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                groups:
                switch(groupId) {
                case 1:
                    if(this.ringtoneEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestRingtone(1, itemId);
                            return true;
                        }
                        this.requestWriteSettings(1, itemId);
                        return true;
                    }
                    // A disabled sound group breaks out and still returns true below.
                    break;
                case 2:
                    if(this.notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestRingtone(2, itemId);
                            return true;
                        }
                        this.requestWriteSettings(2, itemId);
                        return true;
                    }
                    break;
                case 3:
                    if(this.alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestRingtone(3, itemId);
                            return true;
                        }
                        this.requestWriteSettings(3, itemId);
                        return true;
                    }
                    break;
                case 4:
                    if(this.shareEnabled) {
                        if(this.playlist != null) {
                            // Share builds a plain-text ACTION_SEND intent from formatNowPlaying,
                            // or toasts when there is no list or no item.
                            AudioItem selected = this.playlist.getItem(itemId);
                            if(selected != null) {
                                String text = this.formatNowPlaying(selected);
                                String msgText = text.length() == 0 ? this.getString(R.string.listening_to, TitleFormatter.format(this, this.titleStyle)) : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msgText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                default: {
                    Intent cacheIntent;
                    Intent actionIntent;
                    switch(groupId) {
                    // Downloads the track, then plays it. A PendingIntent to AudioService's PLAY
                    // action carries the track index, the playlist id, the manager's action
                    // prefix, the title and a second PendingIntent that reloads
                    // "Audio544520_playlist.json". It is handed to the cache download as the
                    // autoplay intent. Live streams and items that are not cacheable are skipped.
                    case 11:
                        if(this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if(selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from
                                // IdGenerator.next(), so two requests to the same service that
                                // differ only in extras are not merged into one.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = selected.title;
                                Intent playIntent = new Intent("com.miritix.rosemuhando.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.miritix.rosemuhando.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.miritix.rosemuhando.extra.PLAYER_TYPE", 0);
                                if(currentPlaylist != null) {
                                    playIntent.putExtra("com.miritix.rosemuhando.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playIntent.putExtra("com.miritix.rosemuhando.extra.PLAYLIST_MANAGER_PREFIX", Audio544520_PlaylistManager.getActionPrefix());
                                if(title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.miritix.rosemuhando.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio544520_PlaylistManager.createLoadIntent(this, "Audio544520_playlist.json");
                                playIntent.putExtra("com.miritix.rosemuhando.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if(service != null) {
                                    // A known cache service is called directly; otherwise the same
                                    // request goes out as a DOWNLOAD intent to AudioCacheService.
                                    if(this.cacheService != null) {
                                        this.cacheService.download(selected.uri, false, true, service);
                                        break;
                                    }

                                    Intent downloadIntent = new Intent("com.miritix.rosemuhando.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.miritix.rosemuhando.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("com.miritix.rosemuhando.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.miritix.rosemuhando.extra.AUTOPLAY_INTENT", service);
                                    this.startService(downloadIntent);
                                    break;
                                }

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break groups;
                    case 12:
                        // Download only, with autoplay off, by the same two routes as above.
                        if(this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if(selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                                if(this.cacheService != null) {
                                    this.cacheService.download(selected.uri);
                                    return true;
                                }

                                cacheIntent = new Intent("com.miritix.rosemuhando.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.miritix.rosemuhando.extra.FROM_URI", selected.uri);
                                cacheIntent.putExtra("com.miritix.rosemuhando.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                                return true;
                            }
                        }
                        break groups;
                    case 13:
                        // Cancelling a download works only through a known cache service.
                        if(this.playlist != null && this.cacheService != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if(selected != null) {
                                this.cacheService.cancelDownload(selected.uri);
                                return true;
                            }
                        }
                        break groups;
                    // Groups 14 and 15 both just play the track.
                    case 14:
                    case 15:
                        this.playTrack(itemId);
                        break;
                    case 16:
                        // Pause (16) and stop (17) act only when the service plays this playlist
                        // and the track is its current one.
                        if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            actionIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(actionIntent);
                            return true;
                        }
                        break groups;
                    case 17:
                        if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            actionIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(actionIntent);
                            return true;
                        }
                        break groups;
                    case 18:
                        // Restart from the beginning. For the current track, the service seeks to
                        // 0 and the track's saved cache progress is reset. Any other track only
                        // has its saved progress reset, which needs the cache service. The rows
                        // are redrawn when something changed.
                        if(this.audioService != null && this.playlist != null) {
                            if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoResume(false);
                                this.audioService.seekTo(0);
                                if(this.cacheService != null) {
                                    this.cacheService.setProgress(this.playlist.getItemKey(itemId), 0);
                                }

                                changed = true;
                            } else if(this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getItemKey(itemId), 0);
                                changed = true;
                            }

                            if(changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break groups;
                    case 19:
                        // Deletes the cached file, either directly or through a DELETE intent.
                        if(this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if(selected != null) {
                                if(this.cacheService != null) {
                                    this.cacheService.delete(selected.uri);
                                    return true;
                                }

                                cacheIntent = new Intent("com.miritix.rosemuhando.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.miritix.rosemuhando.extra.FROM_URI", selected.uri);
                                this.startService(cacheIntent);
                                return true;
                            }
                        }
                        break groups;
                    default:
                        return super.onContextItemSelected(item);
                    }

                    Audio544520.getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                }
            } else if(this.playlist != null) {
                // Group 6 remembers the track and shows the progress dialog; the fetch starts from
                // onPrepareDialog.
                AudioItem selected = this.playlist.getItem(itemId);
                if(selected != null) {
                    selected.type.isLiveStream();
                    this.trackInfoItem = selected;
                    this.showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio544520_activity_title);
        ViewStub stub = this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout instead of the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            // If inflate returns null, the stub is hidden.
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = this.findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView is used without null checks throughout the class, so the layout must
        // contain R.id.recycler.
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.titleStyle == -1) {
            this.titleStyle = TitleFormatter.getColor(this);
        }

        boolean showing = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored fetch item means the progress dialog was up; the load below treats this
            // like an open info dialog.
            if(this.trackInfoItem != null) {
                showing = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstTrack = false;
        if(!Audio544520_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio544520_track_types, R.array.Audio544520_track_files);
            if(this.playlistExpandable) {
                this.needRefresh = true;
                // Normally a saved playlist is accepted up to 86400000 ms (24 hours) old; while an
                // info dialog is being restored, the maximum age passed is 0.
                this.startPlaylistLoad(!this.showingTrackInfo && !showing?86400000L:0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio544520/playlist_984975_861315_544520";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio544520_track_files, R.array.Audio544520_track_titles, R.array.Audio544520_track_descriptions, R.array.Audio544520_track_types);
                playlistExpander.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
                playlistExpander.shuffleMode = this.getShuffleMode();
                playlistExpander.repeatMode = this.getRepeatMode();
                playlistExpander.activityClassName = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.setupPlaylistView();
            }
        } else {
            // During a load that is already running, a fresh start only derives the flags, and the
            // refresh animation resumes if the manager is expanding.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio544520_track_types, R.array.Audio544520_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if(Audio544520_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.screenRotation = display.getRotation();
        }

        // -1 derives the colors from the toolbar theme; onToolbarSwatchReady may apply a swatch
        // color later.
        this.applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Closing with OK or by cancelling both clear showingTrackInfo, so a later
                    // state save does not bring the dialog back.
                    Audio544520.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio544520.this.showingTrackInfo = false;
                }
            }).create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling aborts the fetch and removes dialog 3, so the next showDialog(3)
                    // builds it again and starts a new fetch. Once the task is gone, a cancel does
                    // nothing.
                    if(Audio544520.this.infoTask != null) {
                        Audio544520.this.infoTask.cancel(true);
                        Audio544520.this.infoTask = null;
                        Audio544520.this.trackInfoItem = null;
                        Audio544520.this.removeDialog(3);
                    }

                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.progressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled and the service reference dropped before the base class tears
        // down.
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
        case R.id.goto_current_track:
            Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
            toast.show();
            handled = true;
            break;
        case R.id.refresh:
            this.savePlaylistState();
            this.expandPlaylist();
            Audio544520.getEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        // For share, a service track gives listening_to around its now-playing text (unless that
        // text is no_track), plus the uri of a web item. Otherwise the list's current item goes
        // through formatNowPlaying. If the text is still empty, listening_to wraps
        // TitleFormatter.format's text.
        case R.id.share:
            String text = "";
            if(this.audioService != null && this.audioService.hasTrack()) {
                String nowPlaying = this.audioService.getNowPlayingText();
                if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                    text = this.getString(R.string.listening_to, nowPlaying);
                }

                AudioItem currentItem = this.audioService.getCurrentItem();
                if(currentItem != null && currentItem.hasWebUri()) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + currentItem.uri;
                }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = this.playlist.getCurrentItem();
                text = this.formatNowPlaying(currentItem);
            }

            String msgText = text;
            if(text.length() == 0) {
                msgText = this.getString(R.string.listening_to, TitleFormatter.format(this, this.titleStyle));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, msgText);
            this.startActivity(shareIntent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }

            handled = true;
        }

        return handled?true:super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Clears the running fetch, so a state save no longer records it.
     */
    void resetTrackInfo() {
        this.infoTask = null;
        this.trackInfoItem = null;
    }

    /**
     * A new info dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Puts the trackInfo fields into the views of dialog 2. Each section is hidden (View.GONE)
     * when its value is null or empty.
     */
    void updateTrackInfoViews() {
        // Does nothing until dialog 2 has been created.
        if(this.trackInfoView == null) {
            return;
        }

        TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
        if(titleView != null) {
            if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                titleView.setText(this.trackInfoTitle);
            } else {
                // An empty title shows the track_has_no_title text instead of hiding the row.
                titleView.setText(this.getString(R.string.track_has_no_title));
            }
        }

        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
        View line = this.trackInfoView.findViewById(R.id.artist_line);
        TextView valueText = this.trackInfoView.findViewById(R.id.artist_text);
        if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if(heading != null) {
                heading.setVisibility(View.VISIBLE);
            }

            if(line != null) {
                line.setVisibility(View.VISIBLE);
            }

            if(valueText != null) {
                valueText.setText(this.trackInfoArtist);
                valueText.setVisibility(View.VISIBLE);
            }
        } else {
            if(heading != null) {
                heading.setVisibility(View.GONE);
            }

            if(line != null) {
                line.setVisibility(View.GONE);
            }

            if(valueText != null) {
                valueText.setVisibility(View.GONE);
            }
        }

        heading = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        valueText = this.trackInfoView.findViewById(R.id.album_text);
        if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if(heading != null) {
                heading.setVisibility(View.VISIBLE);
            }

            if(line != null) {
                line.setVisibility(View.VISIBLE);
            }

            if(valueText != null) {
                valueText.setText(this.trackInfoAlbum);
                valueText.setVisibility(View.VISIBLE);
            }
        } else {
            if(heading != null) {
                heading.setVisibility(View.GONE);
            }

            if(line != null) {
                line.setVisibility(View.GONE);
            }

            if(valueText != null) {
                valueText.setVisibility(View.GONE);
            }
        }

        heading = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        valueText = this.trackInfoView.findViewById(R.id.year_text);
        if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if(heading != null) {
                heading.setVisibility(View.VISIBLE);
            }

            if(line != null) {
                line.setVisibility(View.VISIBLE);
            }

            if(valueText != null) {
                valueText.setText(this.trackInfoYear);
                valueText.setVisibility(View.VISIBLE);
            }
        } else {
            if(heading != null) {
                heading.setVisibility(View.GONE);
            }

            if(line != null) {
                line.setVisibility(View.GONE);
            }

            if(valueText != null) {
                valueText.setVisibility(View.GONE);
            }
        }

        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        valueText = this.trackInfoView.findViewById(R.id.shoutcast_text);
        if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if(heading != null) {
                heading.setVisibility(View.VISIBLE);
            }

            if(line != null) {
                line.setVisibility(View.VISIBLE);
            }

            if(valueText != null) {
                valueText.setText(this.trackInfoShoutcast);
                valueText.setVisibility(View.VISIBLE);
            }
        } else {
            if(heading != null) {
                heading.setVisibility(View.GONE);
            }

            if(line != null) {
                line.setVisibility(View.GONE);
            }

            if(valueText != null) {
                valueText.setVisibility(View.GONE);
            }
        }

        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        valueText = this.trackInfoView.findViewById(R.id.description_text);
        if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if(heading != null) {
                heading.setVisibility(View.VISIBLE);
            }

            if(line != null) {
                line.setVisibility(View.VISIBLE);
            }

            if(valueText != null) {
                valueText.setText(this.trackInfoDescription);
                valueText.setVisibility(View.VISIBLE);
                // The scroll is posted so it runs after the new text is laid out, restoring the
                // saved offset (0 for a new dialog). Only a shown description restores the scroll
                // position.
                final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Audio544520.this.trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if(heading != null) {
                heading.setVisibility(View.GONE);
            }

            if(line != null) {
                line.setVisibility(View.GONE);
            }

            if(valueText != null) {
                valueText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                this.updateTrackInfoViews();
            }
        } else if(id == 3) {
            final AudioItem item = this.trackInfoItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(this.isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        Audio544520_TrackInfoFetchCallback infoFetchCallback = new Audio544520_TrackInfoFetchCallback(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(infoFetchCallback);
                        this.infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    Audio544520_TrackInfoLoadListener infoFetchCallback = new Audio544520_TrackInfoLoadListener(this, item);
                    if(!item.isAsset()) {
                        StreamInfoTask task = new StreamInfoTask(infoFetchCallback);
                        this.infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        AssetInfoFetchTask task = new AssetInfoFetchTask(infoFetchCallback);
                        this.infoTask = task;

                        try {
                            String fileName = item.uri;
                            // The asset path is folder/uri. For example, folder "audio" and uri
                            // "a.mp3" give "audio/a.mp3", and an empty or null folder gives
                            // "a.mp3".
                            String assetPath = this.playlist.folder;
                            if(assetPath != null && !"".equals(assetPath)) {
                                assetPath = assetPath + "/" + fileName;
                            } else {
                                assetPath = fileName;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            this.infoTask = null;
                            this.trackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Audio544520_ShowBasicTrackInfoTask(this, item));
                            }
                        }
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Audio544520_ShowTrackInfoErrorTask(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is shown, checks the submenu entries that match the saved shuffle and
        // repeat modes; an unknown repeat mode checks "off".
        Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if(submenu != null) {
                MenuItem viewItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if(viewItem != null) {
                    viewItem.setChecked(true);
                }
            }
        }

        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if(submenu != null) {
                int resId;
                MenuItem checkedItem;
                switch(repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        checkedItem = submenu.findItem(resId);
                        if(checkedItem != null) {
                            checkedItem.setChecked(true);
                        }
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        checkedItem = submenu.findItem(resId);
                        if(checkedItem != null) {
                            checkedItem.setChecked(true);
                        }
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        checkedItem = submenu.findItem(resId);
                        if(checkedItem != null) {
                            checkedItem.setChecked(true);
                        }
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        checkedItem = submenu.findItem(resId);
                        if(checkedItem != null) {
                            checkedItem.setChecked(true);
                        }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request codes are the menu sound types from requestRingtone: 1 ringtone, 2 notification,
        // and 3 alarm, which is passed on as RingtoneManager.TYPE_ALARM. An empty array means the
        // request was interrupted, and nothing is set.
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared after every result, including request codes passed to super.
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        // When an expandable screen comes back, the manager's last status decides what happens:
        // EXPANDED expands again, SAVED reloads with the 24-hour maximum age, and any other status
        // does nothing.
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio544520_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fetch item is saved only while a fetch is running. The dialog's scroll offset is
        // read from the live view only while the info dialog is showing; otherwise no offset is
        // written, and onCreate reads 0.
        if(this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // Reads the player type, binds to AudioService with a START intent unless already bound or
        // binding, registers receivers for service, ringtone and playlist broadcasts, and redraws
        // the bar. On the first start audioService is still null at this point, so the bar shows
        // the stopped state until onServiceConnected redraws it.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.miritix.rosemuhando.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.miritix.rosemuhando.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected arrives later on
            // the main thread.
            this.bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if(this.audioReceiver == null) {
            filter = new IntentFilter("com.miritix.rosemuhando.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.rosemuhando.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.rosemuhando.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.rosemuhando.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.rosemuhando.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new Audio544520.AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.miritix.rosemuhando.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miritix.rosemuhando.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Audio544520.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            filter = new IntentFilter("com.miritix.rosemuhando.Audio544520.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.rosemuhando.Audio544520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.rosemuhando.Audio544520.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.rosemuhando.Audio544520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.rosemuhando.Audio544520.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new Audio544520.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving, cancels the cache
        // sync, unbinds, unregisters the receivers and drops the cached title view and seek bar,
        // so the next start looks them up again.
        super.onStop();
        if(this.playlistExpandable && !Audio544520_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.playlistConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
        // The blink starts again when the service connects on the next start.
        this.stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int actionButtonTextColor) {
        // -1 means there is no swatch color; the button colors are applied anyway.
        if(bgColor != -1) {
            LinearLayout controls;
            this.toolbarColor = bgColor;
            controls = this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColors(actionButtonTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.miritix.rosemuhando.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.miritix.rosemuhando.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED take the
     * manager's current playlist, give it the saved modes, merge it with the service's list,
     * rebind the list view and icons, and hand it to the service; only a loaded list is saved
     * again here. PLAYLIST_NOT_LOADED rebuilds the list from the resource arrays. An ERROR with
     * the ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceUpdate = true;
            if("com.miritix.rosemuhando.Audio544520.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceUpdate stays true when the service's list is null or is the same
                // playlist. It turns false when there is no service, or when the service plays a
                // different playlist, which the service then keeps.
                if(Audio544520.this.audioService == null || Audio544520.this.audioService.getPlaylist() != null && !Audio544520.this.audioService.getPlaylist().isSamePlaylist(Audio544520.this.playlist)) {
                    serviceUpdate = false;
                }

                Playlist.RepeatMode repeatMode = Audio544520.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio544520.this.getShuffleMode();
                Playlist loadedList = Audio544520_PlaylistManager.getCurrentPlaylist();
                // A null manager playlist leaves the screen and the service as they are.
                if(loadedList != null) {
                    Audio544520.this.playlist = loadedList;
                    Audio544520.this.playlist.repeatMode = repeatMode;
                    Audio544520.this.playlist.shuffleMode = shuffleMode;
                    Audio544520.this.syncWithServicePlaylist(Audio544520.this.playlist);
                    Audio544520.this.setupPlaylistView();
                    Audio544520.this.updateShuffleIcon(Audio544520.this.getShuffleMode());
                    Audio544520.this.updateRepeatIcon(Audio544520.this.getRepeatMode());
                    Audio544520.this.savePlaylist();
                    if(serviceUpdate) {
                        Audio544520.this.audioService.setPlaylist(Audio544520.this.playlist);
                        Audio544520.this.audioService.startIndex = 0;
                    }

                    Audio544520.this.updatePlaybackUi();
                    // A paused track of this list starts the blinking time again.
                    if(Audio544520.this.audioService != null && Audio544520.this.isPlayingPlaylist() && Audio544520.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio544520.this.blinker != null) {
                        Audio544520.this.blinker.start();
                    }
                }
                return;
            }

            if("com.miritix.rosemuhando.Audio544520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio544520.this.expandPlaylist();
                return;
            }

            if("com.miritix.rosemuhando.Audio544520.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(Audio544520.this.audioService == null || Audio544520.this.audioService.getPlaylist() != null && !Audio544520.this.audioService.getPlaylist().isSamePlaylist(Audio544520.this.playlist)) {
                    serviceUpdate = false;
                }

                Playlist.RepeatMode repeatMode = Audio544520.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio544520.this.getShuffleMode();
                Playlist expandedList = Audio544520_PlaylistManager.getCurrentPlaylist();
                if(expandedList != null) {
                    Audio544520.this.playlist = expandedList;
                    Audio544520.this.playlist.repeatMode = repeatMode;
                    Audio544520.this.playlist.shuffleMode = shuffleMode;
                    Audio544520.this.syncWithServicePlaylist(Audio544520.this.playlist);
                    Audio544520.this.setupPlaylistView();
                    Audio544520.this.updateShuffleIcon(Audio544520.this.getShuffleMode());
                    Audio544520.this.updateRepeatIcon(Audio544520.this.getRepeatMode());
                    if(serviceUpdate) {
                        Audio544520.this.audioService.setPlaylist(Audio544520.this.playlist);
                        Audio544520.this.audioService.startIndex = 0;
                    }
                }

                // The animation stops even when no playlist came back.
                Audio544520.this.stopRefreshAnimation();
                return;
            }

            if(!"com.miritix.rosemuhando.Audio544520.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.miritix.rosemuhando.Audio544520.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.miritix.rosemuhando.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        Audio544520.this.stopRefreshAnimation();
                        return;
                    default:
                        return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Applies AudioService broadcasts to the playback bar, ignoring all of them while the service
     * plays a different playlist. STATE_CHANGED switches the buttons, blinking and progress for
     * each state and then redraws the rows. POSITION_CHANGED moves the seek bar, and
     * NOW_PLAYING_TEXT_CHANGED and ERROR update the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio544520.this.isPlayingPlaylist()) {
                if("com.miritix.rosemuhando.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.miritix.rosemuhando.extra.STATE");
                    intent.getIntExtra("com.miritix.rosemuhando.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch(state) {
                    // Preparing shows the pause button at once and resets progress before the
                    // track starts playing.
                    case Preparing:
                        if(Audio544520.this.audioService != null) {
                            Audio544520.this.setTrackTitle(Audio544520.this.audioService.getNowPlayingText());
                        }

                        Audio544520.this.updatePlayPauseButtons(true);
                        Audio544520.this.stopBlinking();
                        if(Audio544520.this.seekBar != null) {
                            Audio544520.this.seekBar.setProgress(0);
                        }

                        Audio544520.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if(Audio544520.this.seekBar == null) {
                            Audio544520.this.seekBar = Audio544520.this.findViewById(R.id.seekbar);
                        }

                        if(Audio544520.this.seekBar != null) {
                            Audio544520.this.seekBar.setProgress(0);
                        }

                        Audio544520.this.setCurrentTimeText("0:00");
                        Audio544520.this.updatePlayPauseButtons(false);
                        Audio544520.this.stopBlinking();
                        // A stopped track blanks the title, but a no_track status is left as it
                        // is.
                        if(Audio544520.this.statusText != null && !Audio544520.this.statusText.equals(Audio544520.this.getString(R.string.no_track))) {
                            Audio544520.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio544520.this.updatePlaybackUi();
                        Audio544520.this.updatePlayPauseButtons(true);
                        Audio544520.this.stopBlinking();
                        break;
                    // Paused shows the play button and blinks the current time; Preparing, Playing
                    // and Stopped end the blinking.
                    case Paused:
                        Audio544520.this.updatePlayPauseButtons(false);
                        if(Audio544520.this.blinker != null) {
                            Audio544520.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                    }

                    RecyclerView.Adapter adapter = Audio544520.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.miritix.rosemuhando.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio544520.this.seekBar != null) {
                        int progress = intent.getIntExtra("com.miritix.rosemuhando.extra.SEEK_POSITION", 0);
                        Audio544520.this.seekBar.setProgress(progress);
                        Audio544520.this.setCurrentTimeText(TimeFormat.format(progress));
                    }
                } else if("com.miritix.rosemuhando.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String msg = intent.getStringExtra("com.miritix.rosemuhando.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped and the title is
                    // not no_track, any new text is replaced by an empty title.
                    if(msg != null && msg.length() != 0) {
                        if(Audio544520.this.audioService != null && Audio544520.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio544520.this.statusText != null && !Audio544520.this.statusText.equals(Audio544520.this.getString(R.string.no_track))) {
                            msg = "";
                        }
                    } else {
                        msg = Audio544520.this.getString(R.string.no_track);
                    }

                    Audio544520.this.setTrackTitle(msg);
                } else if(!"com.miritix.rosemuhando.broadcast.TRACK_CHANGED".equals(action) && "com.miritix.rosemuhando.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.miritix.rosemuhando.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audio544520.this.setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute. doInBackground reads the activity's playlist and
         * services from the background thread.
         */
        Audio544520 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && activity.cacheService != null) {
                // Network state is read once per run, not per track.
                boolean onWifi = NetworkState.isWifi();
                boolean networkAvailable = NetworkState.isAvailable();
                if(activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, a placeholder item stands in; isCurrent
                    // is only acted on together with isServicePlaylist.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if(activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // The saved flag is cleared off Wi-Fi or when the cached file no
                                // longer exists.
                                if(cacheItem.saved) {
                                    if(!(onWifi && activity.isCachedFileAvailable(cacheItem.key))) {
                                        activity.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(onWifi && activity.isCachedFileAvailable(cacheItem.key)) {
                                        activity.cacheService.setSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads restart only when a network is available, and
                                // only for cacheable, non-live tracks. A PLAYING or STREAMING mark
                                // on any track that is not the service's current one becomes
                                // STOPPED.
                                if(networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if(track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                } else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the player's state; a track that is neither playing nor paused keeps
                            // its status.
                            if(isServicePlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the saved and downloaded marks are reconciled, by
                    // the same rules as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            if(activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if(cacheItem.saved) {
                                    if(onWifi && activity.isCachedFileAvailable(cacheItem.key)) {
                                        continue;
                                    }
                                    activity.cacheService.setSaved(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(onWifi && activity.isCachedFileAvailable(cacheItem.key)) {
                                        activity.cacheService.setSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The result tells whether any status was written during the pass.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only after a run that was not cancelled and changed something.
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
