/*
 * Opens the media info dialog without track details: it closes the progress dialog, drops the
 * pending task and item, takes the title and description from the item, empties the artist, album,
 * year and shoutcast fields, scrolls to the top, sets mShowingMediaInfo and shows
 * DIALOG_MEDIA_INFO.
 */
package com.obneren.Mouh_Milano_2019;

final class Audio573532$18 implements Runnable {
    final Audio573533 activity;
    final AudioItem item;

    Audio573532$18(Audio573533 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Ends in the same field values as a null TrackInfo, with title and description from the item.
        this.activity.removeDialog(Audio573533.DIALOG_GETTING_MEDIA_INFO);
        this.activity.mTask = null;
        this.activity.mPendingItem = null;
        this.activity.mMediaInfoTitle = this.item.title;
        this.activity.mMediaInfoArtist = "";
        this.activity.mMediaInfoAlbum = "";
        this.activity.mMediaInfoYear = "";
        this.activity.mMediaInfoShoutcast = "";
        this.activity.mMediaInfoDescription = this.item.description;
        this.activity.mMediaInfoScrollY = 0;
        this.activity.mShowingMediaInfo = true;
        this.activity.showDialog(Audio573533.DIALOG_MEDIA_INFO);
    }
}
