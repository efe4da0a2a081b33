/*
 * Closes dialog 3 on the activity and shows the unable_to_get_track_info string as a long toast.
 */
package com.obneren.Mouh_Milano_2019;

import android.widget.Toast;

final class Audio573536$19
    implements Runnable
{

    Audio573536$19(Audio573536 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio573536 activity;
}
