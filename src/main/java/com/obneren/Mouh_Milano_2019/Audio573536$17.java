/*
 * Handles a track-info result: it closes dialog 3, clears infoTask and gettingTrackInfoItem,
 * copies the title and description from the item, and fills artist, album and year from the
 * result. It then opens dialog 2 with the scroll reset to the top.
 */
package com.obneren.Mouh_Milano_2019;

final class Audio573536$17
    implements TrackInfoListener
{

    Audio573536$17(Audio573536 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year strings.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.gettingTrackInfoItem = null;
        activity.showDialog(2);
    }

    final Audio573536 activity;
    final AudioItem item;
}
