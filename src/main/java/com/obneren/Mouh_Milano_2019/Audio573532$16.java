/*
 * Passes a MediaLoader result to the activity: a successful load shows media info for the captured
 * item, codes -3 and -1 record the failing uri in mLastBad, and other error codes are ignored.
 */
package com.obneren.Mouh_Milano_2019;

final class Audio573532$16 implements MediaLoader.LoadListener {
    final Audio573533 activity;
    final AudioItem item;

    Audio573532$16(Audio573533 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(ListenerStats listenerStats) {
        this.activity.showMediaInfo(this.item, listenerStats);
    }

    @Override
    public final void onError(String uri, int code) {
        if (code == -3 || code == -1) {
            this.activity.mLastBad = uri;
        }
    }
}
