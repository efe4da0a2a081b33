/*
 * Foreground service for the SET_DOWNLOADED action: it finds the target cache map, marks the key
 * downloaded with its file name, saves the map, and rebroadcasts the request's extras with the
 * result.
 */
package com.obneren.Mouh_Milano_2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache that isn't the current one, in the foreground: the
 * registered map of that cache, or else its saved file, gets the file and is saved. Reports
 * SAVED with the download's autoplay extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.sampledev.Mouh_Milano_2019.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "ERROR";
        // Any other action falls through to an ERROR broadcast.
        if ((PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            // A registered map is changed in place, so the copy in memory stays in step with the
            // file.
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    // With no saved file yet, a fresh map is started; any other read failure
                    // leaves map null and ends in ERROR.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (map != null) {
                // Only the file's base name is stored, since getPath joins it with the cache
                // directory; for example, ".../AudioCache/1a2b3c4d.mp3" stores "1a2b3c4d.mp3". The
                // state is set last, so its listener already sees the name and the pinned flag.
                map.setFilename(key, new File(path).getName());
                map.setCached(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                if (AudioCacheSaver.save(this, filename, map)) {
                    result = "SAVED";
                }
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, so receivers get the key, path and cache file name
        // back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
