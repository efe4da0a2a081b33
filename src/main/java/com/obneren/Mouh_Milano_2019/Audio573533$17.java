package com.obneren.Mouh_Milano_2019;

final class Audio573533$17 implements TrackInfoListener
{
    final Audio573533           this$0;
    final AudioItem         item;

     Audio573533$17(Audio573533 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first and dialog 2 is shown last, so dialog 2 opens with all the
        // fields already filled.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = item.title;

        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        }
        else
        {
            // A null result gives empty strings rather than leaving values from a previous track.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfoState();
        this$0.showDialog(2);
    }
}
