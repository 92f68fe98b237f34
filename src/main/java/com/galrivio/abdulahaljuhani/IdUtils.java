package com.galrivio.abdulahaljuhani;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids unique within the process, for PendingIntent request codes and notifications.
 */
public class IdUtils {
    /**
     * Starts at 1. Nothing is stored, so ids repeat after a process restart.
     */
    private static final AtomicInteger next = new AtomicInteger(1);

    public static int nextId() {
        return next.getAndIncrement();
    }
}
