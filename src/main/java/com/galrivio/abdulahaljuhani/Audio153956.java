/*
 * Shows a list of audio tracks in a RecyclerView above a bar of transport controls, and drives a
 * bound AudioService that does the actual playback. The playlist is built in memory from resource
 * arrays through Playlist.Expander, or, when the tracks are expandable, is loaded, expanded and
 * saved as a JSON file by Audio153956_PlaylistManager, which answers through local broadcasts
 * handled by PlaylistManagerReceiver. Player state flows back the same way: AudioServiceReceiver
 * reacts to state, position, title and error broadcasts, while updatePlayerUi and progressTicker
 * read the service directly. The service binding and all three receivers are set up in onStart and
 * released in onStop. Shuffle and repeat modes are kept in shared preferences and pushed to both
 * the local playlist and the service's playlist.
 */
package com.galrivio.abdulahaljuhani;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrivio.abdulahaljuhani.AudioService.PlaybackState;
import com.galrivio.abdulahaljuhani.CacheItem.CacheState;
import com.galrivio.abdulahaljuhani.Playlist.AdvanceReason;
import com.galrivio.abdulahaljuhani.Playlist.Expander;
import com.galrivio.abdulahaljuhani.Playlist.PlaylistOrigin;
import com.galrivio.abdulahaljuhani.Playlist.RepeatMode;
import com.galrivio.abdulahaljuhani.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control buttons, for row clicks and for row context
 * menus; onItemClick and onItemContextMenu carry the row position that later menu handlers decode.
 */
public class Audio153956 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, RecyclerHelper.ItemClickListener, RecyclerHelper.ContextMenuListener {


    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent screen can
     * be reached from here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set from the toolbar swatch and used only as the background of the music_controls bar.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate resolves it once, and the share fallbacks use it to get
     * the app name.
     */
    int appNameId = -1;
    private String currentTitle;
    /**
     * Set true when a configuration-change instance is retained and reset to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * When true and no explicit track was requested, track 0 is played once the playlist and the
     * service are both ready; onCreate starts it at false.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 after its one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track arrays have to be expanded by the playlist manager; it decides whether
     * onRestart reloads and onStop saves the playlist file, and it survives recreation through the
     * saved state.
     */
    private boolean playlistExpandable;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private Playlist playlist;
    /**
     * Menu group of a sound-setting request in flight (1 ringtone, 2 notification, 3 alarm); -1
     * when nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row that the pending sound request applies to; kept across the permission dialogs
     * and cleared to -1 with pendingRequestCode.
     */
    private int pendingPosition = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * One Toast is reused by showToast, so quick repeated taps replace the text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Refresh menu item, or null while the menu does not exist or has no refresh entry;
     * start/stopRefreshAnimation only act on it when set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested while no menu item existed yet, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist
     * comes from the playlist manager.
     */
    private boolean refreshNeeded;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Tint for active controls; the initial literal stays in effect only when applyThemeColors
     * finds neither an accent colour nor a toolbar theme.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive indicators; applyThemeColors first copies primaryColor into it and then
     * derives it from the toolbar theme when one exists.
     */
    private int secondaryColor = -536870913;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * True once bindService was called; onStart and onStop check it together with serviceBound, so
     * a bind in flight is neither repeated nor left unbound.
     */
    private boolean serviceBinding = false;
    /**
     * Live service instance taken from the binder; it stays set after onStop and is cleared only
     * in onDestroy.
     */
    private AudioService audioService;
    /**
     * These flags gate the context-menu entries and the share action; each starts true and nothing
     * here changes it.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenu = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toggled by the blinker runnable on each tick to alternate the elapsed-time label between
     * visible and invisible.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; the dialog
     * code uses it to move work back onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set by cacheConnection; every cache action falls back to an intent sent to AudioCacheService
     * while this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheControl cachedTrack;
    /**
     * Cancelled and dropped in onStop, which interrupts the per-item loop through its isCancelled
     * checks.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track-info dialog (id 2); onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog, saved across recreation and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog should be on screen; both the OK button and cancellation
     * clear it, and onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Track whose information is being fetched for dialog 3; it is saved as a parcelable so a
     * recreated activity can resume the fetch.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata task; cancelling dialog 3 or destroying the activity cancels it so no
     * callback is left pending.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's URI by isNewTrackHtml; only a non-null URI different from this
     * value starts a network fetch.
     */
    volatile String lastTrackHtml;
    /**
     * Screen rotation read in onCreate; -1 when no default display was returned.
     */
    private int displayRotation = -1;

    /**
     * Builds "audio_event" by lower-casing "Audio" and appending "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called with the toolbar palette; a primaryColor of -1 means no swatch colour, so the
     * controls bar keeps its layout background.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // The accent colour passes straight through, and applyThemeColors treats -1 as a request
        // to use the toolbar theme's text colours.
        applyThemeColors(accentColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio153956_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reachability of the parent screen is decided by the shared checker under the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores the track-info and refresh state, then either asks
     * the playlist manager for a playlist or builds one in memory.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager has to exist before onStart registers the receivers and before
        // onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio153956_activity_title);
        // Before inflation the music_controls id belongs to a ViewStub; if the view is already
        // inflated, the lookup finds no stub and this block is skipped.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With the inflated id set to NO_ID, the inflated root keeps the id from its own
            // layout instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are cached in fields because updatePlayPauseButtons toggles their visibility
        // later; each listener is attached only when the layout actually holds that view.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler is assumed present; fixed size lets it skip re-measuring itself when row
        // contents change.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = ResourceUtils.getAppNameId(this);
        }
        // needRestore becomes true when the track-info dialog was showing or a fetch was pending,
        // which forces the load below to ignore any saved playlist file.
        boolean needRestore = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needRestore = showingTrackInfo;
            lastTrackHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null pendingTrack means dialog 3 was waiting; onPrepareDialog restarts the
            // fetch from this item.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                needRestore = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is put back immediately so the status line is not empty until the
            // service reports in.
            currentTitle = savedInstanceState.getString("StatusText");
            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }
            // Both refresh flags are restored here because onCreateOptionsMenu runs after onCreate
            // and reads them to build the refresh item.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Reading the intent after the restore means an explicit AutoPlayTrack extra always wins;
        // absent, it stays -1.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the playlist manager is already loading or expanding, no second request is sent
        // and its pending broadcast is awaited instead.
        if (!Audio153956_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable track arrays go through the manager asynchronously; any other arrays are
            // turned into a playlist right here.
            boolean tracksOk = Playlist.isExpandable(this, R.array.Audio153956_track_types, R.array.Audio153956_track_files);
            playlistExpandable = tracksOk;
            if (tracksOk) {
                refreshNeeded = true;
                // With track info showing or a dialog pending, a max age of 0 forces a fresh load;
                // otherwise a saved playlist up to one day old is reused.
                loadPlaylistWithMaxAge((showingTrackInfo || needRestore) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Builds the playlist synchronously from four parallel resource arrays (files,
                // titles, descriptions, types), so no manager broadcast is involved in this path.
                Expander expander = new Expander(this);
                // The same fixed id is used by expandPlaylist, so both paths yield playlists that
                // carry one identity.
                expander.id = "Audio153956/playlist_0";
                expander.addTracks(this, R.array.Audio153956_track_files, R.array.Audio153956_track_titles, R.array.Audio153956_track_descriptions, R.array.Audio153956_track_types);
                expander.origin = PlaylistOrigin.AUTOMATIC;
                expander.shuffleMode = getEffectiveShuffleMode();
                expander.repeatMode = getEffectiveRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the flags; after recreation the values restored from
            // the bundle are kept.
            if (savedInstanceState == null) {
                boolean tracksOk = Playlist.isExpandable(this, R.array.Audio153956_track_types, R.array.Audio153956_track_files);
                playlistExpandable = tracksOk;
                refreshNeeded = tracksOk;
            }
            // An expansion started by an earlier instance is still running, so the spinner is
            // shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
            if (Audio153956_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the string value of Context.WINDOW_SERVICE.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 tints the controls from the toolbar theme until onToolbarSwatchReady supplies
        // an accent colour.
        applyThemeColors(-1);
    }

    /**
     * Builds the options menu; the refresh item is kept only when refreshNeeded is set, and a
     * refresh animation requested earlier is started once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When kept, the share action is pinned to the toolbar with its share icon.
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured here so the animation helpers can expand or collapse its
        // action view.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // refreshAnimating set means startRefreshAnimation ran before the menu existed;
            // calling it again now attaches the animation to the real item.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            // With no refresh item, the animation helpers only record a flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs before each display of the menu and checks the submenu entries that match the current
     * effective modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                MenuItem checkedItem = subMenu.findItem(getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getEffectiveRepeatMode();
                // Repeat modes other than ONE_TRACK and ALL_TRACKS leave the "off" entry checked.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause records the list row and playlist state each time the activity
        // leaves the foreground, before onStop runs.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On return from the background an expandable playlist is refreshed according to the manager's
     * saved status: EXPANDED re-expands, SAVED reloads a file up to a day old, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            PlaylistStatus status;
            AdHelper.refresh();
            status = Audio153956_PlaylistManager.getSavedStatus(this);
            // The status is read from the manager, so it reflects work done by any earlier
            // instance.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unless the manager already reports SAVED, the current playlist is written out before the
        // activity stops.
        if (playlistExpandable && Audio153956_PlaylistManager.getSavedStatus(this) != PlaylistStatus.SAVED) {
            savePlaylistFile();
        }
        // Stops the cache reconciliation task; its loop checks isCancelled between items.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when connected or when a bind is only in flight, so a bind started in onStart or
        // playTrack is never left open.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes setTrackTitle and updatePlayerUi look them up again, and
        // stops progressTicker from rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh spinner and clears the deferred request, so a stopped screen keeps
        // no pending animation.
        stopRefreshAnimation();
    }

    /**
     * Reads the play mode, binds the audio service, registers the three local receivers, and
     * redraws the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binds with the START action and player type 0; serviceBinding stays set until
        // onServiceConnected sets serviceBound.
        if (!(serviceBound || serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.galrivio.abdulahaljuhani.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrivio.abdulahaljuhani.extra.PLAYER_TYPE", 0);
            // Binding starts the service if it is not running.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when its field is null, so an onStart without a matching
        // onStop cannot register it twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrivio.abdulahaljuhani.broadcast.STATE_CHANGED");
            filter.addAction("com.galrivio.abdulahaljuhani.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrivio.abdulahaljuhani.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrivio.abdulahaljuhani.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrivio.abdulahaljuhani.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // Listens for the result of setAsSound's request, which SetRingtoneService reports by
        // broadcast.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrivio.abdulahaljuhani.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrivio.abdulahaljuhani.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Listens for every manager outcome: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrivio.abdulahaljuhani.Audio153956.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrivio.abdulahaljuhani.Audio153956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrivio.abdulahaljuhani.Audio153956.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrivio.abdulahaljuhani.Audio153956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrivio.abdulahaljuhani.Audio153956.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the new connection arrives, using any service reference left from an earlier
        // connection; onServiceConnected redraws again.
        updatePlayerUi();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores what onCreate reads back under the same keys, so any key renamed here must be renamed
     * there as well.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastTrackHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing; otherwise the key is absent
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Stored even when null; onPrepareDialog treats null and empty alike and hides that
        // section.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentTitle);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks a retained configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any metadata task so it does not report back to a destroyed activity; unbinding
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        // Drops the pending item so nothing restarts a fetch.
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Managed dialogs: id 2 shows the collected track information, and id 3 is the indeterminate
     * progress shown while it is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            // While the progress dialog is up, cancelling it stops the running task and removes
            // the managed dialog, so a later showDialog(3) builds a new one.
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // The cancel only acts while a task exists; once showTrackInfo has cleared
                // pendingTask there is nothing to stop.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the metadata fetch for dialog 3, on
     * every display of those dialogs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless showingTrackInfo is set, which showTrackInfo does
                // before calling showDialog(2).
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the "no title" string instead.
                        titleText.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field hides its heading, divider and text together when null
                    // or empty, and shows all three with the value otherwise; album, year, stream
                    // status and description follow the same pattern.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                            return;
                        }
                        return;
                    }
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is reapplied only on this path, that is when a
                        // description is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until after layout; before layout the
                            // content has no height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            // Starts the fetch whenever the progress dialog is displayed, choosing a task by the
            // kind of track; every path ends in showTrackInfo, which dismisses this dialog.
            case 3: {
                final AudioItem itemToUse = pendingTrack;
                if (itemToUse != null) {
                    // Live streams are queried over the network only when their URI differs from
                    // lastTrackHtml; otherwise the info dialog opens at once with empty stream
                    // data.
                    if (itemToUse.type.isLiveStream()) {
                        if (isNewTrackHtml(itemToUse.uri)) {
                            pendingTrack = itemToUse;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(ShoutcastInfo result) {
                                    showTrackInfo(itemToUse, result);
                                }
                            };
                            StreamResolveTask streamTask = new StreamResolveTask(listener);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{itemToUse.uri});
                            return;
                        }
                        // Empty stream data leaves the stream-status section blank and the title
                        // as the item's own.
                        showTrackInfo(itemToUse, ShoutcastInfo.empty());
                        return;
                    }
                    pendingTrack = itemToUse;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(ShoutcastInfo result) {
                            showTrackInfo(itemToUse, result);
                        }
                    };
                    // Bundled assets are read from an AssetFileDescriptor; every other kind of
                    // track goes to MetadataFetchTask with its URI.
                    if (itemToUse.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        pendingTask = assetTask;
                        try {
                            String uriPart = itemToUse.uri;
                            // The playlist folder prefixes the asset name, e.g. folder "audio" and
                            // uri "a.mp3" open "audio/a.mp3"; a null or empty folder leaves the
                            // uri alone.
                            String folder = playlist.folder;
                            if (!(folder == null || "".equals(folder))) {
                                uriPart = folder + "/" + uriPart;
                            }
                            // openFd throws IOException when the asset cannot be opened, and then
                            // no task is started.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uriPart)});
                            return;
                        } catch (IOException e) {
                            // On failure both pending fields are cleared and the dialog still
                            // opens, with empty data, posted so it runs after this prepare call
                            // returns.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(itemToUse, ShoutcastInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Remote, non-stream tracks are fetched by URI in the background.
                    MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                    pendingTask = fetchTask;
                    fetchTask.execute(new String[]{itemToUse.uri});
                    return;
                }
                // No pending item means nothing to fetch; the removal is posted because the dialog
                // is still being prepared at this point.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
            default:
        }
    }

    /**
     * True only for a non-null value that differs from lastTrackHtml; for example, with
     * lastTrackHtml null any non-null URI counts as new.
     */
    private boolean isNewTrackHtml(String html) {
        return html != null && !html.equals(lastTrackHtml);
    }

    /**
     * Completion callback for every metadata path; it fills the trackInfo fields and swaps the
     * progress dialog for the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        // Clearing these first means a late cancel of dialog 3 finds no task to stop.
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            // Posting runs the dialog changes on the thread that created the activity, whichever
            // thread calls this method.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AudioItem itemToUse = item;
                    removeDialog(3);
                    // Compared by identity with the shared empty result; any other non-null result
                    // counts as real stream data.
                    boolean haveConnectionInfo = (result == null || result == ShoutcastInfo.empty()) ? false : true;
                    String scMetadata = "";
                    if (haveConnectionInfo) {
                        String lineSep = System.getProperty("line.separator");
                        // With a song title the dialog title has three parts, e.g. "Station", a
                        // blank line, then "Song"; otherwise it is just the item title.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = itemToUse.title + lineSep + lineSep + result.getSongTitle();
                        } else {
                            trackInfoTitle = itemToUse.title;
                        }
                        // Builds five lines separated by the platform line separator: online or
                        // offline, current and unique listeners, peak, maximum, and bitrate.
                        scMetadata = getString(result.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + lineSep + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + lineSep + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + lineSep + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    } else {
                        trackInfoTitle = itemToUse.title;
                    }
                    // Artist, album and year are blanked so those sections hide; only the title,
                    // stream status and the item's description are shown.
                    trackInfoShoutcast = scMetadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemToUse.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields are set before showDialog(2) because onPrepareDialog reads them
                    // while the dialog is displayed.
                    showDialog(2);
                    isNewTrackHtml(itemToUse.uri);
                }
            });
        }
    }

    /**
     * Handles toolbar and overflow actions; anything not marked as handled falls through to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The go-to-current-track entry only shows a "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saving the list position first lets restoreListPosition reopen the rebuilt list at
            // the same row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat menu entries act only when a playlist exists; otherwise they are left to the
            // base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text prefers the service: its now-playing text, if that is not the "no track"
            // placeholder, plus the item URI for shareable items; without a loaded track it
            // describes the playlist's current item.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Example: text "Song" and a shareable item give the listening_to string for
                    // "Song" followed by a space and the item URI.
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                // When nothing produced text, the app name fills the listening_to string.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{ResourceUtils.getAppName(this, appNameId)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stopping is sent as the service's own stop action through startService, not as a
            // direct call.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The base class also handles items that were not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
     * result; PLAYLIST_EXPANDED or an error broadcast reports back to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.galrivio.abdulahaljuhani.Audio153956.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio153956_PlaylistManager.class);
        // The expander carries only the id, origin, modes and owner; the tracks are filled in by
        // the manager from the resource ids sent below.
        Expander expander = new Expander(this);
        expander.id = "Audio153956/playlist_0";
        expander.origin = PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClass = getClass().getName();
        // The playlist shell goes to the manager through its static setter, so it is set before
        // the intent is started.
        Audio153956_PlaylistManager.setCurrentPlaylist(expander.build());
        // Resource ids rather than contents travel in the intent; the four arrays are parallel,
        // one entry per track.
        expandIntent.putExtra("com.galrivio.abdulahaljuhani.PlaylistManager.extra.FILES_RES_ID", R.array.Audio153956_track_files);
        expandIntent.putExtra("com.galrivio.abdulahaljuhani.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio153956_track_titles);
        expandIntent.putExtra("com.galrivio.abdulahaljuhani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio153956_track_descriptions);
        expandIntent.putExtra("com.galrivio.abdulahaljuhani.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio153956_track_types);
        expandIntent.putExtra("com.galrivio.abdulahaljuhani.PlaylistManager.extra.FILENAME", "Audio153956_playlist.json");
        // Because the manager saves after expanding, the EXPANDED branch of the receiver does not
        // call savePlaylistFile.
        expandIntent.putExtra("com.galrivio.abdulahaljuhani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Writes the current playlist to the JSON file through the manager.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.galrivio.abdulahaljuhani.Audio153956.PlaylistManager.action.SAVE", null, this, Audio153956_PlaylistManager.class);
        saveIntent.putExtra("com.galrivio.abdulahaljuhani.PlaylistManager.extra.FILENAME", "Audio153956_playlist.json");
        // The playlist goes through the manager's static setter rather than the intent, and is set
        // just before the save request.
        Audio153956_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to load the saved JSON file no older than maxAge milliseconds; a reply of
     * PLAYLIST_NOT_LOADED makes the receiver expand instead.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent loadIntent = new Intent("com.galrivio.abdulahaljuhani.Audio153956.PlaylistManager.action.LOAD", null, this, Audio153956_PlaylistManager.class);
        loadIntent.putExtra("com.galrivio.abdulahaljuhani.PlaylistManager.extra.FILENAME", "Audio153956_playlist.json");
        // onCreate passes 0 while dialogs must be restored, and 86,400,000 (one day) otherwise.
        loadIntent.putExtra("com.galrivio.abdulahaljuhani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Shows the current playlist in the list, restores the scroll row, then attempts any pending
     * autoplay once the service is available.
     */
    private void refreshPlaylistView() {
        if (recycler != null) {
            // The adapter is created once; later loads swap its playlist, so the list keeps its
            // adapter and listeners.
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio153956));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scroll position comes from the row saved in preferences, not from the playing track.
            restoreListPosition();
            // With no playlist or no service yet, autoplay waits for onServiceConnected, which
            // checks the same fields.
            if (!(playlist == null || audioService == null)) {
                // An explicit track from the intent takes priority over autoPlayPending.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Plays only when the service is stopped, or paused on another playlist; for
                    // example, a pause on this same playlist is not overridden.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    // The requested track is consumed even when playback was not started.
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With no autoplay pending there is nothing to clear.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Pushes a freshly loaded playlist to the audio service, keeping the
     * service's current track selected where it can be found.
     */
    private void syncServicePlaylist(Playlist loaded) {
        // Both the service and the loaded playlist must be present; otherwise the service keeps
        // its playlist.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called immediately before the comparisons below.
                Playlist.resetComparison();
                // When the service's playlist does not match the activity's but is the same
                // playlist as the loaded one, the playing position is carried over to the loaded
                // copy.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        // A service playing some other playlist keeps it untouched.
                        return;
                    }
                    // The service's index is kept if it still points at the playing item;
                    // otherwise the item is searched in the loaded copy, first as an item and then
                    // by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = loaded.indexOf(playingItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded playlist's own current
                    // index.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded copy inherits the service's playback state whenever the service has a
                // playlist.
                loaded.playerState = audioService.getState();
            }
            // Reached unless the early return fired; the service switches to the loaded object,
            // restarting from position 0.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, which the adapter may report for rows without an index, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu; each entry's item id carries the row position and its group id
     * names the action, which onContextItemSelected decodes.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens track info and is only offered when the row resolves to an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony, matching the check setAsSound makes again.
            if (showRingtoneItem && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // The item id is the playlist row that was chosen in onItemContextMenu.
        int position = item.getItemId();
        // Items without a row id belong to other menus and go to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean playlistChanged;
        // Groups 1-3 set sounds, 4 shares, 6 shows info, 11-13 manage downloads, 14-18 control
        // playback and 19 deletes a cached file.
        switch (item.getGroupId()) {
            case 1:
                if (showRingtoneItem) {
                    // Setting a sound takes two grants: WRITE_SETTINGS first through the system
                    // settings screen, then external storage through the runtime prompt.
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            // Shares the row's description, or the app-name text when the description is empty,
            // and toasts when no playlist or item exists.
            case 4:
                Intent shareIntent;
                if (showShareItem) {
                    shareIntent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            String description = describeTrack(currentItem);
                            String share = description;
                            // describeTrack returns formatted text, so the app-name fallback
                            // applies only when that formatted text is empty.
                            if (description.length() == 0) {
                                share = getString(R.string.listening_to, new Object[]{ResourceUtils.getAppName(this, appNameId)});
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", share);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Storing the item before showDialog(3) is required, since onPrepareDialog reads
            // pendingTrack to pick the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        pendingTrack = trackItem;
                        showDialog(3);
                    }
                }
                return true;
            // Downloads a remote, non-streaming track and plays it afterwards: a PLAY intent for
            // this row is wrapped in a PendingIntent that the cache service receives as its
            // autoplay intent.
            case 11:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null && currentItem.isRemote() && !currentItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct; PendingIntents
                        // with equal intents and equal request codes are treated as the same one,
                        // with extras ignored.
                        int requestCode = IdUtils.nextId();
                        Playlist targetPlaylist = playlist;
                        String itemTitle = currentItem.title;
                        intent = new Intent("com.galrivio.abdulahaljuhani.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.galrivio.abdulahaljuhani.extra.TRACK_INDEX", position);
                        intent.putExtra("com.galrivio.abdulahaljuhani.extra.PLAYER_TYPE", 0);
                        if (targetPlaylist != null) {
                            intent.putExtra("com.galrivio.abdulahaljuhani.extra.PLAYLIST_ID", targetPlaylist.id);
                        }
                        intent.putExtra("com.galrivio.abdulahaljuhani.extra.PLAYLIST_MANAGER_PREFIX", Audio153956_PlaylistManager.getPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra("com.galrivio.abdulahaljuhani.extra.TITLE", itemTitle);
                        }
                        // A second PendingIntent, wrapping the manager's load intent for the JSON
                        // file, rides along in the play intent.
                        Intent loadIntent = Audio153956_PlaylistManager.createLoadIntent(this, "Audio153956_playlist.json");
                        intent.putExtra("com.galrivio.abdulahaljuhani.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdUtils.nextId(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the URI, the autoplay flag and the play intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(currentItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.galrivio.abdulahaljuhani.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.galrivio.abdulahaljuhani.extra.AUTOPLAY", true);
                                intent.putExtra("com.galrivio.abdulahaljuhani.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        // getService returned null, so no download is started.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download only: the same remote, non-stream rule, with autoplay off.
            case 12:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null && currentItem.isRemote() && !currentItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.galrivio.abdulahaljuhani.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI", currentItem.uri);
                            intent.putExtra("com.galrivio.abdulahaljuhani.extra.AUTOPLAY", false);
                            startService(intent);
                            break;
                        }
                        audioCacheService.downloadFile(currentItem.uri, false);
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;
            // Both groups simply play the row.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause applies only when the service plays this playlist and this row is its current
            // track.
            case 16:
                if (audioService != null && playlist != null) {
                    playlistChanged = false;
                    // playlistChanged here means the row is the service's current track.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        playlistChanged = true;
                    }
                    if (playlistChanged) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    playlistChanged = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        playlistChanged = true;
                    }
                    if (playlistChanged) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // Restart from the beginning: the current track seeks to 0; either way the cached
            // progress for the row's URI is reset when the cache service is bound.
            case 18:
                if (audioService != null && playlist != null) {
                    playlistChanged = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        playlistChanged = true;
                    }
                    if (playlistChanged) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        // Seeking happens on the service directly, while the progress reset goes
                        // to the cache service.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        playlistChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        playlistChanged = true;
                    } else {
                        playlistChanged = false;
                    }
                    // The rows are redrawn because they may show progress that was just reset.
                    if (playlistChanged) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes a cached file through the bound service, or through a DELETE intent when
            // unbound.
            case 19:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.galrivio.abdulahaljuhani.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI", currentItem.uri);
                            startService(intent);
                            break;
                        }
                        audioCacheService.deleteCache(currentItem.uri);
                        break;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Scrolls to the row saved by saveListPosition; with nothing saved it is row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row together with the playlist's player state and current
     * index in this activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, NO_POSITION is stored as 0 so restoring scrolls to the
            // top.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // playerState.name() assumes the playlist always has a non-null state.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and holds the same playlist as this screen; the controls,
     * the seek bar and the broadcast handling all depend on it.
     */
    private boolean isPlayingPlaylist() {
        if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * Records the request, asks for external-storage permission if it is missing, and otherwise
     * sets the sound at once and clears the pending values.
     */
    private void requestStorageAndSetSound(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        // Without the grant the sound is set later from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the user denied the permission before, an explanation dialog comes first, and
            // the request is made only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the menu group, so
                                // onRequestPermissionsResult can tell which sound type to set.
                                ActivityCompat.requestPermissions(Audio153956.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
                return;
            }
            // With no explanation needed, the system prompt is shown directly; the answer arrives
            // in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Menu groups 1, 2 and 3 map to the ringtone, notification and alarm sound types.
        switch (requestCode) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The permission was granted, so the request is finished once the sound has been set.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Request codes 1-3 are the menu groups; the row comes from pendingPosition, and the pending
     * values are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as returned for an interrupted request, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Explains the need, then opens the system's write-settings screen for this package;
     * onActivityResult picks the request up with code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI makes the settings screen open directly on this app's
                        // toggle.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galrivio.abdulahaljuhani"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists from API 23; on older releases the permission is granted at
     * install, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Code 50 returns from the write-settings screen; with the grant in place the stored request
     * continues to the storage check, and without it the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set, since the dialog's cancel paths reset them to -1.
                if (!(pendingRequestCode == -1 || pendingPosition == -1)) {
                    requestStorageAndSetSound(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service, or resets
     * them when the service is not playing this playlist.
     */
    private void updatePlayerUi() {
        // Looked up again on each call because onStop sets the field to null.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            String info;
            // Not playing this playlist shows the idle state: bar disabled, 0:00 for both times,
            // and the "no track" title.
            if (audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetStatusBlink();
                RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            // The bar's maximum is the track duration in milliseconds, the same unit the progress
            // values use.
            if (audioService.isTrackLoaded()) {
                this.seekBar.setMax(audioService.getDuration());
                // The title is read from the service only when the view was dropped or shows the
                // placeholder, so a title set by a broadcast is not overwritten.
                if (this.trackTitleView == null || this.currentTitle == null || this.currentTitle.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                // -1 from the service means no position yet, shown as 0:00.
                if (currentPosition != -1) {
                    this.seekBar.setProgress(currentPosition);
                    info = TextFormatter.formatMillis(currentPosition);
                } else {
                    this.seekBar.setProgress(0);
                    info = "0:00";
                }
                setCurrentTime(info);
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TextFormatter.formatMillis(duration) : "0:00");
                // Starts the one-second ticker that keeps the bar moving; progressTicker
                // reschedules itself while playback continues.
                if (audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressTicker, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener replaces the old one on every call.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only on this playlist's playback; the time label
                    // follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TextFormatter.formatMillis(progress));
                    }
                }
            });
            // The buttons follow the service's actual playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stops the blink and makes the elapsed-time label visible again, since the blinker may have
     * left it hidden.
     */
    private void resetStatusBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stopBlinking();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing and while the
     * service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (!showPause) {
                this.playButton.setVisibility(View.VISIBLE);
            } else {
                this.playButton.setVisibility(View.GONE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it only records the
     * request so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        boolean animDelayed = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            animDelayed = false;
        }
        refreshAnimating = animDelayed;
    }

    /**
     * Collapses the action view if there is one and clears any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Plays the given row: it becomes the playlist's current index, the service gets the playlist
     * and a PLAY action for that index, and the service is bound if needed.
     */
    private void playTrack(int index) {
        PlaylistAdapter adapter;
        if (playlist != null) {
            // The index is set on the local playlist first, so the service receives it already
            // positioned.
            playlist.setCurrentIndex(index);
        }
        adapter = (PlaylistAdapter) this.recycler.getAdapter();
        // The item is resolved through the adapter; with no item or no service nothing is played,
        // though the index has already moved.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            // autoStart is set false before the play action is sent.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.galrivio.abdulahaljuhani.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached view makes updatePlayerUi read the new track's title from the
            // service.
            this.trackTitleView = null;
            // Not yet bound: binding with the play intent leads to onServiceConnected, which
            // redraws; when bound, the redraw happens now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Routes the control-bar buttons; with the service playing this playlist the buttons send
     * service actions, otherwise prev/next only move the local cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts at the playlist's current index, or 0 when there is no playlist.
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.galrivio.abdulahaljuhani.extra.TRACK_INDEX", position);
                    intent.putExtra("com.galrivio.abdulahaljuhani.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Not playing this playlist: the highlighted row moves locally and the list
                // redraws, with no playback.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(AdvanceReason.MANUAL);
                    RecyclerView.Adapter<?> adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button switches between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                RepeatMode repeatMode = getEffectiveRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Applies the shuffle mode to the local and service playlists, updates the indicator, stores
     * it under PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the local list at once.
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only if its order differs from the local one; when
            // both are the same object it is not shuffled a second time.
            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Stored in the named preferences file that getSavedShuffleMode reads.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu calls pass null, so only the button path shows a toast.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void setRepeatMode(RepeatMode mode, String toastMsg) {
        // The service is updated directly as well as the local playlist, so a playing list follows
        // the new mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created lazily with empty text and reused afterwards.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound, after
     * checking storage, the row, the track kind and telephony; each failure shows a toast.
     */
    private void setAsSound(int position, int typeSetting) {
        // External storage must be mounted, or the toast names the sound type that could not be
        // set.
        if (isStorageMounted()) {
            AudioItem item;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot be used as sounds.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(typeSetting)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || typeSetting != RingtoneManager.TYPE_RINGTONE) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.galrivio.abdulahaljuhani.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder is passed along with the item so the service can
                        // locate an asset inside that folder.
                        setRingtoneIntent.putExtra("com.galrivio.abdulahaljuhani.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.galrivio.abdulahaljuhani.SetRingtoneService.RINGTONE_TYPE", typeSetting);
                        startService(setRingtoneIntent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(typeSetting)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * View references are found lazily and cached; a missing view just means the text is not
     * shown.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String text) {
        // The title is recorded before the view lookup, so saved state and the comparisons
        // elsewhere have it even when the view is missing.
        this.currentTitle = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * SHUFFLE tints the button with primaryColor and keeps its drawable; every other mode resets
     * the shuffle icon with the secondary tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    // Only the tint changes on this path.
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both in primaryColor; any
     * other mode shows the plain icon in secondaryColor.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    // The repeat-one drawable is the only visual that tells single-track repeat
                    // from repeat-all.
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Resolves the shuffle mode from saved preferences, then the local playlist, then the service,
     * then SEQUENTIAL.
     */
    private ShuffleMode getEffectiveShuffleMode() {
        // getSavedShuffleMode substitutes SEQUENTIAL for a missing key, so the later fallbacks
        // apply only when it returns null.
        ShuffleMode effectiveMode = getSavedShuffleMode();
        if (effectiveMode != null) {
            return effectiveMode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return ShuffleMode.SEQUENTIAL;
    }

    /**
     * Same order of sources for the repeat mode, ending in OFF.
     */
    private RepeatMode getEffectiveRepeatMode() {
        RepeatMode effectiveMode = getSavedRepeatMode();
        if (effectiveMode != null) {
            return effectiveMode;
        }
        if (playlist != null) {
            return playlist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return RepeatMode.OFF;
    }

    /**
     * The stored string must name a ShuffleMode constant, since valueOf throws
     * IllegalArgumentException for any other name.
     */
    private ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key yields SEQUENTIAL, so the result is null only when no preferences
            // object is returned.
            return ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Modes live in this named file, apart from getPreferences, which holds the list row and
     * current track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galrivio.abdulahaljuhani.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Maps a RingtoneManager type to a display name for toasts; any type other than ringtone,
     * notification or alarm throws.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private boolean hasTelephony() {
        // "phone" is the string value of Context.TELEPHONY_SERVICE.
        TelephonyManager telephony = (TelephonyManager) getSystemService("phone");
        // A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
        if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path exists.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Computes primaryColor and secondaryColor and tints the control bar: play, pause, prev, next
     * and the time and title texts with primaryColor, and the shuffle and repeat indicators with
     * secondaryColor.
     */
    private void applyThemeColors(int accentColor) {
        int toolbarTheme;
        // -1 means no accent colour, so primaryColor comes from the toolbar theme's primary text
        // colour when that theme attribute resolves.
        if (accentColor == -1) {
            toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.primaryColor = accentColor;
        }
        // secondaryColor starts equal to primaryColor and is replaced by the theme's secondary
        // text colour when a toolbar theme is available.
        this.secondaryColor = this.primaryColor;
        toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators start in the secondary tint; updateShuffleIndicator and updateRepeatIndicator
        // recolour them by mode.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * Builds the listening_to text for an item: the title with any artist, album and year in
     * brackets, plus the URI for shareable items, or just the URI when there is no title.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            String description;
            String name = item.title;
            // Without a title the URI stands in, unless it too is empty, in which case the text is
            // built around an empty string.
            if (name == null || name.length() <= 0) {
                description = item.uri;
                if (description != null && description.length() > 0) {
                    title = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean yearOk = false;
                boolean artistOk = (artist == null || artist.length() <= 0) ? false : true;
                boolean albumOk = (album == null || album.length() <= 0) ? false : true;
                if (year != null && year.length() > 0) {
                    yearOk = true;
                }
                // Non-empty parts join with commas, e.g. title "Intro", artist "Band" and album
                // "Live" give "Intro (Band, Live)".
                if (artistOk || albumOk || yearOk) {
                    description = name + " (";
                    if (artistOk) {
                        description = description + artist;
                        if (albumOk) {
                            description = description + ", " + album;
                        }
                        if (yearOk) {
                            description = description + ", " + year;
                        }
                    } else if (!albumOk) {
                        if (yearOk) {
                            description = description + year;
                        }
                    } else {
                        description = description + album;
                        if (yearOk) {
                            description = description + ", " + year;
                        }
                    }
                    name = description + ")";
                }
                title = name;
                // Shareable items get their URI appended after a space.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            }
        }
        // Every path returns the formatted listening_to string, never the bare title.
        return getString(R.string.listening_to, new Object[]{title});
    }

    /**
     * Updates the seek bar and elapsed time each second while the service plays; it stops
     * rescheduling when playback stops or onStop clears seekBar.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from the service means no position; the label then shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TextFormatter.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    // Reschedules itself only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio153956.this.progressTicker, 1000);
                    }
                }
            }
        }
    };
    /**
     * Tracks the AudioService binding: on connect it stores the service, redraws, reconciles the
     * playlists and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service, and get() returns the instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A paused playback of this playlist starts the elapsed-time blink right away.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.startBlinking();
                }
            }
            if (!(playlist == null || audioService == null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this screen's playlist without playing it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay requested before the service was ready runs here without the
                // stopped-or-paused check that refreshPlaylistView makes.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Redrawn last because the effective modes can fall back to values held by the
            // service.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Tracks the AudioCacheService binding; on connect it selects the shared cache file and merges
     * this screen's cache into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache is selected before the per-screen file is merged into it.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio153956_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cachedTrack = null;
        }
    };
    /**
     * Each tick flips the elapsed-time label between visible and invisible; resetStatusBlink stops
     * it and leaves the label visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flip follows the visibility change, so the next tick reverses it.
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Reconciles each playlist item's cache entry with the files on storage and with the service's
     * playback state in the background, then redraws the rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground dereferences this field, so it must be assigned before execute.
         */
        Audio153956 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean madeChanges = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean downloadAllowed = DeviceState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Playback state is applied only when the service plays this same playlist.
                    boolean isNowPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The empty item is a placeholder that makes isNowPlayingItem false for every
                    // row when this playlist is not playing.
                    AudioItem nowPlayingItem = isNowPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioId = item.uri;
                            boolean isNowPlayingItem = item.isSameAs(nowPlayingItem);
                            // Items without a cache entry skip the file checks but can still be
                            // marked as playing below.
                            if (activity.audioCacheService.hasEntry(audioId)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioId);
                                if (cacheItem.cached) {
                                    // A cached entry whose file is gone, or whose storage is
                                    // unavailable, is unpinned.
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(audioId, false);
                                        madeChanges = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(audioId, true);
                                    } else {
                                        activity.audioCacheService.setState(audioId, CacheState.NONE);
                                    }
                                    madeChanges = true;
                                }
                                CacheState currentCacheState = cacheItem.state;
                                // Queued downloads start only when downloads are allowed, and only
                                // for remote, non-stream items.
                                if (downloadAllowed && currentCacheState == CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((currentCacheState == CacheState.PLAYING || currentCacheState == CacheState.STREAMING) && (!isNowPlaying || !isNowPlayingItem)) {
                                    activity.audioCacheService.setState(audioId, CacheState.STOPPED);
                                    madeChanges = true;
                                }
                            }
                            // The current track is then marked STREAMING, PLAYING or PAUSED from
                            // the service's live state.
                            if (isNowPlaying && isNowPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(audioId, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(audioId, CacheState.PLAYING);
                                    }
                                    madeChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(audioId, CacheState.PAUSED);
                                    madeChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the storage checks run, with the same pin and reset
                    // rules as above.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioId = item.uri;
                            if (activity.audioCacheService.hasEntry(audioId)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioId);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(audioId, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(audioId, true);
                                    } else {
                                        activity.audioCacheService.setState(audioId, CacheState.NONE);
                                    }
                                }
                                madeChanges = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to the Boolean that onPostExecute unboxes.
            return madeChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only when something changed and the task was not cancelled.
            Boolean madeChanges = (Boolean) result;
            if (!isCancelled() && madeChanges.booleanValue() && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to AudioService broadcasts only while the service plays this playlist; broadcasts
     * about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every branch sits inside this check, so no state, position, title or error update
            // reaches this screen for another playlist.
            if (isPlayingPlaylist()) {
                if ("com.galrivio.abdulahaljuhani.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.STATE");
                    intent.getIntExtra("com.galrivio.abdulahaljuhani.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant, since valueOf throws for
                    // any other value.
                    switch (PlaybackState.valueOf(stateName)) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            resetStatusBlink();
                            // A real title is blanked on stop, while the "no track" placeholder is
                            // left as it is.
                            if (!(currentTitle == null || currentTitle.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        // While preparing, the title switches to the new track and the pause
                        // button shows before playback actually starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Pause shows early so the user can interrupt the loading.
                            updatePlayPauseButtons(true);
                            resetStatusBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            resetStatusBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.startBlinking();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the list can mark the current
                    // track's state.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.galrivio.abdulahaljuhani.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int seekPosition = intent.getIntExtra("com.galrivio.abdulahaljuhani.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TextFormatter.formatMillis(seekPosition));
                    }
                } else if ("com.galrivio.abdulahaljuhani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the placeholder; while stopped with a real title shown,
                    // a new text blanks the line instead.
                    if (status == null || status.length() == 0) {
                        status = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == PlaybackState.Stopped && currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                    setTrackTitle(status);
                } else if ("com.galrivio.abdulahaljuhani.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    // Errors replace the title line; a null message leaves the current title.
                    if ("com.galrivio.abdulahaljuhani.broadcast.ERROR".equals(action)) {
                        String message = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.ERROR_MESSAGE");
                        if (message != null) {
                            setTrackTitle(message);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrivio.abdulahaljuhani.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.galrivio.abdulahaljuhani.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the current one and
     * is synced to the service, a missing file triggers expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RepeatMode currentRepeatMode;
            ShuffleMode currentShuffleMode;
            boolean resumeServicePlayback = true;
            String action = intent.getAction();
            // The loaded playlist replaces the current one, keeping the modes chosen here and the
            // service's position.
            if ("com.galrivio.abdulahaljuhani.Audio153956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, against the old one: it stays true only
                // when a service exists and holds either no playlist or this same one.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    resumeServicePlayback = false;
                }
                // Modes are captured first so the user's saved choices override any modes stored
                // in the file.
                currentRepeatMode = getEffectiveRepeatMode();
                currentShuffleMode = getEffectiveShuffleMode();
                // The manager hands over the result through its static getter, not the intent.
                Playlist loadedPlaylist = Audio153956_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // Carries the service's current track into the new copy before the view and
                    // the service see it.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // Saved again so the file stores the modes just applied.
                    savePlaylistFile();
                    // A true flag guarantees audioService is non-null, since the flag was cleared
                    // when the service was missing.
                    if (resumeServicePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused && blinker != null) {
                        blinker.startBlinking();
                    }
                }
            } else if ("com.galrivio.abdulahaljuhani.Audio153956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved file, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.galrivio.abdulahaljuhani.Audio153956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a load, except the file is not saved again because
                // expandPlaylist asked the manager to save after expanding.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    resumeServicePlayback = false;
                }
                currentRepeatMode = getEffectiveRepeatMode();
                currentShuffleMode = getEffectiveShuffleMode();
                Playlist expandedPlaylist = Audio153956_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    if (resumeServicePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner started by expandPlaylist stops here whether or not a playlist came
                // back.
                stopRefreshAnimation();
            } else if ("com.galrivio.abdulahaljuhani.Audio153956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.galrivio.abdulahaljuhani.Audio153956.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.galrivio.abdulahaljuhani.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        // The status extra must name a PlaylistStatus constant; only
                        // ERROR_EXPANDING changes anything, by stopping the spinner.
                        switch (PlaylistStatus.valueOf(statusString)) {
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }
}
