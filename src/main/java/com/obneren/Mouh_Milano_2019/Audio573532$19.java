/*
 * Failure path for a track-info request: it closes the progress dialog and shows a long toast with
 * the unable_to_get_track_info message.
 */
package com.obneren.Mouh_Milano_2019;

import android.widget.Toast;

final class Audio573532$19 implements Runnable {
    final Audio573533 activity;

    Audio573532$19(Audio573533 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio573533.DIALOG_GETTING_MEDIA_INFO);
        // No activity fields are changed on this path.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
