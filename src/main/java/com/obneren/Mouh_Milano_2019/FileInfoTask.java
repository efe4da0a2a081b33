/*
 * Reads a track's tags on the worker thread with a MediaMetadataRetriever and hands them to the
 * receiver through InfoTask.deliver. Any failure yields null, which deliver turns into an empty
 * TrackInfo.
 */
package com.obneren.Mouh_Milano_2019;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file or of a remote file, given by its path or address.
 */
public class FileInfoTask extends InfoTask<String, TrackInfo> {

    private final InfoResponseReceiver receiver;

    public FileInfoTask(InfoResponseReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // http and https addresses use the overload that takes a header map, given here as an
            // empty one; anything else is treated as a local path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // setDataSource signals an unreadable source with a RuntimeException, so the dialog
            // gets empty tags instead of the task failing.
            return null;
        } finally {
            // The retriever is released on every path, after a successful read as well.
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliver(receiver, info);
    }
}
