package com.obneren.Mouh_Milano_2019;

/*
 * Passes the result of loading an item back to the activity.
 */
     final class AudioplayerActivity$16 implements MediaLoader.LoadListener
	{
		private final AudioplayerActivity activity;
		private final AudioItem item;

		AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onLoaded(ListenerStats stats)
		{
			activity.onTrackLoaded(item, stats);
		}

		/**
		 * Other status codes leave errorMessage unchanged, and this listener reports nothing else
		 * to the activity.
		 */
		@Override
		public final void onError(String message, int status)
		{
			// Only these two status codes keep the message
			if(status == -3 || status == -1) {
				activity.errorMessage = message;
			}
		}
	}
