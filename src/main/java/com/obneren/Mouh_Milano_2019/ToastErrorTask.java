package com.obneren.Mouh_Milano_2019;

import android.widget.Toast;

final class ToastErrorTask implements Runnable {
    final Audio573539 owner;

    ToastErrorTask(Audio573539 audio573531) {
        this.owner = audio573531;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
