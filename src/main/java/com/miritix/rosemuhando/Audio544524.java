/*
 * Shows a playlist of audio tracks, plays them through a bound AudioService, and mirrors the
 * service's state in a seek bar, time labels, a title and play/pause buttons. The playlist is
 * either built directly from resource arrays or, when it is expandable, loaded, expanded and saved
 * by the Audio544524_PlaylistManager service. That service's broadcasts, received by
 * PlaylistManagerReceiver, swap in the new Playlist and sync it with the audio service, while
 * AudioServiceReceiver turns playback broadcasts into UI updates. onStart binds the service and
 * registers the receivers; onStop saves, unbinds and unregisters. Context menu entries lead to
 * track info dialogs, sharing, cache actions and a chain of permission steps that ends in
 * SetRingtoneService. Shuffle and repeat modes persist in shared preferences and are pushed to
 * both the local playlist and the service's playlist.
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
import android.support.v4.content.ContextCompat;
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

public class Audio544524
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is not found. It is saved
	 * under "StatusText" and compared with the no_track string to decide whether the service's
	 * now-playing text should replace it.
	 */
	private String statusText;
	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy; callers check it
	 * for null because menu, click and broadcast callbacks can arrive before the connection
	 * exists.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Item whose info is being fetched: set before showDialog(3), read by onPrepareDialog, and
	 * cleared when the fetch ends, fails or is cancelled. It is saved as the "GettingTrackInfo"
	 * parcelable so a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and nulled by showTrackInfo and clearTrackInfoState.
	 */
	InfoTask infoFetchTask;
	private View trackInfoView;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Text shown by the track info dialog (id 2). showTrackInfo fills these, updateTrackInfoViews
	 * shows a row only for non-empty values, and all six survive recreation through the instance
	 * state bundle.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Stream URL compared by hasNewHtml; a live stream whose URL equals it skips the metadata
	 * fetch and shows info built from ShoutcastInfo.empty(). Being volatile, a write from one
	 * thread is seen by reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * Vertical scroll offset of the info dialog's scroll view; captured in onSaveInstanceState
	 * while the dialog shows, reset to 0 for a fresh dialog, and reapplied after the description
	 * is set.
	 */
	int trackInfoScrollY;
	/**
	 * True from the moment showTrackInfo opens dialog 2 until its OK button or a cancel;
	 * onPrepareDialog refills the views only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The menu group (1 ringtone, 2 notification, 3 alarm) and the track index carried across the
	 * write-settings screen and the storage permission request; -1 in either means no request is
	 * pending. pendingType also serves as the permission request code.
	 */
	private int pendingType = -1, pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int tintColor = 0xDFFFFFFF;
	private int dimTintColor = 0xDFFFFFFF;
	/**
	 * When true, the first track starts once the service and a playlist are both present;
	 * autoPlayTrack takes precedence over it.
	 */
	private boolean autoPlayPending;
	private boolean resumedFromRetain;
	/**
	 * Remembers a refresh animation requested before the options menu existed; onCreateOptionsMenu
	 * replays it once refreshMenuItem is found, and it is saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshAnimating;
	/**
	 * The playlist shown in the list. It is replaced by the service's own instance when both
	 * describe the same playlist and by the manager's result on load or expand, so the adapter has
	 * to be handed the new object each time it changes.
	 */
	private Playlist playlist;
	/**
	 * serviceBound reflects a live connection; bindRequested stops onStart from binding a second
	 * time while a connection is still pending. onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Switches for the context menu entries and the share action; onContextItemSelected checks the
	 * entry flags again, so a disabled entry does nothing even if it is selected.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	private boolean blinkOn = false;
	/**
	 * Created on the thread that builds the activity, the main thread, so runnables posted to it
	 * can touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;
	protected RecyclerView playlistView;
	protected LinearLayoutManager playlistLayoutManager;
	/**
	 * playlistExpandable means the playlist is loaded, expanded and saved by
	 * Audio544524_PlaylistManager instead of being built here; needRefresh keeps the refresh item
	 * in the options menu. Both are saved with the instance state.
	 */
	private boolean playlistExpandable, needRefresh;
	private LocalBroadcastManager broadcastManager;
	private AudioCacheService audioCacheService;
	private PlaylistHolder cacheService;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
	 * consumed and reset to -1 by onServiceConnected or refreshPlaylistAdapter, whichever first
	 * finds both a service and a playlist.
	 */
	private int autoPlayTrack = -1;
	private MenuItem refreshMenuItem;
	private static AndromoActivity.ParentHelper helper = new AndromoActivity.ParentHelper();
	private AudioServiceReceiver audioServiceReceiver;
	private int toolbarColor;

	/**
	 * Takes the AudioService instance from the binder and reconciles the two playlists; the order
	 * matters because the auto-play step plays from the playlist the service ends up holding.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		@android.support.annotation.Keep

		public final void onServiceConnected(ComponentName unused, IBinder service)
		{
			// The service is read through serviceRef.get(); the steps below still check
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// The UI is refreshed before the playlists are reconciled; if the service is on
			// another playlist this shows the stopped state with the no_track title.
			refreshPlaybackUi();

			// A service already paused on this playlist makes the current time blink, the same as
			// a Paused broadcast would.
			if (audioService != null && isServiceOnCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null) blinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// Three outcomes: a non-empty service playlist that is the same playlist is
				// adopted, so activity, adapter and service share one object; a non-empty
				// different playlist is left playing untouched; a null or empty service playlist
				// is given this activity's playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}

				// autoPlayTrack wins over autoPlayPending, and both are cleared here; for example
				// a launch with AutoPlayTrack 3 plays index 3 on connection. With no playlist yet,
				// the request waits for refreshPlaylistAdapter.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// The indicators are redrawn after binding because getShuffleMode and getRepeatMode
			// can fall back to the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		@android.support.annotation.Keep

		public final void onServiceDisconnected(ComponentName unused)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection for the audio cache service; on connect it selects the shared cache file and then
	 * loads this activity's own cache file, "Audio544524_cache.dat".
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		@android.support.annotation.Keep

		public final void onServiceConnected(ComponentName unused, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadFile("Audio544524_cache.dat");
		}

		@Override
		@android.support.annotation.Keep

		public final void onServiceDisconnected(ComponentName unused)
		{
			cacheBound = false;
			cacheService = null;
		}
	};

	// toggles the current time text while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick flips the time text between visible and invisible, with blinkOn holding
			// the state for the next tick. Nothing toggles until setCurrentTimeText has cached the
			// view.
			if (Audio544524.this.currentTimeView != null)
			{
				Audio544524.this.currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				Audio544524.this.blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * A negative index, such as RecyclerView.NO_POSITION, is ignored; any other index goes to
	 * playTrackAt, which plays it only if the adapter has an item there.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0) return;

		playTrackAt(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id names the action and the item id carries the track index, which is how
	 * onContextItemSelected gets both back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
	 * The info entry is added only when the item exists.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index)
	{
		if (!(playlist != null && playlist.isValidIndex(index))) return;

		AudioItem item = playlist.getItem(index);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs a phone radio; notification and alarm sounds do not.
		if (showRingtoneMenu && hasPhoneService())
		{
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (showNotificationMenu)
		{
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (showAlarmMenu)
		{
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (showShareMenu)
		{
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Only a reported PHONE_TYPE_NONE counts as no phone; when the telephony service is
	 * unavailable the check answers true.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The playlist object travels through the static setLoadedPlaylist slot, not through the
	 * intent, so it has to be set before startService; the intent carries only the action and the
	 * file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.miritix.rosemuhando.Audio544524.PlaylistManager.action.SAVE", null, this, Audio544524_PlaylistManager.class);
		intent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.FILENAME", "Audio544524_playlist.json");
		Audio544524_PlaylistManager.setLoadedPlaylist(playlist);
		this.startService(intent);
	}

	/**
	 * Asks the manager to read "Audio544524_playlist.json", passing an age limit in milliseconds;
	 * callers use 86400000 (24 × 60 × 60 × 1000, one day) or 0. The answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent intent = new Intent("com.miritix.rosemuhando.Audio544524.PlaylistManager.action.LOAD", null, this, Audio544524_PlaylistManager.class);
		intent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.FILENAME", "Audio544524_playlist.json");
		intent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * Publishes an empty playlist with this activity's name and current modes, then hands the
	 * manager the four resource array ids to fill it and asks it to save afterwards. The refresh
	 * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.miritix.rosemuhando.Audio544524.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio544524_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio544524/playlist_984975_861315_544524";
		expander.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = this.getClass().getName();
		Audio544524_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.FILES_RES_ID", R.array.Audio544524_track_files);
		intent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio544524_track_titles);
		intent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio544524_track_descriptions);
		intent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio544524_track_types);
		intent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.FILENAME", "Audio544524_playlist.json");
		intent.putExtra("com.miritix.rosemuhando.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);

		showRefreshAnimation();
	}

	/**
	 * The playlist's current index moves even when nothing plays. Playback starts only when the
	 * adapter has an item at the index and the service is known; the service is given this
	 * playlist first and the play intent carries the index.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.miritix.rosemuhando.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the cached view makes trackTitleViewNeedsText true, so the next refresh
			// writes the service's title.
			trackTitleView = null;

			// If the connection was lost, the same play intent is used to bind again, and the UI
			// is refreshed later by onServiceConnected instead of here.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	/**
	 * Builds the share text for one item. Example: title "T", artist "A", album "B", year "Y"
	 * gives "T (A, B, Y)"; album and year only give "T (B, Y)"; year only gives "T (Y)"; no
	 * details give "T". A web URI is appended after a space, and an item without a title uses its
	 * URI. The result is formatted through listening_to.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";

					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum) details = details + ", " + album;
						if (hasYear) details = details + ", " + year;
					}
					else if (!hasAlbum)
					{
						if (hasYear) details = details + year;
					}
					else
					{
						details = details + album;
						if (hasYear) details = details + ", " + year;
					}

					title = details + ")";
				}

				text = item.hasWebUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0) text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Share is forced into the toolbar or removed. The refresh item is kept only while needRefresh
	 * is set, and refreshMenuItem is captured here so a refresh animation requested earlier can
	 * start now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) showRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the radio item that matches the stored modes; any shuffle mode other than SEQUENTIAL
	 * checks "on", and any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) item.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				int id = R.id.repeat_mode_off;

				switch (getRepeatMode())
				{
					case ONE_TRACK:
					{
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						id = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						break;
					}
				}

				MenuItem item = submenu.findItem(id);
				if (item != null) item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The item id is the track index set in onCreateContextMenu, and -1 marks an entry that does
	 * not belong to this menu, which goes to the superclass. Groups 1 to 6 come from
	 * onCreateContextMenu; groups 11 to 19 cover download, playback and cache entries.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int index = menuItem.getItemId();

		if (index == -1) return super.onContextItemSelected(menuItem);

		switch (menuItem.getGroupId())
		{
			// Stores the item and opens progress dialog 3; onPrepareDialog starts the actual fetch
			// when the dialog is shown.
			case 6:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);

					if (item != null)
					{
						item.type.isLiveStream();

						pendingTrackItem = item;
						showDialog(3);
					}
				}

				return true;
			}
			// Setting a sound needs write-settings access first and then storage permission;
			// without write-settings access the system settings screen comes first and
			// onActivityResult continues the chain.
			case 1:
			{
				if (showRingtoneMenu)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(1, index);
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}
				}

				return true;
			}
			case 2:
			{
				if (showNotificationMenu)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
				}

				return true;
			}
			case 3:
			{
				if (showAlarmMenu)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
				}

				return true;
			}
			case 4:
			{
				// Uses buildNowPlayingText for the chosen track, or the activity title when that
				// text is empty, and sends it as plain text through ACTION_SEND.
				if (!showShareMenu) return true;

				Intent intent = null;

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);

					if (item != null)
					{
						String nowPlaying = buildNowPlayingText(item);

						if (nowPlaying.length() == 0)
						{
							String activityTitle = TitleFormatter.format(this, themeColor);
							nowPlaying = getString(R.string.listening_to, activityTitle);
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null)
				{
					this.startActivity(intent);
				}

				return true;
			}
			// Download then play: a play intent for AudioService at this index is wrapped in a
			// PendingIntent that the cache service receives with the download. A fresh IdGenerator
			// request code keeps this PendingIntent from matching an earlier one, since
			// PendingIntent matching ignores extras. Live streams and items that are not cacheable
			// are skipped.
			case 11:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isCacheable() && !item.type.isLiveStream())
					{
						int requestId = IdGenerator.next();

						Playlist thisPlaylist = playlist;
						String title = item.title;

						Intent playIntent = new Intent("com.miritix.rosemuhando.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.miritix.rosemuhando.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.miritix.rosemuhando.extra.PLAYER_TYPE", 0);
						if (thisPlaylist != null) playIntent.putExtra("com.miritix.rosemuhando.extra.PLAYLIST_ID", thisPlaylist.id);
						playIntent.putExtra("com.miritix.rosemuhando.extra.PLAYLIST_MANAGER_PREFIX", Audio544524_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) playIntent.putExtra("com.miritix.rosemuhando.extra.TITLE", title);

						// The play intent also carries a PendingIntent for loading the saved
						// playlist file through the manager.
						Intent savedPlaylistLoadIntent = Audio544524_PlaylistManager.createLoadIntent(this, "Audio544524_playlist.json");
						playIntent.putExtra("com.miritix.rosemuhando.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), savedPlaylistLoadIntent, 0));

						// create the pending intent and start downloading for automatic playback
						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
						if (pendingIntent != null)
						{
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent with the autoplay PendingIntent
							// attached. The break leads to the common return after the switch.
							if (audioCacheService != null)
							{
								audioCacheService.download(item.uri, false, true, pendingIntent);
							}
							else
							{
								Intent intent = new Intent("com.miritix.rosemuhando.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.miritix.rosemuhando.extra.FROM_URI", item.uri);
								intent.putExtra("com.miritix.rosemuhando.extra.AUTOPLAY", true);
								intent.putExtra("com.miritix.rosemuhando.extra.AUTOPLAY_INTENT", pendingIntent);
								this.startService(intent);
							}

							break;
						}

						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}

				return true;
			}
			// Download only, with no playback afterwards, through the bound service or a DOWNLOAD
			// intent with AUTOPLAY false.
			case 12:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isCacheable() && !item.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(item.uri);
						}
						else
						{
							Intent intent = new Intent("com.miritix.rosemuhando.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.miritix.rosemuhando.extra.FROM_URI", item.uri);
							intent.putExtra("com.miritix.rosemuhando.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}

				return true;
			}
			// Cancelling needs a bound cache service; without one nothing happens.
			case 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null) audioCacheService.cancelDownload(item.uri);
				}

				return true;
			}
			// Both groups play the track, then leave the switch for the common return.
			case 14:
			case 15:
			{
				playTrackAt(index);
				break;
			}
			case 16:
			{
				// Pause acts only when the service is on this playlist and the index is its
				// current track, so the entry does not affect a different track; stop below uses
				// the same rule.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

				return true;
			}
			case 17:
			{
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				return true;
			}
			// Restart from the beginning: the service seeks to 0 only if this is its current
			// track, while the cache progress is reset for any track when a cache service is
			// bound. The list is redrawn only if one of these happened.
			case 18:
			{
				if (audioService == null || playlist == null) return true;

				boolean cacheUpdated = false;

				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);

					// update the cached file state if we have an active cache
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemKey(index), 0);
					}

					cacheUpdated = true;
				}
				else if (audioCacheService != null)
				{
					// update the cached file state if we have an active cache
					audioCacheService.setProgress(playlist.getItemKey(index), 0);

					cacheUpdated = true;
				}

				if (cacheUpdated)
				{
					// refresh the UI
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}

				return true;
			}
			// Deletes the cached copy through the bound service, or by a DELETE intent when none
			// is bound.
			case 19:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.delete(item.uri);
						}
						else
						{
							Intent intent = new Intent("com.miritix.rosemuhando.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.miritix.rosemuhando.extra.FROM_URI", item.uri);
							this.startService(intent);
						}
					}
				}

				return true;
			}
			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}

		getAnalyticsEventName();
		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * handled=false passes the item on to the superclass as well; the shuffle items do this after
	 * acting, and the repeat items only when there is no playlist to apply the mode to.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = true;

		switch (menuItem.getItemId())
		{
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			// The list position is saved first so the reloaded list can scroll back to it.
			case R.id.refresh:
			{
				savePlaybackState();
				this.expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Text sources in order: the service's now-playing text (ignored when it equals
			// no_track) plus the current item's web URI, then the local current item, then the
			// activity title.
			case R.id.share:
			{
				String text = "";

				if (audioService != null && audioService.hasTrack())
				{
					String status = audioService.getNowPlayingText();

					if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, status);
					}

					AudioItem item = audioService.getCurrentItem();

					if (item != null && item.hasWebUri())
					{
						if (text.length() > 0) text += " ";
						text += item.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					String activityTitle = TitleFormatter.format(this, themeColor);
					text = getString(R.string.listening_to, activityTitle);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				break;
			}
			// Shows the no_current_track notice in every case.
			case R.id.goto_current_track:
			{
				String text = getString(R.string.no_current_track);
				Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
				toast.show();

				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(menuItem))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Dialog 2 shows track info from the trackInfo fields; dialog 3 is the indeterminate progress
	 * shown while a fetch runs. Both are managed dialogs, so onPrepareDialog runs each time they
	 * are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				// The inflated view is kept in trackInfoView because updateTrackInfoViews and
				// onSaveInstanceState look up its children later.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					@android.support.annotation.Keep

					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					@android.support.annotation.Keep

					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			}
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					@android.support.annotation.Keep

					public final void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the progress cancels the fetch and removes dialog 3, so the
						// next showDialog(3) creates it afresh. It acts only while a fetch is
						// recorded.
						if (infoFetchTask != null)
						{
							infoFetchTask.cancel(true);
							infoFetchTask = null;
							pendingTrackItem = null;
							Audio544524.this.removeDialog(3);
						}
					}
				});

				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Puts the track info fields into the views of dialog 2, showing or hiding each optional row.
	 */
	private void updateTrackInfoViews()
	{
		// Nothing is shown until dialog 2 has been created and its view inflated.
		if (trackInfoView == null) return;

		TextView textView;

		textView = trackInfoView.findViewById(R.id.title_text);

		if (textView != null)
		{
			String title = trackInfoTitle;
			if (title != null && title.length() > 0)
			{
				textView.setText(title);
			}
			else
			{
				textView.setText(getString(R.string.track_has_no_title));
			}
		}

		// Each optional section has a heading, a divider line and a text; the three are shown or
		// hidden together, and GONE removes them from the layout instead of leaving blank space.
		View heading = trackInfoView.findViewById(R.id.artist_heading);
		View line = trackInfoView.findViewById(R.id.artist_line);
		textView = trackInfoView.findViewById(R.id.artist_text);
		if (trackInfoArtist != null && trackInfoArtist.length() > 0)
		{
			if (heading != null) heading.setVisibility(View.VISIBLE);
			if (line != null) line.setVisibility(View.VISIBLE);
			if (textView != null)
			{
				textView.setText(trackInfoArtist);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (heading != null) heading.setVisibility(View.GONE);
			if (line != null) line.setVisibility(View.GONE);
			if (textView != null) textView.setVisibility(View.GONE);
		}

		heading = trackInfoView.findViewById(R.id.album_heading);
		line = trackInfoView.findViewById(R.id.album_line);
		textView = trackInfoView.findViewById(R.id.album_text);
		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
		{
			if (heading != null) heading.setVisibility(View.VISIBLE);
			if (line != null) line.setVisibility(View.VISIBLE);
			if (textView != null)
			{
				textView.setText(trackInfoAlbum);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (heading != null) heading.setVisibility(View.GONE);
			if (line != null) line.setVisibility(View.GONE);
			if (textView != null) textView.setVisibility(View.GONE);
		}

		heading = trackInfoView.findViewById(R.id.year_heading);
		line = trackInfoView.findViewById(R.id.year_line);
		textView = trackInfoView.findViewById(R.id.year_text);
		if (trackInfoYear != null && trackInfoYear.length() > 0)
		{
			if (heading != null) heading.setVisibility(View.VISIBLE);
			if (line != null) line.setVisibility(View.VISIBLE);
			if (textView != null)
			{
				textView.setText(trackInfoYear);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (heading != null) heading.setVisibility(View.GONE);
			if (line != null) line.setVisibility(View.GONE);
			if (textView != null) textView.setVisibility(View.GONE);
		}

		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
		line = trackInfoView.findViewById(R.id.shoutcast_line);
		textView = trackInfoView.findViewById(R.id.shoutcast_text);
		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
		{
			if (heading != null) heading.setVisibility(View.VISIBLE);
			if (line != null) line.setVisibility(View.VISIBLE);
			if (textView != null)
			{
				textView.setText(trackInfoShoutcast);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (heading != null) heading.setVisibility(View.GONE);
			if (line != null) line.setVisibility(View.GONE);
			if (textView != null) textView.setVisibility(View.GONE);
		}

		heading = trackInfoView.findViewById(R.id.description_heading);
		line = trackInfoView.findViewById(R.id.description_line);
		textView = trackInfoView.findViewById(R.id.description_text);
		if (trackInfoDescription != null && trackInfoDescription.length() > 0)
		{
			if (heading != null) heading.setVisibility(View.VISIBLE);
			if (line != null) line.setVisibility(View.VISIBLE);
			if (textView != null)
			{
				textView.setText(trackInfoDescription);
				textView.setVisibility(View.VISIBLE);

				// The scroll is posted so it runs after the new description is laid out; scrolling
				// earlier would have no content height to move into.
				final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					scrollView.post(new Runnable()
					{
						@Override
						@android.support.annotation.Keep

						public final void run()
						{
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		}
		else
		{
			if (heading != null) heading.setVisibility(View.GONE);
			if (line != null) line.setVisibility(View.GONE);
			if (textView != null) textView.setVisibility(View.GONE);
		}
	}

	/**
	 * Entry point for the track info callbacks.
	 */
	static void showTrackInfo(Audio544524 activity, AudioItem item, ShoutcastInfo info)
	{
		activity.showTrackInfo(item, info);
	}

	/**
	 * Clears the running fetch, so a state save no longer records it.
	 */
	static void clearTrackInfoState(Audio544524 activity)
	{
		activity.infoFetchTask = null;
		activity.pendingTrackItem = null;
	}

	/**
	 * A new info dialog opens scrolled to the top.
	 */
	static void prepareTrackInfoDialog(Audio544524 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Static route to the private updateTrackInfoViews for code that holds only the activity
	 * reference.
	 */
	static void updateTrackInfoViews(Audio544524 activity)
	{
		activity.updateTrackInfoViews();
	}

	/**
	 * Dialog 2 is refilled from the stored fields when it is shown again, for example after
	 * recreation. For dialog 3 the fetch depends on the item: live streams use MetadataFetchTask,
	 * assets use AssetInfoFetchTask and other URIs use StreamInfoTask, each reporting back through
	 * a callback that holds this activity.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				updateTrackInfoViews();
			}
		}
		else if (id == 3)
		{
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A live stream whose URL matches lastBadHtml gets no network fetch and goes
					// straight to the info dialog with empty station data.
					if (hasNewHtml(item.uri))
					{
						pendingTrackItem = item;

						TrackInfoFetchCallback callback = new TrackInfoFetchCallback(this, item);

						MetadataFetchTask task = new MetadataFetchTask(callback);
						infoFetchTask = task;
						task.execute(new String[] { item.uri });
						return;
					}

					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}

				pendingTrackItem = item;

				TrackInfoLoadListener callback = new TrackInfoLoadListener(this, item);

				if (item.isAsset())
				{
					AssetInfoFetchTask task = new AssetInfoFetchTask(callback);
					infoFetchTask = task;

					try
					{
						// The asset path is the playlist folder joined to the item URI, for
						// example folder "music" and URI "a.mp3" give "music/a.mp3"; a null or
						// empty folder uses the URI alone. This reads playlist.folder, so a
						// playlist has to be present here.
						String url = item.uri;
						String base = playlist.folder;
						String filename = base != null && !"".equals(base) ? base + "/" + url : url;

						task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(filename) });
						return;
					}
					catch (IOException e)
					{
						// An IOException ends the fetch, closes the progress dialog and shows the
						// item's own title and description.
						e.printStackTrace();
						infoFetchTask = null;
						pendingTrackItem = null;

						if (handler != null)
						{
							handler.post(new ShowBasicTrackInfoTask(this, item));
						}

						return;
					}
				}

				StreamInfoTask task = new StreamInfoTask(callback);
				infoFetchTask = task;
				task.execute(new String[] { item.uri });
				return;
			}

			// With no pending item the progress dialog is closed on a later turn of the message
			// loop, not from inside onPrepareDialog, and the unavailable notice shown.
			if (handler != null)
			{
				handler.post(new ShowTrackInfoErrorTask(this));
			}
		}
	}

	/**
	 * False for a null URL and for the URL recorded in lastBadHtml, true otherwise.
	 */
	private boolean hasNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Saves the fetch, dialog and refresh state that onCreate reads back; onRestoreInstanceState
	 * adds nothing of its own, so all restoring happens in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);

		if (pendingTrackItem != null)
		{
			savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		savedState.putString("LastBad7Html", lastBadHtml);

		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			// The scroll position is read only while dialog 2 is showing; otherwise no
			// "TrackInfoScrollY" entry is written.
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedState.putBoolean("NeedRefreshAction", needRefresh);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	/**
	 * When both buttons exist, exactly one of play and pause is visible. The playing flag counts
	 * only when the service is on this playlist, so playback of a different playlist shows the
	 * play button here. Buttons are looked up lazily and kept.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isServiceOnCurrentPlaylist();

		if (playButton == null) playButton = this.findViewById(R.id.play);

		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = this.findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isServiceOnCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
	 * passes.
	 */
	private boolean canWriteSettings()
	{
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument;
	 * dismissing the dialog goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records the pending request, then either opens the system write-settings screen for this
	 * package with request code 50 or clears the request on cancel.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		pendingType = type;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			@android.support.annotation.Keep

			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.miritix.rosemuhando"));
						Audio544524.this.startActivityForResult(intent, 50);
						break;
					}
					default:
					{
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			@android.support.annotation.Keep

			public void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Code 50 is the write-settings screen. The grant is rechecked with canWriteSettings instead
	 * of reading resultCode; when granted, the stored request continues to the storage permission
	 * step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				boolean granted = canWriteSettings();

				if (granted)
				{
					if (pendingType != -1 && pendingTrackIndex != -1)
					{
						requestRingtonePermission(pendingType, pendingTrackIndex);
					}
				}
				else
				{
					pendingType = -1;
					pendingTrackIndex = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the menu group passed by requestRingtonePermission, so 1, 2 and 3 map to
	 * the ringtone, notification and alarm types. The pending request is cleared after every
	 * result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Request code 3 is the alarm menu group, but setAsRingtone and
					// getRingtoneTypeName expect RingtoneManager.TYPE_ALARM (4). Passing 3 through
					// unchanged would make getRingtoneTypeName throw IllegalArgumentException.
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Stores the request, then needs WRITE_EXTERNAL_STORAGE: with it the sound is set at once;
	 * without it a rationale dialog or the system prompt follows and onRequestPermissionsResult
	 * finishes the job, using type as the request code.
	 */
	private void requestRingtonePermission(int type, int trackIndex)
	{
		pendingType = type;
		pendingTrackIndex = trackIndex;

		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			// should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					@android.support.annotation.Keep

					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio544524.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								break;
							}
							default:
							{
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					@android.support.annotation.Keep

					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// no explanation needed, request the permission
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// permission already granted
			switch (type)
			{
				case 1:
				{
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);

					break;
				}
				case 2:
				{
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);

					break;
				}
				case 3:
				{
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);

					break;
				}
				default:
				{
					break;
				}
			}

			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid item, not a live stream, and
	 * a phone radio for the ringtone type. Passing all of them starts SetRingtoneService with the
	 * item, the playlist folder and the RingtoneManager type; each failure shows a toast instead.
	 */
	private void setAsRingtone(int trackIndex, int type)
	{
		boolean haveStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		if (!haveStorage)
		{
			String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
			toast.show();
		}
		else
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.miritix.rosemuhando.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.miritix.rosemuhando.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.miritix.rosemuhando.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted. Any other
	 * value, including the menu group 3, throws.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(resId);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio544524_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * -1 means not yet resolved; onCreate fills it from TitleFormatter.getColor, and the share
	 * fallback text passes it to TitleFormatter.format.
	 */
	int themeColor = -1;

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
	}

	/**
	 * Moves the seek bar and time text to the service position, then schedules itself 1000 ms
	 * later while playing, so the loop ends by itself on pause or stop and refreshPlaybackUi
	 * restarts it. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		@android.support.annotation.Keep

		public final void run()
		{
			if (audioService == null || seekBar == null) return;

			int currentPosition = audioService.getPosition();

			if (currentPosition != -1)
			{
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormat.format(currentPosition));
			}
			else
			{
				seekBar.setProgress(currentPosition);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Reads everything from the service when it is on this playlist: seek bar range and position,
	 * the title (only when trackTitleViewNeedsText), both times and the buttons. Otherwise the
	 * controls reset to a disabled, stopped state with the no_track title. The seek bar is looked
	 * up on every call because onStop drops it.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = this.findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isServiceOnCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					if (trackTitleViewNeedsText())
					{
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					int currentPosition = audioService.getPosition();
					String currentTimeText = null;

					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						currentTimeText = TimeFormat.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}

					setCurrentTimeText(currentTimeText);

					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is replaced on each refresh. Only user drags seek, and only while
				// the service is on this playlist, but the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					@android.support.annotation.Keep

					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isServiceOnCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					@android.support.annotation.Keep

					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					@android.support.annotation.Keep

					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Caches the view on first use; onStop does not clear this one, so the same view serves later
	 * starts.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) currentTimeView = this.findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText is recorded even when the view cannot be found, so the text can still be saved
	 * and compared.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null) trackTitleView = this.findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	/**
	 * True when the title view is not cached (after playTrackAt or onStop drop it), when no text
	 * has been set, or when it shows no_track; refreshPlaybackUi then writes the service's text.
	 */
	private boolean trackTitleViewNeedsText()
	{
		return trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track));
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) totalTimeView = this.findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	/**
	 * With the refresh item present the animation starts now and the pending flag is cleared;
	 * otherwise the flag waits for onCreateOptionsMenu.
	 */
	private void showRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

			refreshAnimating = false;
		}
		else
		{
			refreshAnimating = true;
		}
	}

	/**
	 * Clears the pending flag as well, so a later options menu does not start the animation again.
	 */
	private void hideRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshAnimating = false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private int displayRotation = -1;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls and the list, restores saved state, then picks the playlist source: an
	 * expandable playlist is requested from the manager, a fixed one is built from resources at
	 * once. Playback state arrives later through the service binding made in onStart.
	 */
	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio544524_activity_title);

		ViewStub musicControlsView = this.findViewById(R.id.music_controls);

		if (musicControlsView != null)
		{
			// With NO_ID the inflated layout keeps the root id from its own layout instead of
			// having an inflated id put on it.
			musicControlsView.setLayoutResource(R.layout.music_controls);
			musicControlsView.setInflatedId(View.NO_ID);
			if (musicControlsView.inflate() == null)
			{
				musicControlsView.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = this.findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = this.findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = this.findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = this.findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		// The list has to be in the layout; later code uses playlistView without a null check.
		playlistView = this.findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		playlistLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(playlistLayoutManager);

		if (themeColor == -1) themeColor = TitleFormatter.getColor(this);

		boolean restoringTrackInfo;

		if (savedState != null)
		{
			restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;

			this.lastBadHtml = savedState.getString("LastBad7Html");

			this.pendingTrackItem = savedState.getParcelable("GettingTrackInfo");
			// A saved pending fetch counts as restoring track info even when no dialog was
			// showing; this changes the load age chosen below.
			if (pendingTrackItem != null) restoringTrackInfo = true;

			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

			// The saved title is shown at once, before the service connects.
			statusText = savedState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			refreshAnimating = savedState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = this.getIntent();

		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;

		// If the manager is already loading or expanding, for instance when the activity is
		// recreated mid-load, no new request is made and the pending broadcast delivers the
		// playlist. On recreation the saved flags are kept; only a fresh start recomputes them.
		if (!Audio544524_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio544524_track_types, R.array.Audio544524_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;

				// A normal start accepts a saved file up to 86400000 ms (one day) old; with the
				// info dialog showing or being restored the limit is 0.
				long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
				startPlaylistLoad(maxAge);
			}
			else
			{
				this.playlist = buildPlaylist();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			if (savedState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio544524_track_types, R.array.Audio544524_track_files);
				this.needRefresh = playlistExpandable;
			}

			if (Audio544524_PlaylistManager.isExpanding(this))
			{
				showRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

		// -1 derives the tint from the toolbar theme; onToolbarSwatchReady later recolours with
		// the swatch's foreground.
		applyThemeColors(-1);
	}

	/**
	 * Same name, source type, modes and class name as the empty playlist in expandPlaylist, but
	 * with the tracks read from the four resource arrays right away.
	 */
	private Playlist buildPlaylist()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio544524/playlist_984975_861315_544524";
		expander = expander.fromResources(this, R.array.Audio544524_track_files, R.array.Audio544524_track_titles, R.array.Audio544524_track_descriptions, R.array.Audio544524_track_types);
		expander.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = this.getClass().getName();
		return expander.build();
	}

	// applies the toolbar swatch to the music controls and tints the controls
	@Override
	protected void onToolbarSwatchReady(int vibrant, int foreground)
	{
		// -1 means the swatch has no vibrant colour, so the control background is left as it is;
		// foreground is applied either way, and -1 there falls back to the theme-derived tint.
		if (vibrant != -1)
		{
			toolbarColor = vibrant;

			LinearLayout controls = this.findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(foreground);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	/**
	 * tintColor comes from the argument or, for -1, from the contrast colour of the toolbar theme
	 * background; if the theme attribute does not resolve, the previous tint stays. dimTintColor
	 * is derived from the same background and used for the shuffle and repeat indicators, the full
	 * tint for the other controls.
	 */
	private void applyThemeColors(int inputColor)
	{
		if (inputColor == -1)
		{
			int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (resourceId != 0)
			{
				tintColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, resourceId));
			}
		}
		else
		{
			tintColor = inputColor;
		}

		dimTintColor = tintColor;

		int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (resourceId != 0)
		{
			dimTintColor = ThemeUtils.getDimmedColor(ThemeUtils.getBackgroundColor(this, resourceId), tintColor);
		}

		ImageView imageView = this.findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		imageView = this.findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView textView = this.findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(tintColor);

		textView = this.findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(tintColor);

		imageView = this.findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		imageView = this.findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		imageView = this.findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);

		imageView = this.findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);

		textView = this.findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(tintColor);
	}

	/**
	 * Cancels the fetch; a cancelled AsyncTask runs onCancelled rather than onPostExecute, so its
	 * result is not delivered to this destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoFetchTask != null)
		{
			infoFetchTask.cancel(true);
			infoFetchTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * The list position and player state are written on every pause so refreshPlaylistAdapter can
	 * scroll back to them later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		resumedFromRetain = false;
	}

	/**
	 * Only expandable playlists are refreshed on return: a manager status of EXPANDED triggers a
	 * new expansion, SAVED a reload accepting files up to a day old; other statuses change
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio544524_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000L);
			}
		}
	}

	/**
	 * Marks a configuration-change handover; the next onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		resumedFromRetain = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * The fetch record is cleared at once on the caller's thread, and the dialog work is posted to
	 * the main-thread handler. There dialog 3 is removed before dialog 2 is shown, and
	 * showingTrackInfo is set first so onPrepareDialog fills the views.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		infoFetchTask = null;
		this.pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				@android.support.annotation.Keep

				public final void run()
				{
					removeDialog(3);

					String shoutcast;

					// An info that is the same object as ShoutcastInfo.empty() is treated like
					// null. With data, a song title "S" makes the title the item title, two line
					// separators, then "S"; the station block lists status (online when status is
					// non-zero), current and unique listeners, peak, max and bitrate, one per
					// line.
					if (info != null && info != ShoutcastInfo.empty())
					{
						String separator = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						shoutcast =
							getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
							getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;

					// Artist, album and year are blanked so their rows are hidden; the description
					// comes from the item itself.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Binds with the START action and player type 0 unless a bind is live or pending, then
	 * registers the three local broadcast receivers. Each receiver is created only when its field
	 * is null, and onStop nulls them, so registration happens once per start.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent startIntent = new Intent("com.miritix.rosemuhando.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.miritix.rosemuhando.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.miritix.rosemuhando.broadcast.STATE_CHANGED");
			filter.addAction("com.miritix.rosemuhando.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.miritix.rosemuhando.broadcast.POSITION_CHANGED");
			filter.addAction("com.miritix.rosemuhando.broadcast.TRACK_CHANGED");
			filter.addAction("com.miritix.rosemuhando.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.miritix.rosemuhando.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.miritix.rosemuhando.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.miritix.rosemuhando.Audio544524.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.miritix.rosemuhando.Audio544524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.miritix.rosemuhando.Audio544524.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.miritix.rosemuhando.Audio544524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.miritix.rosemuhando.Audio544524.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Without a connection yet this shows the stopped state; onServiceConnected refreshes
		// again.
		refreshPlaybackUi();
	}

	/**
	 * Applies the mode to the local playlist, shuffling it for SHUFFLE, and to the service's
	 * playlist, which is shuffled separately only when it lacks the same tracks as the local one.
	 * The mode name is stored under "PLAYLIST_MODE" with commit, which writes synchronously. Menu
	 * calls pass a null message, so only the indicator button shows a toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !servicePlaylist.hasSameTracks(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// save the option for next time
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file; the list position and player state go to
	 * getPreferences, a separate per-activity file.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.miritix.rosemuhando.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * SHUFFLE keeps the current icon at full tint; SEQUENTIAL resets the icon and dims it. The
	 * tints come from applyThemeColors, so a call before it uses the initial white values.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = this.findViewById(R.id.indicator_shuffle);

		if (indicator != null)
		{
			int color;

			switch (mode)
			{
				case SEQUENTIAL:
				{
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = dimTintColor;
					break;
				}
				case SHUFFLE:
				{
					color = tintColor;
					break;
				}
				default:
				{
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * One Toast is reused, so quick toggles replace its message instead of creating a new toast
	 * each time.
	 */
	private void showToast(String statusText)
	{
		if (statusText != null && statusText.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(statusText);
				toast.show();
			}
		}
	}

	/**
	 * Sets the mode on the service and on the local playlist, redraws the indicator, and stores
	 * the name under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null)
			{
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if (statusText != null && statusText.length() > 0)
		{
			showToast(statusText);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS share the repeat icon and differ in
	 * dim versus full tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator = this.findViewById(R.id.indicator_repeat);

		if (indicator != null)
		{
			int color;

			switch (mode)
			{
				case OFF:
				{
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = dimTintColor;
					break;
				}
				case ONE_TRACK:
				{
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = tintColor;
					break;
				}
				case ALL_TRACKS:
				{
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = tintColor;
					break;
				}
				default:
				{
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The stored name defaults to SEQUENTIAL, and Enum.valueOf throws IllegalArgumentException for
	 * an unrecognised stored name, so the playlist and service fallback below applies only when
	 * getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// try and read the status from the playlist, otherwise fall back to the service
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}

			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}

			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Same scheme as getShuffleMode, with "REPEAT_MODE" and OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// try and read the status from the playlist, otherwise fall back to the service
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}

			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}

			mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Creates the adapter on first use, with this activity as click and context-menu listener, or
	 * hands the existing one the current playlist. It then scrolls to the saved list position and
	 * runs any pending auto-play; without a service the request is left for onServiceConnected.
	 */
	private void refreshPlaylistAdapter()
	{
		if (playlistView == null) return;

		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio544524));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (playlistLayoutManager != null) playlistLayoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

				// The requested track plays only when the service is stopped, or paused on a
				// different playlist. autoPlayTrack is cleared in either case.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
				{
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending) return;

				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
				{
					playTrackAt(0);
				}
			}

			autoPlayPending = false;
		}
	}

	// moves the current position of a newly loaded playlist to the track the service is playing
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepareCompare();

				// When the service's playlist is not identical to this one and is a different
				// playlist, the method returns without handing anything over. Otherwise the new
				// playlist's current index follows the service's track: the service's own index if
				// it still points at that item, else a search by item and then by URI. Example:
				// the service plays URI U, found at position 5 of the new list, so index 5 becomes
				// current.
				if (!servicePlaylist.isIdenticalTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int servicePlaylistIndex = servicePlaylist.getCurrentIndex();

					if (servicePlaylistIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();

						if (currentTrack != null)
						{
							servicePlaylistIndex = newPlaylist.indexOf(currentTrack);
							if (servicePlaylistIndex == -1) servicePlaylistIndex = newPlaylist.indexOfUri(currentTrack.uri);
						}
						else
						{
							servicePlaylistIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(servicePlaylistIndex)) newPlaylist.setCurrentIndex(servicePlaylistIndex);
				}

				// The player state is copied and the service gets the new playlist; a service that
				// had no playlist receives it without any index matching.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Needs a bound cache service and a non-empty path; the file location comes from the service.
	 */
	private boolean cachedFileExists(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds and
	 * unregisters, and drops cached views so the next start looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (this.playlistExpandable && !Audio544524_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAnimation();
		// The blink starts again when the service connects on the next start.
		stopBlinking();
	}

	/**
	 * play gives the service this playlist and starts at its current index, or 0 without a
	 * playlist. prev and next go to the service only when it is on this playlist; otherwise they
	 * move the local current index and redraw the list. The repeat button cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		switch (view.getId())
		{
			case R.id.play:
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.miritix.rosemuhando.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.miritix.rosemuhando.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}

				break;
			}
			case R.id.pause:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}
			case R.id.prev:
			{
				if (isServiceOnCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

				break;
			}
			case R.id.next:
			{
				if (isServiceOnCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

				break;
			}
			case R.id.indicator_shuffle:
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

				break;
			}
			case R.id.indicator_repeat:
			{
				Playlist.RepeatMode currentMode = getRepeatMode();

				switch (currentMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}

				break;
			}
			default:
			{
				break;
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, and
	 * 0 is stored then. The player state and the index are stored only when there is a playlist.
	 */
	private void savePlaybackState()
	{
		// Nothing is saved before onCreate has set up the layout manager.
		if (playlistLayoutManager == null) return;

		int firstVisibleItem = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleItem == RecyclerView.NO_POSITION) firstVisibleItem = 0;

		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null)
			{
				edit.putInt("listIndex", firstVisibleItem);

				if (playlist != null)
				{
					edit.putString("playerState", playlist.playerState.name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}

				edit.commit();
			}
		}
	}

	/**
	 * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		@android.support.annotation.Keep

		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.miritix.rosemuhando.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.miritix.rosemuhando.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reconciles the cache service's records for each playlist track with files on disk and with
	 * what the service is playing, off the main thread; onPostExecute redraws the list when any
	 * record changed. The loops stop early once the task is cancelled, as onStop does.
	 */
	final class CacheSyncTask extends
		AsyncTask<Object, Object, Object>
	{
		/**
		 * Has to be set before execute, since doInBackground reads the playlist and both services
		 * through it.
		 */
		Audio544524 activity;

		@Override
		protected final void onPostExecute(Object data)
		{
			final Boolean playlistChanged = (Boolean) data;

			if (!this.isCancelled() && playlistChanged && activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] unused)
		{
			Playlist playlist = activity.playlist;
			boolean playlistChanged = false;

			if (playlist != null && activity.audioCacheService != null)
			{
				// Network state is read once per run.
				boolean wifi = NetworkState.isWifi();
				boolean connected = NetworkState.isAvailable();

				if (activity.audioService != null)
				{
					boolean onCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = onCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					for (int i = 0, size = activity.playlist.size(); i < size && !this.isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String key = item.uri;
						boolean sameItem = item.isSameAs(currentItem);

						// A saved record whose file is not confirmed is marked unsaved; a
						// DOWNLOADED one is marked saved when its file is confirmed and reset to
						// NONE when not.
						if (activity.audioCacheService.hasItem(key))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(key);

							if (cacheItem.saved)
							{
								boolean exists = wifi && activity.cachedFileExists(cacheItem.key);
								if (!exists)
								{
									activity.audioCacheService.setSaved(key, false);
									playlistChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean exists = wifi && activity.cachedFileExists(cacheItem.key);
								if (exists)
								{
									activity.audioCacheService.setSaved(key, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}
								playlistChanged = true;
							}

							CacheItem.CacheState status = cacheItem.state;
							// With a connection, QUEUED items start downloading, live streams and
							// non-cacheable items excepted. A PLAYING or STREAMING record for
							// anything other than the service's current track on this playlist is
							// set to STOPPED.
							if (connected && status == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.download(item.uri);
								}
							}
							else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!onCurrentPlaylist || !sameItem))
							{
								activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
								playlistChanged = true;
							}
						}

						// restore the playing/streaming/paused state of the current track
						if (onCurrentPlaylist && sameItem)
						{
							CacheItem.CacheState newState;

							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									newState = CacheItem.CacheState.STREAMING;
								}
								else
								{
									newState = CacheItem.CacheState.PLAYING;
								}
							}
							else
							{
								// When the service is neither playing nor paused, the current
								// track's record is left as it is.
								if (!activity.audioService.isPaused()) continue;

								newState = CacheItem.CacheState.PAUSED;
							}

							activity.audioCacheService.setItemStatus(key, newState);
							playlistChanged = true;
						}
					}
				}
				else
				{
					// Without a service only the saved and downloaded records are reconciled.
					for (int i = 0, size = activity.playlist.size(); i < size && !this.isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String key = item.uri;

						if (activity.audioCacheService.hasItem(key))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(key);

							if (cacheItem.saved)
							{
								if (wifi && activity.cachedFileExists(cacheItem.key)) continue;

								activity.audioCacheService.setSaved(key, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

								if (wifi && activity.cachedFileExists(cacheItem.key))
								{
									activity.audioCacheService.setSaved(key, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}
							}

							playlistChanged = true;
						}
					}
				}
			}

			return new Boolean(playlistChanged);
		}
	}

	/**
	 * Updates the controls from the service's local broadcasts; everything is ignored while the
	 * service is on a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		@android.support.annotation.Keep

		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// the current Audio playlist may not be what the service is currently playing
			if (!isServiceOnCurrentPlaylist()) return;

			if ("com.miritix.rosemuhando.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackStateAsString = intent.getStringExtra("com.miritix.rosemuhando.extra.STATE");
				intent.getIntExtra("com.miritix.rosemuhando.extra.PLAYER_TYPE", 0);
				// The state extra is parsed with Enum.valueOf, which throws for a null or unknown
				// name. Preparing shows the new title and the pause button; Stopped blanks the
				// title unless it shows no_track; Playing refreshes everything; Paused starts the
				// blinking time. The list is redrawn after every state change.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateAsString);

				switch (playbackState)
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						break;
					}
					case Stopped:
					{
						if (seekBar == null) seekBar = Audio544524.this.findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}
					case Playing:
					{
						refreshPlaybackUi();

						updatePlayPauseButtons(true);
						stopBlinking();

						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);

						if (blinker != null) blinker.start();

						break;
					}
					default:
					{
						break;
					}
				}

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.miritix.rosemuhando.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates apply only once the seek bar has been found by
				// refreshPlaybackUi or a Stopped broadcast.
				if (seekBar != null)
				{
					int currentPosition = intent.getIntExtra("com.miritix.rosemuhando.extra.SEEK_POSITION", 0);

					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormat.format(currentPosition));
				}
			}
			else if ("com.miritix.rosemuhando.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes no_track. Non-empty text is blanked while the service is
				// stopped and the title is not no_track, keeping the title empty after a stop.
				String nowPlayingText = intent.getStringExtra("com.miritix.rosemuhando.extra.NOW_PLAYING_TEXT");

				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.miritix.rosemuhando.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.miritix.rosemuhando.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a missing one leaves it alone.
				String errorMessage = intent.getStringExtra("com.miritix.rosemuhando.extra.ERROR_MESSAGE");

				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Applies the manager's results; the new playlist comes from the static getLoadedPlaylist
	 * slot, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		@android.support.annotation.Keep

		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.miritix.rosemuhando.Audio544524.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// playlistMatches is taken before playlist is replaced, so it compares the service
				// with the old playlist; a service with no playlist also counts as matching.
				boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Audio544524.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio544524.this.getShuffleMode();
				Playlist loaded = Audio544524_PlaylistManager.getLoadedPlaylist();

				if (loaded != null)
				{
					// The stored shuffle and repeat modes override whatever the loaded playlist
					// carried.
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					Audio544524.this.syncWithServicePlaylist(playlist);

					Audio544524.this.refreshPlaylistAdapter();
					Audio544524.this.updateShuffleIndicator(getShuffleMode());
					Audio544524.this.updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is saved back at once.
					Audio544524.this.savePlaylist();

					if (playlistMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					Audio544524.this.refreshPlaybackUi();

					if (audioService != null && Audio544524.this.isServiceOnCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null) blinker.start();
					}
				}
			}
			else if ("com.miritix.rosemuhando.Audio544524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved file the playlist is expanded from resources instead.
				Audio544524.this.expandPlaylist();
			}
			else if ("com.miritix.rosemuhando.Audio544524.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load but without saving, since expandPlaylist already asked the
				// manager to save; the animation is hidden even when no playlist arrived.
				boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Audio544524.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio544524.this.getShuffleMode();
				Playlist loaded = Audio544524_PlaylistManager.getLoadedPlaylist();

				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					Audio544524.this.syncWithServicePlaylist(playlist);

					Audio544524.this.refreshPlaylistAdapter();
					Audio544524.this.updateShuffleIndicator(getShuffleMode());
					Audio544524.this.updateRepeatIndicator(getRepeatMode());

					if (playlistMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				Audio544524.this.hideRefreshAnimation();
			}
			else if ("com.miritix.rosemuhando.Audio544524.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.miritix.rosemuhando.Audio544524.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusCode = intent.getStringExtra("com.miritix.rosemuhando.PlaylistManager.extra.STATUS");

				if (statusCode != null)
				{
					// PlaylistStatus.valueOf throws on an unknown name. Only an expansion error
					// stops the animation; load and save errors change nothing here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							Audio544524.this.hideRefreshAnimation();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		@android.support.annotation.Keep

		public void onReceive(Context context, Intent intent)
		{
		}
	}
}
