package com.galrivio.abdulahaljuhani;

/**
 * The info step for a remote file. A file has no stream status, so the result is always
 * ShoutcastInfo.empty().
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

    public MetadataFetchTask(Listener listener) {
        super(listener);
    }

    /**
     * The uris are ignored and nothing is fetched.
     */
    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        return ShoutcastInfo.empty();
    }
}
