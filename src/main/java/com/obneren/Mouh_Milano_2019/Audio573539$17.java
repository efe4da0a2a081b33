package com.obneren.Mouh_Milano_2019;

final class Audio573539$17 implements TrackInfoListener {
	final /* synthetic */ AudioItem item;
	final /* synthetic */ Audio573539 this$0;

	Audio573539$17(Audio573539 audio573539, AudioItem audioItem) {

		this.this$0 = audio573539;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.trackTitle = item.title;
		if (trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		}
		else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.infoScrollY = 0;
		this$0.showingTrackInfo = true;
		// All track fields are set before the dialog is prepared and shown, so it reads this
		// item's values.
		this$0.trackInfoItem = null;
		this$0.showDialog(2);
	}
}
