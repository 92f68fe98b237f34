/*
 * Runs each request on the service's worker thread: it picks the shared folder for the sound type,
 * copies the track's bytes there through copy and open, records it in the media store with the
 * flag for that type, and makes that row the default sound. On Android 10 and later the media
 * store creates the file and the bytes go through its stream; earlier the file is written first
 * and its path is inserted. A local broadcast reports the outcome in both cases.
 */
package com.galrivio.abdulahaljuhani;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared ringtones, notifications or alarms folder and makes it the
 * default sound of that type, then reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        // IntentService handles one intent at a time on a worker thread named by this string, so
        // the blocking copy and network reads here stay off the main thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.galrivio.abdulahaljuhani.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.galrivio.abdulahaljuhani.SetRingtoneService.AUDIO_FOLDER");
        // A request without a type is treated as a ringtone.
        int type = intent.getIntExtra("com.galrivio.abdulahaljuhani.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The result stays ERROR unless a media row was made and set as the default, so every path
        // below ends in exactly one broadcast.
        String result = "com.galrivio.abdulahaljuhani.SetRingtoneService.ERROR";
        // With no item or no uri nothing is copied and ERROR goes out at once.
        if (item != null && item.uri != null) {
            try {
                // Any type other than alarm or notification goes to the ringtones folder.
                String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
                String name = Uri.parse(item.uri).getLastPathSegment();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // For TYPE_NOTIFICATION only IS_NOTIFICATION is true, and the file goes to the
                // notifications folder.
                values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: the media store makes the file in the shared folder and
                    // takes its content through a stream (it refuses a path in DATA).
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri != null) {
                        // The bytes are written only after the row exists, because the stream
                        // comes from the row's uri.
                        copy(item, folder, getContentResolver().openOutputStream(uri));
                    }
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // The folder may not exist yet on a device that has never stored such sounds.
                    dir.mkdirs();
                    File file = new File(dir, name);
                    copy(item, folder, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    // This insert runs after the file is complete, and its table is chosen from
                    // the file's path.
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
                if (uri != null) {
                    // This writes the system setting for the type, which needs the app to be
                    // allowed to change system settings.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = "com.galrivio.abdulahaljuhani.SetRingtoneService.RINGTONE_SET";
                }
            } catch (IOException e) {
                // An IO failure in the copy or the stream leaves the result as ERROR.
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        // With this category added, a receiver's filter must list the default category to match
        // the broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void copy(AudioItem item, String folder, OutputStream target) throws IOException {
        // Both streams are closed when the loop ends or throws, the output first, so the media
        // store or file gets the full content.
        try (InputStream in = open(item, folder); OutputStream out = target) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /** Bundled tracks come from the assets, under the playlist's folder when it has one. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example folder "audio" and uri "tone_a.wav" open "audio/tone_a.wav"; with a null
            // or empty folder it opens "tone_a.wav".
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        } else if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        // Neither an asset nor remote, so the uri is read as a local file path.
        return new FileInputStream(item.uri);
    }
}
