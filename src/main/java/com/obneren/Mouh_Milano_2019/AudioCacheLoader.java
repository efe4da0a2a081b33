/*
 * Loads a cache map file by name on the service's worker thread and makes it available through
 * AudioCacheService; listeners learn the outcome from a local broadcast whose action ends in the
 * result.
 */
package com.obneren.Mouh_Milano_2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a saved cache map from the app's private files and registers it with AudioCacheService
 * under its file name, then reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.sampledev.Mouh_Milano_2019.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "LOADED";
        // try-with-resources closes the stream on every path; a bad version or state name from
        // AudioCacheMap.read arrives as IOException and so as ERROR.
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.registerMap(filename, AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        // The merge flag is only passed through, defaulting to false, so the receiver decides what
        // to do with the loaded map.
        broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE",
                intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
