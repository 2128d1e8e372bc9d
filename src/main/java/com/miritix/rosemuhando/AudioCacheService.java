/*
 * Keeps the in-memory audio cache map for the selected playlist file and coordinates the
 * background services that load, save, update and download its items. Requests arrive through the
 * PlaylistHolder methods or through start intents. The service then starts AudioCacheLoader,
 * AudioCacheSaver, FileDownloader or AudioCacheUpdater and hears their local broadcasts through
 * four inner receivers. Those receivers update the current map, the loading, saving and queued
 * file names and the download count, then rebroadcast AudioCache.broadcast.* intents to clients. A
 * static map shared by all instances keeps maps by file name, so a reselected file reuses its map.
 * Status changes stamp lastChangeTime, which decides whether saveIfChanged writes the map when
 * downloads end or the service is destroyed.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Background service to hold active audio cache content, pending downloads.
//
public class AudioCacheService extends Service
		implements PlaylistHolder
{
	// Active cache content
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Name of the file the current map belongs to. Empty means no file has been selected yet, and
	 * setCurrentFile then merges the unnamed map into the first file chosen.
	 */
	private String  currentFile  = "";

	// Current cache
	AudioCacheMap      cache;
	/**
	 * Set in onCreate, so none of the broadcast helpers may run before onCreate. Messages sent
	 * through it stay inside the app process.
	 */
	LocalBroadcastManager broadcastManager;

	// Time of last status change and of the start of the last completed save
	private long    lastChangeTime, lastSaveTime;
	/**
	 * loadingFile is the file a plain AudioCacheLoader run was started for, and CANCELLED,
	 * FILE_NOT_FOUND and ERROR replies naming any other file are ignored. When queuedFile is
	 * non-empty, each saver outcome starts loading it and then clears it.
	 */
	private String  loadingFile, queuedFile = "";

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised once per download started by download() and lowered by the receivers on each
	 * finished, cancelled or failed download. It is clamped back to zero whenever it drops to zero
	 * or below.
	 */
	private int             activeDownloads;
	/**
	 * URLs of downloads in progress. It is null rather than an empty set whenever the last entry
	 * is removed, so every reader checks for null first.
	 */
	private Set<String>          pendingDownloads;

	// Pending save operation and when it started
	private String  savingFile;
	/**
	 * Copied into lastSaveTime only when SAVED arrives for savingFile. A cancelled or failed save
	 * therefore leaves earlier changes still counted as pending.
	 */
	private long    saveStartTime;

	// Client updates
	private PlaylistHolder.StatusListener clientListener;

	// Background operation completed
	public class AudioCacheLoaderReceiver
			extends BroadcastReceiver
	{
		/**
		 * Loader replies. LOADED either finishes selecting currentFile or, with MERGE_AND_DELETE,
		 * folds another file into the current map. CANCELLED, FILE_NOT_FOUND and ERROR only clear
		 * loadingFile and notify clients.
		 */
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String  action = intent.getAction();

			if ( "com.miritix.rosemuhando.AudioCacheLoader.broadcast.LOADED".equals( action ))
			{
				String  cacheFile = intent.getStringExtra( "com.miritix.rosemuhando.extra.FILENAME" );

				if ( cacheFile != null && cacheFile.length() > 0 )
				{
					boolean mergeOnly = intent.getBooleanExtra(
							"com.miritix.rosemuhando.extra.MERGE_AND_DELETE", false );

					if ( mergeOnly )
					{
						// Merge downloads from this map to current AND remove
						// record of its existence for future attempts to load it
						if (( cacheFile != null && cacheFile.length() > 0 )
								&& !cacheFile.equals( currentFile ))
						{
							// The loaded map is looked up in the static map under cacheFile. When
							// nothing is registered under that name, the broadcast has no effect.
							final AudioCacheMap  newMap = getCache( cacheFile );
							if ( newMap != null )
							{
								if ( newMap != null )
								{
									// Must reassign current to get status changes from new map
									newMap.deleteListener = mapListener;
									// Pointing the listeners at this service makes later changes
									// in the merged map stamp lastChangeTime and reach clients.
									newMap.statusListener = statusCallback;

									// The loaded map absorbs the current map's entries and then
									// replaces it. It is registered under currentFile, so the
									// combined content is saved under the current name, not under
									// cacheFile.
									if ( newMap != cache && cache != null )
										newMap.mergeFrom( cache );
									cache = newMap;
									registerCache( currentFile, cache );
								}

								// Delete original file
								File temp = getFileStreamPath( cacheFile );
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The delete runs in the background and its
								// result is ignored.
								final String  path = temp.getAbsolutePath();
								if ( temp.exists() )
								{
									(new FileDeleteTask( new FileDeleteTask.DeleteCallback()
									{
										@Override // FileDeleteTask.DeleteCallback
										public void onDeleteResult( boolean success )
										{
											// Nothing
										}
									})).execute( path );
								}

								// Flag the file as gone so that it is not loaded again
								markNotFound( AudioCacheService.this, cacheFile );

								// Remove from memory
								if ( cacheFile != null && cacheFile.length() > 0
										&& cacheMaps != null )
									cacheMaps.remove( cacheFile );

								// Stamping a change makes the next saveIfChanged write the merged
								// map under the current file.
								lastChangeTime = System.currentTimeMillis();

								// Notify client
								broadcastLoaded( cacheFile );
							}
						}
					}
					else
					{
						// Only the currently selected file is taken over
						if ( cacheFile.equals( currentFile ))
						{
							// Reselecting with isPending true picks up whatever map is now
							// registered under this name. When it differs from the current map,
							// the current one is merged into it, which keeps downloads recorded
							// while the load was running.
							selectFile( cacheFile, true );

							// The queued file has now been loaded, so the saver receivers must not
							// load it again.
							if ( cacheFile.equals( queuedFile ))
								queuedFile = "";

							lastChangeTime = System.currentTimeMillis();

							// Notify client
							broadcastLoaded( cacheFile );

							// Reset loader file.
							loadingFile = "";
						}
					}
				}
			}
			else
			if ( "com.miritix.rosemuhando.AudioCacheLoader.broadcast.CANCELLED".equals( action ))
			{
				// Only the load this service is waiting for is reported. Cancellations for other
				// files are dropped.
				String  filePath = intent.getStringExtra( "com.miritix.rosemuhando.extra.FILENAME" );
				if (( filePath != null ) && filePath.equals( loadingFile ))
				{
					// Notify client
					broadcastCancelled( filePath );

					// Reset loader file.
					loadingFile = "";
				}
			}
			else
			if ( "com.miritix.rosemuhando.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ))
			{
				String  filePath = intent.getStringExtra( "com.miritix.rosemuhando.extra.FILENAME" );
				boolean mergeOnly = intent.getBooleanExtra(
						"com.miritix.rosemuhando.extra.MERGE_AND_DELETE", false );

				// For a merge load, a missing file is recorded so that loadFile never requests it
				// again. loadingFile is left alone because merge loads never set it.
				if ( mergeOnly )
					markNotFound( AudioCacheService.this, filePath );
				else
				if (( filePath != null ) && filePath.equals( loadingFile ))
				{
					// Allow cache save
					broadcastError();
					loadingFile = "";
				}
			}
			else
			if ( "com.miritix.rosemuhando.AudioCacheLoader.broadcast.ERROR".equals( action ))
			{
				String  filePath = intent.getStringExtra( "com.miritix.rosemuhando.extra.FILENAME" );
				boolean mergeOnly = intent.getBooleanExtra(
						"com.miritix.rosemuhando.extra.MERGE_AND_DELETE", false );
				// Errors from merge loads are silent. Only the plain load being waited on produces
				// a client error.
				if (( !mergeOnly ) && 
						(( filePath != null ) && filePath.equals( loadingFile )))
				{
					// Allow cache save.
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}
	private AudioCacheLoaderReceiver loaderReceiver;

	// Background operation completed
	public class AudioCacheSaverReceiver
			extends BroadcastReceiver
	{
		/**
		 * Saver replies. Each outcome that matches savingFile clears it, which lets startSaver
		 * accept a new save of that name, and then starts any queued load.
		 */
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String  action = intent.getAction();

			if ( "com.miritix.rosemuhando.AudioCacheSaver.broadcast.SAVED".equals( action ))
			{
				String  cacheFile = intent.getStringExtra( "com.miritix.rosemuhando.extra.FILENAME" );

				if (( cacheFile != null ) && cacheFile.equals( savingFile ))
				{
					// The start time, not the finish time, becomes the save mark, so changes made
					// during the save still count as pending. Example: a save starts at 1000 ms, a
					// change comes at 1050 ms and SAVED arrives at 1200 ms; lastSaveTime becomes
					// 1000, which is below 1050, so the change is still pending.
					lastSaveTime = saveStartTime;

					// Notify client
					final String sendAction = "com.miritix.rosemuhando.AudioCache.broadcast.SAVED";
					Intent sendIntent =  new Intent();
					sendIntent.setAction(sendAction);
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sendIntent.putExtra( "com.miritix.rosemuhando.extra.FILENAME", cacheFile );
					broadcastManager.sendBroadcast(sendIntent);

					// Reset saving file.
					savingFile = "";

					// Anything selected while we were busy saving?
					// Load it now.
					if ( queuedFile != null && queuedFile.length() > 0 )
					{
						// startLoader already clears queuedFile when the names match; clearing it
						// here also covers the case where startLoader skipped a name already being
						// loaded.
						startLoader( queuedFile );
						queuedFile = "";
					}
				}
			}
			else
			if ( "com.miritix.rosemuhando.AudioCacheSaver.broadcast.CANCELLED".equals( action ))
			{
				String  filePath = intent.getStringExtra( "com.miritix.rosemuhando.extra.FILENAME" );
				if (( filePath != null ) && filePath.equals( savingFile ))
				{
					// Notify client
					broadcastCancelled( filePath );

					// Reset saving file.
					savingFile = "";

					// Anything selected while we were busy saving?
					// Load it now.
					if ( queuedFile != null && queuedFile.length() > 0 )
					{
						startLoader( queuedFile );
						queuedFile = "";
					}
				}
			}
			else
			if ( "com.miritix.rosemuhando.AudioCacheSaver.broadcast.ERROR".equals( action ))
			{
				String  filePath = intent.getStringExtra( "com.miritix.rosemuhando.extra.FILENAME" );
				// lastSaveTime is not updated on error, so the changes stay pending and the next
				// saveIfChanged retries them.
				if (( filePath != null ) && filePath.equals( savingFile ))
				{
					// Allow playlist load (if none selected yet).
					broadcastError();
					savingFile = "";

					// Anything selected while we were busy saving?
					// Load it now.
					if ( queuedFile != null && queuedFile.length() > 0 )
					{
						startLoader( queuedFile );
						queuedFile = "";
					}
				}
			}
		}
	}
	private AudioCacheSaverReceiver saverReceiver;


	// Downloader notification
	public class FileDownloaderReceiver
			extends BroadcastReceiver
	{
		/**
		 * Downloader replies. Each branch acts only when the reply names the selected file or its
		 * URL is already an item of the current map. A finished download for another file is also
		 * passed on to AudioCacheUpdater.
		 */
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String  action = intent.getAction();
			String audioCacheFile   = intent.getStringExtra( "com.miritix.rosemuhando.extra.AUDIO_CACHE_FILENAME" );
			// download() puts the then-current file name into the intent. After the user switches
			// files, replies for older downloads compare unequal here.
			boolean isCurrent       = ( audioCacheFile != null && audioCacheFile.equals( currentFile ));

			if ( "com.miritix.rosemuhando.FileDownloader.broadcast.DOWNLOADING".equals( action ))
			{
				String  fromUrl  = intent.getStringExtra( "com.miritix.rosemuhando.extra.FROM_URI" );
				if (( fromUrl != null ) && ( fromUrl.length() > 0 ))
				{
					if ( isCurrent || cache.hasItem( fromUrl ))
					{
						String  cachedPath  = intent.getStringExtra( "com.miritix.rosemuhando.extra.TO_PATH" );
						cache.setStatus( fromUrl, CacheItem.CacheState.DOWNLOADING );
						// Downloads this service did not start are also added to the pending set,
						// but the count is not raised for them. The set makes a second add of the
						// same URL harmless.
						addPendingDownload( fromUrl );

						// Let clients know
						broadcastDownloading( fromUrl, cachedPath );
					}
				}
			}

			// This test is not chained with else to the one above, but the two actions differ, so
			// at most one branch runs for a broadcast.
			if ( "com.miritix.rosemuhando.FileDownloader.broadcast.DOWNLOADED".equals( action ))
			{
				String  fromUrl  = intent.getStringExtra( "com.miritix.rosemuhando.extra.FROM_URI" );
				if (( fromUrl != null ) && ( fromUrl.length() > 0 ))
				{
					if ( isCurrent || cache.hasItem( fromUrl ))
					{
						String  cachedPath  = intent.getStringExtra( "com.miritix.rosemuhando.extra.TO_PATH" );
						// The saved flag is set before the status change, so it is already in
						// place when the status listener fires.
						cache.setSaved( fromUrl, true );
					    cache.setStatus( fromUrl, CacheItem.CacheState.DOWNLOADED );

						// If supposed to autoplay, fire the pending intent.
						boolean autoplayWhenDone = intent.getBooleanExtra( "com.miritix.rosemuhando.extra.AUTOPLAY", false );
						if ( autoplayWhenDone )
						{
							// This is the PendingIntent passed to download(). If it has been
							// cancelled, the exception is swallowed and the download still counts
							// as finished.
							PendingIntent pi = intent.getParcelableExtra( "com.miritix.rosemuhando.extra.AUTOPLAY_INTENT" );
							if ( pi != null )
							{
								try
								{ pi.send(); }
								catch ( PendingIntent.CanceledException ce )
								{ }
							}
						}

						// Only count down downloads that belong to the
						// current cache or were started by this service.
						boolean shouldRequestStop = ( isCurrent || isDownloadPending( fromUrl ));

						// shouldRequestStop is computed before this removal because
						// isDownloadPending turns false once the URL is gone.
						if ( pendingDownloads != null )
						{
							pendingDownloads.remove( fromUrl );
							if ( pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded( fromUrl, cachedPath );

						if ( shouldRequestStop )
						{
							// Example: two downloads started make the count 2. The first
							// DOWNLOADED makes it 1; the second makes it 0, which saves pending
							// changes and stopForeground(true) removes the notification.
							activeDownloads--;
							if (( activeDownloads ) <= 0 )
							{
								// All work is done, shutdown
								activeDownloads = 0;
								saveIfChanged();
								stopForeground( true );
							}
						}
					}

					// Download belongs to another cache file:
					// let the updater record it there.
					if ( !isCurrent )
					{
						// The updater records the finished download in the file it was started
						// for, not in the selected one. It is started as a foreground service, and
						// its replies arrive at AudioCacheUpdaterReceiver. This also runs when the
						// URL was found in the current map.
						final String  cachedPath  = intent.getStringExtra( "com.miritix.rosemuhando.extra.TO_PATH" );
						// Must be a pathname - will not bother saving if empty
						if (( audioCacheFile != null && !audioCacheFile.isEmpty())
								&& ( cachedPath != null && !cachedPath.isEmpty()))
						{
							final String updaterAction = "com.miritix.rosemuhando.AudioCacheUpdater.action.SET_DOWNLOADED";
							Intent  updaterIntent =
									new Intent( updaterAction, null,
											getApplicationContext(), AudioCacheUpdater.class );

							// Pass along any original extras
							if (intent != null)
								updaterIntent.putExtras( intent.getExtras() );

							// putExtras ran first, so these three values replace any copies of the
							// same keys from the downloader's extras.
							updaterIntent.putExtra( "com.miritix.rosemuhando.extra.AUDIO_CACHE_FILENAME", audioCacheFile );
							updaterIntent.putExtra( "com.miritix.rosemuhando.extra.KEY", fromUrl );
							updaterIntent.putExtra( "com.miritix.rosemuhando.extra.PATH", cachedPath );
							ContextCompat.startForegroundService( AudioCacheService.this, updaterIntent );
						}
					}
				}
			}
			else
			if ( "com.miritix.rosemuhando.FileDownloader.broadcast.PROGRESS".equals( action ))
			{
				String  fromUrl = intent.getStringExtra( "com.miritix.rosemuhando.extra.FROM_URI" );
				if (( fromUrl != null ) && ( fromUrl.length() > 0 ))
				{
					if ( isCurrent || cache.hasItem( fromUrl ))
					{
						long    bytesRead   = intent.getLongExtra( "com.miritix.rosemuhando.extra.PROGRESS_BYTES", 0 );
						long    byteCount   = intent.getLongExtra( "com.miritix.rosemuhando.extra.TOTAL_BYTES", 0 );
						String  cachedPath  = intent.getStringExtra( "com.miritix.rosemuhando.extra.TO_PATH" );

						// Update service notification
						String  shortName = "";
						if (( cachedPath != null ) && ( cachedPath.length() > 0 ))
						{
							shortName = cachedPath;
							// Example: "/data/files/song.mp3" has its last separator at index 11,
							// leaving "song.mp3". A path with neither separator is shown whole.
							int separatorPos = cachedPath.lastIndexOf( File.separatorChar );

							// Fall back to a backslash separator
							if ( separatorPos < 0 )
								separatorPos = cachedPath.lastIndexOf( '\\' );

							if ( separatorPos >= 0 )
								shortName = shortName.substring( separatorPos + 1 );
						}

						NotificationCompat.Builder  progressBuilder = getNotificationBuilder();
						// The shared builder keeps the title, icon and flags set in
						// getNotificationBuilder, and only the text and progress change. Byte
						// counts are cast to int for the progress bar.
						progressBuilder .setContentText( shortName )
								.setProgress((int) byteCount, (int) bytesRead, false );

						final Notification  notification = progressBuilder.build();
						// Using the same id as startForeground replaces the foreground
						// notification in place instead of adding a second one.
						notificationManager .notify( R.id.audio_download_notification, notification );
					}
				}
			}
			else
			if ( "com.miritix.rosemuhando.FileDownloader.broadcast.CANCELLED".equals( action ))
			{
				String  fromUrl = intent.getStringExtra( "com.miritix.rosemuhando.extra.FROM_URI" );
				if (( fromUrl != null ) && ( fromUrl.length() > 0 ))
				{
					if ( isCurrent || cache.hasItem( fromUrl ))
					{
						// The status is always marked, but the count is only lowered for downloads
						// belonging to the selected file or tracked as pending.
						cache.setStatus( fromUrl, CacheItem.CacheState.CANCELLED );

						if ( isCurrent || isDownloadPending( fromUrl ))
						{
							// Clear download record.
							if ( pendingDownloads != null )
							{
								pendingDownloads.remove( fromUrl );
								if ( pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							activeDownloads--;
							if (( activeDownloads ) <= 0 )
							{
								// All work is done, shutdown
								activeDownloads = 0;
								saveIfChanged();
								stopForeground( true );
							}
						}
					}
				}
			}
			else
			if ( "com.miritix.rosemuhando.FileDownloader.broadcast.ERROR".equals( action ))
			{
				String  fromUrl = intent.getStringExtra( "com.miritix.rosemuhando.extra.FROM_URI" );
				if (( fromUrl != null ) && ( fromUrl.length() > 0 ))
				{
					if ( isCurrent || cache.hasItem( fromUrl ))
					{
						// When the downloader supplied a message, it is sent to clients in the
						// FILE extra. Without one, the generic empty-file error is sent.
						cache.setStatus( fromUrl, CacheItem.CacheState.ERROR );

						// Notify clients about this error
						String  exMessage = intent.getStringExtra( "com.miritix.rosemuhando.extra.ERROR_MESSAGE" );
						if (( exMessage != null ) && (exMessage.length() > 0 ))
						{
							// Notify client
							final String sendAction = "com.miritix.rosemuhando.AudioCache.broadcast.ERROR";
							Intent sendIntent =  new Intent();
							sendIntent.setAction(sendAction);
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sendIntent.putExtra( "com.miritix.rosemuhando.extra.FILE", exMessage );
							broadcastManager.sendBroadcast(sendIntent);
						}
						else
							broadcastError();

						if ( isCurrent || isDownloadPending( fromUrl ))
						{
							// Clear download mark.
							if ( pendingDownloads != null )
							{
								pendingDownloads.remove( fromUrl );
								if ( pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							activeDownloads--;
							if (( activeDownloads ) <= 0 )
							{
								// All work is done, shutdown
								activeDownloads = 0;
								saveIfChanged();
								stopForeground( true );
							}
						}
					}
				}
			}
		}
	}
	private FileDownloaderReceiver  downloaderReceiver;


	// Downloads recorded by the updater into another cache file
	//
	public class AudioCacheUpdaterReceiver
			extends BroadcastReceiver
	{
		/**
		 * Updater replies are keyed by download URL. SAVED always tells clients about the
		 * download, but the pending set and the count change only for keys still pending here.
		 */
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String  action = intent.getAction();

			if ( "com.miritix.rosemuhando.AudioCacheUpdater.broadcast.SAVED".equals( action ))
			{
				String  key = intent.getStringExtra( "com.miritix.rosemuhando.extra.KEY" );
				if (( key != null ) && (key.length() > 0 ))
				{
					String  path = intent.getStringExtra( "com.miritix.rosemuhando.extra.PATH" );

					boolean autoplayWhenDone = intent.getBooleanExtra( "com.miritix.rosemuhando.extra.AUTOPLAY", false );
					if ( autoplayWhenDone )
					{
						PendingIntent pi = intent.getParcelableExtra( "com.miritix.rosemuhando.extra.AUTOPLAY_INTENT" );
						if ( pi != null )
						{
							try
							{ pi.send(); }
							catch ( PendingIntent.CanceledException ce )
							{ }
						}
					}

					// Autoplay fires before this check, so it happens even for downloads this
					// service never tracked.
					if ( isDownloadPending( key ))
					{
						if ( pendingDownloads != null )
						{
							pendingDownloads.remove( key );
							if ( pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded( key, path );

						activeDownloads--;
						if (( activeDownloads ) <= 0 )
						{
							// All work is done, shutdown
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
					else
					{
						broadcastDownloaded( key, path );
					}
				}
			}
			else
			if ( "com.miritix.rosemuhando.AudioCacheUpdater.broadcast.CANCELLED".equals( action ))
			{
				String  key = intent.getStringExtra( "com.miritix.rosemuhando.extra.KEY" );
				if (( key != null ) && (key.length() > 0 ))
				{
					// A cancelled or failed update still finishes a tracked download as far as the
					// count is concerned, so the service can leave the foreground.
					if ( isDownloadPending( key ))
					{
						if ( pendingDownloads != null )
						{
							pendingDownloads.remove( key );
							if ( pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						activeDownloads--;
						if (( activeDownloads ) <= 0 )
						{
							// All work is done, shutdown
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}
			}
			else
			if ( "com.miritix.rosemuhando.AudioCacheUpdater.broadcast.ERROR".equals( action ))
			{
				String  key = intent.getStringExtra( "com.miritix.rosemuhando.extra.KEY" );
				if (( key != null ) && (key.length() > 0 ))
				{
					if ( isDownloadPending( key ))
					{
						if ( pendingDownloads != null )
						{
							pendingDownloads.remove( key );
							if ( pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						activeDownloads--;
						if (( activeDownloads ) <= 0 )
						{
							// All work is done, shutdown
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}
			}
		}
		}
	private AudioCacheUpdaterReceiver updaterReceiver;






	/**
	 * Java runs field initializers before the constructor body, so mapListener is already set
	 * here. The status listener is attached later, in onCreate, because the broadcast manager it
	 * uses exists only from then on.
	 */
	public AudioCacheService()
	{
		// Start with an empty cache
		cache = new AudioCacheMap( mapListener );
	}




	// ***** Internal helpers *****

	// Keep a map in memory under its file name, or drop it when map is null
	public static void  registerCache( String filePath, AudioCacheMap newMap )
	{
		// A null or empty name does nothing. A null map removes the entry for that name. The
		// concurrent map is created on first use and is shared by all service instances.
		if (( filePath != null ) && (filePath.length() > 0 ))
		{
			if ( cacheMaps == null )
				cacheMaps = new ConcurrentHashMap<>();

			if (( cacheMaps != null ) &&(newMap != null))
				cacheMaps.put( filePath, newMap );
			else if ( cacheMaps != null )
				cacheMaps.remove( filePath );
		}
	}


	/**
	 * Returns null for a null or empty name, before any map has been registered, or when the name
	 * is unknown.
	 */
	public static AudioCacheMap  getCache( String filePath )
	{
		if (( filePath != null ) && (filePath.length() > 0 ) && ( cacheMaps != null ))
			return cacheMaps.get( filePath );

		return null;
	}


	// Save only if last change is pending
	private void    saveIfChanged()
	{
		// A save happens only if a status change came after the start of the last completed save.
		// Example: a change at 1000 ms and a save started at 1200 ms means no save; a further
		// change at 1300 ms triggers one.
		if ( hasPendingChanges())
		{
			// Saves under currentFile. startSaver ignores an empty name, so nothing is written
			// before a file is selected.
			startSaver( currentFile, cache );
		}
	}


	// Save preference "notfound_[playlist_name] = true".
	// Checked just before attempting to load it.
	private static void markNotFound( Context context, String filePath )
	{
		if (( filePath != null ) && ( filePath.length() > 0 ))
		{
			// Example: the file "rock.list" is stored as the key "notfound_rock.list", which
			// loadFile reads before requesting a merge load. apply() writes the change in the
			// background.
			SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					editor.putBoolean( "notfound_" + filePath, true );
					editor.apply();
				}
			}
		}
	}


	// Start writing in the background
	private void    startSaver( String filePath, AudioCacheMap map )
	{
		if (( filePath != null ) && ( filePath.length() > 0 ) &&  ( map != null ))
		{
			// A save of the same name that is still running blocks a new one. Because the save
			// mark is not advanced, the skipped changes stay pending for a later saveIfChanged.
			if ( !filePath.equals( savingFile ))
			{
				final Intent intent = new Intent( AudioCacheService.this,
						AudioCacheSaver.class );

				// Only the file name travels in the intent. The map is placed in the static map
				// under that name just before the saver starts.
				registerCache( filePath, map );
				intent.putExtra( "com.miritix.rosemuhando.extra.FILENAME", filePath );

				savingFile = filePath;
				// Taken just before the saver starts, so every change stamped before this moment
				// is covered by this save.
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService( AudioCacheService.this, intent );
			}
		}
	}

	// Start background load
	void    startLoader( String filePath )
	{
		// A request for the file already being loaded is ignored. A null or empty name does
		// nothing.
		if (( filePath != null ) && ( filePath.length() > 0 ))
		{
			if ( !filePath.equals( loadingFile ))
			{
				final Intent intent = new Intent( AudioCacheService.this,
						AudioCacheLoader.class );
				intent.putExtra( "com.miritix.rosemuhando.extra.FILENAME", filePath );
				loadingFile = filePath;

				startService(intent);

				if ( filePath.equals( queuedFile ))
					queuedFile = "";
			}
		}
	}


	/**
	 * When the file has no map in memory, it starts from a new empty map and loads the file.
	 * Otherwise it reuses the registered map, merging the current map into it only when isPending
	 * is true. Either way currentFile becomes filePath.
	 */
	private void    selectFile( String filePath, boolean isPending )
	{
		final AudioCacheMap  newCache = getCache( filePath );
		if ( newCache == null )
		{
			// Not in memory: start with an empty map and load it
			cache           = new AudioCacheMap( mapListener );
			cache.statusListener = statusCallback;
			registerCache( filePath, cache );

			startLoader( filePath );
		}
		else
		{
			newCache.deleteListener = mapListener;
			newCache.statusListener = statusCallback;
			// With isPending false, the previous map is simply replaced, and any entries it held
			// stay only in whatever the static map still keeps under its old name.
			if ( isPending && cache != null )
			{
				if ( newCache != cache )
				{
					// Merge possible active downloads from previous
					// into current selected file.
					newCache.mergeFrom( cache );
				}
			}

			cache = newCache;
		}
		currentFile = filePath;
	}


	// Has the cache changed since the last save?
	private boolean hasPendingChanges()
	{ return ( lastChangeTime > lastSaveTime ); }


	// Get builder and prepare constant fields
	private NotificationCompat.Builder  getNotificationBuilder()
	{
		// Built once and reused. The channel id must match the one created in onCreate. Callers
		// change only the content text and progress.
		if ( notificationBuilder == null )
			notificationBuilder = (new NotificationCompat.Builder( getApplicationContext(),
					 "audio_cache" ))
					.setContentTitle( getString(R.string.status_downloading))
					.setCategory( NotificationCompat.CATEGORY_SERVICE )
					.setSmallIcon( android.R.drawable.stat_sys_download )
					.setTicker( "" )
					.setOnlyAlertOnce( true )
					.setOngoing( true )
					.setShowWhen( false );

		return notificationBuilder;
	}



	/**
	 * Reports the outcome of a delete from a map to clients: success as DELETED, failure as an
	 * ERROR carrying a readable message.
	 */
	private AudioCacheMap.DeleteListener mapListener =
			new AudioCacheMap.DeleteListener()
			{
				@Override // AudioCacheMap.DeleteListener
				public void onDeleted( String filePath, String path, boolean success )
				{
					// Notify client
					if ( success )
						broadcastDeleted( filePath, path );
					else
						broadcastErrorMessage( filePath, getString( R.string.unable_to_delete_file, path ));
				}
			};

	/**
	 * Like the other broadcast helpers below, it sends through the local broadcast manager with
	 * CATEGORY_DEFAULT, so clients need onCreate to have run.
	 */
	void    broadcastDownloading( String filePath, String path )
	{
		final String sendAction = "com.miritix.rosemuhando.AudioCache.broadcast.DOWNLOADING";
		Intent sendIntent =  new Intent();
		sendIntent.setAction(sendAction);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.putExtra( "com.miritix.rosemuhando.extra.FROM_URI", filePath );
		sendIntent.putExtra( "com.miritix.rosemuhando.extra.TO_PATH", path );
		broadcastManager.sendBroadcast(sendIntent);
	}


	void    broadcastDownloaded( String filePath, String path )
	{
		// Notify client
		final String sendAction = "com.miritix.rosemuhando.AudioCache.broadcast.DOWNLOADED";
		Intent sendIntent =  new Intent();
		sendIntent.setAction(sendAction);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.putExtra( "com.miritix.rosemuhando.extra.FROM_URI", filePath );
		sendIntent.putExtra( "com.miritix.rosemuhando.extra.TO_PATH", path );
		broadcastManager.sendBroadcast(sendIntent);
	}


	/**
	 * Does nothing once onDestroy has set cache to null.
	 */
	public void setProgress( String filePath, int progress )
	{
		if ( cache != null )
		{
			cache.setProgress( filePath, progress );
		}
	}


	public void setSaved( String filePath, boolean isSaved )
	{
		if ( cache != null )
		{
			cache.setSaved( filePath, isSaved );
		}
	}


	/**
	 * Every status change from a map wired to this service stamps lastChangeTime, which marks the
	 * cache as needing a save. It broadcasts the state by enum name and forwards it to
	 * clientListener when one is set.
	 */
	private PlaylistHolder.StatusListener   statusCallback =
			new PlaylistHolder.StatusListener()
			{
				@Override // PlaylistHolder.StatusListener
				public void onStatusChanged( String itemPath, CacheItem.CacheState status )
				{
					AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

					final String  sendAction = "com.miritix.rosemuhando.AudioCache.broadcast.STATUS_CHANGE";
					Intent  sendIntent =  new Intent();
					sendIntent.setAction(sendAction);
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sendIntent.putExtra( "com.miritix.rosemuhando.extra.STATUS", status.name() );
					sendIntent.putExtra( "com.miritix.rosemuhando.extra.FILE", itemPath );
					broadcastManager.sendBroadcast(sendIntent);

					// Pass updates to interested clients
					if ( clientListener != null )
						clientListener.onStatusChanged( itemPath, status );
				}
			};


	/**
	 * Sends ERROR with an empty FILE extra, telling clients the pending load or save is over
	 * without naming an item.
	 */
	void broadcastError()
	{
		// Notify client
		final String sendAction = "com.miritix.rosemuhando.AudioCache.broadcast.ERROR";
		Intent sendIntent =  new Intent();
		sendIntent.setAction(sendAction);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.putExtra( "com.miritix.rosemuhando.extra.FILE", "" );
		broadcastManager.sendBroadcast(sendIntent);
	}


	/**
	 * The FILE extra carries the item key, and ERROR_MESSAGE carries text meant for the user.
	 */
	void broadcastErrorMessage( String filePath, String message )
	{
		// Notify client
		final String sendAction = "com.miritix.rosemuhando.AudioCache.broadcast.ERROR";
		Intent sendIntent =  new Intent();
		sendIntent.setAction(sendAction);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.putExtra( "com.miritix.rosemuhando.extra.ERROR_MESSAGE", message );
		sendIntent.putExtra( "com.miritix.rosemuhando.extra.FILE", filePath );
		broadcastManager.sendBroadcast(sendIntent);
	}


	void broadcastLoaded( String filePath )
	{
		// Notify client
		final String sendAction = "com.miritix.rosemuhando.AudioCache.broadcast.LOADED";
		Intent sendIntent =  new Intent();
		sendIntent.setAction(sendAction);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.putExtra( "com.miritix.rosemuhando.extra.FILENAME", filePath );
		broadcastManager.sendBroadcast(sendIntent);
	}


	void broadcastCancelled( String filePath )
	{
		// Notify client
		final String sendAction = "com.miritix.rosemuhando.AudioCache.broadcast.CANCELLED";
		Intent sendIntent =  new Intent();
		sendIntent.setAction(sendAction);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.putExtra( "com.miritix.rosemuhando.extra.FILENAME", filePath );

		broadcastManager.sendBroadcast(sendIntent);
	}


	void broadcastDeleted( String fromUrl, String cachedPath )
	{
		// Notify client
		final String sendAction = "com.miritix.rosemuhando.AudioCache.broadcast.DELETED";
		Intent sendIntent =  new Intent();
		sendIntent.setAction(sendAction);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.putExtra( "com.miritix.rosemuhando.extra.FROM_URI", fromUrl );
		sendIntent.putExtra( "com.miritix.rosemuhando.extra.TO_PATH", cachedPath );
		broadcastManager.sendBroadcast(sendIntent);
	}


	/**
	 * Creates the set on first use because it is set back to null whenever it empties.
	 */
	void addPendingDownload( String fromUrl )
	{
		// Keep track of all in-progress downloads
		if ( pendingDownloads == null )
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add( fromUrl );
	}


	/**
	 * False for a null URL or when nothing is pending.
	 */
	boolean isDownloadPending( String fromUrl )
	{
		return (( pendingDownloads != null ) && ( fromUrl != null )
				&& pendingDownloads.contains( fromUrl ));
	}


	// **** Loader control ****

	@Override // PlaylistHolder
	public void setCurrentFile( String fileName )
	{
		// fileName must not be null. Reselecting the current file does nothing. With a previous
		// file, that file is registered and saved before the new one is selected without merging.
		// With no previous file, the unnamed map is merged into the new one.
		if ( fileName.length() > 0 )
		{
			if ( cache != null )
			{
				// Nothing to do
				if ( fileName.equals( currentFile ))
					return;

				// Save the previous file before switching
				if (( currentFile != null ) && ( currentFile.length() > 0 ))
				{
					registerCache( currentFile, cache );
					// The save runs in the background while the new file is selected right away.
					// registerCache keeps the old map reachable by name for the saver.
					saveCache( currentFile );
				}
				else
				{
					// No previous file: merge into the selected one
					selectFile( fileName, true );
					return;
				}
			}

			selectFile( fileName, false );
		}
	}


	/**
	 * Saves the current map under any name, even one other than currentFile.
	 */
	private void    saveCache( String filePath )
	{
		if ( cache == null )
			return;

		startSaver( filePath, cache );
	}



	// Load the given file and merge it into the current cache,
	// unless it is known not to exist.
	@Override // PlaylistHolder
	public void loadFile( String fileName )
	{
		// fileName must not be null. Files marked not-found and the current file are skipped. The
		// reply arrives as a LOADED or FILE_NOT_FOUND broadcast carrying MERGE_AND_DELETE.
		if ( fileName.length() > 0 )
		{
			boolean isMissing = false;

			if (( fileName.length() > 0 ) )
			{
				SharedPreferences prefs = getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
				if ( prefs != null )
					isMissing = prefs.getBoolean( "notfound_" + fileName, false );
			}

			if ( !isMissing && !fileName.equals( currentFile ))
			{
				final Intent intent = new Intent( AudioCacheService.this,
						AudioCacheLoader.class );
				intent.putExtra( "com.miritix.rosemuhando.extra.FILENAME", fileName );
				// This flag sends the reply into the merge-and-delete branch, which merges the
				// map, deletes the file and marks it not found.
				intent.putExtra( "com.miritix.rosemuhando.extra.MERGE_AND_DELETE", true );
				startService(intent);
			}
		}
	}


	// **** Current cache control ****

	@Override
	public boolean isInCache( String filePath )
	{
		// Each query method below answers from the current map and returns a neutral value once
		// onDestroy has cleared it.
		if ( cache != null )
			return cache.isInCache( filePath );
		else
			return false;
	}


	@Override
	public String getFilePath( String filePath )
	{
		if ( cache != null )
			return cache.getFilePath( filePath );
		else
			return "";
	}


	@Override
	public CacheItem getItem( String filePath )
	{
		if ( cache != null )
			return cache.getItem( filePath );
		else
			return CacheItem.empty();
	}


	@Override
	public boolean hasItem( String filePath )
	{
		if ( cache != null )
			return cache.hasItem( filePath );
		else
			return false;
	}


	@Override
	public boolean delete( final String fromUrl )
	{
		// Returns true as soon as an existing item is handed off, before any file is removed. The
		// actual outcome reaches clients later as DELETED or ERROR. Without a network connection,
		// nothing happens and false is returned.
		if (( cache != null ) && ( fromUrl != null )
				&& ( fromUrl.length() > 0 )
				&& NetworkState.isAvailable()
				&& cache.isInCache( fromUrl ))
		{
			final String  path = cache.getFilePath( fromUrl );

			if (( path != null ) && ( path.length() > 0 ))
			{
				if ((new File( path )).exists())
				{
					(new FileDeleteTask(
							new FileDeleteTask.DeleteCallback()
							{
								@Override // FileDeleteTask.DeleteCallback
								public void onDeleteResult( boolean success )
								{
									if ( success )
									{
										// The callback runs after the background delete, so it
										// uses whatever map cache points to at that time.
										cache.setSaved( fromUrl, false );
										cache.setStatus( fromUrl, CacheItem.CacheState.READY );
										broadcastDeleted( fromUrl, path );
									}
									else
									{
										// Notify client
										broadcastErrorMessage( fromUrl,
												getString( R.string.unable_to_delete_file, path ));
									} } } )).execute( path );
				}
				else
				{
					// File already gone
					cache.setSaved( fromUrl, false );
					cache.setStatus( fromUrl, CacheItem.CacheState.READY );
				}
			}

			return true;
		}
		else
			return false;
	}


	@Override
	public void setItemStatus( String itemPath, CacheItem.CacheState status )
	{
		if ( cache != null )
			cache.setStatus( itemPath, status );
	}


	// Active download control
	@Override // PlaylistHolder
	public boolean  download(String fromUrl, boolean autoOverwrite,
	                         boolean autoplayWhenDone, PendingIntent doAfterDownloaded)
	{
		// An already pending URL returns true before any argument checks, so a second request
		// never starts a duplicate download.
		if ( isDownloadPending( fromUrl ))
			return true; // Already downloading

		// The notification is built before the checks below so it is ready for startForeground.
		final Notification  notification =
				getNotificationBuilder().setContentText( "" ).build();

		if ( cache == null || fromUrl == null
				|| ( fromUrl.length() <= 0 ))
			return false;

		// Without autoOverwrite, an item whose file still exists is marked READY and reported as
		// ALREADY_IN_CACHE, and no download starts.
		if ( !autoOverwrite && cache.isInCache( fromUrl ))
		{
			String cachedFile = cache.getFilePath( fromUrl );
			if ((new File( cachedFile )).exists())
			{
				// Item already exists - set status to READY.
				cache.setStatus( fromUrl, CacheItem.CacheState.READY );

				// Notify client
				final String sendAction = "com.miritix.rosemuhando.AudioCache.broadcast.ALREADY_IN_CACHE";
				Intent sendIntent =  new Intent();
				sendIntent.setAction(sendAction);
				sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
				sendIntent.putExtra( "com.miritix.rosemuhando.extra.FROM_URI", fromUrl );
				sendIntent.putExtra( "com.miritix.rosemuhando.extra.TO_PATH", cachedFile );
				broadcastManager.sendBroadcast(sendIntent);

				return true;
			}
		}

		// Downloading needs a network connection
		if ( NetworkState.isAvailable())
		{
			// QUEUED goes through the status listener, so clients learn of the request before the
			// downloader replies.
			cache.setStatus( fromUrl, CacheItem.CacheState.QUEUED );

			File dir = new File( cache.getDirectory());
			dir.mkdirs();

			// The path is created, stored in the map and read back, so TO_PATH and the map always
			// agree.
			final String cachePath = cache.createFilePath( fromUrl );

			cache.setFilePath( fromUrl, cachePath );

			final Intent intent = new Intent( this, FileDownloader.class );
			intent.putExtra( "com.miritix.rosemuhando.extra.FROM_URI", fromUrl );
			intent.putExtra( "com.miritix.rosemuhando.extra.TO_PATH", cache.getFilePath( fromUrl ));

			intent.putExtra( "com.miritix.rosemuhando.extra.ACCEPT_HEADER", "audio/*" );

			intent.putExtra( "com.miritix.rosemuhando.extra.AUTOPLAY", autoplayWhenDone );

			// The selected file name travels with the download so the receivers can later tell
			// whether it still belongs to the selected file.
			intent.putExtra( "com.miritix.rosemuhando.extra.AUDIO_CACHE_FILENAME", currentFile );

			intent.putExtra( "com.miritix.rosemuhando.extra.TIMESTAMP", System.currentTimeMillis());

			if ( doAfterDownloaded != null )
				intent.putExtra( "com.miritix.rosemuhando.extra.AUTOPLAY_INTENT", doAfterDownloaded );

			// Each download started raises this count. The receivers lower it on DOWNLOADED,
			// CANCELLED and ERROR, and when it reaches zero the service saves and leaves the
			// foreground. Increment and decrement sites must stay paired.
			activeDownloads++;
			// Each download re-enters the foreground with the same id, so only one notification is
			// shown however many downloads run.
			startForeground( R.id.audio_download_notification, notification );

			// The downloader is told not to overwrite whatever autoOverwrite was; that flag only
			// bypasses the already-in-cache check above.
			intent.putExtra( "com.miritix.rosemuhando.extra.OVERWRITE", false );
			ArrayList<String> blacklist = new ArrayList<String>();
			// Responses typed text/html are listed as unacceptable to the downloader.
			blacklist.add( "text/html" );
			intent.putStringArrayListExtra( "com.miritix.rosemuhando.extra.UNACCEPTABLE_MIME_TYPES", blacklist );
			startService(intent);

			// Marked pending only after the request is sent. The DOWNLOADING reply adds the same
			// URL again without effect.
			addPendingDownload( fromUrl );

			return true;
		}
		else
			return false;
	}


	/**
	 * Plain download: no overwrite, no autoplay, no follow-up intent.
	 */
	public boolean  download( String fromUrl )
	{
		return download( fromUrl, false, false, null );
	}


	// Ask the downloader to cancel a queued or running download
	@Override // PlaylistHolder
	public void cancelDownload( String fromUrl )
	{
		// Only queued or running items are cancelled. The result comes back as a downloader
		// CANCELLED broadcast, which lowers the count.
		if (( cache != null ) && ( fromUrl != null ) && ( fromUrl.length() > 0 ))
		{
			CacheItem.CacheState status = cache.getStatus( fromUrl );
			if ( status == CacheItem.CacheState.QUEUED
					|| status == CacheItem.CacheState.DOWNLOADING )
			{
				final Intent intent = new Intent( "com.miritix.rosemuhando.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class );

				intent.putExtra( "com.miritix.rosemuhando.extra.FROM_URI", fromUrl );
				intent.putExtra( "com.miritix.rosemuhando.extra.TIMESTAMP", System.currentTimeMillis());

				intent.putExtra( "com.miritix.rosemuhando.extra.AUDIO_CACHE_FILENAME", currentFile );
				startService( intent );
			}
		}
	}



	// **** Object life cycle ****

	@Override
	public void onCreate()
	{
		// Sets up the broadcast manager, the notification channel and the four receivers. All of
		// these must exist before any request or reply is handled.
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance( this );
		notificationManager = (NotificationManager)
				getSystemService( Context.NOTIFICATION_SERVICE );

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			// Create the notification channel
			final NotificationChannel  audioChannel = new NotificationChannel(
					"audio_cache",
					getString( R.string.audio_manager_notification_channel ),
					NotificationManager.IMPORTANCE_LOW );
			// Low importance, hidden on the lock screen and with no badge, lights or vibration, so
			// download progress stays quiet.
			audioChannel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
			audioChannel.setShowBadge(false );
			audioChannel.enableLights( false );
			audioChannel.enableVibration( false );

			notificationManager.createNotificationChannel( audioChannel );
		}


		// The shared EMPTY map is replaced by a private one before the status listener is attached
		// to it.
		if ( cache == null || cache == AudioCacheMap.EMPTY )
			cache = new AudioCacheMap( mapListener );
		cache.statusListener = statusCallback;


		// Each receiver is registered only once, guarded by its field being null, and onDestroy
		// clears the field when it unregisters it.
		if ( downloaderReceiver == null )
		{
			final IntentFilter filter = new IntentFilter( "com.miritix.rosemuhando.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "com.miritix.rosemuhando.FileDownloader.broadcast.DOWNLOADING" );
			filter.addAction( "com.miritix.rosemuhando.FileDownloader.broadcast.PROGRESS" );
			filter.addAction( "com.miritix.rosemuhando.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "com.miritix.rosemuhando.FileDownloader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			downloaderReceiver = new FileDownloaderReceiver();

			if ( downloaderReceiver != null )
				broadcastManager .registerReceiver( downloaderReceiver, filter );
		}



		if ( saverReceiver == null )
		{
			final IntentFilter filter =
					new IntentFilter( "com.miritix.rosemuhando.AudioCacheSaver.broadcast.SAVED" );
			filter.addAction( "com.miritix.rosemuhando.AudioCacheSaver.broadcast.CANCELLED" );
			filter.addAction( "com.miritix.rosemuhando.AudioCacheSaver.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			saverReceiver = new AudioCacheSaverReceiver();
			if ( saverReceiver != null )
			{
				broadcastManager.registerReceiver( saverReceiver, filter );
				// Clearing savingFile here lets the first startSaver of any name go ahead.
				savingFile = "";
			}
		}

		if ( loaderReceiver == null )
		{
			final IntentFilter filter = new IntentFilter(
					"com.miritix.rosemuhando.AudioCacheLoader.broadcast.LOADED" );
			filter.addAction( "com.miritix.rosemuhando.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
			filter.addAction( "com.miritix.rosemuhando.AudioCacheLoader.broadcast.CANCELLED" );
			filter.addAction( "com.miritix.rosemuhando.AudioCacheLoader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			loaderReceiver = new AudioCacheLoaderReceiver();
			if ( loaderReceiver != null )
			{
				broadcastManager.registerReceiver( loaderReceiver, filter );
				// Clearing loadingFile here lets the first startLoader of any name go ahead.
				loadingFile = "";
			}
		}


		if ( updaterReceiver == null )
		{
			final IntentFilter filter =
					new IntentFilter( "com.miritix.rosemuhando.AudioCacheUpdater.broadcast.SAVED" );
			filter.addAction( "com.miritix.rosemuhando.AudioCacheUpdater.broadcast.CANCELLED" );
			filter.addAction( "com.miritix.rosemuhando.AudioCacheUpdater.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if ( updaterReceiver != null )
				broadcastManager.registerReceiver( updaterReceiver, filter );
		}
	}


	@Override public void onLowMemory()
	{
		super.onLowMemory();
	}


	/**
	 * Each bind returns a new binder wrapping this instance.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{ return new ServiceBinder<AudioCacheService>( this ); }


	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override public boolean onUnbind( Intent intent )
	{ return true; }


	@Override public void onTaskRemoved( Intent rootIntent )
	{ super.onTaskRemoved( rootIntent ); }


	/**
	 * Both the intent and its action must be non-null. START_NOT_STICKY means the system does not
	 * restart the service with a null intent after killing it.
	 */
	@Override
	public int              onStartCommand( Intent intent, int flags, int startId )
	{
		final String  action = intent.getAction();
		if ( action.equals( "com.miritix.rosemuhando.AudioCache.action.START" ))
		{
			// Nothing to do
		}
		else
		if ( action.equals( "com.miritix.rosemuhando.AudioCache.action.SAVE_CACHE" ))
		{
			// Defaults to the current file
			String  filePath = intent.getStringExtra("com.miritix.rosemuhando.extra.FILENAME");
			if ( filePath == null || filePath.length() == 0 )
			{
				if ( currentFile != null && currentFile.length() > 0 )
					filePath = currentFile;
			}

			// With ONLY_IF_CHANGED, the save is skipped unless a status change is newer than the
			// last completed save.
			if ( !intent.getBooleanExtra( "com.miritix.rosemuhando.extra.ONLY_IF_CHANGED", false )
				|| hasPendingChanges() )
				saveCache( filePath );
		}
		else
		if ( action.equals( "com.miritix.rosemuhando.AudioCache.action.LOAD_CACHE" ))
		{
			String  filePath = intent.getStringExtra("com.miritix.rosemuhando.extra.FILENAME");
			if ( filePath == null || filePath.length() == 0 )
			{
				if ( currentFile != null && currentFile.length() > 0 )
					filePath = currentFile;
			}

			// An empty name with no current file makes startLoader do nothing.
			startLoader( filePath );
		}
		else
		if ( action.equals( "com.miritix.rosemuhando.AudioCache.action.SET_ITEM" ))
		{
			// Nothing to do
		}
		else
		if ( action.equals( "com.miritix.rosemuhando.AudioCache.action.DOWNLOAD" ))
		{
			final String fromUrl      = intent.getStringExtra( "com.miritix.rosemuhando.extra.FROM_URI" );
			final boolean autoOverwrite    = intent.getBooleanExtra( "com.miritix.rosemuhando.extra.OVERWRITE", false );
			final boolean autoplayWhenDone = intent.getBooleanExtra( "com.miritix.rosemuhando.extra.AUTOPLAY", false );
			final PendingIntent doAfterDownloaded =
					intent.getParcelableExtra( "com.miritix.rosemuhando.extra.AUTOPLAY_INTENT" );
			download( fromUrl, autoOverwrite, autoplayWhenDone, doAfterDownloaded );
		}
		else
		if ( action.equals( "com.miritix.rosemuhando.AudioCache.action.DELETE" ))
		{
			final String filePath = intent.getStringExtra( "com.miritix.rosemuhando.extra.FROM_URI" );
			delete( filePath );
		}

		return START_NOT_STICKY;
	}


	/**
	 * Receivers are unregistered first, so no reply can touch the map while it is being detached.
	 * Pending changes are then handed to the saver, and finally the listeners are cut so the map
	 * no longer calls back into this instance.
	 */
	@Override public void onDestroy()
	{
		if ( downloaderReceiver != null )
		{
			broadcastManager.unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}

		if ( saverReceiver != null )
		{
			broadcastManager.unregisterReceiver( saverReceiver );
			saverReceiver = null;
			savingFile = "";
		}

		if ( loaderReceiver != null )
		{
			broadcastManager.unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loadingFile = "";
		}

		if ( updaterReceiver != null )
		{
			broadcastManager.unregisterReceiver( updaterReceiver );
			updaterReceiver = null;
		}

		// Save pending changes before shutdown
		saveIfChanged();

		if ( cache != null )
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache                = null;

		super.onDestroy();
	}
}
