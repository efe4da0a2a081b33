/*
 * Runs playlist load, expand, save and cancel requests one at a time on the IntentService worker
 * thread and keeps the result in the static currentPlaylist, which other components can read or
 * replace through the static accessors. Every step records its progress with setStatus, both in a
 * volatile field and in private SharedPreferences, so readStatus and the
 * isLoadingOrExpanding-style checks can query it from any context. Outcomes go out as local
 * broadcasts: loaded, not loaded, expanded, saved, or a generic error that carries the status
 * name. Expand and save both work on currentPlaylist, so a load or setCurrentPlaylist must come
 * first for them to succeed. Cancel is acted on in onStartCommand on the main thread, which flags
 * the loader and expander that the worker is using.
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

public class Audio573539_PlaylistManager extends IntentService {

    /**
     * onHandleIntent matches these with equals, so an intent whose action is none of them falls
     * through and sends nothing.
     */
    private static final String ACTION_LOAD =
            "com.obneren.Mouh_Milano_2019.Audio573539.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.obneren.Mouh_Milano_2019.Audio573539.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
        "com.obneren.Mouh_Milano_2019.Audio573539.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
        "com.obneren.Mouh_Milano_2019.Audio573539.PlaylistManager.action.CANCEL";

    /**
     * Receivers read EXTRA_STATUS, EXTRA_FILENAME and EXTRA_PLAYLIST_ID from these broadcasts, and
     * each one sets only some of those extras.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.obneren.Mouh_Milano_2019.Audio573539.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.obneren.Mouh_Milano_2019.Audio573539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.obneren.Mouh_Milano_2019.Audio573539.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.obneren.Mouh_Milano_2019.Audio573539.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
        "com.obneren.Mouh_Milano_2019.Audio573539.PlaylistManager.broadcast.ERROR";

    /**
     * Used as the SharedPreferences file name by both readStatus and saveStatus.
     */
    private static final String PREFERENCES_KEY_SUFFIX =
            "com.obneren.Mouh_Milano_2019.Audio573539.PlaylistManager";
    /**
     * The stored value is an enum constant name, which readStatus turns back into a PlaylistStatus
     * with valueOf.
     */
    private static final String PREFERENCES_KEY_STATUS = "STATUS";

    private static final String EXTRA_FILENAME =
            "com.obneren.Mouh_Milano_2019.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.obneren.Mouh_Milano_2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.obneren.Mouh_Milano_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.obneren.Mouh_Milano_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.obneren.Mouh_Milano_2019.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.obneren.Mouh_Milano_2019.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.obneren.Mouh_Milano_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
        "com.obneren.Mouh_Milano_2019.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.obneren.Mouh_Milano_2019.PlaylistManager.extra.PLAYLIST_ID";

    // One day in msec
    private static final long DEFAULT_MAX_PLAYLIST_AGE = 86400000L;

    /**
     * These three fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent reassigns and checks them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Nothing shown resets this flag, so once it is set every later load or expand in the same
     * instance ends as cancelled; save does not check it.
     */
    private volatile boolean cancelRequested;

    /**
     * Starts at UNKNOWN for each new instance and otherwise mirrors the last value that setStatus
     * persisted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives the service between requests; it is replaced only after a successful
     * load or expand.
     */
    private static Playlist currentPlaylist;

    public Audio573539_PlaylistManager() {
        super("Audio573539_PlaylistManager");
    }

    /**
     * Appends a trailing dot, whereas readStatus and saveStatus open the file under the bare
     * PREFERENCES_KEY_SUFFIX.
     */
    public static String getPrefsName() {
        return PREFERENCES_KEY_SUFFIX + ".";
    }

    /**
     * Reads the persisted status, so a caller needs no reference to the service; UNKNOWN or any
     * other state yields false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key has never been written; valueOf throws IllegalArgumentException
     * if the stored string names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs =
                context.getSharedPreferences(PREFERENCES_KEY_SUFFIX, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PREFERENCES_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(
                        sharedPrefs.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE will operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and onCreate runs before any onHandleIntent
        // call, so it is set before first use.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is left untouched; otherwise an active read or write
        // is marked CANCELLED, the state the load branch tests through isCancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isReading() || playlistLoader.isWriting()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    static Intent createLoadIntent(
            Context context,
            String filename) {
        // The component class makes the intent explicit, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio573539_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check when loading.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and nothing is broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            Intent broadcastIntent = null;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent, which never happens
                // for intents built by createLoadIntent, since they carry 0.
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_PLAYLIST_AGE);
                final Playlist playlist;
                // If we have no filename to load then notify of error
                if (filename == null || "".equals(filename)) {
                    // A null or empty name never reaches loadPlaylist; the error broadcast then
                    // has no filename extra when the name is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                }
                // Checked after the load returns, so a cancel during the read wins over the
                // result; a cancelled expander from an earlier expand request also ends this load
                // as cancelled.
                if (cancelRequested ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // This is the only path that reaches the shared sendBroadcast at the end. The
                // status extra tells receivers whether it was STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                } else {
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful load, before the broadcast,
                        // so receivers can read it through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                                EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Returning here means the shared send at the end of the method runs only for
                    // the not-loaded case.
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the shared playlist so a concurrent setCurrentPlaylist
                // cannot change the source halfway through.
                final Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;
                Resources resources;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else {
                    playlistId = playlist.id;
                }
                // Each id defaults to 0, which names no resource; getStringArray throws
                // Resources.NotFoundException for such an id, and nothing here catches it.
                int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Requires the flag and a filename other than the empty string; a null filename
                // passes this test, and savePlaylist then rejects it and broadcasts ERROR_SAVING.
                boolean saveAfterExpand =
                        !"".equals(filename) &&
                            intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null &&
                        (resources = getResources()) != null) {
                    // The expander is stored in the field before the arrays are read, so a cancel
                    // from onStartCommand can reach it while addTracks and build run.
                    playlistExpander = new Playlist.PlaylistExpander(
                            playlist.id, playlist.title);
                    if (playlistExpander != null) {
                        String files[];
                        files = resources.getStringArray(filesResId);
                        String titles[];
                        titles = resources.getStringArray(titlesResId);
                        String descriptions[];
                        descriptions = resources.getStringArray(descriptionsResId);
                        String trackTypes[];
                        trackTypes = resources.getStringArray(trackTypesResId);
                        // Carry the existing playlist's metadata over to the expanded one
                        playlistExpander.description = playlist.description;
                        playlistExpander.modifiedTime = playlist.modifiedTime;
                        playlistExpander.createdTime = playlist.createdTime;
                        playlistExpander.version = playlist.version;
                        newPlaylist = playlistExpander
                                .addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes)
                                .build();
                    }
                }
                // The cancel check comes before the null check, so a cancelled expander reports
                // CANCELLED_EXPANDING even when build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        // EXPANDED is set before AudioService is notified; if a save follows, the
                        // status moves on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // This gets the expanded playlist, which becomes currentPlaylist below.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // now we got our new playlist object
                        if (newPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpand) {
                            // Saves the new playlist rather than the snapshot, so the file holds
                            // the expanded tracks.
                            savePlaylist(newPlaylist, filename);
                        }
                        return;
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; with no playlist or no
                // filename, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            else if (ACTION_CANCEL.equals(action)) {
                // A cancel that reaches the worker queue does nothing more, because onStartCommand
                // already acted on it.
                return;
            }
            // At this point broadcastIntent is non-null only in the not-loaded case.
            if (broadcastIntent != null) {
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * Handles cancel requests right away on delivery, before they reach the worker queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Sets the flag before cancelling the loader and expander, so a worker that checks
                // any of the three afterwards sees the cancel.
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy; the intent is still handed to super below, which
                // queues it like any other request.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field so onStartCommand and onDestroy can cancel the read that is running.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before open, so age is measured from the loader's stored timestamp to the
                // start of this load.
                long timestamp = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // A cancelled or failed read that throws nothing returns null; a cancel leaves the
                // status at LOADING, a failure sets ERROR_LOADING.
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = timestamp - playlistLoader.timestamp;
                    // With maxAge 86,400,000 and a stored timestamp 90,000,000 ms old, age exceeds
                    // maxAge, the result is STALE and the method returns null. A stored timestamp
                    // in the future gives a negative age and is also stale, while maxAge 0 turns
                    // the check off.
                    boolean stale = maxAge > 0 && (age < 0 || age > maxAge);
                    if (stale) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // now we got our new playlist object
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Any invalid argument or IOException falls through to the ERROR_SAVING broadcast below, while
     * success returns early after the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(playlist);
            // Stored in the field so onDestroy sees a loader and, because the status is SAVING,
            // leaves it running.
            playlistLoader = loader;
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Because commit is synchronous, a readStatus call made after this returns already sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFERENCES_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra comes from the field, so each caller sets the status just before calling
     * this.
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
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Persists the enum name under the given key; the code shown only ever passes
     * PREFERENCES_KEY_STATUS.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs =
                null;
        sharedPrefs = getSharedPreferences(PREFERENCES_KEY_SUFFIX, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }


}
