/*
 * Load listener for one AudioItem: on success it passes the item and stats to owner.showTrackInfo;
 * on error it keeps the HTML in owner.lastHtml, but only for codes -3 and -1.
 */
package com.obneren.Mouh_Milano_2019;

final class Audio573538$16 implements MediaLoader.LoadListener {
    final Audio573538 owner;

    final AudioItem item;

    Audio573538$16(Audio573538 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(ListenerStats stats) {
        owner.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String html, int id)
    {
        if (id == -3 || id == -1)
            owner.lastHtml = html;
    }

}
