/*
 * Exercises the episode screen against the host's bound AudioService and AudioCacheService: play,
 * pause, seek and rewind of a streamed episode, the place kept in the cache file, the
 * download-then-play mode chosen in preferences, the date line, and failed downloads.
 * ShadowMediaPlayer only plays sources registered with playable, so the registered source decides
 * whether streaming or the downloaded copy can start. Play and pause travel as started-service
 * intents, so tap clicks and then has the host run its services until the player reaches the
 * expected state. drag and play move the seek bar and the looper clock directly.
 */
package com.galrivio.abdulahaljuhani;

import static com.galrivio.abdulahaljuhani.PodcastHost.EPISODE;
import static com.galrivio.abdulahaljuhani.PodcastHost.menu;
import static com.galrivio.abdulahaljuhani.PodcastHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The episode screen, its play modes and its place in each episode. */
@RunWith(RobolectricTestRunner.class)
public class Podcast23196_EpisodeTest {
    PodcastHost host;
    AudioService player;

    @Before
    public void setUp() throws Exception {
        host = new PodcastHost();
        // The one AudioService instance the host hands to every bind, so the test reads the same
        // player the screens drive.
        player = (AudioService) host.bound.get(AudioService.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    static void playable(String source) {
        // Registers a 65000 ms duration with no preparation delay, which is the 1:05 the screen
        // shows as the total.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(65000, 0));
    }

    static String controls(Podcast23196_Episode screen) {
        // Status text, current time, and which of the two buttons is shown, e.g.
        // "Paused|0:03|play"; a hidden pause button reads as "play".
        return text(screen, R.id.status_text) + "|" + text(screen, R.id.time_current)
                + (screen.findViewById(R.id.pause).isShown() ? "|pause" : "|play");
    }

    void tap(Podcast23196_Episode screen, int id, boolean playing) throws Exception {
        // Idling first lets pending UI work, such as swapping play and pause, land before the
        // click.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(id).performClick();
        // The flag picks both the state waited for and the name reported if the wait runs out.
        host.runUntil(playing ? "playing" : "paused", () -> player.isPlaying() == playing);
    }

    static void drag(Podcast23196_Episode screen, int ms) {
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        seekBar.setProgress(ms);
        // The listener is called directly with fromUser true so the screen treats it as a user
        // seek; ms is milliseconds, 30000 showing as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, ms, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void play(Duration time) {
        // idleFor advances the main looper clock, so the player position and the time display move
        // by that much, e.g. 3 s of play showing 0:03.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** The texts the status line shows from now on, each change once. */
    static List<String> statusLine(Podcast23196_Episode screen) {
        List<String> shown = new ArrayList<>();
        ((TextView) screen.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Empty texts are skipped, so clearing the line between two states adds no entry.
                if (s.length() > 0 && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(s.toString()))) {
                    shown.add(s.toString());
                }
            }
        });
        return shown;
    }

    /** Opens the episode screen on a playlist of these episodes, as the podcast screen hands it over. */
    ActivityController<Podcast23196_Episode> open(AudioItem... episodes) throws Exception {
        // The playlist must be set before the activity is built, since the screen reads the
        // episode at TRACK_INDEX from the current playlist.
        Podcast23196_PlaylistManager.setCurrentPlaylist(new Playlist("Podcast23196/playlist_0", "Cast", List.of(episodes)));
        ActivityController<Podcast23196_Episode> screen = Robolectric.buildActivity(Podcast23196_Episode.class,
                new Intent(host.app, Podcast23196_Episode.class).putExtra("TRACK_INDEX", 0)).setup();
        // The cache map only appears once the cache service has handled its start, which happens
        // inside the host's service loop.
        host.runUntil("cache", () -> AudioCacheService.getCache("audio_cache.dat") != null);
        return screen;
    }

    static AudioItem episode(String uri, String description, String date) {
        // Every episode is titled "Notes"; only uri, description and the raw date string that the
        // date line parses vary.
        AudioItem item = new AudioItem("Notes", description, uri, AudioItem.Type.URL);
        item.date = date;
        return item;
    }

    @Test
    public void episodeStreamsPausesSeeksRewindsAndKeepsItsPlace() throws Exception {
        playable(EPISODE + "Two.mp3");
        playable(EPISODE + "Three.mp3");
        // Row 1 of the feed is "Two", hence "2 of 3" below.
        ActivityController<Podcast23196_Episode> two = host.openEpisode(1);
        Podcast23196_Episode screen = two.get();
        // The feed dated "Two" three days back; the total 1:05 matches the 65000 ms registered
        // above.
        assertEquals("2 of 3|3 days ago|Two|Second episode|1:05", text(screen, R.id.track_text) + "|"
                + text(screen, R.id.date_text) + "|" + text(screen, R.id.title_text) + "|"
                + text(screen, R.id.description_text) + "|" + text(screen, R.id.time_total));
        assertEquals("|0:00|play", controls(screen));

        tap(screen, R.id.play, true);
        assertTrue(player.isStreaming());
        // Three seconds of looper time after play show as 0:03 once paused.
        play(Duration.ofSeconds(3));
        tap(screen, R.id.pause, false);
        assertEquals("Paused|0:03|play", controls(screen));
        // Seeking while paused moves the player as well, checked below as 30000 ms.
        drag(screen, 30000);
        assertEquals("Paused|0:30|play", controls(screen));
        assertEquals(30000, player.getCurrentPosition());
        tap(screen, R.id.play, true);
        // 30 s from the drag plus 2 s of play give 0:32.
        play(Duration.ofSeconds(2));
        assertEquals("Streaming|0:32|pause", controls(screen));
        // Rewind restarts at 0:00 and keeps streaming; 20 s more then show as 0:20.
        menu(screen, R.id.rewind);
        assertEquals("Streaming|0:00|pause", controls(screen));
        play(Duration.ofSeconds(20));
        tap(screen, R.id.pause, false);
        assertEquals("Paused|0:20|play", controls(screen));

        // Leaving saves the place in the cache file; the next episode keeps its own.
        Broadcasts saved = new Broadcasts("com.galrivio.abdulahaljuhani.AudioCache.broadcast.SAVED");
        two.pause().stop().destroy();
        // The save is announced by broadcast after destroy; waiting for it makes sure the file
        // holds the place before it is read back.
        host.runUntil("saved", () -> !saved.received.isEmpty());
        // 0:20 is stored in milliseconds, 20000.
        assertEquals(20000, AudioCacheMap.readFile(host.app, "audio_cache.dat").getProgress(EPISODE + "Two.mp3"));
        ActivityController<Podcast23196_Episode> three = host.openEpisode(0);
        // "Three" has no saved place, so it opens at 0:00 even though "Two" was left at 0:20.
        assertEquals("|0:00|play", controls(three.get()));
        tap(three.get(), R.id.play, true);
        assertEquals("Three", player.getNowPlayingText());
        three.pause().stop().destroy();

        // Back on the paused episode: its place from the cache, and the way to the one playing.
        screen = host.openEpisode(1).get();
        // With "Three" playing, the reopened "Two" screen shows its own place from the cache, not
        // the player's position.
        assertEquals("Paused|0:20|play", controls(screen));
        menu(screen, R.id.goto_current_track);
        // goto_current_track switches the screen to the playing episode, index 0, shown as "1 of
        // 3".
        assertEquals("1 of 3|Three", text(screen, R.id.track_text) + "|" + text(screen, R.id.title_text));
        assertEquals("Streaming", text(screen, R.id.status_text));

        // Share is removed from this screen's menu (showShareItem is false); its handler still answers.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String shared = share.getStringExtra(Intent.EXTRA_TEXT);
        // Only the start and end of the shared text are fixed; the part between "Cast, " and ") "
        // is not checked.
        assertTrue(shared, shared.startsWith("Listening to Three (Cast, ") && shared.endsWith(") " + EPISODE + "Three.mp3"));

        menu(screen, R.id.stop);
        // Stop reaches the service through its intents; afterwards the controls reset to an empty
        // status, 0:00 and play.
        host.runUntil("stopped", player::isStopped);
        assertEquals("|0:00|play", controls(screen));
    }

    @Test
    public void downloadFirstChosenInPreferencesDownloadsThenPlaysTheCachedCopyFromItsPlace() throws Exception {
        ActivityController<Podcast23196_Episode> two = host.openEpisode(1);
        Podcast23196_Episode screen = two.get();
        // Only the downloaded copy is known to the player: streaming would fail.
        String path = AudioCacheService.getCache("audio_cache.dat").getFilePath(EPISODE + "Two.mp3");
        playable(path);
        // The episode is kept at 0:30.
        drag(screen, 30000);

        // The preferences activity is built from the intent the menu item started, as the system
        // would start it.
        menu(screen, R.id.preferences);
        // Pause, start of preferences, then stop follow the lifecycle order Android uses when one
        // screen covers another.
        two.pause();
        ActivityController<PodcastPreferences> preferences = Robolectric.buildActivity(PodcastPreferences.class,
                shadowOf(screen).getNextStartedActivity()).setup();
        two.stop();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) preferences.get().getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        RecyclerView list = fragment.getListView();
        // The preference rows only exist as children after measure and layout.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download, then play", fragment.findPreference("DEFAULT_PLAY_MODE").getSummary().toString());
        // Back finishes preferences and the episode screen restarts and resumes, so it meets the
        // new play mode on its next play.
        preferences.get().onBackPressed();
        preferences.pause();
        two.restart().resume();
        preferences.stop().destroy();

        // Attached before the tap so every status from "Queued" on is caught.
        List<String> shown = statusLine(screen);
        tap(screen, R.id.play, true);
        assertEquals(List.of("Queued", "Downloading", "Downloaded", "Playing"), shown);
        // No stream request was made: the one media request is the download of "Two".
        assertEquals(List.of("/podcast.xml", "/Two.mp3"), host.requested);
        // The host answers media paths with 64 KiB of zero bytes, and all of it lands at the
        // cache's file path.
        assertEquals(64 * 1024, new File(path).length());
        assertFalse(player.isStreaming());
        // Playback of the downloaded copy starts from the 0:30 kept before.
        assertEquals("Playing|0:30|pause", controls(screen));
    }

    @Test
    public void dateLineReadsFeedDatesAndShowsOthersAsWritten() throws Exception {
        long now = System.currentTimeMillis();
        // Five date strings follow: ISO with an offset five minutes back, day-month-year with a
        // zone three hours back, a plain date, free text, and null.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("GMT+01:00"));
        SimpleDateFormat rfc = new SimpleDateFormat("d MMM yyyy HH:mm z", Locale.US);
        String[] dates = {iso.format(new Date(now - 5 * 60_000)), rfc.format(new Date(now - 3 * 3600_000)), "2024-01-01", "Someday", null};
        AudioItem[] episodes = new AudioItem[dates.length];
        for (int i = 0; i < dates.length; i++) {
            // The last episode has neither description nor date.
            episodes[i] = episode(EPISODE + i + ".mp3", i == 4 ? null : "About it", dates[i]);
        }
        ActivityController<Podcast23196_Episode> screen = open(episodes);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < dates.length; i++) {
            // newIntent switches the same activity to another episode by index.
            screen.newIntent(new Intent().putExtra("TRACK_INDEX", i));
            View date = screen.get().findViewById(R.id.date_text);
            // "-" marks a hidden date line.
            shown.add((date.getVisibility() == View.VISIBLE ? text(screen.get(), R.id.date_text) : "-") + "|" + text(screen.get(), R.id.description_text));
        }
        // Recent feed dates read as relative times, the plain date is reformatted, free text is
        // shown as written, and the null pair hides the date and shows a placeholder description.
        assertEquals(List.of("5 min. ago|About it", "3 hr. ago|About it", "Jan 1, 2024|About it", "Someday|About it",
                "-|No description"), shown);
    }

    @Test
    public void downloadFirstReportsAPageInsteadOfAudioAndMissingStorage() throws Exception {
        // Written as the same string the preferences screen stores for its download entry.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // The host answers any path not ending in .mp3 as text/html, which the download rejects.
        Podcast23196_Episode screen = open(episode(EPISODE + "notes.html", null, null)).get();
        List<String> shown = statusLine(screen);
        // Waiting for "not playing" holds at once; the wait below is the one for the failure.
        tap(screen, R.id.play, false);
        host.runUntil("error", () -> text(screen, R.id.status_text).equals("Download failed"));
        // The detailed error passes through the status line before "Download failed", so only the
        // recorder still holds it.
        assertTrue(shown.toString(), shown.contains("Error: Unacceptable content type text/html for " + EPISODE + "notes.html"));
        assertEquals(List.of("/notes.html"), host.requested);
        assertTrue(player.isStopped());

        // With storage unmounted the second play fails before any request, leaving one entry in
        // requested.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        tap(screen, R.id.play, false);
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        assertEquals(1, host.requested.size());
    }
}
