package com.obneren.Mouh_Milano_2019;

import android.widget.Toast;

final class Audio573533$19 implements Runnable
{
    final Audio573533   this$0;
     Audio573533$19(Audio573533 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the failure message is shown.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
