package com.galrivio.abdulahaljuhani;

import android.os.Environment;

/**
 * Questions about the shared (external) storage.
 */
public class StorageUtils {

    /** True when external storage is mounted for reading and writing. */
    public static boolean isStorageAvailable() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
