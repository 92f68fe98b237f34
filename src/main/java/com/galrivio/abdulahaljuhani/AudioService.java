package com.galrivio.abdulahaljuhani;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it (START) to read its
 * state, hand it their playlist, and send it the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions;
 * it reports back with local broadcasts. Everything runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names travel in the STATE extra, so they keep their mixed case. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.galrivio.abdulahaljuhani.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String EXTRA_PREFIX = "com.galrivio.abdulahaljuhani.extra.";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = EXTRA_PREFIX + "SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_CURRENT_ITEM = EXTRA_PREFIX + "CURRENT_ITEM";
    private static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.galrivio.abdulahaljuhani.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * Position is broadcast once a second while playing.
     */
    private static final int POSITION_INTERVAL_MS = 1000;
    /** The running instance, for the playlist managers' static hooks. */
    private static AudioService running;

    /** Which screen type handed over the playlist (0 the player screen, 2 the episode screen). */
    public int playerType;
    /** Row of the current track in the playlist, -1 if none. */
    public int currentTrackIndex = -1;
    /** Where the next PLAY starts, in ms, unless the intent says SEEK_TO; used once. */
    public int startPosition;

    private MediaPlayer player;
    private Playlist playlist;
    /**
     * Starts as the placeholder so its fields can be read before the first track; its null uri
     * matches no track.
     */
    private AudioItem currentItem = AudioItem.empty();
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    private boolean streaming;
    /**
     * In ms; 0 or less starts the track at the beginning without a seek.
     */
    private int seekOnPrepared;
    /** Start once prepared; a PAUSE while preparing clears it. */
    private boolean playRequested;
    /** Play pendingIndex on its own once the playlist pendingPlaylistId is loaded. */
    private boolean autoStart;
    private String pendingPlaylistId;
    /**
     * -1 plays the loaded playlist's current row.
     */
    private int pendingIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            broadcastPosition(getCurrentPosition());
            // Reposts itself; pause, stop, a track change and onDestroy remove it.
            handler.postDelayed(this, POSITION_INTERVAL_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Holds a partial wake lock while playing, so playback goes on with the screen off (needs
        // the WAKE_LOCK permission).
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Set last, so the static hooks see the service only once its player exists.
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT and PREVIOUS play from the start; nothing happens when the playlist can't move.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                playTrack(playlist.getCurrentIndex(), 0);
            }
        }
        // Not restarted after the system kills it; playback then needs a new PLAY.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = null;
        // The ticker is removed before release, so it never asks a released player for its
        // position.
        handler.removeCallbacks(positionTicker);
        player.release();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX (else the playlist's current track) from SEEK_TO or startPosition. A
     * paused track resumes and a playing one goes on. When PLAYLIST_ID names a playlist this
     * service does not hold, its PLAYLIST_LOAD_INTENT is sent and the track plays once the
     * manager reports the load through onPlaylistLoaded.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // SEEK_TO wins; else startPosition, which is cleared right away so it applies to one PLAY
        // only.
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, startPosition);
        startPosition = 0;
        // Kept from before when the intent doesn't say.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        playRequested = true;
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // With no id, or the id of the held playlist, the track plays from the held one.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (load != null) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                autoStart = true;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // The load was not sent, so no playlist will arrive to start on its own.
                    autoStart = false;
                }
            }
            // Nothing plays now; the track starts from playlistUpdated once the playlist arrives.
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        // The same track, not stopped, is not reloaded. A Playing or Preparing track goes on; a
        // Paused one resumes where it paused, and seekTo is ignored.
        if (item != null && item.isSameAs(currentItem) && state != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            currentTrackIndex = index;
            if (state == PlaybackState.Paused) {
                start();
            }
        } else {
            playTrack(index, seekTo);
        }
    }

    /** Loads the track at index and starts it once prepared (unless paused meanwhile); stops when there is none. */
    private void playTrack(int index, int seekTo) {
        // No track at that index stops playback.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        currentItem = item;
        playRequested = true;
        prepared = false;
        seekOnPrepared = seekTo;
        handler.removeCallbacks(positionTicker);
        // reset returns the player to Idle, the only state in which setDataSource is accepted.
        player.reset();
        // Sent before the source is set, so screens learn the new row even when loading fails.
        Intent changed = new Intent(BROADCAST_TRACK_CHANGED);
        changed.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(changed);
        try {
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        // Preparing is set only once prepareAsync has been accepted.
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
    }

    /** Assets and raw resources play from the app; remote tracks from the cache, else streamed. */
    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        AssetFileDescriptor fd = null;
        if (item.isAsset()) {
            String folder = playlist.folder;
            // With folder "tracks" and uri "001.mp3" the asset is "tracks/001.mp3"; with no folder
            // it is just "001.mp3".
            fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        } else if (item.isRawResource()) {
            fd = getResources().openRawResourceFd(getResources().getIdentifier(item.uri, "raw", getPackageName()));
        }
        if (fd != null) {
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // Closed in every case; the player no longer needs the descriptor once
                // setDataSource returns.
                fd.close();
            }
            return;
        }
        // FILE tracks and non-http URLs go to the player as they are and don't count as streaming.
        String cached = item.isRemote() ? findCachedFile(item.uri) : null;
        // Streaming only when a remote track has no downloaded copy; a downloaded track plays
        // locally.
        streaming = item.isRemote() && cached == null;
        player.setDataSource(cached != null ? cached : item.uri);
    }

    /**
     * Path of the downloaded copy of a remote track, or null when it is not in the download
     * cache that the screens select.
     */
    private String findCachedFile(String uri) {
        // Only the cache registered as "audio_cache.dat" is consulted; while it isn't loaded,
        // remote tracks stream.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isDownloaded(uri)) {
            String path = cache.getFilePath(uri);
            // The entry must be marked downloaded and its file must be on disk.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (seekOnPrepared > 0) {
            player.seekTo(seekOnPrepared);
        }
        // A PAUSE during preparation cleared playRequested, so the track waits prepared and
        // Paused.
        if (playRequested) {
            start();
        } else {
            setState(PlaybackState.Paused);
        }
    }

    private void start() {
        player.start();
        setState(PlaybackState.Playing);
        // Removed first, so a resume never runs two tickers.
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
        // Called on every start, which also refreshes the notification with the current track.
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    private void pause() {
        // Cleared even when not playing, so a track still preparing won't start.
        playRequested = false;
        if (state == PlaybackState.Playing) {
            player.pause();
            handler.removeCallbacks(positionTicker);
            broadcastPosition(getCurrentPosition());
            // false leaves the service out of the foreground but keeps its notification shown.
            stopForeground(false);
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        playRequested = false;
        autoStart = false;
        prepared = false;
        handler.removeCallbacks(positionTicker);
        player.reset();
        stopForeground(true);
        // State first, so getNowPlayingText already returns "" for the broadcast below.
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
        // The service ends only once no screen is bound to it.
        stopSelf();
    }

    /** At a track's end the playlist moves on by its repeat and shuffle modes, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String title = currentItem.title != null ? currentItem.title : currentItem.uri;
        stop();
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_playback_error, title));
        broadcast(error);
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // The screens' status lines read a remote track's playback state from the download cache.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Only remote tracks have cache entries, and Preparing is not written. Playing maps to
        // STREAMING when streamed, else to PLAYING; Paused maps to PAUSED and Stopped to STOPPED.
        if (cache != null && currentItem.isRemote() && newState != PlaybackState.Preparing) {
            cache.setState(currentItem.uri, newState == PlaybackState.Paused ? CacheItem.CacheState.PAUSED
                    : newState == PlaybackState.Stopped ? CacheItem.CacheState.STOPPED
                    : streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        }
        Intent changed = new Intent(BROADCAST_STATE_CHANGED);
        // Sent as name(), e.g. "Playing".
        changed.putExtra(EXTRA_STATE, newState.name());
        changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
        changed.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcast(changed);
    }

    private void broadcastPosition(int ms) {
        Intent position = new Intent(BROADCAST_POSITION_CHANGED);
        position.putExtra(EXTRA_FILE, currentItem.uri);
        position.putExtra(EXTRA_SEEK_POSITION, ms);
        broadcast(position);
    }

    private void broadcastNowPlayingText() {
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(text);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows the track and the playlist; a tap opens the playlist's owner screen (or, when only
     * the owner prefix is known, the screen of that name) on the track.
     */
    private android.app.Notification buildNotification() {
        // Channels exist from Android 8.0 on. Re-creating an existing one keeps the user's
        // settings, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist.title)
                .setOngoing(true)
                .setShowWhen(false);
        // An ownerPrefix of "Player" gives "<package name>.Player".
        String owner = playlist.ownerClassName != null ? playlist.ownerClassName
                : playlist.ownerPrefix != null ? getPackageName() + "." + playlist.ownerPrefix : null;
        if (owner != null) {
            // The key is the plain "TRACK_INDEX", not the prefixed extra the broadcasts use. With
            // SINGLE_TOP, a screen already on top gets the intent in onNewIntent instead of
            // opening again.
            Intent open = new Intent().setClassName(this, owner)
                    .putExtra("TRACK_INDEX", currentTrackIndex)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras are
            // replaced, so a tap carries the latest row.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /** Called by a playlist manager (on its worker thread) after it loaded a playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
        post(playlist);
    }

    /** Called by a playlist manager after an expansion, with the expanded playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        post(playlist);
    }

    private static void post(final Playlist playlist) {
        // Managers call from worker threads; the update runs on the main thread like the rest of
        // the service.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked when it runs, so a playlist arriving after the service ended is dropped.
                if (running != null && playlist != null) {
                    running.playlistUpdated(playlist);
                }
            }
        });
    }

    /**
     * A playlist awaited by a PLAY is taken and its track played. Otherwise a playlist with
     * the id of this service's one replaces it, unless it has no tracks.
     */
    private void playlistUpdated(Playlist updated) {
        if (autoStart && updated.id != null && updated.id.equals(pendingPlaylistId)) {
            autoStart = false;
            setPlaylist(updated);
            // If pendingIndex is -1 and the current index is -1, row 0 plays.
            playTrack(pendingIndex != -1 ? pendingIndex : Math.max(0, updated.getCurrentIndex()), 0);
        } else if (updated.isSameAs(playlist) && updated.size() > 0) {
            setPlaylist(updated);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The track being played goes on; its row is looked up in the new playlist. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // -1 when the playing track isn't in the new playlist, which then keeps its own current
        // row.
        currentTrackIndex = playlist != null ? playlist.indexOfUri(currentItem.uri) : -1;
        if (playlist != null) {
            playlist.playerState = state;
            if (currentTrackIndex != -1) {
                playlist.setCurrentIndex(currentTrackIndex);
            }
        }
    }

    /** Whether the service starts a track on its own once an awaited playlist is loaded. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /** Whether the track being prepared starts once it is ready. */
    public void setPlayRequested(boolean playRequested) {
        this.playRequested = playRequested;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is prepared, so its duration and position are known. */
    public boolean isTrackLoaded() {
        return prepared;
    }

    /** The current track comes from the network rather than from the app, the device or the cache. */
    public boolean isStreaming() {
        // When stopped, both this and isLocalPlayback are false.
        return state != PlaybackState.Stopped && streaming;
    }

    public boolean isLocalPlayback() {
        return state != PlaybackState.Stopped && !streaming;
    }

    /** The current track, or AudioItem.empty() before the first one. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title (else its uri); "" when stopped. */
    public String getNowPlayingText() {
        if (state == PlaybackState.Stopped) {
            return "";
        }
        // An empty title also falls back to the uri.
        return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri;
    }

    /** In ms, -1 when no track is prepared. */
    public int getDuration() {
        // MediaPlayer gives no valid duration or position before it is prepared.
        return prepared ? player.getDuration() : -1;
    }

    /** In ms, -1 when no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        // Seeks before preparation are ignored; a start point goes through SEEK_TO or
        // startPosition.
        if (prepared) {
            player.seekTo(ms);
            // The target is broadcast at once, not the position the player later reports.
            broadcastPosition(ms);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
