/*
 * Foreground service that saves the in-memory cache map for a file name to private storage and
 * announces the outcome by local broadcast; its static save helper is shared with
 * AudioCacheUpdater.
 */
package com.obneren.Mouh_Milano_2019;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under a file name to that file in the app's private files,
 * in the foreground, and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.sampledev.Mouh_Milano_2019.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a cache helper that works in the foreground.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground at creation covers all queued intents; the notification id is shared
        // with AudioCacheUpdater, so either helper replaces the other's notification.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    public void onDestroy() {
        // Removes the notification once the queue is drained and the service stops.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Saves map under filename; false when it can't be written.
     */
    static boolean save(Context context, String filename, AudioCacheMap map) {
        // MODE_PRIVATE replaces any earlier file of that name; a write failure returns false and
        // logs the stack trace.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        // No registered map means nothing is written and ERROR is sent.
        boolean saved = map != null && save(this, filename, map);
        // The action is PREFIX plus "AudioCacheSaver.broadcast." and SAVED or ERROR, with the file
        // name attached.
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
