/*
 * Runs ShoutcastReader and StreamResolveTask against a local HttpServer whose /7.html path answers
 * a browser user agent with a status page and any other client with stream bytes. The reader's
 * listener records every info, raw page and result code, so the tests compare them in call order.
 * One test parses a full status line, one gives each kind of failure its code, and one waits for
 * the task's result by sleeping and idling the main looper.
 */
package com.galrivio.abdulahaljuhani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The stream server's status page, which the track info of a live stream shows. */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastReaderTest {
    /**
     * Seven comma-separated fields: current listeners, status, peak, maximum, unique listeners,
     * bitrate, then a song title holding an escaped ampersand and its own comma.
     */
    static final String PAGE = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
            + "3,1,15,100,2,128,Band &amp; Co - One, Two</body></html>";

    HttpServer server;
    String base;
    /**
     * Mutable so a test can change what the next request gets.
     */
    String statusPage = PAGE;
    final List<ShoutcastInfo> infos = new ArrayList<>();
    final List<String> raw = new ArrayList<>();
    final List<Integer> codes = new ArrayList<>();

    final ShoutcastReader reader = new ShoutcastReader(new ShoutcastReader.Listener() {
        @Override
        public void onInfo(ShoutcastInfo info) {
            infos.add(info);
        }

        @Override
        public void onRawData(String rawData, int resultCode) {
            raw.add(rawData);
            codes.add(resultCode);
        }
    });

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path exists; the reader reaches it from a stream URL on the same host, such as
        // /live;stream.mp3.
        server.createContext("/7.html", exchange -> {
            // Like the real servers: anything that is not a browser gets the stream.
            boolean browser = String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")).contains("Mozilla");
            byte[] body = (browser ? statusPage : "ICY stream").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void readsTheStatusPageOfTheStreamsServer() {
        reader.read(base + "/live;stream.mp3");

        assertEquals(List.of(PAGE), raw);
        // For a page that was read, the code is its length.
        assertEquals(List.of(PAGE.length()), codes);
        ShoutcastInfo info = infos.get(0);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.onlineStatus);
        assertEquals(15, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        // The title keeps its comma and has the entity turned back into "&".
        assertEquals("Band & Co - One, Two", info.getSongTitle());
    }

    @Test
    public void failuresGiveTheirCodesAndNoInfo() throws Exception {
        statusPage = "<html><body>Server is down</body></html>";
        // A page without the number line gives NOT_STATUS.
        reader.read(base + "/");
        // A first field that is not a number gives NOT_STATUS as well.
        statusPage = "<html><body>n/a,1,15,100,2,128,Song</body></html>";
        reader.read(base + "/");
        // Without the context the server answers 404, giving HTTP_ERROR.
        server.removeContext("/7.html");
        reader.read(base + "/");
        int closedPort;
        // Opening and closing a socket yields a port with nothing listening, which like the
        // malformed URL gives NOT_READ.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        reader.read("http://127.0.0.1:" + closedPort + "/");
        reader.read("not a url");

        assertTrue(infos.isEmpty());
        assertEquals(List.of(ShoutcastReader.NOT_STATUS, ShoutcastReader.NOT_STATUS, ShoutcastReader.HTTP_ERROR,
                ShoutcastReader.NOT_READ, ShoutcastReader.NOT_READ), codes);
        assertEquals("<html><body>Server is down</body></html>", raw.get(0));
        // raw is null when nothing could be read.
        assertNull(raw.get(3));
    }

    @Test
    public void streamTaskHandsTheInfoOrTheEmptyOneToTheScreen() throws Exception {
        List<ShoutcastInfo> results = new ArrayList<>();
        new StreamResolveTask(results::add).execute(base + "/");
        awaitResults(results, 1);
        assertEquals(128, results.get(0).bitrate);

        server.removeContext("/7.html");
        new StreamResolveTask(results::add).execute(base + "/");
        awaitResults(results, 2);
        // On failure the task hands over the shared empty instance, so identity is checked.
        assertSame(ShoutcastInfo.empty(), results.get(1));
    }

    static void awaitResults(List<ShoutcastInfo> results, int count) throws InterruptedException {
        // Up to 400 rounds of 25 ms, idling so the result delivered on the main thread arrives.
        for (int i = 0; i < 400 && results.size() < count; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, results.size());
    }
}
