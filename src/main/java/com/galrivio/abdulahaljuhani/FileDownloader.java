/*
 * Downloads one URI per queued intent to a file on a worker thread, reporting DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the start intent's
 * extras plus the source URI. onHandleIntent reads the request and calls downloadFile, which holds
 * a Wi-Fi lock while HttpDownloader runs with a ProgressCallback. Cancellation comes from the main
 * thread, through a CANCEL intent in onStartCommand or through onDestroy. It sets volatile flags
 * that the callback and onHandleIntent read on the worker thread.
 */
package com.galrivio.abdulahaljuhani;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Written by the worker thread in onHandleIntent and read by onStartCommand on the main thread
     * to match cancel requests, hence volatile.
     */
    private volatile String currentUri;
    private volatile long currentTimestamp;
    private volatile boolean cancelled;
    /**
     * Callback of the transfer in progress; the cancel paths set its own cancelled flag so the
     * running download sees it.
     */
    volatile ProgressCallback downloadCallback;
    LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file written, or the existing file when overwrite is false. Returns null when
     * either argument is null or the transfer throws IOException, and in that case an ERROR
     * broadcast has already gone out.
     */
    private File downloadFile(String uri, String dest, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent baseIntent) {
        File ret = null;

        if (uri != null && dest != null) {
            File destFile = new File(dest);
            // A directory destination gets a file name guessed from the URI; if none can be
            // guessed, IllegalArgumentException is thrown rather than an ERROR broadcast.
            if (destFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(uri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                } else {
                    destFile = new File(destFile, fileName);
                }
            }

            // Without overwrite an existing file is returned as is and nothing is fetched, so the
            // caller still reports it as DOWNLOADED.
            if (overwrite || !destFile.exists()) {
                WifiManager.WifiLock wifiLock = null;
                try {
                    // keep Wi-Fi awake while the download runs
                    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in the finally block frees
                        // the lock however many times it was acquired; if acquire is unsupported
                        // the download goes ahead without the lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String absPath = destFile.getAbsolutePath();
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.galrivio.abdulahaljuhani.FileDownloader.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Base extras go in first so the URI and path put after them win over any
                    // same-named keys.
                    if (baseIntent != null) {
                        downloadingIntent.putExtras(baseIntent.getExtras());
                    }
                    downloadingIntent.putExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.galrivio.abdulahaljuhani.extra.TO_PATH", absPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);

                    // Stored in the field before the transfer starts so a cancel from another
                    // thread can reach this callback.
                    downloadCallback = new ProgressCallback(uri, new Intent(baseIntent));
                    HttpDownloader.download(uri, destFile, acceptHeader, unacceptableMimeTypes, downloadCallback);
                    ret = destFile;

                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(uri, e.getMessage(), baseIntent);
                } finally {
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                ret = destFile;
            }
        }

        return ret;
    }

    private void broadcastCancelled(String uri, Intent baseIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.galrivio.abdulahaljuhani.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) {
            cancelledIntent.putExtras(baseIntent.getExtras());
        }
        cancelledIntent.putExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI", uri);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String uri, String err, Intent baseIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.galrivio.abdulahaljuhani.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) {
            errorIntent.putExtras(baseIntent.getExtras());
        }
        errorIntent.putExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI", uri);
        errorIntent.putExtra("com.galrivio.abdulahaljuhani.extra.ERROR_MESSAGE", err);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags are raised before super.onDestroy so a transfer still running on the worker thread
        // sees cancellation through its callback's return value.
        cancelled = true;
        if (downloadCallback != null) {
            downloadCallback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        currentUri = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI");
        currentTimestamp = intent.getLongExtra("com.galrivio.abdulahaljuhani.extra.TIMESTAMP", 0);
        String dest = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.galrivio.abdulahaljuhani.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, and a missing timestamp reads as 0, which onStartCommand
        // treats as matching any cancel request.
        boolean overwrite = intent.getBooleanExtra("com.galrivio.abdulahaljuhani.extra.OVERWRITE", true);

        // Both the source URI and the destination are required; otherwise only an ERROR broadcast
        // is sent.
        if (currentUri == null || dest == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File destFile = downloadFile(currentUri, dest, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked before success, so a download stopped midway reports
            // CANCELLED even though downloadFile may have returned a file.
            if (cancelled) {
                broadcastCancelled(currentUri, intent);
            } else if (destFile != null) {
                String uri = currentUri;
                String absPath = destFile.getAbsolutePath();
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.galrivio.abdulahaljuhani.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloadedIntent.putExtras(intent.getExtras());
                }
                downloadedIntent.putExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI", uri);
                downloadedIntent.putExtra("com.galrivio.abdulahaljuhani.extra.TO_PATH", absPath);
                localBroadcastManager.sendBroadcast(downloadedIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy, so a CANCEL here can reach the
        // current download instead of waiting in the queue.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.galrivio.abdulahaljuhani.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.galrivio.abdulahaljuhani.extra.TIMESTAMP", 0);
                boolean tsOk = true;
                // A cancel older than the current download is ignored: with currentTimestamp 2000,
                // a cancel stamped 1500 fails this check, while one stamped 0 or 2500 passes.
                if (timestamp != 0 && currentTimestamp != 0 && timestamp < currentTimestamp) {
                    tsOk = false;
                }

                // A null URI cancels whatever is running; otherwise the URI must be non-empty and
                // equal the current one.
                if (uri == null || (uri.length() > 0 && uri.equals(currentUri) && tsOk)) {
                    cancelled = true;
                    if (downloadCallback != null) {
                        downloadCallback.cancelled = true;
                    }
                    broadcastCancelled(currentUri, intent);
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Forwards HttpDownloader progress as PROGRESS broadcasts tagged with the source URI and the
     * start intent's extras.
     */
    final class ProgressCallback implements HttpDownloader.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent extras;
        volatile boolean cancelled;

        ProgressCallback(String fromUri, Intent extras) {
            this.fromUri = fromUri;
            this.extras = extras;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getProgressInterval() {
            // Five percent of the total with a floor of 2 MiB: a total of 100,000,000 gives
            // 5,000,000, while 10,000,000 gives 500,000 and so 2,097,152; an unset total of 0 also
            // gives 2,097,152.
            return Math.max((int) ((double) totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.galrivio.abdulahaljuhani.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (extras != null) {
                    progressIntent.putExtras(extras.getExtras());
                }
                progressIntent.putExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.galrivio.abdulahaljuhani.extra.PROGRESS_BYTES", progressBytes);
                progressIntent.putExtra("com.galrivio.abdulahaljuhani.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.localBroadcastManager.sendBroadcast(progressIntent);
            }
            // Returns the cancel flag so HttpDownloader can see a cancel requested from another
            // thread.
            return cancelled;
        }

    }
}
