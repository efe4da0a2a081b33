package com.obneren.Mouh_Milano_2019;

// Referenced classes of package com.obneren.Mouh_Milano_2019:
//            Audio573536, AudioItem

final class Audio573536$18
    implements Runnable
{

    Audio573536$18(Audio573536 audio573536, AudioItem audioitem)
    {
        activity = audio573536;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the track dialog with only title and path. Here prepareTrackDialog runs before the
        // fields are filled.
        activity.removeDialog(3);
        Audio573536.resetTrackInfo(activity);
        Audio573536.prepareTrackDialog(activity);
        activity.trackTitle = item.title;
        activity.artist = "";
        activity.album = "";
        activity.year = "";
        activity.comment = "";
        activity.path = item.path;
        Audio573536.showTrackInfo(activity);
        activity.showInfo = true;
        activity.showDialog(2);
    }

    final Audio573536 activity;
    final AudioItem item;
}
