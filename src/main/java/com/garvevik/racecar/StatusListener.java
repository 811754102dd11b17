package com.garvevik.racecar;

/**
 * Told when the state of a cache entry changes.
 */
public interface StatusListener {
    /**
     * Called with the entry's key and the state the entry has changed to.
     */
    void onStatusChanged(String key, CacheItem.State state);
}
