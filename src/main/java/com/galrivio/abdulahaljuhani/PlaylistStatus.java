package com.galrivio.abdulahaljuhani;

/**
 * What a playlist manager did last. The managers keep its name in their shared preferences
 * ("STATUS") and send it in their broadcasts' STATUS extra.
 */
public enum PlaylistStatus {
    /**
     * The name is stored in preferences and sent in broadcasts, so renaming a constant breaks
     * stored and in-flight values.
     */
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    /** The saved file is older than the maximum age asked for. */
    STALE,
    FRESH,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    SAVED,
    ERROR_SAVING
}
