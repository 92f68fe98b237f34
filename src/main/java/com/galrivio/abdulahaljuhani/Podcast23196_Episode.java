/*
 * Shows one podcast episode from the current playlist and controls its playback and download
 * cache. In onStart the activity binds to AudioService for playback and AudioCacheService for
 * cached files, and registers three local broadcast receivers; onStop undoes all of this.
 * loadTrack fills the header, status line, seek bar and menus for one index. Most event handlers
 * compare the event's URI with getCurrentFileUrl and ignore events for other tracks. The buttons
 * and both menus lead to playWithMode, pausePlayback, or cache-service calls and service intents.
 * The seek position is stored both in the SeekBar and in the cache service's per-file progress, so
 * it survives leaving the screen.
 */
package com.galrivio.abdulahaljuhani;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The fields below fall into three groups: lazily looked-up views, connections to the two
 * services, and receivers. Views are found on first use and cached, so every setter checks for
 * null before using a view.
 */
public class Podcast23196_Episode extends AndromoActivity {
	private TextView statusText;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * These four menu items are captured in onCreateOptionsMenu and stay null until the menu
	 * exists, so every visibility update checks them first.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	private TextView currentTimeView;
	private TextView totalTimeView;
	private Playlist playlist;

	/**
	 * Non-null only between onServiceConnected and onStop or onServiceDisconnected; nearly every
	 * handler checks it before use.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Bound turns true when the connection arrives. Binding is set just before bindService so that
	 * onStart does not bind twice while a connection is pending, and onStop unbinds in either
	 * state.
	 */
	private boolean audioCacheBound = false;
	private boolean audioCacheBinding = false;

	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Every receiver is registered through this manager, so only broadcasts sent inside this
     * process reach them.
     */
    private LocalBroadcastManager broadcastManager;

	/**
	 * Index of this podcast in the parent class list, worked out once in onCreate; -1 means it was
	 * not found.
	 */
	int parentClassIndex = -1;
	/**
	 * -1 means no track is loaded; getCurrentFileUrl then returns an empty string, so every URI
	 * match fails and the events are ignored.
	 */
	private int trackIndex = -1;
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private int toolbarColor;
	private boolean showShareItem = false;

	/**
	 * Replaced by the stored preference on every onStart; the play button and context item 15 use
	 * it, while item 14 always streams.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Runs the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Initial tint for the controls; applyToolbarTint replaces it with the palette text color or
	 * the theme's toolbar text color.
	 */
	private int tintColor = 0xdfffffff;
	
	/**
	 * Static, so every instance shares it; while false, the download, cancel and delete options
	 * stay hidden and the context menu leaves out its download entries.
	 */
	private static boolean downloadsEnabled;


	/**
	 * Reads the same string array that onCreate searches to find this podcast's position.
	 */
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean getHandleCustomWindowColor() {
    	return false;
	}

	protected boolean isDetailActivity() {
		return true;
	}

	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Shared by all instances; isParentReachable asks it with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Finishes the activity before the base class handles Back, so the screen closes even if the
	 * base class would do something else.
	 */
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		super.setToolbarTitle(R.string.Podcast23196_activity_title);
		
		// The stub is replaced by the episode controls layout. With NO_ID, the inflated root keeps
		// whatever id its own layout gives it instead of taking one from the stub. If inflation
		// yields nothing, the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each lookup runs only when the view is not cached yet. Registering the buttons for a
		// context menu means a long press opens onCreateContextMenu.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// A labeled break leaves both loops at the first match. An entry matches when the
		// application package name, a dot and the entry together equal the fixed podcast class
		// name; if nothing matches, the index stays -1.
		if (parentClassIndex == -1) {
			// position of the podcast activity within the parent class list, or -1
			int[] classArrays = {R.array.activity_000_classes};
			int index = -1;
			search:
			for (int arrayId : classArrays) {
				String[] classNames = getResources().getStringArray(arrayId);
				String prefix = getPackageName() + ".";
				for (int j = 0; j < classNames.length; j++) {
					if ("com.galrivio.abdulahaljuhani.Podcast23196".equals(prefix + classNames[j])) {
						index = j;
						break search;
					}
				}
			}
			parentClassIndex = index;
		}

		// Reads back the index that onSaveInstanceState stored under "Track".
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast23196_PlaylistManager.getCurrentPlaylist();
				loadTrack(track);
			}
		}

   		// Loads the banner into the content ad layout; onDelayedAdLoad repeats the same call.
   		AdHelper.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

	    // Makes the hardware volume keys change the music stream while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 means no palette color is known yet, so applyToolbarTint falls back to the toolbar
		// theme's text color.
		applyToolbarTint(-1);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast23196_activity_title);
	}
	
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	/**
	 * Called with colors taken from the toolbar image. A backColor of -1 leaves the backgrounds
	 * alone; textColor is passed on, and there -1 again means use the theme color.
	 */
	protected void onToolbarSwatchReady(int backColor, int textColor) {
		if (backColor != -1) {
			toolbarColor = backColor;
			LinearLayout layout;
			layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
			
			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null) layout.setBackgroundColor(toolbarColor);			
		}
		applyToolbarTint(textColor);
	}

	/**
	 * Picks tintColor and then paints every control with it. With -1, the toolbar_theme attribute
	 * is resolved and its primary text color is used; if the attribute resolves to 0, the previous
	 * tintColor is kept. Any other value is used directly.
	 */
	private void applyToolbarTint(int textColor) {
		int themeId;
		if (textColor == -1) {
			themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
				tintColor = textColor;
			}
		} else {
			tintColor = textColor;
		}


		// SRC_IN keeps each icon's shape and alpha but replaces its color with the tint.
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) timeCurrent.setTextColor(tintColor);

		// This local variable shadows the field of the same name, so the lookup here does not fill
		// the cached statusText.
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) statusText.setTextColor(tintColor);

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) timeTotal.setTextColor(tintColor);

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) trackText.setTextColor(tintColor);

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) dateText.setTextColor(tintColor);
	}

	/**
	 * Fills every detail view for one playlist index. If there is no playlist or no item at that
	 * index, it returns before changing trackIndex, so the screen keeps showing the previous
	 * track.
	 */
	private void loadTrack(int index) {
		if (playlist == null) return;
		AudioItem item = playlist.getItem(index);
		if (item == null) return;
		trackIndex = index;
		String title = item.title;
		String description = item.description;
		String dateString = "";
		// A date that parses is shown relative to now, rounded to minutes and abbreviated. A date
		// that does not parse is shown as the raw string. A null or empty date leaves dateString
		// empty, which hides the date view below.
		if (item.date != null && item.date.length() > 0) {
			Date date = DateParser.parse(item.date);
			Date now = new Date();
			if (date != null) {
				dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
						.toString();
			} else {
				dateString = item.date;
			}
		}

		TextView titleView = (TextView)findViewById(R.id.title_text);
		if (titleView != null) titleView.setText(title);

		TextView trackView = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The position is shown 1-based: trackIndex 0 in a 10-item playlist passes 1 and 10 to
			// the x_of_y format.
			String trackString = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1),
					Integer.valueOf(playlist.size()));
			if (trackView != null) {
				trackView.setText(trackString);
				trackView.setVisibility(View.VISIBLE);
			}
		} else if (trackView != null) {
			trackView.setVisibility(View.GONE);
		}

		TextView dateView = (TextView)findViewById(R.id.date_text);
		if (dateString != null && dateString.length() > 0) {
			if (dateView != null) {
				dateView.setText(dateString);
				dateView.setVisibility(View.VISIBLE);
			}
		} else if (dateView != null) {
			dateView.setVisibility(View.GONE);
		}

		TextView descriptionView = (TextView)findViewById(R.id.description_text);
		if (descriptionView != null) {
			// A null description is replaced by the no_description text rather than leaving the
			// view empty.
			descriptionView.setText(description == null ? getString(R.string.no_description) : description);
		}

		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0) {
			if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) artistHeading.setVisibility(View.GONE);
			if (artistLine != null) artistLine.setVisibility(View.GONE);
			if (artistText != null) artistText.setVisibility(View.GONE);
		}

		// The status comes from the cache state. The progress bar is hidden unless this item is
		// downloading, so a bar left over from the previous track disappears.
		updateStatus(item.uri);
		if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		// Duration is in seconds and the seek bar works in milliseconds: a duration of 125 gives a
		// max of 125000. A duration of 0 or less leaves the max and the total time unchanged.
		restoreProgress(item.uri);
		if (item.duration > 0) {
			setTotalTimeText(TextFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		// These refreshes read the new trackIndex; syncPlaybackState does nothing until the audio
		// service is bound.
		updateGotoCurrentVisibility();
		updateDownloadMenuItems();
		syncPlaybackState();
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ParentActivityNames.getName(this, parentClassIndex)).append(")");
	}

    /**
     * Sets the buttons and status from the service's state as read directly, using the same
     * mapping as the STATE_CHANGED branch of AudioServiceReceiver.
     */
    private void syncPlaybackState() {
        if (audioService == null) return;
        setPlayPauseVisibility(audioService.isPlaying());
        AudioService.PlaybackState playbackState = audioService.getState();
        if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlinking();
            // A cache state wins over the fallback: if the cache reports DOWNLOADED for this URL,
            // that is shown instead of PLAYING.
            setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            stopBlinking();
            setStatusState(CacheItem.CacheState.PAUSED);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startBlinking();
            setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote()
                        && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Returns the fallback when there is no cache service or the cache reports NONE for the file.
     */
    private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState fallback) {
        CacheItem.CacheState cacheState = audioCacheService != null
                ? audioCacheService.getState(fileName)
                : CacheItem.CacheState.NONE;
        if (cacheState != CacheItem.CacheState.NONE) return cacheState;
        return fallback;
    }
	
	/**
	 * Reloads the track on every start, so the views match the service state after returning to
	 * the screen. Without a saved index, it uses the TRACK_INDEX extra of the launching intent.
	 */
	public void onStart() {
        super.onStart();

		if (playlist == null) playlist = Podcast23196_PlaylistManager.getCurrentPlaylist();

		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}

    	// Re-read each time so that a change made on the preferences screen takes effect when the
    	// user comes back.
    	playMode = PodcastPreferences.getDefaultPlayMode(this);

		// BIND_AUTO_CREATE creates the service if needed. The intent carries the START action and
		// player type 2, the same type the receiver later filters on.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;

			Intent intent = new Intent("com.galrivio.abdulahaljuhani.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.galrivio.abdulahaljuhani.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is both started and bound, so it keeps running after onStop unbinds
		// it. The else branch re-selects the shared cache and merges this podcast's cache in the
		// same order the connection callback uses.
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;

			Intent intent = new Intent("com.galrivio.abdulahaljuhani.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCache("Podcast23196_cache.dat");
		}

        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // it back to null, so each start and stop pair registers it exactly once.
        if (audioServiceReceiver == null) {
    	    IntentFilter intentFilter = new IntentFilter("com.galrivio.abdulahaljuhani.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galrivio.abdulahaljuhani.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galrivio.abdulahaljuhani.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galrivio.abdulahaljuhani.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galrivio.abdulahaljuhani.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
        	    broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (fileDownloaderReceiver == null) {
    	    IntentFilter intentFilter = new IntentFilter("com.galrivio.abdulahaljuhani.FileDownloader.broadcast.DOWNLOADED");
    	    intentFilter.addAction("com.galrivio.abdulahaljuhani.FileDownloader.broadcast.PROGRESS");
    	    intentFilter.addAction("com.galrivio.abdulahaljuhani.FileDownloader.broadcast.CANCELLED");
    	    intentFilter.addAction("com.galrivio.abdulahaljuhani.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
        	    broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheReceiver == null) {
    	    IntentFilter intentFilter = new IntentFilter("com.galrivio.abdulahaljuhani.AudioCache.broadcast.DOWNLOADED");
    	    intentFilter.addAction("com.galrivio.abdulahaljuhani.AudioCache.broadcast.STATUS_CHANGE");
    	    intentFilter.addAction("com.galrivio.abdulahaljuhani.AudioCache.broadcast.ALREADY_IN_CACHE");
    	    intentFilter.addAction("com.galrivio.abdulahaljuhani.AudioCache.broadcast.DELETED");
    	    intentFilter.addAction("com.galrivio.abdulahaljuhani.AudioCache.broadcast.CANCELLED");
    	    intentFilter.addAction("com.galrivio.abdulahaljuhani.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
        	    broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

		// Bind callbacks arrive later on the main thread, so on a first start this only finds the
		// seek bar; onServiceConnected calls it again once the service exists.
		updateSeekBar();
    }

    public void onStop()
    {
		super.onStop();

		// The cache is saved before the unbind below clears audioCacheService.
		AudioCacheService.saveCache(this, audioCacheService);

		// Unbinding is also done while a bind is still pending, so a connection started in onStart
		// is not left open.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if (audioCacheBound || audioCacheBinding) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// The cached views are cleared so they are looked up again after a restart. With seekBar
		// null, progressUpdater also stops posting itself.
		statusText = null;
		seekBar = null;
	}
	
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState); 
		// Stored under "Track"; onCreate reads the same key.
		savedInstanceState.putInt("Track", trackIndex);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onPause() {
		super.onPause();
	}

	public void onResume()
	{
		super.onResume();
	}

	/**
	 * The playlist is replaced only when the manager has one; a TRACK_INDEX extra of -1 keeps the
	 * track already shown.
	 */
	public void onNewIntent(Intent intent)
	{
		if (intent == null) return;
		setIntent(intent);
		Playlist playlist = Podcast23196_PlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			this.playlist = playlist;
		}
		int track = intent.getIntExtra("TRACK_INDEX", -1);
		if (track != -1) {
			loadTrack(track);
		}
	}

	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Looks the view up lazily; does nothing if the layout has no status view.
	 */
	private void setStatusText(String text) {
		if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setText(text);
		}
	}
	
	/**
	 * STOPPED and READY show an empty line; every other state shows its display text.
	 */
	private void setStatusState(CacheItem.CacheState cacheState) {
		if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			if (cacheState == CacheItem.CacheState.STOPPED
					|| cacheState == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(cacheState.getDisplayText(this));
			}
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	

	/**
	 * Receives broadcasts from the audio service: state, position, track and error events.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galrivio.abdulahaljuhani.broadcast.STATE_CHANGED".equals(action)) {
				String rawState = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.STATE");
				int playerType = intent.getIntExtra("com.galrivio.abdulahaljuhani.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent
						.getParcelableExtra("com.galrivio.abdulahaljuhani.extra.CURRENT_ITEM");
				// The state is applied only when it comes from player type 2, the playlist's
				// current index equals the shown track, and the broadcast item equals the
				// playlist's current item. Otherwise, for example a different episode playing, the
				// screen shows reset controls: seek bar at zero, play button and blinking time.
				if (playerType == 2 && playlist != null
						&& currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem())) {
					// valueOf accepts only exact enum constant names; any other string throws
					// IllegalArgumentException.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState
							.valueOf(rawState);
					setPlayPauseVisibility(playbackState == AudioService.PlaybackState.Playing);
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startBlinking();
                        setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						stopBlinking();
						setStatusState(CacheItem.CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
						startBlinking();
						setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()) {
								if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
					
					// The go-to-current option is refreshed only when playback starts.
					if (AudioService.PlaybackState.valueOf(rawState) == AudioService.PlaybackState.Playing) {
						updateGotoCurrentVisibility();
					}
				} else {
                    resetSeekBar();
					setPlayPauseVisibility(false);
					startBlinking();
				}
			} else if ("com.galrivio.abdulahaljuhani.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is in milliseconds. It moves the seek bar and is also stored as the
				// file's progress, so the track resumes there later.
				String fileName = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.FILE");
				if (isCurrentFile(fileName)) {
					int seekPosition = intent.getIntExtra("com.galrivio.abdulahaljuhani.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
			    		seekBar.setProgress(seekPosition);
					    setCurrentTimeText(TextFormatter.formatMillis(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fileName, seekPosition);
					}
				}
			} else if ("com.galrivio.abdulahaljuhani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.galrivio.abdulahaljuhani.broadcast.TRACK_CHANGED".equals(action)) {
				// This local variable shadows the field, which is why the comparison and loadTrack
				// name the outer instance explicitly; the track is reloaded only when the index
				// changed.
				int trackIndex = intent.getIntExtra("com.galrivio.abdulahaljuhani.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast23196_Episode.this.trackIndex) { 
				    Podcast23196_Episode.this.loadTrack(trackIndex);
				}
			} else if ("com.galrivio.abdulahaljuhani.broadcast.ERROR".equals(action)) {
				// The error state is shown only while the audio service is bound.
				if (audioService != null) {
					setStatusState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Follows file downloads, but only for the URI of the shown track.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galrivio.abdulahaljuhani.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUrl())) {
					long currentSize = intent
							.getLongExtra("com.galrivio.abdulahaljuhani.extra.PROGRESS_BYTES", 0);
					long totalSize = intent
							.getLongExtra("com.galrivio.abdulahaljuhani.extra.TOTAL_BYTES", 0);
					// With a known total, the status shows "x of y" and the progress bar fills;
					// the bar hides once current reaches total. With an unknown total of 0, only
					// the downloaded size is shown.
					if (totalSize > 0) {
						setStatusText(TextFormatter.formatDownloadProgress(context, currentSize, totalSize,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both byte counts go through toProgressValue before being used as
						// ProgressBar values, which are int.
						int current = TextFormatter.toProgressValue(currentSize);
						int total = TextFormatter.toProgressValue(totalSize);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(total);
							downloadProgress.setProgress(current);
							if (current < total) {
								downloadProgress.setVisibility(View.VISIBLE);
							} else {
								downloadProgress.setVisibility(View.GONE);
							}
						}
					} else {
						setStatusText(TextFormatter.formatDownloadSize(context, currentSize,
								context.getString(R.string.downloading_x_bytesize)));
					}
				    updateDownloadMenuItems();
				}
			} else if ("com.galrivio.abdulahaljuhani.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFileUrl())) {
					setStatusState(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
				    updateDownloadMenuItems();
				}
			} else if ("com.galrivio.abdulahaljuhani.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFileUrl())) {
					String errorMessage = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusState(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
				    updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * Looks the bar up lazily and hides it; does nothing if the layout has no bar.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Follows the cache service: loading, download, delete, cancel, error and status changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A cache load matters only for the two files this screen selects and merges: the
			// shared audio cache and this podcast's own cache.
			if ("com.galrivio.abdulahaljuhani.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals("audio_cache.dat") ||
							fileName.equals("Podcast23196_cache.dat")) {
						updateDownloadMenuItems();
					}
				}
			} else if ("com.galrivio.abdulahaljuhani.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) { 
					if (fromUri.equals(getCurrentFileUrl())) {
						updateDownloadMenuItems();
					}
				}
			} else if ("com.galrivio.abdulahaljuhani.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.galrivio.abdulahaljuhani.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// DOWNLOADED and ALREADY_IN_CACHE are handled the same way.
				String fromUri = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) { 
					if (fromUri.equals(getCurrentFileUrl())) {
						hideDownloadProgress();
						updateDownloadMenuItems();
						setStatusState(CacheItem.CacheState.DOWNLOADED);
						if (audioCacheService != null && playlist != null) {
							// If the player is bound, its position is saved together with the
							// DOWNLOADED state; if not, only the state changes.
							int progress = audioService != null ? audioService.getCurrentPosition() : -1;
							if (progress != -1) {
						        audioCacheService.setProgressState(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.galrivio.abdulahaljuhani.AudioCache.broadcast.DELETED".equals(action)) {
				// The "deleted" text stays for 4.5 seconds before the real status comes back,
				// while a toast reports the deletion at once.
				String fromUri = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) { 
					if (fromUri.equals(getCurrentFileUrl())) {
						setStatusText(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								// The runnable checks both services again, since either may have
								// been unbound during the delay. Playing or paused wins over the
								// cache state.
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
									        setStatusState(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusState(CacheItem.CacheState.PAUSED);
										} else if (audioCacheService != null) {
									        setStatusState(audioCacheService.getState(Podcast23196_Episode.this.getCurrentFileUrl()));
										}
									} else if (audioCacheService != null) {
								        setStatusState(audioCacheService.getState(Podcast23196_Episode.this.getCurrentFileUrl()));
									}
								    updateDownloadMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast23196_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}					
				}
			} else if ("com.galrivio.abdulahaljuhani.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) { 
					if (fromUri.equals(getCurrentFileUrl())) {
						setStatusState(CacheItem.CacheState.CANCELLED);
						updateDownloadMenuItems();
					}
				}
			} else if ("com.galrivio.abdulahaljuhani.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) { 
					if (fromUri.equals(getCurrentFileUrl())) {
						String errorMessage = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusState(CacheItem.CacheState.ERROR);
						}
						updateDownloadMenuItems();
					}
				}
			} else if ("com.galrivio.abdulahaljuhani.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE names the file in the FILE extra rather than FROM_URI, and carries
				// the new state as an enum constant name.
				String fileName = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.FILE");
				if (fileName != null && fileName.length() > 0) { 
					if (fileName.equals(getCurrentFileUrl())) {
						String status = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.STATUS");
						if (status != null) {
							// Same exact-name rule as the playback state: an unknown status string
							// throws in valueOf.
							setStatusState(CacheItem.CacheState.valueOf(status));
							updateDownloadMenuItems();
						}
					}
				}
			}
		}
	}
	
	/**
	 * The binder is cast to ServiceBinder and its serviceRef is read. If that yields null, the
	 * method returns before setting the bound flag, and audioServiceBound stays false.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder)
					.serviceRef.get();
			if(null == audioService) return;
			
			audioServiceBound = true;

			updateSeekBar();
			
			// Decides whose playlist wins. If the service has none or an empty one, it gets ours.
			// If it has the same one, we adopt the service's instance so both share the current
			// index. If it has another playlist that is preparing, playing or paused, it is left
			// alone. Any other state means it is idle and is replaced.
			if (playlist != null) {
			    Playlist servicePlaylist = audioService.getPlaylist(); 
			    if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
				} else if (servicePlaylist.playerState == AudioService.PlaybackState.Preparing ||
						servicePlaylist.playerState == AudioService.PlaybackState.Playing ||
						servicePlaylist.playerState == AudioService.PlaybackState.Paused) {
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
			    // Makes onPrepareOptionsMenu run again now that the service's playlist is known.
			    supportInvalidateOptionsMenu();
			    
				if (audioService != null) {
					// If the service is paused on this very track, blinking stops so the time is
					// shown steadily.
					if (playlist.getCurrentIndex() == trackIndex &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
	    				AudioItem item = playlist.getCurrentItem();
	    				if (item != null && item.isSameAs(audioService.getCurrentItem())) {
					        stopBlinking();
	    				}
					}
				}
			} else {
				// Without a playlist of our own, the service's playlist is adopted only when it
				// uses player type 2 and its owner class name matches this class or is contained
				// in its name.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String name = getClass().getName();
					if (name.equals(servicePlaylist.ownerClassName) || name.contains(servicePlaylist.ownerPrefix)) {
						playlist = servicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName componentName) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Once connected, the shared cache file is selected and this podcast's cache file is merged
	 * into it; onStart repeats the same pair when the service is already bound.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder)
					.serviceRef.get();
			audioCacheBound = true;

			if (audioCacheService != null) {
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.mergeCache("Podcast23196_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatus(item.uri);
						// The saved progress is restored only when the player is not on this
						// track; otherwise the position comes live from the player through
						// updateSeekBar and POSITION_CHANGED.
						if (audioService == null
								|| !playlist.isSameAs(audioService.getPlaylist())
								|| audioService.currentTrackIndex != trackIndex) {
							restoreProgress(item.uri);
						}
					}
					updateDownloadMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName componentName) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * The go-to-current option shows while the service holds this playlist and its current track
	 * differs from the shown one. The menu is invalidated only when visibility actually changes.
	 */
	private void updateGotoCurrentVisibility() {
		if (gotoCurrentItem != null) {
			boolean visible = gotoCurrentItem.isVisible();
			boolean newVisible = audioService != null && trackIndex != -1 &&
				isCurrentPlaylistPlaying() && !isCurrentTrack();
			if (visible != newVisible) {
				gotoCurrentItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null &&
		        playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Finds the seek bar again on every call. If the player has loaded this track, max and
	 * position come from the player, in milliseconds. Otherwise the position comes from the
	 * cache's saved progress.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isSamePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
			boolean isCurrent = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
			if (audioService.isTrackLoaded() && isCurrent) {
	    		seekBar.setMax(audioService.getDuration());
		        int seekPosition = audioService.getCurrentPosition();
		        String posString; 
		        if (seekPosition > 0) {
		        	seekBar.setProgress(seekPosition);
		        	posString = TextFormatter.formatMillis(seekPosition);
		        } else {
			        seekBar.setProgress(0);
		        	posString = "0:00";
		        }
		        setCurrentTimeText(posString);
		        
		        int totalTime = audioService.getDuration();
		        posString = totalTime > 0 ? TextFormatter.formatMillis(totalTime) : "0:00";
		        setTotalTimeText(posString);
		        // Starts the one-second position loop only while playing; progressUpdater then
		        // posts itself again.
		        if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
		        }
			} else {
		        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		        if (audioCacheService != null && item != null) {
		        	int seekPosition = audioCacheService.getProgress(item.uri);
		        	String posString;
		        	if (seekPosition > 0) {
		        		seekBar.setProgress(seekPosition);
		        		posString = TextFormatter.formatMillis(seekPosition);
		        	} else {
			        	seekBar.setProgress(0);
		        		posString = "0:00";
		        	}
			        setCurrentTimeText(posString);
		        } else {
		        	seekBar.setProgress(0);
		        }
			}
	    	
		    // A new listener replaces the old one on every call. A user drag seeks the player only
		    // when it is on this track, but it always updates the time text and the saved
		    // progress.
		    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    	public void onProgressChanged(SeekBar seekBar, int progress,
		    			boolean fromUser) {
		    		if (fromUser && audioService != null) {
		    			boolean isSamePlaylist = playlist != null &&
		    					playlist.isSameAs(audioService.getPlaylist()); 
		    			boolean isCurrent = isSamePlaylist &&
		    					audioService.currentTrackIndex == trackIndex;
		    			if (isCurrent) {
		    			    audioService.seekTo(progress);
		    			}
		    			setCurrentTimeText(TextFormatter.formatMillis(progress));
		    			if (audioCacheService != null) {
		    				audioCacheService.setProgress(getCurrentFileUrl(), progress);
		    			}
		    		}
		    	}

		    	public void onStartTrackingTouch(SeekBar seekBar) {}

		    	public void onStopTrackingTouch(SeekBar seekBar) {}
		    });
		    
	        // Shows the pause button only when the service is playing this track.
	        setPlayPauseVisibility(audioService.isPlaying() && isCurrent);
		}
	}

	/**
	 * Sets the bar to zero and the time to "0:00" without touching the player or the saved
	 * progress.
	 */
	private void resetSeekBar() {
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
        	seekBar.setProgress(0);
		}
        setCurrentTimeText("0:00");
	}
	
	/**
	 * Posts itself again every 1000 ms while the player is playing. The loop ends on pause, stop,
	 * unbind, or once onStop has cleared seekBar. The position is updated only while the player is
	 * on this track.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null &&
	                (audioService.isPlaying() || audioService.isPaused())) {
		    	boolean isSamePlaylist = playlist != null &&
		    			playlist.isSameAs(audioService.getPlaylist());
		    	boolean isCurrent = isSamePlaylist && audioService.currentTrackIndex == trackIndex; 
				if (isCurrent) {
			        int seekPosition = audioService.getCurrentPosition();
			        String posString; 
			        if (seekPosition > 0) {
			        	seekBar.setProgress(seekPosition);
			        	posString = TextFormatter.formatMillis(seekPosition);
			        } else {
			        	seekBar.setProgress(0);
			        	posString = "0:00";
			        }
			        setCurrentTimeText(posString);
				}
				if (audioService.isPlaying()) {
			        seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Captures the items whose visibility changes later. The share item is pinned to the toolbar
	 * with an icon when showShareItem is set, and removed otherwise.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (showShareItem) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
		    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    	
		    	if (item != null) {
		    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    		item.setIcon(R.drawable.ic_share_black_24dp);
		    	}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return(super.onCreateOptionsMenu(inflater, menu, true));
	}

	/**
	 * The go-to-current rule here also requires a current index other than -1. The download
	 * options apply only to a remote item that is not yet cached ("streamed"), and are hidden
	 * while downloads are off or the cache service is not bound.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(isSamePlaylist && index != -1 && index != trackIndex);
			} else {
			    gotoCurrentItem.setVisible(false);
			}
		}
		
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String fileName = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean streamed = item != null && item.isRemote() && !audioCacheService.isDownloaded(fileName);
			if (downloadItem != null) {
				downloadItem.setVisible(streamed && canDownload(fileName));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(streamed && isQueuedOrDownloading(fileName));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(streamed && audioCacheService.isDownloaded(getCurrentFileUrl()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return(super.onPrepareOptionsMenu(menu));
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
	    switch (item.getItemId()) {
	    // With the cache service bound, the download starts directly; otherwise a DOWNLOAD intent
	    // starts the service with autoplay off.
	    case R.id.download:
	    	if (audioCacheService != null) {
	    	    audioCacheService.downloadFile(getCurrentFileUrl(), false);
	    	} else {
		    	intent = new Intent("com.galrivio.abdulahaljuhani.AudioCache.action.DOWNLOAD", null,
		    			getApplicationContext(), AudioCacheService.class);
		        intent.putExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI", getCurrentFileUrl());
		        intent.putExtra("com.galrivio.abdulahaljuhani.extra.AUTOPLAY", false);
				startService(intent);
	    	}
	        return true;
	    case R.id.cancel_download:
	    	if (audioCacheService != null) audioCacheService.cancelDownload(getCurrentFileUrl());
	        return true;
	    case R.id.delete:
	    	if (audioCacheService != null) {
	    		audioCacheService.deleteCache(getCurrentFileUrl());
	    	} else {
		    	intent = new Intent("com.galrivio.abdulahaljuhani.AudioCache.action.DELETE", null,
		    			getApplicationContext(), AudioCacheService.class);
		        intent.putExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI", getCurrentFileUrl());
				startService(intent);
	    	}
	        return true;
	    // Loads the track the playlist marks as current; a -1 index or a missing playlist shows a
	    // toast instead.
	    case R.id.goto_current_track:
	    	int messageId;
	    	if (playlist != null) {
		    	int index = playlist.getCurrentIndex();
		    	if (index != -1) {
		    		loadTrack(index);
		    		return true;
		    	}
		    	messageId = R.string.no_current_track;
	    	} else {
	    		messageId = R.string.error_no_playlist;
	    	}
	    	Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
	        return true;
	    // Builds "title (artist, album, date) uri", leaving out empty parts and the parentheses
	    // when all three are empty. For example, title "Ep 5" with artist "A" and no album gives
	    // "Ep 5 (A, date) uri". If the playlist exists but the item is missing, the shared title
	    // becomes empty.
	    case R.id.share:
	    	String shareTitle = "";
	    	String title = getTitle().toString();
	    	if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
			    	String itemTitle = audioItem.title;
			    	String artist = audioItem.artist;
			    	String album = audioItem.album;
			    	String date = audioItem.date;
			    	
			    	boolean showArtist = artist != null && artist.length() > 0; 
			    	boolean showAlbum = album != null && album.length() > 0;
			    	boolean showDate = date != null && date.length() > 0;
			    	if (showArtist || showAlbum || showDate) {
			    		itemTitle += " (";
			    		if (showArtist) {
			    		    itemTitle += artist;
			    		    if (showAlbum) itemTitle += ", " + album;
			    		    if (showDate) {
				    	    	Date dt = DateParser.parse(date);
				    	    	if (dt != null) {
				    	    		itemTitle += ", " + DateUtils.formatDateTime(this,
				    	    				dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				    	    	}
			    	        }
			    		} else if (showAlbum) {
				    	    itemTitle += album;
				        if (showDate) {
				    	    	Date dt = DateParser.parse(date);
				    	    	if (dt != null) {
				    	    		itemTitle += ", " + DateUtils.formatDateTime(this,
				    	    				dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				    	    	}
				        }
			    		} else if (showDate) {
				    	Date dt = DateParser.parse(date);
				    	if (dt != null) itemTitle += DateUtils.formatDateTime(this, dt.getTime(),
				    			DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			    	    }
				        itemTitle += ")";
			    	}
			    	itemTitle += " ";
			    	itemTitle += audioItem.uri;
			    	shareTitle = itemTitle;
				}
				title = shareTitle;
	    	}
	    	intent = new Intent(android.content.Intent.ACTION_SEND);
	    	intent.setType("text/plain");
	    	intent.putExtra(android.content.Intent.EXTRA_TEXT,
	    			getString (R.string.listening_to, title));
	    	startActivity(intent);
	    	return true;
	    case R.id.preferences:
	    	intent = new Intent(this, PodcastPreferences.class);
	    	startActivity(intent);
	    	return true;
	    
	    // A stop is sent only when the service holds this playlist.
	    case R.id.stop:
	    	if (isCurrentPlaylistPlaying()) {
	    		intent = new Intent("com.galrivio.abdulahaljuhani.audio.action.STOP", null,
	    				getApplicationContext(), AudioService.class);
				startService(intent);
	    	}
	    	return true;
	    // Rewinds the player and clears the saved progress of the playlist's current item. The
	    // seek bar is reset only if the player is on the shown track.
	    case R.id.rewind:
	    	if (isCurrentPlaylistPlaying()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) audioCacheService.setProgress(currentItem.uri, 0);
				}
		    	if (getSeekBar() != null) {
		    		if (isPlayingCurrentTrack()) {
			    		seekBar.setProgress(0);
			    		setCurrentTimeText("0:00");
		    		}
				}
	    	}
	    	return true;
	    }
	   
		return(super.onOptionsItemSelected(item));
	}

	/**
	 * Toggles which of the two buttons is shown and re-points the click listener of the
	 * surrounding buttons view, so a tap anywhere there either plays or pauses.
	 */
	private void setPlayPauseVisibility(boolean isPlaying) {
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
		    playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
		    pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Does nothing while the cache service is unbound.
	 */
	private void updateStatus(String fileName)
	{
        if (audioCacheService != null) {
    		setStatusState(audioCacheService.getState(fileName));
        }
	}

	/**
	 * The header title is always set, but items are added only once the cache service and a
	 * playlist exist. Local or cached files get play, pause and stop. Remote uncached files get
	 * the download, cancel and stream items plus pause and stop. Rewind and delete are then added
	 * when they apply. The numeric ids match the cases in onContextItemSelected.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;

	    menu.setHeaderTitle(R.string.audio_context_menu_title);
	    
	    if (audioCacheService == null || playlist == null) return;
    	AudioItem item = playlist.getItem(trackIndex);
    	if (item == null || !item.isRemote() ||
    			audioCacheService.isDownloaded(getCurrentFileUrl())) {
    		// local or already cached file
    		
    		if (audioService == null) {
    			if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
    				addMenuItem(menu, 15, R.string.audio_context_menu_play);
    			}
    		} else {
    			if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
        			addMenuItem(menu, 15, R.string.audio_context_menu_play);
    			}
    			if (isPlayingCurrentTrack() && audioService.isPlaying()) {
    				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
    			}
    			if (isPlayingCurrentTrack() && (audioService.isPlaying() ||
    					audioService.isPaused())) {
    				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
    			}
    		}
    	} else {
    		if (downloadsEnabled) {
    			if (canDownload(getCurrentFileUrl())) {
            		addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
            		addMenuItem(menu, 12, R.string.audio_context_menu_download);
    			}
    		}
    		if (isQueuedOrDownloading(getCurrentFileUrl())) {
        		addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
    		}
    		String fileName = getCurrentFileUrl();
    		// Streaming is offered unless the cache shows the file already streaming, downloading,
    		// downloaded, playing or paused.
    		boolean streamable = true;
            if (audioCacheService != null) {
    		    CacheItem.CacheState cacheState = audioCacheService.getState(fileName);
    		    if (cacheState == CacheItem.CacheState.STREAMING ||
    		    		cacheState == CacheItem.CacheState.DOWNLOADING ||
    		    		cacheState == CacheItem.CacheState.DOWNLOADED ||
    		    		cacheState == CacheItem.CacheState.PLAYING ||
    		    		cacheState == CacheItem.CacheState.PAUSED) {
    		    	streamable = false;
    		    }
            }
    		if (streamable) {
        		addMenuItem(menu, 14, R.string.audio_context_menu_stream);
    		}
			if (isPlayingCurrentTrack() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isPlayingCurrentTrack() && (audioService.isPlaying() ||
					audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
    	}
    	// Rewind appears only when the seek bar is past zero.
    	if (seekBar != null && seekBar.getProgress() > 0) {
    		addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
    	}
    	if (audioCacheService.isDownloaded(getCurrentFileUrl())) {
    		addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    	}
	}
	
	/**
	 * Adds an item only if its id is not present yet, so each id appears at most once even when
	 * several branches would add it.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resId) {
		if (menu.findItem(id) == null) {
            menu.add(0, id, 0, resId);
		}
	}
	
	/**
	 * False while the service is unbound, or when the file is queued, downloading, downloaded or
	 * playing. Any other state, including NONE, allows a download.
	 */
	private boolean canDownload(String fileName) {
		if (audioCacheService == null) return false;
		CacheItem.CacheState cacheState = audioCacheService.getState(fileName);
		if (cacheState == CacheItem.CacheState.QUEUED
				|| cacheState == CacheItem.CacheState.DOWNLOADING
				|| cacheState == CacheItem.CacheState.DOWNLOADED
				|| cacheState == CacheItem.CacheState.PLAYING) {
			return false;
		}
		return true;
	}

	private boolean isDownloading(String fileName) {
		if (audioCacheService == null) return false;
		CacheItem.CacheState cacheState = audioCacheService.getState(fileName);
		return cacheState == CacheItem.CacheState.DOWNLOADING;
	}
	
	private boolean isQueuedOrDownloading(String fileName) {
		if (audioCacheService == null) return false;
		CacheItem.CacheState cacheState = audioCacheService.getState(fileName);
		return cacheState == CacheItem.CacheState.QUEUED
				|| cacheState == CacheItem.CacheState.DOWNLOADING;
	}
	
	/**
	 * Cases 11, 14 and 15 break and reach the return true at the end; the other handled cases
	 * return at once, and unknown ids go to the base class.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
	    case 11:
	    {
	    	if (playlist == null) return true;
	    	AudioItem audioItem = playlist.getItem(trackIndex);
	    	if (audioItem == null) return true;
	    	// The play intent handed to the cache service gets a fresh notification id, so that
	    	// playback can start when the download finishes.
	    	int notificationId = IdUtils.nextId();
	    	PendingIntent playIntent = Podcast23196.createPlayIntent(this,
	    			playlist, trackIndex, audioItem.title, notificationId);
	    	if (audioCacheService != null) {
    	        audioCacheService.downloadFile(getCurrentFileUrl(), false, true, playIntent);
	    	} else {
	    		Intent intent = new Intent("com.galrivio.abdulahaljuhani.AudioCache.action.DOWNLOAD", null,
	    				getApplicationContext(), AudioCacheService.class);
	    		intent.putExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI", getCurrentFileUrl());
	    		intent.putExtra("com.galrivio.abdulahaljuhani.extra.AUTOPLAY", true);
	    		intent.putExtra("com.galrivio.abdulahaljuhani.extra.AUTOPLAY_INTENT", playIntent);
	    		startService(intent);
	    	}
	    	break;
	    }
	    case 12:
	    {
	    	if (audioCacheService != null) {
	    	    audioCacheService.downloadFile(getCurrentFileUrl(), false);
	    	} else {
		    	Intent intent = new Intent("com.galrivio.abdulahaljuhani.AudioCache.action.DOWNLOAD", null,
		    			getApplicationContext(), AudioCacheService.class);
		        intent.putExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI", getCurrentFileUrl());
		        intent.putExtra("com.galrivio.abdulahaljuhani.extra.AUTOPLAY", false);
	    		startService(intent);
	    	}
	    	return true;
	    }
	    case 13:
	    {
	    	if (audioCacheService != null) audioCacheService.cancelDownload(getCurrentFileUrl());
	    	return true;
	    }
	    case 14:
	    {
	    	// Always streams, whatever the stored play mode; case 15 uses the stored mode.
	    	playWithMode(PlayMode.STREAM);
	    	break;
	    }
	    case 15:
	    {
	    	playWithMode(playMode);
	    	break;
	    }
	    case 16:
	    {
	    	if (isPlayingCurrentTrack()) {
	            pausePlayback();
	    	}
	    	return true;
	    }
	    case 17:
	    {
	    	if (isCurrentPlaylistPlaying()) {
		    	Intent intent = new Intent("com.galrivio.abdulahaljuhani.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
		    	startService(intent);
	    	}
	    	return true;
	    }
	    case 18:
	    {
	    	if (isCurrentPlaylistPlaying()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) audioCacheService.setProgress(audioItem.uri, 0);
				}
		    	if (getSeekBar() != null) {
		    		if (isPlayingCurrentTrack()) {
			    		seekBar.setProgress(0);
			    		setCurrentTimeText("0:00");
		    		}
				}
	    	}
	    	return true;
	    }
	    case 19:
	    {
	    	if (audioCacheService != null) {
	    		audioCacheService.deleteCache(getCurrentFileUrl());
	    	} else {
	    		Intent intent = new Intent("com.galrivio.abdulahaljuhani.AudioCache.action.DELETE", null,
	    				getApplicationContext(), AudioCacheService.class);
	            intent.putExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI", getCurrentFileUrl());
	    		startService(intent);
	    	}
	    	return true;
	    }
	    default:
	    	return super.onContextItemSelected(item);
	    }
	    getActivityTitleForAnalytics();
	    return true;
	}
	
	/**
	 * Sets each item only when its visibility changes, then invalidates the menu once if anything
	 * changed. While the cache service or playlist is missing, all three items are hidden.
	 */
	private void updateDownloadMenuItems() {
		boolean menuChanged = false;
        if (audioCacheService == null || playlist == null) {
        	if (downloadItem != null) {
        		if (downloadItem.isVisible()) {
        		    downloadItem.setVisible(false);
        		    menuChanged = true;
        		}
			}
			if (cancelDownloadItem != null) {
        		if (cancelDownloadItem.isVisible()) {
        		    cancelDownloadItem.setVisible(false);
        		    menuChanged = true;
        		}
        	}
        	if (deleteItem != null) {
           		if (deleteItem.isVisible()) {
           		    deleteItem.setVisible(false);
           		    menuChanged = true;
           		}
           	}
        } else {
            String fileName = getCurrentFileUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
    		boolean streamed = audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(fileName);
        	if (downloadItem != null) {
        		boolean visible = downloadItem.isVisible();
        		boolean newVisible = streamed && canDownload(fileName);
        		if (visible != newVisible) {
        		    downloadItem.setVisible(newVisible);
        		    menuChanged = true;
        		}
			}
			if (cancelDownloadItem != null) {
        		boolean visible = cancelDownloadItem.isVisible();
        		// Unlike onPrepareOptionsMenu, the cancel item here shows only while the file is
        		// downloading, not while it is queued.
        		boolean newVisible = streamed && isDownloading(fileName);
        		if (visible != newVisible) {
        		    cancelDownloadItem.setVisible(newVisible);
        		    menuChanged = true;
            	}
        	}
        	if (deleteItem != null) {
           		boolean visible = deleteItem.isVisible();
           		boolean newVisible = streamed && audioCacheService.isDownloaded(getCurrentFileUrl());
           		if (visible != newVisible) {
           		    deleteItem.setVisible(newVisible);
           		    menuChanged = true;
           		}
           	}
        }
    	
    	if (menuChanged) {
    		supportInvalidateOptionsMenu();
    	}
	}
	
	/**
	 * Each run switches the current-time view between visible and invisible; BlinkController
	 * decides when it runs.
	 */
	private final Runnable blinkRunnable = new Runnable() {
		public void run() {
			if (currentTimeView != null) {
			    currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
			    blinkState = !blinkState;
			}
		}
	};
	
	private boolean blinkState = false;
	
	private BlinkController blinkController = new BlinkController(blinkRunnable);

	/**
	 * Does nothing until setCurrentTimeText has cached the time view. The view is shown at the
	 * start so a blink cycle never starts hidden.
	 */
	private void startBlinking()
	{
		if (blinkController != null && currentTimeView != null) {
			blinkController.startBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
    }

	private void stopBlinking()
	{
		if (blinkController != null) {
			blinkController.stopBlinking();
		}
	}
	
	/**
	 * True only when the service holds this playlist and its current track index equals the shown
	 * one.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}
	
	/**
	 * The seek bar's progress in milliseconds, used as the point to resume from; 0 if there is no
	 * bar.
	 */
	private int getSavedSeekPosition()
	{
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	/**
	 * The service first gets this playlist and a play request. Then the item's kind decides. Local
	 * files and assets play at once. A raw resource or other non-remote item does nothing. A
	 * remote item needs the cache service: if cached it plays, in STREAM mode it streams, and in
	 * any other mode it is downloaded with autoplay.
	 */
	private void playWithMode(PlayMode playMode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayRequested(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;

		if (item.isLocalFile() || item.isAsset()) {
			Intent intent = new Intent("com.galrivio.abdulahaljuhani.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.galrivio.abdulahaljuhani.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.galrivio.abdulahaljuhani.extra.PLAYER_TYPE", 2);
			// Every play path stores the resume position in the cache before starting, so that
			// position and the one sent with SEEK_TO are the same.
			int seekPosition = getSavedSeekPosition();
			intent.putExtra("com.galrivio.abdulahaljuhani.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, seekPosition);
			}
			setStatusState(CacheItem.CacheState.PLAYING);
			startAudioService(intent);
			return;
		}

		if (item.isRawResource() || !item.isRemote()) return;

		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioCacheService.isDownloaded(item.uri)) {
			Intent intent = new Intent("com.galrivio.abdulahaljuhani.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.galrivio.abdulahaljuhani.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.galrivio.abdulahaljuhani.extra.PLAYER_TYPE", 2);
			int seekPosition = getSavedSeekPosition();
			intent.putExtra("com.galrivio.abdulahaljuhani.extra.SEEK_TO", seekPosition);
			audioCacheService.setProgress(item.uri, seekPosition);
			// If the player is already streaming this file, the status says STREAMING instead of
			// PLAYING.
			setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
					&& audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
			startAudioService(intent);
			return;
		}

		if (playMode == PlayMode.STREAM) {
			Intent intent = new Intent("com.galrivio.abdulahaljuhani.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.galrivio.abdulahaljuhani.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.galrivio.abdulahaljuhani.extra.PLAYER_TYPE", 2);
			int seekPosition = getSavedSeekPosition();
			intent.putExtra("com.galrivio.abdulahaljuhani.extra.SEEK_TO", seekPosition);
			audioCacheService.setProgress(item.uri, seekPosition);
			// If the player already plays this file locally, the status says PLAYING instead of
			// STREAMING.
			setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
					&& audioService.isLocalPlayback() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
			startAudioService(intent);
			return;
		}

		// other modes download the file first
		if (canDownload(item.uri)) {
			String url = item.uri;
			if (url != null && url.length() > 0) {
				if (StorageUtils.isStorageAvailable()) {
					audioCacheService.setProgress(item.uri, getSavedSeekPosition());
					// downloadFile with autoplay and a play intent asks for playback after download; a
					// false return means the download could not be queued.
					if (!audioCacheService.downloadFile(url, false, true, Podcast23196.createPlayIntent(this,
							playlist, trackIndex, item.title, IdUtils.nextId()))) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					return;
				}
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Starts the service with the intent. If it is not bound, it binds and the connection callback
	 * refreshes the seek bar; if it is bound, the seek bar is refreshed at once.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		updateSeekBar();
	}
	
	/**
	 * Marks the cache entry PAUSED before sending PAUSE, and only when the player is on the shown
	 * track of this playlist.
	 */
	private void pausePlayback() {
		boolean isCurrentPlayback = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
		if (isCurrentPlayback) {
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
			}
			Intent intent = new Intent("com.galrivio.abdulahaljuhani.audio.action.PAUSE", null,
			    getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Returns NONE while the cache service is unbound.
	 */
	private CacheItem.CacheState getCacheState(String fileName) {
		return audioCacheService != null ? audioCacheService.getState(fileName) : CacheItem.CacheState.NONE;
	}
	
	/**
	 * Null and empty names never match, so the empty string returned for a missing track matches
	 * nothing.
	 */
	private boolean isCurrentFile(String fileName) {
		return fileName != null && fileName.length() > 0 &&
		        fileName.equals(getCurrentFileUrl());
	}
	
	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentFileUrl() {
		if (playlist != null) {
		    AudioItem item = playlist.getItem(trackIndex);
		    if (item != null) return item.uri;
		}
		return "";
	}
	
	/**
	 * Only a positive saved position moves the bar; 0 leaves it where it is.
	 */
	private void restoreProgress(String fileName) {
		if (audioCacheService != null) {
		    int seekPosition = audioCacheService.getProgress(fileName);
		    if (seekPosition > 0) {
		    	if (getSeekBar() != null) {
		    		seekBar.setProgress(seekPosition);
		    		setCurrentTimeText(TextFormatter.formatMillis(seekPosition));
		    	}
		    }
		}
	}
	
	/**
	 * Looks the bar up lazily; updateSeekBar instead looks it up again on every call.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
    /**
     * Single shared instances, so setPlayPauseVisibility can swap them on the buttons view.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Plays with the play mode read from preferences in onStart.
	 */
	final class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			playWithMode(playMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}

}
