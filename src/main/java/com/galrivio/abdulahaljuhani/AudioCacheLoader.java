package com.galrivio.abdulahaljuhani;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file named by EXTRA_FILENAME on the worker thread, registers the map
 * with AudioCacheService.putCache and reports LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, each with
 * the file name and the request's merge flag.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
        String result;
        // A missing or empty name reports ERROR without touching storage.
        if ((fileName == null) || (fileName.length() == 0)) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.readFile(this, fileName);
                // A map that finishes reading after the service was destroyed is not registered.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    // Registered before LOADED is sent: the service looks the map up by name.
                    AudioCacheService.putCache(fileName, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        // Receivers filter on the suffix, e.g. "...AudioCacheLoader.broadcast.LOADED".
        Intent broadcast = new Intent("com.galrivio.abdulahaljuhani.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // Echoed so the receiver knows whether this load is to be merged.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
