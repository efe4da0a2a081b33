/*
 * Immutable holder for one reading of a stream server's status line. The shared empty instance has
 * every count at 0, so its status reads as off the air.
 */
package com.obneren.Mouh_Milano_2019;

/**
 * The listener statistics of a live stream, as its server's status page gives them.
 */
public class ListenerStats {

    /**
     * Having zero status marks this instance as a reading with no source on the air.
     */
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * Not 0 while the server has a source on the air.
     */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String title;

    /**
     * The parameters follow the order of the status line's fields, with the title last.
     */
    public ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners,
                         int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /**
     * The shared instance that stands for no stats; compare with it by identity.
     */
    public static ListenerStats empty() {
        return EMPTY;
    }

    /**
     * The title on the air, never null.
     */
    public String getTitle() {
        return title;
    }
}
