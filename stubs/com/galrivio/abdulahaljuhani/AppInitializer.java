package com.galrivio.abdulahaljuhani;

/**
 * Stand-in for the start-up of the outside services (push, analytics) that cannot be had here;
 * there is nothing to start.
 */
public class AppInitializer {

    public static void init() {
    }
}
