package com.galrivio.abdulahaljuhani;

/**
 * How an episode plays by default: streamed from its URL, or downloaded into the cache first and
 * played from there. The names are the entry values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    /**
     * The names must match the preference's entry values, so rename both together.
     */
    STREAM,
    DOWNLOAD
}
