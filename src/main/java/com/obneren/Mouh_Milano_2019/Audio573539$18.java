package com.obneren.Mouh_Milano_2019;

final class Audio573539$18 implements Runnable {
	final /* synthetic */ AudioItem item;
	final /* synthetic */ Audio573539 this$0;

	Audio573539$18(Audio573539 audio573539, AudioItem audioItem) {

		this.this$0 = audio573539;
		this.item = audioItem;
	}

	/**
	 * Fallback shown when no track info is available: it offers only the item's title and
	 * description, with all other fields empty.
	 */
	@Override
	public final void run() {

		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.trackInfoItem = null;
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.infoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
