/*
 * Runs as an IntentService that loads, expands and saves playlists on its single worker thread,
 * one queued intent at a time, and reports each outcome as a local broadcast. Every status change
 * is also written to private shared preferences, so other components can read progress through
 * readStatus and the is* helpers without binding to the service. Loading reads a file through a
 * Playlist.PlaylistLoader, hands the result to AudioService and publishes it as the static
 * currentPlaylist. Expanding builds a new playlist from currentPlaylist plus string-array
 * resources and can then save it; saving writes currentPlaylist to a named file. Cancel intents
 * act in onStartCommand on the main thread, setting volatile flags that the worker checks after
 * each step.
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

public class Audio573530_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.obneren.Mouh_Milano_2019.Audio573530.PlaylistManager.action.LOAD";
    
    private static final String ACTION_EXPAND = "com.obneren.Mouh_Milano_2019.Audio573530.PlaylistManager.action.EXPAND";
    
    private static final String ACTION_SAVE = "com.obneren.Mouh_Milano_2019.Audio573530.PlaylistManager.action.SAVE";
    
    private static final String ACTION_CANCEL = "com.obneren.Mouh_Milano_2019.Audio573530.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.obneren.Mouh_Milano_2019.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.obneren.Mouh_Milano_2019.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.obneren.Mouh_Milano_2019.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obneren.Mouh_Milano_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.obneren.Mouh_Milano_2019.PlaylistManager.extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID = "com.obneren.Mouh_Milano_2019.PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obneren.Mouh_Milano_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.obneren.Mouh_Milano_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obneren.Mouh_Milano_2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * 86400000 ms is 24 hours; this applies only when a load intent lacks the max-age extra, since
     * createLoadIntent always sets it to 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obneren.Mouh_Milano_2019.Audio573530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.obneren.Mouh_Milano_2019.Audio573530.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.obneren.Mouh_Milano_2019.Audio573530.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.obneren.Mouh_Milano_2019.Audio573530.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = "com.obneren.Mouh_Milano_2019.Audio573530.PlaylistManager.broadcast.ERROR";
    
    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist; broadcastLoaded and broadcastExpanded replace it, and the expand and
     * save actions read it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    
    /**
     * Holds the loader from the latest load or save, so a cancel or onDestroy reaches whichever
     * operation ran last.
     */
    private volatile Playlist.PlaylistLoader playlistTask;
    
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Kept in step with the preferences copy by setStatus; the error and not-loaded broadcasts
     * send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so any saved file is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio573530_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio573530_PlaylistManager() {
        super("Audio573530_PlaylistManager");
    }

    /**
     * Updates the field and the preferences copy together, so the status sent in broadcasts
     * matches what readStatus returns elsewhere.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp;
        SharedPreferences.Editor editor;
        
        sp = getSharedPreferences("com.obneren.Mouh_Milano_2019.Audio573530.PlaylistManager", Context.MODE_PRIVATE);
        
        if (sp != null) {
            editor = sp.edit();
            
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable here because setStatus runs on
                // the worker thread apart from nothing on the main thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp;
        
        sp = ctx.getSharedPreferences(
                "com.obneren.Mouh_Milano_2019.Audio573530.PlaylistManager", Context.MODE_PRIVATE);
        
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", 
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts here and in isLoading, so both return true while an expand is running.
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader still reading or writing is cancelled unless the status is SAVING, so a save in
     * progress is left to run on; the expander is cancelled only while pending or running.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.playlistTask != null && 
                (this.playlistTask.isReading() || this.playlistTask.isWriting())) {
            this.playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect even
     * while onHandleIntent is busy with an earlier intent; super still queues the cancel intent,
     * which onHandleIntent then ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistTask != null) {
                    this.playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent; intents from createLoadIntent
                // carry 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        DEFAULT_MAX_AGE_MILLISECS);
                
                // A null or empty filename fails at once; with a null name the error broadcast
                // carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns, so a cancel arriving mid-load overrides
                    // any status loadPlaylist set, even FRESH after AudioService was already told
                    // of the playlist.
                    if (this.cancelled || (this.playlistTask != null && this.playlistTask.isCancelled()) || 
                            (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastLoaded(playlist, filename);
                    } else {
                        // The status sent with this broadcast is whatever loadPlaylist left, such
                        // as STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // A local copy, so a later change to the static field does not swap the source
                // playlist mid-expand.
                Playlist playlistWithoutFiles = currentPlaylist;
                String playlistWithoutFilesId = null;
                
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String saveToFilename;
                boolean doSaveAfterExpanding = false;
                Playlist expandedPlaylist = null;
                
                if (playlistWithoutFiles != null) {
                    playlistWithoutFilesId = playlistWithoutFiles.id;
                    
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 
                            0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 
                            0);
                    saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                    
                    // Saving follows only when the extra is true and the name is not empty; a null
                    // name passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    if (!"".equals(saveToFilename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        doSaveAfterExpanding = true;
                    }
                    
                    // Checked before any resources are read, so a cancel already received skips
                    // the whole build.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistWithoutFiles.id);
                        return;
                    } else if (playlistWithoutFiles != null) {
                        Resources res = getResources();
                        
                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(playlistWithoutFiles.id, 
                                    playlistWithoutFiles.name);
                            
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypeStrings = res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the source playlist's metadata; only
                                // the tracks come from the resource arrays.
                                this.expander.sourceUrl = playlistWithoutFiles.sourceUrl;
                                this.expander.created = playlistWithoutFiles.created;
                                this.expander.author = playlistWithoutFiles.author;
                                this.expander.version = playlistWithoutFiles.version;
                                
                                expandedPlaylist = 
                                        this.expander.addTracks(files, titles, descriptions, 
                                                        trackTypeStrings)
                                        .build();
                            }
                        }
                    }
                    
                    // Cancellation is tested first, so a playlist that was built but then
                    // cancelled is reported as CANCELLED_EXPANDING, not expanded.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistWithoutFilesId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before broadcastExpanded
                        // makes it currentPlaylist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);
                        
                        // Runs after the expanded broadcast, so status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (doSaveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveToFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistWithoutFilesId);
                    }
                } else {
                    // Without a current playlist nothing can be expanded, and the error carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; a null playlist or name turns into
                // ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null for a stale, missing, failed or cancelled load, setting the matching status
     * first. For example, with maxAge 86400000 and a file timestamp 90000000 ms before the start,
     * age is 90000000, which exceeds maxAge, so the status becomes STALE. If the loader is
     * cancelled during open, the status stays LOADING and onHandleIntent reports the cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.playlistTask = new Playlist.PlaylistLoader();
        
        if (this.playlistTask != null) {
            try {
                // Taken before open, so time spent opening the file does not count toward the
                // playlist's age.
                long loadStartedAtMillisecs = 
                        System.currentTimeMillis();
                
                this.playlistTask.open(this, filename);
                
                if (!this.playlistTask.isCancelled() && 
                        !this.playlistTask.isFailed()) {
                    long age = loadStartedAtMillisecs - 
                            this.playlistTask.timestamp;
                    // A positive maxAge rejects saved playlists that are too old or dated in the future.
                    if (maxAge > 0) {
                        if (age < 0 || age > maxAge) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = this.playlistTask.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    
                    // AudioService gets the playlist before onHandleIntent broadcasts it and makes
                    // it currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.playlistTask.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * Validates its inputs before touching playlistTask, so a rejected save leaves the previous
     * loader in place for cancellation.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistTask lets onDestroy and a cancel intent find this save, although
        // onDestroy spares it while the status is SAVING.
        this.playlistTask = new Playlist.PlaylistLoader(playlist);
        if (this.playlistTask != null) {
            try {
                this.playlistTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The status name is always sent; filename and playlist id are added only when non-null, so
     * receivers must allow for either extra being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist sees the new
     * playlist.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * As with loading, currentPlaylist is replaced before the broadcast goes out so receivers read
     * the expanded playlist.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        
        this.broadcaster.sendBroadcast(broadcastIntent);
    }


    public static String getPrefsName() {
        return "com.obneren.Mouh_Milano_2019.Audio573530.PlaylistManager.";
    }



}
