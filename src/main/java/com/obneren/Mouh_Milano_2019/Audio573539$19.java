package com.obneren.Mouh_Milano_2019;

import android.widget.Toast;

final class Audio573539$19 implements Runnable {
	final /* synthetic */ Audio573539 this$0;

	Audio573539$19(Audio573539 audio573539) {

		this.this$0 = audio573539;
	}

	@Override
	public final void run() {

		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
