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
        this$0.mTask = null;
        this$0.mMediaInfoTitle = item.title;

        if (trackinfo != null)
        {
            this$0.mMediaInfoArtist = trackinfo.artist;
            this$0.mMediaInfoAlbum = trackinfo.album;
            this$0.mMediaInfoYear = trackinfo.year;
        }
        else
        {
            // A null result gives empty strings rather than leaving values from a previous track.
            this$0.mMediaInfoArtist = "";
            this$0.mMediaInfoAlbum = "";
            this$0.mMediaInfoYear = "";
        }

        this$0.mMediaInfoShoutcast = "";
        this$0.mMediaInfoDescription = item.description;
        this$0.mMediaInfoScrollY = 0;
        this$0.mShowingMediaInfo = true;
        this$0.mPendingItem = null;
        this$0.showDialog(2);
    }
}
