package com.obneren.Mouh_Milano_2019;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the current playlist.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Called by a playlist manager on its worker thread when it has loaded a playlist.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * Called by a playlist manager on its worker thread when it has expanded a playlist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
