package com.obneren.Mouh_Milano_2019;

final class Audio573533$16 implements MediaLoader.LoadListener
{
    final Audio573533             this$0;
    final AudioItem item;

     Audio573533$16(Audio573533  audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ListenerStats listenerstats)
    {
        this$0.showMediaInfo(item, listenerstats);
    }

    @Override
    public final void onError(String s, int i)
    {
        // The error text is kept only for codes -3 and -1. Any other code is ignored.
        if (i == -3 || i == -1)
        {
            this$0.mLastBad = s;
        }
    }
}
