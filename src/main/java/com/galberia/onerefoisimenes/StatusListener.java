package com.galberia.onerefoisimenes;

/**
 * Hears each state set on an item of an {@link AudioCacheMap}.
 */
public interface StatusListener {

    /**
     * Called with the item's key and the state just set on it.
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
