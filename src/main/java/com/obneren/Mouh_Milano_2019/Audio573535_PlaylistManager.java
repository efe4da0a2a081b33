/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a private
 * SharedPreferences file, so the static isLoading, isSaving and isExpanding helpers can check
 * progress from any context. Loading reads a file through Playlist.PlaylistLoader and can reject
 * it by age. Expanding builds a new playlist from the current one plus four string-array resources
 * through Playlist.PlaylistExpander, and can save it afterwards; saving writes the current
 * playlist. The static currentPlaylist links these actions, so expand and save need a successful
 * load or setCurrentPlaylist first, while ACTION_CANCEL is handled on the main thread in
 * onStartCommand.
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
 * IntentService queues requests and handles them one at a time on a single worker thread, named
 * here after the class.
 */
public class Audio573535_PlaylistManager extends IntentService {


    public static final String ACTION_PLAYLIST_MANAGER_PREFIX =
        "com.obneren.Mouh_Milano_2019.Audio573535.PlaylistManager.";
    public static final String BROADCAST_PLAYLIST_MANAGER_PREFIX =
        ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.";

    public static final String ACTION_LOAD = ACTION_PLAYLIST_MANAGER_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PLAYLIST_MANAGER_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PLAYLIST_MANAGER_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PLAYLIST_MANAGER_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PLAYLIST_MANAGER_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PLAYLIST_MANAGER_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PLAYLIST_MANAGER_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR =
        BROADCAST_PLAYLIST_MANAGER_PREFIX + "ERROR";

    public static final String EXTRA_FILENAME = "com.obneren.Mouh_Milano_2019.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.obneren.Mouh_Milano_2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.obneren.Mouh_Milano_2019.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.obneren.Mouh_Milano_2019.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obneren.Mouh_Milano_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obneren.Mouh_Milano_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.obneren.Mouh_Milano_2019.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.obneren.Mouh_Milano_2019.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obneren.Mouh_Milano_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms. It is the maximum age used when a load intent
     * has no EXTRA_MAX_AGE_MILLISECS extra.
     */
    public static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Set in onCreate, and every broadcast in this class is sent through it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread replaces it, while onStartCommand and onDestroy read it
     * and flag it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only ACTION_CANCEL in onStartCommand sets this, and nothing here clears it. After a cancel,
     * any later load on the same instance ends as CANCELLED_LOADING, and any later expand ends as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by every instance in the process. A successful load or expand writes
     * it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    public Audio573535_PlaylistManager() {

        super(Audio573535_PlaylistManager.class.getSimpleName());
    }

    /**
     * The max age is 0L, and loadPlaylist reads a non-positive age as no limit, so a load built
     * here accepts a playlist file of any age.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio573535_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for a stale, missing, unreadable or cancelled playlist. If the loader reports
     * cancellation after open, the status is left as the caller set it; a failure is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds) {
        // Stored in the field rather than a local so that a cancel or onDestroy can flag the
        // loader that is currently running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from when the request
                // started. For example, a timestamp 90,000,000 ms old against the 86,400,000
                // default gives STALE, and a timestamp in the future gives a negative age, which
                // is also STALE.
                long now = System.currentTimeMillis();
                loader.open(this, playlistFilename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    Playlist p = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent broadcasts
                    // BROADCAST_PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(p);
                    return p;
                }
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the status that setStatus saved. A missing key gives UNKNOWN, and any stored name must
     * be a PlaylistStatus constant or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = c.getSharedPreferences("com.obneren.Mouh_Milano_2019.Audio573535.PlaylistManager",
            MODE_PRIVATE);
        if (preferences != null) {
            String name = preferences.contains("STATUS") ?
                preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()) : null;
            status = name != null ? PlaylistStatus.valueOf(name) : status;
        }
        return status;
    }

    public static String getActionPrefix() {

        return ACTION_PLAYLIST_MANAGER_PREFIX;
    }


    /**
     * Sets the playlist that a later ACTION_EXPAND or ACTION_SAVE works on, without loading it
     * from a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING also counts as saving, because an expand request with EXTRA_SAVE_AFTER_EXPANDING
     * ends by calling savePlaylist.
     */
    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
     * the loader. Otherwise the result is SAVED with a saved broadcast, or ERROR_SAVING with an
     * error broadcast if save throws IOException.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }

        // SAVING is set before the loader is replaced, so onDestroy, which skips cancelling while
        // the status is SAVING, leaves this write alone.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null){
            return;
        }
        try {
            loader.save(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFilename);
            return;
        } catch (IOException e) {

            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Keeps two copies of the status: the in-memory field that the broadcasts read, and the
     * persisted copy that the static helpers read. Both must change together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the worker thread, so the new status can be read by the
     * time the next step runs.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences("com.obneren.Mouh_Milano_2019.Audio573535.PlaylistManager",
            MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXTRA_STATUS comes from this.status, so callers set the failing status first and broadcast
     * second.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }



    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, so during an expand both isLoading and isSaving return
     * true.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Stays UNKNOWN until the first setStatus. Volatile because onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    @Override
    public void onCreate() {
        super.onCreate();
       // LocalBroadcastManager only delivers within this process, so only receivers registered
       // with it get these results.
       broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Otherwise a loader that is reading or writing is
        // flagged CANCELLED, and any expander that is pending or running is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isReading() || loader.isWriting()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is saved before the filename is checked, so isLoading is true from the
                // start of the request.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always supplies 0L.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                playlist = loadPlaylist(playlistFilename, maxAgeMs);
                // Checked after loadPlaylist returns, so a cancel discards even a playlist that
                // was read successfully. An expander cancelled during an earlier expand also
                // counts here.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful load; a failed or stale
                        // load leaves the previous playlist in place.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, playlistFilename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(i);
                    }
                } else {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    i.putExtra(EXTRA_STATUS, this.status.name());
                    i.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcaster.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is saved before the null check, so both isLoading and isSaving report
                // true while the expand runs.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = Audio573535_PlaylistManager.getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept before the expander runs so that failure and cancel broadcasts can name the
                // playlist being expanded.
                String previousPlaylistId = playlist.id;
                // The four resource IDs default to 0 when missing, and each must name a string
                // array for getStringArray to return.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string turns saving off. For example, a null filename with the
                // flag true still calls savePlaylist, which then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra
                    (EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {

                        // The expander starts from the current playlist's id and name, and the
                        // author, category, description and artwork are copied onto it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {

                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expandedPlaylist = expander.addTracks(filenames, titles, descriptions,
                                trackTypes).build();
                        }
                    }
                }
                // A cancel that lands during addTracks or build is caught here, and the built
                // playlist is discarded without being published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, previousPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before the broadcast and before any
                    // save.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(i);
                    }
                    // Saving after an expand moves the status from EXPANDED to SAVING and then to
                    // SAVED or ERROR_SAVING, with its own broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, previousPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist, unless the playlist or
                // filename check fails first.
                setStatus(PlaylistStatus.SAVING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves currentPlaylist, so a null result from getCurrentPlaylist becomes
                // ERROR_SAVING.
                savePlaylist(Audio573535_PlaylistManager.getCurrentPlaylist(), playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel reaches the
            // work in progress instead of waiting behind it. The intent is still passed to super
            // below, and onHandleIntent ignores it when its turn comes.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start ID asks for the service to stop even if other
                // requests are still queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
