package com.fennelio.musik1;

import android.content.Context;

/**
 * Facts about the app that the screens share.
 */
public final class AppUtils {
    private AppUtils() {
    }

    /**
     * @return the app's primary colour
     */
    public static int getDefaultColor(Context context) {
        return ThemeAttrs.getColor(context, R.attr.colorPrimary);
    }

    /**
     * @return the app's label; the colour is not used
     */
    public static String getAppName(Context context, int color) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return label != null && label.length() > 0 ? label.toString() : context.getString(R.string.app_name);
    }
}
