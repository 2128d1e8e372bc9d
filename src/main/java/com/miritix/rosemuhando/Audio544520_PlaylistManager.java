/*
 * Loads, expands and saves Playlist objects on an IntentService worker thread, and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus in shared preferences so
 * that static helpers such as isLoading can query progress from other components. onHandleIntent
 * handles LOAD, EXPAND and SAVE in queue order. A load or expand result is kept in the static
 * currentPlaylist, which EXPAND and SAVE then read, so a LOAD or setCurrentPlaylist must come
 * before them. Cancel requests are handled in onStartCommand on the main thread: it sets volatile
 * flags, cancels the active loader or expander and stops the service.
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

public class Audio544520_PlaylistManager extends IntentService {

	public static final String
		broadcastPrefix = "com.miritix.rosemuhando.Audio544520.PlaylistManager.broadcast.",
		actionPrefix = "com.miritix.rosemuhando.Audio544520.PlaylistManager.action.",
		extraPrefix = "com.miritix.rosemuhando.PlaylistManager.extra.";
	/**
	 * These broadcasts are sent only through LocalBroadcastManager, so receivers must register
	 * with it to get them.
	 */
	public static final String
		ACTION_LOAD = actionPrefix + "LOAD",
		ACTION_EXPAND = actionPrefix + "EXPAND",
		ACTION_SAVE = actionPrefix + "SAVE",
		ACTION_CANCEL = actionPrefix + "CANCEL",
		BROADCAST_PLAYLIST_LOADED = broadcastPrefix + "PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = broadcastPrefix + "PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = broadcastPrefix + "PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = broadcastPrefix + "PLAYLIST_SAVED",
		BROADCAST_ERROR = broadcastPrefix + "ERROR",
		EXTRA_STATUS = extraPrefix + "STATUS",
		EXTRA_FILENAME = extraPrefix + "FILENAME",
		EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID",
		EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID",
		EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";
	
    /**
     * This shared-preferences file holds the last status under the key "STATUS" and is read by the
     * static query methods.
     */
    public final static String PREFS_NAME = "com.miritix.rosemuhando.Audio544520.PlaylistManager";

	/**
	 * This is static so that it outlives a service instance and can be reached by the static
	 * accessors; LOAD and EXPAND write it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because the worker thread writes them in onHandleIntent while the
	 * main thread reads or changes them in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Once set, this stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled = false;
	
	public Audio544520_PlaylistManager() {
		super("Audio544520_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
	 * (86400000 ms) used when the extra is absent.
	 */
	static Intent createLoadIntent(Context cxt, String fileName) {
		Intent serviceIntent = new Intent(ACTION_LOAD, null, cxt, Audio544520_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, fileName);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable or cancelled. If the header read
	 * is cancelled, the status is left unchanged.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		// The loader is stored in the field before reading so that onStartCommand or onDestroy can
		// cancel it partway through.
		loader = new Playlist.PlaylistLoader();
    	if(loader != null)
    	{
    		try {
    			long startTime = System.currentTimeMillis();
    			loader.load(this, fileName);
    			if(!loader.isCancelled() && !loader.hasFailed()) {
    				// Age is counted from the file's timestamp to the load start; a timestamp two
    				// days back gives 172800000, which is over a one-day limit and so STALE, and a
    				// future timestamp gives a negative age, which also counts as stale.
    				long fileAge = startTime - loader.timestamp;
	    			if(maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
	    				setStatus(PlaylistStatus.STALE);
	    				playlist = null;
	    			} else {
		    			playlist = loader.readPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
						
						// Pass the playlist on to the Audio Service
						AudioService.onPlaylistLoaded(playlist);
	    			}
    			} else if(loader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException e) {
	    		// This catch must stay before the IOException one, because FileNotFoundException
	    		// is a subclass and would otherwise be caught there.
	    		setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws if the stored name is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cxt) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(settings != null) {
        	if(settings.contains("STATUS")) {
        		status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        	}
        }
        return status;
	}
    
	public static String getActionPrefix() {
		return "com.miritix.rosemuhando.Audio544520.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING plus
	 * an error broadcast; success returns early so that those two steps are skipped.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if(playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// The loader field is reused for the save; onDestroy does not cancel it while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
	    	if(loader != null)
	    	{
	    		try {
	    			loader.save(this, fileName);
		    		setStatus(PlaylistStatus.SAVED);
		            Intent intent = new Intent();
		            intent.setAction(BROADCAST_PLAYLIST_SAVED);
		            intent.addCategory(Intent.CATEGORY_DEFAULT);
		            intent.putExtra(EXTRA_FILENAME, fileName);
		            broadcaster.sendBroadcast(intent);
		            return;
	    		} catch (IOException e) {
					e.printStackTrace();
	    		}
	    	}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Updates both the in-memory status, which the broadcasts read, and the persisted copy;
	 * commit() writes synchronously, so static readers see the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(settings != null) {
        	SharedPreferences.Editor settingsEdit = settings.edit();
        	if(settingsEdit != null) {
        		settingsEdit.putString("STATUS", newStatus.name());
        		settingsEdit.commit();
        	}
        }
	}
	
	/**
	 * The status extra carries the current status, so callers set the status before calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null)
        	intent.putExtra(EXTRA_FILENAME, fileName);
        if(playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cxt) {
		return readStatus(cxt) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper cxt) {
		PlaylistStatus status = readStatus(cxt);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cxt) {
		PlaylistStatus status = readStatus(cxt);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An in-flight read or write is cancelled unless a save is under way, and a running or
		// pending expander is always cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
			loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(fileName != null && !"".equals(fileName)) {
					// Cancellation is checked after the load, so a cancelled load reports
					// CANCELLED_LOADING instead of a not-loaded broadcast.
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					
					// Cancelled?
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					
					if(playlist != null) {
						if(playlist != null) {
							// Prepare a new intent and send the broadcast, so that others can be notified
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast so that receivers
							// calling getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(playlistLoadedIntent);
						}
					} else {
						// Prepare a new intent and send the broadcast, so that others are aware that the playlist could not be loaded
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					// A missing or empty file name is reported as ERROR_LOADING without trying a
					// load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio544520_PlaylistManager.currentPlaylist;
				Playlist expandedPlaylist = null;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns saving off; a null one lets the flag through, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if(playlist != null) {
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if(playlist != null) {
						Resources r = getResources();
						if(r != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(expander != null) {
								// Each id must name a string-array resource; the 0 default from a
								// missing extra makes getStringArray throw.
								String files[] = r.getStringArray(filesResId);
								String titles[] = r.getStringArray(titlesResId);
								String descriptions[] = r.getStringArray(descriptionsResId);
								String trackTypes[] = r.getStringArray(trackTypesResId);
								// The source playlist's metadata is copied onto the expander
								// before expand, so the built playlist carries it.
								expander.baseUrl = playlist.baseUrl;
								expander.album = playlist.album;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// If the expander was cancelled, this reports CANCELLED_EXPANDING even when it
					// returned a playlist.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before currentPlaylist is
						// replaced and before the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);						
						if(expandedPlaylist != null) {
							// Prepare a new intent and send the broadcast, so that others can be notified
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(playlistExpandedIntent);
						}		
						// The save runs on the same worker thread after EXPANDED is recorded, so
						// the status moves on to SAVING and then SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
							savePlaylist(expandedPlaylist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}				
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio544520_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// This runs on the main thread as soon as the cancel arrives, even while the worker is
			// busy; the intent still goes to super, so it is queued, and onHandleIntent does
			// nothing with it.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null)
					loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}		
}
