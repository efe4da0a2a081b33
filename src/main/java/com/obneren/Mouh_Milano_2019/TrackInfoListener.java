/*
 * Callback for the result of reading a track's tags.
 */
package com.obneren.Mouh_Milano_2019;

/**
 * Receives the tags of a track, or null when it has none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
