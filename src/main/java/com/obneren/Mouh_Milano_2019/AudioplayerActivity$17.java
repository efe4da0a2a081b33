package com.obneren.Mouh_Milano_2019;

/*
 * Shows the currently playing details once the track info has arrived.
 */
     final class AudioplayerActivity$17 implements TrackInfoListener
	{
		private final AudioplayerActivity activity;
		private final AudioItem item;

		AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			activity.removeDialog(3);
			activity.clearTrackInfo();
			activity.itemTitle = item.title;
			// A null info still shows the item, with artist, album and genre set to empty strings.
			if(info != null) {
				activity.trackArtist = info.artist;
				activity.trackAlbum = info.album;
				activity.trackGenre = info.genre;
			} else {
				activity.trackArtist = "";
				activity.trackAlbum = "";
				activity.trackGenre = "";
			}
			activity.trackNote = "";
			activity.itemIcon = item.icon;
			// Views are refreshed only after every field is assigned, so they show this item.
			activity.updateCurrentlyPlayingViewsInRunnableAndShowDialog();
			activity.showDetails = true;
			activity.showCurrentlyPlayingSection();
			activity.showDialog(2);
		}
	}
