package com.galrivio.abdulahaljuhani;

import android.content.Context;

/**
 * Names of the top-level screens listed in R.array.activity_000_classes.
 */
public class ParentActivityNames {

    /** The class name at index in activity_000_classes, or "" when index is -1 or out of range. */
    public static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        // An index outside the array gives "" instead of throwing, so callers may pass -1 for no
        // screen.
        return index >= 0 && index < names.length ? names[index] : "";
    }
}
