/*
 * Passes the result of a media load for one item on to the Audio573534 it was built with.
 */
package com.obneren.Mouh_Milano_2019;

final class Audio573534$16 implements MediaLoader.LoadListener {
   final Audio573534 audio;
   final AudioItem item;

   Audio573534$16(Audio573534 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onLoaded(ListenerStats listenerStats) {
      this.audio.showTrackInfo(this.item, listenerStats);
   }

   @Override
   public final void onError(String html, int errorId) {
      // Only error ids -3 and -1 keep the returned html; any other id is ignored.
      if(errorId == -3 || errorId == -1) {
         this.audio.lastBadHtml = html;
      }

   }
}
