package com.obneren.Mouh_Milano_2019;

final class Audio573532$17 implements TrackInfoListener {
    final Audio573532 activity;
    final AudioItem item;

    Audio573532$17(Audio573532 audio573532, AudioItem audioItem) {
        this.activity = audio573532;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Audio573532.access$5300(this.activity);
        this.activity.title = this.item.title;
        // A null info still completes the flow with empty artist, album and genre, so the previous
        // track's values are never kept.
        if (info != null) {
            this.activity.artist = info.artist;
            this.activity.album = info.album;
            this.activity.genre = info.genre;
        } else {
            this.activity.artist = "";
            this.activity.album = "";
            this.activity.genre = "";
        }
        this.activity.extra = "";
        this.activity.path = this.item.path;
        Audio573532.access$5100(this.activity);
        // Set only after every field has been assigned, and before dialog 2 is shown.
        this.activity.trackInfoLoaded = true;
        Audio573532.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
