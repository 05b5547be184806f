package com.alvario.rame;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colors and themes from the current theme's attributes.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return The resource id or data an attribute of the context's theme holds, or 0.
     */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId != 0 ? value.resourceId : value.data;
        }
        return 0;
    }

    /**
     * @return The color an attribute of the context's theme holds, or 0.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.data;
        }
        return 0;
    }

    /**
     * @return A theme with the style applied.
     */
    static Resources.Theme getThemeObject(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleId, true);
        return theme;
    }

    /**
     * @return The theme's colorPrimary, or white when it has none.
     */
    static int getPrimaryColor(Resources.Theme theme) {
        TypedValue value = new TypedValue();
        if (theme.resolveAttribute(R.attr.colorPrimary, value, true)) {
            return value.data;
        }
        return Color.WHITE;
    }

    /**
     * @return The active color at half its opacity.
     */
    static int getInactiveColor(Resources.Theme theme, int activeColor) {
        return (activeColor & 0x00ffffff) | ((Color.alpha(activeColor) / 2) << 24);
    }
}
