package com.obneren.Mouh_Milano_2019;

final class Audio573539$16 implements MediaLoader.LoadListener {
	final AudioItem item;
	final Audio573539 activity;

	Audio573539$16(Audio573539 activity, AudioItem audioItem) {

		this.activity = activity;
		this.item = audioItem;
	}

	/**
	 * Hands the loaded metadata to the owner for the item captured at construction.
	 */
	@Override
	public final void onLoaded(ListenerStats metadata) {

		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int responseCode) {

		// The address is kept only for response codes -3 and -1. Other codes leave lastBadHtml
		// unchanged.
		if (responseCode == -3 || responseCode == -1) {
			activity.lastBadHtml = html;
		}
	}
}
