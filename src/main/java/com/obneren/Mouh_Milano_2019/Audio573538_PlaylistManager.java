/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is handled at once in onStartCommand on the main thread by flagging the
 * running loader or expander. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so the static status helpers can answer from any ContextWrapper
 * without a service instance. Successful loads and expansions replace the static current playlist,
 * which expand and save then work on, so a load or setCurrentPlaylist must come before them.
 * Results go out as local broadcasts carrying the filename, playlist id or status name.
 */
package com.obneren.Mouh_Milano_2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio573538_PlaylistManager extends IntentService {
	private static final String KEY_PREFIX = "com.example.Mouh_Milano_2019.Audio573538.PlaylistManager.";

	private static final String SHARED_PREFS_NAME = "com.example.Mouh_Milano_2019.Audio573538.PlaylistManager";

	private static final String STATUS_PREF_KEY = "STATUS";

	private static final String ACTION_LOAD = "com.example.Mouh_Milano_2019.Audio573538.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = "com.example.Mouh_Milano_2019.Audio573538.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = "com.example.Mouh_Milano_2019.Audio573538.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.example.Mouh_Milano_2019.Audio573538.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.example.Mouh_Milano_2019.Audio573538.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = "com.example.Mouh_Milano_2019.Audio573538.PlaylistManager.broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.example.Mouh_Milano_2019.Audio573538.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.Mouh_Milano_2019.Audio573538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.Mouh_Milano_2019.Audio573538.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "com.example.Mouh_Milano_2019.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.Mouh_Milano_2019.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = "com.example.Mouh_Milano_2019.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = "com.example.Mouh_Milano_2019.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = "com.example.Mouh_Milano_2019.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.example.Mouh_Milano_2019.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.Mouh_Milano_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.Mouh_Milano_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.Mouh_Milano_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 86400000 ms is 24 hours, used for load intents that carry no max-age extra; intents from
	 * createLoadIntent do carry one, set to 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static so it outlives each service instance and can be read through getCurrentPlaylist; it
	 * changes only after a successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it;
	 * error and not-loaded broadcasts report its current name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel request in onStartCommand on the main thread and read by load and expand on
	 * the worker thread.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds the loader of the latest load or save so that cancel and onDestroy can mark it
	 * CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Holds the latest expander so cancel and onDestroy can stop it; its cancelled state is also
	 * checked after a load.
	 */
	private volatile Playlist.PlaylistExpander expander;

	public Audio573538_PlaylistManager() {

		// The name is given to the IntentService worker thread.
		super("Audio573538_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(Audio573538_PlaylistManager.ACTION_LOAD, null,
				context, Audio573538_PlaylistManager.class);
		intent.putExtra(Audio573538_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started from
		// this intent accepts a file of any age.
		intent.putExtra(Audio573538_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. The status
	 * then records which of these happened, except a cancel without an exception, which leaves the
	 * earlier status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// diff is how long before this load the file was written; with max age
					// 86400000, a timestamp 90000000 ms before start gives diff 90000000, over the
					// limit, so STALE and null, and a timestamp later than start gives a negative
					// diff, also STALE.
					long diff = start - loader.timestamp;
					if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Called inside loadPlaylist, before onHandleIntent checks for
						// cancellation.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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

	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the value setStatus persisted, so callers learn the latest step without a running
		// service; a missing key yields UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREF_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getKeyPrefix() {

		return KEY_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {

		Audio573538_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING also keeps onDestroy from cancelling this loader while it writes.
		setStatus(PlaylistStatus.SAVING);
		// Replaces the field so cancel and onDestroy act on the saving loader rather than an
		// earlier reading one.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Only a save that finishes without an IOException reaches SAVED and the saved
			// broadcast.
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {

		// Field first, then preferences; commit writes synchronously, so a readStatus call made
		// after setStatus returns sees the new value.
		this.status = status;
		writeStatusPref(STATUS_PREF_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatusPref(String key, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last, so each caller sets the failing status before
		// calling this.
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

		return Audio573538_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {

		super.onCreate();
		// Every broadcast helper depends on this; onCreate runs before any intent reaches the
		// service.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Make sure loading or expanding are cancelled
		if (status != PlaylistStatus.SAVING) {
			// A running save is left to finish; outside SAVING, only a loader that is reading or
			// writing is marked CANCELLED.
			if (loader != null) {
				if (loader.isReading() || loader.isWriting()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before any check so isLoadingOrExpanding answers true while the load runs.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over the load result: even a playlist that was read is
					// dropped, currentPlaylist stays as it was and an error broadcast goes out
					// with CANCELLED_LOADING.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist == null) {
							Intent loadIntent = new Intent();
							loadIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, such as STALE,
							// NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
							loadIntent.putExtra(EXTRA_STATUS, status.name());
							loadIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(loadIntent);
						}
						else {
							if (playlist != null) {
								Intent loadIntent = new Intent();
								loadIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers calling
								// getCurrentPlaylist get this playlist.
								setCurrentPlaylist(playlist);
								loadIntent.putExtra(EXTRA_FILENAME, filename);
								loadIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(loadIntent);
							}
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist loaded or set earlier; with none it ends in
				// ERROR_EXPANDING with neither filename nor id.
				Playlist playlist = Audio573538_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					// Kept so the failure broadcasts below can name the playlist by its id.
					String cacheDir = playlist.id;
					Playlist expandedPlaylist = null;
					// Each of the four array resource ids defaults to 0 when absent;
					// getStringArray is called on all four, so callers supply them all.
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saves only when the extra is true and the filename is not empty; a null
					// filename passes this test, and savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(filename));
					saveAfterExpanding = saveAfterExpanding
							&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								// The expanded playlist copies the source playlist's metadata;
								// only the tracks come from the resource arrays.
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expandedPlaylist = expander
										.addTracks(files, titles, descriptions,
												trackTypes)
										.build();
							}
						}
					}
					// A cancel sent while the expander ran is checked here, after build returns,
					// and takes precedence over any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, cacheDir);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandIntent = new Intent();
							expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// get the expanded playlist.
							setCurrentPlaylist(expandedPlaylist);
							expandIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandIntent);
						}
						if (saveAfterExpanding) {
							// The save moves the status on from EXPANDED to SAVED or ERROR_SAVING
							// and sends its own broadcast.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, cacheDir);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
				// playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = Audio573538_PlaylistManager.currentPlaylist;
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs at once on the main thread, while
			// onHandleIntent would queue it behind the request it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
