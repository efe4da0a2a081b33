/*
 * Callback with an item's key and its new CacheItem state.
 */
package com.obneren.Mouh_Milano_2019;

/**
 * Told when the cache state of an item changes.
 */
public interface StatusListener {
    void onStateChange(String key, CacheItem.CacheState state);
}
