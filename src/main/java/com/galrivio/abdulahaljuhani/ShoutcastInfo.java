package com.galrivio.abdulahaljuhani;

/**
 * A stream server's status: online or not, listener counts, bitrate and the song playing now.
 */
public class ShoutcastInfo {
    /**
     * Holds zero counts and an empty title; every caller shares it, so none may write to it.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** 1 when the server has a source feeding the stream, 0 when not. */
    public int onlineStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    /**
     * Starts empty; the status parser sets it from the last field of the line.
     */
    String songTitle = "";

    /** The shared "no info" instance, which callers tell apart by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
