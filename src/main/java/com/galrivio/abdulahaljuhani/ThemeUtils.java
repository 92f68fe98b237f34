package com.galrivio.abdulahaljuhani;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme's attributes.
 */
public class ThemeUtils {

    /**
     * True when the theme, or a style it inherits, sets column_reference_width.
     */
    public static boolean hasReferenceWidth(Context context) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(R.attr.column_reference_width, value, true);
    }

    /**
     * Check hasReferenceWidth first; the size is only meaningful when the attribute resolves.
     */
    public static int getReferenceWidth(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.column_reference_width, value, true);
        // Converts the dimension to whole pixels for the current display density.
        return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
    }

    /** The resource a theme attribute points at, or 0 when the theme does not set it. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId is the resource they end at.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour of a theme attribute (a colour or a colour state list), or 0 when unset. */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // Read from the context's theme; the fallback applies when the theme does not set attr.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, fallback);
        // The colour is read before the array is recycled, since the array may not be used
        // afterwards.
        array.recycle();
        return color;
    }
}
