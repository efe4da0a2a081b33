/*
 * Value object for one playlist track, with helpers that classify its uri and compare tracks by
 * uri, and a Parcelable form that writes and reads the fields in one fixed order.
 */
package com.obneren.Mouh_Milano_2019;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a remote file or a live stream. Parcelable, so it goes into
 * intent extras and saved instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * Compared by identity in sameAs, so it never equals another item, even one with the same
     * empty uri.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", PlayerType.FILE);

    /**
     * An asset path relative to the playlist folder, or the address of a file or stream.
     */
    public String uri;
    public String title;
    public String description;
    public PlayerType trackType;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String uri, String title, String description, PlayerType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The shared empty item, which matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == PlayerType.ASSET;
    }

    private boolean isWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * A remote file, which can be downloaded to the cache.
     */
    public boolean isCacheable() {
        return trackType == PlayerType.FILE && isWebUri();
    }

    /**
     * True when the uri is a web address worth sharing with the title.
     */
    public boolean hasShareableUri() {
        return isWebUri();
    }

    public boolean sameAs(AudioItem other) {
        // Equal uris decide sameness; a null other, a null uri or EMPTY on either side gives
        // false.
        return other != null && other != EMPTY && this != EMPTY && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Null-safe on both sides: a null a is checked here and a null b in sameAs.
        return a != null && a.sameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match createFromParcel exactly, since the parcel carries no field
        // names; the track type travels as its enum name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    PlayerType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
