package com.fennelio.musik1;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colours and resources from themes.
 */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /**
     * @return the colour that the theme attribute attr holds, or 0
     */
    public static int getColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /**
     * @return the resource id that the theme attribute attr points to, or 0
     */
    public static int getResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int id = values.getResourceId(0, 0);
        values.recycle();
        return id;
    }

    /**
     * @return a copy of the context's theme with the style themeRes applied
     */
    public static Resources.Theme obtainTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /**
     * @return the theme's primary text colour, the colour of active controls
     */
    public static int getThemeColor(Resources.Theme theme) {
        return getThemeColorOr(theme, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /**
     * @return the theme's secondary text colour, the colour of inactive controls, or fallback
     */
    public static int getThemeColorOr(Resources.Theme theme, int fallback) {
        return getThemeColorOr(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int getThemeColorOr(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
