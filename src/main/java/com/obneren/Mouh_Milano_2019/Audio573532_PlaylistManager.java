/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process LocalBroadcastManager broadcasts. Each step records
 * its PlaylistStatus both in a field and in private SharedPreferences, so static helpers such as
 * isLoading can query progress from other components through readStatus. A successful load or
 * expand stores its result in the static lastPlaylist, which later save and expand requests read,
 * so one of those (or setCurrentPlaylist) must run first. Cancel intents are acted on in
 * onStartCommand on the main thread, where they flag the loader and expander that the worker
 * checks.
 */
package com.obneren.Mouh_Milano_2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.obneren.Mouh_Milano_2019.Playlist.PlaylistExpander;
import com.obneren.Mouh_Milano_2019.Playlist.PlaylistLoader;
import com.obneren.Mouh_Milano_2019.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.obneren.Mouh_Milano_2019.PlaylistStatus.*;

public class Audio573532_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD   = "com.exampledev.Mouh_Milano_2019.Audio573532.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE   = "com.exampledev.Mouh_Milano_2019.Audio573532.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.exampledev.Mouh_Milano_2019.Audio573532.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.exampledev.Mouh_Milano_2019.Audio573532.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME                 = "com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID             = "com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID            = "com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID       = "com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS        = "com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String BROADCAST_ERROR                = "com.exampledev.Mouh_Milano_2019.Audio573532.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED      = "com.exampledev.Mouh_Milano_2019.Audio573532.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.exampledev.Mouh_Milano_2019.Audio573532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED    = "com.exampledev.Mouh_Milano_2019.Audio573532.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED       = "com.exampledev.Mouh_Milano_2019.Audio573532.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_PLAYLIST_ID   = "com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS        = "com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.STATUS";

	private static final String PREFS = "com.exampledev.Mouh_Milano_2019.Audio573532.PlaylistManager";

	private static final String PREFS_STATUS    = "STATUS";

	/**
	 * The returned prefix begins the action, broadcast and preference names above, but not the
	 * extra keys, which lack the Audio573532 segment.
	 */
	public static String getPrefix()
	{
		return "com.exampledev.Mouh_Milano_2019.Audio573532.PlaylistManager.";
	}

	/**
	 * Default staleness limit when a load intent has no max-age extra: 1 × 24 × 60 × 60 × 1000 =
	 * 86,400,000 ms, which fits in an int.
	 */
	private static final int MAX_PLAYLIST_AGE =
		1 * //days
		24 * //hours in a day
		60 * //minutes in an hour
		60 * //seconds in a minute
		1000; //milliseconds in a second

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and flag these objects
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader     loader;
	private volatile PlaylistExpander   expander;
	/**
	 * Set only by a cancel intent in onStartCommand; the load and expand paths read it to decide
	 * whether to report cancellation.
	 */
	private volatile boolean            cancelled;
	/**
	 * Last value passed to setStatus; broadcastError and broadcastLoadFailed send its name, so
	 * each caller sets the status before broadcasting.
	 */
	private volatile PlaylistStatus     status  = UNKNOWN;
	private          LocalBroadcastManager broadcaster;

	/**
	 * Static so the last loaded or expanded playlist outlives this service instance; save writes
	 * it and expand builds on it.
	 */
	private static Playlist    lastPlaylist;
	
	private void loadPlaylist(Intent currentIntent)
	{
		String filename = null;

		String playlistID = null;

		Playlist playlist = null;

		setStatus(LOADING);

		filename = currentIntent.getStringExtra (EXTRA_FILENAME);

		// With no extra the limit is one day; createLoadIntent passes 0, which turns the age check
		// in loadPlaylist(String, long) off.
		long maxAge = currentIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE);

		// A null or empty name fails at once with ERROR_LOADING; playlistID is still null here, so
		// the error broadcast carries only the status.
		if (filename == null || "".equals(filename))
		{
			setStatus(ERROR_LOADING);

			broadcastError(filename, playlistID);
		}
		else
		{
			playlist = loadPlaylist(filename, maxAge);

			// Cancellation is checked after the load returns and wins over its result, so a
			// playlist read just before a cancel is reported as CANCELLED_LOADING and not stored
			// in lastPlaylist.
			if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(CANCELLED_LOADING);

				broadcastError(filename, playlistID);
			}
			else if (playlist != null)
			{
				broadcastLoadOK(filename, playlist);
			}
			else
			{
				// The broadcast carries whatever status the load left behind: STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastLoadFailed(filename);
			}
		}
	}

	private void savingPlaylist(Intent currentIntent)
	{
		setStatus(SAVING);

		// Saves whatever lastPlaylist holds; with none yet, savePlaylist reports ERROR_SAVING.
		savePlaylist(lastPlaylist, currentIntent.getStringExtra(EXTRA_FILENAME));
	}

	private void expandingPlaylist(Intent currentIntent)
	{
		int     resFiles        = 0;

		int     resTitles       = 0;

		int     resDescriptions = 0;

		int     resTrackTypes   = 0;

		String  playlistID      = null;

		String  filename        = null;

		boolean saveAfterExpand = false;

		Playlist playlist        = null;

		Resources resources      = null;

		setStatus(EXPANDING);

		// Expansion starts from the current playlist, so without one it fails straight away with
		// ERROR_EXPANDING.
		if (lastPlaylist != null)
		{
			playlistID = lastPlaylist.id;

			resFiles        = currentIntent.getIntExtra     (EXTRA_FILES_RES_ID,        0);
			resTitles       = currentIntent.getIntExtra     (EXTRA_TITLES_RES_ID,       0);
			resDescriptions = currentIntent.getIntExtra     (EXTRA_DESCRIPTIONS_RES_ID, 0);
			resTrackTypes   = currentIntent.getIntExtra     (EXTRA_TRACK_TYPES_RES_ID,  0);
			filename        = currentIntent.getStringExtra  (EXTRA_FILENAME);
			saveAfterExpand = currentIntent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);

			// An empty filename turns saving off; a null one keeps the flag, and savePlaylist
			// later reports ERROR_SAVING for it.
			if ("".equals(filename))
			{
				saveAfterExpand = false;
			}

			// A cancel that arrived before this point ends the request before any resources are
			// read.
			if (cancelled)
			{
				setStatus(CANCELLED_EXPANDING);

				broadcastError(null, playlistID);

				playlist = null;

				return;
			}
			else if (lastPlaylist == null || (resources = getResources()) == null)
			{
				playlist = null;
			}
			else
			{
				expander = new PlaylistExpander(lastPlaylist.id, lastPlaylist.name);

				if (expander == null)
				{
					playlist = null;
				}
				else
				{
					// Each id must name a string-array resource; Resources.getStringArray throws
					// Resources.NotFoundException for an unknown id such as the default 0.
					String[] files        = resources.getStringArray(resFiles);

					String[] titles       = resources.getStringArray(resTitles);

					String[] descriptions = resources.getStringArray(resDescriptions);

					String[] trackTypes   = resources.getStringArray(resTrackTypes);

					// Initialize the basic info to be the same we started with
					expander.folder        = lastPlaylist.folder;
					expander.description   = lastPlaylist.description;
					expander.sourceName    = lastPlaylist.sourceName;
					expander.items         = lastPlaylist.items;
					playlist = expander
						.addTracks(files, titles, descriptions, trackTypes)
						.build();
				}

			}

			// A cancelled expander wins over whatever build returned.
			if (expander != null && expander.isCancelled())
			{
				setStatus(CANCELLED_EXPANDING);

				broadcastError(null, playlistID);
			}
			else if (playlist == null)
			{
				setStatus(ERROR_EXPANDING);


				broadcastError(null, playlistID);
			}
			else if (playlist != null)
			{
				// Order on success: record EXPANDED, tell AudioService, broadcast (which also
				// stores the playlist in lastPlaylist), then optionally save, whose SAVING and
				// SAVED statuses replace EXPANDED.
				setStatus(EXPANDED);

				AudioService.onPlaylistExpanded(playlist);

				broadcastExpandOK(playlist);

				if (saveAfterExpand)
				{
					savePlaylist(playlist, filename);
				}
			}
		}
		else
		{
			setStatus(ERROR_EXPANDING);

			broadcastError(filename, playlistID);
		}
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus currentStatus      = UNKNOWN;

		SharedPreferences sharedPreferences = context
			.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS))
		{
			currentStatus      = PlaylistStatus.valueOf
			(
				sharedPreferences
					.getString(PREFS_STATUS, UNKNOWN.name())
			);
		}

		return currentStatus;
	}

	/**
	 * commit writes before returning, so a readStatus right after setStatus sees the new value.
	 */
	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			Editor edit = prefs.edit();

			if (edit != null)
			{
				edit.putString(key, status.name());

				edit.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return lastPlaylist;
	}

	/**
	 * Returns a playlist only when the file opens, the loader is neither cancelled nor failed and
	 * the age check passes; otherwise it returns null and leaves a status behind for the caller's
	 * broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		if ((loader = new PlaylistLoader()) != null)
		{
				try
				{
					long start = System.currentTimeMillis();
					loader.open(this, filename);

					// If the loader was cancelled but not failed, neither branch runs and the
					// status stays LOADING.
					if (!(loader.isCancelled() || loader.isFailed()))
					{
						// Example with maxAge 86,400,000: a file stamped two days before start
						// gives diff 172,800,000, over the limit, so STALE; a timestamp later than
						// start gives a negative diff and is also STALE. A maxAge of 0 or less
						// skips the check.
						long diff = start - loader.timestamp;

						if (maxAge > 0 && (diff < 0 || diff > maxAge))
						{
							setStatus(STALE);
						}
						else
						{
							playlist = loader.readPlaylist(this);

							setStatus(FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
					}
					else if (loader.isFailed())
					{
						setStatus(ERROR_LOADING);
					}
				}
				catch (FileNotFoundException ex)
				{
					// FileNotFoundException is caught before its superclass IOException, so a
					// missing file is told apart as NOT_FOUND.
					setStatus(NOT_FOUND);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();

					setStatus(ERROR_LOADING);
				}
			}
		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(ERROR_SAVING);

			broadcastError(filename, null);
		}
		else
		{
			setStatus(SAVING);

			// Kept in the loader field so onDestroy can see it; onDestroy leaves it alone while
			// the status is SAVING.
			if ((this.loader = new PlaylistLoader(playlist)) == null)
			{
				return;
			}
			else
			{
				try
				{
					loader.save(this, filename);

					setStatus(SAVED);

					broadcastSaveOK(filename);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();

					setStatus(ERROR_SAVING);

					broadcastError(filename, null);
				}
			}
		}
	}

	public Audio573532_PlaylistManager()
	{
		super("Audio573532_PlaylistManager");
	}

private void setStatus(PlaylistStatus status)
		{
			this.status = status;

			writeStatus(PREFS_STATUS, status);
		}

		@Override
		public void onCreate()
		{
			super.onCreate();

			broadcaster = LocalBroadcastManager.getInstance(this);
		}

		@Override
		public void onDestroy()
		{
			// A save in progress is not cancelled; any other loader still reading or writing is
			// flagged CANCELLED, and a running or pending expander is cancelled.
			if
				(
					status  != SAVING
					&& loader != null
					&&
					(
						loader.isReading() || loader.isWriting()
					)
				)
			{
				loader.state = LoaderState.CANCELLED;
			}

			if (expander != null)
			{
				if (expander.isRunning() || expander.isPending())
				{
					expander.cancel();
				}
			}
			super.onDestroy();
		}

		@Override
		protected void onHandleIntent(Intent intent)
		{
			// A null intent is ignored.
			if (intent == null)
			{
			}
			else
			{
				final String action = intent.getAction();

				if (ACTION_LOAD.equals(action))
				{
					loadPlaylist(intent);
				}

				// A separate if rather than else-if, but the actions are distinct strings, so at
				// most one branch runs.
				if (ACTION_EXPAND.equals(action))
				{
					expandingPlaylist(intent);
				}

				else if (ACTION_SAVE.equals(action))
				{
					savingPlaylist(intent);
				}

				else if (ACTION_CANCEL.equals(action))
				{
					// Cancellation is handled in onStartCommand
				}
			}
		}

		/**
		 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
		 * earlier request is still inside onHandleIntent; the super call still queues the cancel
		 * intent, which onHandleIntent ignores.
		 */
		@Override public int onStartCommand(Intent intent, int what, int startId)
		{
			boolean      stop   = false;

			if (intent != null)
			{
				if (ACTION_CANCEL.equals(intent.getAction()))
				{
					stop      = true;

					cancelled = true;

					if (loader != null)
					{
						loader.state = LoaderState.CANCELLED;
					}

					if (expander != null)
					{
						expander.cancel();
					}

				}
			}

			if (stop)
			{
				stopSelf();
			}

			return super.onStartCommand(intent, what, startId);
		}

	/**
	 * Sends the current status name; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_ERROR);

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistID != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * lastPlaylist changes and a broadcast goes out only for a non-null playlist.
	 */
	private void broadcastExpandOK(Playlist playlist)
	{
		Intent broadcast = new Intent();

		if (playlist != null)
		{
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);

			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			lastPlaylist = playlist;

			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcaster.sendBroadcast(broadcast);
		}
	}

	private void broadcastLoadOK(String filename, Playlist playlist)
	{
		Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Stored before sending, so a receiver that calls getCurrentPlaylist gets the new
		// playlist.
		lastPlaylist = playlist;

		broadcast.putExtra(EXTRA_FILENAME   , filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastLoadFailed(String filename)
	{
		Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS  , status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastSaveOK(String filename)
	{
		Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * A max age of 0 makes loads from this intent skip the staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent load = new Intent(ACTION_LOAD, null, context, Audio573532_PlaylistManager.class)
			.putExtra (EXTRA_FILENAME,          filename)
			.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L)
			;

		return load;
	}
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		lastPlaylist = currentPlaylist;
	}
	/**
	 * A static helper method to indicate whether or not this
	 * service is in the LOADING or EXPANDING mode.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		// Reads the persisted status, so it needs no reference to the running service.
		PlaylistStatus status = readStatus(context);

		return (status == LOADING || status == EXPANDING);
	}
	/**
	 * A static helper method to indicate whether or not this
	 * service is in the EXPANDING mode.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == EXPANDING;
	}

	/**
	 * A static helper method to indicate whether or not this
	 * service is in the SAVING or EXPANDING mode.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == SAVING || status == EXPANDING);
	}

}
