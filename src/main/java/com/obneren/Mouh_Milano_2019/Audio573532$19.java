package com.obneren.Mouh_Milano_2019;

import android.widget.Toast;

final class Audio573532$19 implements Runnable {
    final Audio573533 activity;

    Audio573532$19(Audio573533 audio573532) {
        this.activity = audio573532;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. No activity fields are changed on this path.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
