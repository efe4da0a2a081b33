/*
 * Handles each request on the IntentService worker thread. It reads the item, folder and ringtone
 * type from extras and opens the track from assets, the web or a file. It copies the track into
 * the public alarms, notifications or ringtones directory, registers it in the media store and
 * makes it the system default of that type. Every failure, from a missing or live item to a
 * refused insert, ends in the ERROR broadcast, and a toast on the main thread tells the user
 * either way.
 */
package com.obneren.Mouh_Milano_2019;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to shared storage and makes it the default ringtone, notification sound or
 * alarm sound. Reports RINGTONE_SET or ERROR as a local broadcast and tells the user.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.obneren.Mouh_Milano_2019.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone; any value other than alarm or notification is treated as
        // a ringtone for the label and the directory.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The label is resolved before the try so that the error message can use it.
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        try {
            // A live stream never ends, so it can't be copied.
            if (item == null || item.trackType.isLiveStream()) {
                throw new IOException("Not a track that can be copied");
            }
            String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file name is the part of the uri after the last '/', or the whole uri when it
            // has none.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For alarm, notification or ringtone, only the chosen type's flag is true, and
            // IS_MUSIC false marks the sound as not music.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= 29) {
                // Shared storage is written through the media store from Android 10 on.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName + "/");
                // The row is inserted before the copy, and the bytes are written through the
                // content uri it returns.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("The media store refused " + name);
                }
                // Both streams are handed to copy, which closes them.
                copy(open(item, folder), getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                // An existing directory is used as is; a missing one that mkdirs cannot create is
                // an error.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Can't create " + dir);
                }
                File file = new File(dir, name);
                copy(open(item, folder), new FileOutputStream(file));
                // On older versions the row is inserted after the copy and points at the file
                // through DATA.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // Writing this system setting can throw SecurityException, which the catch below turns
            // into ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            report("RINGTONE_SET", getString(R.string.ringtone_set, item.title, typeName));
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            report("ERROR", getString(R.string.unable_to_set_ringtone, typeName));
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset is opened under the folder when one is given: folder
            // "Audio573533/playlist_5" and uri "x.mp3" open "Audio573533/playlist_5/x.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
            return new URL(item.uri).openStream();
        }
        // Any other uri is taken as a file system path.
        return new FileInputStream(item.uri);
    }

    private static void copy(InputStream in, OutputStream output) throws IOException {
        // try-with-resources closes both streams even when a read or write throws.
        try (InputStream input = in; OutputStream out = output) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    private void report(String result, final String message) {
        Intent intent = new Intent(PREFIX + result);
        // The default category lets receivers whose filter adds CATEGORY_DEFAULT, as the test's
        // does, match this broadcast.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // onHandleIntent runs off the main thread, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
