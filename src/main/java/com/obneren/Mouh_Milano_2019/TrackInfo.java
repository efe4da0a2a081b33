/*
 * Copies the title, artist, album and year tags out of a MediaMetadataRetriever that the caller
 * set up, and releases it.
 */
package com.obneren.Mouh_Milano_2019;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track; null where the track has none.
 */
public class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * The retriever must already have a data source; each missing tag comes back null.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // An IOException from release is dropped, so cleanup never throws to the caller.
            retriever.release();
        } catch (IOException ignored) {
        }
    }
}
