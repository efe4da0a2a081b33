/*
 * Opens the media-info dialog for one item with only its title and description, the same fields
 * the track-info listener sets when no info arrives, after removing the progress dialog and
 * clearing the task and pending item.
 */
package com.obneren.Mouh_Milano_2019;

final class Audio573533$18 implements Runnable
{

    final Audio573533 activity;
    final AudioItem item;

    Audio573533$18(Audio573533 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio573533.DIALOG_GETTING_MEDIA_INFO);
        activity.mTask = null;
        activity.mPendingItem = null;
        activity.mMediaInfoTitle = item.title;
        activity.mMediaInfoArtist = "";
        activity.mMediaInfoAlbum = "";
        activity.mMediaInfoYear = "";
        activity.mMediaInfoShoutcast = "";
        activity.mMediaInfoDescription = item.description;
        activity.mMediaInfoScrollY = 0;
        activity.mShowingMediaInfo = true;
        activity.showDialog(Audio573533.DIALOG_MEDIA_INFO);
    }
}
