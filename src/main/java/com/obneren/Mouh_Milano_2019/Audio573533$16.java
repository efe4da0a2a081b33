/*
 * Forwards the result of a media load for one item to the activity: success shows its media info
 * with the load statistics.
 */
package com.obneren.Mouh_Milano_2019;

final class Audio573533$16 implements MediaLoader.LoadListener
{
    final Audio573533 activity;
    final AudioItem item;

    Audio573533$16(Audio573533 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ListenerStats stats)
    {
        activity.showMediaInfo(item, stats);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only codes -3 and -1 record the URI in mLastBad; other codes are ignored.
        if (code == -3 || code == -1)
        {
            activity.mLastBad = uri;
        }
    }
}
