package com.galrivio.abdulahaljuhani;

import java.util.Locale;

/**
 * Formats times for the player screens.
 */
public class TextFormatter {

    /** Milliseconds as minutes and seconds, "m:ss"; minutes go past 59 rather than into hours. */
    public static String formatMillis(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
