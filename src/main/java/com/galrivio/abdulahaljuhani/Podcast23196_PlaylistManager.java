/*
 * Loads a playlist from a file, adds tracks to the current playlist from string-array resources,
 * and saves a playlist to a file, handling one queued intent at a time on the IntentService worker
 * thread. Callers start it with ACTION_LOAD (built by createLoadIntent), ACTION_EXPAND,
 * ACTION_SAVE or ACTION_CANCEL, and results go back as local broadcasts whose actions begin with
 * the action prefix. Each step writes a PlaylistStatus into shared preferences under the key
 * STATUS, so readStatus and the isLoading, isSaving and isExpanding checks work from other
 * components without a reference to the service. A loaded or expanded playlist is kept in a static
 * field that receivers read with getCurrentPlaylist. A cancel intent is acted on in
 * onStartCommand, outside the worker queue, and flags the loader and expander that the running job
 * checks.
 */
package com.galrivio.abdulahaljuhani;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast23196_PlaylistManager extends IntentService
{
    //region manageable properties

    private static final String PLAYLIST_MANAGER_ID = "com.galrivio.abdulahaljuhani.Podcast23196.PlaylistManager";
    private static final String ACTION_PREFIX = PLAYLIST_MANAGER_ID + ".";
    private static final String EXTRA_PREFIX = "com.galrivio.abdulahaljuhani.PlaylistManager.";

    //endregion manageable properties

    // region actions

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    // endregion actions

    // region extras

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Carries the PlaylistStatus name on the NOT_LOADED and ERROR broadcasts, so receivers can
     * tell why a job ended.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // endregion extras

    // region global static

    private static final String PLAYLIST_STATUS_PREFERENCES_NAME = PLAYLIST_MANAGER_ID;
    /**
     * Shared by every instance and by callers. It is set by setCurrentPlaylist and just before the
     * loaded or expanded broadcast goes out. ACTION_EXPAND and ACTION_SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Outgoing broadcast actions are this prefix plus "broadcast." and a name, for example the
     * prefix followed by "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast23196_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the stale-file check in loadPlaylist. An intent without this
        // extra would instead get the one-day default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * EXPANDING counts as loading and also as saving, so isLoading and isSaving both report true
     * during an expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Reads the same preferences file that persistStatus writes, so it works without a running
        // service. UNKNOWN is returned when nothing has been stored yet.
        SharedPreferences p = context.getSharedPreferences(PLAYLIST_STATUS_PREFERENCES_NAME, MODE_PRIVATE);

        if (p != null
                && p.contains("STATUS")) {
            // The stored string must be a PlaylistStatus constant name, because valueOf throws
            // IllegalArgumentException otherwise.
            status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Installs the playlist that a following ACTION_EXPAND or ACTION_SAVE will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Podcast23196_PlaylistManager.currentPlaylist = playlist;
    }

    // endregion global static

    // region fields

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile. Once set, it stays true for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, used for both loading and saving. onStartCommand and onDestroy
     * reach the running job through it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept after an expand finishes, so its cancelled state is still seen by the cancellation
     * check of a later load in this instance.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    // endregion fields

    // region constructor

    public Podcast23196_PlaylistManager() {
        super("Podcast23196_PlaylistManager");
    }

    // endregion constructor

    // region Service-related overrides

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // On the load path, status starts at LOADING. loadPlaylist then moves it to FRESH,
            // STALE, NOT_FOUND or ERROR_LOADING, or leaves it at LOADING if the loader failed or
            // was cancelled. A cancel overrides all of these with CANCELLED_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails at once with ERROR_LOADING. When the filename
                // was null, the error broadcast has no filename extra.
                if (filename == null
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked only after loading returns, through the service flag and
                // both workers. A null playlist that was not cancelled becomes
                // PLAYLIST_NOT_LOADED, whose status extra separates STALE, NOT_FOUND and load
                // errors.
                if (!cancelled
                        && (loader == null
                            || !loader.isCancelled())
                        && (expander == null
                            || !expander.isCancelled())) {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);

                        return;
                    }

                    broadcastPlaylistNotLoaded(filename);

                    return;
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                }

                // at this point, loading the playlist was cancelled. inform of the error.
                broadcastError(filename, null);

            } else if (ACTION_EXPAND.equals(action)) {
                // On the expand path, the current playlist is rebuilt through PlaylistExpander
                // with tracks from four string-array resources. The result is then handed to
                // AudioService, made current, and optionally saved.
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a snapshot of the static field, so the rest of this branch works on one
                // playlist even if setCurrentPlaylist is called meanwhile.
                Playlist p = currentPlaylist;

                if (p != null) {

                    String currentPlaylistId = p.id;

                    // extract relevant "extra" values from the action intent:
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename that is not empty. A null filename
                    // with the flag set still reaches savePlaylist, which rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // expand the playlist:
                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this point skips building the expander
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    }
                    else if (p != null) {
                        Resources res = getResources();

                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(p.id, p.title);

                            if (expander != null) {
                                // All four ids must name real string-array resources. An id left
                                // at the default 0 makes getStringArray throw
                                // Resources.NotFoundException.
                                String[] files = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descriptionsResourceId);
                                String[] trackTypes = res.getStringArray(trackTypesResourceId);

                                // Playlist-level fields are copied onto the expander so the built
                                // playlist keeps the source's base URL, album, author and artwork.
                                expander.baseUrl = p.baseUrl;
                                expander.album = p.album;
                                expander.author = p.author;
                                expander.artworkUrl = p.artworkUrl;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during addTracks or build wins over any result: the built playlist
                    // is dropped and CANCELLED_EXPANDING is reported.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        // AudioService receives the expanded playlist.
                        // broadcastPlaylistExpanded then makes it current, so a
                        // later ACTION_SAVE writes the expanded version.
                        setStatus(PlaylistStatus.EXPANDED);

                        // notify the service the playlist has been expanded:
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // broadcast the playlist has been expanded:
                        broadcastPlaylistExpanded(expandedPlaylist);

                        // save expanded playlist if requested:
                        if (saveAfterExpanding) {
                            // The save runs on this same worker thread, so status moves from
                            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else {
                    // There was no current playlist to expand, so the error broadcast carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current when this intent is handled, which after an
                // expand is the expanded one.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued. A cancel therefore
        // reaches a job already running in onHandleIntent instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // After stopSelf, super still queues the cancel intent, and onHandleIntent then does
            // nothing with it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // The SAVING check keeps a save in progress from being flagged, because savePlaylist
        // reuses the loader field.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    // endregion Service-related overrides

    // region channels

    // region incoming

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only together with a filename that is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // endregion incoming

    // region outgoing

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // endregion outgoing

    // endregion channels

    // region helpers

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Every status change is mirrored to preferences, so readStatus in other components sees
        // the same value as this instance.
        persistStatus("STATUS", newStatus);
    }

    /**
     * Load the requested playlist from the persistent playlist file.
     *
     * If the file age is more than maxAgeMillis, then the loading will fail. Passing a
     * maxAgeMillis value less than or equal to 0, would disable the age check.
     *
     * @param filename name/path of the playlist file to load from
     * @param maxAgeMillis maximum number of millisecs tolerated to exist before considering the
     *                     persistent playlist file "stale".
     * @return null on failure, or non-null when successful
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            // try loading a pre-expanded playlist, but avoid loading a stale/aged one:
            try {
                // The time is taken before load runs, so the time spent loading does not add to
                // the measured file age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled or failed loader leaves status at LOADING and returns null.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // loading the playlist failed, do nothing
                } else {
                    // check the file age:
                    long age = now - loader.whenExported;

                    // For example, now 10,000 and whenExported 4,000 give an age of 6,000, which
                    // is STALE with a max of 5,000. A negative age, meaning an export time after
                    // now, is also STALE. A max of 0 or less accepts any age.
                    if (maxAgeMillis > 0
                            && (age < 0 || age > maxAgeMillis)) {
                        // the file is older than allowed by caller, report this back and return with no result:
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // the playlist seems properly loaded:
                        result = loader.createPlaylist(this);
                        // AudioService is told about the playlist after status is FRESH and before
                        // onHandleIntent sends the loaded broadcast.
                        setStatus(PlaylistStatus.FRESH);

                        // notify the service of the newly loaded playlist:
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, fails before any file is touched.
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field with one that wraps the playlist. A cancel arriving now flags
        // this save loader, but onDestroy leaves it alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // region channel broadcasting

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // currentPlaylist is assigned before sending, so receivers get the playlist through
        // getCurrentPlaylist. The intent itself carries only the filename and id.
        if (playlist != null) {
            // remember it as the currently loaded playlist:
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            // broadcast it:
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here is whatever loadPlaylist left, such as STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        // The filename and id extras are added only when present, so receivers must cope with
        // either one missing.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        // broadcast the expanded version:
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Made current before sending, as is done for a load.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    // endregion channel broadcasting

    private void persistStatus(String prefName, PlaylistStatus status) {
        SharedPreferences p = getSharedPreferences(PLAYLIST_STATUS_PREFERENCES_NAME, MODE_PRIVATE);

        if (p != null) {
            SharedPreferences.Editor editor = p.edit();

            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit writes synchronously, so the new status is stored before the job takes
                // its next step.
                editor.commit();
            }
        }
    }

    // endregion helpers
}
