/*
 * Runs playlist work one intent at a time on the IntentService worker thread. A load reads a
 * playlist file and keeps it only if its timestamp is fresh enough. An expand builds a larger
 * playlist from the current one plus string-array resources, and a save writes the current
 * playlist to a file. Every step records a PlaylistStatus both in a field and in shared
 * preferences, which the static query methods read, and reports its outcome as a local broadcast.
 * Cancel intents are caught on the main thread in onStartCommand, which flags any running loader
 * or expander.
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

/**
 * Background service that loads, expands and saves playlists.
 * 
 * The current playlist is kept in a static variable; progress is reported
 * through local broadcasts, and the latest status is stored in the shared
 * preferences.
 */
public class Audio573533_PlaylistManager extends IntentService {
	/*
	 * Context.startService intent.
	 */
	private static final String ACTION_LOAD =
			"com.exampledev.Mouh_Milano_2019.Audio573533.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.exampledev.Mouh_Milano_2019.Audio573533.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.exampledev.Mouh_Milano_2019.Audio573533.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.exampledev.Mouh_Milano_2019.Audio573533.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME =
			"com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.FILENAME";
	/**
	 * When a load intent lacks this extra, onHandleIntent uses 24 hours; a value of zero or less
	 * turns the staleness check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			"com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the expand intent's filename is the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this app's process get them; each
	 * carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.exampledev.Mouh_Milano_2019.Audio573533.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.exampledev.Mouh_Milano_2019.Audio573533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.exampledev.Mouh_Milano_2019.Audio573533.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.exampledev.Mouh_Milano_2019.Audio573533.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			"com.exampledev.Mouh_Milano_2019.Audio573533.PlaylistManager.broadcast.ERROR";
	/**
	 * Holds PlaylistStatus.name(), for example "STALE", so receivers can rebuild it with
	 * PlaylistStatus.valueOf.
	 */
	private static final String EXTRA_STATUS =
			"com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
	 * cancel it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the last loaded or expanded playlist stays visible to the accessors after this
	 * service instance is gone; it is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Kept in step with the preference by setStatus; onDestroy checks it to decide whether to
	 * cancel the loader.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand; onHandleIntent checks it before expanding and
	 * after loading.
	 */
	private volatile boolean cancelled;
	
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio573533_PlaylistManager() {
		super("Audio573533_PlaylistManager");
	}

	/*
	 * Accessors for global Playlist variables.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/*
	 * Persistent preferences.
	 */
	private static final String PREFS_NAME =
			"com.exampledev.Mouh_Milano_2019.Audio573533.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	public static String getPrefsName() {
		return "com.exampledev.Mouh_Milano_2019.Audio573533.PlaylistManager.";
	}
	/**
	 * commit writes synchronously, so a readStatus from another component right afterwards sees
	 * the new value.
	 */
	private void putStatus(String pref, PlaylistStatus status) {
		SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME,
						Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(pref, status.name());
				prefsEditor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when the preference has never been written, for example before any intent
	 * has been handled.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(PREFS_NAME,
						Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status =
					PlaylistStatus.valueOf(
							prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * Updates the in-memory copy used by onDestroy and the broadcasts, and also the persisted copy
	 * read by the static queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	/*
	 * Status queries based on the persisted status.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	
	/*
	 * Load intent for startService; a maximum age of 0 means the cached
	 * copy is never considered stale.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Passes 0L, so loads started through this intent accept a file of any age.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio573533_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/*
	 * Broadcast these actions to the caller.
	 * 
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell failures apart, for example CANCELLED_LOADING from
		// ERROR_SAVING; filename and id are added only when known.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	
	/*
	 * Needs the broadcaster.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Fetched here because onCreate runs before any onStartCommand or onHandleIntent, and
		// every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * Cancel all pending actions.
	 * 
	 */
	@Override
	public void onDestroy() {
		/*
		 * A running save is left alone.
		 */
		if (status != PlaylistStatus.SAVING) {
			// The loader is only flagged when it is mid-read or mid-write, by setting its state
			// directly.
			if (loader != null &&
					(loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			// An expander that is still building or waiting to build is cancelled whatever the
			// status.
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	
	/*
	 * Handle actions in the provided background thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are queued, so a later load, expand or save waits until the current one has
		// returned.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist read just as a
					// cancel arrived is dropped and currentPlaylist keeps its old value.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {			
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// currentPlaylist changes only on a fresh, uncancelled load.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);		
						}
					} else {
						// EXTRA_STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// loadPlaylist has already set status to STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);		
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist already loaded or expanded; without one the result is
				// ERROR_EXPANDING with neither filename nor id.
				final Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist != null) {
					final String playlistId = basePlaylist.id;
					// Each id must name a string-array resource; absent extras come through as
					// zero.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME); 
					// Saves only when the filename is not empty and the caller asked for it.
					final boolean save = "".equals(filename) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// A cancel that arrived before this point stops the expand before anything is
					// built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander =
									new Playlist.PlaylistExpander(
											basePlaylist.id,
											basePlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descsResId);
								String[] trackTypes = resources.getStringArray(typesResId);
								/*
								 * Carry over the base playlist's data.
								 */
								expander.url = basePlaylist.url;
								expander.author = basePlaylist.author;
								expander.sourcePath = basePlaylist.sourcePath;
								expander.version = basePlaylist.version;
								playlist =
										expander.addTracks(files, titles, descriptions, trackTypes).
										build();
							}
						}
					}
				
					// A cancel during the build wins even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// If a save follows, savePlaylist overwrites EXPANDED with SAVING and then
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before currentPlaylist
						// switches to it.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {			
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);		
						}
						// The expanded playlist, now also currentPlaylist, is written to the
						// filename from the intent.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Whatever currentPlaylist holds is saved; a null playlist or filename ends as
				// ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so it can
				// reach a load or expand already running; super then queues the intent, and
				// onHandleIntent does nothing with it.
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

	
	/*
	 * Load the playlist off disk (the caller must ensure the action
	 * is running in a background thread).
	 * 
	 * @param filename The filename to read the playlist from.
	 * 
	 * @param maxAgeMillisecs After how many milliseconds to 
	 * consider the contents stale.
	 * 
	 * @return A new Playlist, or null in case of error or a stale
	 * cached file.
	 * 
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stays null for a cancelled, failed, stale or missing file; the reason is left in status.
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before opening, so time spent opening does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled or failed loader yields no playlist; a failed one is ERROR_LOADING.
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.isFailed()) {
					// For example, with a limit of 86,400,000 ms and a timestamp 90,000,000 ms
					// old, age exceeds the limit and the result is STALE.
					long age = now - loader.timestamp;
					// A timestamp after now gives a negative age, which counts as stale whenever
					// the limit is positive.
					if (maxAgeMillisecs <= 0 ||
							(age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent's
						// cancellation check and before currentPlaylist is assigned.
						AudioService.onPlaylistLoaded(playlist);
					} else {

						/*
						 * Stale cached copy.
						 */
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is an IOException subclass, so it must be caught first to
				// report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Stays false for a null playlist, a null or empty filename, or an IOException during the
		// write.
		boolean saved = false;
		if (playlist != null &&
				filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onStartCommand and onDestroy can reach the loader that is
			// writing.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				saved = true;
				// SAVED is set only after save returns without throwing.
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// The error broadcast carries the filename, which may be null.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

}
