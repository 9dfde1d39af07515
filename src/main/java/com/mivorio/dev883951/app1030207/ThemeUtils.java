package com.mivorio.dev883951.app1030207;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the theme. A toolbar style gives a foreground colour
 * (android:textColorPrimary) and a secondary one (android:textColorSecondary).
 */
public final class ThemeUtils {
    // obtainStyledAttributes needs the attributes in ascending order
    private static final int[] STYLE_ATTRS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeUtils() {
    }

    /** The resource id that the theme attribute attr points at, or 0 when the theme has none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The colours that the style themeId sets, read from a theme holding that style alone. */
    public static TypedArray obtainStyle(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        // force is true so the style's values replace any the new theme already holds.
        theme.applyStyle(themeId, true);
        // The caller recycles the returned array. Indexes 0 and 1 follow STYLE_ATTRS.
        return theme.obtainStyledAttributes(STYLE_ATTRS);
    }

    /** The style's foreground colour, or -1 when it sets none. */
    public static int getForegroundColor(TypedArray style) {
        // -1 is also opaque white (0xFFFFFFFF), so a style that sets white reads the same as one
        // that sets none.
        return style.getColor(0, -1);
    }

    /** The style's secondary colour, or primaryColor when it sets none. */
    public static int getSecondaryColor(TypedArray style, int primaryColor) {
        return style.getColor(1, primaryColor);
    }

    /** The colour that the theme attribute attr holds, or -1 when the theme has none. */
    public static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, -1);
        // Recycled once the colour is read; the array is not used again.
        a.recycle();
        return color;
    }
}
