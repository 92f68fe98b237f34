/*
 * Runs playlist work one intent at a time on a background worker thread: loading a playlist file,
 * expanding the current playlist with tracks taken from string-array resources, and saving a
 * playlist to a file. Each outcome is reported as a LocalBroadcastManager broadcast carrying the
 * filename, the playlist id or the status name. Every status change is also written to private
 * SharedPreferences, so the static is...() checks can read it from other components without a
 * service instance. The loaded or expanded playlist lives in a static field: expand and save both
 * read it, so a load (or setCurrentPlaylist) must come first. Cancel intents are caught on the
 * main thread in onStartCommand, which sets a flag and cancels the active loader or expander.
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

public class Audio153956_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts are built on PREFIX, while extras use EXTRA_PREFIX, which lacks the
     * ".Audio153956" part, so senders and receivers must use these constants rather than retyping
     * the strings.
     */
    private final static String PREFIX = "com.galrivio.abdulahaljuhani.Audio153956.PlaylistManager";
    private final static String EXTRA_PREFIX = "com.galrivio.abdulahaljuhani.PlaylistManager";
    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = PREFIX  + ".action.CANCEL";
    protected static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
    protected static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    protected static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    
    /**
     * Holds a single entry under STATUS_KEY whose value is the name() of a PlaylistStatus.
     */
    private static final String MANAGER_SHARED_PREFERENCES = "com.galrivio.abdulahaljuhani.Audio153956.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
  
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * Broadcasts report this in-memory value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives the service instance, which stops once its queue is empty;
     * later instances and callers of getCurrentPlaylist still see it.
     */
    private static Playlist curPlaylist;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * These three fields are volatile because the worker thread assigns them while onStartCommand
     * and onDestroy read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;   
    
    public Audio153956_PlaylistManager() {
        super("Audio153956_PlaylistManager");
    }
    /**
     * Create Intent which will be used to invoke a startService method
     * @param context The context which invokes startService
     * @param filename The name of the file that will be loaded as a playlist
     * @return The Intent that will be used as a parameter in the startService
     * invocation
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The max age is set to 0, and loadPlaylist checks staleness only when the age is > 0, so
        // intents from here never become STALE; the one-day default in onHandleIntent applies only
        // when the extra is missing.
        Intent result = new Intent(ACTION_LOAD, null, context, Audio153956_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }
    
    /**
     * Updates memory and preferences together; callers call this before broadcastError so the
     * broadcast carries the new status name.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }
    
    static PlaylistStatus getSavedStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(MANAGER_SHARED_PREFERENCES, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf turns the name written by saveStatus back into the enum. Without a saved
            // entry the result stays UNKNOWN.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(MANAGER_SHARED_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so a component that calls getSavedStatus right
                // after this sees the new value.
                editor.commit();
            }
        }
    }
    
    static Playlist getCurrentPlaylist() {
        return curPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        curPlaylist = playlist;
    }
    
    /**
     * The filename and playlist id extras are added only when non-null, so receivers should test
     * for them with hasExtra.
     */
    private void broadcastError(String filename, String playlistId) {     
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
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

    /**
     * Returns null unless the load succeeds and the file is not stale. If the loader is cancelled
     * or fails, the status stays LOADING. Example: maxAge 86,400,000 (one day) and an export two
     * days before timeBeforeLoading give an age of 172,800,000, which exceeds the limit, so the
     * status becomes STALE and null is returned. An export time later than now (negative age) is
     * also stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;       
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is read before loading, so time spent reading the file doesn't add to the
            // playlist's age.
            long timeBeforeLoading = System.currentTimeMillis();
            loader.load(this, filename);
        
            if (!loader.isCancelled() && !loader.hasFailed()) {
                boolean stale = false;
                long playlistAge = timeBeforeLoading - loader.whenExported;
                if (maxAgeMillisecs > 0 && (playlistAge < 0 || 
                        playlistAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    stale = true;
                } 
                if (!stale) {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    
                    // AudioService is told here, before onHandleIntent stores the playlist in
                    // curPlaylist.
                    AudioService.onPlaylistLoaded(playlist);

                }
            }
            
        } catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is a subclass of it; the
            // NOT_FOUND status then reaches receivers through the NOT_LOADED broadcast.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    /**
     * These checks read the persisted status, not a live service. A finished state such as FRESH
     * or SAVED makes them return false until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = getSavedStatus(contextWrapper);
        return (savedStatus == PlaylistStatus.LOADING || 
                savedStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = getSavedStatus(contextWrapper);
        return (savedStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = getSavedStatus(contextWrapper);
        return (savedStatus == PlaylistStatus.SAVING || 
                savedStatus == PlaylistStatus.EXPANDING);
    }
    
    public static String getPrefix() {
        return PREFIX + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader holds the playlist being written, so it is left alone. The
        // expander is cancelled in any state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null ) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
        @Override
        protected void onHandleIntent(Intent intent) {
            if (intent !=null) {
                String action = intent.getAction();
                if (ACTION_LOAD.equals(action)) {
                    setStatus(PlaylistStatus.LOADING);
                    String filename = 
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Defaults to one day
                    long maxAgeMilliSecs =
                            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                    Playlist playlist = null;
                    // A missing or empty filename is rejected before any file access. The error
                    // broadcast may then carry no filename extra.
                    if (filename == null || "".equals(filename)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        playlist = loadPlaylist(filename, maxAgeMilliSecs);
                        // Cancellation is checked before the result, so a cancelled load is
                        // reported as an error even when a playlist came back.
                        if (cancelled || 
                                (loader != null && loader.isCancelled()) ||
                                (expander != null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else if (playlist == null) {
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING when the loader failed without throwing.
                            Intent failedPlaylistLoadedIntent = 
                                    new Intent();
                            failedPlaylistLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            failedPlaylistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            failedPlaylistLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            failedPlaylistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(failedPlaylistLoadedIntent);
                        } else {
                            if (playlist != null) {
                                Intent successfulPlaylistLoadedIntent = 
                                        new Intent();
                                successfulPlaylistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                successfulPlaylistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // curPlaylist is assigned before the broadcast, so receivers
                                // calling getCurrentPlaylist get the new playlist.
                                curPlaylist = playlist;
                                successfulPlaylistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                successfulPlaylistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(successfulPlaylistLoadedIntent);
                            }
                        }
                   } 
                }
                else if (ACTION_EXPAND.equals(action)) {        
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist playlist = null;
                    Playlist originalPlaylist = curPlaylist;
                    // Expansion builds on the current playlist; without one, the error broadcast
                    // carries neither a filename nor an id.
                    if (originalPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    String originalPlaylistId = originalPlaylist.id;
                    // Each id must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException for any other id, including the default 0.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = 
                            intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check, since "".equals(null) is false;
                    // savePlaylist later rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                                false);
                    }
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId); 
                        return;
                    }
                    else {
                        if (originalPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander is built from the original id and title and given
                                // the original's description, artwork URL, author and base URL.
                                expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResourceId);
                                    String[] titles = resources.getStringArray(titlesResourceId);
                                    String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                    expander.description = originalPlaylist.description;
                                    expander.artworkUrl = originalPlaylist.artworkUrl;
                                    expander.author = originalPlaylist.author;
                                    expander.baseUrl = originalPlaylist.baseUrl;
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }              
                            }
                        }
                    }
                    // As with loading, cancellation takes priority over the result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener is given the expanded playlist; curPlaylist is replaced
                        // only afterwards.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            curPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);         
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs inside the same intent on the new playlist: status goes
                        // SAVING, then SAVED or ERROR_SAVING, and PLAYLIST_SAVED follows the
                        // EXPANDED broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
                else if (ACTION_SAVE.equals(action)) {
                    // Saves whatever curPlaylist holds now; if it is null, savePlaylist reports
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    Playlist playlist = curPlaylist;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylist(playlist, filename);
                }
                else if (ACTION_CANCEL.equals(action)) {
                    // Cancellation is handled in onStartCommand.
                }
            }
       }

    /**
     * A playlist-backed loader does the writing. Only IOException is caught and mapped to
     * ERROR_SAVING; a success sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {   
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader field means onDestroy and onStartCommand see the saving
            // loader; onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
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
    
    // Cancel requests are handled here, before they reach the worker thread.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {  
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // This runs on the main thread as soon as the intent arrives, whereas
                // onHandleIntent would wait behind the running request. The flag lets the worker
                // report CANCELLED_LOADING or CANCELLED_EXPANDING.
                cancelled = true;
                if (loader != null) {
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued through super and later reaches the empty
        // ACTION_CANCEL branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
