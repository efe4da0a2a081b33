/*
 * Removes dialog 3 and shows a long toast, passing audio as the toast's context.
 */
package com.obneren.Mouh_Milano_2019;

import android.widget.Toast;

final class Audio573534$19 implements Runnable {
   final Audio573534 audio;

   Audio573534$19(Audio573534 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
