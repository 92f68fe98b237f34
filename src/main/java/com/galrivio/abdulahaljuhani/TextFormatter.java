package com.galrivio.abdulahaljuhani;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats times and download sizes for the player screens.
 */
public class TextFormatter {

    /** Milliseconds as minutes and seconds, "m:ss"; minutes go past 59 rather than into hours. */
    public static String formatMillis(int millis) {
        // Integer division drops the leftover milliseconds, e.g. 65999 ms gives 65 s, shown as
        // "1:05".
        int seconds = millis / 1000;
        // Locale.US keeps ASCII digits whatever the user's locale.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Seconds as "m:ss", as formatMillis. */
    public static String formatSeconds(int seconds) {
        // Holds for up to 2147483 s; past that the product no longer fits an int.
        return formatMillis(seconds * 1000);
    }

    /** Fills a template of two sizes, such as "Downloading %1$s of %2$s", with readable sizes. */
    public static String formatDownloadProgress(Context context, long currentBytes, long totalBytes, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, currentBytes), Formatter.formatShortFileSize(context, totalBytes));
    }

    /** Fills a template of one size, such as "Downloading %1$s", with a readable size. */
    public static String formatDownloadSize(Context context, long bytes, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, bytes));
    }

    /** A byte count in kibibytes, so that any file's size fits a ProgressBar's int range. */
    public static int toProgressValue(long bytes) {
        // Truncates, e.g. 1536 bytes gives 1; an int holds up to about 2 TiB this way.
        return (int) (bytes / 1024);
    }
}
