package com.obneren.Mouh_Milano_2019;

/**
 * Fills the fields read for dialog 2 with only title and description. Unlike TrackInfoCallback, it
 * calls useTrackInfo before setting the fields.
 */
final class ShowTrackInfoTask implements Runnable {

    final Audio573535 audio;
    final AudioItem item;

    ShowTrackInfoTask(final Audio573535 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.useTrackInfoShoutcast();
        audio.useTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.logTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
