package com.obneren.Mouh_Milano_2019;

// Referenced classes of package com.obneren.Mouh_Milano_2019:
//            MediaLoader, Audio573536, AudioItem, ListenerStats

final class Audio573536$16
    implements MediaLoader.LoadListener
{

    /**
     * Load listener tied to one item, captured at construction.
     */
    Audio573536$16(Audio573536 audio573536, AudioItem audioitem)
    {
        activity = audio573536;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ListenerStats liststats)
    {
        // Stats are applied to the captured item, not to whatever item is current when loading
        // ends.
        activity.showTrackInfo(item, liststats);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message; every other error code is ignored.
        if (i == -3 || i == -1)
            activity.lastBad7Html = s;
    }

    final Audio573536 activity;
    final AudioItem item;
}
