/*
 * Fallback runnable that shows the track-info dialog with only the item's title and description.
 * It clears every other field, as the listener does when it receives null info.
 */
package com.obneren.Mouh_Milano_2019;

final class Audio573538$18 implements Runnable {
    final Audio573538 owner;

    final AudioItem item;

    Audio573538$18(Audio573538 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // dialog 3: contacting, dialog 2: track info
        owner.removeDialog(3);
        owner.pendingTask = null; 
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
