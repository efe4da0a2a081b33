/*
 * Applies fetched track info for one audio item: closes dialog 3, clears the pending task, fills
 * the activity's track fields from the TrackInfo or blanks them when it is null, resets scrolling
 * and shows dialog 2.
 */
package com.obneren.Mouh_Milano_2019;

final class Audio573539$17 implements TrackInfoListener {
	final AudioItem item;
	final Audio573539 activity;

	Audio573539$17(Audio573539 activity, AudioItem audioItem) {

		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackTitle = item.title;
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		}
		else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.infoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoItem = null;
		activity.showDialog(2);
	}
}
