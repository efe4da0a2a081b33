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
 * Performs asynchronous loading, storing or expansion of playlists.
 * <p>
 * For loading, inform the PlaylistManager using an Intent with:
 *         - Action: ACTION_LOAD_PLAYLIST.
 *         - Extra: EXTRA_FILENAME: filename of the playlist
 *         - Optional extra: EXTRA_MAX_AGE_MILLISECS: maximum age of the file
 *         in milliseconds
 * <p>
 * Once a playlist is loaded, the PlaylistManager will keep the playlist and will
 * broadcast the Intent ACTION_PLAYLIST_LOADED, with the playlist filename in extra
 * EXTRA_FILENAME and the playlist ID in extra EXTRA_PLAYLIST_ID.
 * If no playlist could be loaded, the Intent ACTION_PLAYLIST_NOT_LOADED is broadcast
 * with the PlaylistStatus in extra EXTRA_STATUS and the filename in extra EXTRA_FILENAME.
 * <p>
 * If something fails, a broadcast will be made with Intent ACTION_ERROR. This will tell
 * the reason of the error in extra EXTRA_STATUS and may provide the filename under
 * extra EXTRA_FILENAME and the playlist ID under extra EXTRA_PLAYLIST_ID.
 * <p>
 * For storing a playlist, inform the PlaylistManager using an Intent attaching:
 *         - Action: ACTION_STORE_PLAYLIST.
 *         - Extra: EXTRA_FILENAME: filename of the playlist
 * <p>
 * Once a playlist is stored, the PlaylistManager will broadcast the Intent
 * ACTION_PLAYLIST_SAVED.
 * <p>
 * The Intent will provide the filename where the playlist was saved in extra EXTRA_FILENAME.
 * <p>
 * If something fails, a broadcast will be made with Intent ACTION_ERROR. This will tell
 * the reason of the error in extra EXTRA_STATUS and will provide the filename under
 * extra EXTRA_FILENAME.
 */
public class Audioplayer_1579450796_669fb8060d_PlaylistManager extends IntentService {
    private static final String SHARED_PREFERENCES = "com.example.Mouh_Milano_2019.Audioplayer_1579450796_669fb8060d.PlaylistManager";
    //region BROADCAST ACTIONS
    private static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "broadcast.ERROR";
    //endregion

    //region ACTIONS
    private static final String ACTION_LOAD_PLAYLIST = "com.example.Mouh_Milano_2019.Audioplayer_1579450796_669fb8060d.PlaylistManager.action.LOAD";
    private static final String ACTION_STORE_PLAYLIST = "com.example.Mouh_Milano_2019.Audioplayer_1579450796_669fb8060d.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.example.Mouh_Milano_2019.Audioplayer_1579450796_669fb8060d.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.example.Mouh_Milano_2019.Audioplayer_1579450796_669fb8060d.PlaylistManager.action.CANCEL";
    //endregion

    //region EXTRA
    private static final String EXTRA_FILENAME = "com.example.Mouh_Milano_2019.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.Mouh_Milano_2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.Mouh_Milano_2019.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.example.Mouh_Milano_2019.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.example.Mouh_Milano_2019.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.Mouh_Milano_2019.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.Mouh_Milano_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.Mouh_Milano_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.Mouh_Milano_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    //endregion

    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist outlives each service instance within the process and is shared by
     * the static accessors.
     */
    private static Playlist currentPlaylist;

    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audioplayer_1579450796_669fb8060d_PlaylistManager() {
        super("Audioplayer_1579450796_669fb8060d_PlaylistManager");
    }

    /**
     * Creates an Intent for loading a playlist
     *
     * @param c        Context
     * @param filename Name of file to get
     * @return The created Intent.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent(ACTION_LOAD_PLAYLIST,
                null, c, Audioplayer_1579450796_669fb8060d_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so this intent loads a file of any age. A
        // load intent that omits this extra falls back to 86400000 ms (24 h) in onHandleIntent
        // instead.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Loads a playlist.
     * <p>
     * This operation performs IO and must be run in background.
     *
     * @param filename  Name of file to load
     * @param maxMillis If playlist is older than maxMillis milliseconds,
     *                  it will not be loaded.
     *                  if this argument is negative or zero, age of playlist will not be checked
     * @return The loaded playlist or null if something fails.
     */
    private Playlist loadPlaylist(String filename, long maxMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return playlist;

        try {
            long startMillis = System.currentTimeMillis();

            playlistLoader.open(this, filename);
            // A cancel returns without changing the status, so it stays LOADING as set by
            // onHandleIntent; a failure sets ERROR_LOADING. The caller then sees a null playlist.
            if (this.playlistLoader.isFailed())
                updateStatus(PlaylistStatus.ERROR_LOADING);
            if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed())
                return null;

            // A timestamp later than startMillis gives a negative age. That fails the check below
            // and marks the file STALE unless maxMillis <= 0. Example: maxMillis 86400000 and a
            // file written 2 h ago gives age 7200000, so it is read.
            long age = startMillis - playlistLoader.timestamp;

            if ((maxMillis <= 0L) || (age >= 0L && age <= maxMillis)) {
                playlist = playlistLoader.readPlaylist(this);

                // FRESH is stored only after read() returns. If read throws, the status becomes
                // ERROR_LOADING instead.
                updateStatus(PlaylistStatus.FRESH);

                // Create playlist in AudioService
                AudioService.onPlaylistLoaded(playlist);
            } else {
                updateStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            // This catch must stay above the IOException one, because FileNotFoundException is a
            // subclass and would otherwise be reported as ERROR_LOADING.
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException f) {
            f.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the play list status
     *
     * @param c Context
     * @return Playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        // The status is persisted rather than kept only in the field, so the static is...()
        // helpers can read it from any component without a service instance.
        SharedPreferences settings =
                c.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

        if (settings != null) {
            if (settings.contains("STATUS")) {
                String str = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant. Renaming a constant therefore affects values already stored.
                ret = PlaylistStatus.valueOf(str);
            }
        }

        return ret;
    }

    public static String getActionPrefix() {
        return "com.example.Mouh_Milano_2019.Audioplayer_1579450796_669fb8060d.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1579450796_669fb8060d_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves a playlist.
     * <p>
     * This operation performs IO and must be run in background.
     *
     * @param filename Name of file to store
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // From here on, onDestroy no longer marks the loader cancelled, so a save in progress is
        // allowed to run on.
        updateStatus(PlaylistStatus.SAVING);

        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) return;

        try {
            this.playlistLoader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void updateStatus(PlaylistStatus status) {
        this.status = status;

        // commit() writes synchronously. The stored status is therefore current before any
        // broadcast that follows on this thread.
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        // Receivers must register for the prefixed name, e.g. getActionPrefix() +
        // "broadcast.ERROR". Delivery is local to this app through LocalBroadcastManager.
        intent.setAction(getActionPrefix() + ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever updateStatus stored last. Callers must update the status
        // before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, id);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a broadcaster instance
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called in main thread before service is stopped.
     */
    @Override
    public void onDestroy() {
        // A running load is cancelled, but a save is not, so a file being written is not abandoned
        // because of the status check.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null && (playlistLoader.isReading() ||
                playlistLoader.isWriting())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() ||
                playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @param intent Must have action and some extra (check PlaylistManager description).
     *               <p>
     *               Called in worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 h. It applies only when the extra is absent.
                long mills = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, mills);

                // The cancel flags are set on the main thread by onStartCommand, so they are
                // checked only after the load returns. A cancelled load reports CANCELLED_LOADING
                // even if a playlist was read.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent in = new Intent();
                        in.setAction(getActionPrefix() + ACTION_PLAYLIST_LOADED);
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful, uncancelled load,
                        // before the broadcast. Receivers calling getCurrentPlaylist therefore see
                        // the new playlist.
                        currentPlaylist = playlist;
                        in.putExtra(EXTRA_FILENAME, filename);
                        in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(in);
                    }
                } else {
                    Intent in = new Intent();
                    in.setAction(getActionPrefix() + ACTION_PLAYLIST_NOT_LOADED);
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    in.putExtra(EXTRA_STATUS, status.name());
                    in.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(in);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // The static field is copied to a local, so a concurrent setCurrentPlaylist does
                // not change the source during expansion.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = sourcePlaylist.id;
                Playlist playlist = null;
                Resources resources = null;

                // All four resource IDs must be supplied. Resources.getStringArray throws
                // NotFoundException for the default 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off. A null filename still passes here and
                // makes savePlaylist store ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if ((resources = getResources()) != null) {
                    playlistExpander = new Playlist.PlaylistExpander(
                            sourcePlaylist.id, sourcePlaylist.title);

                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Set options for the new playlist
                        playlistExpander.playbackMode = sourcePlaylist.playbackMode;
                        // Playback options are copied from the source, so the expanded playlist
                        // keeps the same playback, repeat, shuffle and auto-play settings.
                        playlistExpander.repeatMode = sourcePlaylist.repeatMode;
                        playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
                        playlistExpander.autoPlay = sourcePlaylist.autoPlay;
                        playlist = playlistExpander.addTracks(files, titles,
                                descriptions, trackTypes).build();
                    }
                }

                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);

                    // Update AudioService
                    AudioService.onPlaylistExpanded(playlist);

                    // Send broadcast to activity
                    if (playlist != null) {
                        Intent in = new Intent();
                        in.setAction(getActionPrefix() + ACTION_PLAYLIST_EXPANDED);
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so receivers of PLAYLIST_EXPANDED get the expanded
                        // playlist from getCurrentPlaylist.
                        currentPlaylist = playlist;
                        in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(in);
                    }

                    // Save the expanded playlist
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_STORE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist or the
                // filename is missing.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Service is stopped in onStartCommand
            }
        }
    }

    /**
     * Called in main thread when the service is started.
     */
    @Override
    public int onStartCommand(Intent is, int j, int k) {
        // If action is cancel, stop the service
        if ((is != null) && ACTION_CANCEL.equals(is.getAction())) {
            // This runs on the main thread before the intent is queued, so running work sees the
            // flag without waiting for the queue. Only true is ever assigned here, so it stays set
            // for this service instance.
            cancelled = true;

            // If Loader/Expander operations are running, attempt to stop them
            if (this.playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
                // Do not wait that the Expander stops.
            }

            // Stop the service
            stopSelf();
        }

        // The cancel intent is still passed on and queued, but its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(is, j, k);
    }

}
