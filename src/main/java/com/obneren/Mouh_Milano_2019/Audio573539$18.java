/*
 * Shows the item's info dialog without fetched data: closes dialog 3, keeps only the item's title
 * and description, blanks artist, album, year and shoutcast, resets scrolling and shows dialog 2.
 */
package com.obneren.Mouh_Milano_2019;

final class Audio573539$18 implements Runnable {
	final AudioItem item;
	final Audio573539 activity;

	Audio573539$18(Audio573539 activity, AudioItem audioItem) {

		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {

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
