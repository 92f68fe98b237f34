/*
 * Keeps one current audio cache map, named by a cache file name, and hands download, save, load
 * and delete work to separate helper services (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater) or to FileDeleter. It then reacts to the local broadcasts those services send
 * back, through four inner receivers registered in onCreate. A static name-to-map registry shares
 * maps by name: startSaver registers a map before the saver starts, and loaded maps are adopted or
 * merged through switchCache and mergeAndDelete. Each status change stamps lastChangeTime and each
 * successful save moves lastSaveTime, so saveIfChanged writes only when the map changed since
 * then. Downloads keep the service in the foreground, counted by activeDownloads and ended in
 * finishDownload.
 */
package com.galrivio.abdulahaljuhani;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through ServiceBinder from onBind. Other callers send intents
 * carrying the ACTION_ constants, which onStartCommand dispatches.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

// ——— Actions ———
public static final String ACTION_START = "com.galrivio.abdulahaljuhani.AudioCache.action.START";
/**
 * onStartCommand handles both this action and ACTION_LOAD_CACHE. When EXTRA_FILENAME is missing or
 * empty, it falls back to currentFileName.
 */
public static final String ACTION_SAVE_CACHE = "com.galrivio.abdulahaljuhani.AudioCache.action.SAVE_CACHE";
public static final String ACTION_LOAD_CACHE = "com.galrivio.abdulahaljuhani.AudioCache.action.LOAD_CACHE";
/**
 * onStartCommand accepts this action and ACTION_START and does nothing with them beyond returning
 * START_NOT_STICKY.
 */
public static final String ACTION_SET_ITEM = "com.galrivio.abdulahaljuhani.AudioCache.action.SET_ITEM";
/**
 * onStartCommand reads FROM_URI, EXTRA_OVERWRITE, EXTRA_AUTOPLAY and EXTRA_AUTOPLAY_INTENT from
 * this intent and passes them to downloadFile.
 */
public static final String ACTION_DOWNLOAD = "com.galrivio.abdulahaljuhani.AudioCache.action.DOWNLOAD";
/**
 * The key of the item to delete travels in the FROM_URI extra, not in EXTRA_FILENAME.
 */
public static final String ACTION_DELETE = "com.galrivio.abdulahaljuhani.AudioCache.action.DELETE";
/**
 * Set to System.currentTimeMillis() on the download and cancel intents sent to FileDownloader.
 */
public static final String EXTRA_TIMESTAMP = "com.galrivio.abdulahaljuhani.extra.TIMESTAMP";
public static final String EXTRA_FILENAME = "com.galrivio.abdulahaljuhani.extra.FILENAME";
/**
 * Read only for ACTION_SAVE_CACHE. When true and hasChangesSinceSave() is false, no save is
 * started.
 */
public static final String EXTRA_ONLY_IF_CHANGED = "com.galrivio.abdulahaljuhani.extra.ONLY_IF_CHANGED";
/**
 * downloadFile uses the incoming value only to skip its already-cached check. The intent it passes
 * on to FileDownloader carries false.
 */
public static final String EXTRA_OVERWRITE = "com.galrivio.abdulahaljuhani.extra.OVERWRITE";
public static final String EXTRA_AUTOPLAY = "com.galrivio.abdulahaljuhani.extra.AUTOPLAY";
/**
 * A PendingIntent fired when a DOWNLOADED broadcast, or an updater SAVED broadcast, arrives with
 * EXTRA_AUTOPLAY set to true. A cancelled PendingIntent is ignored.
 */
public static final String EXTRA_AUTOPLAY_INTENT = "com.galrivio.abdulahaljuhani.extra.AUTOPLAY_INTENT";
/**
 * Marks a load whose map is merged with the current one and whose source file is then deleted,
 * instead of a load that becomes current by name.
 */
public static final String EXTRA_MERGE_AND_DELETE = "com.galrivio.abdulahaljuhani.extra.MERGE_AND_DELETE";

/**
 * First constructor argument of each AudioCacheMap this service creates: the field initializer,
 * switchCache and onCreate all pass it.
 */
private static final int DEFAULT_CACHE_SIZE = 1024;

/**
 * Package-level access so other classes can build maps with the same first argument.
 */
static int getDefaultCacheSize() {
    return DEFAULT_CACHE_SIZE;
}
// ——— Cache accessors ———
public final void setProgress(final String key, final int progress) {
    if (currentCache != null) {
        currentCache.setProgress(key, progress);
    }
}

public final void setProgressState(final String key, final int progress, final CacheItem.CacheState state) {
    if (currentCache != null) {
        currentCache.setProgressState(key, progress, state);
    }
}

public final void setState(final String key, final CacheItem.CacheState state) {
    if (currentCache != null) {
        currentCache.setState(key, state);
    }
}

@Override
public final int getProgress(final String key) {
    // Callers get -1 when there is no current map.
    int result = -1;
    if (currentCache != null) {
        result = currentCache.getProgress(key);
    }
    return result;
}

@Override
public final CacheItem.CacheState getState(final String key) {
    // NONE is reported when there is no current map.
    CacheItem.CacheState result = CacheItem.CacheState.NONE;
    if (currentCache != null) {
        result = currentCache.getState(key);
    }
    return result;
}

public final boolean isDownloaded(final String key) {
    boolean result = false;
    if (currentCache != null) {
        result = currentCache.isDownloaded(key);
    }
    return result;
}

public final boolean hasEntry(final String key) {
    boolean result = false;
    if (currentCache != null) {
        result = currentCache.hasEntry(key);
    }
    return result;
}

public final CacheItem getCacheItem(final String key) {
    CacheItem result;
    if (currentCache != null) {
        result = currentCache.getItem(key);
    }
    else {
        // With no map, callers get CacheItem.empty() instead of null.
        result = CacheItem.empty();
    }
    return result;
}

public final String getCacheDirectory() {
    // An empty string, not null, is returned when there is no map. The same holds for getKeyName
    // and getFilePath below.
    String result = "";
    if (currentCache != null) {
        result = currentCache.getDirectory();
    }
    return result;
}

public final String getKeyName(final String fileKey) {
    String result = "";
    if (currentCache != null) {
        result = currentCache.getKeyName(fileKey);
    }
    return result;
}

public final String getFilePath(String key) {
    String result = "";
    if (currentCache != null) {
        result = currentCache.getFilePath(key);
    }
    return result;
}

public final void setPinned(final String key, final boolean pinned) {
    if (currentCache != null) {
        currentCache.setPinned(key, pinned);
    }
}

// ——— AudioCacheMap ———
private static Map<String, AudioCacheMap> cachesByName;

/**
 * Turns a map's delete results into broadcasts: DELETED on success, or ERROR with a localized
 * message naming the path. It is attached to every map this service creates or adopts, and
 * onDestroy detaches it.
 */
private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
    @Override
    public void onDelete(String key, String path, boolean success) {
        if (success) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    }
};

/**
 * Declared after deleteListener because field initializers run in textual order. Declared earlier,
 * this map would receive a null listener. Its status callback is attached in onCreate.
 */
private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
/**
 * Empty until a cache is selected. While it is empty, putCache and startSaver ignore it, so the
 * current map is neither registered nor saved.
 */
private String currentFileName = "";
/**
 * When non-empty, it is loaded once the pending save ends, whether the save succeeded, was
 * cancelled or failed. startLoad clears it when loading that name begins.
 */
private String queuedFileName = "";

/**
 * Returns the AudioCache map registered for the specified filename, or null if there is none.
 */
public static AudioCacheMap getCache(final String filename) {
    AudioCacheMap result = null;
    // A null or empty name, or a registry not yet created, gives null.
    if ((filename != null) && (filename.length() > 0) && (cachesByName != null)) {
        result = cachesByName.get(filename);
    }
    return result;
}

/**
 * A null cache removes the entry for the name. A null or empty name is ignored, so nothing can be
 * registered under "".
 */
public static void putCache(String filename, final AudioCacheMap cache) {
    if ((filename != null) && (filename.length() > 0)) {
        if (cachesByName == null) {
            cachesByName = new ConcurrentHashMap<>();
        }
        if (cachesByName != null) {
            if (cache != null) {
                cachesByName.put(filename, cache);
            }
            else {
                cachesByName.remove(filename);
            }
        }
    }
}

/**
 * Reads the flag that markNotFound stores under "notfound_" + filename in the private
 * "AudioCacheService" preferences. mergeCache uses it to skip files already merged and deleted, or
 * reported missing.
 */
private static boolean isNotFound(Context context, final String filename) {
    boolean result = false;
    if ((filename != null) && (filename.length() > 0)) {
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            String key = "notfound_" + filename;
            result = prefs.getBoolean(key, false);
        }
    }
    return result;
}

/**
 * Sets the per-file flag read by isNotFound. This class never writes it back to false.
 */
private static void markNotFound(Context context, final String filename) {
    if ((filename != null) && (filename.length() > 0)) {
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "notfound_" + filename;
                editor.putBoolean(key, true);
                // apply() writes to disk asynchronously but updates the in-memory preferences at
                // once, so a following isNotFound in this process sees true.
                editor.apply();
            }
        }
    }
}

/**
 * Returns the text after the last '/'. Only when there is no '/' does it look for the last '\\'.
 * For example, "/a/b/c.mp3" gives "c.mp3", "dir\\x.mp3" gives "x.mp3", "x.mp3" is returned
 * unchanged, "/a/" gives "" and null gives "".
 */
private static String getFileName(String path) {
    String result;
    if (path == null) {
        result = "";
    }
    else {
        int n = path.lastIndexOf('/');
        if (n < 0) {
            n = path.lastIndexOf('\\');
        }
        if (n < 0) {
            result = path;
        }
        else {
            result = path.substring(n + 1);
        }
    }
    return result;
}

// ——— Saving ———

private long lastChangeTime;
/**
 * Both times start at 0, so a fresh instance reports no unsaved changes until the status callback
 * or a load stamps lastChangeTime.
 */
private long lastSaveTime;
/**
 * Copied into lastSaveTime when SAVED arrives. For example, a save starts at 1000, a change is
 * stamped at 1500, and SAVED sets lastSaveTime to 1000. Because 1500 > 1000, the next
 * saveIfChanged writes again.
 */
private long saveStartTime;
/**
 * Name of the file the saver is writing, or "" when none. It is null until onCreate resets it.
 * startSaver refuses a second save of the same name while it is set.
 */
private String pendingSaveFile;

/**
 * With a live instance, it checks for changes directly. Otherwise it starts the service with
 * ACTION_SAVE_CACHE, EXTRA_ONLY_IF_CHANGED and no file name, so onStartCommand applies the same
 * check to currentFileName.
 */
static void saveCache(Context context, AudioCacheService service) {
    if (service != null) {
        service.saveIfChanged();
    }
    else {
        Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
        intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
        context.startService(intent);
    }
}

/**
 * selectCache calls this before switching, so the outgoing map is registered under its own name
 * and written before another map becomes current. It bypasses the change check.
 */
private void saveCurrent() {
    putCache(currentFileName, currentCache);
    saveFile(currentFileName);
}

/**
 * A save starts only when a state change came after the last successful save; lastSaveTime is set
 * only by the SAVED broadcast, to the time that save started.
 */
private void saveIfChanged() {
    if (hasChangesSinceSave()) {
        startSaver(currentFileName, currentCache);
    }
}

private boolean hasChangesSinceSave() {
    // Strictly greater: a change stamped in the same millisecond as the last save's start counts
    // as saved.
    return lastChangeTime > lastSaveTime;
}

/**
 * Starts a save without the change check. Whatever fileName is given, the map registered and
 * written is currentCache.
 */
private void saveFile(final String fileName) {
    startSaver(fileName, currentCache);
}

// ——— Downloading ———

private Set<String> pendingDownloads;
/**
 * Incremented by showForeground and decremented by finishDownload, which clamps it at 0. The
 * foreground notification stays up while it is above 0.
 */
private int activeDownloads;
private NotificationManager notificationManager;
private NotificationCompat.Builder notificationBuilder;

/**
 * Built once and reused, so progress updates change the text and progress bar of one notification.
 * It uses channel "audio_cache", which onCreate creates on Android O and later. Ongoing with
 * only-alert-once, so updates do not alert again.
 */
private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
    }
    return notificationBuilder;
}

/**
 * ArraySet ignores duplicates, so a key reported both at start and as DOWNLOADING is held once and
 * finishes once.
 */
private void trackDownload(final String key) {
    if (pendingDownloads == null) {
        pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(key);
}

/**
 * The set is dropped when it becomes empty. isDownloading treats null as "nothing pending".
 */
private void removePending(final String key) {
    if (pendingDownloads != null) {
        pendingDownloads.remove(key);
        if (pendingDownloads.isEmpty()) {
            pendingDownloads = null;
        }
    }
}

/**
 * A null key, or no pending set, gives false.
 */
final boolean isDownloading(final String key) {
    return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
}

/**
 * Every call raises the count. Each call reuses the same notification id, so repeated calls
 * replace one notification.
 */
private void showForeground(Notification notification) {
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
}

/**
 * The count reaching 0 (clamped if it went lower) saves pending changes and removes the
 * notification. For example, two downloads raise the count to 2. The first result brings it to 1
 * and the service stays in the foreground. The second brings it to 0, which triggers saveIfChanged
 * and stopForeground(true).
 */
private void finishDownload() {
    activeDownloads--;
    if (activeDownloads <= 0) {
        activeDownloads = 0;
        saveIfChanged();
        stopForeground(true);
    }
}

/**
 * Shortcut with overwrite false and no autoplay PendingIntent.
 */
public final boolean downloadFile(String fromPath, boolean autoplay) {
    return downloadFile(fromPath, false, autoplay, null);
}

/**
 * Returns true when the key is already pending, already cached on disk, or handed to
 * FileDownloader. Returns false when there is no map, the path is null or empty, or storage is
 * unavailable. Each call that gets past the pending check raises activeDownloads once. The cached
 * and false paths lower it again here, and a started download lowers it when its result broadcast
 * arrives.
 */
public final boolean downloadFile(String fromPath, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    // Checked before showForeground, so a repeated request for a pending key does not raise the
    // count.
    if (isDownloading(fromPath)) {
        return true;
    }
    // Foreground starts before any early return below; the already-cached and failure paths
    // finish it again, so activeDownloads counts only the downloads started.
    Notification notification = getNotificationBuilder().setContentText("").build();
    showForeground(notification);
    if ((currentCache != null) && (fromPath != null) && (fromPath.length() > 0)) {
        // The map can report a key as downloaded while its file is gone. In that case the code
        // falls through and downloads again. With overwrite true this shortcut is skipped
        // entirely.
        if (!overwrite && currentCache.isDownloaded(fromPath)) {
            String toPath = currentCache.getFilePath(fromPath);
            File toFile = new File(toPath);
            if (toFile.exists()) {
                currentCache.setState(fromPath, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromPath, toPath);
                finishDownload();
                return true;
            }
        }
        if (StorageUtils.isStorageAvailable()) {
            // QUEUED until FileDownloader reports DOWNLOADING, which the receiver turns into the
            // DOWNLOADING state.
            currentCache.setState(fromPath, CacheItem.CacheState.QUEUED);
            File dir = new File(currentCache.getDirectory());
            // The mkdirs() result is not checked, because it returns false when the directory
            // already exists.
            dir.mkdirs();
            // The temp path is computed by the map and stored on the item before the download
            // service starts.
            String tempPath = currentCache.getTempPath(fromPath);
            currentCache.setTempPath(fromPath, tempPath);
            Intent target = new Intent(this, FileDownloader.class);
            target.putExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI", fromPath);
            target.putExtra("com.galrivio.abdulahaljuhani.extra.TO_PATH", currentCache.getFilePath(fromPath));
            target.putExtra("com.galrivio.abdulahaljuhani.extra.ACCEPT_HEADER", "audio/*");
            target.putExtra(EXTRA_AUTOPLAY, autoplay);
            // The receivers compare this name with currentFileName to tell whether the result
            // belongs to the current map. Results for another cache file go to AudioCacheUpdater.
            target.putExtra("com.galrivio.abdulahaljuhani.extra.AUDIO_CACHE_FILENAME", currentFileName);
            target.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (autoplayIntent != null) {
                target.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            target.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            target.putStringArrayListExtra("com.galrivio.abdulahaljuhani.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(target);
            // Tracked so the matching DOWNLOADED, CANCELLED or ERROR broadcast calls
            // finishDownload for this key.
            trackDownload(fromPath);
            return true;
        }
    }
    // Balances the showForeground above for every path that started no download.
    finishDownload();
    return false;
}

/**
 * Only QUEUED or DOWNLOADING items are cancelled, and only through a CANCEL intent to
 * FileDownloader. The CANCELLED state and the finishDownload call happen later, in
 * FileDownloaderReceiver.
 */
public final void cancelDownload(String fromUri) {
    if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
        CacheItem.CacheState state = currentCache.getState(fromUri);
        if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
            Intent target = new Intent("com.galrivio.abdulahaljuhani.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            target.putExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI", fromUri);
            target.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
            target.putExtra("com.galrivio.abdulahaljuhani.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(target);
        }
    }
}

/**
 * Returns false for no map, an empty key, unavailable storage or an item not downloaded. It
 * returns true once the request is handled, before the asynchronous FileDeleter reports, so true
 * does not mean the file is gone.
 */
public final boolean deleteCache(final String key) {
    boolean result = false;
    if ((currentCache != null) && (key != null) && (key.length() > 0)) {
        if (!StorageUtils.isStorageAvailable()) {
            // storage not available
        }
        else if (!currentCache.isDownloaded(key)) {
            // nothing downloaded for this key
        }
        else {
            String path = currentCache.getFilePath(key);
            // An empty stored path counts as handled, with no change to the item.
            if ((path == null) || (path.length() <= 0)) {
                result = true;
            }
            else {
                File file = new File(path);
                // The file is already missing, so the item is unpinned and set READY with no
                // DELETED broadcast.
                if (!file.exists()) {
                    currentCache.setPinned(key, false);
                    currentCache.setState(key, CacheItem.CacheState.READY);
                }
                else {
                    // The listener reads the currentCache field when it fires, not the map that
                    // was current when deleteCache was called.
                    new FileDeleter(new FileDeleter.DeleteListener() {
                        @Override
                        public void onDeleteResult(final boolean success) {
                            if (success) {
                                currentCache.setPinned(key, false);
                                currentCache.setState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            }
                            else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                result = true;
            }
        }
    }
    return result;
}

// ——— Loading ———

private String loadingFileName;

/**
 * A name already loading is ignored, so repeated requests start one AudioCacheLoader. The receiver
 * clears loadingFileName when the load ends, whether loaded, cancelled, not found or failed.
 */
final void startLoad(String fileName) {
    if ((fileName == null) || (fileName.length() <= 0)) {
        // no file name
    }
    else if (!fileName.equals(loadingFileName)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        loadingFileName = fileName;
        startService(intent);
        if (fileName.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }
}

/**
 * A second save of the file already pending is skipped. The map is registered under fileName
 * before the saver starts, and saveStartTime is taken first so changes stamped during the save
 * stay unsaved.
 */
private void startSaver(String fileName, AudioCacheMap cache) {
    if ((fileName == null) || (fileName.length() <= 0) || (cache == null) || (fileName.equals(pendingSaveFile))) {
        // nothing to save, or already being saved
    }
    else {
        Intent target = new Intent(this, AudioCacheSaver.class);
        putCache(fileName, cache);
        target.putExtra(EXTRA_FILENAME, fileName);
        pendingSaveFile = fileName;
        saveStartTime = System.currentTimeMillis();
        // Started as a foreground service through ContextCompat, which uses startService before
        // Android O.
        ContextCompat.startForegroundService(this, target);
    }
}

// ——— Switching caches ———

private StatusCallback externalStatusCallback;

/**
 * Every state change in a map bound to this service stamps lastChangeTime, which is what
 * saveIfChanged compares. It then broadcasts STATUS_CHANGE and forwards to externalStatusCallback
 * when set.
 */
private StatusCallback statusCallback = new StatusCallback() {
    @Override
    public void onStatusChanged(String key, CacheItem.CacheState newState) {
        lastChangeTime = System.currentTimeMillis();
        broadcastStateChange(key, newState);
        if (externalStatusCallback != null) {
            externalStatusCallback.onStatusChanged(key, newState);
        }
    }
};

/**
 * Loads another cache file only to merge it into the current map. It is skipped for names flagged
 * not found and for the current name. fileName must not be null.
 */
public final void mergeCache(String fileName) {
    if ((fileName.length() > 0) && !isNotFound(this, fileName) && !fileName.equals(currentFileName)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(intent);
    }
}

/**
 * Three cases. The same name does nothing. With no current name yet, switchCache runs with load
 * true, so entries added before any selection are merged into the loaded map. Otherwise the
 * current map is saved first and then switched with load false. A null currentCache goes straight
 * to switchCache(fileName, false).
 */
public final void selectCache(String fileName) {
    if (fileName.length() > 0) {
        if (currentCache != null) {
            if (fileName.equals(currentFileName)) {
                return;
            }
            if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                switchCache(fileName, true);
                return;
            }
            saveCurrent();
        }
        switchCache(fileName, false);
    }
}

/**
 * With no registered map for the name, a fresh empty map becomes current and a load is started;
 * with load set the current map is kept instead, so the loaded map takes in its entries.
 * Otherwise the registered map is reused and callbacks are rebound to this service.
 */
private void switchCache(String fileName, boolean load) {
    AudioCacheMap existing = getCache(fileName);
    if (existing == null) {
        // With load true and an existing map, that map is kept and registered under the new name
        // while the loader runs.
        if (!load || (currentCache == null)) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        // Rebinding here matters because a fresh map has no status callback, so its changes would
        // not stamp lastChangeTime.
        currentCache.statusCallback = statusCallback;
        putCache(fileName, currentCache);
        startLoad(fileName);
    }
    else {
        existing.deleteCallback = deleteListener;
        existing.statusCallback = statusCallback;
        // Merging happens only on the load path. A plain switch adopts the registered map as it
        // is.
        if (load && (currentCache != null) && (existing != currentCache)) {
            existing.mergeFrom(currentCache);
        }
        currentCache = existing;
    }
    // The name changes last, after the map swap. FileDownloaderReceiver and
    // AudioCacheLoaderReceiver compare incoming names against it.
    currentFileName = fileName;
}

/**
 * Returns true only when a map is registered for a non-current name. That map absorbs the current
 * entries, becomes current and is registered under currentFileName. Its source file is deleted and
 * flagged not found, and its own registry entry is removed.
 */
private boolean mergeAndDelete(String fileName) {
    boolean result = false;
    if ((fileName == null) || (fileName.length() <= 0)) {
        // no file name
    }
    else if (fileName.equals(currentFileName)) {
        // already the current cache
    }
    else {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            // not loaded
        }
        else {
            if (cache != null) {
                cache.deleteCallback = deleteListener;
                cache.statusCallback = statusCallback;
                if ((cache != currentCache) && (currentCache != null)) {
                    cache.mergeFrom(currentCache);
                }
                currentCache = cache;
                putCache(currentFileName, currentCache);
            }
            // Resolves the name in the app's private files directory.
            File file = getFileStreamPath(fileName);
            String filePath = file.getAbsolutePath();
            if (!file.exists()) {
                // It doesn't exist. Good ;-)
            }
            else {
                // The deletion result is ignored. The not-found flag below is set whether or not
                // deletion succeeds.
                new FileDeleter(new FileDeleter.DeleteListener() {
                    @Override
                    public void onDeleteResult(final boolean success) {
                        // result is not used
                    }
                }).execute(filePath);
            }
            // Flagged so later mergeCache calls for this name do not start the loader again.
            markNotFound(this, fileName);
            if ((fileName != null) && (fileName.length() > 0) && (cachesByName != null)) {
                cachesByName.remove(fileName);
            }
            result = true;
        }
    }
    return result;
}

// ——— Broadcasts ———

private void broadcastStateChange(String key, CacheItem.CacheState newState) {
    // Every broadcast here goes through LocalBroadcastManager, so only receivers in this process
    // get it, and each carries CATEGORY_DEFAULT for filters that add that category.
    Intent intent = new Intent();
    intent.setAction("com.galrivio.abdulahaljuhani.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The state is sent as its enum name string, not as an ordinal.
    intent.putExtra("com.galrivio.abdulahaljuhani.extra.STATUS", newState.name());
    intent.putExtra("com.galrivio.abdulahaljuhani.extra.FILE", key);
    localBroadcastManager.sendBroadcast(intent);
}

private void broadcastDownloading(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.galrivio.abdulahaljuhani.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI", fromUri);
    intent.putExtra("com.galrivio.abdulahaljuhani.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
}

/**
 * Sent only after AudioCacheSaver reports SAVED for the pending file.
 */
private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.galrivio.abdulahaljuhani.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
}

private void broadcastFileError(String file) {
    Intent intent = new Intent();
    intent.setAction("com.galrivio.abdulahaljuhani.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.galrivio.abdulahaljuhani.extra.FILE", file);
    localBroadcastManager.sendBroadcast(intent);
}

/**
 * Same ERROR action as broadcastErrorMessage, but with an empty FILE extra and no message, for
 * failures not tied to an item.
 */
final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.galrivio.abdulahaljuhani.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.galrivio.abdulahaljuhani.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
}

/**
 * Carries the item key and a message. It is used for failed deletes and for download errors that
 * have text.
 */
final void broadcastErrorMessage(String file, String error) {
    Intent intent = new Intent();
    intent.setAction("com.galrivio.abdulahaljuhani.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.galrivio.abdulahaljuhani.extra.ERROR_MESSAGE", error);
    intent.putExtra("com.galrivio.abdulahaljuhani.extra.FILE", file);
    localBroadcastManager.sendBroadcast(intent);
}

/**
 * Sent when a pending save or the current load is cancelled.
 */
final void broadcastCancelled(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.galrivio.abdulahaljuhani.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    localBroadcastManager.sendBroadcast(intent);
}

/**
 * Sent after a normal load is adopted, or after a merge load succeeds.
 */
final void broadcastLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.galrivio.abdulahaljuhani.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    localBroadcastManager.sendBroadcast(intent);
}

final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.galrivio.abdulahaljuhani.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI", fromUri);
    intent.putExtra("com.galrivio.abdulahaljuhani.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
}

/**
 * Sent instead of DOWNLOADED when the file is already on disk and no download is started.
 */
private void broadcastAlreadyInCache(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.galrivio.abdulahaljuhani.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI", fromUri);
    intent.putExtra("com.galrivio.abdulahaljuhani.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
}

final void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.galrivio.abdulahaljuhani.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI", fromUri);
    intent.putExtra("com.galrivio.abdulahaljuhani.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
}

// ——— Receivers ———

private FileDownloaderReceiver downloaderReceiver;
private AudioCacheSaverReceiver saverReceiver;
private AudioCacheLoaderReceiver loaderReceiver;
private AudioCacheUpdaterReceiver updaterReceiver;
/**
 * Set in onCreate. Every broadcast method uses it, so none may be called before onCreate.
 */
LocalBroadcastManager localBroadcastManager;

/**
 * Handles the five FileDownloader actions. A result counts for the current map when its cache file
 * name matches currentFileName, or when the current map has an entry for the URI.
 */
public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        String audioCacheFileName = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.AUDIO_CACHE_FILENAME");
        // The name comes from the AUDIO_CACHE_FILENAME extra that downloadFile and cancelDownload
        // attach.
        boolean isCurrent = (audioCacheFileName != null) && audioCacheFileName.equals(currentFileName);
        if ("com.galrivio.abdulahaljuhani.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI");
            if ((fromUri == null) || (fromUri.length() <= 0)) {
                // no uri
            }
            else if (!isCurrent && !currentCache.hasEntry(fromUri)) {
                // doesn't belong to the current AudioCache
            }
            else {
                String toPath = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.TO_PATH");
                // Tracking here as well makes a later result call finishDownload for this key. The
                // ArraySet keeps it from being counted twice.
                currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                trackDownload(fromUri);
                broadcastDownloading(fromUri, toPath);
            }
        }
        if ("com.galrivio.abdulahaljuhani.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI");
            if ((fromUri == null) || (fromUri.length() <= 0)) {
                // no uri
            }
            else {
                if (isCurrent || currentCache.hasEntry(fromUri)) {
                    String toPath = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.TO_PATH");
                    // A finished download is pinned and marked DOWNLOADED.
                    currentCache.setPinned(fromUri, true);
                    currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    // Autoplay if requested
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }
                    // Computed before removePending, because removePending clears the key that
                    // isDownloading checks. Computed afterwards, a tracked download from another
                    // cache file would never call finishDownload.
                    boolean decrementActive = isCurrent || isDownloading(fromUri);
                    removePending(fromUri);
                    broadcastDownloaded(fromUri, toPath);
                    if (decrementActive) {
                        finishDownload();
                    }
                }
                // For another cache file, AudioCacheUpdater records the download in that file.
                // This runs even when the current map also had the entry.
                if (!isCurrent) {
                    String toPath = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.TO_PATH");
                    requestSetDownloaded(audioCacheFileName, fromUri, toPath, intent);
                }
            }
        }
        if ("com.galrivio.abdulahaljuhani.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String fromUri = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI");
            if ((fromUri == null) || (fromUri.length() <= 0)) {
                // no uri
            }
            else if (!isCurrent && !currentCache.hasEntry(fromUri)) {
                // doesn't belong to the current AudioCache
            }
            else {
                // Missing extras default to 0. The long byte counts are narrowed to int with a
                // plain cast before going to setProgress.
                long progress = intent.getLongExtra("com.galrivio.abdulahaljuhani.extra.PROGRESS_BYTES", 0L);
                long max = intent.getLongExtra("com.galrivio.abdulahaljuhani.extra.TOTAL_BYTES", 0L);
                String toPath = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.TO_PATH");
                // The notification text is only the last segment of the target path; see
                // getFileName.
                String toFileName = toPath != null ? getFileName(toPath) : "";
                Notification notification = getNotificationBuilder()
                        .setContentText(toFileName)
                        .setProgress((int) max, (int) progress, false).build();
                // Uses the same id as startForeground, so it updates the foreground notification
                // in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
        }
        if ("com.galrivio.abdulahaljuhani.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI");
            if ((fromUri == null) || (fromUri.length() <= 0)) {
                // no uri
            }
            else {
                if (isCurrent || currentCache.hasEntry(fromUri)) {
                    // The item is set CANCELLED, but finishDownload runs only for the current file
                    // or a tracked key, so activeDownloads is lowered only for downloads counted
                    // here.
                    currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isDownloading(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
        }
        if ("com.galrivio.abdulahaljuhani.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI");
            if ((fromUri == null) || (fromUri.length() <= 0)) {
                // no uri
            }
            else {
                if (isCurrent || currentCache.hasEntry(fromUri)) {
                    // A non-empty message from the downloader is passed on with the key. Otherwise
                    // a bare ERROR broadcast is sent.
                    currentCache.setState(fromUri, CacheItem.CacheState.ERROR);
                    String error = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.ERROR_MESSAGE");
                    if ((error != null) && (error.length() > 0)) {
                        broadcastErrorMessage(fromUri, error);
                    }
                    else {
                        broadcastError();
                    }
                    if (isCurrent || isDownloading(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }
}

/**
 * Acts only on results for pendingSaveFile. After SAVED, CANCELLED or ERROR it clears the pending
 * name and starts any queued load, so a load waits for the save in flight.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        if ("com.galrivio.abdulahaljuhani.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename != null) && filename.equals(pendingSaveFile)) {
                // Only a successful save moves lastSaveTime forward, to when it started, so changes
                // made while it ran still count as unsaved, as do all after a cancel or error.
                lastSaveTime = saveStartTime;
                broadcastSaved(filename);
                pendingSaveFile = "";
                if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                    startLoad(queuedFileName);
                    queuedFileName = "";
                }
            }
        }
        if ("com.galrivio.abdulahaljuhani.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename != null) && filename.equals(pendingSaveFile)) {
                broadcastCancelled(filename);
                pendingSaveFile = "";
                if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                    startLoad(queuedFileName);
                    queuedFileName = "";
                }
            }
        }
        if ("com.galrivio.abdulahaljuhani.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename != null) && filename.equals(pendingSaveFile)) {
                broadcastError();
                pendingSaveFile = "";
                if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                    startLoad(queuedFileName);
                    queuedFileName = "";
                }
            }
        }
    }
}

/**
 * Handles AudioCacheLoader results. Merge loads go to mergeAndDelete, and normal loads are adopted
 * only when they are for the current file.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        if ("com.galrivio.abdulahaljuhani.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename != null) && (filename.length() > 0)) {
                // A successful merge stamps lastChangeTime, so the next saveIfChanged writes the
                // merged map.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (mergeAndDelete(filename)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else if (filename.equals(currentFileName)) {
                    // load true: when the registry holds a different map under this name, the
                    // current entries are merged into it before it becomes current.
                    switchCache(filename, true);
                    if (filename.equals(queuedFileName)) {
                        queuedFileName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFileName = "";
                }
            }
        }
        if ("com.galrivio.abdulahaljuhani.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename != null) && filename.equals(loadingFileName)) {
                broadcastCancelled(filename);
                loadingFileName = "";
            }
        }
        if ("com.galrivio.abdulahaljuhani.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A merge source that is missing is flagged, so mergeCache skips it from then on, and
            // no error is broadcast.
            if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                markNotFound(AudioCacheService.this, filename);
            }
            else if ((filename != null) && filename.equals(loadingFileName)) {
                broadcastError();
                loadingFileName = "";
            }
        }
        if ("com.galrivio.abdulahaljuhani.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Errors from merge loads are not broadcast. Only the current load reports an error.
            if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                if ((filename != null) && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
}

/**
 * Handles AudioCacheUpdater results for downloads recorded in a cache file other than the current
 * one, after requestSetDownloaded.
 */
public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent updateIntent) {
        String action = updateIntent.getAction();
        if ("com.galrivio.abdulahaljuhani.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            String key = updateIntent.getStringExtra("com.galrivio.abdulahaljuhani.extra.KEY");
            if ((key != null) && (key.length() > 0)) {
                String path = updateIntent.getStringExtra("com.galrivio.abdulahaljuhani.extra.PATH");
                // Autoplay if requested
                if (updateIntent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    PendingIntent autoplayIntent = updateIntent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException e) {
                            // Do nothing
                        }
                    }
                }
                // finishDownload runs only for keys tracked by this instance. Otherwise only
                // DOWNLOADED is broadcast.
                if (isDownloading(key)) {
                    removePending(key);
                    broadcastDownloaded(key, path);
                    finishDownload();
                }
                else {
                    broadcastDownloaded(key, path);
                }
            }
        }
        if ("com.galrivio.abdulahaljuhani.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
            String key = updateIntent.getStringExtra("com.galrivio.abdulahaljuhani.extra.KEY");
            // Cancels and errors just release a tracked key. They send no broadcast of their own.
            if ((key != null) && (key.length() > 0) && isDownloading(key)) {
                removePending(key);
                finishDownload();
            }
        }
        if ("com.galrivio.abdulahaljuhani.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            String key = updateIntent.getStringExtra("com.galrivio.abdulahaljuhani.extra.KEY");
            if ((key != null) && (key.length() > 0) && isDownloading(key)) {
                removePending(key);
                finishDownload();
            }
        }
    }
}

// Asks AudioCacheUpdater to mark a download as done in the cache file it belongs to
private void requestSetDownloaded(String filenameKey, String url, String file, Intent downloadedIntent) {
    // All three values must be non-empty, or no request is sent.
    if ((filenameKey != null) && !filenameKey.isEmpty() && (url != null) && !url.isEmpty() &&
        (file != null) && !file.isEmpty()) {
        Intent target = new Intent("com.galrivio.abdulahaljuhani.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (downloadedIntent != null) {
            // The downloaded broadcast's extras, including the autoplay flag and PendingIntent,
            // are copied first. The three puts below then override any keys with the same names.
            target.putExtras(downloadedIntent.getExtras());
        }
        target.putExtra("com.galrivio.abdulahaljuhani.extra.AUDIO_CACHE_FILENAME", filenameKey);
        target.putExtra("com.galrivio.abdulahaljuhani.extra.KEY", url);
        target.putExtra("com.galrivio.abdulahaljuhani.extra.PATH", file);
        ContextCompat.startForegroundService(AudioCacheService.this, target);
    }
}

// ——— Lifecycle ———

@Override
public IBinder onBind(Intent intent) {
    // A new binder is made for each bind, wrapping this instance.
    return new ServiceBinder<AudioCacheService>(this);
}

@Override
public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind for later binds.
    return true;
}

@Override
public void onCreate() {
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // The "audio_cache" channel must exist on Android O and later for the download notification to
    // be shown. It is low importance, hidden on the lock screen, and has no badge, lights or
    // vibration.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        CharSequence channelName = getString(R.string.audio_manager_notification_channel);
        NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        channel.setShowBadge(false);
        channel.enableLights(false);
        channel.enableVibration(false);
        notificationManager.createNotificationChannel(channel);
    }

    // Replaces a null map or the shared EMPTY map with a fresh one before the status callback is
    // attached.
    if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
        currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    }
    currentCache.statusCallback = statusCallback;

    if (downloaderReceiver == null) {
        IntentFilter filter = new IntentFilter("com.galrivio.abdulahaljuhani.FileDownloader.broadcast.DOWNLOADED");
        filter.addAction("com.galrivio.abdulahaljuhani.FileDownloader.broadcast.DOWNLOADING");
        filter.addAction("com.galrivio.abdulahaljuhani.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.galrivio.abdulahaljuhani.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.galrivio.abdulahaljuhani.FileDownloader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        downloaderReceiver = new FileDownloaderReceiver();
        if (downloaderReceiver != null) {
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
    }
    if (saverReceiver == null) {
        IntentFilter filter = new IntentFilter("com.galrivio.abdulahaljuhani.AudioCacheSaver.broadcast.SAVED");
        filter.addAction("com.galrivio.abdulahaljuhani.AudioCacheSaver.broadcast.CANCELLED");
        filter.addAction("com.galrivio.abdulahaljuhani.AudioCacheSaver.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        saverReceiver = new AudioCacheSaverReceiver();
        if (saverReceiver != null) {
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Resetting the pending save and loading names when the receivers register means no
            // result from an earlier instance is expected.
            pendingSaveFile = "";
        }
    }
    if (loaderReceiver == null) {
        IntentFilter filter = new IntentFilter("com.galrivio.abdulahaljuhani.AudioCacheLoader.broadcast.LOADED");
        filter.addAction("com.galrivio.abdulahaljuhani.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addAction("com.galrivio.abdulahaljuhani.AudioCacheLoader.broadcast.CANCELLED");
        filter.addAction("com.galrivio.abdulahaljuhani.AudioCacheLoader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        loaderReceiver = new AudioCacheLoaderReceiver();
        if (loaderReceiver != null) {
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
    }
    if (updaterReceiver == null) {
        IntentFilter filter = new IntentFilter("com.galrivio.abdulahaljuhani.AudioCacheUpdater.broadcast.SAVED");
        filter.addAction("com.galrivio.abdulahaljuhani.AudioCacheUpdater.broadcast.CANCELLED");
        filter.addAction("com.galrivio.abdulahaljuhani.AudioCacheUpdater.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        updaterReceiver = new AudioCacheUpdaterReceiver();
        if (updaterReceiver != null) {
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
}

@Override
public void onDestroy() {
    // Receivers are unregistered first, so broadcasts arriving during teardown no longer reach
    // this instance.
    if (downloaderReceiver != null) {
        localBroadcastManager.unregisterReceiver(downloaderReceiver);
        downloaderReceiver = null;
    }
    if (saverReceiver != null) {
        localBroadcastManager.unregisterReceiver(saverReceiver);
        saverReceiver = null;
        pendingSaveFile = "";
    }
    if (loaderReceiver != null) {
        localBroadcastManager.unregisterReceiver(loaderReceiver);
        loaderReceiver = null;
        loadingFileName = "";
    }
    if (updaterReceiver != null) {
        localBroadcastManager.unregisterReceiver(updaterReceiver);
        updaterReceiver = null;
    }

    // The saver's result will not reach this instance, because its receiver is already
    // unregistered.
    saveIfChanged();

    // The map may stay in the static registry, so its callbacks are cleared and it no longer calls
    // into this destroyed instance. Afterwards the accessors return their defaults.
    if (currentCache != null) {
        currentCache.statusCallback = null;
        currentCache.deleteCallback = null;
    }
    currentCache = null;

    super.onDestroy();
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
    // Expects a non-null intent with an action that matches one of the ACTION_ constants.
    String action = intent.getAction();
    if (action.equals(ACTION_START)) {
        // nothing to do
    }
    else if (action.equals(ACTION_SAVE_CACHE)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if (((fileName == null) || (fileName.length() == 0)) &&
            (currentFileName != null) && (currentFileName.length() > 0)) {
            fileName = currentFileName;
        }
        boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
        boolean hasChanged = hasChangesSinceSave();
        if (onlyIfChanged && !hasChanged) {
            // Already saved all changes
        }
        else {
            // Runs even if no file name could be found. startSaver then does nothing for an empty
            // name.
            saveFile(fileName);
        }
    }
    else if (action.equals(ACTION_LOAD_CACHE)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if (((fileName == null) || (fileName.length() == 0)) &&
            (currentFileName != null) && (currentFileName.length() > 0)) {
            fileName = currentFileName;
        }
        startLoad(fileName);
    }
    else if (action.equals(ACTION_SET_ITEM)) {
        // nothing to do
    }
    else if (action.equals(ACTION_DOWNLOAD)) {
        String fromUri = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI");
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        PendingIntent autoplayPending = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        downloadFile(fromUri, overwrite, autoplay, autoplayPending);
    }
    else if (action.equals(ACTION_DELETE)) {
        String itemKey = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.FROM_URI");
        deleteCache(itemKey);
    }
    // START_NOT_STICKY: after the process is killed, the service is not restarted until new
    // intents arrive.
    return START_NOT_STICKY;
}

@Override
public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
}

@Override
public void onLowMemory() {
    super.onLowMemory();
}
}
