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
        this$0.clearTrackInfo();
        this$0.resetTrackInfoState();
        // Same display path as a successful lookup, but with no track info: only the title and
        // description come from the item, and the other fields are cleared.
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
