/*
 * Removes dialog 3 from audio and shows a long toast saying the track info could not be obtained.
 */
package com.obneren.Mouh_Milano_2019;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio573539 audio;

    TrackInfoErrorTask(final Audio573539 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
