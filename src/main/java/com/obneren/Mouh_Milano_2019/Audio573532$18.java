package com.obneren.Mouh_Milano_2019;

final class Audio573532$18 implements Runnable {
    final Audio573532 activity;
    final AudioItem item;

    Audio573532$18(Audio573532 audio573532, AudioItem audioItem) {
        this.activity = audio573532;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Ends in the same field values as a null TrackInfo, with title and path from the item.
        // trackInfoLoaded is still set, even without track info.
        this.activity.removeDialog(3);
        Audio573532.access$5300(this.activity);
        Audio573532.access$5500(this.activity);
        this.activity.title = this.item.title;
        this.activity.artist = "";
        this.activity.album = "";
        this.activity.genre = "";
        this.activity.extra = "";
        this.activity.path = this.item.path;
        Audio573532.access$5100(this.activity);
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
    }
}
