/*
 * Exercises the FileDownloader service against a local HTTP server on a free port that serves a 3
 * MiB audio body, a small HTML page and a slow chunked stream. Each test calls onStartCommand
 * directly on a service built once per test. It then idles the main looper through await until the
 * expected broadcast appears. A receiver registered in setUp records every broadcast in received,
 * in arrival order. Assertions check that broadcast sequence through actions(), the extras the
 * service echoes back, and the bytes written to disk.
 */
package com.galrivio.abdulahaljuhani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * A full broadcast action is this prefix plus a short name such as DOWNLOADED; actions()
     * strips the prefix off again.
     */
    static final String PREFIX = "com.galrivio.abdulahaljuhani.FileDownloader.broadcast.";
    /**
     * Extra keys are this prefix plus a name, used both in the request intents and in the
     * broadcasts being checked.
     */
    static final String EXTRA = "com.galrivio.abdulahaljuhani.extra.";

    HttpServer server;
    String base;
    /**
     * Filled on the main looper by the receiver from setUp and never cleared, so it holds every
     * broadcast of one test in order.
     */
    final List<Intent> received = new ArrayList<>();
    FileDownloader service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            // 3 MiB of zeros with a 7 in the first byte, so the test can tell that the written
            // file came from this body.
            byte[] body = new byte[3 * 1024 * 1024];
            body[0] = 7;
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // 5 is the byte length of the body written below.
            exchange.sendResponseHeaders(200, 5);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<p/>\n".getBytes());
            }
        });
        server.createContext("/slow", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of 0 makes the server send a chunked body of unknown length: 40 chunks of 1
            // KiB with 50 ms pauses, about 2 s in all.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 40; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (Exception ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(PREFIX + action);
        }
        // An intent matches a filter only if every category it carries is in the filter, so this
        // also admits broadcasts sent with DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // create() runs the service's onCreate; the tests then hand it start intents themselves,
        // each with its own startId.
        service = Robolectric.buildService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges, such as a /slow body
        // still being written.
        server.stop(0);
    }

    Intent request(String uri, File dest) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        if (dest != null) {
            intent.putExtra(EXTRA + "TO_PATH", dest.getAbsolutePath());
        }
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", unacceptable);
        return intent;
    }

    /** Runs the main looper until a broadcast with the given action arrives. */
    Intent await(String action) throws InterruptedException {
        // Up to 400 rounds of idling plus a 25 ms sleep, roughly 10 s, since broadcasts reach the
        // receiver only when the main looper is idled. It returns the first match and removes
        // nothing, so earlier broadcasts stay visible to actions().
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(PREFIX + action)) {
                    return intent;
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no " + action + " in " + received);
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction().substring(PREFIX.length()));
        }
        return actions;
    }

    @Test
    public void downloadsFileWithProgress() throws Exception {
        File dest = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tone.mp3");
        service.onStartCommand(request(base + "/tone.mp3", dest), 0, 1);

        Intent done = await("DOWNLOADED");
        assertEquals(dest.getAbsolutePath(), done.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("audio/*", done.getStringExtra(EXTRA + "ACCEPT_HEADER"));
        byte[] written = Files.readAllBytes(dest.toPath());
        assertEquals(3 * 1024 * 1024, written.length);
        assertEquals(7, written[0]);
        // Exactly one PROGRESS broadcast is expected between the start and the finish for this 3
        // MiB body.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        Intent progress = received.get(1);
        // Progress is expected to be near 2 MiB, within 8192 bytes, of a 3 MiB total.
        assertEquals(2 * 1024 * 1024, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0), 8192);
        assertEquals(3 * 1024 * 1024, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
    }

    @Test
    public void directoryDestinationTakesNameFromUri() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // TO_PATH is a directory here; the service is expected to add the URI's last segment,
        // tone.mp3.
        service.onStartCommand(request(base + "/tone.mp3", dir), 0, 1);

        Intent done = await("DOWNLOADED");
        assertEquals(new File(dir, "tone.mp3").getAbsolutePath(), done.getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void existingFileIsKeptWithoutOverwrite() throws Exception {
        File dest = new File(RuntimeEnvironment.getApplication().getFilesDir(), "kept.mp3");
        Files.write(dest.toPath(), new byte[]{1, 2});
        Intent intent = request(base + "/tone.mp3", dest);
        // With OVERWRITE false, an existing file is expected to be reported as downloaded without
        // fetching, so no DOWNLOADING broadcast is sent and the two bytes stay.
        intent.putExtra(EXTRA + "OVERWRITE", false);
        service.onStartCommand(intent, 0, 1);

        await("DOWNLOADED");
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(dest.toPath()));
        assertFalse(actions().contains("DOWNLOADING"));
    }

    @Test
    public void htmlIsRefused() throws Exception {
        File dest = new File(RuntimeEnvironment.getApplication().getFilesDir(), "page.mp3");
        // /page answers with text/html, which request() lists as unacceptable, so the error
        // message is expected to name that type.
        service.onStartCommand(request(base + "/page", dest), 0, 1);

        Intent error = await("ERROR");
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(actions().contains("DOWNLOADED"));
    }

    @Test
    public void missingPathIsAnError() throws Exception {
        service.onStartCommand(request(base + "/tone.mp3", null), 0, 1);

        Intent error = await("ERROR");
        assertEquals("Invalid parameters", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsTheCurrentDownload() throws Exception {
        File dest = new File(RuntimeEnvironment.getApplication().getFilesDir(), "slow.mp3");
        String uri = base + "/slow";
        service.onStartCommand(request(uri, dest), 0, 1);
        // Waiting for DOWNLOADING makes sure the slow download is under way before any cancel
        // arrives.
        await("DOWNLOADING");

        // A cancel for a different URI must leave the running download alone.
        Intent other = new Intent("com.galrivio.abdulahaljuhani.FileDownloader.action.CANCEL");
        other.putExtra(EXTRA + "FROM_URI", base + "/other");
        service.onStartCommand(other, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(actions().contains("CANCELLED"));

        Intent cancel = new Intent("com.galrivio.abdulahaljuhani.FileDownloader.action.CANCEL");
        cancel.putExtra(EXTRA + "FROM_URI", uri);
        service.onStartCommand(cancel, 0, 3);
        assertEquals(uri, await("CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
        // 2.5 s outlasts the roughly 2 s the /slow body takes, so a download that kept running
        // would have sent DOWNLOADED by now.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(actions().contains("DOWNLOADED"));
    }
}
