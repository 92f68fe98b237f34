/*
 * Turns ShoutcastReader's callbacks into the task's one result: the blocking read runs in the
 * background and the parsed info, or the shared empty one, is what onPostExecute hands the
 * listener.
 */
package com.galrivio.abdulahaljuhani;

/**
 * Reads a live stream's status from its server; ShoutcastInfo.empty() when the server has none.
 */
public class StreamResolveTask extends TrackInfoTask<String> {

    public StreamResolveTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streamUrls) {
        // An array lets the anonymous listener set the result; it stays empty() unless onInfo ran.
        final ShoutcastInfo[] found = {ShoutcastInfo.empty()};
        new ShoutcastReader(new ShoutcastReader.Listener() {
            @Override
            public void onInfo(ShoutcastInfo info) {
                found[0] = info;
            }

            @Override
            public void onRawData(String rawData, int resultCode) {
            }
        }).read(streamUrls[0]);
        // read has returned by now, so any onInfo call has already happened on this thread.
        return found[0];
    }
}
