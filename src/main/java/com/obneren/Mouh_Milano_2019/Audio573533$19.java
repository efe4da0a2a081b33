package com.obneren.Mouh_Milano_2019;

import android.widget.Toast;

final class Audio573533$19 implements Runnable
{
    final Audio573533 activity;
    Audio573533$19(Audio573533 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio573533.DIALOG_GETTING_MEDIA_INFO);
        // The dialog is removed before the failure message is shown.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
