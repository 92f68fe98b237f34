/*
 * Runs the Audio153956 screen under Robolectric against a local HTTP server that serves the remote
 * playlist and a stream status page. One AudioService is created in setUp and its binder is handed
 * to every bind, so the screen and the test see the same service; other services the screen starts
 * are created and run by deliver. start() brings the screen up and waits through the playlist
 * manager's fetch and save, after which each test taps, long-presses and picks menu items as a
 * user would. Checks read views, toasts, dialogs, preferences, the media store and the broadcasts
 * collected in events.
 */
package com.galrivio.abdulahaljuhani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import hotchemi.android.rate.AppRate;

/** The audio player screen, with its rate prompt, run as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class Audio153956Test {
    /**
     * Prefixes of the actions the player, the ringtone service and the playlist manager broadcast;
     * the full actions are built from them in setUp.
     */
    static final String BROADCAST = "com.galrivio.abdulahaljuhani.broadcast.";
    static final String RINGTONE = "com.galrivio.abdulahaljuhani.SetRingtoneService.";
    static final String MANAGER = "com.galrivio.abdulahaljuhani.Audio153956.PlaylistManager.broadcast.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service is created but never destroyed until tearDown, so one instance lives through the
     * whole test.
     */
    ServiceController<AudioService> audio;
    AudioService service;
    ActivityController<Audio153956> screen;
    Audio153956 activity;
    Broadcasts events;
    /**
     * Raised by deliver for each command so every startCommand gets a fresh start id.
     */
    int startId;
    /** The remote playlist served at 127.0.0.1:8642/playlist.m3u; null when it cannot be had. */
    volatile String m3u = "#EXTM3U\n#EXTINF:65,Track one\none.mp3\n#EXTINF:65,Track two\ntwo.mp3\n";
    /**
     * The server's handler thread adds paths while the test thread reads the list, hence a
     * concurrent list.
     */
    final List<String> requested = new CopyOnWriteArrayList<>();
    HttpServer server;
    /**
     * The selector in effect before routing, put back in tearDown.
     */
    ProxySelector systemProxies;

    @Before
    public void setUp() throws IOException {
        // Each bundled tone plays for 65 s in the host's player.
        AudioServiceTest.giveTonesMediaInfo(65000);
        // Made before the screen or any service exists, so it covers the ten actions from the
        // first broadcast on.
        events = new Broadcasts(BROADCAST + "STATE_CHANGED", BROADCAST + "TRACK_CHANGED", BROADCAST + "POSITION_CHANGED",
                RINGTONE + "RINGTONE_SET", RINGTONE + "ERROR", MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED",
                MANAGER + "PLAYLIST_EXPANDED", MANAGER + "PLAYLIST_SAVED", MANAGER + "ERROR");
        // The data's remote parts at 127.0.0.1:8642: the playlist, the live stream's status page.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every path is recorded, so a test can check how often the playlist was fetched.
            requested.add(path);
            // A null m3u makes the playlist path answer 404, and so does any other path than these
            // two.
            String body = path.equals("/playlist.m3u") ? m3u
                    : path.equals("/7.html") ? "<html><body>3,1,15,100,2,128,Band - Song</body></html>" : null;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells the server there is no body, which is what a 404 here sends.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        systemProxies = Loopback.route(server.getAddress());
        audio = Robolectric.buildService(AudioService.class).create();
        service = audio.get();
        // Any bind to AudioService now returns this instance's binder, so the screen controls the
        // same service the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        if (screen != null) {
            // The screen goes first so it unbinds before the service is destroyed.
            screen.pause().stop().destroy();
        }
        audio.destroy();
        // Later tests in the same JVM get the original proxy selector back.
        ProxySelector.setDefault(systemProxies);
        server.stop(0);
    }

    /** Starts the screen; with no saved playlist it fetches the remote one, shows it and saves it. */
    void start() throws InterruptedException {
        // setup takes the screen through create, start, resume and becoming visible.
        screen = Robolectric.buildActivity(Audio153956.class).setup();
        activity = screen.get();
        // The playlist manager is the only service other than AudioService that the screen starts
        // on launch.
        assertEquals(List.of("Audio153956_PlaylistManager"), deliver());
        events.await(MANAGER + "PLAYLIST_NOT_LOADED");
        // After the manager finds no saved playlist the screen starts it again to fetch the remote
        // one; this delivers that start.
        deliver();
        events.await(MANAGER + "PLAYLIST_EXPANDED");
        events.await(MANAGER + "PLAYLIST_SAVED");
    }

    int rows() {
        // The count covers the bundled tones, the fetched tracks and the live stream.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    boolean spinning() {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded();
    }

    /** The row as laid out now (a list that arrives later is not laid out until the next frame). */
    View row(int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A frame is forced because a list that arrives after the screen was shown has no row
        // views until it is laid out.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        // A position outside the laid-out rows has no holder, so this would fail for such a row.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(int id) {
        // Searches the whole window, so views outside the content area are found too.
        return text(activity.getWindow().getDecorView(), id);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // Any service the click started runs before the caller checks its effects.
        deliver();
    }

    /** Hands each service the screen started its intent, as the system would. */
    List<String> deliver() {
        List<String> started = new ArrayList<>();
        Intent intent;
        // Drains the started-service queue in the order the screen started them.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Intents for AudioService go to the one shared instance instead of a new one.
            if (name.equals(AudioService.class.getName())) {
                // START is the screen's bind, not a start.
                if (!intent.getAction().endsWith(".START")) {
                    // The intent is handed to the existing service as a fresh command, as a second
                    // startService would be.
                    audio.withIntent(intent).startCommand(0, ++startId);
                }
                // AudioService is never listed, so the returned names show only the other services
                // started.
                continue;
            }
            // For example ".SetRingtoneService" becomes "SetRingtoneService".
            started.add(intent.getComponent().getShortClassName().substring(1));
            try {
                // Each other service is a new instance built with its intent, created and given a
                // single command.
                Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                // A class that cannot be loaded fails the test.
                throw new AssertionError(e);
            }
        }
        return started;
    }

    void awaitState(String state) throws InterruptedException {
        // Other states may be broadcast first, so each STATE_CHANGED is read and dropped until the
        // wanted state arrives; the empty body is the wait.
        while (!state.equals(events.await(BROADCAST + "STATE_CHANGED").getStringExtra("com.galrivio.abdulahaljuhani.extra.STATE"))) {
        }
        // Runs main-looper tasks that are already due, so the screen has handled the change before
        // views are read.
        elapse(0);
    }

    void awaitTrack(String title) throws InterruptedException {
        // The track change comes before playback starts, so both are awaited before the title is
        // checked.
        events.await(BROADCAST + "TRACK_CHANGED");
        awaitState("Playing");
        assertEquals(title, text(R.id.track_title));
    }

    void elapse(int ms) {
        // The main looper's clock moves on by the given time and tasks due by then run; 0 runs
        // only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Long-presses a row and picks an item of the context menu that opens. */
    void contextItem(int index, int titleRes) {
        row(index).performLongClick();
        // The long press shows the context menu as an alert dialog, so the latest one is the menu.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Items are matched by their shown text against the string resource.
            if (String.valueOf(list.getItemAtPosition(i)).equals(activity.getString(titleRes))) {
                shadowOf(menu).clickOnItem(i);
                // A picked item may start a service, such as SetRingtoneService, which runs here.
                deliver();
                return;
            }
        }
        // Reached when the menu lacks the item, such as an action a row does not offer.
        throw new AssertionError("no item " + activity.getString(titleRes));
    }

    /** Runs the main looper until the lookup ends and the track info dialog shows. */
    android.support.v7.app.AlertDialog awaitInfo() throws InterruptedException {
        // Up to 400 rounds with 10 ms sleeps, about 4 s, because the lookup runs off the main
        // thread and its result is posted back to the main looper, which elapse(0) then runs.
        for (int i = 0; i < 400; i++) {
            elapse(0);
            // The info dialog is a support AlertDialog, unlike the platform ProgressDialog shown
            // while the lookup runs.
            if (ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog) {
                return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info");
    }

    String shared() {
        Intent send = shadowOf(activity).getNextStartedActivity();
        // Sharing must go out as a plain-text send intent.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void ratePromptShowsOnceInstallIsOldEnough() throws Exception {
        // AppRate keeps the application it first met; its preferences are the ones it reads.
        Context rateContext = ReflectionHelpers.getField(AppRate.with(app), "context");
        SharedPreferences rate = rateContext.getSharedPreferences("android_rate_pref_file", 0);
        // Backdates the install by 2 × 86 400 000 ms, two days, so the prompt's age test passes on
        // this start.
        rate.edit().putLong("android_rate_install_date", System.currentTimeMillis() - 2 * 86400000L).commit();
        start();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(app.getString(R.string.rate_popup_text), shadowOf(prompt).getMessage());
        // The backdated date is removed so it cannot reach later tests through the same
        // preferences.
        rate.edit().clear().commit();
    }

    @Test
    public void showsTitleRowsAndIdleControls() throws Exception {
        start();
        assertEquals("Audio", activity.getTitle());
        // Row order: the two bundled tones, the two tracks of the fetched .m3u, then the live
        // stream.
        assertEquals("Tone A", text(row(0), R.id.title_text));
        assertEquals("Half a second of E5 (660 Hz)", text(row(1), R.id.description_text));
        assertEquals("Track one", text(row(2), R.id.title_text));
        assertEquals("Track two", text(row(3), R.id.title_text));
        assertEquals("Live stream", text(row(4), R.id.title_text));
        assertEquals("The live stream served on this machine", text(row(4), R.id.description_text));
        assertEquals(5, rows());
        ScreenText.print(activity);
        assertEquals("No track", text(R.id.track_title));
        // With no track both times show zero.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // Seeking is disabled while nothing is loaded.
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
        for (int id : new int[]{R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void playsPausesSkipsSeeksMovesOnAndStops() throws Exception {
        start();
        row(0).performClick();
        deliver();
        awaitTrack("Tone A");
        // Each tone was given 65 000 ms, which formats as 65 s, "1:05".
        assertEquals("1:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        awaitState("Paused");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        awaitState("Playing");
        click(R.id.next);
        awaitTrack("Tone B");
        click(R.id.prev);
        awaitTrack("Tone A");

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly as a user drag; 60 000 is taken as milliseconds and
        // shows as "1:00".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        events.await(BROADCAST + "POSITION_CHANGED");
        assertEquals("1:00", text(R.id.time_current));
        // From 60 s on a 65 s track, 6 s more passes the end at 65 s, so playback moves on to Tone
        // B.
        elapse(6000);
        awaitTrack("Tone B");

        shadowOf(activity).clickMenuItem(R.id.stop);
        // Stop starts a command for AudioService, which deliver hands to it.
        deliver();
        awaitState("Stopped");
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatModesAreShownSavedAndFollowed() throws Exception {
        start();
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = app.getSharedPreferences("com.galrivio.abdulahaljuhani.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // A white SRC_IN tint is how the indicator shows shuffle as on.
        assertEquals(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // Each tap moves repeat one step: off, one track, all tracks, then off again after three
        // taps.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // The menu items set the modes directly rather than stepping through them, and save to the
        // same keys.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        row(1).performClick();
        deliver();
        awaitTrack("Tone B");
        // With one-track repeat, 66 s passes the 65 s end and the same track starts again at index
        // 1.
        elapse(66000);
        awaitTrack("Tone B");
        assertEquals(1, service.currentTrackIndex);
    }

    @Test
    public void remotePlaylistIsFetchedSavedReusedRefreshedAndPlayed() throws Exception {
        // First start: no saved playlist, so the .m3u is fetched under the spinner, shown and saved.
        screen = Robolectric.buildActivity(Audio153956.class).setup();
        activity = screen.get();
        assertEquals(List.of("Audio153956_PlaylistManager"), deliver());
        events.await(MANAGER + "PLAYLIST_NOT_LOADED");
        // The refresh item's action view stays expanded while the fetch runs.
        assertTrue(spinning());
        deliver();
        events.await(MANAGER + "PLAYLIST_EXPANDED");
        assertFalse(spinning());
        assertEquals(5, rows());
        events.await(MANAGER + "PLAYLIST_SAVED");
        // One fetch so far, since this start had no saved playlist.
        assertEquals(List.of("/playlist.m3u"), requested);
        screen.pause().stop().destroy();
        // Destroying the screen starts no service.
        assertEquals(List.of(), deliver());

        // A second start within a day shows the saved copy without fetching.
        screen = Robolectric.buildActivity(Audio153956.class).setup();
        activity = screen.get();
        deliver();
        events.await(MANAGER + "PLAYLIST_LOADED");
        assertEquals("Track two", text(row(3), R.id.title_text));
        // The request list is unchanged, so the saved copy was used.
        assertEquals(List.of("/playlist.m3u"), requested);

        // Refresh fetches the changed .m3u.
        m3u += "#EXTINF:65,Track three\nthree.mp3\n";
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(spinning());
        deliver();
        events.await(MANAGER + "PLAYLIST_EXPANDED");
        assertEquals("Track three", text(row(4), R.id.title_text));
        assertEquals(6, rows());

        // With the .m3u gone the spinner stops and the list stays.
        m3u = null;
        shadowOf(activity).clickMenuItem(R.id.refresh);
        deliver();
        assertEquals("ERROR_EXPANDING", events.await(MANAGER + "ERROR").getStringExtra("com.galrivio.abdulahaljuhani.PlaylistManager.extra.STATUS"));
        assertFalse(spinning());
        // A failed refresh keeps the list shown before it.
        assertEquals(6, rows());

        // "two.mp3" resolves against the playlist's address to this URL; registering it gives the
        // player a 65 s length, so the total shows "1:05".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8642/two.mp3"), new ShadowMediaPlayer.MediaInfo(65000, 0));
        row(3).performClick();
        deliver();
        awaitTrack("Track two");
        assertEquals("1:05", text(R.id.time_total));
    }

    @Test
    public void sharesTheTrackFromMenuAndRow() throws Exception {
        start();
        shadowOf(activity).clickMenuItem(R.id.share);
        // With nothing played the shared text names the app rather than a track.
        assertEquals("Listening to Audio Player", shared());
        row(0).performClick();
        deliver();
        awaitTrack("Tone A");
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone A", shared());
        contextItem(4, R.string.audio_context_menu_share);
        // Sharing the live stream adds its URL after the title.
        assertEquals("Listening to Live stream http://127.0.0.1:8642/live", shared());
    }

    @Test
    public void trackInfoOfToneAndLiveStream() throws Exception {
        start();
        contextItem(0, R.string.audio_context_menu_track_info);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The progress dialog shows while the lookup runs.
        assertEquals("Getting track info…", shadowOf(progress).getMessage());
        android.support.v7.app.AlertDialog info = awaitInfo();
        assertEquals("Tone A", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Half a second of A4 (440 Hz)", text(info.getWindow().getDecorView(), R.id.description_text));
        // A bundled tone has no server status, so the status text is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it (Android on each show).
        activity.removeDialog(2);

        contextItem(4, R.string.audio_context_menu_track_info);
        info = awaitInfo();
        View view = info.getWindow().getDecorView();
        // The title gains the song from the status page, after a blank line.
        assertEquals("Live stream\n\nBand - Song", text(view, R.id.title_text));
        // Built from the served status line: online status 1 shows as "Online", with 3 listeners,
        // 2 unique, 15 peak, 100 max and 128 kbit/s.
        assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 15\nMax listeners: 100\nBitrate: 128 kbit/s",
                text(view, R.id.shoutcast_text));
        assertEquals("The live stream served on this machine", text(view, R.id.description_text));
    }

    void allowWriteSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The app-op mode for this app's uid decides whether the screen finds it may write
        // settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsRingtoneAfterPermissionSteps() throws Exception {
        // A mounted state makes the storage check pass.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the op errored the screen first asks to open the system's write-settings page.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        start();
        contextItem(0, R.string.audio_context_menu_ringtone);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), text(ask.getWindow().getDecorView(), android.R.id.message));
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        elapse(0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings page is opened for this package only.
        assertEquals("package:com.galrivio.abdulahaljuhani", settings.getDataString());

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Coming back with the op now allowed, the screen moves on to asking for storage
        // permission.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(request.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A result of 0 is PERMISSION_GRANTED, after which the screen starts the ringtone service.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertEquals(List.of("SetRingtoneService"), deliver());
        events.await(RINGTONE + "RINGTONE_SET");
        // The default ringtone must now point at the media row the service inserted.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.Media.IS_RINGTONE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Tone A", row.getString(0));
            // IS_RINGTONE is stored as 1 for a ringtone.
            assertEquals(1, row.getInt(1));
        }
        try (AssetFileDescriptor tone = app.getAssets().openFd("tone_a.wav");
             InputStream copy = app.getContentResolver().openInputStream(sound)) {
            // Equal lengths show the whole asset was copied into the shared file.
            assertEquals(tone.getLength(), copy.readAllBytes().length);
        }
    }

    @Test
    public void liveStreamAndMissingStorageAreRefused() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        contextItem(4, R.string.audio_context_menu_alarm_sound);
        // A live stream is refused with a toast, before storage is looked at.
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // With storage removed, setting a bundled tone is refused too.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextItem(0, R.string.audio_context_menu_notification_sound);
        assertEquals("Storage is not available, so the track cannot be set as the notification sound",
                ShadowToast.getTextOfLatestToast());
        // Neither refusal started a service.
        assertEquals(List.of(), deliver());
    }
}
