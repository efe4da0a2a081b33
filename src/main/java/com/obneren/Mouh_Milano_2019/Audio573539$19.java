/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.obneren.Mouh_Milano_2019;

import android.widget.Toast;

final class Audio573539$19 implements Runnable {
	final Audio573539 activity;

	Audio573539$19(Audio573539 activity) {

		this.activity = activity;
	}

	@Override
	public final void run() {

		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
