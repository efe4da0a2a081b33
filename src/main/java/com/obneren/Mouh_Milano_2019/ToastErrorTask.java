/*
 * Runs on the owning activity to close dialog 3 and show a long toast saying track information
 * could not be obtained.
 */
package com.obneren.Mouh_Milano_2019;

import android.widget.Toast;

final class ToastErrorTask implements Runnable {
    final Audio573539 owner;

    ToastErrorTask(Audio573539 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
