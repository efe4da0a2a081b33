/*
 * Load listener tied to one activity and one track: on success it shows that track's info with the
 * returned stats, and on error code -3 or -1 it stores the URI in lastBadHtml.
 */
package com.obneren.Mouh_Milano_2019;

final class Audio573536$16
    implements MediaLoader.LoadListener
{

    Audio573536$16(Audio573536 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ListenerStats stats)
    {
        activity.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Any other error code is ignored.
        if (code == -3 || code == -1)
            activity.lastBadHtml = uri;
    }

    final Audio573536 activity;
    final AudioItem item;
}
