/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reporting each
 * outcome as a local broadcast and storing a status in SharedPreferences. A LOAD intent reads a
 * file through Playlist.PlaylistLoader and rejects it when it is older than a maximum age. An
 * EXPAND intent builds a new playlist from the loaded one plus four string-array resources, hands
 * it to AudioService and may save it. A SAVE intent writes the loaded playlist. The static
 * loadedPlaylist is the shared state: LOAD and EXPAND replace it, EXPAND and SAVE read it, so
 * those two need a prior LOAD or setLoadedPlaylist call.
 */
package com.miritix.rosemuhando;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio544524_PlaylistManager extends IntentService {


    /**
     * Returned by getActionPrefix; the broadcast actions append "broadcast." and the request
     * actions append "action.", so the two families never share a name.
     */
    private static final String ACTION_PREFIX
            = "com.miritix.rosemuhando.Audio544524.PlaylistManager.";
    private static final String ACTION_MESSAGE_PREFIX
            = ACTION_PREFIX + "broadcast.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras use their own prefix, which lacks the Audio544524 segment of ACTION_PREFIX, so extra
     * keys must come from these constants rather than be rebuilt from the action prefix.
     */
    private static final String EXTRA_PREFIX
            = "com.miritix.rosemuhando.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


    /**
     * setStatus writes status.name() here and readStatus parses it back with valueOf, so renaming
     * a PlaylistStatus constant makes a previously stored name unreadable.
     */
    private static final String PREFERENCES_NAME = "com.miritix.rosemuhando.Audio544524.PlaylistManager";
    private static final String STATUS_PREFERENCE_KEY = "STATUS";

    /**
     * The default maximum time, in milliseconds, since the last update which
     *  will be considered fresh.  Playlists older than this value are
     *  considered stale.
     */
    private static final long PLAYLIST_LIFETIME_MILLISECS = 1000 * 60 * 60 * 24;


    /**
     * Static so it outlives this service instance: an IntentService stops once its queue is empty,
     * and the next start creates a new instance that still sees this playlist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread; they are the handles through which a CANCEL
     * reaches work already running.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile boolean cancelled;
    /**
     * This in-memory value starts as UNKNOWN in each new instance, while the stored preference
     * keeps the last value written by any instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;


    public Audio544524_PlaylistManager() {
        super("Audio544524_PlaylistManager");
    }


    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, because that check requires
     * maxAgeMillis > 0, so a file of any age loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio544524_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE works on without running
     * LOAD first.
     */
    static void setLoadedPlaylist(Playlist playlist) {
       Audio544524_PlaylistManager.loadedPlaylist = playlist;
    }



    @Override
    public void onCreate() {
    	super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * CANCEL is handled here, on the main thread, because intents queued for onHandleIntent wait
     * until the current one finishes. It sets the flag, marks the loader cancelled and cancels the
     * expander, then still passes the intent to super, which queues it; onHandleIntent has no
     * CANCEL branch, so it does nothing there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Special-case processing for the CANCEL action, so that we don't
    	// have to wait for the wrapped handler to get around to seeing it.
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (this.playlistFile != null) {
    				this.playlistFile.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
    			}
    			if (this.expander != null) {
    				this.expander.cancel();
    			}
    			this.stopSelf();
    	}}

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING, so a write in progress can finish;
        // only reading or writing outside a save is cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistFile != null && (this.playlistFile.isReading()
                    || this.playlistFile.isWriting())) {
                this.playlistFile.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }}

        // The expander is cancelled only while it is running or pending, so a finished expander is
        // left alone.
        if (this.expander != null
                && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before any check, so status queries report it even if the
                // intent fails at once.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                // When the extra is absent the one-day default applies; createLoadIntent always
                // puts 0, which disables the age check.
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        PLAYLIST_LIFETIME_MILLISECS);
                // A null or empty filename ends the request with ERROR_LOADING and an ERROR
                // broadcast that carries no filename when it is null.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                	return;
                }

                Playlist playlistToLoad = loadPlaylist(filename, maxAgeMillis);
                // Any of three sources counts as cancellation: the flag set by CANCEL, the
                // loader's own state, or an expander left from an earlier EXPAND in this instance.
                // This is checked before the null test because a cancelled load also returns null.
                if (cancelled
                		|| (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                if (playlistToLoad == null) {
                    Intent failedReceiptIntent = new Intent();
                    final String ACTION_PLAYLIST_NOT_LOADED = ACTION_MESSAGE_PREFIX
                            + "PLAYLIST_NOT_LOADED";
                    failedReceiptIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    failedReceiptIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    failedReceiptIntent.putExtra(
                            EXTRA_STATUS, status.name());
                    failedReceiptIntent.putExtra(
                            EXTRA_FILENAME, filename);
                    this.localBroadcastManager.sendBroadcast(failedReceiptIntent);
                    return;
                }

                // Store the loaded playlist and broadcast its ID.
                else {
                    Intent receiptIntent = new Intent();
                    final String ACTION_PLAYLIST_LOADED =
                            ACTION_MESSAGE_PREFIX
                                    + "PLAYLIST_LOADED";
                    receiptIntent.setAction(ACTION_PLAYLIST_LOADED);
                    receiptIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a successful, uncancelled load replaces the shared playlist.
                    this.loadedPlaylist = playlistToLoad;
                    receiptIntent.putExtra(EXTRA_FILENAME,
                            filename);
                    receiptIntent.putExtra(
                            EXTRA_PLAYLIST_ID,
                            playlistToLoad.id);
                    this.localBroadcastManager.sendBroadcast(receiptIntent);
                }
            } // end if action == ACTION_LOAD

            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so every later step in this branch uses the same
                // playlist, whatever the static field is set to meanwhile.
                Playlist originalLoadedPlaylist = this.loadedPlaylist;
                if (originalLoadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String loadedPlaylistId = originalLoadedPlaylist.id;

                // Missing extras yield 0, which is never a valid resource ID, so senders must
                // supply all four array IDs.
                final int filesArrayId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titlesArrayId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descriptionsArrayId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesArrayId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty filename. A null filename passes this
                // test, since "".equals(null) is false, but savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);


                Playlist expandedPlaylist = null;

                // A CANCEL received before this point stops the request before the expander is
                // built, reporting the playlist ID.
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalLoadedPlaylist.id);
                    return;
                }
                else if (originalLoadedPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // Create the expander from the loaded playlist's ID
                        //  and title.
                        expander = new Playlist.PlaylistExpander(
                                originalLoadedPlaylist.id,
                                originalLoadedPlaylist.title);
                        // The four arrays are passed to expand in the order files, titles,
                        // descriptions, types, and build then produces the new playlist.
                        if (expander != null) {
                            final String[] files = resources
                                    .getStringArray(filesArrayId);
                            final String[] titles = resources
                                    .getStringArray(titlesArrayId);
                            final String[] descriptions = resources
                                    .getStringArray(descriptionsArrayId);
                            final String[] types = resources
                                    .getStringArray(typesArrayId);
                            // Copy the loaded playlist's properties to the
                            //  expander.
                            expander.title =
                                    originalLoadedPlaylist.title;
                            expander.description =
                                    originalLoadedPlaylist.description;
                            expander.artwork =
                                    originalLoadedPlaylist.artwork;
                            expander.lastUpdated =
                                    originalLoadedPlaylist.lastUpdated;
                            expandedPlaylist = expander
                                    .expand(files, titles, descriptions, types)
                                    .build();
                        }
                    }
                }

                // Report a cancellation that happened while expanding.
                if (expander != null && expander.isCancelled()) {
                    // A cancellation during expand takes precedence over any playlist that was
                    // built, so a partial result is never published.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                }
                else if (expandedPlaylist != null) {
                    // EXPANDED is stored before AudioService gets the playlist and before the
                    // receipt is sent, so a receiver querying status sees the final state.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Hand the expanded playlist to the audio service.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast a receipt that the expanding operation
                    //  has completed.
                    if (expandedPlaylist != null) {

                        final String ACTION_PLAYLIST_EXPANDED
                                = ACTION_MESSAGE_PREFIX
                                      + "PLAYLIST_EXPANDED";
                        Intent receivedIntent = new Intent();
                        receivedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        receivedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here, a later SAVE writes the expanded playlist.
                        this.loadedPlaylist = expandedPlaylist;
                        receivedIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        this.localBroadcastManager.sendBroadcast(receivedIntent);
                    }

                    // A save requested with the expansion runs in the same worker call, so the
                    // status moves straight from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                }
                else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            }// end if action == ACTION_EXPAND

            else if (ACTION_SAVE.equals(action)) {

            	// If no playlist has been loaded or the filename is missing, savePlaylist
            	// overwrites this with ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
                savePlaylist(this.loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * The given playlist is saved under the given filename, and if the write
     * operation is successful, a result receipt intent is sent to anything
     * which may be listening for the result.
     *
     * @param playlist the playlist to save
     * @param filename the filename under which to save the given playlist
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        // Validation comes before the status change, so an invalid request goes straight to
        // ERROR_SAVING without passing through SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

    	setStatus(PlaylistStatus.SAVING);

        // The loader is stored in the field so that CANCEL can reach it; onDestroy skips it while
        // the status is SAVING.
        this.playlistFile = new Playlist.PlaylistLoader(playlist);
        if (this.playlistFile != null) {
            try {
                this.playlistFile.save(this, filename);
                // SAVED is stored only after save returns without an IOException, and the
                // PLAYLIST_SAVED receipt follows it.
                setStatus(PlaylistStatus.SAVED);

                Intent outgoingIntent = new Intent();
                String action = ACTION_MESSAGE_PREFIX
                        + "PLAYLIST_SAVED";
                outgoingIntent.setAction(action);
                outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                outgoingIntent.putExtra(EXTRA_FILENAME,
                        filename);
                this.localBroadcastManager.sendBroadcast(outgoingIntent);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns null on cancellation, failure, a stale file, a missing file or an I/O error, leaving
     * the status at LOADING, ERROR_LOADING, STALE, NOT_FOUND or ERROR_LOADING respectively. A
     * cancellation sets no status here, because the caller reports it as CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            try {
                // The time is taken before load, so the time spent reading does not add to the
                // file's age.
                final long currentTime = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if (this.playlistFile.isCancelled()
                        || this.playlistFile.hasFailed()) {
                    // do nothing with the playlist here
                    if (this.playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                	// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                	// currentTime, the age exceeds the limit and the result is STALE. A timestamp
                	// later than currentTime gives a negative age and is also treated as stale.
                	final long playlistAgeMillis = currentTime
                            - this.playlistFile.timestamp;
                	if (maxAgeMillis > 0
                	        && (playlistAgeMillis < 0
                			|| playlistAgeMillis > maxAgeMillis)) {
                		setStatus(PlaylistStatus.STALE);
                		return null;
                	}

                    // The playlist is read only after the age check passes, so a stale file is
                    // never parsed.
                    playlist =
                            this.playlistFile.readPlaylist(this);
                    // AudioService receives the playlist here, before the caller checks for
                    // cancellation, so it can be told of a load that is later reported as
                    // cancelled.
                    setStatus(PlaylistStatus.FRESH);

                    // Hand the loaded playlist to the audio service.
                    AudioService.onPlaylistLoaded(playlist);
                }

            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * The field serves this instance, and the preference serves readStatus in other components and
     * later instances. commit writes synchronously, which suits the worker thread and makes the
     * value readable as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;

    	// Write the status variable to shared prefs under the
    	//  STATUS_PREFERENCE_KEY key, so that the static query
    	//  functions below can read it.

    	SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(STATUS_PREFERENCE_KEY, status.name());
    			editor.commit();
    		}
    	}
    }



    /**
     * Sends the current status, so callers must call setStatus before this. The filename and
     * playlist ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final String ACTION_ERROR = ACTION_MESSAGE_PREFIX
                + "ERROR";
        Intent receiptIntent = new Intent();
        receiptIntent.setAction(ACTION_ERROR);
        receiptIntent.addCategory(Intent.CATEGORY_DEFAULT);
        receiptIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            receiptIntent.putExtra(EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            receiptIntent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        this.localBroadcastManager.sendBroadcast(receiptIntent);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(STATUS_PREFERENCE_KEY)) {
    			String resultString = prefs.getString(STATUS_PREFERENCE_KEY,
    					PlaylistStatus.UNKNOWN.name());
    			result = PlaylistStatus.valueOf(resultString);
    		}
    	}

    	return result;
    }

    static Playlist getLoadedPlaylist() {
        return Audio544524_PlaylistManager.loadedPlaylist;
    }

    /**
     * These helpers read the stored status, not a live instance, so they report the last status
     * written even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        result = (status == PlaylistStatus.EXPANDING);

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        result = (status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING);

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        result = (status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING);

        return result;
    }
}
