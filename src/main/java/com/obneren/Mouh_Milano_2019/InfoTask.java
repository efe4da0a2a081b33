/*
 * Generic AsyncTask base for the info loaders. It fixes no progress type and gives its subclasses
 * deliver, which turns a TrackInfo into the four tag strings for the receiver.
 */
package com.obneren.Mouh_Milano_2019;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch what the track-info dialog shows: a track's tags or a live
 * stream's listener stats. Results reach the caller on the main thread, and none after cancel.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the tags of a track; each may be null or empty when the track has none.
     */
    public interface InfoResponseReceiver {
        void onTrackInfoReceived(String title, String album, String artist, String year);
    }

    static void deliver(InfoResponseReceiver receiver, TrackInfo info) {
        if (info == null) {
            // A failed read reaches the receiver as the fields of a fresh TrackInfo, so the
            // receiver is called every time.
            info = new TrackInfo();
        }
        receiver.onTrackInfoReceived(info.title, info.album, info.artist, info.year);
    }
}
