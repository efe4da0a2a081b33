/*
 * Failure runnable that closes the contacting dialog and shows a long toast saying that track info
 * could not be obtained.
 */
package com.obneren.Mouh_Milano_2019;

import android.widget.Toast;

final class Audio573538$19 implements Runnable {
    final Audio573538 owner;

    Audio573538$19(Audio573538 owner) {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // dialog 3: contacting
        owner.removeDialog(3);
	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
