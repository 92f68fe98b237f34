package com.galrivio.abdulahaljuhani;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache entries by key (the URL), least recently used first. Past its capacity the
 * eldest entry is dropped, and its downloaded file is deleted. Downloads live in "audio_cache"
 * under the app's external files dir when storage is available, else under its internal files
 * dir. The map is shared by the main thread and the cache services' worker threads, so every
 * access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    /** A placeholder that holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Told about every state written, also when it stays the same. */
    public volatile StatusCallback statusCallback;
    /** Told the outcome of each file the map deletes when it drops an entry. */
    public volatile DeleteCallback deleteCallback;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> entries;

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
        // Access order (true): every get and put moves the key to the youngest end, so the eldest
        // is the least recently used. With capacity 0, as in EMPTY, each put is dropped at once.
        entries = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each put; with capacity 50, a 51st key drops one entry.
                boolean full = size() > AudioCacheMap.this.capacity;
                // Only a pinned entry's file is deleted; an entry that was never kept loses just
                // its record.
                if (full && eldest.getValue().cached) {
                    deleteFile(eldest.getKey(), eldest.getValue());
                }
                return full;
            }
        };
    }

    private void deleteFile(final String key, CacheItem item) {
        final String path = new File(getDirectory(), item.fileName).getAbsolutePath();
        // When the file isn't on disk, nothing is deleted and no callback is made.
        if (new File(path).exists()) {
            new FileDeleter(new FileDeleter.DeleteListener() {
                @Override
                public void onDeleteResult(boolean success) {
                    // Read into a local once, since another thread may change the volatile field
                    // meanwhile.
                    DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onDelete(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /** The entry for the key, made when there is none. */
    private CacheItem obtain(String key) {
        // Callers hold the lock. This get also marks the key as most recently used.
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = getKeyName(key);
            // A new key can push out the eldest entry.
            entries.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        // Called under the map's lock, so the callback runs while holding it.
        StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, state);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgressState(String key, int progress, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        item.progress = progress;
        item.state = state;
        notifyStatus(key, state);
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        obtain(key).state = state;
        notifyStatus(key, state);
    }

    /**
     * -1 means no entry. The lookup also refreshes the key's recency.
     */
    public synchronized int getProgress(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item.progress : -1;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** True when the key's download is on disk and kept. */
    public synchronized boolean isDownloaded(String key) {
        CacheItem item = entries.get(key);
        return item != null && item.cached;
    }

    /**
     * containsKey leaves the recency order as it is, unlike the lookups above.
     */
    public synchronized boolean hasEntry(String key) {
        return entries.containsKey(key);
    }

    /** The key's entry itself, or an empty item when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = entries.get(key);
        // The entry itself is returned, not a copy, so changes to it show in the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized void setPinned(String key, boolean pinned) {
        obtain(key).cached = pinned;
    }

    public synchronized void setTempPath(String key, String tempPath) {
        obtain(key).tempPath = tempPath;
    }

    /** The absolute path of the folder the downloads go to. */
    public String getDirectory() {
        // The map is made without a Context, so it takes the application's.
        Context context = AndromoApplication.getAppContext();
        File base = StorageUtils.isStorageAvailable() ? context.getExternalFilesDir(null) : null;
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "audio_cache").getAbsolutePath();
    }

    /**
     * The file name for a key: the last segment of the URL's path, with characters other than
     * letters, digits, '.', '_' and '-' made '_', after the URL's hash so that two URLs ending
     * alike get two files. A key without '/' is already a file name and is kept, so a CacheItem's
     * fileName gives its own path to getFilePath.
     */
    public String getKeyName(String key) {
        // A null key maps to "" rather than throwing.
        if (key == null) {
            return "";
        }
        String name = key.split("[?#]", 2)[0];
        int slash = name.lastIndexOf('/');
        // ...which becomes "ep_1.mp3".
        name = name.substring(slash + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hash is of the whole key, query included, giving "<hex>_ep_1.mp3". A key with no
        // '/', such as "ep 1.mp3", becomes just "ep_1.mp3".
        return slash < 0 ? name : Integer.toHexString(key.hashCode()) + "_" + name;
    }

    /** The absolute path of the key's downloaded file. */
    public synchronized String getFilePath(String key) {
        CacheItem item = entries.get(key);
        // A stored fileName wins, so entries read from disk keep their names. A missing key gets a
        // path without an entry being created.
        String name = (item != null && item.fileName != null) ? item.fileName : getKeyName(key);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public String getTempPath(String key) {
        // The partial download sits beside the final file, e.g. "x.mp3.part".
        return getFilePath(key) + ".part";
    }

    /** Copies the other map's entries into this one; where both have a key, the other's wins. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // Copying under the other map's lock and putting under this one's means the two locks
            // are never held together. Afterwards both maps share the same CacheItem objects.
            copy = new LinkedHashMap<>(other.entries);
        }
        synchronized (this) {
            // Merged keys become the most recent and may push out this map's eldest entries.
            entries.putAll(copy);
        }
    }

    /** Reads a cache file written by writeFile from the app's private files. */
    static AudioCacheMap readFile(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads only the app's private files. A missing file throws FileNotFoundException, which
        // the loader reports separately.
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        }
        JSONArray items = new JSONArray(bytes.toString("UTF-8"));
        // A file with more entries than this capacity loses the eldest as they are put, and files
        // of pinned ones are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < items.length(); i++) {
            JSONObject object = items.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.cached = object.getBoolean("cached");
            item.fileName = object.getString("fileName");
            // An unknown state name throws IllegalArgumentException.
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.progress = object.getInt("progress");
            // The file lists entries eldest first, so putting them in order restores the recency
            // order and keeps each stored fileName.
            map.entries.put(object.getString("key"), item);
        }
        return map;
    }

    /** Writes the entries, eldest first, as a JSON array to a private file. */
    void writeFile(Context context, String fileName) throws IOException, JSONException {
        JSONArray items = new JSONArray();
        // Only building the JSON holds the lock; the disk write below does not.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem item = entry.getValue();
                items.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("cached", item.cached)
                        .put("fileName", item.fileName)
                        .put("state", item.state.name())
                        .put("progress", item.progress));
            }
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(items.toString().getBytes("UTF-8"));
        }
    }
}
