/*
 * Forwards one AudioItem's media load result to its Audio573539: success shows the item's track
 * info with the listener stats, and an error code of -1 or -3 records the URL in lastBadHtml.
 */
package com.obneren.Mouh_Milano_2019;

final class ItemLoadListener implements MediaLoader.LoadListener {

    final Audio573539 audio;
    final AudioItem item;

    ItemLoadListener(final Audio573539 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ListenerStats stats) {
        audio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String url, int responseCode) {
        // Any other response code is ignored and leaves lastBadHtml unchanged.
        if (responseCode == -3 || responseCode == -1) {
            audio.lastBadHtml = url;
        }
    }
}
