/*
 * Robolectric tests for the playback service, driving it with the intents the screens send and
 * checking the broadcasts it emits. Playback is simulated: the bundled WAV tones and the live
 * stream URL get fake durations or errors through ShadowMediaPlayer. Time moves only when elapse
 * advances the main looper, so tracks reach their end only inside elapse. Each test binds to the
 * one service created in setUp, sends actions through send and awaits state, track, position, text
 * and error broadcasts in the order the service sends them.
 */
package com.galrivio.abdulahaljuhani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefixes for the service's actions, broadcasts and extras, each joined with a suffix such as
     * "START".
     */
    static final String ACTION = "com.galrivio.abdulahaljuhani.audio.action.";
    static final String BROADCAST = "com.galrivio.abdulahaljuhani.broadcast.";
    static final String EXTRA = "com.galrivio.abdulahaljuhani.extra.";
    /**
     * Class name that the notification's content intent must open.
     */
    static final String SCREEN = "com.galrivio.abdulahaljuhani.Audio153956";
    /**
     * Nothing listens on this URL; tests give it a fake duration or a fake IOException instead.
     */
    static final String LIVE = "http://127.0.0.1:8642/live";

    final Application app = RuntimeEnvironment.getApplication();
    Broadcasts events;
    ServiceController<AudioService> controller;
    AudioService service;
    /**
     * Start id for each delivered intent, increased by send.
     */
    int startId;

    @Before
    public void setUp() throws IOException {
        // Each bundled tone plays for 500 ms.
        giveTonesMediaInfo(500);
        // Covers the five broadcast actions the service sends, which the tests then await one
        // after another.
        events = new Broadcasts(BROADCAST + "STATE_CHANGED", BROADCAST + "TRACK_CHANGED", BROADCAST + "POSITION_CHANGED",
                BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "ERROR");
        // The start intent carries PLAYER_TYPE 0, and the binder hands back the instance the tests
        // call directly.
        Intent start = new Intent(ACTION + "START", null, app, AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** The player knows a bundled tone by its offset in the APK; each plays for the given time. */
    static void giveTonesMediaInfo(int millis) throws IOException {
        // Bundled assets open as descriptors into the APK, so the transform names each data source
        // by its start offset. The media info is registered under that same name.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String tone : new String[]{"tone_a.wav", "tone_b.wav"}) {
            try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(tone)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                        new ShadowMediaPlayer.MediaInfo(millis, 0));
            }
        }
    }

    /** A playlist of the player screen's kind: two bundled tones and the live stream. */
    Playlist screenPlaylist() {
        // Two ASSET tones and one STREAM item. The id is what reloads are matched by, and the
        // owner class is the screen the notification opens.
        Playlist playlist = new Playlist("Audio153956/playlist_0", "Audio Player", List.of(new AudioItem("Tone A", null,
                "tone_a.wav", AudioItem.Type.ASSET), new AudioItem("Tone B", null, "tone_b.wav", AudioItem.Type.ASSET),
                new AudioItem("Live stream", null, LIVE, AudioItem.Type.STREAM)));
        playlist.ownerClassName = SCREEN;
        return playlist;
    }

    /** Started as the screens start it; Robolectric hands the intent over as the system would. */
    void send(Intent intent) {
        app.startService(intent);
        // startService only records the intent. It is then taken from the queue and delivered with
        // the next start id, as the system would.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
    }

    void send(String action) {
        send(new Intent(action, null, app, AudioService.class));
    }

    void play(int index) {
        // A TRACK_INDEX extra on getPlayAction picks the track.
        send(new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index));
    }

    void awaitState(String state) throws InterruptedException {
        assertEquals(state, events.await(BROADCAST + "STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
    }

    void awaitPlaying() throws InterruptedException {
        // Each play first broadcasts Preparing and then Playing.
        awaitState("Preparing");
        awaitState("Playing");
    }

    int awaitTrack() throws InterruptedException {
        // Gives -1 if the broadcast lacks a track index.
        return events.await(BROADCAST + "TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1);
    }

    void elapse(int ms) {
        // Advances the main looper clock by ms, running whatever is due. With 500 ms tones,
        // elapse(600) lets a track reach its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() throws Exception {
        Playlist playlist = screenPlaylist();
        service.setPlaylist(playlist);
        service.startPosition = 0;
        service.setAutoStart(false);
        play(0);
        assertEquals(0, awaitTrack());
        awaitPlaying();
        assertTrue(service.isTrackLoaded() && service.isLocalPlayback());
        assertEquals(500, service.getDuration());
        assertEquals("Tone A", service.getNowPlayingText());
        // The foreground notification opens SCREEN with the playing track's index.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("TRACK_INDEX", -1));

        // Pausing stores Paused in the playlist and leaves the foreground.
        send(service.getPauseAction());
        awaitState("Paused");
        assertSame(AudioService.PlaybackState.Paused, playlist.playerState);
        assertTrue(shadowOf(service).isForegroundStopped());

        send(service.getNextAction());
        assertEquals(1, awaitTrack());
        awaitPlaying();
        assertEquals("Tone B", service.getCurrentItem().title);
        send(service.getPreviousAction());
        assertEquals(0, awaitTrack());

        // Runs pending work first, so clearing the list leaves only the broadcasts caused by the
        // seek.
        elapse(0);
        events.received.clear();
        // After Previous, track 0 (tone_a.wav) is loaded, so the seek reports that file and 200
        // ms.
        service.seekTo(200);
        Intent position = events.await(BROADCAST + "POSITION_CHANGED");
        assertEquals("tone_a.wav", position.getStringExtra(EXTRA + "FILE"));
        assertEquals(200, position.getIntExtra(EXTRA + "SEEK_POSITION", 0));

        // Stop clears the now-playing text to an empty string, unloads the track and reports
        // position -1.
        send(service.getStopAction());
        awaitState("Stopped");
        assertEquals("", events.await(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertFalse(service.isTrackLoaded());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void completionFollowsRepeatAndShuffle() throws Exception {
        // The live stream gets a 500 ms duration here, so it ends like a tone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(500, 0));
        Playlist playlist = screenPlaylist();
        service.setPlaylist(playlist);
        play(0);
        // In the default repeat mode, playback runs 0, 1, 2 and stops after the last track.
        assertEquals(List.of(0, 1, 2), tracksUntilStopped());
        assertFalse(service.isStreaming());

        // ONE_TRACK replays the same track when it ends, and the mode is stored on the playlist.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        awaitTrack();
        elapse(600);
        assertEquals(1, awaitTrack());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);

        // ALL_TRACKS wraps from the last track, the live stream, back to track 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        awaitTrack();
        awaitPlaying();
        assertTrue(service.isStreaming());
        elapse(600);
        assertEquals(0, awaitTrack());

        // A new shuffled order starts from the current track and plays each other one once.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(0);
        playlist.shuffle();
        send(service.getStopAction());
        play(0);
        List<Integer> tracks = tracksUntilStopped();
        assertEquals(0, (int) tracks.get(0));
        assertEquals(Set.of(0, 1, 2), new HashSet<>(tracks));
        assertEquals(3, tracks.size());
    }

    /** Lets each track play to its end and lists the tracks until playback stops. */
    List<Integer> tracksUntilStopped() throws InterruptedException {
        List<Integer> tracks = new ArrayList<>();
        // At most five tracks are collected, so a playlist that never stops fails the test instead
        // of looping forever.
        while (tracks.size() < 5) {
            tracks.add(awaitTrack());
            awaitPlaying();
            elapse(600);
            if (service.isStopped()) {
                return tracks;
            }
        }
        throw new AssertionError("never stopped: " + tracks);
    }

    @Test
    public void unreachableStreamIsReportedAndStops() throws Exception {
        // Opening the stream throws IOException, so the service stops and broadcasts an error
        // naming the item's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new IOException("refused"));
        service.setPlaylist(screenPlaylist());
        play(2);
        assertEquals(2, awaitTrack());
        awaitState("Stopped");
        assertEquals("Unable to play Live stream", events.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertFalse(service.isStreaming());
    }

    @Test
    public void playOfAPlaylistNotHeldLoadsItThroughItsManager() throws Exception {
        // The playlist exists only in a saved file, and the service gets a PendingIntent that
        // starts the manager loading it.
        new Playlist.PlaylistLoader(screenPlaylist()).save(app, "Audio153956_playlist.json");
        PendingIntent load = PendingIntent.getService(app, 1,
                Audio153956_PlaylistManager.createLoadIntent(app, "Audio153956_playlist.json"), 0);
        // PLAY for a playlist id the service does not hold leaves it stopped and fires the load
        // intent.
        send(new Intent(ACTION + "PLAY", null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "Audio153956/playlist_0").putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", load));
        assertTrue(service.isStopped());

        Intent loadIntent = shadowOf(app).getNextStartedService();
        // The manager, run by hand, loads the file, after which the service plays track 1 of that
        // playlist.
        Robolectric.buildService(Audio153956_PlaylistManager.class, loadIntent).create().startCommand(0, 1);
        assertEquals(1, awaitTrack());
        awaitPlaying();
        assertEquals("Audio153956/playlist_0", service.getPlaylist().id);
        assertEquals(1, service.currentTrackIndex);
    }

    @Test
    public void managerHooksReplaceOnlyTheSamePlaylistWithTracks() throws Exception {
        Playlist playlist = screenPlaylist();
        service.setPlaylist(playlist);
        play(1);
        awaitPlaying();

        // An expanded shell that only shares the playing playlist's id, and a full playlist with a
        // different id, must both be ignored.
        Playlist.Expander shell = new Playlist.Expander(app);
        shell.id = playlist.id;
        AudioService.onPlaylistExpanded(shell.build());
        Playlist other = screenPlaylist();
        other.id = "Podcast23196/playlist_0";
        AudioService.onPlaylistLoaded(other);
        // Lets work posted by the static hooks run on the main looper.
        elapse(10);
        assertSame(playlist, service.getPlaylist());

        Playlist reloaded = screenPlaylist();
        // A loaded playlist with the same id replaces the current one, keeping track 1 and the
        // Playing state.
        AudioService.onPlaylistLoaded(reloaded);
        elapse(10);
        assertSame(reloaded, service.getPlaylist());
        assertEquals(1, service.currentTrackIndex);
        assertSame(AudioService.PlaybackState.Playing, reloaded.playerState);
        assertNotSame(playlist, service.getPlaylist());
    }
}
