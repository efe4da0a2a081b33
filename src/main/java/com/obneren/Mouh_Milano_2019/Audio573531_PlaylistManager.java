/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and also in a private SharedPreferences file, so the static isExpanding-style helpers can
 * read it from any ContextWrapper without the service instance. A loaded or expanded playlist is
 * kept in a static field that ACTION_EXPAND and ACTION_SAVE work on, so a load or
 * setCurrentPlaylist must come first. Cancel requests are caught in onStartCommand on the main
 * thread, where they set flags and cancel the loader and expander that the worker checks between
 * steps.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio573531_PlaylistManager extends IntentService {

    /**
     * Request actions dispatched by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand,
     * and its queued copy does nothing in onHandleIntent.
     */
    public static final String ACTION_LOAD = "com.sampledev.Mouh_Milano_2019.Audio573531.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.sampledev.Mouh_Milano_2019.Audio573531.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.sampledev.Mouh_Milano_2019.Audio573531.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.sampledev.Mouh_Milano_2019.Audio573531.PlaylistManager.action.SAVE";

    /**
     * Every outgoing intent also carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list
     * that category as well as the action to match.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.sampledev.Mouh_Milano_2019.Audio573531.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sampledev.Mouh_Milano_2019.Audio573531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.sampledev.Mouh_Milano_2019.Audio573531.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.sampledev.Mouh_Milano_2019.Audio573531.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Error broadcasts carry EXTRA_STATUS with the current status name, plus the filename or
     * playlist id when known.
     */
    public static final String BROADCAST_PLAYLIST_ERROR = "com.sampledev.Mouh_Milano_2019.Audio573531.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.sampledev.Mouh_Milano_2019.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.sampledev.Mouh_Milano_2019.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.sampledev.Mouh_Milano_2019.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read with getLongExtra, so an intent without it gets PLAYLIST_STALE_MILLISECS_DEFAULT;
     * createLoadIntent puts 0, which turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.Mouh_Milano_2019.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Ids of string-array resources read by ACTION_EXPAND; a missing extra gives 0, and
     * getStringArray(0) throws Resources.NotFoundException, so all four must be supplied.
     */
    public static final String EXTRA_FILES_RES_ID = "com.sampledev.Mouh_Milano_2019.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.sampledev.Mouh_Milano_2019.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.Mouh_Milano_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.Mouh_Milano_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; a null filename still passes that
     * test, and savePlaylist then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.Mouh_Milano_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, one day; the product fits in an int before widening to
     * long.
     */
    public static final long PLAYLIST_STALE_MILLISECS_DEFAULT = 24 * 3600 * 1000;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // The playlist currently loaded
    private static Playlist currentPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio573531_PlaylistManager() {
        super("Audio573531_PlaylistManager");
    }

    /**
     * Create Intent to load/reload a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent naming this service class, so only this service handles it.
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audio573531_PlaylistManager.class);
        // File name for playlist
        i.putExtra(EXTRA_FILENAME, filename);
        // Max age of playlist (in ms). If the stored playlist is older,
        // it won't be loaded. Set to 0 to always load it.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        // With max age 0, loadPlaylist skips the staleness test and loads a playlist of any age.
        return i;
    }

    // Load a playlist
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled while this thread
        // uses it.
        loader = new Playlist.PlaylistLoader();
        Playlist p = null;
        if (loader != null) {
            try {
                boolean load = true;
                long now = System.currentTimeMillis();
                // The cancelled, failed and timestamp checks below read the loader's state after
                // open returns.
                loader.open(this, filename);
                // On a cancelled or failed open, p stays null. A cancelled one leaves the status to
                // the caller, a failed one is ERROR_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    load = false;
                }
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (load) {
                    // A positive maxAgeMilliSecs rejects playlists that are older
                    // than it or dated in the future.
                    long age = now - loader.timestamp; // Playlist age in milliseconds
                    if (maxAgeMilliSecs > 0
                            && (age < 0 || age > maxAgeMilliSecs)) {
                        load = false;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                if (load) {
                    // The only path to FRESH; AudioService gets the playlist here, before
                    // onHandleIntent broadcasts it.
                    p = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(p);
                }
            } catch (FileNotFoundException nfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Reads the persisted status, not the instance field, so it works without a running service;
     * UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = c.getSharedPreferences(
                "com.sampledev.Mouh_Milano_2019.Audio573531.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a string that names no constant;
            // saveStatus stores only name() values.
            ps = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ps;
    }

    public static String getPrefsName() {
        return "com.sampledev.Mouh_Milano_2019.Audio573531.PlaylistManager.";
    }

    /**
     * Replaces the playlist that later ACTION_EXPAND and ACTION_SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist p) {
        Audio573531_PlaylistManager.currentPlaylist = p;
    }

    // Save a playlist taking argments from the Intent of an action.
    private void savePlaylist(Playlist p, String filename) {
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to ERROR_SAVING with an error broadcast.
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field; onDestroy leaves it alone while status is SAVING.
            this.loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error tail; an IOException falls through to
                // ERROR_SAVING.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Set both internal member variable and shared preference
    private void setStatus(PlaylistStatus status) {
        // Field first, then preferences; broadcastError reads this field for EXTRA_STATUS.
        this.status = status;
        saveStatus("STATUS", status);
    }

    // Send Intent and Broadcast when playlist is saved.
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    // Save status when it changes in a shared preference
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(
                "com.sampledev.Mouh_Milano_2019.Audio573531.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is on disk before any broadcast
                // that follows, and getStatus in a receiver sees it.
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status first, since EXTRA_STATUS is taken from the current field value.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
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
        return Audio573531_PlaylistManager.currentPlaylist;
    }

    /**
     * These helpers read the stored status, so they report the last persisted value even when no
     * request is running.
     */
    static boolean isExpanding(ContextWrapper c) {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus ps = getStatus(c);
        return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus ps = getStatus(c);
        return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so broadcastManager is set
        // before any broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a pending or running load, unless the playlist is being saved.
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isReading() || this.loader.isWriting())) {
            // onHandleIntent sees this through loader.isCancelled() once loadPlaylist returns.
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can hand a null intent to onHandleIntent, so each action is guarded.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check so isLoadingOrExpanding reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, PLAYLIST_STALE_MILLISECS_DEFAULT);
                Playlist p = null;
                if (filename == null || "".equals(filename)) {
                    // Broadcast Intent if playlist cannot be loaded
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    p = loadPlaylist(filename, maxAgeMilliSecs);
                    // If the work has been cancelled, the
                    // Broadcast Intents below should not be sent.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Broadcast Intent if the work has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Takes priority over a non-null p: no LOADED broadcast is sent and
                        // currentPlaylist is not updated, though loadPlaylist has already passed p
                        // to AudioService.
                        broadcastError(filename, null);
                        return;
                    }
                    if (p != null) {
                        if (p != null) {
                            // Broadcast Intent if the playlist loaded successfully
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast, so a receiver calling
                            // getCurrentPlaylist gets this playlist.
                            currentPlaylist = p;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // Broadcast Intent if playlist could not be loaded
                        Intent i = new Intent();
                        // p is null without cancellation; loadPlaylist has already set the reason,
                        // so status is not changed here.
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set before checking currentPlaylist; with none, control reaches the
                // ERROR_EXPANDING tail below.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = currentPlaylist;
                if (p != null) {
                    Playlist ep = null;
                    // Captured so the cancel and error broadcasts can name the playlist after ep
                    // is built.
                    String pId = p.id;
                    int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Check cancelled right before the PlaylistExpander is initiated
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Stored in the field so onStartCommand or onDestroy can cancel it
                            // during addTracks or build.
                            this.expander = new Playlist.PlaylistExpander(p.id, p.name);
                            if (expander != null) {
                                String[] fileNames = r.getStringArray(fileNamesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                // Copies the source playlist's location fields so the expanded
                                // playlist keeps the same folder, file name, extension and path.
                                expander.folder = p.folder;
                                expander.fileName = p.fileName;
                                expander.extension = p.extension;
                                expander.path = p.path;
                                ep = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked even when ep was built, so a cancel during expansion discards ep and
                    // leaves currentPlaylist unchanged.
                    if (expander != null && expander.isCancelled()) {
                        // The expansion has been cancelled: broadcast error and return.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pId);
                        return;
                    }
                    if (ep != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which also becomes
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(ep);
                        // AudioService is called before the broadcast; receivers then see ep
                        // through getCurrentPlaylist.
                        if (ep != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = ep;
                            i.putExtra(EXTRA_PLAYLIST_ID, ep.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, moving status to SAVING and then
                            // SAVED or ERROR_SAVING, each with its own broadcast.
                            savePlaylist(ep, filename);
                        }
                    } else {
                        // Broadcast Intent if playlist could not be expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pId);
                    }
                    // Returns so the ERROR_EXPANDING tail below runs only when currentPlaylist is
                    // null.
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if none is loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker, so a cancel
        // reaches a request that is already running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            // Mark a running load as cancelled.
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // Cancel a running expansion.
            if (this.expander != null) {
                expander.cancel();
            }
            // The cancel intent is still passed to super and queued, so it waits behind any
            // request already queued.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
