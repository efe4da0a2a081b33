/*
 * Loads, expands and saves one playlist on an IntentService worker thread, and reports each
 * outcome through local broadcasts and a status name persisted in SharedPreferences. LOAD reads a
 * file through PlaylistLoader and rejects it as STALE when its age exceeds the requested limit. A
 * loaded playlist goes into the static currentPlaylist, which later EXPAND and SAVE requests read.
 * EXPAND builds a new playlist from four string-array resources through PlaylistExpander and can
 * save it straight away. CANCEL is acted on in onStartCommand on the main thread, where it sets a
 * flag and cancels the active loader or expander, so it does not wait for the queued work.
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

public class Audio573534_PlaylistManager extends IntentService {

    /**
     * Prefix for every action and broadcast name, and also the SharedPreferences file name that
     * readStatus and persistStatus use for the status.
     */
    private static final String PLAYLIST_MANAGER_PKG =
            "com.obneren.Mouh_Milano_2019.Audio573534.PlaylistManager";

    // extras use a prefix without the "Audio573534" part
    private static final String PLAYLIST_MANAGER_EXTRA_PKG =
            "com.obneren.Mouh_Milano_2019.PlaylistManager";

    /**
     * Appends a trailing dot to the prefix.
     */
    public static String getPrefsName() {
        return PLAYLIST_MANAGER_PKG + ".";
    }

    /**
     * onHandleIntent handles these actions one at a time; only CANCEL is acted on earlier, in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = PLAYLIST_MANAGER_PKG + ".action.LOAD";
    public static final String ACTION_EXPAND = PLAYLIST_MANAGER_PKG + ".action.EXPAND";
    public static final String ACTION_SAVE = PLAYLIST_MANAGER_PKG + ".action.SAVE";
    public static final String ACTION_CANCEL = PLAYLIST_MANAGER_PKG + ".action.CANCEL";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT; ERROR and NOT_LOADED carry
     * EXTRA_STATUS holding the status name that was current when they were sent.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_PKG + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PKG + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PKG + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_PKG + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PLAYLIST_MANAGER_PKG + ".broadcast.ERROR";

    /**
     * When absent, MAX_AGE_MILLISECS defaults to 86400000 ms (24 hours) and the four *_RES_ID
     * extras default to 0, so EXPAND callers must supply all four ids.
     */
    public static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PKG + ".extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PKG + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PKG + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PKG + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PKG + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PKG + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PKG + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PKG + ".extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PKG + ".extra.STATUS";

    /**
     * Assigned in onCreate; every broadcast helper depends on it being set.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives the service instance, which stops after its queue empties;
     * a later EXPAND or SAVE in a new instance still finds it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never cleared in this class, so every later LOAD or EXPAND handled by the
     * same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio573534_PlaylistManager() {
        super("Audio573534_PlaylistManager");
    }

    /**
     * Passes a max age of 0, and loadPlaylist only checks staleness when the limit is above 0, so
     * this intent accepts a cached file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio573534_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        long maxAgeMillis = 0L;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, not found or hits an IO error.
     * A cancel does not change the status, so it stays LOADING; a failed open is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxCacheAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before open so the age is measured against the moment the load began,
                // not after the read.
                long timeBeforeLoad = System.currentTimeMillis();
                loader.open(this, filename);

                boolean noPlaylist = loader.isCancelled() || loader.isFailed();
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!noPlaylist) {
                    long loadStarted = loader.timestamp;
                    // Example: timeBeforeLoad 10000 and timestamp 4000 give an age of 6000; with a
                    // limit of 5000 the status becomes STALE and nothing is read. A negative age,
                    // meaning the timestamp is later than the load start, is also treated as
                    // stale.
                    long playlistAge = timeBeforeLoad - loadStarted;
                    if (maxCacheAgeMillis > 0L &&
                            (playlistAge < 0L || playlistAge > maxCacheAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast and updates currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Falls back to UNKNOWN when the key is missing. valueOf throws IllegalArgumentException if
     * the stored string names no constant. The key must match the "STATUS" key that setStatus
     * writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PKG,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String playlistStatusName = PlaylistStatus.UNKNOWN.name();
            String key = "STATUS";
            if (prefs.contains(key)) {
                playlistStatusName = prefs.getString(key, playlistStatusName);
            }
            result = PlaylistStatus.valueOf(playlistStatusName);
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty input gives ERROR_SAVING plus an error broadcast. Otherwise the playlist is
     * wrapped in a new loader and written, ending in SAVED with a saved broadcast, or in
     * ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Status is set first because broadcastError copies the current status field into
            // EXTRA_STATUS.
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so CANCEL during a save targets this writer;
            // onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates both the in-memory field and the persisted copy, so the static isLoading-style
     * helpers in other components see the same state.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus("STATUS", newStatus);
    }

    /**
     * The filename and playlist id extras are added only when they are non-null; receivers must
     * handle their absence.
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

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling thread, which is the worker thread when called
     * from onHandleIntent, so the value is on disk before the matching broadcast goes out.
     */
    private void persistStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PKG,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String statusName = playlistStatus.name();
                editor.putString(key, statusName);
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean result = status == PlaylistStatus.EXPANDING;
        return result;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean result = status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean result = status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is not cancelled while a save is in progress, so a write that has started is not
     * marked cancelled. An expander that is pending or running is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so even invalid input
                // briefly shows as loading.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxCacheAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxCacheAgeMillis);

                    // Cancellation from any source counts, including an expander left over from an
                    // earlier EXPAND in this instance.
                    boolean terminate = cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled());

                    if (terminate) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(notLoaded);
                    } else if (playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is replaced only after a successful load; a failed load
                        // keeps the previous one.
                        currentPlaylist = playlist;
                        loaded.putExtra(EXTRA_FILENAME, filename);

                        String playlistIdentifier = playlist.id;
                        loaded.putExtra(EXTRA_PLAYLIST_ID, playlistIdentifier);

                        broadcastManager.sendBroadcast(loaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist from an earlier load or from setCurrentPlaylist.
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistIdentifier = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check when the flag is true; savePlaylist then
                    // rejects it and sets ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancellation is checked once before building; return skips the remaining
                    // result handling.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdentifier);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the original id and name and copies the four
                            // metadata fields below.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                // The four arrays are passed to addTracks as parallel arrays, in
                                // matching order.
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.language = playlist.language;

                                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel takes precedence over a null result when choosing the status that
                    // is reported.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdentifier);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdentifier);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced and the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(expanded);
                        }

                        // When saving, the status goes from EXPANDED to SAVING and then to SAVED
                        // or ERROR_SAVING, and each step is persisted.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here even for invalid input; savePlaylist then overwrites it with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing here, handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before super queues the intent, so a cancel takes effect while the
     * worker is busy. The CANCEL intent is still queued, and onHandleIntent ignores it. stopSelf
     * ends the service and leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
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
