package com.galrivio.abdulahaljuhani;

import android.content.Context;

/**
 * The app's name, which texts fall back to when they have nothing else to name.
 */
public class ResourceUtils {

    public static int getAppNameId(Context context) {
        return R.string.app_name;
    }

    /**
     * Resolved through the context's resources, so the name follows that context's language.
     */
    public static String getAppName(Context context, int appNameId) {
        return context.getString(appNameId);
    }
}
