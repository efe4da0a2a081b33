/*
 * Turns a track-info result for one item into the Audio573534 track-info fields, then shows dialog
 * 2 in place of dialog 3.
 */
package com.obneren.Mouh_Milano_2019;

final class Audio573534$17 implements TrackInfoListener {
   final Audio573534 audio;
   final AudioItem item;

   Audio573534$17(Audio573534 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Clears the metadata task and pending item so a later request can start afresh.
      this.audio.removeDialog(3);
      this.audio.metadataTask = null;
      this.audio.trackInfoTitle = this.item.title;
      // A null result leaves artist, album and year as empty strings rather than null; title and
      // description always come from the item.
      if(trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.pendingItem = null;
      this.audio.showDialog(2);
   }
}
