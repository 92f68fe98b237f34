/*
 * Holds the ordered tracks of one screen, which track is current, and the shuffle and repeat
 * settings that decide where next and previous go. Shuffling draws a permutation of the row
 * indexes with the current row first. moveToNext and moveToPrevious walk that permutation, or the
 * plain row order, by finding the current row's position in it. Three nested builders make
 * instances: Expander from resource arrays alone, PlaylistExpander by fetching RSS feeds and M3U
 * or PLS playlists over HTTP, and PlaylistLoader by reading back the JSON file it writes to app
 * storage.
 */
package com.galrivio.abdulahaljuhani;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * The tracks of one screen with the current one, the play modes and the player's last state.
 * Rows keep their order; shuffling draws a separate play order that next and previous follow.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is the user's next; COMPLETED is the end of a track, which ONE_TRACK repeats. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** AUTOMATIC: built from the screen's resource arrays. */
    public enum PlaylistOrigin { AUTOMATIC }

    /**
     * One generator shared by every playlist for its shuffle draws.
     */
    private static final Random random = new Random();

    public String id;
    public String title;
    /** Asset subfolder of the asset tracks; null or "" for the assets root. */
    public String folder;
    public String ownerClassName;
    /** The first part of the id ("Podcast23196" of "Podcast23196/playlist_0"): the owner screens' name. */
    public String ownerPrefix;
    public String description;
    public String author;
    public String baseUrl;
    public String album;
    public String language;
    public String category;
    public String artworkUrl;
    public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
    /**
     * Volatile, so a write on one thread is seen by reads on another.
     */
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex, moveToNext, moveToPrevious and the loader keep
     * it either -1 or a row index that was valid when set.
     */
    private volatile int currentIndex = -1;
    /** Shuffled play order of the row indexes; null until shuffle(). */
    private int[] order;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        // An id without "/" is its own prefix; a null id leaves the prefix null.
        ownerPrefix = id == null ? null : id.split("/")[0];
    }

    /** True when a track type of the arrays is fetched and expanded (a feed or remote playlist). */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        // Rows past the shorter of the two arrays are ignored, so extra types beyond the files
        // never count.
        int count = Math.min(types.length, res.getStringArray(filesRes).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.Type.of(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /** isSameAs keeps no state between calls, so there is nothing to reset. */
    public static void resetComparison() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Index of this very item object, -1 if absent. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // When uris repeat, the first row with an equal uri wins; a null uri never matches and
        // gives -1.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index leaves no current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps "no current track" from ever being reported as a current index.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The same playlist: the same id (another load or expansion of it counts). Null-safe. */
    public boolean isSameAs(Playlist other) {
        // A playlist with a null id matches only itself.
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /** This very object. */
    public boolean matches(Object other) {
        return other == this;
    }

    /** Draws a new play order that starts with the current track. */
    public synchronized void shuffle() {
        // Fills the identity order, then runs a Fisher-Yates shuffle with the shared generator.
        int[] newOrder = new int[items.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = i;
        }
        for (int i = newOrder.length - 1; i > 0; i--) {
            swap(newOrder, i, random.nextInt(i + 1));
        }
        // Moves the current row to the front by a swap. With newOrder [2, 0, 1] and currentIndex
        // 1, the match at position 2 swaps with position 0 to give [1, 0, 2]. With no current
        // track (-1) nothing moves.
        for (int i = 0; i < newOrder.length; i++) {
            if (newOrder[i] == currentIndex) {
                swap(newOrder, 0, i);
            }
        }
        order = newOrder;
    }

    private static void swap(int[] a, int i, int j) {
        int t = a[i];
        a[i] = a[j];
        a[j] = t;
    }

    /** Both follow the same play order (unshuffled ones included). */
    public synchronized boolean hasSameOrder(Playlist other) {
        // Compares only the stored shuffle arrays, not shuffleMode. Two playlists that were never
        // shuffled both hold null and compare equal, while an order kept from an earlier shuffle
        // differs from a null one.
        return other != null && Arrays.equals(order, other.order);
    }

    /** The row indexes in play order: shuffled in SHUFFLE mode, else the rows' own order. */
    private synchronized int[] sequence() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Draws an order the first time, and again whenever the row count no longer matches
            // the stored order's length.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            // Returns the stored array itself; moveToNext and moveToPrevious only read from it.
            return order;
        }
        // Sequential mode builds a fresh 0..n-1 array on each call.
        int[] rows = new int[items.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = i;
        }
        return rows;
    }

    /**
     * A linear scan that returns -1 when the row is absent, so a currentIndex of -1 makes both
     * callers start from the first position.
     */
    private static int positionOf(int[] sequence, int index) {
        for (int i = 0; i < sequence.length; i++) {
            if (sequence[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. At the end it wraps around only with ALL_TRACKS;
     * a completed track under ONE_TRACK stays current.
     *
     * @return false when there is no track to go on with
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a COMPLETED advance repeats one track; a MANUAL next under ONE_TRACK moves on as
        // under OFF. The index is left unchanged, and true tells the caller there is a track, the
        // same one, to play.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int[] sequence = sequence();
        // For sequence [2, 0, 1] with currentIndex 0, the position is 1 and next is 2, so row 1
        // becomes current. With no current track, position -1 gives next 0, the first row in play
        // order.
        int next = positionOf(sequence, currentIndex) + 1;
        if (next == sequence.length) {
            // At the end, OFF and ONE_TRACK return false and keep the current track; ALL_TRACKS
            // wraps to position 0.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = sequence[next];
        return true;
    }

    /**
     * Moves to the previous track in play order. Before the first it wraps around with
     * ALL_TRACKS and otherwise stays on the first.
     *
     * @return false when the playlist is empty
     */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        int[] sequence = sequence();
        int previous = positionOf(sequence, currentIndex) - 1;
        if (previous < 0) {
            // Stepping back from the first position wraps to the last only with ALL_TRACKS and a
            // current track. Otherwise, including when there is no current track (position -1
            // gives -2), it lands on the first row in play order.
            previous = repeatMode == RepeatMode.ALL_TRACKS && currentIndex != -1 ? sequence.length - 1 : 0;
        }
        currentIndex = sequence[previous];
        return true;
    }

    /** Builds a playlist straight from a screen's four resource arrays, with no network. */
    public static class Expander {
        public String id;
        public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Copied into ownerClassName by build.
         */
        public String ownerClass;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();

        /** The playlist is titled with the app's name. */
        public Expander(Context context) {
            title = context.getString(R.string.app_name);
        }

        public Expander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // Each call appends. titles, descriptions and types are read at the same index as
            // files, so each must be at least as long as files or an
            // ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Type.of(types[i])));
            }
            return this;
        }

        public Playlist build() {
            // The items are copied, so later addTracks calls leave an already built playlist
            // unchanged. folder and the descriptive fields such as description and author stay
            // null.
            Playlist playlist = new Playlist(id, title, new ArrayList<>(items));
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClass;
            return playlist;
        }
    }

    /**
     * Builds a playlist from the four arrays, fetching the expandable entries: an RSS feed gives
     * its episodes (enclosure url, pubDate, itunes:duration), an M3U or PLS playlist its entries.
     * build() does the work on the caller's thread; cancel() may come from another thread.
     */
    public static class PlaylistExpander {
        /**
         * The state moves from PENDING to RUNNING when build starts and to FINISHED when it
         * returns, whether by result, null or exception.
         */
        private static final int PENDING = 0, RUNNING = 1, FINISHED = 2;

        public String description;
        public String author;
        public String baseUrl;
        public String album;
        public String language;
        public String category;
        public String artworkUrl;
        private final String id;
        private final String title;
        /**
         * files starts empty, so build before addTracks gives an empty playlist. The other arrays
         * are indexed like files and must be at least as long.
         */
        private String[] files = {}, titles, descriptions, types;
        private volatile int state = PENDING;
        /**
         * Checked between rows, between parser events and between playlist lines, so a cancel
         * takes effect at the next check and not at once.
         */
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** @return the expanded playlist, or null when a fetch failed or it was cancelled */
        public Playlist build() {
            state = RUNNING;
            try {
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.of(types[i]);
                    // PODCAST rows expand to their feed's episodes and PLAYLIST rows to their
                    // entries; every other type becomes one item with the row's own title and
                    // description.
                    if (type == AudioItem.Type.PODCAST) {
                        readFeed(files[i], items);
                    } else if (type == AudioItem.Type.PLAYLIST) {
                        readPlaylist(files[i], items);
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                }
                // A cancel during any fetch discards every item gathered so far.
                if (cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist(id, title, items);
                // readFeed may have filled these fields from a feed's channel when they started
                // null.
                playlist.description = description;
                playlist.author = author;
                playlist.baseUrl = baseUrl;
                playlist.album = album;
                playlist.language = language;
                playlist.category = category;
                playlist.artworkUrl = artworkUrl;
                return playlist;
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                e.printStackTrace();
                return null;
            } finally {
                state = FINISHED;
            }
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private static InputStream open(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read timeouts of 15 seconds each bound how long build can block on one
            // source.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            // Only status 200 is accepted; any other status disconnects and fails the build.
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException(url + ": HTTP " + code);
            }
            return connection.getInputStream();
        }

        /**
         * Adds the feed's episodes that have an enclosure. Channel details fill the metadata the
         * source playlist left empty.
         */
        private void readFeed(String url, List<AudioItem> items) throws IOException, XmlPullParserException {
            try (InputStream in = open(url)) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, prefixed tags come through under their literal
                // names such as "itunes:duration", and the comparisons below match those names.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                String channelTitle = null;
                AudioItem episode = null;
                // The loop also stops on cancel, and continue still runs parser.next() in the
                // update step.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    // An item is kept only if it had an enclosure url. Its album is the channel
                    // title read so far, so a channel title placed after the items leaves album
                    // null.
                    if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode != null) {
                        if (episode.uri != null) {
                            episode.album = channelTitle;
                            // An episode without its own itunes:author takes the playlist author,
                            // which may have been set by the caller or read from this channel.
                            if (episode.artist == null) {
                                episode.artist = author;
                            }
                            items.add(episode);
                        }
                        episode = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if (episode != null && parser.getDepth() == 4) {
                        if ("enclosure".equals(tag)) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(tag)) {
                            // nextText leaves the parser on the end tag, so the loop's next()
                            // moves past it.
                            episode.title = parser.nextText().trim();
                        } else if ("description".equals(tag)) {
                            episode.description = parser.nextText().trim();
                        } else if ("pubDate".equals(tag)) {
                            episode.date = parser.nextText().trim();
                        } else if ("itunes:duration".equals(tag)) {
                            episode.duration = parseSeconds(parser.nextText());
                        } else if ("itunes:author".equals(tag)) {
                            episode.artist = parser.nextText().trim();
                        }
                    } else if (parser.getDepth() == 3) {
                        if ("item".equals(tag)) {
                            episode = new AudioItem(null, null, null, AudioItem.Type.URL);
                        } else if ("title".equals(tag)) {
                            channelTitle = parser.nextText().trim();
                        } else if ("itunes:image".equals(tag) && artworkUrl == null) {
                            artworkUrl = parser.getAttributeValue(null, "href");
                        } else if ("description".equals(tag) && description == null) {
                            description = parser.nextText().trim();
                        } else if ("itunes:author".equals(tag) && author == null) {
                            author = parser.nextText().trim();
                        } else if ("language".equals(tag) && language == null) {
                            language = parser.nextText().trim();
                        } else if ("category".equals(tag) && category == null) {
                            category = parser.nextText().trim();
                        }
                    }
                }
            }
        }

        /** "1:02:03", "62:03" or "3723" as seconds; 0 when unreadable. */
        private static int parseSeconds(String text) {
            // Each part multiplies the running total by 60 before adding itself: "1:02:03" gives
            // (1*60+2)*60+3 = 3723, the same as "62:03" or "3723".
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /**
         * Adds the entries of an M3U or (from its "[playlist]" header) PLS playlist, resolved
         * against its URL. An entry of negative length is a live stream.
         */
        private void readPlaylist(String url, List<AudioItem> items) throws IOException {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(open(url), StandardCharsets.UTF_8))) {
                Map<Integer, AudioItem> plsEntries = null;
                String title = null;
                int length = 0;
                for (String line; (line = reader.readLine()) != null && !cancelled; ) {
                    line = line.trim();
                    int equals = line.indexOf('=');
                    // The header switches to PLS mode from then on: numbered keys are collected in
                    // a TreeMap, and bare lines are no longer taken as M3U entries.
                    if (line.equalsIgnoreCase("[playlist]")) {
                        plsEntries = new TreeMap<>();
                    } else if (plsEntries != null && line.matches("(?i)(file|title|length)\\d+=.*")) {
                        String key = line.substring(0, equals).toLowerCase(Locale.ROOT);
                        String value = line.substring(equals + 1).trim();
                        // The key's digits pick the entry, so File1, Title1 and Length1 fill one
                        // item in any order. The TreeMap orders entries numerically, with File2
                        // before File10.
                        int number = Integer.parseInt(key.replaceAll("\\D", ""));
                        AudioItem entry = plsEntries.get(number);
                        if (entry == null) {
                            plsEntries.put(number, entry = new AudioItem(null, null, null, AudioItem.Type.URL));
                        }
                        if (key.startsWith("file")) {
                            // A relative path resolves against the playlist's own URL.
                            entry.uri = new URL(new URL(url), value).toString();
                        } else if (key.startsWith("title")) {
                            entry.title = value;
                        } else if (key.startsWith("length")) {
                            // A non-numeric length throws NumberFormatException, which fails the
                            // whole build.
                            setLength(entry, Integer.parseInt(value));
                        }
                    } else if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        // For "#EXTINF:-1 tvg-id=x,Radio", the text between the colon and the
                        // first comma is "-1 tvg-id=x". Its first whitespace-separated token, -1,
                        // is the length, and "Radio" is the title.
                        length = Integer.parseInt(line.substring(8, line.indexOf(',')).trim().split("\\s")[0]);
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (plsEntries == null && !line.isEmpty() && !line.startsWith("#")) {
                        AudioItem entry = new AudioItem(title, null, new URL(new URL(url), line).toString(), AudioItem.Type.URL);
                        setLength(entry, length);
                        add(items, entry);
                        title = null;
                        length = 0;
                    }
                }
                // PLS entries are added only after the whole file is read, and only entries that
                // received a File key.
                if (plsEntries != null) {
                    for (AudioItem entry : plsEntries.values()) {
                        if (entry.uri != null) {
                            add(items, entry);
                        }
                    }
                }
            }
        }

        private static void setLength(AudioItem entry, int seconds) {
            // A negative length, such as -1 for a live stream, becomes duration 0 and marks the
            // entry STREAM.
            entry.duration = Math.max(0, seconds);
            if (seconds < 0) {
                entry.type = AudioItem.Type.STREAM;
            }
        }

        /** An entry with no title is shown by its uri. */
        private static void add(List<AudioItem> items, AudioItem entry) {
            if (entry.title == null || entry.title.isEmpty()) {
                entry.title = entry.uri;
            }
            items.add(entry);
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files dir, with the time it was
     * written (whenExported) for the managers' age check.
     */
    public static class PlaylistLoader {
        public enum CancelReason { CANCELLED }

        /**
         * The same PENDING, RUNNING and FINISHED cycle as PlaylistExpander, set by both load and
         * save.
         */
        private static final int PENDING = 0, RUNNING = 1, FINISHED = 2;

        /** Set from another thread to stop a running load. */
        public volatile CancelReason cancelReason;
        /** Wall-clock ms when the file was written. */
        public long whenExported;
        private Playlist playlist;
        private volatile int state = PENDING;
        /**
         * Starts false, so a loader constructed with a playlist hands that playlist out before any
         * load. load sets it to true and clears it only when a load completes without a cancel.
         */
        private boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelReason != null;
        }

        /** True when the last load gave no playlist, e.g. because it was cancelled midway. */
        public boolean hasFailed() {
            return failed;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is no playlist file
         */
        public void load(Context context, String filename) throws IOException {
            state = RUNNING;
            // Set before reading, so every early return, cancel or exception leaves the loader
            // marked failed.
            failed = true;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads the whole file into memory and stops at a cancel.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // whenExported is required: a file without it fails with JSONException, which is
                // rethrown as IOException.
                whenExported = json.getLong("whenExported");
                playlist = fromJson(json);
                // fromJson also stops on cancel, so a cancel during parsing leaves a shortened
                // list, and this line marks that result failed.
                failed = isCancelled();
            } catch (JSONException e) {
                throw new IOException(filename + ": " + e.getMessage(), e);
            } finally {
                state = FINISHED;
            }
        }

        /** The loaded playlist; null unless load succeeded. */
        public Playlist createPlaylist(Context context) {
            // The context is not used.
            return failed ? null : playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = RUNNING;
            // MODE_PRIVATE replaces any file of that name. The playlist given to the constructor
            // must be non-null, or toJson fails.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The export time is taken before writing and also kept on this loader.
                whenExported = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("whenExported", whenExported);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(filename + ": " + e.getMessage(), e);
            } finally {
                state = FINISHED;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            // org.json leaves out keys whose value is null, and fromJson's optString(..., null)
            // reads them back as null. The shuffle order and playerState are not written, so a
            // loaded playlist draws a new order on its first shuffled move.
            JSONObject json = new JSONObject()
                    .put("id", p.id).put("title", p.title).put("folder", p.folder)
                    .put("ownerClassName", p.ownerClassName).put("description", p.description)
                    .put("author", p.author).put("baseUrl", p.baseUrl).put("album", p.album)
                    .put("language", p.language).put("category", p.category)
                    .put("artworkUrl", p.artworkUrl).put("origin", p.origin.name())
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject()
                        .put("title", item.title).put("description", item.description)
                        .put("uri", item.uri).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("date", item.date)
                        .put("duration", item.duration).put("type", item.type.name()));
            }
            return json.put("items", items);
        }

        private Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            // Checks for a cancel before each item, so a cancelled load yields a shortened list.
            for (int i = 0; i < array.length() && !isCancelled(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                        o.getString("uri"), AudioItem.Type.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                item.date = o.optString("date", null);
                item.duration = o.optInt("duration");
                items.add(item);
            }
            Playlist p = new Playlist(json.optString("id", null), json.optString("title", null), items);
            p.folder = json.optString("folder", null);
            p.ownerClassName = json.optString("ownerClassName", null);
            p.description = json.optString("description", null);
            p.author = json.optString("author", null);
            p.baseUrl = json.optString("baseUrl", null);
            p.album = json.optString("album", null);
            p.language = json.optString("language", null);
            p.category = json.optString("category", null);
            p.artworkUrl = json.optString("artworkUrl", null);
            // Enum names must match exactly, because valueOf rejects unknown names.
            p.origin = PlaylistOrigin.valueOf(json.getString("origin"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // Goes through setCurrentIndex, so a stored index past the loaded rows becomes -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }
    }
}
