/*
 * Names the four track kinds. Only STREAM counts as live, and parse maps the resource arrays' type
 * strings onto the constants.
 */
package com.obneren.Mouh_Milano_2019;

/**
 * How a track is played: from the app's assets, from a file (remote or cached), as a live stream,
 * or, for PLAYLIST, a remote M3U list that expands into file tracks.
 */
public enum PlayerType {
    ASSET, FILE, STREAM, PLAYLIST;

    public boolean isLiveStream() {
        return this == STREAM;
    }

    /**
     * A track-type string of the resource arrays, such as "asset" or "stream".
     */
    static PlayerType parse(String type) {
        // Spaces are trimmed and the string is upper-cased in Locale.US, so " stream" gives STREAM
        // under any device locale. An unknown name makes valueOf throw IllegalArgumentException.
        return valueOf(type.trim().toUpperCase(java.util.Locale.US));
    }
}
