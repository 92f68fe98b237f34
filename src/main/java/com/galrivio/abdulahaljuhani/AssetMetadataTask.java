package com.galrivio.abdulahaljuhani;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * The info step for a bundled track. A file has no stream status, so the result is always
 * ShoutcastInfo.empty(); the task closes the descriptor it was given.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... files) {
        try {
            // execute must be given a descriptor, or files[0] throws. A failed close is ignored
            // because the result doesn't depend on it.
            files[0].close();
        } catch (IOException ignored) {
        }
        return ShoutcastInfo.empty();
    }
}
