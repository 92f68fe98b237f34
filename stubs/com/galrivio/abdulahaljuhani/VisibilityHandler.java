package com.galrivio.abdulahaljuhani;

import android.content.Context;

/**
 * Stand-in for the push service's foreground and background hooks. Without the push service there
 * is nothing to tell, so both do nothing.
 */
public class VisibilityHandler {

    public static void onShown() {
    }

    public static void onHidden(Context context) {
    }
}
