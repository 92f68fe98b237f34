/*
 * Runs the same scenarios against three playlist manager services, listed in MANAGERS, which the
 * tests address only through their class and action prefix. Each test loops over the managers,
 * starts a service through run with an action intent, and waits on a Broadcasts collector for that
 * manager's broadcast. It checks the STATUS the broadcast carries and the one kept in the
 * manager's SharedPreferences. A local HTTP server serves an RSS feed and Loopback routes every
 * HTTP request to it; feedStatus and two latches let a test fail the feed or hold it mid-request.
 * tearDown destroys the started controllers.
 */
package com.galrivio.abdulahaljuhani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    static final String EXTRA = "com.galrivio.abdulahaljuhani.PlaylistManager.extra.";
    /**
     * Three items: one with an hh:mm:ss duration, one without an enclosure, and one with a
     * duration in seconds. The tests expect the middle one dropped, which leaves two tracks in
     * feed order.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Cast</title><itunes:author>Host</itunes:author><image><title>Logo</title></image>"
            + "<item><title>Two</title><pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate><itunes:duration>1:02:03</itunes:duration>"
            + "<description><![CDATA[<p>Second</p>]]></description><enclosure url=\"http://127.0.0.1:8642/2.mp3\"/></item>"
            + "<item><title>Notes only</title></item>"
            + "<item><title>One</title><itunes:duration>95</itunes:duration><enclosure url=\"http://127.0.0.1:8642/1.mp3\"/></item>"
            + "</channel></rss>";

    /** A manager: its class, the prefix of its actions, broadcasts and preferences, its current playlist. */
    static class Manager {
        final Class<? extends Service> type;
        final String prefix;
        /**
         * Static setter and getter of the manager class's current playlist, so a test can set or
         * read it without a service instance.
         */
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;

        Manager(Class<? extends Service> type, String name, Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
            this.type = type;
            // For example, the name Podcast23196 gives
            // com.galrivio.abdulahaljuhani.Podcast23196.PlaylistManager. Actions, broadcasts and
            // the preferences file all build on this prefix.
            this.prefix = "com.galrivio.abdulahaljuhani." + name + ".PlaylistManager";
            this.setCurrent = setCurrent;
            this.current = current;
        }
    }

    static final Manager AUDIO_MANAGER = new Manager(Audio153956_PlaylistManager.class, "Audio153956",
            Audio153956_PlaylistManager::setCurrentPlaylist, Audio153956_PlaylistManager::getCurrentPlaylist);
    static final Manager PODCAST_MANAGER = new Manager(Podcast23196_PlaylistManager.class, "Podcast23196",
            Podcast23196_PlaylistManager::setCurrentPlaylist, Podcast23196_PlaylistManager::getCurrentPlaylist);
    static final Manager AUDIOPLAYER_MANAGER = new Manager(Audioplayer_1587849500_5c62548fc6_PlaylistManager.class,
            "Audioplayer_1587849500_5c62548fc6", Audioplayer_1587849500_5c62548fc6_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1587849500_5c62548fc6_PlaylistManager::getCurrentPlaylist);
    static final List<Manager> MANAGERS = List.of(AUDIO_MANAGER, PODCAST_MANAGER, AUDIOPLAYER_MANAGER);

    final Application app = RuntimeEnvironment.getApplication();
    Broadcasts events;
    HttpServer server;
    ProxySelector systemProxies;
    /** How the feed is served: 200, or 404, or 0 to hold the answer until released. */
    volatile int feedStatus = 200;
    /**
     * Counted down when the feed request reaches the server, letting a test wait until expansion
     * has begun. Both latches are volatile because the handler thread reads them while the test
     * thread replaces them.
     */
    volatile CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the feed answer while feedStatus is 0, until it is counted down or 10 s pass.
     */
    volatile CountDownLatch release = new CountDownLatch(1);
    /**
     * Every controller that run creates, plus the player service, so tearDown can destroy them
     * all.
     */
    final List<ServiceController<? extends Service>> started = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        List<String> actions = new ArrayList<>();
        for (Manager m : MANAGERS) {
            // Five broadcasts per manager, 15 actions in all.
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                actions.add(m.prefix + ".broadcast." + b);
            }
        }
        events = new Broadcasts(actions.toArray(new String[0]));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/podcast.xml", exchange -> {
            requested.countDown();
            try {
                // With feedStatus 200 or 404 the wait has a 0 s timeout and returns at once; only
                // with 0 does the handler block.
                release.await(feedStatus == 0 ? 10 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            // A 404 still carries the feed body; only the status marks the failure.
            exchange.sendResponseHeaders(feedStatus == 404 ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The data's feed address (127.0.0.1:8642) is reached through this loopback server.
        systemProxies = Loopback.route(server.getAddress());
    }

    @After
    public void tearDown() {
        // Puts back the selector that Loopback replaced, since the default ProxySelector is shared
        // by the whole JVM.
        ProxySelector.setDefault(systemProxies);
        // Frees a handler thread that may still be blocked on the latch.
        release.countDown();
        server.stop(0);
        for (ServiceController<? extends Service> controller : started) {
            controller.destroy();
        }
    }

    /**
     * Builds a playlist whose only set field is id, used as the current playlist or as the input
     * to a save.
     */
    static Playlist shell(String id) {
        Playlist.Expander expander = new Playlist.Expander(RuntimeEnvironment.getApplication());
        expander.id = id;
        return expander.build();
    }

    Intent intent(Manager m, String action, String filename) {
        // The component is the manager's class and the action is the prefix plus .action. plus the
        // name, such as LOAD. FILENAME is always attached, even when it is empty.
        return new Intent(m.prefix + ".action." + action, null, app, m.type).putExtra(EXTRA + "FILENAME", filename);
    }

    Intent expand(Manager m, String filename) {
        // Names the Podcast23196 resource arrays as the track source and asks the manager to save
        // the result under the given filename.
        return intent(m, "EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast23196_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast23196_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast23196_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast23196_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Started as the screens start it; Robolectric hands the intent over as the system would. */
    ServiceController<? extends Service> run(Manager m, Intent intent) {
        // startService only records the intent in Robolectric's shadow application;
        // getNextStartedService takes it back so the built service gets the same intent the system
        // would deliver.
        app.startService(intent);
        // Each call builds a fresh service instance and runs onCreate and one start command with
        // startId 1.
        started.add(Robolectric.buildService(m.type, shadowOf(app).getNextStartedService()).create().startCommand(0, 1));
        return started.get(started.size() - 1);
    }

    String status(Manager m) {
        // The preferences file is named by the prefix; mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences(m.prefix, 0).getString("STATUS", null);
    }

    /** Awaits the manager's broadcast and checks the status it carries and the one persisted. */
    Intent await(Manager m, String broadcast, String status) throws InterruptedException {
        // Broadcasts.await drops the matched intent and all older ones, so broadcasts from earlier
        // steps or earlier managers cannot satisfy a later wait.
        Intent intent = events.await(m.prefix + ".broadcast." + broadcast);
        // A null status skips both checks, for broadcasts whose status the test checks separately
        // or not at all.
        if (status != null) {
            assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
            assertEquals(status, status(m));
        }
        return intent;
    }

    @Test
    public void eachManagerExpandsTheFeedSavesAndLoadsIt() throws Exception {
        // The player holds the same playlist object as the manager, so the test can see whether
        // expansion reaches it.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        started.add(player);
        for (Manager m : MANAGERS) {
            Playlist source = shell("Podcast23196/playlist_0");
            source.artworkUrl = "http://127.0.0.1:8642/art.png";
            m.setCurrent.accept(source);
            player.get().setPlaylist(source);
            run(m, expand(m, "feed.json"));
            assertEquals(source.id, await(m, "PLAYLIST_EXPANDED", null).getStringExtra(EXTRA + "PLAYLIST_ID"));
            // The playback service holding that playlist takes the expanded one.
            assertEquals(2, player.get().getPlaylist().size());
            assertEquals("feed.json", await(m, "PLAYLIST_SAVED", null).getStringExtra(EXTRA + "FILENAME"));
            // SAVED is the status kept after the save that SAVE_AFTER_EXPANDING asked for.
            assertEquals("SAVED", status(m));

            // With the current playlist cleared, the LOAD below must supply it from feed.json.
            m.setCurrent.accept(null);
            run(m, intent(m, "LOAD", "feed.json"));
            assertEquals(source.id, await(m, "PLAYLIST_LOADED", null).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("FRESH", status(m));
            Playlist loaded = m.current.get();
            assertEquals(2, loaded.size());
            AudioItem two = loaded.getItem(0);
            assertEquals("Two", two.title);
            assertEquals("<p>Second</p>", two.description);
            assertEquals("http://127.0.0.1:8642/2.mp3", two.uri);
            assertEquals("Tue, 02 Jan 2024 10:00:00 GMT", two.date);
            // 1:02:03 is 1·3600 + 2·60 + 3 = 3723 s.
            assertEquals(3723, two.duration);
            // Album and artist are expected to come from the channel's title and itunes:author.
            assertEquals("Cast", two.album);
            assertEquals("Host", two.artist);
            assertEquals(95, loaded.getItem(1).duration);
            // The artwork URL set on the source is expected to survive expansion, save and load;
            // the feed's image has no URL.
            assertEquals(source.artworkUrl, loaded.artworkUrl);
            assertEquals("Host", loaded.author);
            assertEquals("Podcast23196", loaded.ownerPrefix);
        }
    }

    @Test
    public void loadReportsStaleMissingBrokenAndUnnamedFiles() throws Exception {
        Playlist playlist = shell("Audio153956/playlist_0");
        new Playlist.PlaylistLoader(playlist).save(app, "old.json");
        File old = app.getFileStreamPath("old.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8));
        // 25 h ago is 90,000,000 ms, past the one-day limit of 86,400,000 ms, so the file counts
        // as stale.
        json.put("whenExported", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(old.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // Cut-off JSON, so parsing fails.
        Files.write(app.getFileStreamPath("broken.json").toPath(), "{\"items\":".getBytes(StandardCharsets.UTF_8));
        for (Manager m : MANAGERS) {
            // Without a maximum age the limit is one day.
            run(m, intent(m, "LOAD", "old.json"));
            assertEquals("old.json", await(m, "PLAYLIST_NOT_LOADED", "STALE").getStringExtra(EXTRA + "FILENAME"));
            // With MAX_AGE_MILLISECS set to 0, the same stale file is expected to load.
            run(m, intent(m, "LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
            await(m, "PLAYLIST_LOADED", null);
            assertEquals("FRESH", status(m));
            run(m, intent(m, "LOAD", "none.json"));
            await(m, "PLAYLIST_NOT_LOADED", "NOT_FOUND");
            run(m, intent(m, "LOAD", "broken.json"));
            await(m, "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
            // An empty filename gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED, and the
            // broadcast still echoes the filename.
            run(m, intent(m, "LOAD", ""));
            assertEquals("", await(m, "ERROR", "ERROR_LOADING").getStringExtra(EXTRA + "FILENAME"));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsWhyNot() throws Exception {
        for (Manager m : MANAGERS) {
            m.setCurrent.accept(null);
            run(m, intent(m, "SAVE", "saved.json"));
            // With no current playlist, saving fails and no file appears.
            await(m, "ERROR", "ERROR_SAVING");
            assertFalse(app.getFileStreamPath("saved.json").exists());

            m.setCurrent.accept(shell("Audio153956/playlist_0"));
            // An empty filename also fails to save.
            run(m, intent(m, "SAVE", ""));
            await(m, "ERROR", "ERROR_SAVING");
            // Taken before the SAVE, so the file's whenExported must be at least this value.
            long before = System.currentTimeMillis();
            run(m, intent(m, "SAVE", "saved.json"));
            await(m, "PLAYLIST_SAVED", null);
            assertEquals("SAVED", status(m));
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, "saved.json");
            assertTrue(loader.whenExported >= before);
            // Deleting the file checks that it existed and keeps the next manager's no-file
            // assertion valid.
            assertTrue(app.deleteFile("saved.json"));
        }
    }

    @Test
    public void expansionFailuresAreReported() throws Exception {
        // Every feed request gets a 404 for the whole test.
        feedStatus = 404;
        for (Manager m : MANAGERS) {
            m.setCurrent.accept(null);
            run(m, expand(m, "feed.json"));
            // Without a current playlist, the error carries no PLAYLIST_ID.
            assertNull(await(m, "ERROR", "ERROR_EXPANDING").getStringExtra(EXTRA + "PLAYLIST_ID"));

            m.setCurrent.accept(shell("Podcast23196/playlist_0"));
            run(m, expand(m, "feed.json"));
            assertEquals("Podcast23196/playlist_0", await(m, "ERROR", "ERROR_EXPANDING").getStringExtra(EXTRA + "PLAYLIST_ID"));
        }
        // A failed expansion never writes the save file, even though SAVE_AFTER_EXPANDING is set.
        assertFalse(app.getFileStreamPath("feed.json").exists());
    }

    @Test
    public void cancelStopsTheExpansionAndTheInstanceLaterWork() throws Exception {
        // 0 makes the feed handler block until release is counted down, which keeps the expansion
        // in flight.
        feedStatus = 0;
        for (Manager m : MANAGERS) {
            // New latches for each manager, since the previous ones were already counted down.
            requested = new CountDownLatch(1);
            release = new CountDownLatch(1);
            m.setCurrent.accept(shell("Podcast23196/playlist_0"));
            ServiceController<? extends Service> controller = run(m, expand(m, "feed.json"));
            // Makes sure the expansion has reached the server before cancelling, waiting up to 10
            // s.
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            app.startService(new Intent(m.prefix + ".action.CANCEL", null, app, m.type));
            // The CANCEL goes to the same instance as the expansion, with startId 2.
            controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            // Cancelling is expected to make the service stop itself at once, before the held feed
            // answers.
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
            // Lets the held feed answer, so the cancelled expansion finishes and reports
            // CANCELLED_EXPANDING.
            release.countDown();
            assertEquals("Podcast23196/playlist_0",
                    await(m, "ERROR", "CANCELLED_EXPANDING").getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertFalse(app.getFileStreamPath("feed.json").exists());

            new Playlist.PlaylistLoader(shell("Audio153956/playlist_0")).save(app, "p.json");
            // After a cancel, the same instance is expected to refuse a later LOAD with
            // CANCELLED_LOADING, even for a valid file.
            controller.withIntent(intent(m, "LOAD", "p.json")).startCommand(0, 3);
            await(m, "ERROR", "CANCELLED_LOADING");
        }
    }
}
