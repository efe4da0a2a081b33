package com.obneren.Mouh_Milano_2019;

final class Audio573539$16 implements StreamMetadataLoader.LoadListener {
	final /* synthetic */ AudioItem item;
	final /* synthetic */ Audio573539 this$0;

	Audio573539$16(Audio573539 audio573539, AudioItem audioItem) {

		this.this$0 = audio573539;
		this.item = audioItem;
	}

	/**
	 * Hands the loaded metadata to the owner for the item captured at construction.
	 */
	@Override
	public final void onMetadataLoaded(StreamMetadata metadata) {

		this$0.loadMediaItemMetadata(item, metadata);
	}

	@Override
	public final void onResponse(String html, int responseCode) {

		// The page text is kept only for response codes -3 and -1. Other codes leave lastBadHtml
		// unchanged.
		if (responseCode == -3 || responseCode == -1) {
			this$0.lastBadHtml = html;
		}
	}
}
