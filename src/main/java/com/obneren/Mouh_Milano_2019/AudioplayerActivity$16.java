package com.obneren.Mouh_Milano_2019;

/*
 * Passes the result of loading an item back to the activity.
 */
     final class AudioplayerActivity$16 implements MediaLoader.LoadListener
	{
		private final Audio573539 activity;
		private final AudioItem item;

		AudioplayerActivity$16(Audio573539 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onLoaded(ListenerStats stats)
		{
			activity.showTrackInfo(item, stats);
		}

		/**
		 * Other status codes leave lastBadHtml unchanged, and this listener reports nothing else
		 * to the activity.
		 */
		@Override
		public final void onError(String message, int status)
		{
			// Only these two status codes keep the message
			if(status == -3 || status == -1) {
				activity.lastBadHtml = message;
			}
		}
	}
