/*
 * Owns one MediaPlayer and a Playlist and drives them from start commands, bound clients and
 * player callbacks, all on the main thread. play chooses the source (an asset inside the playlist
 * folder, a cached file or the network), prepares asynchronously and starts in onPrepared;
 * completion advances the playlist. Every state change is mirrored into the playlist, the
 * foreground notification and a STATE_CHANGED broadcast. A PLAY for a playlist not yet held is
 * parked in the pending fields while a load PendingIntent is fired, and the static hooks resume it
 * once that playlist arrives.
 */
package com.obneren.Mouh_Milano_2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current playlist with a MediaPlayer: assets, cached files, remote files and live
 * streams. The screens bind to it and start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * actions; it reports its state in local broadcasts and shows a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped is both the initial state and
     * the state after release.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Action, extra and broadcast names are built from this prefix; senders and receivers must use
     * the same strings.
     */
    private static final String PREFIX = "com.obneren.Mouh_Milano_2019.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL = "audio_player";

    /**
     * The running service, which the playlist managers' hooks reach on the main thread.
     */
    private static AudioService instance;
    /**
     * Posting through the main looper runs the static hooks on the thread the service and its
     * player callbacks use, so the fields need no locks.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Milliseconds into the next prepared track at which it starts; used up by that start.
     */
    public int startPosition;

    private MediaPlayer player;
    /**
     * The item whose track the player holds.
     */
    private AudioItem playerItem;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * True only while the player's source is the item's uri itself; releasePlayer clears it.
     */
    private boolean streaming;
    /**
     * Set while a PLAY waits for its playlist to be loaded; a screen that takes control clears it.
     */
    private boolean autoPlay;
    /**
     * The three pending fields hold a PLAY request until its playlist loads: which playlist, which
     * track, and how to ask for the load.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private PendingIntent pendingLoadIntent;
    private LocalBroadcastManager broadcaster;

    /**
     * Called by a playlist manager on its worker thread when it has loaded a playlist: a PLAY that
     * waits for it now plays its track.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a load of the awaited playlist, while autoPlay is still set, resumes play;
                // the pending id is cleared first so a repeated load report doesn't restart it.
                // Example: PLAY for "p2" track 3 while holding "p1" parks ("p2", 3), and the load
                // of "p2" then sets that playlist and plays index 3.
                if (service != null && playlist != null && service.autoPlay
                        && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.autoPlay = false;
                    service.setPlaylist(playlist);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Called by a playlist manager on its worker thread with the playlist it has expanded, before
     * saving it. A PLAY that waits for that playlist asks again for the load, which the manager
     * handles after the save.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && expanded != null && service.autoPlay && expanded.id != null
                        && expanded.id.equals(service.pendingPlaylistId)) {
                    // Fires the same load PendingIntent again, so play waits for the saved,
                    // expanded list.
                    service.sendLoadIntent();
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still points here, so a newer instance is not erased.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing beyond returning START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY without a playlist id, or for the playlist already held, plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // A playlist this service doesn't hold: its manager loads it, then it plays.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // May be null; then nothing is sent and the request waits for a load started some
                // other way.
                pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                autoPlay = true;
                // The title shows as the now-playing text while the playlist loads.
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null && title.length() > 0) {
                    setNowPlayingText(title);
                }
                sendLoadIntent();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Playback moves only when the playlist reports that it moved.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // If the system kills the service, it is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    private void sendLoadIntent() {
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent can't deliver the playlist, so the waiting play is
                // dropped.
                autoPlay = false;
            }
        }
    }

    /**
     * Plays the track at index, or the first track when index names none. The track the player
     * holds goes on playing, or resumes when paused; another track starts anew.
     */
    private void play(int index) {
        // An absent or empty playlist leaves the state and the player untouched.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: with size 5, index 7 plays index 0.
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
        AudioItem item = playlist.getCurrentItem();
        // For the same track, Preparing or Playing does nothing and Paused resumes without
        // preparing again.
        if (player != null && state != PlaybackState.Stopped && AudioItem.areSame(item, playerItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // Any earlier player is freed first; onPrepared and onCompletion ignore callbacks from any
        // player but the current one.
        releasePlayer();
        playerItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Sources in order: an asset, then a pinned cached file that exists, then the uri over
            // the network.
            String cachedPath = getCachedPath(item);
            streaming = false;
            if (item.isAsset()) {
                // Example: folder "music" and uri "a.mp3" open asset "music/a.mp3"; an empty
                // folder uses the uri as it is.
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Closing here is allowed because the player keeps its own reference to the
                // descriptor once setDataSource returns.
                afd.close();
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            // A failure to open the source broadcasts the message and leaves the service Stopped
            // with no player.
            sendError(e.getMessage());
            stop();
            return;
        }
        // An untitled item shows its uri.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        setState(PlaybackState.Preparing);
        broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
        // Returns at once; onPrepared or onError follows.
        player.prepareAsync();
    }

    /**
     * The file of an item that the owning screen's cache holds, or null.
     */
    private String getCachedPath(AudioItem item) {
        AudioCacheMap map = playlist.ownerCache();
        // Both the pinned flag and the file's presence are required, so an entry whose file is
        // gone streams instead.
        if (map != null && map.isCached(item.uri) && new File(map.getPath(item.uri)).exists()) {
            return map.getPath(item.uri);
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // Seeks, then resets, so a start position applies to one prepared track only.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player && playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            // Releasing first matters when next stays on the same track, as with a repeat: play
            // would otherwise see that item still held and do nothing.
            releasePlayer();
            play(playlist.getCurrentIndex());
        } else if (mp == player) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        sendError(getString(R.string.error_playing_track, nowPlayingText));
        stop();
        return true;
    }

    private void pause() {
        // Only a playing track pauses; a pause while Preparing is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // No broadcast or notification change when already stopped.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        streaming = false;
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // The notification follows each state change and goes away on Stopped.
        updateNotification();
        // PLAYER_TYPE is always 0 here.
        broadcaster.sendBroadcast(broadcast("STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcaster.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
    }

    private void sendError(String message) {
        broadcaster.sendBroadcast(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    /**
     * While a track is playing or paused, a notification shows it and reopens its screen.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // Removes the notification as the service leaves the foreground.
            stopForeground(true);
            return;
        }
        PendingIntent content = null;
        if (playlist != null && playlist.ownerClassName() != null) {
            // The intent reopens the owner screen with the current track index and
            // fromNotification set; SINGLE_TOP reuses that screen when it is already on top.
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName())
                    .putExtra("AutoPlayTrack", playlist.getCurrentIndex())
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes each update overwrite the extras of
            // the one pending intent; without an owner class, the notification has no tap action.
            content = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(state == PlaybackState.Paused ? R.string.paused : R.string.now_playing))
                .setContentIntent(content)
                .setOnlyAlertOnce(true)
                .build();
        // Called on every change that isn't Stopped; the same id replaces the notification instead
        // of adding one.
        startForeground(R.id.audio_player_notification, notification);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The list takes this service's playback state, so its rows show it.
     */
    public void setPlaylist(Playlist playlist) {
        // Doesn't touch the player; the next play call uses the new list.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    /**
     * Clearing it drops a pending PLAY, and the load hooks then do nothing.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * True while a prepared track is playing or paused, so its position and duration are known.
     */
    public boolean hasTrack() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /**
     * True when the track plays from the network, not from the app or the cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Milliseconds into the track, or -1 without a track.
     */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // Also -1 while Preparing, since hasTrack needs Playing or Paused.
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            // Ignored without a track; otherwise the new position is also broadcast.
            player.seekTo(position);
            broadcaster.sendBroadcast(broadcast("POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // The action getters let clients build start intents without knowing the prefix.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
