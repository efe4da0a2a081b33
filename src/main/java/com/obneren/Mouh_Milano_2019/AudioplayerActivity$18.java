package com.obneren.Mouh_Milano_2019;

/*
 * Shows the currently playing details without track info.
 */
     final class AudioplayerActivity$18 implements Runnable
	{
		private final Audio573539 activity;
		private final AudioItem item;

		AudioplayerActivity$18(Audio573539 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// Same steps as the track-info callback, except that artist, album and year are
			// always empty here.
			activity.removeDialog(3);
			activity.infoTask = null;
			activity.trackInfoItem = null;
			activity.trackTitle = item.title;
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
			activity.trackShoutcast = "";
			activity.trackDescription = item.description;
			activity.infoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}
