package com.obneren.Mouh_Milano_2019;

final class ShowTrackInfoTask implements Runnable {
    final Audio573531 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio573531 audio573531, AudioItem item) {
        this.owner = audio573531;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as TrackInfoCallback without lookup data. Only title and description come
        // from the item, and controls refresh before showingTrackInfo is set.
        this.owner.removeDialog(3);
        this.owner.cancelStatsTasks();
        this.owner.refreshControls();
        
        this.owner.trackTitle = item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        
        this.owner.trackDescription = item.description;
        
        this.owner.updateTrackInfo();
        
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
