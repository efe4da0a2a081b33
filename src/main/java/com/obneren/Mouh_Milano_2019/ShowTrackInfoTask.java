package com.obneren.Mouh_Milano_2019;

final class ShowTrackInfoTask implements Runnable {
    final Audio573539 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio573539 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fills the fields read for dialog 2 with only title and description, and clears the
        // pending item before setting the fields.
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.trackInfoItem = null;
        
        this.owner.trackTitle = item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        
        this.owner.trackDescription = item.description;
        
        this.owner.infoScrollY = 0;
        
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
