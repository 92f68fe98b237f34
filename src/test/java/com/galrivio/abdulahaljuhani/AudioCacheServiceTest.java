/*
 * Robolectric tests for the audio cache service, run against a local HTTP server that serves fake
 * audio bytes. Each test binds to a fresh service as a screen does. Robolectric only records the
 * services it starts, so the tests run each one by hand: the loader, saver, downloader and
 * updater. Cache broadcasts are gathered in a list and polled while the main looper is idled. A
 * test must run the next started service before awaiting the broadcast that service sends.
 */
package com.galrivio.abdulahaljuhani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.galrivio.abdulahaljuhani.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes joined with a suffix to build the extra keys and broadcast actions the service
     * uses, e.g. CACHE + "SAVED".
     */
    static final String EXTRA = "com.galrivio.abdulahaljuhani.extra.";
    static final String CACHE = "com.galrivio.abdulahaljuhani.AudioCache.broadcast.";
    static final String PROGRESS = "com.galrivio.abdulahaljuhani.FileDownloader.broadcast.PROGRESS";
    /**
     * Body length of a normal download is 3 MiB, sent in one write, and the first test checks that
     * the saved file has exactly this length.
     */
    static final int SIZE = 3 * 1024 * 1024;

    HttpServer server;
    String tone;
    Application app;
    /**
     * Holds every cache broadcast except download progress, in arrival order. find and states read
     * it from the start, so tests clear it when they want to look only at later broadcasts.
     */
    final List<Intent> received = new ArrayList<>();
    /**
     * Notification read at the latest progress broadcast, used to check the progress bar values.
     */
    Notification progressNotification;
    AudioCacheService service;
    /**
     * Controller of the service most recently run by run. A test copies it when it needs it later,
     * since the next run replaces it.
     */
    ServiceController<? extends Service> last;

    @Before
    public void setUp() throws Exception {
        // A new process: no cache maps registered yet.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByName", null);
        // Nor receivers of the services of earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Storage must look mounted, because downloadFile returns false when it is not, as
        // refusesWithoutStorageAndReportsBadFiles shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths under /slow send 40 chunks of 1 KiB with 50 ms pauses, about two seconds, so a
            // test can cancel mid-download. A length of 0 in sendResponseHeaders makes the body
            // chunked with no Content-Length, while other paths send SIZE bytes at once with their
            // length.
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, slow ? 0 : SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < (slow ? 40 : 1); i++) {
                    out.write(new byte[slow ? 1024 : SIZE]);
                    out.flush();
                    Thread.sleep(slow ? 50 : 0);
                }
            } catch (Exception ignored) {
            }
        });
        server.start();
        // The URL carries an escaped space and a query string, and the first test expects the
        // local file name to end in _tone_201.mp3.
        tone = "http://127.0.0.1:" + server.getAddress().getPort() + "/podcast/tone%201.mp3?id=1";
        app = RuntimeEnvironment.getApplication();
        service = start();
        IntentFilter filter = new IntentFilter(PROGRESS);
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(CACHE + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(PROGRESS)) {
                    // The service has updated its notification for this broadcast already.
                    progressNotification = shadowOf(context.getSystemService(NotificationManager.class))
                            .getNotification(R.id.audio_download_notification);
                } else {
                    received.add(intent);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Creates the service and binds to it as a screen does. */
    AudioCacheService start() {
        // Only create is run, then onBind with ACTION_START, and the binder's serviceRef gives
        // back the instance the tests call directly.
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        ServiceBinder<?> binder = (ServiceBinder<?>) created.onBind(new Intent(AudioCacheService.ACTION_START));
        return (AudioCacheService) binder.serviceRef.get();
    }

    /** Runs the next service the app started, as the system would, and returns it. */
    Service runNext() throws Exception {
        // getNextStartedService removes the intent from the recorded queue, so each call takes the
        // next one. If nothing was started, run then throws on the null intent.
        return run(shadowOf(app).getNextStartedService());
    }

    Service run(Intent intent) throws Exception {
        // The class comes from the intent's component, so any of the helper services the cache
        // starts can be run this way.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        last = Robolectric.buildService(type, intent).create();
        // The intent is delivered with start id 1. A later intent to the same instance must be
        // handed over by hand, as cancelsASlowDownload does with start id 2.
        last.get().onStartCommand(intent, 0, 1);
        return last.get();
    }

    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Runs up to 400 rounds of idling the main looper and sleeping 25 ms, about ten seconds,
        // so posted broadcasts are delivered while worker threads progress. If the condition never
        // holds, the assertion message lists what did arrive.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("no " + what + " in " + received, condition.getAsBoolean());
    }

    /** Waits for the service's broadcast with the given action. */
    Intent await(String action) throws InterruptedException {
        waitFor(action, () -> find(action) != null);
        return find(action);
    }

    /**
     * Returns the first match, so a repeated action gives its earliest intent unless received was
     * cleared.
     */
    Intent find(String action) {
        for (Intent intent : received) {
            if (intent.getAction().equals(CACHE + action)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Collects the STATUS extras of STATUS_CHANGE broadcasts in order, e.g. QUEUED, DOWNLOADING,
     * DOWNLOADED for a full download.
     */
    List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(CACHE + "STATUS_CHANGE")) {
                states.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return states;
    }

    /**
     * The cache file does not exist yet, so the loader reports ERROR. Clearing received afterwards
     * keeps that broadcast out of the test's own checks.
     */
    void selectNewCache(AudioCacheService on, String name) throws Exception {
        on.selectCache(name);
        assertTrue(runNext() instanceof AudioCacheLoader);
        await("ERROR");
        received.clear();
    }

    @Test
    public void downloadsAsksAgainAndDeletes() throws Exception {
        selectNewCache(service, "audio_cache.dat");
        assertTrue(service.downloadFile(tone, false));
        assertEquals(CacheState.QUEUED, service.getState(tone));
        // A queued download puts the service in the foreground before the downloader even runs.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(runNext() instanceof FileDownloader);

        Intent done = await("DOWNLOADED");
        String path = service.getFilePath(tone);
        assertEquals(path, done.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(new File(service.getCacheDirectory(), service.getKeyName(tone)).getPath(), path);
        assertTrue(path.endsWith("_tone_201.mp3"));
        assertEquals(SIZE, new File(path).length());
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states());
        assertTrue(service.isDownloaded(tone));
        assertEquals("Downloaded", service.getState(tone).getDisplayText(app));
        assertEquals(SIZE, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The last captured progress notification shows about 2 MiB of the 3 MiB, within 8192
        // bytes, while its maximum is the full size.
        assertEquals(2 * 1024 * 1024, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS), 8192);
        // After the download the service leaves the foreground and starts a saver for the new
        // state.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(runNext() instanceof AudioCacheSaver);
        await("SAVED");

        received.clear();
        // A second request for a downloaded file answers ALREADY_IN_CACHE with the same path and
        // marks the entry READY instead of downloading again.
        assertTrue(service.downloadFile(tone, false));
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheState.READY, service.getState(tone));
        // No download is started; the foreground ends and the new state is saved.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(runNext() instanceof AudioCacheSaver);
        await("SAVED");
        assertNull(shadowOf(app).peekNextStartedService());

        // Deleting removes the file and reports its path. A second delete returns false because
        // nothing is left.
        assertTrue(service.deleteCache(tone));
        assertEquals(path, await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(tone));
        assertFalse(service.deleteCache(tone));
    }

    @Test
    public void cancelsASlowDownload() throws Exception {
        // Same server on the /slow path, so the body trickles in over about two seconds.
        String slow = tone.replace("/podcast/", "/slow/");
        assertTrue(service.downloadFile(slow, false));
        FileDownloader downloader = (FileDownloader) runNext();
        // Kept for destroying the downloader after the cancel, before anything else can replace
        // last.
        ServiceController<? extends Service> downloaderController = last;
        waitFor("DOWNLOADING", () -> service.getState(slow) == CacheState.DOWNLOADING);

        // cancelDownload starts the downloader with a CANCEL intent. The test delivers that intent
        // to the running downloader with start id 2, and the downloader stops itself.
        service.cancelDownload(slow);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.galrivio.abdulahaljuhani.FileDownloader.action.CANCEL", cancel.getAction());
        downloader.onStartCommand(cancel, 0, 2);
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        downloaderController.destroy();
        // The first CANCELLED follows the cancel and destroy, and the service must have left the
        // foreground by then.
        waitFor("CANCELLED", () -> states().contains("CANCELLED"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The worker reports CANCELLED too once its download returns.
        waitFor("worker's CANCELLED", () -> Collections.frequency(states(), "CANCELLED") == 2);
        // The file is neither recorded as downloaded nor announced as DOWNLOADED.
        assertEquals(CacheState.CANCELLED, service.getState(slow));
        assertFalse(service.isDownloaded(slow));
        assertNull(find("DOWNLOADED"));
    }

    @Test
    public void positionsAreSavedAndLoadedAgain() throws Exception {
        selectNewCache(service, "audio_cache.dat");
        // A 61000 ms position and the PLAYING state are set in memory only; the save below writes
        // them out.
        service.setProgress(tone, 61000);
        service.setState(tone, CacheState.PLAYING);
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE);
        // With EXTRA_ONLY_IF_CHANGED, a save starts only when the map changed since the last save,
        // as the third call shows.
        save.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        service.onStartCommand(save, 0, 1);
        assertTrue(runNext() instanceof AudioCacheSaver);
        // The saver runs in the foreground while it writes.
        assertNotNull(shadowOf(last.get()).getLastForegroundNotification());
        // A change made while the save runs is left for the next save.
        Thread.sleep(5);
        service.setState(tone, CacheState.STOPPED);
        // SAVED names the file that was written.
        assertEquals("audio_cache.dat", await("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // STOPPED was set during the first save, so this second request still finds a change and
        // starts another saver.
        service.onStartCommand(save, 0, 2);
        assertTrue(runNext() instanceof AudioCacheSaver);
        received.clear();
        await("SAVED");
        // Nothing changed since: no third save.
        service.onStartCommand(save, 0, 3);
        assertNull(shadowOf(app).peekNextStartedService());

        // Dropping the registered maps acts like a new process, so the next service must read the
        // file to see the positions.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByName", null);
        AudioCacheService again = start();
        // A place kept before the first cache is chosen is merged into the loaded one.
        again.setProgress(tone + "&new", 3000);
        again.selectCache("audio_cache.dat");
        assertTrue(runNext() instanceof AudioCacheLoader);
        await("LOADED");
        // The saved 61000 comes back, along with the state from the second save. The entry of 3000
        // set before selection is kept, and an unknown key gives -1.
        assertEquals(61000, again.getProgress(tone));
        assertEquals(CacheState.STOPPED, again.getState(tone));
        assertEquals(3000, again.getProgress(tone + "&new"));
        assertEquals(-1, again.getProgress(tone + "&other"));
    }

    @Test
    public void mergesAnOlderCacheFileOnce() throws Exception {
        // An older map made with 16 as its first argument and no callback, written as a separate
        // cache file holding two positions.
        AudioCacheMap older = new AudioCacheMap(16, null);
        older.setProgress(tone, 5000);
        older.setProgress(tone + "&b", 7000);
        older.writeFile(app, "Podcast23196_cache.dat");
        selectNewCache(service, "audio_cache.dat");
        service.setProgress(tone, 100);

        // Merging loads the older file with a loader, and LOADED names the merged file rather than
        // the selected one.
        service.mergeCache("Podcast23196_cache.dat");
        assertTrue(runNext() instanceof AudioCacheLoader);
        assertEquals("Podcast23196_cache.dat", await("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // The current map's 100 wins over the older 5000, while the key found only in the older
        // file (7000) is added.
        assertEquals(100, service.getProgress(tone));
        assertEquals(7000, service.getProgress(tone + "&b"));
        // The merged file is deleted afterwards, and a second merge of the same name starts no
        // loader.
        waitFor("deleted file", () -> !app.getFileStreamPath("Podcast23196_cache.dat").exists());
        service.mergeCache("Podcast23196_cache.dat");
        assertNull(shadowOf(app).peekNextStartedService());
        // A missing file is remembered as not found too.
        service.mergeCache("missing.dat");
        runNext();
        // The not-found mark is a boolean in the AudioCacheService shared preferences, keyed
        // notfound_ plus the file name, and no ERROR is broadcast for it.
        waitFor("not found", () -> app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_missing.dat", false));
        assertNull(find("ERROR"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        // The download is queued while other.dat is selected, and its intent is held back without
        // running.
        selectNewCache(service, "other.dat");
        assertTrue(service.downloadFile(tone, false));
        Intent download = shadowOf(app).getNextStartedService();
        // Switching caches first saves other.dat and then loads audio_cache.dat, and both services
        // run in that order.
        service.selectCache("audio_cache.dat");
        assertTrue(runNext() instanceof AudioCacheSaver);
        await("SAVED");
        assertTrue(runNext() instanceof AudioCacheLoader);
        // The download now finishes while audio_cache.dat is selected, so the service starts an
        // updater in the foreground to record it in other.dat.
        run(download);
        waitFor("updater", () -> shadowOf(app).peekNextStartedService() != null);
        AudioCacheUpdater updater = (AudioCacheUpdater) runNext();
        assertNotNull(shadowOf(updater).getLastForegroundNotification());
        assertEquals(service.getFilePath(tone), await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The selected map gets no entry. The record lives only in other.dat's file, which is read
        // back directly here.
        assertFalse(service.hasEntry(tone));
        assertTrue(AudioCacheMap.readFile(app, "other.dat").isDownloaded(tone));
        service.selectCache("other.dat");
        assertTrue(service.isDownloaded(tone));
    }

    @Test
    public void refusesWithoutStorageAndReportsBadFiles() throws Exception {
        // Unmounted external storage makes downloadFile return false and leave the foreground, and
        // no service is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(service.downloadFile(tone, false));
        assertTrue(shadowOf(service).isForegroundStopped());
        // deleteCache on this pinned entry, which was never downloaded, also returns false.
        service.setPinned(tone, true);
        assertFalse(service.deleteCache(tone));
        assertNull(shadowOf(app).peekNextStartedService());
        // With storage unmounted, the cache directory lies under the app's internal files
        // directory.
        assertTrue(service.getCacheDirectory().startsWith(app.getFilesDir().getPath()));

        // Invalid JSON in the cache file makes the loader broadcast ERROR with an empty FILE extra
        // and no LOADED.
        Files.write(app.getFileStreamPath("audio_cache.dat").toPath(), "{not json".getBytes());
        service.selectCache("audio_cache.dat");
        runNext();
        assertEquals("", await("ERROR").getStringExtra(EXTRA + "FILE"));
        assertNull(find("LOADED"));
    }

    @Test
    public void fullMapDropsTheEldestAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Map made with 2 as its first argument. The callback records each deleted key with its
        // success flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        // a is pinned and given a one-byte file at its cache path, so its deletion can be seen.
        map.setPinned("http://h/a.mp3", true);
        File file = new File(map.getFilePath("http://h/a.mp3"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
        map.setState("http://h/b.mp3", CacheState.QUEUED);
        // Reading a makes b the eldest, so adding c drops b. Adding d then drops a even though it
        // is pinned, and deletes its file on another thread, hence the wait.
        map.getState("http://h/a.mp3");
        map.setState("http://h/c.mp3", CacheState.QUEUED);
        assertFalse(map.hasEntry("http://h/b.mp3"));
        map.setState("http://h/d.mp3", CacheState.QUEUED);
        assertFalse(map.hasEntry("http://h/a.mp3"));
        waitFor("delete", () -> !deleted.isEmpty());
        assertEquals(List.of("http://h/a.mp3 true"), deleted);
        assertFalse(file.exists());
    }
}
