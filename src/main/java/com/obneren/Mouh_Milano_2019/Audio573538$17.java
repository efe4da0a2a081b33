/*
 * Track-info listener that clears the owner's pending task and pending item, copies the item's
 * title and description and any artist, album and year into owner fields, then opens the
 * track-info dialog.
 */
package com.obneren.Mouh_Milano_2019;

final class Audio573538$17 implements TrackInfoListener {
    final Audio573538 owner;

    final AudioItem item;

    Audio573538$17(Audio573538 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        // dialog 3: contacting, dialog 2: track info
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        // A null info leaves artist, album and year as empty strings. The Shoutcast field is
        // always cleared, and the scroll position resets to the top.
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }

}
