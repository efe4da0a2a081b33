/*
 * Resolves colours and resource ids through a context's theme and reads the screen configuration.
 * The text-colour helpers read from the theme of the context they are given, so a context from
 * themedContext yields the overlay's colours.
 */
package com.obneren.Mouh_Milano_2019;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme colours and screen sizes.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * The colour a theme attribute names in the context's theme.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a chain of attribute references is followed to the final value.
        // If the attribute is not in the theme, the call returns false and the untouched
        // TypedValue's data is returned.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The style or other resource a theme attribute names, or 0 for none.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context with a theme overlay applied.
     */
    public static Context themedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour, for active controls.
     */
    public static int getActiveColor(Context themed) {
        return textColor(themed, android.R.attr.textColorPrimary, 0xFFFFFFFF);
    }

    /**
     * The theme's secondary text colour, for inactive controls; the active colour at half
     * opacity when the theme has none.
     */
    public static int getInactiveColor(Context themed, int activeColor) {
        // & binds tighter than |, so the alpha byte is replaced and the RGB is kept: 0xFF202020 &
        // 0x00FFFFFF gives 0x00202020, and | 0x80000000 gives 0x80202020, which is alpha 128 of
        // 255.
        return textColor(themed, android.R.attr.textColorSecondary, activeColor & 0x00FFFFFF | 0x80000000);
    }

    private static int textColor(Context themed, int attr, int fallback) {
        // A one-attribute array, read at index 0. The finally block returns the TypedArray to its
        // pool even when getColor throws.
        TypedArray array = themed.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }

    public static boolean isWideScreen(Context context) {
        // Wide when the smallest width is at least 600 dp in any orientation, or when a narrower
        // device is in landscape.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600
                || context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The screen's smallest width in pixels, which column widths are measured against.
     */
    public static int getReferenceWidth(Context context) {
        // Converts dp to pixels and rounds. For example, 411 dp at density 2.625 gives 1078.875,
        // which becomes 1079 px.
        return Math.round(context.getResources().getConfiguration().smallestScreenWidthDp
                * context.getResources().getDisplayMetrics().density);
    }
}
