/*
 * Builds each test's surroundings: clears static state left by earlier tests, serves the feed and
 * media from a loopback HttpServer that Loopback.route makes reachable at the episode address, and
 * binds one instance each of AudioService and AudioCacheService. runUntil delivers the intents of
 * started services, to the bound instance where there is one and to a newly built service
 * otherwise, and idles the main looper, polling until a condition holds. episodes and openEpisode
 * build on it to reach the screens the way a user would. close has to run after each test to
 * restore the proxy selector and stop the server.
 */
package com.galrivio.abdulahaljuhani;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The machine around the podcast screens: the feed (its address 127.0.0.1:8642 is a setting, so a
 * proxy leads there) and its .mp3 files served on loopback, and the system's part: one instance of
 * each bound service, the other started services run as they are started.
 */
class PodcastHost {
    /**
     * Base of every episode URL; requests to it reach the local server, whose own port is chosen
     * by the system.
     */
    static final String EPISODE = "http://127.0.0.1:8642/";
    /** Three episodes, newest first: two hours and three days old, and one without description or date. */
    static final String FEED = "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Cast</title>" + item("Three", "<description>Third episode</description>", 2 * 3600_000L)
            + item("Two", "<description>Second episode</description>", 3 * 86400_000L) + item("One", "", -1) + "</channel></rss>";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Paths in the order requested; copy-on-write because server threads add while the test thread
     * reads.
     */
    final List<String> requested = new CopyOnWriteArrayList<>();
    /**
     * Services by class; runUntil gives started intents for these classes to the same instances.
     */
    final Map<Class<?>, Service> bound = new HashMap<>();
    private final HttpServer server;
    private ProxySelector systemProxies;
    /**
     * One rising start id shared by bound and newly built services.
     */
    private int startId;

    PodcastHost() throws IOException {
        // A new process: no cache maps registered, no receivers of earlier tests.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByName", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Podcast23196_PlaylistManager.setCurrentPlaylist(null);
        // Each test starts with storage mounted; a test may unmount it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            boolean isFeed = path.equals("/podcast.xml");
            // The feed path gets the RSS text; every other path gets 64 KiB of zero bytes.
            byte[] body = isFeed ? FEED.getBytes(StandardCharsets.UTF_8) : new byte[64 * 1024];
            // .mp3 paths are audio/mpeg and anything else but the feed is text/html, which is what
            // makes a page fail as a download.
            exchange.getResponseHeaders().add("Content-Type", isFeed ? "application/rss+xml"
                    : path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The earlier default selector is kept so close can put it back.
        systemProxies = Loopback.route(server.getAddress());
        // Bound now, so a bindService with this action and class reaches these instances.
        bind(AudioService.class, "com.galrivio.abdulahaljuhani.audio.action.START");
        bind(AudioCacheService.class, AudioCacheService.ACTION_START);
    }

    static String item(String title, String more, long age) {
        // age counts milliseconds back from now; a negative age drops pubDate, as for "One".
        String date = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US).format(new Date(System.currentTimeMillis() - age));
        return "<item><title>" + title + "</title>" + more + (age < 0 ? "" : "<pubDate>" + date + "</pubDate>")
                + "<enclosure url=\"" + EPISODE + title + ".mp3\"/><itunes:duration>1:05</itunes:duration></item>";
    }

    /** Waits for the podcast screen's rows. */
    RecyclerView episodes(Podcast23196 screen) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Each round measures and lays out again, since an unlaid list has no children; it ends
        // once all three rows exist.
        runUntil("episodes", () -> {
            list.measure(1000, 1000);
            list.layout(0, 0, 1000, 1000);
            return list.getChildCount() == 3;
        });
        return list;
    }

    /** Taps the row on the podcast screen and opens the episode screen it asks for. */
    ActivityController<Podcast23196_Episode> openEpisode(int row) throws Exception {
        Podcast23196 screen = Robolectric.buildActivity(Podcast23196.class).setup().get();
        // The tap only records the intent; building the activity from it lets TRACK_INDEX come
        // from the podcast screen.
        episodes(screen).getChildAt(row).performClick();
        ActivityController<Podcast23196_Episode> episode = Robolectric.buildActivity(Podcast23196_Episode.class,
                shadowOf(screen).getNextStartedActivity()).setup();
        runUntil("cache", () -> AudioCacheService.getCache("audio_cache.dat") != null);
        return episode;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a visible item of the screen's toolbar menu. */
    static void menu(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Fails on a hidden item, so tests cannot tap what the user cannot see; the episode test
        // uses clickMenuItem for share for that reason.
        assertTrue(menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
    }

    private void bind(Class<? extends Service> type, String action) {
        Service service = Robolectric.buildService(type).create().get();
        bound.put(type, service);
        // The shadow returns this binder to a bindService whose intent matches this action and
        // component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), service.onBind(null));
    }

    /** Runs the started services and the main looper until done holds. */
    void runUntil(String what, BooleanSupplier done) throws Exception {
        // At least one round runs even if done already holds, so queued intents and looper tasks
        // still run; after 500 rounds of about 10 ms the assertion fails naming what.
        for (int i = 0; i == 0 || i < 500 && !done.getAsBoolean(); i++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = bound.get(type);
                if (service != null) {
                    service.onStartCommand(intent, 0, ++startId);
                } else {
                    // A class with no bound instance gets a newly created service for each intent.
                    Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives server and background threads time to move.
            Thread.sleep(10);
        }
        assertTrue("no " + what, done.getAsBoolean());
    }

    void close() {
        ProxySelector.setDefault(systemProxies);
        server.stop(0);
    }
}
