package com.galrivio.abdulahaljuhani;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's helper. This build shows no ads: every call does nothing, and a
 * banner container stays empty.
 */
public class AdHelper {

    public static void init(Context context) {
    }

    public static void loadBannerAd(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
