package com.galrivio.abdulahaljuhani;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the status page (/7.html) of the SHOUTcast server a stream comes from. Its body is one
 * line: current listeners, stream status, peak listeners, max listeners, unique listeners,
 * bitrate, song title (the title may itself hold commas).
 */
public class ShoutcastReader {
    /** The page could not be read. */
    public static final int NOT_READ = -1;
    /** The server answered with an HTTP error, so it has no such page. */
    public static final int HTTP_ERROR = -2;
    /** The page was read but is not a status line. */
    public static final int NOT_STATUS = -3;

    private static final int TIMEOUT_MS = 10000;
    /** A status page is a few hundred characters; reading stops here in case a stream answers. */
    private static final int MAX_CHARS = 4096;

    public interface Listener {
        void onInfo(ShoutcastInfo info);

        /** The page as read (null when none was) with its length, or a negative result code. */
        void onRawData(String rawData, int resultCode);
    }

    private final Listener listener;

    public ShoutcastReader(Listener listener) {
        this.listener = listener;
    }

    /**
     * Fetches and parses the status page of the stream's server, then reports the raw page and,
     * when it parsed, the info. It blocks, so it runs off the main thread.
     */
    public void read(String streamUrl) {
        String page = null;
        int result;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
            // The server sends the stream instead of the page unless the client looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    result = HTTP_ERROR;
                } else {
                    page = readPage(connection);
                    // A non-negative length is the success code, including 0 for an empty page.
                    result = page.length();
                }
            } finally {
                // Runs whether or not reading threw, so the connection is released on every
                // outcome.
                connection.disconnect();
            }
        } catch (IOException e) {
            result = NOT_READ;
        }
        // Only a page that was actually read is parsed; the negative codes leave info null.
        ShoutcastInfo info = result >= 0 ? parse(page) : null;
        if (result >= 0 && info == null) {
            result = NOT_STATUS;
        }
        // The raw data is reported on every outcome and before the info; the info is reported only
        // when the line parsed.
        listener.onRawData(page, result);
        if (info != null) {
            listener.onInfo(info);
        }
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        StringBuilder page = new StringBuilder();
        try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            char[] buffer = new char[1024];
            int n;
            // The cap is checked before each read, so the page can pass MAX_CHARS by up to one
            // buffer, e.g. 4095 + 1024 = 5119 characters.
            while (page.length() < MAX_CHARS && (n = in.read(buffer)) != -1) {
                page.append(buffer, 0, n);
            }
        }
        return page.toString();
    }

    private static ShoutcastInfo parse(String page) {
        // Keeps only what lies between <body> and </body>, in any case and across lines; a page
        // without those tags passes unchanged.
        String body = page.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "");
        // fromHtml drops any tags left and decodes entities such as &amp; in the title.
        String[] fields = Html.fromHtml(body).toString().trim().split(",", 7);
        // Fewer than seven fields means the page is not a status line.
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            // A single field that is not a number rejects the whole line, so a half-filled info is
            // never reported.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.onlineStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
