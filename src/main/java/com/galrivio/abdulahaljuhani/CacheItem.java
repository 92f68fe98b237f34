package com.galrivio.abdulahaljuhani;

import android.content.Context;

/**
 * One entry of an audio cache: the file a URL is downloaded to, whether it is kept there, its
 * cache or playback state and the playback position.
 */
public class CacheItem {

    /**
     * Each state carries the string resource of its status label. DOWNLOADING uses the shared
     * download status text, not a cache_state string.
     */
    public enum CacheState {
        NONE(R.string.cache_state_none),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        STOPPED(R.string.cache_state_stopped),
        STREAMING(R.string.cache_state_streaming),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused);

        private final int textId;

        CacheState(int textId) {
            this.textId = textId;
        }

        /** The label shown on a status line. */
        public String getDisplayText(Context context) {
            return context.getString(textId);
        }
    }

    /** The downloaded file is on disk and kept (pinned). */
    public boolean cached;
    /** Name of the file in the cache directory. */
    public String fileName;
    /**
     * A new item never starts with a null state.
     */
    public CacheState state = CacheState.NONE;
    /** Playback position in milliseconds; -1 means none. */
    public int progress = -1;
    /** Where the download was to be written while in progress. */
    public String tempPath;

    /**
     * A fresh item each call: not cached, no file name, state NONE and progress -1.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
