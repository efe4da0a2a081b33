package com.obneren.Mouh_Milano_2019;

final class Audio573532$17 implements TrackInfoListener {
    final Audio573533 activity;
    final AudioItem item;

    Audio573532$17(Audio573533 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(Audio573533.DIALOG_GETTING_MEDIA_INFO);
        this.activity.mTask = null;
        this.activity.mMediaInfoTitle = this.item.title;
        // A null info still completes the flow with empty artist, album and year, so the previous
        // track's values are never kept.
        if (info != null) {
            this.activity.mMediaInfoArtist = info.artist;
            this.activity.mMediaInfoAlbum = info.album;
            this.activity.mMediaInfoYear = info.year;
        } else {
            this.activity.mMediaInfoArtist = "";
            this.activity.mMediaInfoAlbum = "";
            this.activity.mMediaInfoYear = "";
        }
        this.activity.mMediaInfoShoutcast = "";
        this.activity.mMediaInfoDescription = this.item.description;
        this.activity.mMediaInfoScrollY = 0;
        // Set only after every field has been assigned, and before the info dialog is shown.
        this.activity.mShowingMediaInfo = true;
        this.activity.mPendingItem = null;
        this.activity.showDialog(Audio573533.DIALOG_MEDIA_INFO);
    }
}
