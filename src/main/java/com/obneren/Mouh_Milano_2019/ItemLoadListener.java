package com.obneren.Mouh_Milano_2019;

final class ItemLoadListener implements ListenerStatsFetcher.LoadListener {
    
    final Audio573531 owner;
    final AudioItem item;

    ItemLoadListener(Audio573531 audio573531, AudioItem item) {
        this.owner = audio573531;
        this.item = item;
    }

    @Override
    public final void onLoaded(ListenerStats stats) {
        this.owner.showListenerStats(this.item, stats);
    }

    @Override
    public final void onError(String code_string, int code) {
        // Only codes -3 and -1 store the message on the owner, and every other error code is
        // ignored.
        if (code == -3 || code == -1) {
            this.owner.errorMessage = code_string;
        }
    }
}
