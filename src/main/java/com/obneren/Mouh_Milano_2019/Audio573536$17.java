package com.obneren.Mouh_Milano_2019;

// Referenced classes of package com.obneren.Mouh_Milano_2019:
//            TrackInfoListener, Audio573536, AudioItem, TrackInfo

final class Audio573536$17
    implements TrackInfoListener
{

    Audio573536$17(Audio573536 audio573536, AudioItem audioitem)
    {
        activity = audio573536;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Clears dialog 3 and resets the track fields before filling them from the captured item
        // and showing dialog 2.
        activity.removeDialog(3);
        Audio573536.resetTrackInfo(activity);
        activity.trackTitle = item.title;
        // A null trackinfo gives empty strings, not nulls, for artist, album and year.
        if(trackinfo != null)
        {
            activity.artist = trackinfo.artist;
            activity.album = trackinfo.album;
            activity.year = trackinfo.year;
        } else
        {
            activity.artist = "";
            activity.album = "";
            activity.year = "";
        }
        activity.comment = "";
        activity.path = item.path;
        Audio573536.showTrackInfo(activity);
        activity.showInfo = true;
        // Prepared after the fields are filled and just before the dialog is shown.
        Audio573536.prepareTrackDialog(activity);
        activity.showDialog(2);
    }

    final Audio573536 activity;
    final AudioItem item;
}
