package com.obneren.Mouh_Milano_2019;

final class TrackInfoCallback implements TrackInfoListener {

    final Audio573531 owner;
    final AudioItem item;

    TrackInfoCallback(Audio573531 audio573531, AudioItem item) {
        this.owner = audio573531;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.owner.removeDialog(3);
        this.owner.cancelStatsTasks();
        
        this.owner.trackTitle = item.title;
        
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if (result != null) {
            this.owner.trackArtist = result.artist;
            this.owner.trackAlbum = result.album;
            this.owner.trackYear = result.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackShoutcast = "";
        
        this.owner.trackDescription = item.description;
        
        // Fields are set before updateTrackInfo, and showingTrackInfo before refreshControls and
        // the dialog.
        this.owner.updateTrackInfo();
        
        this.owner.showingTrackInfo = true;
        this.owner.refreshControls();
        this.owner.showDialog(2);
    }
}
