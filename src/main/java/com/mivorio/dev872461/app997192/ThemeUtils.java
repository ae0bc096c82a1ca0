package com.mivorio.dev872461.app997192;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Looks up the theme attributes the screen colors its controls with.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The theme or style an attribute of the context's theme points to, 0 when it is not set.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true a chain of references is followed to its end.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        // Each call makes a new wrapper that lays themeResId over the context's theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryColor(Context context) {
        return getAttrColor(context, R.attr.colorPrimary);
    }

    /**
     * The theme's accent color, or defaultColor when the theme has none.
     */
    public static int getSecondaryColor(Context context, int defaultColor) {
        return getAttrColor(context, R.attr.colorAccent, defaultColor);
    }

    /**
     * The color of an attribute of the context's theme, 0 when it is not set.
     */
    public static int getAttrColor(Context context, int attr) {
        return getAttrColor(context, attr, 0);
    }

    private static int getAttrColor(Context context, int attr, int defaultColor) {
        // The array has to be recycled after use, and finally does so even if getColor throws.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, defaultColor);
        } finally {
            values.recycle();
        }
    }
}
