/*
 * Runs playlist load, expand, save and cancel requests for the app on the IntentService worker
 * thread and reports each outcome to local broadcast receivers. onHandleIntent dispatches on the
 * intent action. A load reads and age-checks a file through loadPlaylist. An expand rebuilds the
 * static currentPlaylist from four string-array resources and can then save it. A save writes
 * currentPlaylist to a file. Every stage goes through setStatus, which keeps the volatile status
 * field and a shared-preferences entry in step, so the static readStatus helpers can report
 * progress to other components. A cancel is caught in onStartCommand on the main thread and
 * reaches the running job through the volatile cancelled flag and the loader and expander fields.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists on a
 * background thread and reports the results through local broadcasts.
 * <p/>
 * Each Intent will be processed in sequence on a background thread.
 */
public class Audio573536_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcastError and the NOT_LOADED broadcast copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by all instances of the service. A successful load or expand replaces it, as does
     * setCurrentPlaylist; the expand and save actions read it as their input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Hold the loader and expander of the current job so that onStartCommand and onDestroy, on the
     * main thread, can mark them cancelled while the worker is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true only by an ACTION_CANCEL intent in onStartCommand; nothing in this class sets it
     * back to false.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast helper depends on it, so broadcasts can only be sent
     * after onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio573536_PlaylistManager() {
        super("Audio573536_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to load the given playlist file
     * without an age limit.
     */

    static Intent createLoadIntent(Context context, String filename) {
        // Passing 0 for the maximum age replaces onHandleIntent's one-day default, and
        // loadPlaylist applies the age test only when the limit is above zero, so any file
        // timestamp is accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio573536_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file. Returns null if the file is missing,
     * cannot be read, or is older than maxAgeMillis (when maxAgeMillis is positive).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before open so that a cancel arriving during the read can reach this
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before the read, so the age is measured from when this
                // request started.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If readInfo was cancelled, this returns null with the status still LOADING; if
                // it failed, with ERROR_LOADING.
                if (loader.isFailed())
                {
                    // This does not return early: with the loader failed, the next test is false
                    // and the method returns null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // If the loader was cancelled, the status stays LOADING and null comes back;
                // onHandleIntent then sees loader.isCancelled() and reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                    // age is 90000000, which is over the limit, so the playlist is STALE and null
                    // is returned; a future timestamp gives a negative age and is also stale.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))  // Stale!
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // not stale -- load it
                        Playlist playlist = loader.readPlaylist(this);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and sends the LOADED broadcast.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            } catch (FileNotFoundException e) {
                // NOT_FOUND stays in status, and onHandleIntent forwards it in the NOT_LOADED
                // broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    public static final String ACTION_LOAD = "com.example.Mouh_Milano_2019.Audio573536.PlaylistManager.action.LOAD";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.example.Mouh_Milano_2019.Audio573536.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.Mouh_Milano_2019.Audio573536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.example.Mouh_Milano_2019.Audio573536.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.Mouh_Milano_2019.Audio573536.PlaylistManager.broadcast.PLAYLIST_EXPANDED";


    public static final String ACTION_SAVE = "com.example.Mouh_Milano_2019.Audio573536.PlaylistManager.action.SAVE";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.Mouh_Milano_2019.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * This prefix begins every ACTION_ and BROADCAST_ constant in this class, but none of the
     * EXTRA_ keys, which use a shorter prefix.
     */
    public static final String getActionPrefix() {
        return "com.example.Mouh_Milano_2019.Audio573536.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Called in a background thread to save the specified playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the write and goes straight
        // to ERROR_SAVING and the error broadcast.
        if (playlist!=null && filename !=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist being written; onDestroy leaves it alone because the
            // status is SAVING during the write.
            if ((loader = new Playlist.PlaylistLoader(playlist)) == null)
                return;

            try {
                // On success the SAVED status is set before the broadcast, and the early return
                // skips the error path below.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or an IOException; the filename may be null here, and
        // broadcastError then leaves out the extra.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The value is persisted, not only held in memory, so readStatus can see the last stage from
     * any context even after this service has stopped.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String extra, PlaylistStatus status) {
        // The preference file name and the "STATUS" key must match those used by readStatus.
        // commit() writes synchronously, which blocks only the worker thread here.
        SharedPreferences settings = getSharedPreferences("com.example.Mouh_Milano_2019.Audio573536.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefs = settings.edit();
            if (prefs != null) {
                prefs.putString(extra, status.name());
                prefs.commit();
            }
        }
    }

    /**
     * Sends the current status field as EXTRA_STATUS, so callers set the error status first; the
     * filename and playlist ID are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static final String BROADCAST_ERROR = "com.example.Mouh_Milano_2019.Audio573536.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.example.Mouh_Milano_2019.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID = "com.example.Mouh_Milano_2019.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.example.Mouh_Milano_2019.PlaylistManager.extra.STATUS";

    public static final String ACTION_EXPAND = "com.example.Mouh_Milano_2019.Audio573536.PlaylistManager.action.EXPAND";

    public static final String EXTRA_FILES_RES_ID = "com.example.Mouh_Milano_2019.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.example.Mouh_Milano_2019.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.Mouh_Milano_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.Mouh_Milano_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.Mouh_Milano_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_CANCEL = "com.example.Mouh_Milano_2019.Audio573536.PlaylistManager.action.CANCEL";

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns UNKNOWN when no status has been stored. Enum.valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences("com.example.Mouh_Milano_2019.Audio573536.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            return PlaylistStatus.valueOf(settings.getString("STATUS", defaultValue.name()));
        }
        return defaultValue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because the broadcast helpers use
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a load that is still in progress
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            if (loader.isReading() || loader.isWriting()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel any playlist expansion task
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so each exit below overwrites it
                // with a final status.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The cancel check comes first, so even a playlist that was read is reported
                    // as CANCELLED_LOADING. Any one of the three sources is enough, including an
                    // expander left cancelled by an earlier expand.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); // listeners can compare playlist IDs to decide whether they need to take any action
                            broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    } else { // playlist is null and not cancelled
                        // Covers a read that ended with a null playlist without being cancelled;
                        // the status extra tells receivers why, for example STALE or NOT_FOUND.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                } else {
                    // A missing or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // An expand works on whatever playlist a previous load or setCurrentPlaylist left
                // in place; with none, control falls to ERROR_EXPANDING below.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistID = playlist.id;
                    // The four resource IDs name parallel string arrays: file names, titles,
                    // descriptions and track types.
                    final int filesid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: saveFilename "" disables the save even when the boolean extra is
                    // true; otherwise the boolean alone decides.
                    boolean saveAfterExpand = !"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so a cancel can stop the build; the description,
                            // location, author and date of the source playlist carry over to the
                            // result.
                            if ((expander = new Playlist.PlaylistExpander(playlist.id, playlist.title)) != null) {
                                final String[] filenames = res.getStringArray(filesid);
                                final String[] titles = res.getStringArray(titleid);
                                final String[] descriptions = res.getStringArray(descriptionsid);
                                final String[] trackTypes = res.getStringArray(trackTypesid);
                                expander.description = playlist.description;
                                expander.location = playlist.location;
                                expander.author = playlist.author;
                                expander.date = playlist.date;
                                expanded = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The cancel check runs after the build, so a cancel made mid-build discards
                    // the result and no EXPANDED broadcast is sent.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    } else if (expanded != null) {
                        // The status becomes EXPANDED and AudioService is told before
                        // currentPlaylist is replaced and the broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id); // listeners can compare playlist IDs to decide whether they need to take any action
                                broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // A save after expanding runs after the broadcast, and its SAVING then
                        // SAVED or ERROR_SAVING status overwrites EXPANDED.
                        if (saveAfterExpand) {
                            savePlaylist(expanded, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    return;
                }

                // playlist is null
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only for valid input; for null or empty input it
                // moves straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do -- handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
        // handles intents one at a time. A cancel handled there would wait behind the job it is
        // meant to stop, so it is acted on here instead.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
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

        // The cancel intent is still queued and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
