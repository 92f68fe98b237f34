/*
 * Plain holder of a track's artist, album and year; unset fields stay null.
 */
package com.galrivio.abdulahaljuhani;

/**
 * A track's tags.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
