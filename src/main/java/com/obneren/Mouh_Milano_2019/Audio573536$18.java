package com.obneren.Mouh_Milano_2019;

final class Audio573536$18
    implements Runnable
{

    Audio573536$18(Audio573536 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the track dialog with only title and description. Here the pending item is cleared
        // before the fields are filled.
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.gettingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio573536 activity;
    final AudioItem item;
}
