package com.obneren.Mouh_Milano_2019;

/**
 * This leaves the same fields as a null trackInfo in Audio573534$17, but it clears pendingItem
 * before the fields are set.
 */
final class Audio573534$18 implements Runnable {
   final Audio573534 audio;
   final AudioItem item;

   Audio573534$18(Audio573534 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.metadataTask = null;
      this.audio.pendingItem = null;
      this.audio.trackInfoTitle = this.item.title;
      // These are cleared so values from an earlier track are not shown.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
