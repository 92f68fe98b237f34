package com.galrivio.abdulahaljuhani;

import android.os.AsyncTask;

/**
 * Looks up a track's info off the main thread and hands it to the listener on the main thread.
 * A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {

    public interface Listener {
        void onTrackInfo(ShoutcastInfo info);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // Runs on the main thread, so the listener may update views directly.
        listener.onTrackInfo(info);
    }
}
