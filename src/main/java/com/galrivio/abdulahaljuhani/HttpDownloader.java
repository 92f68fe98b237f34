/*
 * Downloads a URL to a file with one HTTP GET, and rejects a status outside 2xx or a listed MIME
 * type before any bytes are written. The listener first gets the announced length, then gives a
 * report interval in bytes, then receives running byte counts and can stop the copy by returning
 * true. The body goes into a ".part" file beside the destination, and only a copy that runs to the
 * end is renamed onto the destination.
 */
package com.galrivio.abdulahaljuhani;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file with a plain HTTP GET, reporting its progress to a listener.
 */
public class HttpDownloader {

    /**
     * download calls these on its own thread in this order: setTotalBytes once,
     * getProgressInterval once, then onProgress zero or more times.
     */
    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        int getProgressInterval();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    public static File download(String uri, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 ends the download before a file is created, and the
            // connection is still disconnected in the finally block.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the media type before any parameters counts, so "audio/mpeg; charset=x" is
                // compared as "audio/mpeg", ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                    }
                }
            }
            // getContentLength gives -1 when the server sends no length, and the listener receives
            // that value unchanged.
            listener.setTotalBytes(connection.getContentLength());
            int interval = listener.getProgressInterval();
            // The data goes to a partial file first, so a stopped download never stands as the file.
            File partial = new File(dest.getPath() + ".part");
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                long progress = 0;
                // A report comes each time progress reaches the threshold. With an interval of
                // 100000 and full 8192-byte reads, the first report falls after 13 reads at 106496
                // bytes, and the next threshold becomes 206496. An interval of 0 or less reports
                // after every read.
                long nextReport = interval;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    progress += read;
                    if (progress >= nextReport) {
                        nextReport = progress + interval;
                        if (listener.onProgress(progress)) {
                            stopped = true;
                            break;
                        }
                    }
                }
            }
            // A stopped copy and a failed rename both delete the partial file, and only the failed
            // rename is reported as an IOException.
            if (stopped || !partial.renameTo(dest)) {
                partial.delete();
                if (!stopped) {
                    throw new IOException("Unable to write " + dest);
                }
            }
            return dest;
        } finally {
            connection.disconnect();
        }
    }
}
