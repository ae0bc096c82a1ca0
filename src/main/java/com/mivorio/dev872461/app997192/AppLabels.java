package com.mivorio.dev872461.app997192;

import android.content.Context;

/**
 * The app's label, for texts that name the app.
 */
public final class AppLabels {

    private AppLabels() {
    }

    /**
     * The string resource of the app's label, 0 when the manifest gives it as plain text.
     */
    public static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * Pass the value from getLabelResId. With 0, the label comes from the package manager, which
     * also covers a label given as plain text.
     */
    public static String getLabel(Context context, int labelResId) {
        if (labelResId != 0) {
            return context.getString(labelResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
