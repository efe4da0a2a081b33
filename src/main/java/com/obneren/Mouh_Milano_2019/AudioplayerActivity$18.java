package com.obneren.Mouh_Milano_2019;

/*
 * Shows the currently playing details without track info.
 */
     final class AudioplayerActivity$18 implements Runnable
	{
		private final AudioplayerActivity activity;
		private final AudioItem item;

		AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// Same steps as the track-info callback, except that artist, album and genre are
			// always empty here.
			activity.removeDialog(3);
			activity.clearTrackInfo();
			activity.showCurrentlyPlayingSection();
			activity.itemTitle = item.title;
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
			activity.trackNote = "";
			activity.itemIcon = item.icon;
			activity.updateCurrentlyPlayingViewsInRunnableAndShowDialog();
			activity.showDetails = true;
			activity.showDialog(2);
		}
	}
