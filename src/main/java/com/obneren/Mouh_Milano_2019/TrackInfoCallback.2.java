package com.obneren.Mouh_Milano_2019;

final class TrackInfoCallback implements TrackInfoListener {

    final Audio573535 audio;
    final AudioItem item;

    TrackInfoCallback(final Audio573535 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);

        audio.useTrackInfoShoutcast();
        audio.trackInfoTitle = item.title;

        // A null trackInfo leaves artist, album and year as empty strings, not null.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        audio.logTrackInfo();

        // Set before showDialog(2) is called.
        audio.showingTrackInfo = true;

        audio.useTrackInfo();
        audio.showDialog(2);
    }
}
