package com.obneren.Mouh_Milano_2019;

/*
 * Shows the currently playing details once the track info has arrived.
 */
     final class AudioplayerActivity$17 implements TrackInfoListener
	{
		private final Audio573539 activity;
		private final AudioItem item;

		AudioplayerActivity$17(Audio573539 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			activity.removeDialog(3);
			activity.infoTask = null;
			activity.trackTitle = item.title;
			// A null info still shows the item, with artist, album and year set to empty strings.
			if(info != null) {
				activity.trackArtist = info.artist;
				activity.trackAlbum = info.album;
				activity.trackYear = info.year;
			} else {
				activity.trackArtist = "";
				activity.trackAlbum = "";
				activity.trackYear = "";
			}
			activity.trackShoutcast = "";
			activity.trackDescription = item.description;
			// Views are refreshed only after every field is assigned, so they show this item.
			activity.infoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.trackInfoItem = null;
			activity.showDialog(2);
		}
	}
