/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome as a local broadcast. A load keeps its result in a static current playlist.
 * Expand and save work on that same playlist, so they need a prior successful load or a call to
 * setCurrentPlaylist. Every status change is also written to shared preferences, which is how the
 * static query methods see progress from other components. Cancel requests are caught in
 * onStartCommand before they are queued, and they set flags that the worker checks between steps.
 */
package com.galrivio.abdulahaljuhani;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587849500_5c62548fc6_PlaylistManager extends IntentService {
	// Intent actions
	private static final String ITEM_ACTION_PREFIX = "com.galrivio.abdulahaljuhani.Audioplayer_1587849500_5c62548fc6.PlaylistManager.";
	static final String ACTION_LOAD = ITEM_ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ITEM_ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ITEM_ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ITEM_ACTION_PREFIX + "action.CANCEL";

	// Intent broadcasts
	static final String BROADCAST_PLAYLIST_LOADED = ITEM_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = ITEM_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ITEM_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ITEM_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = ITEM_ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	// Extra parameters
	static final String EXTRA_PLAYLIST_ID = "com.galrivio.abdulahaljuhani.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILENAME = "com.galrivio.abdulahaljuhani.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.galrivio.abdulahaljuhani.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.galrivio.abdulahaljuhani.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrivio.abdulahaljuhani.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = "com.galrivio.abdulahaljuhani.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrivio.abdulahaljuhani.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.galrivio.abdulahaljuhani.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrivio.abdulahaljuhani.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Save Playlist Manager status in memory and disk
	private static final String SETTINGS_NAME = "com.galrivio.abdulahaljuhani.Audioplayer_1587849500_5c62548fc6.PlaylistManager";
	static final String SETTINGS_PLAYLIST_STATUS = "STATUS";

	
	/**
	 * Static, so it outlives each service instance and is shared by load, expand and save requests
	 * while the process lives.
	 */
	private static Playlist currentPlaylist;
	
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a cancel request and read by the worker between steps of a load or
	 * expand.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the status, sent as EXTRA_STATUS; readStatus reads the persisted copy
	 * instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns the prefix shared by the actions and broadcasts of this service.
	 */
	public static String getActionPrefix() {
		return ITEM_ACTION_PREFIX;
	}
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1587849500_5c62548fc6_PlaylistManager() {
		super(Audioplayer_1587849500_5c62548fc6_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Lets other components supply the playlist that later expand and save requests will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The zero maximum age matters because onHandleIntent falls back to one day only when this
	 * extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587849500_5c62548fc6_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// A maximum age of zero disables the age check
		final long maxLoadAge = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxLoadAge);

		return intent;
	}
	
	/**
	 * Expanding counts as loading here, so callers treat both as "playlist not ready yet".
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Unlike isLoading, this excludes LOADING and includes SAVING.
	 */
	static boolean isBusy(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. Enum.valueOf throws IllegalArgumentException
	 * for a stored name that no constant has.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		if ((null != settings) && settings.contains(SETTINGS_PLAYLIST_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(SETTINGS_PLAYLIST_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Keeps the field and the persisted copy in step, so broadcasts and readStatus report the same
	 * value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(SETTINGS_PLAYLIST_STATUS, status);
	}
	
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences settings = this.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		if (null != settings) {
			final SharedPreferences.Editor editor = settings.edit();
			
			if (null != editor) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// already sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast the error status over an intent
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(BROADCAST_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which failure this was, for example ERROR_LOADING versus
		// CANCELLED_LOADING.
		intentBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intentBroadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any broadcast; onCreate runs before onHandleIntent, so the worker can
		// rely on it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/*
		 * Avoid cancelling the loader while it is saving
		 */
		if (status != PlaylistStatus.SAVING) {
			if ((null != loader) && (loader.isRunning() || loader.isPending())) {
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
		}
		if ((null != expander) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save requests on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);

				// 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before widening to
				// long.
				final long DAY_IN_MILLISECS = 1000 * 60 * 60 * 24;
				final long maxLoadAge = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECS);

				// A missing or empty filename fails at once. broadcastError leaves out a null
				// filename.
				if ((null == filename) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxLoadAge);

					// Cancellation wins over the result even when a playlist was built, although
					// loadPlaylist may already have told AudioService about it.
					if (cancelled || ((null != this.loader) && loader.isCancelled())
							|| ((null != this.expander) && expander.isCancelled())) {
						// This was cancelled under the hood 
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (null != playlist) {
						// Send back a broadcast intent with the requested Playlist
						final Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on success, and the status stays
						// FRESH from loadPlaylist.
						currentPlaylist = playlist;
						intentBroadcast.putExtra(EXTRA_FILENAME, filename);
						intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(intentBroadcast);
					}
					else {
						final Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						intentBroadcast.putExtra(EXTRA_STATUS, status.name());
						intentBroadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Reads the static playlist into a local once, so the rest of the branch uses one
				// snapshot.
				final Playlist playlist = currentPlaylist;
				
				if (null == playlist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String oldPlaylistId = playlist.id;
					// A missing extra gives 0, and Resources.getStringArray throws
					// NotFoundException for an invalid ID; that exception is not caught here.
					final int resIdTracks = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this test, but
					// savePlaylist then rejects it and broadcasts an error.
					final boolean saveAfterExpanding = 
							(!"".equals(filename)) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion started skips the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (null != playlist) {
						final Resources res = this.getResources();
						if (null != res) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (null != expander) {
								final String [] files = res.getStringArray(resIdTracks);
								final String [] titles = res.getStringArray(resIdTitles);
								final String [] descriptions = res.getStringArray(resIdDescriptions);
								final String [] trackTypes = res.getStringArray(resIdTrackTypes);

								// The expanded playlist inherits the source playlist's metadata,
								// because the expander was only given its id and title.
								expander.author = playlist.author;
								expander.language = playlist.language;
								expander.category = playlist.category;
								expander.artworkUrl = playlist.artworkUrl;

								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel during the build overrides a built result. The error names the
					// playlist id from before expansion.
					if ((null != expander) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}				
					else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before the broadcast goes out, so receivers find
						// the service already updated.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (null != expandedPlaylist) {
							// Send back a broadcast intent with the expanded Playlist
							final Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so the save below
							// and any later save request write the expanded version.
							currentPlaylist = expandedPlaylist;
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(intentBroadcast);
						}
						
						if (saveAfterExpanding){
							// Moves the status on to SAVING and then SAVED or ERROR_SAVING, with
							// its own broadcast after the expanded one.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// If nothing has been loaded, this is null and savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);					
					
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				/*
				 * Don't do anything, cancelling is handled
				 * when the command is received
				 */
			}
		}
	}
	
	/**
	 * Loads a playlist from a file, rejecting it if it is older than
	 * the given age
	 * 
	 * @param filename The playlist filename to load
	 * @param maxLoadAge The maximum age in milliseconds of the loaded
	 * playlist, or zero for no limit
	 * @return The resulting playlist or null if the Playlist could not be
	 * loaded
	 */
	private Playlist loadPlaylist(String filename, long maxLoadAge) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// The time is taken before loading, so the time the load takes does not add to the
				// measured age.
				final long currentTime = System.currentTimeMillis();

				loader.load(this, filename);

				// The status is left unchanged here, so a failed load still reads LOADING until
				// the caller changes it.
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
				}
				else {
					// Example: a playlist exported 2 hours ago has age 7,200,000 ms, under the
					// one-day 86,400,000 limit, so it is accepted. A negative age, with the export
					// time in the future, is rejected like an old one.
					final long loadedPlaylistAge = 
							currentTime - loader.whenExported;
					if ((maxLoadAge > 0) && ((loadedPlaylistAge < 0) || (loadedPlaylistAge > maxLoadAge))) {
						// The loaded playlist is outdated
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);	
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}

			} catch (FileNotFoundException e) {
				// This catch must come before IOException, because FileNotFoundException is a
				// subclass and Java rejects a catch that can never be reached.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Save a Playlist object to disk
	 * 
	 * @param playlist The Playlist instance to save
	 * @param filename The target filename to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((null != playlist) && (null != filename) && !"".equals(filename)) {
			try {
				setStatus(PlaylistStatus.SAVING);
				
				// Replacing the loader makes a cancel or onDestroy during the save act on this
				// save instead of an earlier load.
				loader = new Playlist.PlaylistLoader(playlist);
				if (null == loader) {
					return;
				}
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error path below. That path runs for invalid arguments
				// or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Broadcast saving success with filename
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intentBroadcast);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, while an earlier intent may
		// still be running on the worker. That is why cancelling works through shared flags.
		if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != loader) {
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and may reach onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
