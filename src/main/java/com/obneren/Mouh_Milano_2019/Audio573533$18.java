package com.obneren.Mouh_Milano_2019;

final class Audio573533$18 implements Runnable
{

    final Audio573533           this$0;
    final AudioItem         item;

     Audio573533$18(Audio573533 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.mTask = null;
        this$0.mPendingItem = null;
        // Same display path as a successful lookup, but with no track info: only the title and
        // description come from the item, and the other fields are cleared.
        this$0.mMediaInfoTitle = item.title;
        this$0.mMediaInfoArtist = "";
        this$0.mMediaInfoAlbum = "";
        this$0.mMediaInfoYear = "";
        this$0.mMediaInfoShoutcast = "";
        this$0.mMediaInfoDescription = item.description;
        this$0.mMediaInfoScrollY = 0;
        this$0.mShowingMediaInfo = true;
        this$0.showDialog(2);
    }
}
