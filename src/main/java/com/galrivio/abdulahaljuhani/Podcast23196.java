package com.galrivio.abdulahaljuhani;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;

import com.galrivio.abdulahaljuhani.Playlist.Expander;
import com.galrivio.abdulahaljuhani.Playlist.PlaylistOrigin;

/**
 * The podcast screen: the episodes of the feed in the Podcast23196_track_* arrays, loaded from the
 * saved playlist file or expanded from the feed by Podcast23196_PlaylistManager. A tap opens the
 * episode screen, which reads the playlist from the manager.
 */
public class Podcast23196 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ends with a dot: action and broadcast names are this prefix plus a suffix such as
     * "action.LOAD".
     */
    private static final String MANAGER = "com.galrivio.abdulahaljuhani.Podcast23196.PlaylistManager.";
    private static final String EXTRA = "com.galrivio.abdulahaljuhani.PlaylistManager.extra.";
    private static final String PLAYLIST_FILE = "Podcast23196_playlist.json";

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private RecyclerView recycler;
    private Playlist playlist;

    /**
     * The AudioService PLAY intent for one track of the playlist, as the episode screen plays it
     * (player type 2). The service can reload the playlist from its file through the load intent
     * it carries, in case this process was gone when the intent fires.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int notificationId) {
        Intent intent = new Intent("com.galrivio.abdulahaljuhani.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.galrivio.abdulahaljuhani.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.galrivio.abdulahaljuhani.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.galrivio.abdulahaljuhani.extra.PLAYLIST_ID", playlist.id);
            // The episode's place kept in the download cache, so a download-then-play goes on from it.
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            // -1 when there is no cache. Only a positive position adds SEEK_TO, so 0 plays from
            // the start.
            int kept = cache != null ? cache.getProgress(playlist.getItemUri(trackIndex)) : -1;
            if (kept > 0) {
                intent.putExtra("com.galrivio.abdulahaljuhani.extra.SEEK_TO", kept);
            }
        }
        intent.putExtra("com.galrivio.abdulahaljuhani.extra.PLAYLIST_MANAGER_PREFIX", Podcast23196_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.galrivio.abdulahaljuhani.extra.TITLE", title);
        }
        Intent loadIntent = Podcast23196_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
        // The request code is part of the PendingIntent's identity. With flags 0, a matching
        // earlier PendingIntent is returned as it was rather than replaced.
        intent.putExtra("com.galrivio.abdulahaljuhani.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdUtils.nextId(), loadIntent, 0));
        // Extras are not part of a PendingIntent's identity. With flags 0, a second call with the
        // same notificationId returns the first intent with its first extras, so each track needs
        // its own id.
        return PendingIntent.getService(context, notificationId, intent, 0);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast23196_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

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
        setContentView(R.layout.podcast_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast23196_activity_title);
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        // While the manager is working, its result arrives through PlaylistManagerReceiver.
        if (!Podcast23196_PlaylistManager.isLoading(this)) {
            loadPlaylist();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Prevents a second registration. onStop clears the field so the next onStart registers
        // again.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
            filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
            // Broadcasts carrying CATEGORY_DEFAULT match too; broadcasts with no category match
            // either way.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A result broadcast while stopped was missed; the saved file holds it.
        if (playlist == null && !Podcast23196_PlaylistManager.isLoading(this)) {
            loadPlaylist();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            // Results sent while stopped are not delivered; onRestart reloads from the file to
            // cover them.
            playlistReceiver = null;
        }
    }

    /** Loads the saved playlist if it is at most one day old; otherwise PLAYLIST_NOT_LOADED follows. */
    private void loadPlaylist() {
        Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Podcast23196_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        // 86,400,000 ms; an older file counts as not loaded and leads to a fetch from the feed.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        startService(intent);
    }

    /** Fetches the feed into episodes; the manager saves the result to the playlist file. */
    private void expandPlaylist() {
        Expander expander = new Expander(this);
        expander.id = "Podcast23196/playlist_0";
        expander.origin = PlaylistOrigin.AUTOMATIC;
        // When PLAYLIST_EXPANDED arrives, the receiver reads the result back through
        // getCurrentPlaylist.
        Podcast23196_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, getApplicationContext(), Podcast23196_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast23196_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast23196_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast23196_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast23196_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        // Saving lets the next loadPlaylist within a day take the file instead of fetching the
        // feed again.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist loaded) {
        playlist = loaded;
        // The episode screen plays this list and adopts it back from the service only when it
        // is the owner or its name contains the prefix (Podcast23196_Episode.java:890).
        playlist.ownerClassName = Podcast23196_Episode.class.getName();
        playlist.ownerPrefix = Podcast23196.class.getName();
        // The first result creates the adapter. Later results swap the playlist in, and every row
        // is rebound.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio153956));
        } else {
            ((PlaylistAdapter) recycler.getAdapter()).setPlaylist(playlist);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // The position can be -1 from the adapter, or out of range after the playlist was swapped;
        // such taps are ignored.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        // Must come before startActivity, because the episode screen reads its playlist from the
        // manager.
        Podcast23196_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(this, Podcast23196_Episode.class);
        // A plain key, not the AudioService extra name used in createPlayIntent.
        intent.putExtra("TRACK_INDEX", position);
        startActivity(intent);
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        // The episode rows have no context menu; the episode screen offers the actions.
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist within a day, so it is built from the feed instead.
                expandPlaylist();
            } else {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager holds the result.
                Playlist loaded = Podcast23196_PlaylistManager.getCurrentPlaylist();
                // Null when the manager holds nothing; the list shown stays as it was.
                if (loaded != null) {
                    showPlaylist(loaded);
                }
            }
        }
    }
}
