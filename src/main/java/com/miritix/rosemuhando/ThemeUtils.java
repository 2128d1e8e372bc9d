/*
 * Resolves colours and resource ids from a theme and derives readable foreground colours from a
 * background; all the methods are stateless static helpers.
 */
package com.miritix.rosemuhando;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours read from the theme, and the colours of the controls drawn over the toolbar colour.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points at, or 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute still
        // yields the final value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The colour a theme attribute holds, or 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /**
     * The primary colour that the given theme draws its background with.
     */
    public static int getBackgroundColor(Context context, int themeResId) {
        // Wraps the context in the given theme so that colorPrimary is read from that theme rather
        // than from the context's own.
        return resolveColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
    }

    /**
     * Near-white text over a dark background, near-black over a light one.
     */
    public static int getContrastColor(int background) {
        // Weights red, green and blue by 0.299, 0.587 and 0.114 and scales to 0..1. White gives
        // 1.0, so the text is 0xDF000000; pure blue gives 0.114, so the text is 0xDFFFFFFF. Both
        // results keep an alpha of 0xDF.
        double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background) + 0.114 * Color.blue(background)) / 255;
        return luminance > 0.5 ? 0xDF000000 : 0xDFFFFFFF;
    }

    /**
     * The foreground colour halfway to the background, for controls that are switched off.
     */
    public static int getDimmedColor(int background, int foreground) {
        // Averages each channel and keeps the foreground's alpha: white over black gives 127 for
        // each channel.
        return Color.argb(Color.alpha(foreground),
                (Color.red(background) + Color.red(foreground)) / 2,
                (Color.green(background) + Color.green(foreground)) / 2,
                (Color.blue(background) + Color.blue(foreground)) / 2);
    }
}
