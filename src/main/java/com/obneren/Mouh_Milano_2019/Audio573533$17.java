/*
 * Receives track info for one item, fills the activity's media-info fields from it and the item,
 * and opens the media-info dialog after clearing the running task and pending item.
 */
package com.obneren.Mouh_Milano_2019;

final class Audio573533$17 implements TrackInfoListener
{
    final Audio573533 activity;
    final AudioItem item;

    Audio573533$17(Audio573533 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The progress dialog is removed first and the info dialog is shown last, so it opens with
        // all the fields already filled.
        activity.removeDialog(Audio573533.DIALOG_GETTING_MEDIA_INFO);
        activity.mTask = null;
        activity.mMediaInfoTitle = item.title;

        // Without track info, artist, album and year are set to empty strings, so values from an
        // earlier item are not shown.
        if (trackinfo != null)
        {
            activity.mMediaInfoArtist = trackinfo.artist;
            activity.mMediaInfoAlbum = trackinfo.album;
            activity.mMediaInfoYear = trackinfo.year;
        }
        else
        {
            activity.mMediaInfoArtist = "";
            activity.mMediaInfoAlbum = "";
            activity.mMediaInfoYear = "";
        }

        activity.mMediaInfoShoutcast = "";
        activity.mMediaInfoDescription = item.description;
        activity.mMediaInfoScrollY = 0;
        activity.mShowingMediaInfo = true;
        activity.mPendingItem = null;
        activity.showDialog(Audio573533.DIALOG_MEDIA_INFO);
    }
}
