/*
 * Runs playlist loading, expansion and saving on a background worker thread. Each step's progress
 * is recorded as a status string in shared preferences, and results are reported as local
 * broadcasts. A CANCEL intent is handled at once in onStartCommand on the main thread. Every other
 * intent is queued for onHandleIntent, which runs LOAD, EXPAND or SAVE one at a time. LOAD and
 * EXPAND replace the static current playlist, which later EXPAND and SAVE intents then read. The
 * static readers let any context query the last stored status without binding to the service.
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

public class Audio544529_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand on the main thread sets its cancel state while the worker
     * thread is loading or saving through it.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, in onStartCommand, so once a CANCEL arrives every later check on this
     * service instance sees it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; the error and not-loaded broadcasts
     * send its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance of the service and outlives onDestroy for as long
     * as the process lives.
     */
    private static Playlist currentPlaylist;

    public Audio544529_PlaylistManager() {
        super("Audio544529_PlaylistManager");
    }

    /**
     * Sets a maximum age of 0, so loadPlaylist accepts a stored playlist of any age. An intent
     * without this extra gets a default of one day in onHandleIntent. The caller still has to
     * start the service with the returned intent.
     */
    static Intent createLoadIntent(Context aContext, String requiredFilename) {
        Intent result = new Intent(getActionPrefix() + "action.LOAD", null, aContext, Audio544529_PlaylistManager.class);
        result.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.FILENAME", requiredFilename);
        result.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and its age passes
     * the check. On that path it sets FRESH and notifies AudioService before returning. For
     * example, with a maximum age of 86400000 and a stored timestamp two days old, the age is
     * 172800000, so the status becomes STALE and the result is null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        PlaylistStatus status;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Taken before the load, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age = now - storage.timestamp;
                    // A maximum age of 0 or less accepts a stored playlist of any age
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        Playlist result = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                        return result;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled load returns null without setting a status here, so status stays
                // LOADING. STALE and ERROR_LOADING also end here with null.
                return null;
            } catch (FileNotFoundException fnfe) {
                // A missing file becomes NOT_FOUND, which onHandleIntent reports as a
                // PLAYLIST_NOT_LOADED broadcast rather than an ERROR broadcast.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }

        return null;
    }

    /**
     * Opens the same preferences file as setStatus: the action prefix cut at its last dot, which
     * drops only the trailing dot. If the stored string names no PlaylistStatus constant, valueOf
     * throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper aContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = aContext.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().lastIndexOf(".")),
                MODE_PRIVATE
        );
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }

    /**
     * Used for the action names, the broadcast names and the preferences file name, so changing it
     * changes all three.
     */
    public static String getActionPrefix() {
        return "com.miritix.rosemuhando.Audio544529.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an ERROR
     * broadcast before anything is written. On success the status goes SAVING, then SAVED, and a
     * PLAYLIST_SAVED broadcast carries the filename.
     */
    private void savePlaylist(Playlist aPlaylist, String filename) {
        if ((aPlaylist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing storage with a writer lets onStartCommand's cancel reach the save in progress.
        // onDestroy leaves it alone while the status is SAVING.
        storage = new Playlist.PlaylistLoader(aPlaylist);
        if (storage != null) {
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

    }

    /**
     * Uses commit rather than apply, so the value is written synchronously and readStatus from
     * another component sees it once this returns.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        SharedPreferences prefs = getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().lastIndexOf(".")),
                MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", aStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Always carries the current status name, so receivers tell the cause apart by STATUS. The
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String requiredFilename, String requiredPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.STATUS", status.name());
        if (requiredFilename != null) {
            broadcastIntent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.FILENAME", requiredFilename);
        }
        if (requiredPlaylistId != null) {
            broadcastIntent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.PLAYLIST_ID", requiredPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper aContext) {
        return ((readStatus(aContext) == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper aContext) {
        PlaylistStatus currentStatus = readStatus(aContext);
        return ((currentStatus == PlaylistStatus.LOADING)
                || (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING also counts as saving, so during an expansion isLoading, isSaving and isExpanding
     * all return true.
     */
    static boolean isSaving(ContextWrapper aContext) {
        PlaylistStatus currentStatus = readStatus(aContext);
        return ((currentStatus == PlaylistStatus.SAVING)
                || (currentStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get a broadcastManager, which is used to fire broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only while it is reading or writing and the status is not
        // SAVING. The expander is cancelled only while it is pending or running.
        if ((status != PlaylistStatus.SAVING) && (storage != null) && ((storage.isReading()) || (storage.isWriting()))) {
            // Cancel a pending load unless a save is in progress
            storage.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, one intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist result = null;
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String requiredFilename = intent.getStringExtra("com.miritix.rosemuhando.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets it to 0.
                final long maxAgeMillisecs = intent.getLongExtra("com.miritix.rosemuhando.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((requiredFilename != null) && (!"".equals(requiredFilename))) {
                    result = loadPlaylist(requiredFilename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(requiredFilename, null);
                    return;
                }
                // Cancellation is checked before the result. A playlist that did load is then not
                // stored as current, and the broadcast is ERROR with CANCELLED_LOADING.
                if (cancelled || ((storage != null) && (storage.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(requiredFilename, null);
                } else if (result != null) {
                    if (result != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Keep the loaded playlist as the current one
                        currentPlaylist = result;
                        broadcastIntent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.FILENAME", requiredFilename);
                        broadcastIntent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when the result is null without cancellation. The STATUS extra then
                    // holds what loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING, or LOADING
                    // when the loader reported cancellation itself.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.FILENAME", requiredFilename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever playlist is current, so a LOAD or a
                // setCurrentPlaylist call must come first. Otherwise the status becomes
                // ERROR_EXPANDING and the error carries no id.
                final Playlist requiredPlaylist = currentPlaylist;
                if (requiredPlaylist != null) {
                    final String requiredPlaylistId = requiredPlaylist.id;
                    // All four resource ids must name string-array resources. getStringArray
                    // throws Resources.NotFoundException for an id that matches no resource, such
                    // as the default 0.
                    final int requiredFilesResId = intent.getIntExtra("com.miritix.rosemuhando.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int requiredTitlesResId = intent.getIntExtra("com.miritix.rosemuhando.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int requiredDescriptionsResId = intent.getIntExtra("com.miritix.rosemuhando.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int requiredTrackTypesResId = intent.getIntExtra("com.miritix.rosemuhando.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String requiredFilename = intent.getStringExtra("com.miritix.rosemuhando.PlaylistManager.extra.FILENAME");
                    // Saving happens only when the flag is true and the filename is not empty. A
                    // null filename still passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean requiredSaveAfterExpanding = (!"".equals(requiredFilename) && (intent.getBooleanExtra("com.miritix.rosemuhando.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, requiredPlaylist.id);
                        return;
                    } else if (requiredPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes the id and title of the current playlist, and the
                            // lines below copy its other metadata. expand then adds the four
                            // parallel arrays, and build returns a new playlist.
                            expander = new Playlist.PlaylistExpander(requiredPlaylist.id, requiredPlaylist.title);
                            if (expander != null) {
                                String[] filesToPropagate = resources.getStringArray(requiredFilesResId);
                                String[] titlesToPropagate = resources.getStringArray(requiredTitlesResId);
                                String[] descriptionsToPropagate = resources.getStringArray(requiredDescriptionsResId);
                                String[] trackTypesToPropagate = resources.getStringArray(requiredTrackTypesResId);
                                expander.description = requiredPlaylist.description;
                                expander.copyright = requiredPlaylist.copyright;
                                expander.author = requiredPlaylist.author;
                                expander.artwork = requiredPlaylist.artwork;
                                result = expander.expand(filesToPropagate, titlesToPropagate, descriptionsToPropagate, trackTypesToPropagate).build();
                            }
                        }
                    }
                    // Checked after build, so a cancellation during expansion discards the built
                    // playlist and leaves the current one unchanged.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, requiredPlaylistId);
                        return;
                    } else if (result != null) {
                        // Order matters here: the status becomes EXPANDED, AudioService is told,
                        // the current playlist is replaced and the broadcast goes out. Only then
                        // does the optional save run, which writes the expanded playlist and moves
                        // the status on to SAVING and SAVED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep the expanded playlist as the current one
                            currentPlaylist = result;
                            broadcastIntent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (requiredSaveAfterExpanding) {
                            savePlaylist(result, requiredFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, requiredPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever playlist is current. If none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.miritix.rosemuhando.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Nothing to do here, cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
