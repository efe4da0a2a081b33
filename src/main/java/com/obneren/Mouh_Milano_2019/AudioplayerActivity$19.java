package com.obneren.Mouh_Milano_2019;

import android.widget.Toast;

/*
 * Reports that the track info could not be fetched.
 */
     final class AudioplayerActivity$19 implements Runnable
	{
		private final Audio573539 activity;

		AudioplayerActivity$19(Audio573539 activity)
		{
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			// Dialog 3 is removed first, as on the success paths, before the toast is shown.
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
