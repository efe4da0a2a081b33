/*
 * Receives a finished track-info lookup for one AudioItem, closes dialog 3, clears the owner's
 * pending task and item, fills the owner's track fields from the item and result, and then shows
 * dialog 2.
 */
package com.obneren.Mouh_Milano_2019;

final class TrackInfoCallback implements TrackInfoListener {

    final Audio573539 owner;
    final AudioItem item;

    TrackInfoCallback(Audio573539 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        
        this.owner.trackTitle = item.title;
        
        // A null result leaves artist, album and year empty, so dialog 2 shows only the item's
        // title and description.
        if (result != null) {
            this.owner.trackArtist = result.artist;
            this.owner.trackAlbum = result.album;
            this.owner.trackYear = result.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        // Cleared on every call, whether or not a result arrived.
        this.owner.trackShoutcast = "";
        
        this.owner.trackDescription = item.description;
        
        // Reset so dialog 2 opens scrolled to the top instead of at the previous track's offset.
        this.owner.infoScrollY = 0;
        
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoItem = null;
        this.owner.showDialog(2);
    }
}
