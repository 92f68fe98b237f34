/*
 * Checks Playlist navigation, shuffle, identity and expansion without any manager service. Most
 * playlists come from tones, which uses PlaylistExpander to build asset tracks tone0.wav,
 * tone1.wav and so on. One test serves M3U and PLS bodies from a local HTTP server and checks how
 * their entries are spliced into the track list.
 */
package com.galrivio.abdulahaljuhani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each file name doubles as its title and description; a count of 0 gives an empty playlist.
     */
    static Playlist tones(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "tone" + i + ".wav";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("Audio153956/playlist_0", "Tones").addTracks(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist p = tones(3);
        p.setCurrentIndex(1);
        assertTrue(p.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        // At the last row with repeat OFF, a completed track does not advance and the index stays
        // 2.
        assertFalse(p.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats on completion, returning true with the same index; a manual next at
        // the end still fails.
        assertTrue(p.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.moveToNext(Playlist.AdvanceReason.MANUAL));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: 2 → 0 on completion and 0 → 2 on previous.
        assertTrue(p.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        // With repeat OFF, previous at row 0 reports success and stays at 0.
        assertTrue(p.moveToPrevious());
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(-1);
        // From index -1, with no current track, next moves to the first row.
        assertTrue(p.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(tones(0).moveToNext(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffledOrderStartsAtTheCurrentTrackAndKeepsTheRows() {
        Playlist p = tones(10);
        Playlist other = tones(10);
        assertTrue(p.hasSameOrder(other));
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(3);
        // The shuffled order is expected to begin at the current track, 3.
        p.shuffle();
        assertFalse(p.hasSameOrder(other));
        List<Integer> played = new ArrayList<>(List.of(3));
        while (p.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
            played.add(p.getCurrentIndex());
        }
        // Playing through visits each of the 10 rows once, starting from 3 and not in row order.
        assertEquals(10, played.stream().distinct().count());
        assertEquals(10, played.size());
        assertNotEquals(List.of(3, 4, 5, 6, 7, 8, 9), played.subList(0, 7));
        // Shuffling changes only the play order; row 0 still holds tone0.wav.
        assertEquals("tone0.wav", p.getItemUri(0));
        // Back in order, next is the next row again.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(3);
        p.moveToNext(Playlist.AdvanceReason.MANUAL);
        assertEquals(4, p.getCurrentIndex());
    }

    @Test
    public void samePlaylistIsTheSameIdAndExpandableDataIsTheFeed() {
        Playlist p = tones(2);
        assertFalse(p.isSameAs(null));
        // Sameness goes by id: tones(1) is the same as tones(2) despite its size, while a
        // different id is not.
        assertTrue(p.isSameAs(tones(1)));
        Playlist other = tones(2);
        other.id = "Podcast23196/playlist_0";
        assertFalse(p.isSameAs(other));
        // matches differs from isSameAs: two separately built tones(2) share an id yet are not
        // expected to match.
        assertFalse(p.matches(tones(2)));
        assertTrue(Playlist.isExpandable(app, R.array.Audio153956_track_types, R.array.Audio153956_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Podcast23196_track_types, R.array.Podcast23196_track_files));
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(p.getItem(0), null));
        // An empty item and a URL item with all-null fields are expected to differ.
        assertFalse(AudioItem.empty().isSameAs(new AudioItem(null, null, null, AudioItem.Type.URL)));
    }

    @Test
    public void expanderReadsM3uAndPlsPlaylistsAndFailsAsAWhole() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The M3U has an EXTINF of -1 with attributes, a blank line, an EXTINF of 125 and a bare
        // entry. The PLS lists its entries out of order, with lengths -1 and 30 and no title for
        // File2.
        String[][] bodies = {{"/radio/list.m3u", "#EXTM3U\n#EXTINF:-1 tvg-id=\"x\",Radio One\nhttp://127.0.0.1:8642/live\n\n"
                + "#EXTINF:125,Song\nsong.mp3\nplain.mp3\n"},
                {"/list.pls", "[playlist]\nNumberOfEntries=2\nFile2=b.mp3\nTitle1=Live\nFile1=http://127.0.0.1:8642/live\n"
                        + "Length1=-1\nLength2=30\nVersion=2\n"}};
        for (String[] body : bodies) {
            // body is the loop variable, so each lambda captures its own path and content pair.
            server.createContext(body[0], exchange -> {
                byte[] bytes = body[1].getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
        }
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            String[] files = {base + "/radio/list.m3u", "tone_a.wav", base + "/list.pls"};
            String[] types = {"playlist", "asset", "playlist"};
            Playlist p = new Playlist.PlaylistExpander("x/p", "T").addTracks(files, files, files, types).build();
            List<String> seen = new ArrayList<>();
            for (int i = 0; i < p.size(); i++) {
                AudioItem item = p.getItem(i);
                seen.add(item.title + "|" + item.uri + "|" + item.type + "|" + item.duration);
            }
            // Length -1 gives a STREAM of duration 0, and relative names resolve against the
            // list's folder, base/radio/ or base/. A missing title falls back to the URI, PLS
            // entries follow their numbers, and the asset stays between the two lists' entries.
            assertEquals(Arrays.asList("Radio One|http://127.0.0.1:8642/live|STREAM|0",
                    "Song|" + base + "/radio/song.mp3|URL|125",
                    base + "/radio/plain.mp3|" + base + "/radio/plain.mp3|URL|0",
                    "tone_a.wav|tone_a.wav|ASSET|0",
                    "Live|http://127.0.0.1:8642/live|STREAM|0",
                    base + "/b.mp3|" + base + "/b.mp3|URL|30"), seen);

            // No context serves /missing.m3u, so that request gets a 404 and the whole build is
            // expected to return null.
            files[1] = base + "/missing.m3u";
            types[1] = "playlist";
            assertNull(new Playlist.PlaylistExpander("x/p", "T").addTracks(files, files, files, types).build());
        } finally {
            server.stop(0);
        }
    }
}
