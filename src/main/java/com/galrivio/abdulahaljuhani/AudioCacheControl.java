package com.galrivio.abdulahaljuhani;

/**
 * What a screen asks an audio cache about a URL.
 */
public interface AudioCacheControl {
    /** The stored playback position, or -1 when there is none. */
    int getProgress(String key);

    /** The entry's state; NONE when there is no entry. */
    CacheItem.CacheState getState(String key);
}
