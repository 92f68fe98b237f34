package com.galrivio.abdulahaljuhani;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the map registered
 * under AUDIO_CACHE_FILENAME, else the one read from that file (a new one when there is no file),
 * gets KEY marked downloaded and pinned, and is saved. It reports SAVED, ERROR or CANCELLED with
 * the request's extras (KEY, PATH, the autoplay ones). It is started as a foreground service, so
 * it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.buildNotification(this, R.string.audio_cache_updating));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Unlike the loader and saver, the name comes from AUDIO_CACHE_FILENAME, not
        // EXTRA_FILENAME.
        String fileName = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.galrivio.abdulahaljuhani.extra.KEY");
        String result;
        // Both the name and the key are required; otherwise ERROR, with nothing read or written.
        if ((fileName == null) || (fileName.length() == 0) || (key == null) || (key.length() == 0)) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    // The file is read only when no map is registered, since a registered map may
                    // hold changes the file lacks.
                    try {
                        map = AudioCacheMap.readFile(this, fileName);
                    } catch (FileNotFoundException e) {
                        // With no file yet, an empty map is made so the download can still be
                        // recorded.
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                    // Registered so that later requests use this same instance.
                    AudioCacheService.putCache(fileName, map);
                }
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    // Pinned first, so the file is deleted if the entry is later evicted. Then
                    // DOWNLOADED, which also reaches statusCallback.
                    map.setPinned(key, true);
                    map.setState(key, CacheItem.CacheState.DOWNLOADED);
                    map.writeFile(this, fileName);
                    result = "SAVED";
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.galrivio.abdulahaljuhani.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are echoed, so the receiver gets KEY, PATH and the autoplay flags as
        // it sent them.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
