package com.galrivio.abdulahaljuhani;

/**
 * Told about every change of an audio cache entry's state.
 */
public interface StatusCallback {
    /**
     * The key names the cache entry; newState is the state it has just entered.
     */
    void onStatusChanged(String key, CacheItem.CacheState newState);
}
