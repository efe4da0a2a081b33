/*
 * Handles load, expand and save requests one at a time on the IntentService worker thread, records
 * each step's PlaylistStatus in a private preferences file, and reports each outcome as a local
 * broadcast. Loading reads a file through a PlaylistLoader, can reject it by age, and puts the
 * result in the static currentPlaylist. Expanding builds a new playlist from currentPlaylist plus
 * four string-array resources and can then save it. Saving writes currentPlaylist to a file.
 * Expand and save need currentPlaylist to be set first, by a load or by setCurrentPlaylist; a
 * cancel intent is caught in onStartCommand before it is queued.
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
 * This IntentService loads, expands and saves Playlist objects.
 * @see Playlist
 */
public class AudioplayerPlaylistManager extends IntentService {
    // Playlist intent actions, extras, and broadcasts
    private static final String ACTION_PREFIX = "com.example.Mouh_Milano_2019.Audioplayer_1579450324_21a72fe688.PlaylistManager.";
    /**
     * Extras use a prefix of their own, so senders and receivers must use these exact keys and not
     * ones built from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.example.Mouh_Milano_2019.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Receivers registered with LocalBroadcastManager match on these full action strings; every
     * broadcast also carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * When this extra is absent, onHandleIntent falls back to PLAYLIST_MAX_AGE_MILLISECS
     * (86,400,000 ms). createLoadIntent always sets it to 0.
     */
    private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Status is persisted under this file so that readStatus and the is... helpers work from any
     * ContextWrapper, even when no instance of this service is running.
     */
    private static final String PREFERENCE_FILE = "com.example.Mouh_Milano_2019.Audioplayer_1579450324_21a72fe688.PlaylistManager";
    private static final String PERSISTED_STATUS = "STATUS";

    /**
     * Default max age of a stored playlist in milliseconds (24 hrs)
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 24*60L*60L*1000L;

    /**
     * Static because an IntentService instance stops itself once its queue is empty, and an
     * instance field would be lost with it. It is shared with the static getter and setter and has
     * no synchronization.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread. Nothing in this
     * class clears it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced on each load or save, and read from the main thread by onStartCommand and onDestroy
     * so they can cancel the loader that is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Create an intent to load the playlist from a file
     *
     * @param context The current {@link android.content.Context}
     * @param filename The name of the local file to load
     * @return An initialized {@link Intent} object
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent aimed at this service class, so only this service receives it.
        Intent intent = new Intent(
            ACTION_LOAD,
            null,
            context,
            AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);

        return(intent);
    }

    /**
     * Load a playlist from a file, rejecting it as stale when it is older than the given max age
     * (a max age of 0 or less skips this check).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Stays null on every failure path, so the caller treats null as "not loaded" and reads
        // the reason from status.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before open, so age is measured from when the request began. Example: with
                // a max age of 86,400,000 and a timestamp 90,000,000 ms before begintime, the age
                // exceeds the limit and the playlist is STALE. A timestamp later than begintime
                // gives a negative age and is also STALE.
                long begintime = System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader was cancelled without failing, no status is set here and it stays
                // LOADING; the caller then sees isCancelled and sets CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    if (maxAgeMillisecs > 0) {
                        long timestamp = loader.timestamp;
                        long ageMillisecs = begintime - timestamp;
                        // Check the timestamp of this playlist
                        if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) {
                            // The stale path returns before readPlaylist, so AudioService is not
                            // notified and the caller broadcasts PLAYLIST_NOT_LOADED with STALE.
                            setStatus(PlaylistStatus.STALE);
                            return (playlist);
                        }
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist before onHandleIntent stores it in
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass; swapped, a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(playlist);
    }

    /**
     * Save the most recent status value to persistent storage
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is set first so that a broadcastError that follows reads the same value that
        // was persisted.
        this.status = status;
        saveStatus(PERSISTED_STATUS, status);
    }

    /**
     * Persist a {@link PlaylistStatus} value
     *
     * @param key The preference key
     * @param value {@link PlaylistStatus} to be persisted
     */
    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a readStatus from another
                // component right after sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Get a {@link PlaylistStatus} value
     *
     * @param context {@link android.content.Context} from which preferences can be loaded
     * @return The last saved {@link PlaylistStatus} value
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
        if(preferences != null) {
            if(preferences.contains(PERSISTED_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored string does not name a
                // current PlaylistStatus constant.
                status = PlaylistStatus.valueOf(preferences.getString(PERSISTED_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return(status);
    }

    /**
     * Get the action prefix, including the trailing "."
     *
     * @return Action prefix used by this class
     */
    public static String getActionPrefix()
    {
        return(ACTION_PREFIX);
    }

    /**
     * Set the current playlist
     *
     * @param playlist The {@link Playlist} to make current
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Get the playlist currently loaded
     * @return The current {@link Playlist}
     */
    static Playlist getCurrentPlaylist()
    {
        return (currentPlaylist);
    }

    /**
     * Convenience function
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted value, not the service's field. onDestroy does not reset it, so the
        // last status written stays in place after the service stops.
        PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience function
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience function
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return(status  == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public AudioplayerPlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1579450324_21a72fe688_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, so it must exist before onHandleIntent runs;
        // onCreate is called first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding still running
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles load, expand and save requests on the worker thread.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is missing; a value of 0 or less
                // skips the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, PLAYLIST_MAX_AGE_MILLISECS);
                // A null or empty filename is not passed to the loader; the service reports
                // ERROR_LOADING at once.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel from any of three sources counts: the flag, the loader, or an
                    // expander still held from an earlier expand request in this instance.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast is sent, so receivers
                            // that call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives the reason set by loadPlaylist, such as STALE or
                            // NOT_FOUND.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local once so that the expansion works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist playlistExpanded = null;
                    String playlistID = playlist.id;
                    // All four resource IDs must be supplied; 0 is not a valid resource ID, and
                    // Resources.getStringArray throws NotFoundException for it.
                    int filesArrayResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename with the flag set still
                    // gets through and ends in ERROR_SAVING inside savePlaylist.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (!cancelled) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if(expander != null) {
                                String[] files = resources.getStringArray(filesArrayResourceID);
                                String[] titles = resources.getStringArray(titlesArrayResourceID);
                                String[] descriptions = resources.getStringArray(descriptionsArrayResourceID);
                                String[] trackTypes = resources.getStringArray(trackTypesArrayResourceID);
                                // The expanded playlist keeps the source's id, name, title,
                                // description, artist and album; only the tracks come from the
                                // resources.
                                expander.title = playlist.title;
                                expander.description = playlist.description;
                                expander.artist = playlist.artist;
                                expander.album = playlist.album;
                                playlistExpanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }

                    // Checked after build because a cancel from the main thread can arrive while
                    // addTracks runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if(playlistExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistExpanded);

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one before the broadcast, so a
                        // later ACTION_SAVE writes the expanded version.
                        currentPlaylist = playlistExpanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                        broadcastManager.sendBroadcast(broadcast);

                        if (saveAfterExpanding) {
                            // Saving runs after the EXPANDED broadcast, so listeners get that one
                            // first and then PLAYLIST_SAVED or an error.
                            savePlaylist(playlistExpanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // currentPlaylist may be null here; savePlaylist then reports ERROR_SAVING instead
                // of writing.
                savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean success = false;

        // A null playlist, a null filename or an empty filename skips the write and ends in
        // ERROR_SAVING with the given filename.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a save loader; onDestroy does not cancel it while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        if(!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistID)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Status is read at send time, so it carries the value from the setStatus call just
        // before.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so cancelling
            // takes effect at once rather than waiting behind the request in progress.
            if(ACTION_CANCEL.equals(action)) {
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
        // The cancel intent is still passed on, so onHandleIntent later receives ACTION_CANCEL and
        // takes no action.
        return super.onStartCommand(intent, flags, startId);
    }
}
