package com.galrivio.abdulahaljuhani;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads values from the current theme's attributes.
 */
public class ThemeUtils {

    public static boolean hasReferenceWidth(Context context) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(R.attr.column_reference_width, value, true);
    }

    public static int getReferenceWidth(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.column_reference_width, value, true);
        return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
    }
}
