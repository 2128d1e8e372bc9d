/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by each intent's action, and reports every outcome as a local broadcast. Each phase
 * change goes through setStatus, which updates the instance field and also writes the status name
 * to shared preferences, so the static getStatus and is… helpers can read progress from any
 * context without a service instance. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which later expand and save requests read, so those need an earlier load or
 * setCurrentPlaylist. A cancel intent is handled in onStartCommand, outside the worker thread, by
 * flagging the loader and expander that the worker may be using.
 */
package com.miritix.rosemuhando;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio544521_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built on PREFIX, while extra keys use the shorter
	 * EXTRA_PREFIX, so senders and receivers must use exactly these constants and not rebuild the
	 * strings.
	 */
	private static final String PREFIX = "com.miritix.rosemuhando.Audio544521.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.miritix.rosemuhando.PlaylistManager";
	private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX +
			".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX +
			".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX +
			".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX +
			".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS_NAME = PREFIX;
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Static, so it outlives any one service instance and is shared with the static accessors; the
	 * load and expand paths assign it before their success broadcasts go out.
	 */
	private static Playlist currentPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them from another thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only onStartCommand sets this, and nothing resets it, so every later load or expand handled
	 * by the same service instance takes its cancelled path.
	 */
	private volatile boolean cancelled = false;

	public Audio544521_PlaylistManager() {
		super("Audio544521_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check; the one-day default of 86400000 ms (24 × 60 ×
	 * 60 × 1000) applies only when the extra is missing.
	 */
	static Intent createLoadIntent(Context context,
			String path) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio544521_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness or I/O error. The loader goes into a field so
	 * onStartCommand and onDestroy can cancel it. On cancel the status stays as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist list = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return list;
		}
		try {
			// The time is taken before load runs, so age is measured from when the request
			// started. With maxAge 86400000 and a timestamp three hours earlier, age is 10800000
			// and the list is read; a timestamp later than now makes age negative and gives STALE.
			long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);
			// A failed load sets ERROR_LOADING before the shared return below, while a load that
			// was only cancelled returns without touching the status.
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (loader.isCancelled() || loader.hasFailed()) {
				return list;
			}
			long loadedAt = loader.timestamp;
			long age = currentTimeMillis - loadedAt;
			// A max age of zero or less disables the staleness check
			if (maxAge > 0L && (age < 0L || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return list;
			}
			// The file is read only after the staleness check passes. AudioService is told about
			// the list here, before onHandleIntent decides whether to broadcast it.
			list = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(list);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return list;
	}

	/**
	 * Returns UNKNOWN when the key has never been written. The stored name must match a
	 * PlaylistStatus constant, because valueOf throws IllegalArgumentException for any other
	 * string.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus =
				PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
				wrapper.getSharedPreferences(PREFS_NAME,
						Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(KEY_STATUS)) {
				String status = preferences.getString(KEY_STATUS,
						PlaylistStatus.UNKNOWN.name());
				PlaylistStatus savedPlaylistStatus;
				savedPlaylistStatus = PlaylistStatus.valueOf(status);
				playlistStatus = savedPlaylistStatus;
			}
		}
		return playlistStatus;
	}

	/**
	 * Actions and broadcasts all begin with this string, so a receiver can match every message
	 * from this service by prefix.
	 */
	public static String getActionPrefix() {
		return PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING with an error
	 * broadcast. An IOException during the write falls through to that same ending. On success the
	 * early return means the error code at the end never runs.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (!(playlist == null || filename == null ||
				filename.equals(""))) {
			Intent intent;
			// SAVING is set here as well as in onHandleIntent because the expand path calls this
			// method directly.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					intent = new Intent();
					intent.setAction(
						BROADCAST_PLAYLIST_SAVED
					);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
						EXTRA_FILENAME,
						filename
					);
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes the preferences synchronously, so the new status is already stored before the
	 * broadcast that usually follows is sent, and a receiver calling getStatus sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		SharedPreferences sharedPreferences;
		status = newStatus;
		sharedPreferences = getSharedPreferences(
			PREFS_NAME,
			Context.MODE_PRIVATE
		);
		if (sharedPreferences != null)  {
			SharedPreferences.Editor editor;
			editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(
					KEY_STATUS,
					newStatus.name()
				);
				editor.commit();
			}
	    }
	}

	/**
	 * The extra carries the current status name so receivers can tell error causes apart, which
	 * means setStatus has to be called before this method.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read only the persisted status, so a status left by an operation that never
	 * finished stays in place until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean isExpanding = false;
		if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}

	static boolean isLoadingOrExpanding(
		  ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status ==
			  PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(
		  ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		if ((status != PlaylistStatus.SAVING) && (status !=
			  PlaylistStatus.EXPANDING))
		{
			return false;
		}
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast from this service goes through this local manager, so only receivers
		// registered with it in the same process get them.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save that is in progress is never cancelled, and the loader is flagged only while it
		// is actually reading or writing; the expander is cancelled only while running or pending.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isReading() || loader.isWriting()) {
					loader.cancelState = 
						Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
		    }
		}
		if (playlistExpander != null) {
			if ((playlistExpander.isRunning()) ||
			(playlistExpander.isPending())) {
				playlistExpander.cancel();
		    }
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(
		  Intent intent)
	{
		if (intent != null) {
			String action = intent.getAction();
			String filename;
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					86400000L
				);
				if ((filename != null) && (!filename.equals(""))) {
					Playlist loadedPlaylist = loadPlaylist(
						filename, maxAge
					);
					// The result is used only if no cancel intent arrived and neither the loader
					// nor an expander left over from an earlier expand on this instance reports
					// being cancelled; otherwise the outcome is CANCELLED_LOADING.
					if (!cancelled &&
					(loader == null ||
					!loader.isCancelled()) &&
					(playlistExpander == null ||
					!playlistExpander.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcastIntent;
								broadcastIntent = new Intent();
								broadcastIntent.setAction(
									BROADCAST_PLAYLIST_LOADED
								);
								broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT
								);
								// The static playlist is updated before the broadcast, so
								// receivers can call getCurrentPlaylist as soon as they get it.
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(
									EXTRA_FILENAME,
									filename
								);
								broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									loadedPlaylist.id
								);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// A null result covers not found, stale and failed loads, and the
							// status extra lets receivers tell them apart, for example STALE from
							// NOT_FOUND.
							Intent broadcastIntent;
							broadcastIntent = new Intent();
							broadcastIntent.setAction(
								BROADCAST_PLAYLIST_NOT_LOADED
							);
							broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT
							);
							broadcastIntent.putExtra(
								EXTRA_STATUS,
								status.name()
							);
							broadcastIntent.putExtra(
								EXTRA_FILENAME,
								filename
							);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(
							filename, null
						);
					}
				} else {
					// A missing or empty filename counts as a load error without any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (
			ACTION_EXPAND.equals(action)) {
				setStatus(
					PlaylistStatus.EXPANDING
				);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String saveFilename = null;
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				boolean saveAfterExpanding = false;
				Playlist expandedPlaylist = null;
				if (playlist == null)  {
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, null);
				} else {
					Resources resources;
					playlistId = playlist.id;
					// Each array id defaults to 0, which getStringArray cannot resolve, so callers
					// must supply all four ids.
					filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0
					);
					titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0
					);
					descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0
					);
					trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0
					);
					saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, because "".equals(null) is false, and
					// savePlaylist then reports ERROR_SAVING.
					if (
						(!"".equals(
								saveFilename))
							  && intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING,
								false)
					) {
						saveAfterExpanding = true;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					} else if (playlist != null) {
						resources = getResources();
						if (resources != null) {
							// The expander is stored in a field so onStartCommand and onDestroy
							// can cancel it while expand runs.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								// The expander starts from the current playlist's lists and then
								// gets the four resource arrays through expand.
								playlistExpander.files = playlist.files;
								playlistExpander.titles = playlist.titles;
								playlistExpander.descriptions = playlist.descriptions;
								playlistExpander.trackTypes = playlist.trackTypes;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// This check runs after expand returns, so a cancel wins even when a result
					// was built.
					if (playlistExpander != null) {
						if (playlistExpander.isCancelled()) {
							setStatus(
								PlaylistStatus.CANCELLED_EXPANDING
							);
							broadcastError(
								null, playlistId
							);
							return;
						}
					}
					// On success the status is set, AudioService is notified, currentPlaylist is
					// replaced and the broadcast is sent, in that order; the optional save runs
					// last, so receivers see EXPANDED before SAVING.
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent;
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID,
								expandedPlaylist.id
							);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFilename);
							return;
						}
						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Uses whatever playlist the last load, expand or setCurrentPlaylist left; if
				// there is none, savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String saveFilename = intent.getStringExtra(
					EXTRA_FILENAME
				);
				savePlaylist(
					playlist,
					saveFilename
				);
			} else if (
				ACTION_CANCEL.equals(
					action
				)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.cancelState =
						Playlist.PlaylistLoader.CancelState.CANCELLED;
		        }
				if (playlistExpander != null) {
					playlistExpander.cancel();
		        }
				stopSelf();
		    }
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
