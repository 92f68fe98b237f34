package com.galrivio.abdulahaljuhani;

/**
 * Receives a track's tags, or null when there are none.
 */
public interface TrackInfoListener {
    /**
     * Implementations must handle a null argument.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
